/*
 * A persistent index with a code, a description and a percentage, each a plain field.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A price index by which price lists are raised.
 */
public class PriceIndex extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Stored as given, with no range check: a negative value is kept as is, and nothing here
	 * applies it to a price.
	 */
	private double percentage;

	public PriceIndex()
	{
		super();
	}

	public PriceIndex(long id)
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

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
