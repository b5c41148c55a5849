/*
 * A persistent object that carries only an id, built empty or from a given id.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteVO extends PersistentObject
{
	public PackingNoteVO()
	{
	}

	public PackingNoteVO(long id)
	{
		super(id);
	}
}
