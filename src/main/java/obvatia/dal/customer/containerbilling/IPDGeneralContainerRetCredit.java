package obvatia.dal.customer.containerbilling;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the container ret credit lines of general price lists.
 */
public interface IPDGeneralContainerRetCredit
{
	/**
	 * Returns a raw ArrayList, so callers cast the elements themselves.
	 */
	public ArrayList loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
