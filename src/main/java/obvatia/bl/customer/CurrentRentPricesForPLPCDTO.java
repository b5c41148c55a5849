/*
 * Carries three pricing results together: a current rent price, a rent discount and a list of
 * changes-per-week rent prices. Unlike the persistent classes it has no id and no superclass.
 * Every value is null until set, and the list is stored by reference, not copied.
 */
package obvatia.bl.customer;

import java.util.List;

/**
 * The rent price, rent discount and changes-per-week prices that apply to a customer's product.
 */
public class CurrentRentPricesForPLPCDTO
{
	private GenericPrice currentRentPrice;
	private GenericDiscount curentRentDiscount;
	private List<GenericRentPrice> changesPerWeekPrices;

	public CurrentRentPricesForPLPCDTO()
	{
	}

	public GenericPrice getCurrentRentPrice()
	{
		return currentRentPrice;
	}

	public void setCurrentRentPrice(GenericPrice currentRentPrice)
	{
		this.currentRentPrice = currentRentPrice;
	}

	/**
	 * The word is spelled Curent in the field and in both accessors, so searches for this discount
	 * need that spelling.
	 */
	public GenericDiscount getCurentRentDiscount()
	{
		return curentRentDiscount;
	}

	public void setCurentRentDiscount(GenericDiscount curentRentDiscount)
	{
		this.curentRentDiscount = curentRentDiscount;
	}

	public List<GenericRentPrice> getChangesPerWeekPrices()
	{
		return changesPerWeekPrices;
	}

	public void setChangesPerWeekPrices(List<GenericRentPrice> changesPerWeekPrices)
	{
		this.changesPerWeekPrices = changesPerWeekPrices;
	}
}
