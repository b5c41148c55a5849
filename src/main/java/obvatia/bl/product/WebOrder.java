package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** An order placed by a customer on the web. */
public class WebOrder extends PersistentObject
{
	public WebOrder()
	{
	}

	/**
	 * Only the id is held, since the class has no fields of its own.
	 */
	public WebOrder(long id)
	{
		super(id);
	}
}
