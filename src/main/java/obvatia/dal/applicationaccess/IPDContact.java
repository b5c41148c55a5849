package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** Persistence of customer contacts (calls). */
public interface IPDContact extends IPersistenceDelegate<Contact>
{
	/** The open contacts of the customers to show on the route assistant of the (mobile) system user. */
	List<ContactDTO> getContactsForRA(List<Long> customerIDs, long mobileSystemUserID, double raVersion) throws ServerArchipelException;

	/** The ids of the contacts of the customers that have the given status. */
	List<Long> getClosedContactsIDs(int status, List<Long> customerIDs) throws ServerArchipelException;

	/** The contacts of the customers that the route assistant of the system user does not have yet. */
	List<ContactDTO> getNewContacts(List<Long> customerIDs, double raVersion, long systemUserID) throws ServerArchipelException;

	/** The contacts shown on the contacts tab of the route check-in of the route control. */
	List<Contact> getCountForContactsTab(long routeControlID, String routeCode) throws ServerArchipelException;

	/** Points the contacts of the replaced contact person to the replacing one. */
	void updateContactForReplacedPerson(long replacedContactPersonID, long replacingContactPersonID) throws ServerArchipelException;

	/** Releases the contacts linked to the cancelled stops. */
	void updateContactForCancelStop(ArrayList<Stop> stops) throws ServerArchipelException;

	/** Updates the wearer contact of a wearer transfer transaction that was rejected. */
	void updateWearerContactForRejectedWearerTransferTransaction(long contactID) throws ServerArchipelException;

	/** Creates the contact for re-billing a generated or manual invoice. */
	void generateContactForReBillInvoiceGeneratedOrManual(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException;

	/** Creates the contact for re-billing an additional invoice. */
	void generateContactForReBillInvoiceAdditional(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException;
}
