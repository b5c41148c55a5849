package obvatia.dal.contract;

import java.util.ArrayList;

import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ServerArchipelException;

/** The contract purchase orders of the incoming EDI file (EDI_I_CONTRACTPO) waiting to be imported. */
public interface IPDEDI_I_ContractPO
{
	/**
	 * The headers are read first; each header's order number then fetches its lines.
	 */
	ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException;

	/**
	 * Lines are keyed by the order number of their header, the same key that
	 * deleteEDI_I_ContractPO uses.
	 */
	ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinessAwaitingImport(String uspsOrderNumber) throws ServerArchipelException;

	/** Removes the header and lines of the order from the import table. */
	void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException;
}
