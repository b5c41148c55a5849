/*
 * Persistent delivery term that has no fields beyond the ID from PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DeliveryTerm extends PersistentObject
{
	public DeliveryTerm()
	{
	}

	public DeliveryTerm(long id)
	{
		super(id);
	}
}
