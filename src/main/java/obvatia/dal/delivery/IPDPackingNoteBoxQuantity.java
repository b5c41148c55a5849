package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of the quantities of packing note lines put in numbered boxes; a box number of 0 or
 * less loads the quantities of every box of the note.
 */
public interface IPDPackingNoteBoxQuantity extends IPersistenceDelegate<PackingNoteBoxQuantity>
{
	/** The quantity of the packing note line put in boxes. */
	double getPackingNoteBoxQuantitySum(long packingNoteLineID) throws ServerArchipelException;

	/** The box quantities of the packing note (of the box with that number when it is above 0) matching the conditions. */
	ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions, int boxLabelsUsage) throws ServerArchipelException;
}
