/*
 * Extends the basic persistence contract with a read of loss lines to invoice directly for a
 * customer and date, and a call marking given lines invoiced under a header.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The losses of unique items to invoice. */
public interface IPDUniqueItemLoss extends IPersistenceDelegateBasic
{
	/**
	 * Returns a raw ArrayList; forPool and lossForPoolMethod select the pool variant.
	 */
	ArrayList getUniqueItemLossToDirectInvoice(long customerID, Date invoiceDate, boolean forPool, int lossForPoolMethod) throws ServerArchipelException;

	void setLinesInvoiced(List lines, long invoiceHeaderID, boolean forPool) throws ServerArchipelException;
}
