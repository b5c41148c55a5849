package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A color (COLOR). */
public class Color extends PersistentObjectDesc
{
	private String code;

	public Color()
	{
	}

	public Color(long id)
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

	/** A color with its id, code and one description. */
	public Color(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		// The code is set before the description is added through the base class.
		addDescription(description);
	}
}
