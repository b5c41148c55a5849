package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractEmbTempLine, the lines of a contract emblem template. */
public interface IPDContractEmbTempLine extends IPDPOChild<ContractEmbTempLine>
{
	/**
	 * loadAllPrices chooses whether every price of the lines is loaded.
	 */
	ArrayList<ContractEmbTempLine> loadAll(long parentID, boolean loadAllPrices) throws ServerArchipelException;
	/**
	 * A lighter load of the template's lines than loadAll.
	 */
	List<ContractEmbTempLine> loadAllMinimalInfo(long parentID) throws ServerArchipelException;
}
