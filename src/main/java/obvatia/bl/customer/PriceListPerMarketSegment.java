/*
 * A persistent link from a market segment to a general price list, with a priority and active and
 * inactive dates. It mirrors PriceListPerCustomer but has no price type, coefficient, index code
 * or lock date.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A general price list used by the customers of a market segment.
 */
public class PriceListPerMarketSegment extends PersistentObject
{
	private MarketSegment marketSegment;
	private GeneralPriceList generalPriceList;
	private short priority;
	/**
	 * Both dates are java.sql.Date objects kept by reference, and either may be null until set.
	 */
	private Date dateActive;
	private Date dateInactive;

	public PriceListPerMarketSegment()
	{
		super();
	}

	public PriceListPerMarketSegment(long id)
	{
		super(id);
	}

	public MarketSegment getMarketSegment()
	{
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment)
	{
		this.marketSegment = marketSegment;
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public short getPriority()
	{
		return priority;
	}

	public void setPriority(short priority)
	{
		this.priority = priority;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}
}
