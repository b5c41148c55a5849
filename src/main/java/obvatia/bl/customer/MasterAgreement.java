/*
 * A persistent record with a code and a description, set and read through plain accessors; both
 * stay null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A master agreement a contract belongs to.
 */
public class MasterAgreement extends PersistentObject
{
	private String code;
	private String description;

	public MasterAgreement()
	{
		super();
	}

	/**
	 * Builds the object for an existing id, which is passed on to PersistentObject.
	 */
	public MasterAgreement(long id)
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
