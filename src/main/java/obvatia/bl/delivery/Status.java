/*
 * A status row with a type, a code, a description and a factory description. The three-argument
 * constructor sets the id, type and code in one call. Equality and hash code use only the id, so
 * two statuses with different codes but the same id are equal.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

public class Status extends PersistentObjectDesc
{
	private String code;
	private String statusType;
	private String description;
	private String factoryDescription;

	public Status()
	{
	}

	public Status(long id)
	{
		super(id);
	}

	public Status(long id, String statusType, String code)
	{
		super(id);
		this.statusType = statusType;
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getStatusType()
	{
		return statusType;
	}

	public void setStatusType(String statusType)
	{
		this.statusType = statusType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** Statuses are equal when they have the same id. */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Status && ((Status) obj).getID() == getID();
	}

	@Override
	public int hashCode()
	{
		// Matches equals: equal ids give equal hashes through Long.hashCode.
		return Long.hashCode(getID());
	}

	public String getFactoryDescription()
	{
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}
}
