package obvatia.dal.plant;

import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/** Persistence delegate for InternalBUActivities, the internal activities of a business unit activity. */
public interface IPDInternalBUActivities extends IPersistenceDelegate<InternalBUActivities>
{
	/**
	 * The internal activities defined for this business unit activity within the given business
	 * unit.
	 */
	ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long businessUnitActivityID, long businessUnitID) throws ServerArchipelException;
}
