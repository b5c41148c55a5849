/*
 * Adds a code and a default flag to the inherited per-language descriptions; a Contact holds at
 * most one resolution.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** A resolution of customer contacts (CONTACTRESOLUTION), with descriptions per language. */
public class ContactResolution extends PersistentObjectDesc
{
	private String code;
	/**
	 * Only stored here; nothing checks it, so more than one resolution may carry it.
	 */
	private boolean defaultResolution;

	public ContactResolution()
	{
	}

	public ContactResolution(long id)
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

	public boolean isDefaultResolution()
	{
		return defaultResolution;
	}

	public void setDefaultResolution(boolean defaultResolution)
	{
		this.defaultResolution = defaultResolution;
	}
}
