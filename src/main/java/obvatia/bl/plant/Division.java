package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/** A division (DIVISION) business units belong to. */
public class Division extends PersistentObjectDesc
{
	/**
	 * Null until set. Nothing here checks its length or uniqueness.
	 */
	private String code;

	public Division()
	{
	}

	public Division(long id)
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
}
