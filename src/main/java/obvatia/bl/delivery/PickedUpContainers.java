/*
 * A persistent record of a container type picked up at a stop and distribution point, holding the
 * three references through plain accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;

public class PickedUpContainers extends PersistentObject
{
	/**
	 * Each reference may be null, and nothing here checks that the distribution point belongs to
	 * the stop.
	 */
	private Stop stop;
	private DistributionPoint distributionPoint;
	private ContainerType containerType;

	public PickedUpContainers()
	{
	}

	public PickedUpContainers(long id)
	{
		super(id);
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public ContainerType getContainerType()
	{
		return containerType;
	}

	public void setContainerType(ContainerType containerType)
	{
		this.containerType = containerType;
	}
}
