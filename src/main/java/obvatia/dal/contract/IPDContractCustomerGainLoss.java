package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Persistence delegate for ContractCustomerGainLoss. */
public interface IPDContractCustomerGainLoss extends IPersistenceDelegate<ContractCustomerGainLoss>
{
	/**
	 * One call either inserts or updates the customer's gain and loss row.
	 */
	void createOrStoreContractCustomerGainLoss(ContractCustomerGainLoss contractCustomerGainLoss) throws ServerArchipelException;

	/** Reads the gain and loss columns of the row from the index on into the object. */
	void readDataIntoObject(ResultSet rs, int index, ContractCustomerGainLoss contractCustomerGainLoss) throws SQLException;
}
