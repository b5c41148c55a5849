/*
 * Places one distribution point in a cleanroom batch, with the day and route its items are
 * delivered on and the day they must be sterilized by, as plain fields with getters and setters.
 */
package obvatia.bl.ors;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;

/** A customer whose items are in a cleanroom batch (CLEANROOMBATCHCUSTOMER). */
public class CleanroomBatchCustomer extends PersistentObject
{
	/**
	 * Links back to the batch. Count contents reach their batch only through this link, while
	 * contents also carry their own batch field.
	 */
	private CleanroomBatch cleanroomBatch;
	private DistributionPoint distributionPoint;
	/**
	 * The delivery and required sterilization dates are java.sql.Date and carry a day only, while
	 * the batch's own dates are Timestamps.
	 */
	private Date deliveryDate;
	private Route deliveryRoute;
	private Date requiredSterilizationDate;

	public CleanroomBatchCustomer()
	{
	}

	public CleanroomBatchCustomer(long id)
	{
		super(id);
	}

	public CleanroomBatch getCleanroomBatch()
	{
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch)
	{
		this.cleanroomBatch = cleanroomBatch;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Route getDeliveryRoute()
	{
		return deliveryRoute;
	}

	public void setDeliveryRoute(Route deliveryRoute)
	{
		this.deliveryRoute = deliveryRoute;
	}

	public Date getRequiredSterilizationDate()
	{
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate)
	{
		this.requiredSterilizationDate = requiredSterilizationDate;
	}
}
