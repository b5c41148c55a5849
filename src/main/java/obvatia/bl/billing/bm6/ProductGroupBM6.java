/*
 * Billing method 6 record of a product group, adding no fields to PersistentObject.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

public class ProductGroupBM6 extends PersistentObject
{


	public ProductGroupBM6()
	{
	}

	public ProductGroupBM6(long id)
	{
		super(id);
	}


}
