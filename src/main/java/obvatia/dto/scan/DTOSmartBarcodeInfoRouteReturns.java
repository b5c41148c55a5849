/*
 * Carries the product, size and wearer of one entry as strings, together with its id and a route
 * transaction id, as a Serializable bean with plain accessors.
 */
package obvatia.dto.scan;

import java.io.Serializable;

public class DTOSmartBarcodeInfoRouteReturns implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String product;
	private long routeTransactionId;
	private String size;
	private String wearer;

	/**
	 * The id is spelled ID in both its setter and its getter, unlike routeTransactionId.
	 */
	public void setID(long id)
	{
		this.id = id;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public void setWearer(String wearer)
	{
		this.wearer = wearer;
	}

	public long getID()
	{
		return id;
	}

	public String getProduct()
	{
		return product;
	}

	public long getRouteTransactionId()
	{
		return routeTransactionId;
	}

	public String getSize()
	{
		return size;
	}

	public String getWearer()
	{
		return wearer;
	}
}
