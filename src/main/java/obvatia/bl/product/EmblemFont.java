package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/** A font for emblem lettering (EMBLEMFONT). */
public class EmblemFont extends PersistentObjectDesc
{
	public EmblemFont()
	{
	}

	public EmblemFont(long id)
	{
		super(id);
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		// The new list is stored before the add, so the entry is kept on a font with no
		// descriptions.
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Removing first leaves at most one description without a language, so repeated calls
		// replace it instead of adding more.
		descriptions.removeIf(d -> d.getLanguage() == null);
		descriptions.add(new DescriptionObject('X', null, description));
	}
}
