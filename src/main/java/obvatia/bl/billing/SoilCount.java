/*
 * Soil count header: it inherits the soil line list, dates and process business unit from
 * SoilHeader and adds the bag tag, distribution point and stop it belongs to.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;

public class SoilCount extends SoilHeader
{
	/**
	 * Setting these never touches the inherited line list.
	 */
	private BagTag bagTag;
	private DistributionPoint distributionPoint;
	private Stop stop;

	public SoilCount()
	{
	}

	public SoilCount(long id)
	{
		super(id);
	}

	public BagTag getBagTag()
	{
		return bagTag;
	}

	public void setBagTag(BagTag bagTag)
	{
		this.bagTag = bagTag;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}
}
