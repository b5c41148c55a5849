package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A line of a contract purchase order (CONTRACTPURCHASEORDERLINE): its number, price and quantity. Lines are equal when their ids are. */
public class ContractPurchaseOrderLine extends PersistentObject
{
	private long contractPurchaseOrderID;
	private int lineNumber;
	private double price;
	private long quantity;

	public ContractPurchaseOrderLine()
	{
		super();
	}

	public ContractPurchaseOrderLine(long id)
	{
		super(id);
	}

	/** The purchase order the line belongs to. */
	public long getContractPurchaseOrderID()
	{
		return contractPurchaseOrderID;
	}

	public void setContractPurchaseOrderID(long contractPurchaseOrderID)
	{
		this.contractPurchaseOrderID = contractPurchaseOrderID;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && ((ContractPurchaseOrderLine) o).getID() == getID();
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(getID());
	}
}
