/*
 * Persistent link between a UniqueORPackContents entry and a ragged item placed in it. Both
 * references are set through plain setters without checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;

/**
 * A ragged item as content of a unique OR pack.
 */
public class UniqueORPackRagContents extends PersistentObject
{
	private UniqueORPackContents uniqueORPackContents;
	private RaggedItem raggedItem;

	/**
	 * Leaves the id to the superclass's no-argument constructor.
	 */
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

	public RaggedItem getRaggedItem()
	{
		return raggedItem;
	}

	public void setRaggedItem(RaggedItem raggedItem)
	{
		this.raggedItem = raggedItem;
	}
}
