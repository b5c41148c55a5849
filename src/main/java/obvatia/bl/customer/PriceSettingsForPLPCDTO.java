/*
 * A transfer object that bundles a currency with two Hashtable maps, one of price list priorities
 * and one of discount list priorities. Each setter stores the given object itself, and each getter
 * returns it.
 */
package obvatia.bl.customer;

import java.util.Hashtable;

/**
 * The currency and price and discount list priorities used to price a customer's products.
 */
public class PriceSettingsForPLPCDTO
{
	private Currency currency;
	/**
	 * Raw Hashtable types carry no key or value types, so callers must cast what they read. A
	 * Hashtable also rejects null keys and values.
	 */
	private Hashtable specificPriceListPriorities;
	private Hashtable specificDiscountListPriorities;

	public PriceSettingsForPLPCDTO()
	{
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Hashtable getSpecificPriceListPriorities()
	{
		return specificPriceListPriorities;
	}

	public void setSpecificPriceListPriorities(Hashtable specificPriceListPriorities)
	{
		this.specificPriceListPriorities = specificPriceListPriorities;
	}

	public Hashtable getSpecificDiscountListPriorities()
	{
		return specificDiscountListPriorities;
	}

	public void setSpecificDiscountListPriorities(Hashtable specificDiscountListPriorities)
	{
		this.specificDiscountListPriorities = specificDiscountListPriorities;
	}
}
