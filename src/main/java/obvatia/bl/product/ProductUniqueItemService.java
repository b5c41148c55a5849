package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** The unique item service of a product, keyed by the product id; type 1 is the standard service. */
public class ProductUniqueItemService extends PersistentObject
{
	private int type;

	public ProductUniqueItemService()
	{
	}

	/**
	 * Pass the product id, since this object is keyed by it.
	 */
	public ProductUniqueItemService(long id)
	{
		super(id);
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
