/*
 * Describes a delivery note to be built for one work order, adding the work order, a parcel
 * tracking text and a flag to the inherited generation settings.
 */
package obvatia.bl.delivery;

import java.sql.Date;

import obvatia.bl.garment.WorkOrder;

/** A delivery note to be created for one work order. */
public class WorkOrderForDeliveryNoteGeneration extends DeliveryNoteForDeliveryNoteGeneration
{
	private WorkOrder workOrder;
	private String parcelTracking;
	private boolean shouldCreatePNWithNewStatus;

	public WorkOrderForDeliveryNoteGeneration()
	{
		// Marks each instance as a work-order request when it is constructed, so callers never set
		// createForWO themselves.
		setCreateForWO(true);
	}

	/**
	 * Both overrides only narrow the return type, so a chain such as new
	 * WorkOrderForDeliveryNoteGeneration().setEmployeeID(7).setWorkOrder(wo) still reaches the
	 * subclass setters.
	 */
	@Override
	public WorkOrderForDeliveryNoteGeneration setEmployeeID(long employeeID)
	{
		super.setEmployeeID(employeeID);
		return this;
	}

	@Override
	public WorkOrderForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate)
	{
		super.setDeliveryDate(deliveryDate);
		return this;
	}

	public WorkOrder getWorkOrder()
	{
		return workOrder;
	}

	public WorkOrderForDeliveryNoteGeneration setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
		return this;
	}

	public String getParcelTracking()
	{
		return parcelTracking;
	}

	public WorkOrderForDeliveryNoteGeneration setParcelTracking(String parcelTracking)
	{
		this.parcelTracking = parcelTracking;
		return this;
	}

	public boolean isShouldCreatePNWithNewStatus()
	{
		return shouldCreatePNWithNewStatus;
	}

	public WorkOrderForDeliveryNoteGeneration setShouldCreatePNWithNewStatus(boolean shouldCreatePNWithNewStatus)
	{
		this.shouldCreatePNWithNewStatus = shouldCreatePNWithNewStatus;
		return this;
	}
}
