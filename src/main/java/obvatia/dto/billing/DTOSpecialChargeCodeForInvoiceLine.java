/*
 * Pairs a special charge code with the invoice line and header it belongs to. The values come in
 * through the constructor and are only read afterwards.
 */
package obvatia.dto.billing;

public class DTOSpecialChargeCodeForInvoiceLine
{
	private long invoiceHeaderID;
	private long invoiceLineID;

	private String specialChargeCode;

	public DTOSpecialChargeCodeForInvoiceLine()
	{
	}

	/**
	 * The argument order is line id, code, header id; the two ids are both long, so swapping them
	 * still compiles.
	 */
	public DTOSpecialChargeCodeForInvoiceLine(long invoiceLineID, String specialChargeCode, long invoiceHeaderID)
	{
		this.invoiceLineID = invoiceLineID;
		this.specialChargeCode = specialChargeCode;
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public String getSpecialChargeCode()
	{
		return specialChargeCode;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}
}
