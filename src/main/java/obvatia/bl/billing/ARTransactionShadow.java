/*
 * Persistent shadow record of an AR transaction, holding only its id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARTransactionShadow extends PersistentObject
{


	public ARTransactionShadow()
	{
	}

	public ARTransactionShadow(long id)
	{
		super(id);
	}


}
