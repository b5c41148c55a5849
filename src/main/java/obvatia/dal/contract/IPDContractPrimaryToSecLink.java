package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrimaryToSecLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the links of secondary contracts to their primary contract. */
public interface IPDContractPrimaryToSecLink extends IPersistenceDelegate<ContractPrimaryToSecLink>
{
	/** The IDs of the secondary contracts of the primary contract. */
	ArrayList<Long> getAllSecondaryContracts(long primaryContractID) throws ServerArchipelException;

	/** The primary contract of the secondary contract; null when it has none. */
	Contract getPrimaryContract(long secondaryContractID) throws ServerArchipelException;

	/**
	 * Dates are passed and returned as long values here, while other delegates in this package
	 * take java.sql.Date.
	 */
	long getRelatedEndDate(long contractID, long date, int queryForCategory) throws ServerArchipelException;
}
