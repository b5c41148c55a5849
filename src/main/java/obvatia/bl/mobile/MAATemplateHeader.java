package obvatia.bl.mobile;

import obvatia.bl.PersistentObject;

/** A template header for the mobile access application (MAATEMPLATEHEADER). */
public class MAATemplateHeader extends PersistentObject
{
	private String code;

	public MAATemplateHeader()
	{
	}

	/**
	 * The id is passed on to PersistentObject.
	 */
	public MAATemplateHeader(long id)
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
