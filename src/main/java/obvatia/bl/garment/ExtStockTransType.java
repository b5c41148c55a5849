/*
 * Persistent entity that holds only the id passed to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ExtStockTransType extends PersistentObject
{

	public ExtStockTransType()
	{
		super(-1);
	}

	public ExtStockTransType(long id)
	{
		super(id);
	}

}
