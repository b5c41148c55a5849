package obvatia.dal.contract;

import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for ContractProductImageCare, the image care settings of a contract product. */
public interface IPDContractProductImageCare extends IPersistenceDelegate<ContractProductImageCare>
{

	/** The compliancy rule of the image care settings of the contract product. */
	int getImageCareCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;
}
