/*
 * Persistent record holding one currency of an invoice header, with its exchange rate and an
 * integer currency type; each value is stored as given, and the codes of the type are not defined
 * here.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class InvoiceHeaderCurrency extends PersistentObject
{
	/**
	 * Stays 0.0 until setExchangeRate is called, because neither constructor assigns it.
	 */
	private double exchangeRate;
	private Currency currency;
	private int invoiceCurrencyType;

	public InvoiceHeaderCurrency()
	{
	}

	public InvoiceHeaderCurrency(long id)
	{
		super(id);
	}

	public double getExchangeRate()
	{
		return exchangeRate;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public void setInvoiceCurrencyType(int invoiceCurrencyType)
	{
		this.invoiceCurrencyType = invoiceCurrencyType;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public int getInvoiceCurrencyType()
	{
		return invoiceCurrencyType;
	}

	public void setExchangeRate(double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}
}
