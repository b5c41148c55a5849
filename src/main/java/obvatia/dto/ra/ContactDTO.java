/*
 * Holds one customer contact: the ids of the customer, category, cause, resolution and contact
 * person, free-text notes, two date values, status and priority codes, and a list of follow-up
 * notes. Each id is a long that starts at 0. The dates are plain long values whose unit is set by
 * whoever fills them. Status and priority are int codes whose valid values are not defined in this
 * type.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer contact as the route assistant gets it, with its follow-up notes.
 */
public class ContactDTO
{
	private long id;
	private long callNumber;
	private long customerID;
	private long contactCategoryID;
	private long contactCauseID;
	private long contactResolutionID;
	private long contactPersonID;
	/**
	 * Kept as a separate text beside contactPersonID; this type does not keep the two in step.
	 */
	private String contactPersonName;
	private String contactNotes;
	/**
	 * A single text field, separate from the notes in followUpNotesList; nothing here joins the
	 * two.
	 */
	private String followUpNotes;
	private long followUpDate;
	private long newDate;
	private int status;
	private int priority;

	/**
	 * Starts as an empty list, so callers can add notes at once without a null check. The setter
	 * replaces the list with the given reference, which may be null.
	 */
	private List<ContactFollowUpNoteDTO> followUpNotesList = new ArrayList<>();

	/**
	 * Returns the list itself rather than a copy, so adding to the result changes this contact's
	 * notes.
	 */
	public List<ContactFollowUpNoteDTO> getFollowUpNotesList()
	{
		return followUpNotesList;
	}

	public void setFollowUpNotesList(List<ContactFollowUpNoteDTO> followUpNotesList)
	{
		this.followUpNotesList = followUpNotesList;
	}
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getCallNumber()
	{
		return callNumber;
	}

	public void setCallNumber(long callNumber)
	{
		this.callNumber = callNumber;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getContactCategoryID()
	{
		return contactCategoryID;
	}

	public void setContactCategoryID(long contactCategoryID)
	{
		this.contactCategoryID = contactCategoryID;
	}

	public long getContactCauseID()
	{
		return contactCauseID;
	}

	public void setContactCauseID(long contactCauseID)
	{
		this.contactCauseID = contactCauseID;
	}

	public long getContactResolutionID()
	{
		return contactResolutionID;
	}

	public void setContactResolutionID(long contactResolutionID)
	{
		this.contactResolutionID = contactResolutionID;
	}

	public long getContactPersonID()
	{
		return contactPersonID;
	}

	public void setContactPersonID(long contactPersonID)
	{
		this.contactPersonID = contactPersonID;
	}

	public String getContactPersonName()
	{
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName)
	{
		this.contactPersonName = contactPersonName;
	}

	public String getContactNotes()
	{
		return contactNotes;
	}

	public void setContactNotes(String contactNotes)
	{
		this.contactNotes = contactNotes;
	}

	public String getFollowUpNotes()
	{
		return followUpNotes;
	}

	public void setFollowUpNotes(String followUpNotes)
	{
		this.followUpNotes = followUpNotes;
	}

	public long getFollowUpDate()
	{
		return followUpDate;
	}

	public void setFollowUpDate(long followUpDate)
	{
		this.followUpDate = followUpDate;
	}

	public long getNewDate()
	{
		return newDate;
	}

	public void setNewDate(long newDate)
	{
		this.newDate = newDate;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}
}
