/*
 * One tax charge on an invoice line at one jurisdiction layer: the taxing state, city or county
 * and tax authority code, the percentage and the resulting amount. Amount and percentage are
 * stored independently, and nothing here computes one from the other. A caller that changes the
 * percentage must therefore also set the amount.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineTax extends PersistentObject
{
	private double amount;
	/**
	 * An int layer number whose values are not defined in this class.
	 */
	private int jurisdictionLayer;
	private double percentage;
	private CityCounty cityCounty;
	private InvoiceLine invoiceLine;
	private String state;
	private String taxAuthorityCode;

	public InvoiceLineTax()
	{
	}

	public InvoiceLineTax(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public int getJurisdictionLayer()
	{
		return jurisdictionLayer;
	}

	public void setJurisdictionLayer(int jurisdictionLayer)
	{
		this.jurisdictionLayer = jurisdictionLayer;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public void setCityCounty(CityCounty cityCounty)
	{
		this.cityCounty = cityCounty;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setTaxAuthorityCode(String taxAuthorityCode)
	{
		this.taxAuthorityCode = taxAuthorityCode;
	}

	public CityCounty getCityCounty()
	{
		return cityCounty;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public String getState()
	{
		return state;
	}

	public String getTaxAuthorityCode()
	{
		return taxAuthorityCode;
	}
}
