/*
 * A flat response record describing a route control for packing: its id, route number, code and
 * description, depot, deadline, packed percentage, status and the packing user. Each field has a
 * getter and setter with no checks.
 */
package obvatia.dto.bpa.response;

/**
 * A route control as the bulk packing app gets it.
 */
public class BPARouteControlDTO
{
	private long routeControlId;
	private int routeNumber;
	private String routeCode;
	private String routeDescription;
	private String depotDescription;
	/**
	 * The deadline is an int whose unit is not defined here; it defaults to 0.
	 */
	private int packingDeadline;
	/**
	 * A short holds values from -32768 to 32767, and nothing here clamps it to 0 to 100. The
	 * setter takes a short, so an int argument needs a cast, for example setPackedPercent((short)
	 * 75).
	 */
	private short packedPercent;
	/**
	 * The status is an int code whose values are not defined in this class.
	 */
	private int bulkPackingStatus;
	/**
	 * The user name is null until set, for example when no user is recorded.
	 */
	private String bulkPackingUserName;

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteCode()
	{
		return routeCode;
	}

	public void setRouteCode(String routeCode)
	{
		this.routeCode = routeCode;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public String getDepotDescription()
	{
		return depotDescription;
	}

	public void setDepotDescription(String depotDescription)
	{
		this.depotDescription = depotDescription;
	}

	public int getPackingDeadline()
	{
		return packingDeadline;
	}

	public void setPackingDeadline(int packingDeadline)
	{
		this.packingDeadline = packingDeadline;
	}

	public short getPackedPercent()
	{
		return packedPercent;
	}

	public void setPackedPercent(short packedPercent)
	{
		this.packedPercent = packedPercent;
	}

	public int getBulkPackingStatus()
	{
		return bulkPackingStatus;
	}

	public void setBulkPackingStatus(int bulkPackingStatus)
	{
		this.bulkPackingStatus = bulkPackingStatus;
	}

	public String getBulkPackingUserName()
	{
		return bulkPackingUserName;
	}

	public void setBulkPackingUserName(String bulkPackingUserName)
	{
		this.bulkPackingUserName = bulkPackingUserName;
	}
}
