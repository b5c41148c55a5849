/*
 * Stores the follow-up notes of contacts, each row tied to its contact through CONTACT_ID. Every
 * SQL statement here uses the column order of COLUMNS. bind writes the eight columns and then the
 * ID, and read reads them back in that order for loadInfo and for loadAll.
 * getNewContactFollowUpNotes picks the notes that have no CONTACTFOLLOWUPNOTERASYNC row for the
 * given route control and device, and returns them as DTOs through toDTO.
 * PDContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync writes rows to that same table.
 * createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction builds a note from the session
 * user and passes it to the single-argument create of the base class.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** Persistence of the follow-up notes of a contact (table CONTACTFOLLOWUPNOTE), children of the contact. */
@Repository
public class PDContactFollowUpNote extends PDPOChild<ContactFollowUpNote> implements IPDContactFollowUpNote
{
	/**
	 * bind, read and STORE all rely on this order, and loadAll appends the ID as column 9, so
	 * changing this order means changing those as well.
	 */
	private static final String COLUMNS = "CONTACT_ID, NOTE, CREATIONTIMESTAMP, CREATEDBYUSER_ID, CREATEDBYUSERNAME, CREATEDBYUSERFULLNAME, SYSTEMUSER_ID, TIMESTAMP";

	public PDContactFollowUpNote()
	{
		// Nine parameters: the eight columns of COLUMNS, then the ID.
		CREATE = "insert into CONTACTFOLLOWUPNOTE (" + COLUMNS + ", CONTACTFOLLOWUPNOTE_ID) values (" + getParams(9) + ")";
		LOAD = "select " + COLUMNS + " from CONTACTFOLLOWUPNOTE where CONTACTFOLLOWUPNOTE_ID = ?";
		STORE = "update CONTACTFOLLOWUPNOTE set CONTACT_ID = ?, NOTE = ?, CREATIONTIMESTAMP = ?, CREATEDBYUSER_ID = ?, CREATEDBYUSERNAME = ?, "
				+ "CREATEDBYUSERFULLNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTFOLLOWUPNOTE_ID = ?";
		REMOVE = "delete from CONTACTFOLLOWUPNOTE where CONTACTFOLLOWUPNOTE_ID = ?";
		TABLENAME = "CONTACTFOLLOWUPNOTE";
		TABLENAME_ID = "CONTACTFOLLOWUPNOTE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Contact contact = ((ContactFollowUpNote) po).getContact();
		// A note without a contact gives -1, which is then written as CONTACT_ID.
		return contact != null ? contact.getID() : -1L;
	}

