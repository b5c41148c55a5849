package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of weighing history; getUnique is typed as PersistentObject rather than
 * WeighingHistory.
 */
public interface IPDWeighingHistory extends IPersistenceDelegate<WeighingHistory>
{
	/** The history row of the customer, department, distribution point, weighing category, date and process unit; null when none. */
	PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date weighingDate, long processBusinessUnitID) throws ServerArchipelException;
}
