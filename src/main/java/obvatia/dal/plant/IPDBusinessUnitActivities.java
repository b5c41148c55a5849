package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the activities of business units (BUSINESSUNITACTIVITIES). */
public interface IPDBusinessUnitActivities
{
	/** The activity of the business unit (its id is the activity's) with the unit that invoices it (the unit itself when none is set); null when the unit does not have the activity. */
	BusinessUnitActivities loadBUA(long activityID, long businessUnitID) throws ServerArchipelException;
}
