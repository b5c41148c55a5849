/*
 * Holds a customer id, a dpointID and a delivery date as plain values rather than linked objects.
 * The setters store values as given, and the id constructor hands its id to PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class StockCountOrder extends PersistentObject
{
	private long customerID;
	private long dpointID;
	private Date deliveryDate;

	public StockCountOrder()
	{
	}

	public StockCountOrder(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDpointID()
	{
		return dpointID;
	}

	public void setDpointID(long dpointID)
	{
		this.dpointID = dpointID;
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
