/*
 * A fabric record that adds a code and a display background string to the language-keyed
 * descriptions of PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A fabric (FABRIC). */
public class Fabric extends PersistentObjectDesc
{
	private String code;
	private String displayBackground;

	public Fabric()
	{
	}

	public Fabric(long id)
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

	public String getDisplayBackground()
	{
		return displayBackground;
	}

	public void setDisplayBackground(String displayBackground)
	{
		this.displayBackground = displayBackground;
	}

	/** A fabric with its id, code and one description. */
	public Fabric(long id, String code, DescriptionObject description)
	{
		// Sets the code through setCode and adds the single description through the inherited
		// addDescription; displayBackground stays null.
		super(id);
		setCode(code);
		addDescription(description);
	}
}
