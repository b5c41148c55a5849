/*
 * Links a wearer inventory item to an invoice line and its header. The values are fixed through
 * the constructor and read through getters.
 */
package obvatia.dto.billing;

public class DTOWearerInventoryForInvoiceLine
{
	private long invoiceHeaderID;
	private long invoiceLineID;
	private long wearerInventoryID;

	public DTOWearerInventoryForInvoiceLine()
	{
	}

	/**
	 * The argument order is line id, inventory id, header id; all three are long, so a swapped
	 * argument is not caught at compile time.
	 */
	public DTOWearerInventoryForInvoiceLine(long invoiceLineID, long wearerInventoryID, long invoiceHeaderID)
	{
		this.invoiceLineID = invoiceLineID;
		this.wearerInventoryID = wearerInventoryID;
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public long getWearerInventoryID()
	{
		return wearerInventoryID;
	}
}