	@Override
	public long create(PreparedStatement stmt, ContactFollowUpNote po, long sysUserID) throws Exception
	{
		// The ID is assigned first because bind writes it as the ninth parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACTFOLLOWUPNOTE"));
		bind(stmt, getParentID(po), po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactFollowUpNote po, long sysUserID) throws Exception
	{
		bind(stmt, getParentID(po), po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The note's creation time and creator are the device's when it brings them, else now and the writing user. */
	private static void bind(PreparedStatement stmt, long contactID, ContactFollowUpNote po, long sysUserID) throws SQLException
	{
		// Walks the parameters 1 to 9 in the order of COLUMNS.
		int i = 1;
		stmt.setLong(i++, contactID);
		stmt.setString(i++, po.getNote());
		// A note without a creation time gets the current time.
		stmt.setTimestamp(i++, po.getCreationTimestamp() != null ? po.getCreationTimestamp() : new Timestamp(System.currentTimeMillis()));
		// A creator ID of 0 or less falls back to the writing user; for example, creator 0 with
		// sysUserID 42 stores 42. The creator's name and full name are written as given, with no
		// fallback.
		stmt.setLong(i++, po.getCreatedByUserID() > 0 ? po.getCreatedByUserID() : sysUserID);
		stmt.setString(i++, po.getCreatedByUserName());
		stmt.setString(i++, po.getCreatedByUserFullName());
		stmt.setLong(i++, sysUserID);
		// TIMESTAMP is always the time of this write, even when CREATIONTIMESTAMP came from the
		// note.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Here i is 9, the where parameter of STORE or the last value of CREATE.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactFollowUpNote po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static void read(ResultSet rs, ContactFollowUpNote po) throws SQLException
	{
		int i = 1;
		// The contact is built from its ID alone; none of its other fields are read here.
		po.setContact(new Contact(rs.getLong(i++)));
		po.setNote(rs.getString(i++));
		po.setCreationTimestamp(rs.getTimestamp(i++));
		po.setCreatedByUserID(rs.getLong(i++));
		po.setCreatedByUserName(rs.getString(i++));
		po.setCreatedByUserFullName(rs.getString(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i++));
		// Sets the same 'X' flag that storeAll of the flex fields sets on a row it has written.
		po.setDbFlag('X');
	}

	/** The notes of the contact, oldest first. */
	@Override
	public ArrayList<ContactFollowUpNote> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<ContactFollowUpNote> notes = new ArrayList<>();
		// Sorting by ID after creation time keeps notes with equal times in a stable order.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + ", CONTACTFOLLOWUPNOTE_ID from CONTACTFOLLOWUPNOTE "
				+ "where CONTACT_ID = ? order by CREATIONTIMESTAMP, CONTACTFOLLOWUPNOTE_ID"))
		{
			stmt.setLong(1, parentID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					// Column 9 is the ID added after COLUMNS; read itself reads only columns 1 to
					// 8.
					ContactFollowUpNote note = new ContactFollowUpNote(rs.getLong(9));
					read(rs, note);
					notes.add(note);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return notes;
	}

	/**
	 * The notes of the open contacts of the customers (not closed, shown on the route assistant) that were not sent to the
	 * device for the route control yet (CONTACTFOLLOWUPNOTERASYNC).
	 */
	@Override
	public List<ContactFollowUpNoteDTO> getNewContactFollowUpNotes(List<Long> customerIDs, long routeControlID, long mobileDeviceID, double raVersion)
			throws ServerArchipelException
	{
		List<ContactFollowUpNoteDTO> result = new ArrayList<>();
		// A null or empty list returns an empty result without a query, so no IN condition with
		// zero entries is ever built.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return result;
		// Parameters are the customer IDs first, then route control, then device; with three
		// customers they are 1 to 3, 4 and 5. The binding loop sets one parameter per customer ID,
		// so the condition built here has to take exactly that many.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select N.CONTACTFOLLOWUPNOTE_ID, N.CONTACT_ID, N.NOTE, N.CREATIONTIMESTAMP, "
				+ "N.CREATEDBYUSER_ID, N.CREATEDBYUSERNAME from CONTACTFOLLOWUPNOTE N join CONTACT C on C.CONTACT_ID = N.CONTACT_ID "
				+ "where C.STATUS <> 6 and C.SHOWONROUTELIST = 'Y' and " + prepareConditionsForSqlInSplitted("C.CUSTOMER_LINK_ID", customerIDs.size())
				+ " and not exists (select 1 from CONTACTFOLLOWUPNOTERASYNC S where S.CONTACTFOLLOWUPNOTE_ID = N.CONTACTFOLLOWUPNOTE_ID "
				+ "and S.ROUTECONTROL_ID = ? and S.MOBILEDEVICE_ID = ?) order by N.CONTACT_ID, N.CREATIONTIMESTAMP, N.CONTACTFOLLOWUPNOTE_ID"))
		{
			int i = 1;
			for ( Long customerID : customerIDs)
				stmt.setLong(i++, customerID);
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i, mobileDeviceID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
					result.add(toDTO(rs, 1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/** The note as the route assistant gets it, read from the columns id, contact, note, creation time, creator id and name. */
	static ContactFollowUpNoteDTO toDTO(ResultSet rs, int i) throws SQLException
	{
		ContactFollowUpNoteDTO dto = new ContactFollowUpNoteDTO();
		dto.setId(rs.getLong(i++));
		dto.setContactID(rs.getLong(i++));
		dto.setNote(rs.getString(i++));
		dto.setCreationTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(i++)));
		dto.setCreatedByUserID(rs.getLong(i++));
		dto.setCreatedByUserName(rs.getString(i));
		return dto;
	}

	/** Approval status 1 notes the approval of the wearer transfer on its contact, any other the rejection. */
	@Override
	public void createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(long contactID, int approvalStatus) throws ServerArchipelException
	{
		Session session = ServerSessionMgr.getCurrentSession();
		// Without a session or a profile, the creator is a SysUserProfile with ID -1; bind then
		// writes the session's sysUserID as CREATEDBYUSER_ID because -1 is not above 0.
		SysUserProfile user = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile() : new SysUserProfile(-1L);
		ContactFollowUpNote note = new ContactFollowUpNote();
		note.setContact(new Contact(contactID));
		// Any approvalStatus other than 1, including 0 or a negative value, gives the rejection
		// text.
		note.setNote(approvalStatus == 1 ? "Wearer transfer approved" : "Wearer transfer rejected");
		note.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		note.setCreatedByUserID(user.getID());
		note.setCreatedByUserName(user.getName());
		note.setCreatedByUserFullName(user.getFullName());
		create(note);
	}
}
