package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A light reference to a customer: its id, number and name.
 */
public class CustomerLink extends PersistentObject
{
	private long customerNumber;
	private String name;

	public CustomerLink()
	{
		super();
	}

	public CustomerLink(long id)
	{
		super(id);
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	private Customer customer;

	/**
	 * The customer this link refers to: the one set, else a customer with the link's id, number and name.
	 */
	public Customer getCustomer()
	{
		// Without a set customer, a new Customer is built on every call and never kept, so changes
		// to it are lost and two calls give different objects.
		if (customer == null)
		{
			Customer linked = new Customer(getID());
			linked.setNumber(customerNumber);
			linked.setName(name);
			return linked;
		}
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
