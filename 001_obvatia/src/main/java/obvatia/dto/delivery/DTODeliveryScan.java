package obvatia.dto.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

public class DTODeliveryScan
{
	private RouteControl routeControl;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private int numberDispatchCards;

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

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

	public int getNumberDispatchCards()
	{
		return numberDispatchCards;
	}

	public void setNumberDispatchCards(int numberDispatchCards)
	{
		this.numberDispatchCards = numberDispatchCards;
	}
}
