/*
 * Adds to the basic persistence delegate one operation that takes an invoice header id, a raw list
 * of wearer inventories and a driving date.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The delivered quantities per wearer inventory line. */
public interface IPDDeliveredQtyPerInventory extends IPersistenceDelegateBasic
{
	void setLinesToInvoiced(long invoiceHeaderID, List wearerInventories, Date drivingDate) throws ServerArchipelException;
}
