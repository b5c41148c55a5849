/*
 * Holds one bag tag: its primary id, the packing note, distribution point, route and stop it
 * refers to, the planned and actual delivery dates, a Stay, int status and priority codes, and
 * flags for unexpected and extra bags. Every field is a plain value read and set through its own
 * accessor, and no method here ties them together or checks them, so a delivery date can be set
 * without a planned one. The default constructor has no body and so relies on PersistentObject's
 * no-argument constructor for the id.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;

import java.sql.Date;

public class BagTag extends PersistentObject
{
	/**
	 * Kept as a String, so leading zeros and letters stay as given.
	 */
	private String primaryID;
	private PackingNote packingNote;
	private DistributionPoint distributionPoint;
	private Route route;
	private Stop stop;
	private Date deliveryDate;
	private Date plannedDeliveryDate;
	private Stay stay;
	private int status;
	private int priority;
	/**
	 * Both flags are false for a new tag until set.
	 */
	private boolean unexpected;
	private boolean extraBag;

	public BagTag()
	{
	}

	public BagTag(long id)
	{
		super(id);
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public boolean isUnexpected()
	{
		return unexpected;
	}

	public void setUnexpected(boolean unexpected)
	{
		this.unexpected = unexpected;
	}

	public boolean isExtraBag()
	{
		return extraBag;
	}

	public void setExtraBag(boolean extraBag)
	{
		this.extraBag = extraBag;
	}
}
