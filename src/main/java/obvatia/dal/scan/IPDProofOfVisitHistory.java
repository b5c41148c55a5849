/*
 * Adds to the generic proof-of-visit persistence one bulk update, applied to the listed stops when
 * they are cancelled.
 */
package obvatia.dal.scan;

import java.util.List;

import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the proof-of-visit history of stops. */
public interface IPDProofOfVisitHistory extends IPersistenceDelegate<ProofOfVisitHistory>
{
	/**
	 * The list is raw, so the type of its elements is not fixed here.
	 */
	void updateProofOfVisitForCancelStop(List stopList) throws ServerArchipelException;
}
