/*
 * Wraps one customer and compares wrappers by that customer's ID, so two wrappers for the same
 * customer count as equal.
 */
package obvatia.dto.delivery;

import obvatia.bl.customer.Customer;

public class DTOCustomerPerExchangeCarts
{
	private Customer customer;

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	/** Equal when for the same customer. */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DTOCustomerPerExchangeCarts))
			return false;
		Customer other = ((DTOCustomerPerExchangeCarts) obj).getCustomer();
		return customer == null ? other == null : other != null && customer.getID() == other.getID();
	}

	@Override
	public int hashCode()
	{
		// A null customer hashes to 0, matching equals, where two null customers are equal.
		return customer == null ? 0 : Long.hashCode(customer.getID());
	}
}
