package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentGrmSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractComponentGrmSettings, the garment settings component of a contract. */
public interface IPDContractComponentGrmSettings extends IPersistenceDelegate<ContractComponentGrmSettings>
{
	/** The id of the name label layout the contract sets, or 0 or less when it sets none. */
	long existsNameLabelLayout(long contractID) throws ServerArchipelException;
}
