/*
 * Keeps its own id field beside the persistent id; setId changes only this field, not the
 * persistent one.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemScanInfoMultiRead extends PersistentObject
{
	private long id;

	public UniqueItemScanInfoMultiRead()
	{
		super(-1);
	}

	public UniqueItemScanInfoMultiRead(long id)
	{
		super(id);
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

}
