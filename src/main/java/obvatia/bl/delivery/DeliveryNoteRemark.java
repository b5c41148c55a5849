/*
 * Persistent delivery note remark object that carries only the ID from PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DeliveryNoteRemark extends PersistentObject
{
	public DeliveryNoteRemark()
	{
	}

	public DeliveryNoteRemark(long id)
	{
		super(id);
	}
}
