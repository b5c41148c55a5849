package obvatia.dal.customer;

import obvatia.bl.customer.NationalAccount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence delegate for national accounts.
 */
public interface IPDNationalAccount extends IPersistenceDelegate<NationalAccount>
{
	/**
	 * The distinct ids of the customers that belong to any of the given national accounts.
	 */
	public List<Long> getCustomerIDsFromNationalAccountsList(List<Long> nationalAccountIDsList) throws ServerArchipelException;
}
