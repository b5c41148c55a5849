/*
 * The amounts of a various invoice line in one other currency: price, minimum, maximum and over
 * amounts, and a VAT amount, tagged with the currency and an invoice currency type code. Each
 * value is stored as given, with no conversion or rounding here. The caller must therefore supply
 * figures already in this currency.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class InvoiceLineVariousCurrency extends PersistentObject
{
	private Currency currency;
	/**
	 * An int code for which of the invoice's currencies this row holds; it is not validated here.
	 */
	private int invoiceCurrencyType;
	private double maximumAmount;
	private double minimumAmount;
	private double overAmount;
	private double price;
	private double vatAmount;

	public InvoiceLineVariousCurrency()
	{
	}

	public InvoiceLineVariousCurrency(long id)
	{
		super(id);
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public int getInvoiceCurrencyType()
	{
		return invoiceCurrencyType;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public double getOverAmount()
	{
		return overAmount;
	}

	public double getPrice()
	{
		return price;
	}

	public double getVatAmount()
	{
		return vatAmount;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public void setInvoiceCurrencyType(int invoiceCurrencyType)
	{
		this.invoiceCurrencyType = invoiceCurrencyType;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public void setOverAmount(double overAmount)
	{
		this.overAmount = overAmount;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setVatAmount(double vatAmount)
	{
		this.vatAmount = vatAmount;
	}
}
