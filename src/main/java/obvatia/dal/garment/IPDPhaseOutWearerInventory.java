package obvatia.dal.garment;

import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The wearer inventory that a product conversion phases out. */
public interface IPDPhaseOutWearerInventory extends IPersistenceDelegate<PhaseOutWearerInventory>
{
	/** Removes the phase-out inventory of the customer's product after its conversion was undone. */
	void deleteAfterUndoConversion(long customerID, long productID) throws ServerArchipelException;
}
