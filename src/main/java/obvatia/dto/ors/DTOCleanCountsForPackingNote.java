/*
 * Groups a customer, a delivery point and a distribution point into one object. It holds the
 * business objects themselves rather than their IDs, and each stays null until set.
 */
package obvatia.dto.ors;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

/**
 * Clean counts of a cleanroom batch to pack for one customer, delivery point and distribution point.
 */
public class DTOCleanCountsForPackingNote
{
	/**
	 * The three fields are set independently; nothing here checks that the delivery and
	 * distribution points belong to this customer.
	 */
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private DistributionPoint distributionPoint;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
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
