/*
 * Carries one computed tax line: the invoice line amount that was taxed, its jurisdiction layer
 * and tax type as ints, and the resulting tax amount and percentage as doubles. A new instance
 * reads 0 in every field until the setters run.
 */
package obvatia.bl.billing;

public class TaxLinesInVertexDTO
{
	private double invoiceLineAmount;
	private int jurisdictionLayer;
	private double taxAmount;
	/**
	 * The percentage is stored as given, with no scale or range check, so whether 6 or 0.06 stands
	 * for six percent is left to the caller.
	 */
	private double taxPercentage;
	private int taxType;

	public TaxLinesInVertexDTO()
	{
	}

	public double getInvoiceLineAmount()
	{
		return invoiceLineAmount;
	}

	public void setInvoiceLineAmount(double invoiceLineAmount)
	{
		this.invoiceLineAmount = invoiceLineAmount;
	}

	public int getJurisdictionLayer()
	{
		return jurisdictionLayer;
	}

	public void setJurisdictionLayer(int jurisdictionLayer)
	{
		this.jurisdictionLayer = jurisdictionLayer;
	}

	public double getTaxAmount()
	{
		return taxAmount;
	}

	public void setTaxAmount(double taxAmount)
	{
		this.taxAmount = taxAmount;
	}

	public double getTaxPercentage()
	{
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage)
	{
		this.taxPercentage = taxPercentage;
	}

	public int getTaxType()
	{
		return taxType;
	}

	public void setTaxType(int taxType)
	{
		this.taxType = taxType;
	}
}
