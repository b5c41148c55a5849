package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/** A region (REGION) business units belong to. */
public class Region extends PersistentObjectDesc
{
	/**
	 * The region code, held apart from the descriptions the base class keeps.
	 */
	private String code;

	public Region()
	{
	}

	public Region(long id)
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
