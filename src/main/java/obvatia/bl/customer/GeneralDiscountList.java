/*
 * Holds a general discount list's code, description and price type. DiscountListPerCustomer,
 * GeneralRentDiscount and GeneralWashDiscount point to it, while it keeps no list of them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A general discount list that customers' discount lists refer to.
 */
public class GeneralDiscountList extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Held as an int, which is wider than the short price type in DiscountListPerCustomer.
	 */
	private int priceType;

	public GeneralDiscountList()
	{
		super();
	}

	public GeneralDiscountList(long id)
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

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}
}
