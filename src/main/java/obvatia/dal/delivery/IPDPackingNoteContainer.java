package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the containers linked to packing notes.
 */
public interface IPDPackingNoteContainer extends IPDPOChild<PackingNoteContainer>
{
	/** Detaches the container from the packing note. */
	void disconnectContainerFromDN(long packingNoteID, long containerID) throws ServerArchipelException;

	/**
	 * Whether the container is already linked to the packing note.
	 */
	boolean existsPackingNoteContainerForPN(long packingNoteID, long containerID) throws ServerArchipelException;

	/** The sequence number that the next container of the packing note gets. */
	short getNextAvailableSequenceNrForPackingNote(long packingNoteID) throws ServerArchipelException;

	/** The (first) container line of the packing note; null when it has none. */
	PackingNoteContainer getPackingNoteContainerFromPN(long packingNoteID) throws ServerArchipelException;

	/**
	 * Whether the unique curtain already has a scan on the packing note.
	 */
	boolean isCurtainAlreadyScannedOnPackingNote(long packingNoteID, long uniqueCurtainID) throws ServerArchipelException;

	/** The containers on the packing notes of the stop, for the route assistant. */
	ArrayList getPackingNoteContainersForStop(long stopID) throws ServerArchipelException;
}
