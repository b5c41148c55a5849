package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the billing method 6 data of a product group (same id). */
public interface IPDProductGroupBM6 extends IPersistenceDelegate<ProductGroupBM6>
{
	/** The billing method 6 factors kept on the level for the product (ids not used on the level are -1). */
	obvatia.bl.billing.bm6.FactorsBM6 getFactorsBM6Levels(obvatia.bl.billing.bm6.FactorsBM6.BM6Levels level, long levelID, long productID, long productGroupID)
			throws obvatia.exceptions.ServerArchipelException;
}
