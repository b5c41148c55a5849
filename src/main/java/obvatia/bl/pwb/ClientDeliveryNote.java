/*
 * Ties a delivery to clients to the plant side. It records the invoicing and processing business
 * units, the customer and delivery point, the delivery date, and the route, route control, stop
 * and stop number of the delivery. ClientDeliveryNoteLine objects point back to a note, so the
 * lines hold the goods while the note holds where and when.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;

public class ClientDeliveryNote extends PersistentObject
{
	/**
	 * Two separate business units are kept, one for invoicing and one for processing, so they can
	 * differ for the same note.
	 */
	private BusinessUnit invoiceBU;
	private Customer customer;
	private Date deliveryDate;
	private DeliveryPoint deliveryPoint;
	private BusinessUnit processBU;
	private Route route;
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * A plain int stop number kept beside the Stop object, and 0 until set.
	 */
	private int stopNumber;

	public ClientDeliveryNote()
	{
	}

	public ClientDeliveryNote(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public BusinessUnit getProcessBU()
	{
		return processBU;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public BusinessUnit getInvoiceBU()
	{
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU)
	{
		this.invoiceBU = invoiceBU;
	}
}
