package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/** A work order row of the sales notes table; a persistent object by the work order's ID, as the route control assignment takes it. */
public class DTOWorkOrderSalesNotesTable extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private String customerName;
	private long customerNumber;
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

	public long getWorkOrderNumber()
	{
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}

	/** Puts the row's work order ID, number and customer (ID, number, name) on the work order. */
	public static void fillWoFromDto(DTOWorkOrderSalesNotesTable dto, WorkOrder wo)
	{
		// The work order takes the row's ID, so both refer to the same record.
		wo.setID(dto.getID());
		wo.setWorkOrderNumber(dto.getWorkOrderNumber());
		Customer customer = wo.getCustomer();
		// The present customer is kept only if its ID matches; otherwise a new Customer with just
		// the row's ID replaces it, so fields of another customer don't carry over.
		if (customer == null || customer.getID() != dto.getCustomerID())
		{
			customer = new Customer(dto.getCustomerID());
			wo.setCustomer(customer);
		}
		// Number and name are overwritten in both cases, also on a kept customer.
		customer.setNumber(dto.getCustomerNumber());
		customer.setName(dto.getCustomerName());
	}
}
