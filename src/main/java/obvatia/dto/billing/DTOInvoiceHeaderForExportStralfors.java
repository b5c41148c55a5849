package obvatia.dto.billing;

/** An invoice as the Stralfors export reads it: its id and number. */
public class DTOInvoiceHeaderForExportStralfors
{
	private long invoiceHeaderID;
	private long invoiceNumber;

	/**
	 * Both fields are 0 until set. Unlike the DTOs in obvatia.dto, this class is not Serializable.
	 */
	public DTOInvoiceHeaderForExportStralfors()
	{
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}
}
