package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * A cart that carries the items of a cleanroom batch inside the plant.
 */
public class Cart extends PersistentObject
{
	public Cart()
	{
	}

	/**
	 * A cart holds nothing beyond the id passed to PersistentObject.
	 */
	public Cart(long id)
	{
		super(id);
	}
}
