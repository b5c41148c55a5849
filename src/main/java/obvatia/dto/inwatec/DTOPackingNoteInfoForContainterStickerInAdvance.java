/*
 * Plain data holder of packing note details for a container sticker made in advance. It holds the
 * distribution point, delivery point and route ids, a route stop number, and the business unit
 * description, plant name and plant phone number as strings. Values are only stored and returned,
 * with no checks.
 */
package obvatia.dto.inwatec;

public class DTOPackingNoteInfoForContainterStickerInAdvance
{
	private long distributionPointID;
	private long deliveryPointID;
	private long routeID;
	/**
	 * An int here while DTOPackingNote keeps routeStopNumber as a long, so a stop number above
	 * Integer.MAX_VALUE cannot be carried in this class.
	 */
	private int routeStopNumber;
	private String businessUnitDesc;
	private String plantName;
	private String plantPhoneNo;

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public long getDeliveryPointID()
	{
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID)
	{
		this.deliveryPointID = deliveryPointID;
	}

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public int getRouteStopNumber()
	{
		return routeStopNumber;
	}

	public void setRouteStopNumber(int routeStopNumber)
	{
		this.routeStopNumber = routeStopNumber;
	}

	public String getBusinessUnitDesc()
	{
		return businessUnitDesc;
	}

	public void setBusinessUnitDesc(String businessUnitDesc)
	{
		this.businessUnitDesc = businessUnitDesc;
	}

	public String getPlantName()
	{
		return plantName;
	}

	public void setPlantName(String plantName)
	{
		this.plantName = plantName;
	}

	public String getPlantPhoneNo()
	{
		return plantPhoneNo;
	}

	public void setPlantPhoneNo(String plantPhoneNo)
	{
		this.plantPhoneNo = plantPhoneNo;
	}
}
