/*
 * Carries one wearer record and the inventory lines that belong to it. Callers fill the fields
 * through setters and read them through getters. The inventory list is the only field that starts
 * with a value.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/** A wearer of a customer as the route assistant gets it, with its employment and inventory (dates as yyyyMMdd). */
public class WearerDTO
{
	/**
	 * Until a setter runs, the ids and dates read 0 and the strings read null.
	 */
	private long id;
	private long customerID;
	private long wearerNumber;
	private String fullName;
	private String firstName;
	private String emblemName;
	private String customerEmployeeNumber;
	/**
	 * In the yyyyMMdd form, a larger number is always a later day, so two dates can be compared as
	 * plain longs.
	 */
	private long dateActive;
	private long dateInactive;
	private long wearerEmploymentID;
	private long distributionPointID;
	private long wearerFunctionID;
	private long lockerID;
	/**
	 * Starts as an empty ArrayList, so a new wearer returns an empty list rather than null and
	 * callers can add inventories to it at once.
	 */
	private List<WearerInventoryDTO> wearerInventoriesList = new ArrayList<>();

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getEmblemName()
	{
		return emblemName;
	}

	public void setEmblemName(String emblemName)
	{
		this.emblemName = emblemName;
	}

	public String getCustomerEmployeeNumber()
	{
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber)
	{
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public long getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(long dateActive)
	{
		this.dateActive = dateActive;
	}

	public long getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(long dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public long getWearerEmploymentID()
	{
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID)
	{
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public long getWearerFunctionID()
	{
		return wearerFunctionID;
	}

	public void setWearerFunctionID(long wearerFunctionID)
	{
		this.wearerFunctionID = wearerFunctionID;
	}

	public long getLockerID()
	{
		return lockerID;
	}

	public void setLockerID(long lockerID)
	{
		this.lockerID = lockerID;
	}

	/**
	 * Returns the stored list itself, so adding or removing through the result changes this
	 * wearer's inventories directly.
	 */
	public List<WearerInventoryDTO> getWearerInventoriesList()
	{
		return wearerInventoriesList;
	}

	/**
	 * Stores the reference as given, so the caller's list stays shared with this object, and
	 * passing null makes the getter return null afterwards.
	 */
	public void setWearerInventoriesList(List<WearerInventoryDTO> wearerInventoriesList)
	{
		this.wearerInventoriesList = wearerInventoriesList;
	}
}
