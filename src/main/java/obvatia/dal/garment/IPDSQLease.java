package obvatia.dal.garment;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.SQLease;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;

/** The lease lines of the status quo (uniform projects). */
public interface IPDSQLease extends IPersistenceDelegate<SQLease>
{
	/** The customer's lease lines of the business unit not yet invoiced. */
	ArrayList<SQLease> getLinesToInvoiceForCustomer(long customerID, long businessUnitID) throws ServerArchipelException;

	/** Links the lease lines to the invoice. */
	void setLinesToInvoiced(List<SQLease> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Creates the customer's lease lines of its status quo items in lease up to the date that have none yet. */
	void createLeaseLinesForCustomer(long customerID, Date date) throws ServerArchipelException;
}
