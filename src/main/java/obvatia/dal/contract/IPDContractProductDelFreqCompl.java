package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the delivery frequency compliancy of contract products. */
public interface IPDContractProductDelFreqCompl
{
	/** The delivery frequency compliancy of the contract product linked to the standard delivery line's product. */
	ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID) throws ServerArchipelException;
}
