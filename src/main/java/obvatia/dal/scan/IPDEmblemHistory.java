package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The emblems put on garments, to charge. */
public interface IPDEmblemHistory extends IPersistenceDelegate<EmblemHistory>
{
	/** The customer's emblem records of the business unit up to the date not yet invoiced. */
	ArrayList<EmblemHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException;

	/** Links the emblem records to the invoice. */
	void setLinesToInvoiced(List<EmblemHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Links the emblem records of the invoiced sales order lines to the invoice. */
	void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
