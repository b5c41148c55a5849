package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of states (US tax authorities of state level). */
public interface IPDStates extends IPersistenceDelegate<States>
{
	/** The state whose tax authority code is the given one; null when none. */
	States getStateByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException;
}
