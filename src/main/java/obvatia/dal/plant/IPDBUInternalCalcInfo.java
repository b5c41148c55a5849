package obvatia.dal.plant;

import obvatia.bl.plant.BUInternalCalcInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/** Persistence delegate for BUInternalCalcInfo, the internal calculation settings of a business unit. */
public interface IPDBUInternalCalcInfo extends IPersistenceDelegate<BUInternalCalcInfo>
{
	/**
	 * The settings of the business unit ordered by ID, each holding only its ID.
	 */
	ArrayList<BUInternalCalcInfo> loadAllBUInternalCalcInfos(long businessUnitID) throws ServerArchipelException;
}
