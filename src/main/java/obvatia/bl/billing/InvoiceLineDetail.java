/*
 * Links an invoice line to an invoice header as its own persistent record; the two references are
 * set independently and either may be null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineDetail extends PersistentObject
{
	private InvoiceLine invoiceLine;
	private InvoiceHeader invoiceHeader;

	public InvoiceLineDetail()
	{
	}

	public InvoiceLineDetail(long id)
	{
		super(id);
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}
}
