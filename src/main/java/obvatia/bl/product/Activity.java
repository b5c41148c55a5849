package obvatia.bl.product;

import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** An activity (ACTIVITY) a product or business unit is used for. */
public class Activity extends PersistentObjectDesc
{
	private String code;

	public Activity()
	{
	}

	public Activity(long id)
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

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		// The new list is stored before the add, so the entry is kept when there were no
		// descriptions yet.
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Removing first leaves at most one description without a language, so a second call
		// replaces the first instead of adding another.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}
}
