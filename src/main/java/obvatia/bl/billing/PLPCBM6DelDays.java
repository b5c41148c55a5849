/*
 * A per-delivery-day record of BasicPersistentObjectBM6DelDays tied to a ProductListPerCustomer,
 * which this class lets callers set but not read back.
 */
package obvatia.bl.billing;

import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCBM6DelDays extends BasicPersistentObjectBM6DelDays
{
	private ProductListPerCustomer productListPerCustomer;

	public PLPCBM6DelDays()
	{
	}

	public PLPCBM6DelDays(long id)
	{
		super(id);
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}
}
