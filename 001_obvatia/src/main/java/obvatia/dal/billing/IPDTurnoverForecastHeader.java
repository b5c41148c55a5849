package obvatia.dal.billing;

import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTurnoverForecastHeader
{

	boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromPeriod, int toPeriod) throws ServerArchipelException;
}
