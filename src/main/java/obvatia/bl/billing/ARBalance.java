/*
 * Persistent AR balance record, identified only by its id; it adds no fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARBalance extends PersistentObject
{


	public ARBalance()
	{
	}

	public ARBalance(long id)
	{
		super(id);
	}


}
