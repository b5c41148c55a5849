/*
 * A persistent batch with no fields of its own; the no-argument constructor passes -1 as id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadScanBatch extends PersistentObject
{

	public MultiReadScanBatch()
	{
		super(-1);
	}

	public MultiReadScanBatch(long id)
	{
		super(id);
	}

}
