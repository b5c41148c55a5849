/*
 * Links a customer to a weighing category with an invoice method, a soil percentage and a
 * reference-weighing flag, and keeps the current price and discount for each price type. Both maps
 * are created on the first set, so an object that never received a price returns null from the
 * getters rather than failing. Prices and discounts are kept apart, so setting a price for a type
 * leaves that type's discount unchanged.
 */
package obvatia.bl.customer;

import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

/**
 * A weighing category a customer is charged by weight for, with its prices.
 */
public class WeighingCategoryPerCustomer extends PersistentObject
{
	private Customer customer;
	private WeighingCategory weighingCategory;
	private int invoiceMethod;
	private double soilPercentage;
	private boolean referenceWeighing;

	public WeighingCategoryPerCustomer()
	{
		super();
	}

	public WeighingCategoryPerCustomer(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public int getInvoiceMethod()
	{
		return invoiceMethod;
	}

	public void setInvoiceMethod(int invoiceMethod)
	{
		this.invoiceMethod = invoiceMethod;
	}

	public double getSoilPercentage()
	{
		return soilPercentage;
	}

	public void setSoilPercentage(double soilPercentage)
	{
		this.soilPercentage = soilPercentage;
	}

	public boolean isReferenceWeighing()
	{
		return referenceWeighing;
	}

	public void setReferenceWeighing(boolean referenceWeighing)
	{
		this.referenceWeighing = referenceWeighing;
	}

	private HashMap<Integer, GenericPrice> currPrices;
	private HashMap<Integer, GenericDiscount> currDiscounts;

	public GenericPrice getCurrentPrice(int priceType)
	{
		// Null when no map exists yet or the type has no entry; a stored null price also reads
		// back as null.
		return currPrices == null ? null : currPrices.get(priceType);
	}

	public void setCurrentPrice(int priceType, GenericPrice price)
	{
		if (currPrices == null)
		{
			currPrices = new HashMap<>();
		}
		// A second set for the same type replaces the first: after setCurrentPrice(1, a) and then
		// setCurrentPrice(1, b), getCurrentPrice(1) returns b.
		currPrices.put(priceType, price);
	}

	public GenericDiscount getCurrentDiscount(int priceType)
	{
		return currDiscounts == null ? null : currDiscounts.get(priceType);
	}

	public void setCurrentDiscount(int priceType, GenericDiscount discount)
	{
		if (currDiscounts == null)
		{
			currDiscounts = new HashMap<>();
		}
		currDiscounts.put(priceType, discount);
	}
}
