package obvatia.dal.ors;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of OR packs (unique items that are packs of contents). */
public interface IPDUniqueORPack
{
	/** Cancels the pack of the unique item with the reason code, employee and charge number. */
	void cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int mode) throws ServerArchipelException;

	/** False when the unique item is content of a pack whose status does not allow the scan. */
	boolean validateUIStatusIfUIIsPackContent(long uniqueItemID) throws ServerArchipelException;
}
