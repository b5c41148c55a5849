/*
 * One invoice line's amount and price in one of the invoice's currencies. InvoiceManualMaintenance
 * builds each entry with the line's id, sets the amount to the line amount times the exchange rate
 * rounded to the currency's invoice decimals, and sets the price to the line price times the rate,
 * unrounded.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class InvoiceLineCurrency extends PersistentObject
{
	private double amount;
	private Currency currency;
	/**
	 * createOrUpdateInvoiceLineCurrency removes any entry of the same type before adding the new
	 * one, so a line holds one entry per type.
	 */
	private int invoiceCurrencyType;
	private double price;
	private double repairPricePerMinute;

	public InvoiceLineCurrency()
	{
	}

	public InvoiceLineCurrency(long id)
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

	public Currency getCurrency()
	{
		return currency;
	}

	public int getInvoiceCurrencyType()
	{
		return invoiceCurrencyType;
	}

	public double getPrice()
	{
		return price;
	}

	public double getRepairPricePerMinute()
	{
		return repairPricePerMinute;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public void setInvoiceCurrencyType(int invoiceCurrencyType)
	{
		this.invoiceCurrencyType = invoiceCurrencyType;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setRepairPricePerMinute(double repairPricePerMinute)
	{
		this.repairPricePerMinute = repairPricePerMinute;
	}
}
