package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * How a customer orders its mats.
 */
public class MatOrderingInfo extends PersistentObject
{
	/**
	 * Holds only the ID from PersistentObject and has no fields of its own.
	 */
	public MatOrderingInfo()
	{
		super();
	}

	public MatOrderingInfo(long id)
	{
		super(id);
	}
}
