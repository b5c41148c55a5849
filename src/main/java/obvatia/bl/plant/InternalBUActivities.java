package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** An internal activity of a business unit activity (INTERNALBUACTIVITIES). */
public class InternalBUActivities extends PersistentObject
{
	public InternalBUActivities()
	{
	}

	/**
	 * Refers to an existing internal activity by its id.
	 */
	public InternalBUActivities(long id)
	{
		super(id);
	}
}
