/*
 * Carries the line-level settings of a delivery note generation run as a plain bean. Each setter
 * returns the object itself, so calls can be chained when filling it. Numeric fields start at 0
 * and the flag at false until set.
 */
package obvatia.bl.delivery;

import obvatia.bl.scan.BatchJobContent;

/** Line-level parameters of a delivery note generation run. */
public class PackingNoteLineForDeliveryNoteGeneration
{
	private long processingPlantDepartmentID;
	private long internalPlantDepartmentId;
	/**
	 * Null until setBjc is called; the getter returns whatever was set last.
	 */
	private BatchJobContent bjc;
	private boolean showallOutscanSort;
	private long cleanroomBatchID;
	private long cleanroomBatchCustomerID;
	/**
	 * No default object is created, so getBuDto returns null until setBuDto is called; a caller
	 * writing into it must set one first.
	 */
	private DTOBusinessUnitForDeliveryNoteGeneration buDto;

	public long getProcessingPlantDepartmentID()
	{
		return processingPlantDepartmentID;
	}

	/**
	 * Returns this for chaining: setProcessingPlantDepartmentID(5).setBjc(b) sets both values on
	 * the same object.
	 */
	public PackingNoteLineForDeliveryNoteGeneration setProcessingPlantDepartmentID(long processingPlantDepartmentID)
	{
		this.processingPlantDepartmentID = processingPlantDepartmentID;
		return this;
	}

	public long getInternalPlantDepartmentId()
	{
		return internalPlantDepartmentId;
	}

	public PackingNoteLineForDeliveryNoteGeneration setInternalPlantDepartmentId(long internalPlantDepartmentId)
	{
		this.internalPlantDepartmentId = internalPlantDepartmentId;
		return this;
	}

	public BatchJobContent getBjc()
	{
		return bjc;
	}

	public PackingNoteLineForDeliveryNoteGeneration setBjc(BatchJobContent bjc)
	{
		this.bjc = bjc;
		return this;
	}

	public boolean isShowallOutscanSort()
	{
		return showallOutscanSort;
	}

	public PackingNoteLineForDeliveryNoteGeneration setShowallOutscanSort(boolean showallOutscanSort)
	{
		this.showallOutscanSort = showallOutscanSort;
		return this;
	}

	public long getCleanroomBatchID()
	{
		return cleanroomBatchID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCleanroomBatchID(long cleanroomBatchID)
	{
		this.cleanroomBatchID = cleanroomBatchID;
		return this;
	}

	public long getCleanroomBatchCustomerID()
	{
		return cleanroomBatchCustomerID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCleanroomBatchCustomerID(long cleanroomBatchCustomerID)
	{
		this.cleanroomBatchCustomerID = cleanroomBatchCustomerID;
		return this;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto()
	{
		return buDto;
	}

	public PackingNoteLineForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto)
	{
		this.buDto = buDto;
		return this;
	}
}
