/*
 * Joins, into one flat row, a sort batch definition detail with a route, a route stop, a customer
 * and a delivery point with a visit address. The route, stop and customer come as plain ids,
 * numbers and names, while the delivery point and address stay objects. It does not extend
 * PersistentObject and does not override equals, so two rows with equal values are still distinct
 * objects.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;

import java.sql.Date;

public class SortBatchDefinitionContentDTO
{
	private long sortBatchDefinitionDetailID;
	/**
	 * A short, as RouteStop.sortSequence is; an int source must be cast, and it wraps outside
	 * -32768..32767.
	 */
	private short sequenceNumber;
	private long routeID;
	private int routeNumber;
	private String routeDescription;
	/**
	 * A plain long that is not checked against any RouteStop. Whether it holds a stop's persistent
	 * id or its stopID depends on whoever fills it.
	 */
	private long routeStopID;
	private int stopNumber;
	/**
	 * Held as java.sql.Date values that may be null.
	 */
	private Date routeStopDateActive;
	private Date routeStopDateInactive;
	private long customerID;
	private long customerNumber;
	private String customerName;
	private DeliveryPoint deliveryPoint;
	private Address visitAddress;

	public long getSortBatchDefinitionDetailID()
	{
		return sortBatchDefinitionDetailID;
	}

	public void setSortBatchDefinitionDetailID(long sortBatchDefinitionDetailID)
	{
		this.sortBatchDefinitionDetailID = sortBatchDefinitionDetailID;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public long getRouteStopID()
	{
		return routeStopID;
	}

	public void setRouteStopID(long routeStopID)
	{
		this.routeStopID = routeStopID;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public Date getRouteStopDateActive()
	{
		return routeStopDateActive;
	}

	public void setRouteStopDateActive(Date routeStopDateActive)
	{
		this.routeStopDateActive = routeStopDateActive;
	}

	public Date getRouteStopDateInactive()
	{
		return routeStopDateInactive;
	}

	public void setRouteStopDateInactive(Date routeStopDateInactive)
	{
		this.routeStopDateInactive = routeStopDateInactive;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public Address getVisitAddress()
	{
		return visitAddress;
	}

	public void setVisitAddress(Address visitAddress)
	{
		this.visitAddress = visitAddress;
	}
}
