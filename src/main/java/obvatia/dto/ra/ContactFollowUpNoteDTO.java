/*
 * Holds one follow-up note, linked to its contact through contactID, with its text and who created
 * it and when.
 */
package obvatia.dto.ra;

/**
 * A follow-up note of a contact as the route assistant gets it.
 */
public class ContactFollowUpNoteDTO
{
	private long id;
	/**
	 * The id of the contact this note belongs to; it is 0 until set.
	 */
	private long contactID;
	private String note;
	/**
	 * A plain long whose unit is set by whoever fills it; it starts at 0.
	 */
	private long creationTimestamp;
	private long createdByUserID;
	/**
	 * A separate text beside createdByUserID; this type does not keep the two in step.
	 */
	private String createdByUserName;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getContactID()
	{
		return contactID;
	}

	public void setContactID(long contactID)
	{
		this.contactID = contactID;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public long getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreatedByUserID()
	{
		return createdByUserID;
	}

	public void setCreatedByUserID(long createdByUserID)
	{
		this.createdByUserID = createdByUserID;
	}

	public String getCreatedByUserName()
	{
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName)
	{
		this.createdByUserName = createdByUserName;
	}
}
