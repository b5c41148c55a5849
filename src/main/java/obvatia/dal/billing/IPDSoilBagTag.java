/*
 * Persistence contract for SoilBagTag: the generic operations, a lookup by tag number string, the
 * tag numbers of a soil ticket, and a status update by scanned tag.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.SoilBagTag;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSoilBagTag extends IPersistenceDelegate<SoilBagTag>
{

	SoilBagTag getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException;

	ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException;

	void updateStatus(String scannedSoilBagTag) throws ServerArchipelException;
}
