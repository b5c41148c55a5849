/*
 * Links a content line of a unique OR pack to one unique pool item, as a persistent object with
 * two references that start as null and are set and read through accessors.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemPool;

/**
 * A unique (pool) item as content of a unique OR pack.
 */
public class UniqueORPackUniqueContents extends PersistentObject
{
	private UniqueORPackContents uniqueORPackContents;
	private UniqueItemPool uniqueItem;

	public UniqueORPackUniqueContents()
	{
	}

	/**
	 * Passes only the id to PersistentObject; both links stay null until their setters run.
	 */
	public UniqueORPackUniqueContents(long id)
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

	public UniqueItemPool getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemPool uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}
}
