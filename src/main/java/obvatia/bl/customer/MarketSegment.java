/*
 * A persistent market segment with a code and a description on top of PersistentObjectDesc;
 * PriceListPerMarketSegment refers to it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class MarketSegment extends PersistentObjectDesc
{
	private String code;
	private String description;

	public MarketSegment()
	{
		super();
	}

	public MarketSegment(long id)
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
}
