/*
 * Holds one customer department's data as plain fields, each read and written through its own
 * getter and setter, with no checks and no copying. The only logic is isDeliveredOn, which checks
 * a day number against the department's delivery-day list. That list must be set with
 * setAllDeliveryDays before isDeliveredOn has any days to look at.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * A department of a customer, with its own delivery days.
 */
public class Department extends PersistentObject implements IPOActive
{
	/**
	 * The owning customer, kept by reference; null until setCustomer is called, since neither
	 * constructor sets it.
	 */
	private Customer customer;
	private long number;
	private String code;
	private String description;
	private CostCenter costCenter;
	private short occupancy;
	private int workOrderSupApprovalReq;
	private boolean delNoteToEmail;
	private long batchJobContentID;
	private int onlyRentOrSalesItems;
	/**
	 * Java's default false means a Department from either constructor reports inactive through
	 * isActive until setActive(true) is called.
	 */
	private boolean active;
	/**
	 * Starts null. The setter stores the caller's list itself, not a copy, so later changes to
	 * that list show up in getAllDeliveryDays and in isDeliveredOn.
	 */
	private ArrayList<Day> allDeliveryDays;
	private String legacyDepartmentCode;
	private boolean consignmentnoteToEmail;
	private PlantDepartment plantDepartment;

	public Department()
	{
		super();
	}

	/**
	 * The id goes to the PersistentObject constructor; every field here keeps its Java default
	 * (null references, zero numbers, false flags).
	 */
	public Department(long id)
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

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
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

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public short getOccupancy()
	{
		return occupancy;
	}

	public void setOccupancy(short occupancy)
	{
		this.occupancy = occupancy;
	}

	public int getWorkOrderSupApprovalReq()
	{
		return workOrderSupApprovalReq;
	}

	public void setWorkOrderSupApprovalReq(int workOrderSupApprovalReq)
	{
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}

	public boolean isDelNoteToEmail()
	{
		return delNoteToEmail;
	}

	public void setDelNoteToEmail(boolean delNoteToEmail)
	{
		this.delNoteToEmail = delNoteToEmail;
	}

	public long getBatchJobContentID()
	{
		return batchJobContentID;
	}

	public void setBatchJobContentID(long batchJobContentID)
	{
		this.batchJobContentID = batchJobContentID;
	}

	public int getOnlyRentOrSalesItems()
	{
		return onlyRentOrSalesItems;
	}

	public void setOnlyRentOrSalesItems(int onlyRentOrSalesItems)
	{
		this.onlyRentOrSalesItems = onlyRentOrSalesItems;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList<Day> getAllDeliveryDays()
	{
		return allDeliveryDays;
	}

	public void setAllDeliveryDays(ArrayList<Day> allDeliveryDays)
	{
		this.allDeliveryDays = allDeliveryDays;
	}

	public String getLegacyDepartmentCode()
	{
		return legacyDepartmentCode;
	}

	public void setLegacyDepartmentCode(String legacyDepartmentCode)
	{
		this.legacyDepartmentCode = legacyDepartmentCode;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	/**
	 * Whether the department is delivered on the day with the given ABS day-of-week number.
	 */
	public boolean isDeliveredOn(int dayNumber)
	{
		// Passes the list as it stands now, so the answer follows whatever list was last set,
		// including null if setAllDeliveryDays was never called.
		return Day.containsDay(allDeliveryDays, dayNumber);
	}
}
