package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** An activity (ACTIVITY) a product or business unit is used for. */
public class Activity extends PersistentObject
{
	public Activity()
	{
	}

	public Activity(long id)
	{
		super(id);
	}
}
