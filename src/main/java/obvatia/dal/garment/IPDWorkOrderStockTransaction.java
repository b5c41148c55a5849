/*
 * Declares one yes-or-no check, on top of the basic persistence delegate, for a unique item and a
 * work order line.
 */
package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The stock transactions of work orders. */
public interface IPDWorkOrderStockTransaction extends IPersistenceDelegateBasic
{
	boolean isUniqueItemScannedOnStockTransaction(long uniqueItemID, long workOrderLineID) throws ServerArchipelException;
}
