package obvatia.dal.product;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** Alternative washing processes accepted in place of a requested one (WASHINGPROCESSALTERNATIVE). */
public interface IPDWashingProcessAlternative extends IPersistenceDelegateBasic
{
	/** True when the process to check is the requested one or one of its alternatives. */
	boolean washingProcessMatchesAlternative(long washingProcessToCheck, long requestedWashingProcessID) throws ServerArchipelException;
}
