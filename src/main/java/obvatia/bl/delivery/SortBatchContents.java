/*
 * Links one persisted entry to a SortBatch. The batch reference starts as null until setSortBatch
 * is called.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class SortBatchContents extends PersistentObject
{
	private SortBatch sortBatch;

	public SortBatchContents()
	{
	}

	public SortBatchContents(long id)
	{
		super(id);
	}

	public SortBatch getSortBatch()
	{
		return sortBatch;
	}

	public void setSortBatch(SortBatch sortBatch)
	{
		this.sortBatch = sortBatch;
	}
}
