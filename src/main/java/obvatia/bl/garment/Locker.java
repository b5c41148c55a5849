/*
 * Holds one locker record as a persistent object: bank and locker text, a short status, and links
 * to a wearer employment, a customer, a delivery point and a tracking ID link. Every member is a
 * plain getter or setter over its own field, with no checks and no derived values, so any link may
 * be null until it is set.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.PersistentObject;

public class Locker extends PersistentObject
{
	private String bank;
	private String locker;
	/**
	 * A short status code that is 0 until set; its values are not checked here.
	 */
	private short lockerStatus;
	private WearerEmployment connectedWearerEmp;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private LockerTrackingIdLink lockerTrackingIdLink;

	public Locker()
	{
		// Passes -1 as the ID to the base class, while the other constructor passes the caller's
		// ID.
		super(-1);
	}

	public Locker(long id)
	{
		super(id);
	}

	public String getBank()
	{
		return bank;
	}

	public void setBank(String bank)
	{
		this.bank = bank;
	}

	public String getLocker()
	{
		return locker;
	}

	public void setLocker(String locker)
	{
		this.locker = locker;
	}

	public short getLockerStatus()
	{
		return lockerStatus;
	}

	public void setLockerStatus(short lockerStatus)
	{
		this.lockerStatus = lockerStatus;
	}

	public void setConnectedWearerEmp(WearerEmployment connectedWearerEmp)
	{
		this.connectedWearerEmp = connectedWearerEmp;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public WearerEmployment getConnectedWearerEmp()
	{
		return connectedWearerEmp;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setLockerTrackingIdLink(LockerTrackingIdLink lockerTrackingIdLink)
	{
		this.lockerTrackingIdLink = lockerTrackingIdLink;
	}

	public LockerTrackingIdLink getLockerTrackingIdLink()
	{
		return lockerTrackingIdLink;
	}
}
