/*
 * Extends the generic PLPCExtraInfo delegate with an existence check per PLPC id, and a load
 * variant that fills the given object without writing to the log.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PLPCExtraInfo records.
 */
public interface IPDPLPCExtraInfo extends IPersistenceDelegate<PLPCExtraInfo>
{
	public boolean existsPLPCExtraInfo(long plpcID) throws ServerArchipelException;
	public void loadWithNotWriteToLog(PLPCExtraInfo plpcExtraInfo) throws ServerArchipelException;
}
