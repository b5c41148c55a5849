/*
 * Holds the keys for looking up an existing packing note: distribution point, delivery date,
 * origin, plant department and processing business unit, plus a flag for filtering on the internal
 * business unit. Only fields and accessors.
 */
package obvatia.bl.delivery;

import java.sql.Date;

public class DTOPackingNoteFound
{
	/**
	 * Ids are longs defaulting to 0, not -1, so an id never set reads as 0.
	 */
	private long distributionPointID;
	private Date deliveryDate;
	/**
	 * Origin is a bare int code, 0 until set.
	 */
	private int origin;
	private long plantDepartmentID;
	private long processingBusinessUnitID;
	private boolean filterForInternalBU;

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public long getPlantDepartmentID()
	{
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID)
	{
		this.plantDepartmentID = plantDepartmentID;
	}

	public long getProcessingBusinessUnitID()
	{
		return processingBusinessUnitID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID)
	{
		this.processingBusinessUnitID = processingBusinessUnitID;
	}

	public boolean isFilterForInternalBU()
	{
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU)
	{
		this.filterForInternalBU = filterForInternalBU;
	}
}
