package obvatia.dal.billing.bm6;

import obvatia.bl.billing.PLPCBM6;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the billing method 6 data of a product list per customer line (same id). */
public interface IPDPLPCBM6 extends IPersistenceDelegate<PLPCBM6>
{
	/**
	 * Whether billing method 6 data exists for the product list per customer line.
	 */
	boolean existsPlpcBM6(long productListPerCustomerID) throws ServerArchipelException;
}
