package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class ActiveStockDeliveryDetail extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ActiveStockDelivery activeStockDelivery;
	private int detailInfo;
	private ActiveStockLocation activeStockLocation;
	private String uniqueID;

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
