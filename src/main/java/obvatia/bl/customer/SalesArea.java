/*
 * A persisted sales area that holds a code and a description as plain fields with getters and
 * setters; the id constructor passes the id on to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SalesArea extends PersistentObject
{
	private String code;
	private String description;

	public SalesArea()
	{
		super();
	}

	public SalesArea(long id)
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
