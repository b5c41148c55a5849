package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * A content line of a unique OR pack.
 */
public class UniqueORPackContents extends PersistentObject
{
	/**
	 * No fields of its own. The rag and unique content classes each point to it as their parent
	 * line.
	 */
	public UniqueORPackContents()
	{
	}

	public UniqueORPackContents(long id)
	{
		super(id);
	}
}
