package obvatia.dal.contract;

import java.util.List;

import obvatia.bl.contract.ContractProductDelFreq;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.RSContractProdComplDelFreqDTO;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the delivery frequencies that contract products allow. */
public interface IPDContractProductDelFreq extends IPersistenceDelegate<ContractProductDelFreq>
{
	/**
	 * Returns one contract product's frequencies as domain objects; the route assistant method
	 * below takes many IDs and returns DTOs.
	 */
	List<ContractProductDelFreq> getContractProductFrequencyList(long contractProductID) throws ServerArchipelException;

	/** The allowed delivery frequencies of the contract products, as the route assistant receives them. */
	List<RSContractProdComplDelFreqDTO> getAllRSContractProdComplDelFreqForRA(List<Long> contractProductIDs) throws ServerArchipelException;
}
