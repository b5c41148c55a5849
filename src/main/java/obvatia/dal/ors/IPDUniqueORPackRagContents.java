package obvatia.dal.ors;

import java.util.ArrayList;

import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of ragged items as contents of unique OR packs. */
public interface IPDUniqueORPackRagContents extends IPersistenceDelegate<UniqueORPackRagContents>
{
	/** The OR pack content rows of the ragged item. */
	ArrayList<UniqueORPackRagContents> getAllUniqueORPackRagContentsForRaggedItem(long raggedItemID) throws ServerArchipelException;

	/** Deletes the ragged item's row of the OR pack content. */
	void deleteORPackRagContentsForRaggedItem(long uniqueORPackContentsID, long raggedItemID) throws ServerArchipelException;
}
