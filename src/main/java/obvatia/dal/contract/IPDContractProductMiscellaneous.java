/*
 * Adds EAN and NAN number handling to the generic delegate for ContractProductMiscellaneous. It
 * offers uniqueness checks within a contract, a contract-wide existence check and a bulk clear. It
 * also declares updates for brandless mode, contract termination and reactivation.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductMiscellaneous, the miscellaneous settings of a contract product. */
public interface IPDContractProductMiscellaneous extends IPersistenceDelegate<ContractProductMiscellaneous>
{
	ContractProductMiscellaneous getMinimalInfo(long contractProductID) throws ServerArchipelException;

	boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException;

	/**
	 * Unlike the EAN check, the NAN check also takes a product ID. Both numbers are passed as long
	 * values.
	 */
	boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException;

	/**
	 * This check and the clear below both work on a whole contract, so a caller can test for set
	 * numbers before clearing them.
	 */
	boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException;

	void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException;

	void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException;

	/**
	 * Besides the termination date, this update records a lost reason code ID and a lost
	 * competitor ID.
	 */
	void updateContractProductsMiscForTerminatedContract(Contract contract, long terminationDate, long lostReasonCodeID, long lostCompetitorID)
			throws ServerArchipelException;

	void updateContractProductsMiscForReactivatedContract(Contract contract) throws ServerArchipelException;

	/** The compliancy rule of the miscellaneous settings of the contract product. */
	int getMiscellaneousCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;
}
