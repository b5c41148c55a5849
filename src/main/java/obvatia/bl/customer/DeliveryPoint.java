/*
 * Models a customer's delivery location as a persistent, activatable object. It bundles the
 * location's address, contact, break times, GPS data, e-mail switches and child lists of opening
 * hours, route stops and images. Apart from isOwnAddress, every member stores or returns a field
 * without checks, so keeping the fields consistent is up to the caller. isOwnAddress compares the
 * delivery address with the customer's visit address by ID to tell an address of the point's own
 * from one it shares with its customer.
 */
package obvatia.bl.customer;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;

/**
 * A place where a route delivers to a customer, with its address, contact, opening hours and GPS position.
 */
public class DeliveryPoint extends PersistentObject implements IPOActive
{
	/**
	 * isOwnAddress reads this customer's visit address. While the customer is null, any delivery
	 * address that is set counts as the point's own.
	 */
	private Customer customer;
	private String code;
	private String description;
	private Address deliveryAddress;
	private Address prevAddress;
	private ContactPerson contactPerson;
	/**
	 * Another DeliveryPoint of the same type, null when unset.
	 */
	private DeliveryPoint mainCustomerDeliveryPoint;
	/**
	 * Break start and end times. Nothing here checks that the start precedes the end.
	 */
	private Time breakStartTime;
	private Time breakEndTime;
	/**
	 * Latitude and longitude are kept as text and are not parsed or range-checked here.
	 * gpsTimestamp is set independently of them.
	 */
	private String gpsLatitude;
	private String gpsLongitude;
	private Timestamp gpsTimestamp;
	/**
	 * Int setting, 0 until set. Its values are not defined here.
	 */
	private int lockerFeedScan;
	private String signatureBarcode;
	private String sortAddress;
	private boolean consignmentnoteToEmail;
	private boolean cNTUsageReportToEmail;
	/**
	 * The IPOActive flag. It is false until set, so a new point reads as inactive.
	 */
	private boolean active;
	/**
	 * Raw lists: the compiler does not check what they hold, so readers must cast each element.
	 * Both are null until set.
	 */
	private ArrayList openingHours;
	private ArrayList allRouteStops;
	/**
	 * Setting this list does not set the deliveryPoint back-reference on any image.
	 */
	private ArrayList<DeliveryPointImage> deliveryPointImages;

	public DeliveryPoint()
	{
		super();
	}

	public DeliveryPoint(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Address getDeliveryAddress()
	{
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress)
	{
		this.deliveryAddress = deliveryAddress;
	}

	public Address getPrevAddress()
	{
		return prevAddress;
	}

	public void setPrevAddress(Address prevAddress)
	{
		this.prevAddress = prevAddress;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public DeliveryPoint getMainCustomerDeliveryPoint()
	{
		return mainCustomerDeliveryPoint;
	}

	public void setMainCustomerDeliveryPoint(DeliveryPoint mainCustomerDeliveryPoint)
	{
		this.mainCustomerDeliveryPoint = mainCustomerDeliveryPoint;
	}

	public Time getBreakStartTime()
	{
		return breakStartTime;
	}

	public void setBreakStartTime(Time breakStartTime)
	{
		this.breakStartTime = breakStartTime;
	}

	public Time getBreakEndTime()
	{
		return breakEndTime;
	}

	public void setBreakEndTime(Time breakEndTime)
	{
		this.breakEndTime = breakEndTime;
	}

	public String getGpsLatitude()
	{
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude)
	{
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsLongitude()
	{
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude)
	{
		this.gpsLongitude = gpsLongitude;
	}

	public Timestamp getGpsTimestamp()
	{
		return gpsTimestamp;
	}

	public void setGpsTimestamp(Timestamp gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

	public int getLockerFeedScan()
	{
		return lockerFeedScan;
	}

	public void setLockerFeedScan(int lockerFeedScan)
	{
		this.lockerFeedScan = lockerFeedScan;
	}

	public String getSignatureBarcode()
	{
		return signatureBarcode;
	}

	public void setSignatureBarcode(String signatureBarcode)
	{
		this.signatureBarcode = signatureBarcode;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public boolean iscNTUsageReportToEmail()
	{
		return cNTUsageReportToEmail;
	}

	public void setcNTUsageReportToEmail(boolean cNTUsageReportToEmail)
	{
		this.cNTUsageReportToEmail = cNTUsageReportToEmail;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList getOpeningHours()
	{
		return openingHours;
	}

	public void setOpeningHours(ArrayList openingHours)
	{
		this.openingHours = openingHours;
	}

	public ArrayList getAllRouteStops()
	{
		return allRouteStops;
	}

	public void setAllRouteStops(ArrayList allRouteStops)
	{
		this.allRouteStops = allRouteStops;
	}

	public ArrayList<DeliveryPointImage> getDeliveryPointImages()
	{
		return deliveryPointImages;
	}

	public void setDeliveryPointImages(ArrayList<DeliveryPointImage> deliveryPointImages)
	{
		this.deliveryPointImages = deliveryPointImages;
	}

	/**
	 * Whether the delivery point has an address of its own rather than one shared with its customer.
	 */
	public boolean isOwnAddress()
	{
		// Returns false when there is no delivery address. Returns true when there is no customer
		// or the customer has no visit address. Otherwise it compares IDs: a visit address ID of
		// 17 with a delivery address ID of 17 gives false (shared), while a delivery address ID of
		// 23 gives true. Two distinct Address objects with equal IDs count as shared.
		return deliveryAddress != null && (customer == null || customer.getVisitAddress() == null
				|| customer.getVisitAddress().getID() != deliveryAddress.getID());
	}
}
