/*
 * Adds one bulk update, keyed by an end date and a customer, to the generic
 * WearerInventoryMovement persistence delegate.
 */
package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of wearer inventory movements. */
public interface IPDWearerInventoryMovement extends IPersistenceDelegate<WearerInventoryMovement>
{
	void updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(Date endDate, long customerID) throws ServerArchipelException;
}
