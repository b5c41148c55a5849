package obvatia.dal.scan;

import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** Persistence of the out-of-circulation history of garments. */
public interface IPDOutOfCirculationHistory extends IPersistenceDelegate<OutOfCirculationHistory>
{

	/** The customer's garments out of circulation of the charge type up to the date not yet invoiced; residualValue: charged at their remaining value. */
	ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date, int chargeType, boolean residualValue) throws ServerArchipelException;

	/** As getLinesToInvoice for any of the charge types. */
	ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date, List<Integer> chargeTypes, boolean residualValue) throws ServerArchipelException;

	/** Links the records to the invoice. */
	void setLinesToInvoiced(List<OutOfCirculationHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
