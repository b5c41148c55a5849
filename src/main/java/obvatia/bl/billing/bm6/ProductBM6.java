package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

/** The billing method 6 data of a product, stored under the product's id. */
public class ProductBM6 extends PersistentObject
{
	public ProductBM6()
	{
	}

	/**
	 * Pass the product's id; this object has no id of its own.
	 */
	public ProductBM6(long id)
	{
		super(id);
	}
}
