package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the billing method 6 data of a product group (same id). */
public interface IPDProductGroupBM6 extends IPersistenceDelegate<ProductGroupBM6>
{
}
