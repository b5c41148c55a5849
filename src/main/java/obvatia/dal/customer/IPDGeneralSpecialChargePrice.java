package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the special charge price lines of general price lists.
 */
public interface IPDGeneralSpecialChargePrice
{
	/**
	 * Raw ArrayList of the lines of one general price list, filtered by the criteria.
	 */
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
