package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the insurance price lines of general price lists.
 */
public interface IPDGeneralInsurancePrice
{
	/**
	 * Raw ArrayList of the lines of one general price list, filtered by the criteria.
	 */
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
