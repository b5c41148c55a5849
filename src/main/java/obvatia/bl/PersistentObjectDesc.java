package obvatia.bl;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

/** A persistent object with a description, and optionally a long description, per language. */
public class PersistentObjectDesc extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so addDescription works on a new object; the setters may replace it with null,
	 * which find and getDescription() take as no description.
	 */
	private ArrayList<DescriptionObject> allDescriptions = new ArrayList<>();
	private ArrayList<DescriptionObject> allLongDescriptions = new ArrayList<>();

	public PersistentObjectDesc()
	{
	}

	public PersistentObjectDesc(long id)
	{
		super(id);
	}

	public ArrayList<DescriptionObject> getAllDescriptions()
	{
		return allDescriptions;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions)
	{
		// An ArrayList argument picks this overload over the List one, so the caller's list itself
		// is kept and later changes to it show here.
		this.allDescriptions = allDescriptions;
	}

	/** Takes the descriptions of any list (kept in a list of its own). */
	public void setAllDescriptions(List<DescriptionObject> allDescriptions)
	{
		// A null list stays null instead of becoming an empty list.
		this.allDescriptions = allDescriptions != null ? new ArrayList<>(allDescriptions) : null;
	}

	/** Replaces the descriptions by the one description read for the language. */
	public void setAllDescriptions(Language language, String description)
	{
		// All earlier descriptions are dropped; the long descriptions are left as they are.
		allDescriptions = new ArrayList<>();
		// The flag 'X' is not 'D', so find does not skip this entry.
		allDescriptions.add(new DescriptionObject('X', language, description));
	}

	public ArrayList<DescriptionObject> getAllLongDescriptions()
	{
		return allLongDescriptions;
	}

	public void setAllLongDescriptions(ArrayList<DescriptionObject> allLongDescriptions)
	{
		this.allLongDescriptions = allLongDescriptions;
	}

	public void addDescription(DescriptionObject description)
	{
		allDescriptions.add(description);
	}

	public void addLongDescription(DescriptionObject longDescription)
	{
		allLongDescriptions.add(longDescription);
	}

	/**
	 * The description in the given language; one read without a language (read for the session's
	 * language) when none names it; null when there is neither.
	 */
	public DescriptionObject getDescription(Language language)
	{
		return find(allDescriptions, language);
	}

	/**
	 * The text of the description in the current session's language (as getDescription(Language)
	 * chooses it), else of the first description; null when there is none.
	 */
	public String getDescription()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		DescriptionObject d = getDescription(session != null ? session.getCurrentLanguage() : null);
		// Falls back to the first entry even when it is flagged 'D' or in another language.
		if ( d == null && allDescriptions != null && !allDescriptions.isEmpty() )
			d = allDescriptions.get(0);
		return d == null ? null : d.getDescription();
	}

	/**
	 * Languages match by ID, not by identity; entries flagged 'D' never match, not even as the
	 * fallback.
	 */
	private static DescriptionObject find(ArrayList<DescriptionObject> descriptions, Language language)
	{
		if ( descriptions == null )
			return null;
		DescriptionObject withoutLanguage = null;
		for ( DescriptionObject d : descriptions)
		{
			if ( d.getDbFlag() == 'D' )
				continue;
			if ( d.getLanguage() == null )
			{
				// Keeps the first entry without a language; a later entry in the asked language
				// still wins over it.
				if ( withoutLanguage == null )
					withoutLanguage = d;
			}
			else if ( language != null && d.getLanguage().getID() == language.getID() )
				return d;
		}
		return withoutLanguage;
	}
}
