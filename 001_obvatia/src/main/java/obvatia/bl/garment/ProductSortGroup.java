package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A sort group of products (PRODUCTSORTGROUP). */
public class ProductSortGroup extends PersistentObject
{
	public ProductSortGroup()
	{
	}

	public ProductSortGroup(long id)
	{
		super(id);
	}
}
