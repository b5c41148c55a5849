package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A size type (SIZETYPE), grouping the sizes a product comes in. */
public class SizeType extends PersistentObjectDesc
{
	private String code;

	public SizeType()
	{
	}

	public SizeType(long id)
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

	/** A size type with its id, code and one description. */
	public SizeType(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		addDescription(description);
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		// The base class may hold no list yet. In that case one is created and handed to it before
		// the add.
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Removes every description without a language, so this list ends with a single such
		// entry. Descriptions with a language are kept.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}
}
