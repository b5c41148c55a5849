/*
 * Tax totals for an invoice line: the total tax amount and the total tax percentage, both doubles
 * stored as given, with no link between them computed here.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineExtraInfo extends PersistentObject
{
	private double totalTax;
	private double totalTaxPercentage;

	public InvoiceLineExtraInfo()
	{
	}

	public InvoiceLineExtraInfo(long id)
	{
		super(id);
	}

	public double getTotalTax()
	{
		return totalTax;
	}

	public void setTotalTax(double totalTax)
	{
		this.totalTax = totalTax;
	}

	public double getTotalTaxPercentage()
	{
		return totalTaxPercentage;
	}

	public void setTotalTaxPercentage(double totalTaxPercentage)
	{
		this.totalTaxPercentage = totalTaxPercentage;
	}
}
