/*
 * Persistence contract for SafetyCheckPerTruck: the generic operations, a removal by parent and
 * safety check IDs, and a store keyed to a truck ID.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSafetyCheckPerTruck extends IPersistenceDelegate<SafetyCheckPerTruck>
{

	void removeSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException;

	void storeSafetyCheckPerTruck(long truckID, SafetyCheckPerTruck sct) throws ServerArchipelException;
}
