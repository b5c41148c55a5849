/*
 * Persistence contract for PlantTurnoverGroup: the generic IPersistenceDelegate operations, one
 * removal keyed by plant and turnover group IDs, and one yes-or-no lookup.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.PlantTurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantTurnoverGroup extends IPersistenceDelegate<PlantTurnoverGroup>
{

	void removePlantTurnoverGroup(long plantID, long turnoverGroupID, boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException;

	boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException;
}
