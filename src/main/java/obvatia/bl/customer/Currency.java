/*
 * Holds a currency's code and description, two decimal counts, an exchange rate and a rounding
 * method, all stored as given with no range checks. The rate here is a single double. Dated rates
 * are kept in CurrencyExchangeRate, and nothing in this class chooses between the two. Numbers
 * start at 0, so an unset exchange rate reads as 0.0.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Currency extends PersistentObject
{
	private String code;
	private String description;
	private int decimals;
	private int invoiceAmountDecimals;
	private double exchangeRate;
	private int roundingMethod;

	public Currency()
	{
		super();
	}

	public Currency(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	public int getInvoiceAmountDecimals()
	{
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals)
	{
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public double getExchangeRate()
	{
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}

	public int getRoundingMethod()
	{
		return roundingMethod;
	}

	public void setRoundingMethod(int roundingMethod)
	{
		this.roundingMethod = roundingMethod;
	}
}
