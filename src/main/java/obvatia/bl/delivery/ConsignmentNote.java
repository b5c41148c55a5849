/*
 * Holds the header of a consignment note: its number and delivery date, the business unit,
 * customer, department and delivery point it concerns, and the route and stop it travels on.
 * Beyond plain accessors it has no logic, and the EDI and email status fields are bare ints whose
 * meaning is not defined here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class ConsignmentNote extends PersistentObject
{
	/**
	 * A long number kept apart from the id inherited from PersistentObject; nothing here keeps the
	 * two in step.
	 */
	private long noteNumber;
	private Date deliveryDate;
	private BusinessUnit businessUnit;
	private Customer customer;
	private Department department;
	private DeliveryPoint deliveryPoint;
	private Route route;
	/**
	 * Position on the route as an int, 0 until set.
	 */
	private int stopNumber;
	/**
	 * Free text reference, null until set.
	 */
	private String externalOrder;
	/**
	 * Both status fields are uninterpreted ints defaulting to 0; any coding of their values is
	 * decided by callers.
	 */
	private int ediStatus;
	private int emailStatus;

	public ConsignmentNote()
	{
	}

	public ConsignmentNote(long id)
	{
		super(id);
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public String getExternalOrder()
	{
		return externalOrder;
	}

	public void setExternalOrder(String externalOrder)
	{
		this.externalOrder = externalOrder;
	}

	public int getEdiStatus()
	{
		return ediStatus;
	}

	public void setEdiStatus(int ediStatus)
	{
		this.ediStatus = ediStatus;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}
}
