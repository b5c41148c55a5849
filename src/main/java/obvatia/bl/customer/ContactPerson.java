/*
 * Stores one contact of a customer: a back-reference to its Customer, a number, a name, a
 * function, phone numbers, an e-mail address and two flags. Customer points at contacts through
 * consignmentContactPerson and cNTUsageReportContactPerson. Nothing in either class checks that a
 * contact chosen there has that same customer in its own customer field.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContactPerson extends PersistentObject
{
	private Customer customer;
	/**
	 * Kept as given; uniqueness per customer is not enforced here, and the number is 0 until set.
	 */
	private int contactPersonNumber;
	private String name;
	private ContactPersonFunction contactPersonFunction;
	private String phone;
	private String mobilePhone;
	private String eMail;
	/**
	 * Both flags start false, so a new contact is neither the invoice contact nor active until a
	 * setter says so.
	 */
	private boolean invoiceContactPerson;
	private boolean active;

	public ContactPerson()
	{
		super();
	}

	public ContactPerson(long id)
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

	public int getContactPersonNumber()
	{
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber)
	{
		this.contactPersonNumber = contactPersonNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ContactPersonFunction getContactPersonFunction()
	{
		return contactPersonFunction;
	}

	public void setContactPersonFunction(ContactPersonFunction contactPersonFunction)
	{
		this.contactPersonFunction = contactPersonFunction;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getMobilePhone()
	{
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone)
	{
		this.mobilePhone = mobilePhone;
	}

	/**
	 * The accessors are spelled getEMail and setEMail for the eMail field, matching Customer's
	 * spelling.
	 */
	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public boolean isInvoiceContactPerson()
	{
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson)
	{
		this.invoiceContactPerson = invoiceContactPerson;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
