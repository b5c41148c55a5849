/*
 * Holds VAT figures keyed by an invoice line id: a VAT amount, an overAmount, a VAT percentage and
 * a rounding amount, all doubles stored unchanged.
 */
package obvatia.dto.ws.taxhu;

public class DTOInvoiceVATSummary
{
	private long invoiceLineID;
	private double vatAmount;
	private double overAmount;
	/**
	 * Nothing here checks that vatAmount agrees with overAmount and this percentage.
	 */
	private double vatPercentage;
	private double roundingAmount;

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID)
	{
		this.invoiceLineID = invoiceLineID;
	}

	public double getVatAmount()
	{
		return vatAmount;
	}

	public void setVatAmount(double vatAmount)
	{
		this.vatAmount = vatAmount;
	}

	public double getOverAmount()
	{
		return overAmount;
	}

	public void setOverAmount(double overAmount)
	{
		this.overAmount = overAmount;
	}

	public double getVatPercentage()
	{
		return vatPercentage;
	}

	public void setVatPercentage(double vatPercentage)
	{
		this.vatPercentage = vatPercentage;
	}

	public double getRoundingAmount()
	{
		return roundingAmount;
	}

	public void setRoundingAmount(double roundingAmount)
	{
		this.roundingAmount = roundingAmount;
	}
}
