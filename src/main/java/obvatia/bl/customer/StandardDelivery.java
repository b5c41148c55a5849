/*
 * Links a distribution point to a transport article and keeps a list of history entries, all set
 * and read through plain accessors. StandardDeliveryLine points back to one of these, and its
 * equalsOnUniqueIndex compares this object by its id.
 */
package obvatia.bl.customer;

import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * The standard (regular) delivery of a distribution point, with the lines per product.
 */
public class StandardDelivery extends PersistentObject
{
	private DistributionPoint distributionPoint;
	private TransportArticle transportArticle;
	/**
	 * A raw List with no element type; the setter keeps the caller's list itself, so later changes
	 * to that list show here.
	 */
	private List allStandardDeliveryHistories;

	public StandardDelivery()
	{
		super();
	}

	public StandardDelivery(long id)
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

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public List getAllStandardDeliveryHistories()
	{
		return allStandardDeliveryHistories;
	}

	public void setAllStandardDeliveryHistories(List allStandardDeliveryHistories)
	{
		this.allStandardDeliveryHistories = allStandardDeliveryHistories;
	}
}
