/*
 * Persistent object with no fields of its own beyond what the base class holds.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Placement extends PersistentObject
{

	public Placement()
	{
		super(-1);
	}

	public Placement(long id)
	{
		super(id);
	}

}
