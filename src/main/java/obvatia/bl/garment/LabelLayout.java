/*
 * Persistent layout record with a code and a description; the three-argument constructor sets both
 * at once, the others leave them null, and the no-argument one passes -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LabelLayout extends PersistentObject
{
	private String code;
	private String description;

	public LabelLayout()
	{
		super(-1);
	}

	public LabelLayout(long id)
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

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public LabelLayout(long id, String code, String description)
	{
		super(id);
		this.code = code;
		this.description = description;
	}
}
