/*
 * Holds the soil counts for one soil ticket line of a customer product. Count, loss and ruin are
 * nullable Integers, alongside a route transaction id, user id, timestamp, type and weekly
 * average. The three-argument constructor ties the line, product entry and type together, and
 * everything else is set afterwards.
 */
package obvatia.dto.billing;

import obvatia.bl.customer.ProductListPerCustomer;
import java.sql.Timestamp;
import obvatia.bl.billing.SoilTicketLine;

public class DTOSoilCount
{
	/**
	 * count, loss and ruin are Integer objects, so they start as null and their getters return
	 * null until set; unboxing such a null into an int throws NullPointerException.
	 */
	private Integer count;
	private Integer loss;
	private long routeTransactionID;
	private Integer ruin;
	private SoilTicketLine soilTicketLine;
	private long systemUserID;
	/**
	 * Stores the caller's Timestamp reference, which may be null.
	 */
	private Timestamp timestamp;
	private String type;
	private double weeklyAve;
	private long id;

	private ProductListPerCustomer productListPerCustomer;

	/**
	 * Leaves every reference null, including the soil ticket line, and every number at 0.
	 */
	public DTOSoilCount()
	{
	}

	/**
	 * Sets only the line, the product entry and the type; the counts stay null and the ids stay 0.
	 */
	public DTOSoilCount(SoilTicketLine soilTicketLine, ProductListPerCustomer productListPerCustomer, String type)
	{
		this.soilTicketLine = soilTicketLine;
		this.productListPerCustomer = productListPerCustomer;
		this.type = type;
	}

	public Integer getCount()
	{
		return count;
	}

	public void setCount(Integer count)
	{
		this.count = count;
	}

	public Integer getLoss()
	{
		return loss;
	}

	public void setLoss(Integer loss)
	{
		this.loss = loss;
	}

	public long getRouteTransactionID()
	{
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID)
	{
		this.routeTransactionID = routeTransactionID;
	}

	public Integer getRuin()
	{
		return ruin;
	}

	public void setRuin(Integer ruin)
	{
		this.ruin = ruin;
	}

	public SoilTicketLine getSoilTicketLine()
	{
		return soilTicketLine;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setWeeklyAve(double weeklyAve)
	{
		this.weeklyAve = weeklyAve;
	}

	public void setID(long id)
	{
		this.id = id;
	}


}
