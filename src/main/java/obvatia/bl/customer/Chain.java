/*
 * Stores a chain's code, description and name as independent strings with no validation. Customer
 * refers to a chain through its chain field, and every value is null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject
{
	private String code;
	private String description;
	private String name;

	public Chain()
	{
		super();
	}

	public Chain(long id)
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
