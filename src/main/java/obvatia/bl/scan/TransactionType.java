/*
 * Persistent transaction type with no fields beyond the id passed to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TransactionType extends PersistentObject
{

	public TransactionType()
	{
		super(-1);
	}

	public TransactionType(long id)
	{
		super(id);
	}

}
