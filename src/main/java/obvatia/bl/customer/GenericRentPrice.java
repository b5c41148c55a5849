package obvatia.bl.customer;

import obvatia.bl.product.SizeBillingGroup;

/**
 * A rent price: per type of rent (1 per piece, 2 per changes a week, 4 per frequency, 5/6 fixed, 7 per article).
 */
public class GenericRentPrice extends GenericPrice
{
	/**
	 * One of the rent type codes in the class description, stored without a check.
	 */
	private int typeOfRent;
	/**
	 * Goes with rent type 2, per changes a week, but it is stored whatever the type.
	 */
	private int changesPerWeek;
	private SizeBillingGroup sizeBillingGroup;

	public GenericRentPrice()
	{
		super();
	}

	public GenericRentPrice(long id)
	{
		super(id);
	}

	public int getTypeOfRent()
	{
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public SizeBillingGroup getSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}
}
