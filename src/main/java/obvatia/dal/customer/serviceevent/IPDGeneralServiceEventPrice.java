package obvatia.dal.customer.serviceevent;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the service event price lines of general price lists.
 */
public interface IPDGeneralServiceEventPrice
{
	/**
	 * Returns a raw ArrayList, so callers cast the elements themselves.
	 */
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
