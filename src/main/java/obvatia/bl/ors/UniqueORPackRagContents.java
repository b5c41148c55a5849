package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * A ragged item as content of a unique OR pack.
 */
public class UniqueORPackRagContents extends PersistentObject
{
	/**
	 * The parent content line. Neither constructor takes it, so it is null until set.
	 */
	private UniqueORPackContents uniqueORPackContents;

	public UniqueORPackRagContents()
	{
	}

	public UniqueORPackRagContents(long id)
	{
		super(id);
	}

	public UniqueORPackContents getUniqueORPackContents()
	{
		return uniqueORPackContents;
	}

	public void setUniqueORPackContents(UniqueORPackContents uniqueORPackContents)
	{
		this.uniqueORPackContents = uniqueORPackContents;
	}
}
