/*
 * Persistence contract for purchase order headers, with a lookup from a work order and a lighter
 * one from a purchase order line id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of purchase order headers. */
public interface IPDPurchaseOrderHeader extends IPersistenceDelegate<PurchaseOrderHeader>
{
	PurchaseOrderHeader getPOHForStockTransHeader(WorkOrder workOrder) throws ServerArchipelException;

	PurchaseOrderHeader getPOHMinimalInfoForPOLine(long purchaseOrderLineID) throws ServerArchipelException;
}
