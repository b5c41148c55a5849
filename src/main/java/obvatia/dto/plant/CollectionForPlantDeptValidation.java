/*
 * Bundles the numeric ids that a plant department check works on into one serializable object, so
 * they can be passed together. Each field is a primitive long that starts at 0 until its setter is
 * called. A reader therefore cannot tell an unset id from an id of 0.
 */
package obvatia.dto.plant;

import java.io.Serializable;

/** The ids a plant department check needs: the department, the customer and its department, and the processing and internal business units. */
public class CollectionForPlantDeptValidation implements Serializable
{
	private long plantDepartmentID;
	private long customerID;
	private long departmentID;
	private long processingBuID;
	private long internalBuID;

	public long getPlantDepartmentID()
	{
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID)
	{
		this.plantDepartmentID = plantDepartmentID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDepartmentID()
	{
		return departmentID;
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public long getProcessingBuID()
	{
		return processingBuID;
	}

	public void setProcessingBuID(long processingBuID)
	{
		this.processingBuID = processingBuID;
	}

	public long getInternalBuID()
	{
		return internalBuID;
	}

	public void setInternalBuID(long internalBuID)
	{
		this.internalBuID = internalBuID;
	}

	/**
	 * Declared apart from the other ids, the activity id is set and read the same way and also
	 * starts at 0.
	 */
	private long activityID;

	public long getActivityID()
	{
		return activityID;
	}

	public void setActivityID(long activityID)
	{
		this.activityID = activityID;
	}
}
