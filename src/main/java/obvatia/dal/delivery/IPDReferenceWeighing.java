package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of reference weighings per customer and weighing category; false from the date check
 * means no other weighing is later.
 */
public interface IPDReferenceWeighing extends IPersistenceDelegate<ReferenceWeighing>
{
	/** Whether another reference weighing of the customer and weighing category has a later weighing date. */
	boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, Date weighingDate, long referenceWeighingID) throws ServerArchipelException;
}
