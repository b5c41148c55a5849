package obvatia.dal.customer;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the plants of a rental service contract, stored as children of the contract.
 */
public interface IPDPlantsPerRSContract
{
	/**
	 * Raw List. All plants of the contract are stored in one call.
	 */
	public void storeAll(long contractID, List plantsPerContract) throws ServerArchipelException;
}
