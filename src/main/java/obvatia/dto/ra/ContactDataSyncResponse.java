package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a contact synchronisation: the contacts and follow-up notes for the device and an error code.
 */
public class ContactDataSyncResponse
{
	/**
	 * Both lists start empty, not null, so a response with nothing set still sends empty lists.
	 * The setters store the list they are given, null included.
	 */
	private List<ContactDTO> contacts = new ArrayList<>();
	private List<ContactFollowUpNoteDTO> contactFollowUpNotes = new ArrayList<>();
	/**
	 * Null until set.
	 */
	private String errorCode;

	public List<ContactDTO> getContacts()
	{
		return contacts;
	}

	public void setContacts(List<ContactDTO> contacts)
	{
		this.contacts = contacts;
	}

	public List<ContactFollowUpNoteDTO> getContactFollowUpNotes()
	{
		return contactFollowUpNotes;
	}

	public void setContactFollowUpNotes(List<ContactFollowUpNoteDTO> contactFollowUpNotes)
	{
		this.contactFollowUpNotes = contactFollowUpNotes;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
}
