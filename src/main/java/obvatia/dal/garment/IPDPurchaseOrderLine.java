/*
 * Persistence contract for purchase order lines, adding a check for open lines under a header and
 * a lookup of a line's order number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of purchase order lines. */
public interface IPDPurchaseOrderLine extends IPersistenceDelegate<PurchaseOrderLine>
{
	boolean existsLinesNotCompleted(long purchaseOrderHeaderID) throws ServerArchipelException;

	long getPurchaseOrderNumber(long purchaseOrderLineID) throws ServerArchipelException;
}
