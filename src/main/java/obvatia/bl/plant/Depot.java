/*
 * Mutable bean for a depot, holding a code, a description and an address, each stored as given
 * with no validation.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

/** A depot (DEPOT) routes leave from. */
public class Depot extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * The Address is kept by reference and is not copied.
	 */
	private Address address;

	public Depot()
	{
	}

	public Depot(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}
}
