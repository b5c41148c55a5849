/*
 * Adds a code and a default flag to the inherited per-language descriptions; a Contact refers to
 * one cause.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** A cause of customer contacts (CONTACTCAUSE), with descriptions per language. */
public class ContactCause extends PersistentObjectDesc
{
	private String code;
	/**
	 * Set freely; no rule here keeps it to a single cause.
	 */
	private boolean defaultCause;

	public ContactCause()
	{
	}

	public ContactCause(long id)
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

	public boolean isDefaultCause()
	{
		return defaultCause;
	}

	public void setDefaultCause(boolean defaultCause)
	{
		this.defaultCause = defaultCause;
	}
}
