/*
 * Carries a route transaction id, a route control id and a unique item id, plus two int values
 * numberValue2 and numberValue3, as a Serializable bean with plain getters and setters.
 */
package obvatia.dto.scan;

import java.io.Serializable;

public class DTORouteTransactionInfoRouteReturns implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * numberValue2 and numberValue3 are stored as given, with no meaning or range applied here,
	 * and all five fields read 0 until set.
	 */
	private int numberValue2;
	private int numberValue3;
	private long routeControlId;
	private long routeTransactionId;
	private long uniqueItemId;

	public int getNumberValue2()
	{
		return numberValue2;
	}

	public void setNumberValue2(int numberValue2)
	{
		this.numberValue2 = numberValue2;
	}

	public int getNumberValue3()
	{
		return numberValue3;
	}

	public void setNumberValue3(int numberValue3)
	{
		this.numberValue3 = numberValue3;
	}

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public long getRouteTransactionId()
	{
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	public long getUniqueItemId()
	{
		return uniqueItemId;
	}

	public void setUniqueItemId(long uniqueItemId)
	{
		this.uniqueItemId = uniqueItemId;
	}

}
