package obvatia.dal.customer;

import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PLPCChargePercentage records.
 */
public interface IPDPLPCChargePercentage extends IPersistenceDelegate<PLPCChargePercentage>
{
	public void loadInfo(PLPCChargePercentage plpcChargePercentage, boolean writeToLog) throws ServerArchipelException;
}
