package obvatia.bl.webservices.ra;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The contact synchronisation of the route assistant. A contact transaction (type 205) names the
 * contact (first number), its new status (second number, when positive) and priority (third,
 * when positive), a follow-up date (first date) and a follow-up note (second string).
 */
@Service
@Scope("prototype")
public class RAMobileContactSyncService extends RAMobileTransactionImport
{
	/** The route transaction of the contact transaction, not stored; null when it names no contact. */
	public RouteTransaction createDefaultTransaction(TransactionDTO transaction)
	{
		// With no contact number, or one of zero or below, no route transaction is made at all.
		if (transaction.getLong1() == null || transaction.getLong1() <= 0)
			return null;
		RouteTransaction rt = toRouteTransaction(transaction);
		// The first string is cleared; only the second, the note, is used.
		rt.setStringValue1(null);
		// Never null, so the stored note text is at least empty; an empty one adds no note on
		// sync.
		if (rt.getStringValue2() == null)
			rt.setStringValue2("");
		return rt;
	}

	/** Applies the contact transaction to its contact and stores it; the contact, null when it does not exist. */
	public Contact processUpdateContactTransactionOnSync(RouteTransaction transaction) throws ServerArchipelException
	{
		Contact contact = new Contact(transaction.getNumberValue1());
		try
		{
			pdContact.load(contact);
		}
		catch (ServerArchipelException e)
		{
			// A contact that cannot be loaded is reported and the transaction is skipped; nothing
			// is stored.
			writeError("Contact " + transaction.getNumberValue1() + " of the contact transaction not found", e);
			return null;
		}
		// Zero or below keeps the contact's value. E.g. numbers 42, 3, 0 give contact 42 status 3,
		// with its priority unchanged.
		if (transaction.getNumberValue2() > 0)
			contact.setStatus((int) transaction.getNumberValue2());
		if (transaction.getNumberValue3() > 0)
			contact.setPriority((int) transaction.getNumberValue3());
		if (transaction.getDateValue1() != null)
			contact.setFollowUpDate(Timestamp.valueOf(transaction.getDateValue1()));
		if (transaction.getStringValue2() != null && !transaction.getStringValue2().isEmpty())
		{
			ContactFollowUpNote note = new ContactFollowUpNote();
			note.setContact(contact);
			note.setNote(transaction.getStringValue2());
			// The note takes the device's creation time, not the server's.
			note.setCreationTimestamp(Timestamp.valueOf(transaction.getPdaCreationTimestamp()));
			note.setCreatedByUserID(transaction.getCreationSystemUserID());
			note.setDbFlag('I');
			// A contact loaded without a notes list gets one, so the new note can be added.
			if (contact.getFollowUpNotesList() == null)
				contact.setFollowUpNotesList(new ArrayList<>());
			contact.getFollowUpNotesList().add(note);
		}
		// Stores even when the transaction changes nothing.
		pdContact.store(contact);
		return contact;
	}

	/** The contact as the route assistant gets it (dates as yyyyMMddHHmmss). */
	public ContactDTO createContactDTO(Contact contact, double raVersion)
	{
		ContactDTO dto = new ContactDTO();
		dto.setId(contact.getID());
		dto.setCallNumber(contact.getCallNumber());
		// -1 stands for each link the contact lacks.
		dto.setCustomerID(contact.getCustomerLink() != null ? contact.getCustomerLink().getID() : -1);
		dto.setContactCategoryID(contact.getContactCategory() != null ? contact.getContactCategory().getID() : -1);
		dto.setContactCauseID(contact.getContactCause() != null ? contact.getContactCause().getID() : -1);
		dto.setContactResolutionID(contact.getContactResolution() != null ? contact.getContactResolution().getID() : -1);
		dto.setContactPersonID(contact.getContactPerson() != null ? contact.getContactPerson().getID() : -1);
		dto.setContactPersonName(contact.getContactPersonName());
		dto.setContactNotes(contact.getContactNotes());
		dto.setFollowUpNotes(contact.getFollowUpNotes());
		dto.setFollowUpDate(ABSDateUtils.fromTimestampToLong(contact.getFollowUpDate()));
		dto.setNewDate(ABSDateUtils.fromTimestampToLong(contact.getNewDate()));
		dto.setStatus(contact.getStatus());
		dto.setPriority(contact.getPriority());
		// A null notes list gives a DTO without notes.
		if (contact.getFollowUpNotesList() != null)
			for (ContactFollowUpNote note : contact.getFollowUpNotesList())
				dto.getFollowUpNotesList().add(createContactFollowUpNoteDTO(note, raVersion));
		return dto;
	}

	/** The follow-up note as the route assistant gets it (its time as yyyyMMddHHmmss). */
	public ContactFollowUpNoteDTO createContactFollowUpNoteDTO(ContactFollowUpNote note, double raVersion)
	{
		ContactFollowUpNoteDTO dto = new ContactFollowUpNoteDTO();
		dto.setId(note.getID());
		dto.setContactID(note.getContact() != null ? note.getContact().getID() : -1);
		dto.setNote(note.getNote());
		dto.setCreationTimestamp(ABSDateUtils.fromTimestampToLong(note.getCreationTimestamp()));
		dto.setCreatedByUserID(note.getCreatedByUserID());
		dto.setCreatedByUserName(note.getCreatedByUserName());
		return dto;
	}
}
