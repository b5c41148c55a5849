package obvatia.dal.scan;

import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** Persistence of the repair history of garments. */
public interface IPDRepairHistory extends IPersistenceDelegate<RepairHistory>
{
	/** The open repair history of the out-of-circulation record for the repair type; null when none. */
	RepairHistory getRepairHistoryForOutOfCirculation(OutOfCirculationHistory outOfCirculationHistory, long repairTypeID, boolean uniqueItem, boolean customerOwned) throws ServerArchipelException;

	/** The customer's repairs of the business unit up to the date not yet invoiced. */
	ArrayList<RepairHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException;

	/** Links the repairs to the invoice. */
	void setLinesToInvoiced(List<RepairHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
