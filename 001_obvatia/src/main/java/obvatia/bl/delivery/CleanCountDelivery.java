package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Date;

public class CleanCountDelivery extends PersistentObject
{
	private DistributionPoint distributionPoint;
	private Date deliveryDate;

	public CleanCountDelivery()
	{
	}

	public CleanCountDelivery(long id)
	{
		super(id);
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
}
