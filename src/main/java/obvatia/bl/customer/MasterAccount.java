/*
 * A Customer subtype that adds its own number and name fields and no logic. It is built through
 * the Customer constructors, with or without an id.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MasterAccount extends Customer
{
	private long number;
	private String name;

	public MasterAccount()
	{
		super();
	}

	public MasterAccount(long id)
	{
		super(id);
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
