/*
 * Holds a department's id, number and customer link as a light reference.
 * DistributionPoint.makeDistributionPointLink fills one from a full Department, and sets the
 * customer link only when that department has a customer.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A light reference to a department: its id, number and customer.
 */
public class DepartmentLink extends PersistentObject
{
	/**
	 * Stays null after either constructor until it is set; it also stays null for a department
	 * without a customer.
	 */
	private CustomerLink customerLink;
	private long departmentNumber;

	public DepartmentLink()
	{
		super();
	}

	public DepartmentLink(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}
}
