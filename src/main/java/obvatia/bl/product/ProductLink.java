package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A light reference to a product: its id. */
public class ProductLink extends PersistentObject
{
	/**
	 * This class carries only the inherited id and adds no fields of its own.
	 */
	public ProductLink()
	{
		super();
	}

	public ProductLink(long id)
	{
		super(id);
	}
}
