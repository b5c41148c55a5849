/*
 * Persistence contract for receive-in-stock history, adding a check whether an id code was already
 * received on a purchase order line.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the receive-in-stock history. */
public interface IPDReceiveInStockHistory extends IPersistenceDelegate<ReceiveInStockHistory>
{
	boolean isIDCodeAlreadyReceivedForPOLine(long purchaseOrderLineID, String idCode) throws ServerArchipelException;
}
