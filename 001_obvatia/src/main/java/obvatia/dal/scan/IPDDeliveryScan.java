package obvatia.dal.scan;

import java.util.List;

import obvatia.bl.billing.Stop;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of delivery scans. */
public interface IPDDeliveryScan
{
	/** Sets on the delivery scans of each stop the stop's route control. */
	void updateRouteControlOnlyForStops(List<Stop> stops) throws ServerArchipelException;
}
