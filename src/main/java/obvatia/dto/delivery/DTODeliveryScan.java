/*
 * Carries the context of one delivery scan: the route control, the customer, department and
 * distribution point links, the delivery point, and a count of dispatch cards. Every field starts
 * null or zero and is filled through setters; nothing here is checked or derived.
 */
package obvatia.dto.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;

public class DTODeliveryScan
{
	private RouteControl routeControl;
	/**
	 * Held as a CustomerLink, not a Customer, like the department and distribution point fields
	 * below.
	 */
	private CustomerLink customer;
	private DepartmentLink department;
	private DistributionPointLink distributionPoint;
	private DeliveryPoint deliveryPoint;
	/**
	 * Stays 0 until setNumberDispatchCards is called; no range is enforced.
	 */
	private int numberDispatchCards;

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public CustomerLink getCustomer()
	{
		return customer;
	}

	public void setCustomer(CustomerLink customer)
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

	public int getNumberDispatchCards()
	{
		return numberDispatchCards;
	}

	public void setNumberDispatchCards(int numberDispatchCards)
	{
		this.numberDispatchCards = numberDispatchCards;
	}

	public DepartmentLink getDepartment()
	{
		return department;
	}

	public void setDepartment(DepartmentLink department)
	{
		this.department = department;
	}

	public DistributionPointLink getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPointLink distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}
}
