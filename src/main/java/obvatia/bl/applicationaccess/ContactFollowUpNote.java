/*
 * Holds one follow-up note: its text, when and by whom it was created, and the database flag that
 * IPOChild requires so the note can be handled as a child record. It points back to its Contact,
 * while Contact keeps its notes in followUpNotesList; the two links are set separately.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A follow-up note of a customer contact (CONTACTFOLLOWUPNOTE), stored with its contact. */
public class ContactFollowUpNote extends PersistentObject implements IPOChild
{
	private Contact contact;
	private String note;
	/**
	 * Taken as given; nothing here stamps it with the current time.
	 */
	private Timestamp creationTimestamp;
	/**
	 * 0 while unset; the three name strings below are stored beside this id and are not derived
	 * from it.
	 */
	private long createdByUserID;
	private String createdByUserName;
	private String createdByUserFullName;
	private String systemUserName;
	/**
	 * Starts as the zero char, unlike DialogFlexFields, whose flag starts as 'X'.
	 */
	private char dbFlag;

	public ContactFollowUpNote()
	{
	}

	public ContactFollowUpNote(long id)
	{
		super(id);
	}

	public Contact getContact()
	{
		return contact;
	}

	public void setContact(Contact contact)
	{
		this.contact = contact;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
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

	public String getCreatedByUserFullName()
	{
		return createdByUserFullName;
	}

	public void setCreatedByUserFullName(String createdByUserFullName)
	{
		this.createdByUserFullName = createdByUserFullName;
	}

	public String getSystemUserName()
	{
		return systemUserName;
	}

	public void setSystemUserName(String systemUserName)
	{
		this.systemUserName = systemUserName;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
