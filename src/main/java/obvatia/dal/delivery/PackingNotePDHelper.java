package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads packing notes with their details (lines and containers) for PDPackingNote.getDetailsCollection. */
public class PackingNotePDHelper
{
	/**
	 * The notes matching the criteria, each with its lines and containers. bulk: for a bulk
	 * packing note its child notes follow it, loaded the same way. visibleColumnsSpecification is
	 * the client's column choice and does not narrow what is loaded.
	 */
	public ArrayList getDetailsCollection(String visibleColumnsSpecification, SelectionCriteria criteria, boolean bulk, Session session,
			PDPackingNote pdPackingNote, IPDPackingNoteContainer pdPackingNoteContainer) throws ServerArchipelException
	{
		ArrayList<PackingNote> result = new ArrayList<>();
		for (Object o : pdPackingNote.getCollection(criteria))
		{
			PackingNote pn = (PackingNote) o;
			loadDetails(pn, pdPackingNote, pdPackingNoteContainer);
			result.add(pn);
			if (bulk)
			{
				// Children are looked up one note at a time, with a list holding only this note's
				// id.
				List<Long> childIDs = pdPackingNote.getChildNotesForBulkPackingNotes(Collections.singletonList(pn.getID()));
				// A null list means the note has no children.
				if (childIDs == null)
					continue;
				for (Long childID : childIDs)
				{
					// Null ids and the note itself are skipped so that the bulk note is not added
					// twice.
					if (childID == null || childID.longValue() == pn.getID())
						continue;
					// Child notes do not come from getCollection, so their header has to be loaded
					// here first.
					PackingNote child = new PackingNote(childID.longValue());
					pdPackingNote.loadInfo(child);
					loadDetails(child, pdPackingNote, pdPackingNoteContainer);
					result.add(child);
				}
			}
		}
		return result;
	}

	private static void loadDetails(PackingNote pn, PDPackingNote pdPackingNote, IPDPackingNoteContainer pdPackingNoteContainer)
			throws ServerArchipelException
	{
		pdPackingNote.loadDetails(pn);
		// Containers are read only when loadDetails left them null, so a list it already set is
		// kept.
		if (pn.getAllPNContainers() == null)
			pn.setAllPNContainers(pdPackingNoteContainer.loadAll(pn.getID()));
	}
}
