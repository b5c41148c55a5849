/*
 * Records one detail of an ActiveStockDelivery: the delivery it belongs to, a stock location, a
 * unique id string and an int detail code. The detail points to its delivery, which keeps no list
 * of details, so lookups go from detail to delivery.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class ActiveStockDeliveryDetail extends PersistentObject implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized objects readable across recompiles as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private ActiveStockDelivery activeStockDelivery;
	/**
	 * An int that is 0 until setDetailInfo is called.
	 */
	private int detailInfo;
	private ActiveStockLocation activeStockLocation;
	/**
	 * A String kept apart from the numeric persistent id; it is null until set.
	 */
	private String uniqueID;

	public ActiveStockDeliveryDetail()
	{
	}

	public ActiveStockDeliveryDetail(long id)
	{
		super(id);
	}

	public ActiveStockDelivery getActiveStockDelivery()
	{
		return activeStockDelivery;
	}

	public int getDetailInfo()
	{
		return detailInfo;
	}

	public ActiveStockLocation getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public void setActiveStockDelivery(ActiveStockDelivery activeStockDelivery)
	{
		this.activeStockDelivery = activeStockDelivery;
	}

	public void setDetailInfo(int detailInfo)
	{
		this.detailInfo = detailInfo;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}

	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
	}

}
