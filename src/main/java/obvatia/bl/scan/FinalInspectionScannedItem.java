/*
 * Flat result row for a scanned item at final inspection: customer id, number and name; wearer id,
 * number and full name; the item's id code, flag code and product description; and the route id,
 * route date and stay number. All members are plain setters and getters with no derivation, so the
 * row shows values exactly as they were set.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class FinalInspectionScannedItem extends PersistentObject
{
	/**
	 * Customer and wearer each carry both an id and a separate number; the two are set
	 * independently and not checked against each other.
	 */
	private long customerId;
	private String customerName;
	private long customerNumber;
	private String flagCode;
	private String idCode;
	private String productDescription;
	/**
	 * Route date is a java.sql.Date, null until set.
	 */
	private Date routeDate;
	private long routeId;
	/**
	 * Stay number as an int, 0 until setStayNr is called.
	 */
	private int stayNr;
	private String wearerFullName;
	private long wearerId;
	private long wearerNumber;

	/**
	 * Passes -1 as the id to PersistentObject.
	 */
	public FinalInspectionScannedItem()
	{
		super(-1);
	}

	public FinalInspectionScannedItem(long id)
	{
		super(id);
	}

	public void setCustomerId(long customerId)
	{
		this.customerId = customerId;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setFlagCode(String flagCode)
	{
		this.flagCode = flagCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setRouteDate(Date routeDate)
	{
		this.routeDate = routeDate;
	}

	public void setRouteId(long routeId)
	{
		this.routeId = routeId;
	}

	public void setStayNr(int stayNr)
	{
		this.stayNr = stayNr;
	}

	public void setWearerFullName(String wearerFullName)
	{
		this.wearerFullName = wearerFullName;
	}

	public void setWearerId(long wearerId)
	{
		this.wearerId = wearerId;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public long getCustomerId()
	{
		return customerId;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public String getFlagCode()
	{
		return flagCode;
	}

	public String getIdCode()
	{
		return idCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public Date getRouteDate()
	{
		return routeDate;
	}

	public long getRouteId()
	{
		return routeId;
	}

	public int getStayNr()
	{
		return stayNr;
	}

	public String getWearerFullName()
	{
		return wearerFullName;
	}

	public long getWearerId()
	{
		return wearerId;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}
}
