/*
 * Stores a code and description for a contact person's function. It extends PersistentObjectDesc
 * rather than PersistentObject but declares its own code and description fields with plain
 * accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class ContactPersonFunction extends PersistentObjectDesc
{
	private String code;
	private String description;

	public ContactPersonFunction()
	{
		super();
	}

	public ContactPersonFunction(long id)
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
}
