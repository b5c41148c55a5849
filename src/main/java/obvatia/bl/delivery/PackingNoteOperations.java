package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Types;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Keeps a packing note's number of colli and the last note number of its containers up to date. */
@Service
@Scope("prototype")
public class PackingNoteOperations implements MethodObject
{
	private IPDPackingNote pdPackingNote;
	private IPDContainer pdContainer;

	/**
	 * After a store: a note with container lines gets as many colli as it has containers (when
	 * it counted fewer), and each container gets the note's number as its last note number.
	 */
	public void updateColliAndLinkContainerToPN(PackingNote pn) throws ServerArchipelException
	{
		if (pn == null || pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty())
			return;
		int containers = 0;
		for (PackingNoteContainer pnc : pn.getAllPNContainers())
		{
			// Containers flagged 'D' are neither counted nor linked.
			if (pnc.getDbFlag() == 'D')
				continue;
			containers++;
			Container container = pnc.getContainer();
			// Only a stored container of a numbered note is touched, and only when its last note
			// number differs, so an unchanged container costs no update.
			if (container != null && container.getID() > 0 && pn.getNoteNumber() > 0 && container.getLastNoteNumber() != pn.getNoteNumber())
			{
				container.setLastNoteNumber(pn.getNoteNumber());
				pdContainer.updateColumn("CONTAINER", "LASTNOTENUMBER", container.getID(), Long.valueOf(pn.getNoteNumber()), Types.NUMERIC);
			}
		}
		// Colli are only raised, never lowered. A note with 5 colli and 3 containers keeps 5.
		if (pn.getNumberOfColli() < containers)
		{
			pn.setNumberOfColli(containers);
			pdPackingNote.updateNumberOfColli(pn);
		}
	}

	/**
	 * Sets the colli of the note from the printed container stickers of its stop and distribution
	 * point: added to the note's colli with add, else replacing them.
	 */
	public void updateColliAndLinkContainerToPN(PackingNote pn, ContainersPerStop cps, boolean add) throws ServerArchipelException
	{
		// With add, 4 colli and 3 stickers give 7; without, 3. The number is stored even when it
		// did not change.
		long colli = add ? pn.getNumberOfColli() + cps.getNumberStickers() : cps.getNumberStickers();
		pn.setNumberOfColli(colli);
		pdPackingNote.updateNumberOfColli(pn);
	}
}
