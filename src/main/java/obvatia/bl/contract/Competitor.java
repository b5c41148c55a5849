/*
 * Holds a competitor's code and description as plain strings, null until set and never checked,
 * with the id kept by PersistentObject.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A competitor (COMPETITOR). */
public class Competitor extends PersistentObject
{
	private String description;

	public Competitor()
	{
	}

	public Competitor(long id)
	{
		super(id);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
