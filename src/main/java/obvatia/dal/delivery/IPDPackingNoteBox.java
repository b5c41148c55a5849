package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBox;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the box labels of packing notes; box numbers count per packing note, so the
 * lookup and the next number both take its id.
 */
public interface IPDPackingNoteBox extends IPersistenceDelegate<PackingNoteBox>
{
	/** The id of the packing note's box with that number; -1 when there is none. */
	long existsBoxLabelWithNumber(long packingNoteID, int boxNumber) throws ServerArchipelException;

	/** The number for the next box label of the packing note; completed says that all its lines are boxed. */
	int getNextBoxLabelNumber(long packingNoteID, boolean completed) throws ServerArchipelException;
}
