package obvatia.dal.billing.bm6;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of the billing method 6 delivery days of a product list per customer line. */
public interface IPDPLPCBM6DelDays
{
	/** Deletes all delivery days of the product list per customer line. */
	void deleteDeliveryDays(long productListPerCustomerID) throws ServerArchipelException;
}
