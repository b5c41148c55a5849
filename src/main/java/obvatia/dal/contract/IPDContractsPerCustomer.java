package obvatia.dal.contract;

import java.sql.Date;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** Persistence of the contracts of customers. */
public interface IPDContractsPerCustomer
{
	/**
	 * Returns a raw List, and getActiveContract returns a PersistentObject, so callers cast to the
	 * concrete type.
	 */
	List loadAll(long customerID) throws ServerArchipelException;

	/** The customer's contract active on the date; null when none. */
	PersistentObject getActiveContract(long customerID, Date date) throws ServerArchipelException;

	/** Ends the customer's contracts on the inactive date with the lost reason and competitor. */
	void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate, GainLostReason lostReason,
			Competitor competitor) throws ServerArchipelException;

	/**
	 * Moves the customers' contract links from the old contact person to the new one.
	 */
	void updateContractsPerCustForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException;
}
