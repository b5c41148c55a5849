/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class InvoiceHeader
{
	private String invoiceNumber;

	public String getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	private String purchaserCode;

	public String getPurchaserCode()
	{
		return purchaserCode;
	}

	public void setPurchaserCode(String purchaserCode)
	{
		this.purchaserCode = purchaserCode;
	}
}
