/*
 * Persistent exchange cart tied to a single distribution point, which stays null until set. The ID
 * constructor binds to an existing record without loading that point.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class ExchangeCart extends PersistentObject
{
	private DistributionPoint distributionPoint;

	public ExchangeCart()
	{
	}

	public ExchangeCart(long id)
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
}
