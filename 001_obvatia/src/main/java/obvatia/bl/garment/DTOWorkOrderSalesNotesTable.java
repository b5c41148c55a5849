package obvatia.bl.garment;

import java.io.Serializable;

public class DTOWorkOrderSalesNotesTable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private String customerName;
	private long customerNumber;
	private long id;
	private long workOrderNumber;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getWorkOrderNumber()
	{
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}

}
