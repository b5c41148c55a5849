/*
 * A plain persistent bean whose accessors store and return values unchanged; nothing ties the
 * customer id, number and name together or checks that the start date comes before the end date,
 * so callers must keep them consistent.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * A further customer a contact is linked to, from a start date to an end date (dates as ABS longs).
 */
public class LinkContactExtraCustomers extends PersistentObject
{
	/**
	 * The customer's id is kept apart from customerNumber, and both stay 0 until set.
	 */
	private long customerID;
	private long customerNumber;
	private String customerName;
	/**
	 * Start and end share the same long date form, and no order between them is checked here.
	 */
	private long startDate;
	private long endDate;
	/**
	 * Held as an object reference, so the BusinessUnit instance a caller passes in is shared, not
	 * copied.
	 */
	private BusinessUnit businessUnit;
	private String routeStopCode;

	public LinkContactExtraCustomers()
	{
		super();
	}

	public LinkContactExtraCustomers(long id)
	{
		super(id);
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

	public long getStartDate()
	{
		return startDate;
	}

	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public void setEndDate(long endDate)
	{
		this.endDate = endDate;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public String getRouteStopCode()
	{
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}
}
