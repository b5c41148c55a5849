/*
 * Persistent record with no fields of its own; both constructors only pass on to PersistentObject.
 */
package obvatia.bl.cleanroom;

import obvatia.bl.PersistentObject;

public class PLPCCleanroomPackInstrCat extends PersistentObject
{
	public PLPCCleanroomPackInstrCat()
	{
		super();
	}

	public PLPCCleanroomPackInstrCat(long id)
	{
		super(id);
	}
}
