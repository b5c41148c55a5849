package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ProductBM6;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the billing method 6 data of a product (same id). */
public interface IPDProductBM6 extends IPersistenceDelegate<ProductBM6>
{
	/** Stores the data, creating its row when the product has none yet. */
	void createOrStoreProductBM6(ProductBM6 productBM6) throws ServerArchipelException;
}
