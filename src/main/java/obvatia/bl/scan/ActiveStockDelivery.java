/*
 * Describes one delivery of goods for a customer. It records the product, size and finishing
 * method, the requested and delivered quantities, the route control, stop number, packing note
 * line and business unit, and a related customer. hasQuitMats reads the quit-mat list set through
 * setAllQuitMats; no other member here touches that list. ActiveStockDeliveryDetail objects point
 * back to a delivery to add per-location detail.
 */
package obvatia.bl.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class ActiveStockDelivery extends PersistentObject
{
	private Customer customer;
	/**
	 * A second Customer beside customer; the two fields are set and read separately.
	 */
	private Customer relatedCustomer;
	/**
	 * A raw ArrayList with no element type. It is filled only through setAllQuitMats and read only
	 * by hasQuitMats.
	 */
	private ArrayList allQuitMats;
	/**
	 * An int code that is 0 until setDeliverFrom is called.
	 */
	private int deliverFrom;
	private PackingNoteLine packingNoteLine;
	private FinishingMethod finishingMethod;
	private Product product;
	private RouteControl routeControl;
	private SizeDefinition sizeDefinition;

	public ActiveStockDelivery()
	{
		// Unlike the other classes here, the no-argument constructor passes -1, so a delivery
		// built without an id carries -1 as its id.
		super(-1);
	}

	public ActiveStockDelivery(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer)
	{
		this.relatedCustomer = relatedCustomer;
	}

	public void setAllQuitMats(ArrayList allQuitMats)
	{
		this.allQuitMats = allQuitMats;
	}

	public int getDeliverFrom()
	{
		return deliverFrom;
	}

	public void setDeliverFrom(int deliverFrom)
	{
		this.deliverFrom = deliverFrom;
	}

	public PackingNoteLine getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Kept apart from quantityRequested, so the two can differ, for example 10 requested and 8
	 * delivered.
	 */
	private int quantityDelivered;

	public int getQuantityDelivered()
	{
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered)
	{
		this.quantityDelivered = quantityDelivered;
	}

	private int quantityRequested;

	public int getQuantityRequested()
	{
		return quantityRequested;
	}

	public void setQuantityRequested(int quantityRequested)
	{
		this.quantityRequested = quantityRequested;
	}

	private BusinessUnit businessUnit;

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	/**
	 * A plain int stop number that is 0 until set.
	 */
	private int stopNumber;

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	/** True when quit mats (mats the customer stops renting) are to be collected on this delivery. */
	public boolean hasQuitMats()
	{
		// The null check comes first so that an unset list gives false instead of throwing. A null
		// list or an empty list gives false, and a list with one element gives true.
		return allQuitMats != null && !allQuitMats.isEmpty();
	}
}
