package obvatia.dal.scan;

import obvatia.bl.scan.RaggedItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of ragged (written-off) unique items. */
public interface IPDRaggedItem extends IPersistenceDelegate<RaggedItem>
{
	/**
	 * Looked up by the item's id code; the information is answered as a String.
	 */
	String getBusinessUnitInformationForRaggedItem(String idCode) throws ServerArchipelException;

	/** The ragged item with the id code; 0 when none. */
	long getRaggedItemIDByCode(String idCode) throws ServerArchipelException;

	/** The ragged item with the id code as secondary id; 0 when none. */
	long getRaggedItemIDbySecondaryIDIfExists(String idCode) throws ServerArchipelException;

	/**
	 * Looked up by id code like the ragged item lookups above.
	 */
	long getUniqueItemID(String idCode) throws ServerArchipelException;

	/**
	 * Also looked up by the item's id code.
	 */
	boolean isCurrentBusinessUnitForRaggedItem(String idCode) throws ServerArchipelException;
}
