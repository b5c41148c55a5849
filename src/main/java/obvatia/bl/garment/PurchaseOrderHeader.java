/*
 * Header of a purchase order as a persistent object. It refers to a business unit, a creation
 * business unit, a customer, a supplier, a stock room and a status, and holds its number, an order
 * type, a purchase order type and the first and last receiving dates. Each member is a plain field
 * with a getter and setter, and nothing is derived or checked.
 */
package obvatia.bl.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.product.Supplier;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.PersistentObject;

public class PurchaseOrderHeader extends PersistentObject
{
	/**
	 * Separate from creationBusinessUnit below; setting one leaves the other unchanged.
	 */
	private BusinessUnit businessUnit;
	private Customer customer;
	/**
	 * The order's number as a long, kept apart from the persistent ID; it is 0 until set.
	 */
	private long purchaseOrderNumber;
	private StockRoom stockRoom;

	public PurchaseOrderHeader()
	{
		// Passes -1 as the ID to the base class.
		super(-1);
	}

	public PurchaseOrderHeader(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public long getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	private BusinessUnit creationBusinessUnit;

	public BusinessUnit getCreationBusinessUnit()
	{
		return creationBusinessUnit;
	}

	public void setCreationBusinessUnit(BusinessUnit creationBusinessUnit)
	{
		this.creationBusinessUnit = creationBusinessUnit;
	}

	/**
	 * java.sql.Date values; both are null until set, and no check keeps the first on or before the
	 * last.
	 */
	private Date firstReceivingDate;

	public Date getFirstReceivingDate()
	{
		return firstReceivingDate;
	}

	public void setFirstReceivingDate(Date firstReceivingDate)
	{
		this.firstReceivingDate = firstReceivingDate;
	}

	private Date lastReceivingDate;

	public Date getLastReceivingDate()
	{
		return lastReceivingDate;
	}

	public void setLastReceivingDate(Date lastReceivingDate)
	{
		this.lastReceivingDate = lastReceivingDate;
	}

	/**
	 * ordertype here and purchaseorderType below are two distinct int codes; neither is checked,
	 * and both are 0 until set.
	 */
	private int ordertype;

	public int getOrdertype()
	{
		return ordertype;
	}

	public void setOrdertype(int ordertype)
	{
		this.ordertype = ordertype;
	}

	private int purchaseorderType;

	public int getPurchaseorderType()
	{
		return purchaseorderType;
	}

	public void setPurchaseorderType(int purchaseorderType)
	{
		this.purchaseorderType = purchaseorderType;
	}

	private Supplier supplier;

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	/**
	 * Null until set, like every other reference on the header.
	 */
	private Status status;

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}
}
