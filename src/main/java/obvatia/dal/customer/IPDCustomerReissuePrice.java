package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.garment.IPOPrice;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the reissue prices of a customer's products.
 */
public interface IPDCustomerReissuePrice
{
	/**
	 * Gives the price valid on the date, keyed by PLPC ID.
	 */
	public IPOPrice getActualPrice(long plpcID, Date date) throws ServerArchipelException;
}
