/*
 * Maps Contact objects to CONTACT rows through the SQL strings the constructor puts in the
 * inherited PersistenceDelegate fields, with bind writing and loadInfo reading one fixed column
 * order. The follow-up notes travel with their contact: pdContactFollowUpNote writes them after
 * create and store and loads them in loadDetails, and actionsBeforeRemovePO deletes them before
 * the contact is removed. For the route assistant, getContactDTOs reads the open contacts and
 * then, in a second query over the same filter, their notes, joining the two by contact id. The
 * other methods change or create contacts for single business events such as cancelled stops,
 * replaced contact persons, rejected wearer transfers and re-billed invoices.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Persistence of the customers' contacts (calls) (table CONTACT), with their follow-up notes
 * (PDContactFollowUpNote); the route assistant's open contacts are those not closed (status 6)
 * and shown on the route list.
 */
@Repository
public class PDContact extends PersistenceDelegate<Contact> implements IPDContact
{
	/**
	 * bind writes and loadInfo reads in exactly this order; the 34 columns plus CONTACT_ID make
	 * the 35 parameters of CREATE and STORE, so a column added here needs a matching step in both
	 * methods.
	 */
	private static final String COLUMNS = "CALLNUMBER, CONTACTCATEGORY_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, CONTACTNOTES, CONTACTPERSON_ID, "
			+ "CONTACTPERSONNAME, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, STOP_ID, FOLLOWUPNOTES, FOLLOWUPDATE, FOLLOWUPBYUSER_ID, FOLLOWUPBYUSERNAME, "
			+ "FOLLOWUPBYROUTE, NEWDATE, STATUS, PRIORITY, SHOWONROUTELIST, CHECKBEFOREROUTESTART, BLOCKDEPARTUREONSTOP, CREATEDBYUSER_ID, "
			+ "CREATEDBYUSERNAME, INPROGRESSDATE, INPROGRESSBYUSER_ID, INPROGRESSBYUSERNAME, COMPLETEDDATE, COMPLETEDBYUSER_ID, COMPLETEDBYUSERNAME, "
			+ "CLOSEDATE, CLOSEDBYUSER_ID, CLOSEDBYUSERNAME, SYSTEMUSER_ID, TIMESTAMP";

	/** the columns of a contact as the route assistant gets it */
	private static final String DTO_COLUMNS = "C.CONTACT_ID, C.CALLNUMBER, C.CUSTOMER_LINK_ID, C.CONTACTCATEGORY_ID, C.CONTACTCAUSE_ID, C.CONTACTRESOLUTION_ID, "
			+ "C.CONTACTPERSON_ID, C.CONTACTPERSONNAME, C.CONTACTNOTES, C.FOLLOWUPNOTES, C.FOLLOWUPDATE, C.NEWDATE, C.STATUS, C.PRIORITY";

	/** the contacts of the customers the route assistant shows: not closed, on the route list, followed up by the route or the user */
	private static final String RA_CONTACTS = " from CONTACT C where C.STATUS <> 6 and C.SHOWONROUTELIST = 'Y' "
			+ "and (C.FOLLOWUPBYROUTE = 'Y' or C.FOLLOWUPBYUSER_ID is null or C.FOLLOWUPBYUSER_ID = ?) and ";

	/**
	 * Used by create, store and loadDetails, so it must be set before any of them run.
	 */
	private IPDContactFollowUpNote pdContactFollowUpNote;

	public PDContact()
	{
		// CONTACT_ID comes last, as it does in STORE's where clause, so one bind serves both
		// statements.
		CREATE = "insert into CONTACT (" + COLUMNS + ", CONTACT_ID) values (" + getParams(35) + ")";
		LOAD = "select " + COLUMNS + " from CONTACT where CONTACT_ID = ?";
		// Replacing each comma with " = ?," and appending " = ?" gives every column its own
		// parameter, e.g. "CALLNUMBER, STATUS" becomes "CALLNUMBER = ?, STATUS = ?"; CONTACT_ID
		// then becomes parameter 35.
		STORE = "update CONTACT set " + COLUMNS.replace(",", " = ?,") + " = ? where CONTACT_ID = ?";
		REMOVE = "delete from CONTACT where CONTACT_ID = ?";
		// Locks the row and reads the last writer and time, which bind refreshes on every create
		// and store.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACT where CONTACT_ID = ? for update";
		TABLENAME = "CONTACT";
		TABLENAME_ID = "CONTACT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, Contact po, long sysUserID) throws Exception
	{
		// The id has to be set before bind, which writes po.getID() as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Contact po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means no row with this CONTACT_ID exists, which is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The follow-up notes go with the contact as their db flags say. */
	@Override
	protected void actionsAfterCreatePO(Contact po) throws ServerArchipelException
	{
		// Runs after the CONTACT insert, so the notes are stored under the id that create has just
		// assigned.
		pdContactFollowUpNote.storeAll(po.getID(), po.getFollowUpNotesList());
	}

	@Override
	protected void actionsAfterStorePO(Contact po) throws ServerArchipelException
	{
		pdContactFollowUpNote.storeAll(po.getID(), po.getFollowUpNotesList());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The notes go first so that none is left referring to the contact's CONTACT_ID once the
		// contact row is removed.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CONTACTFOLLOWUPNOTE where CONTACT_ID = ?"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void loadDetails(Contact po) throws ServerArchipelException
	{
		// Replaces whatever notes list the contact held with the notes read from the database.
		po.setFollowUpNotesList(pdContactFollowUpNote.loadAll(po.getID()));
	}

	/**
	 * SYSTEMUSER_ID and TIMESTAMP come from the caller's user id and the clock, not from po, so
	 * every write stamps the row anew.
	 */
	private static void bind(PreparedStatement stmt, Contact po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getCallNumber());
		setID(stmt, i++, po.getContactCategory());
		setID(stmt, i++, po.getContactCause());
		setID(stmt, i++, po.getContactResolution());
		stmt.setString(i++, po.getContactNotes());
		setID(stmt, i++, po.getContactPerson());
		stmt.setString(i++, po.getContactPersonName());
		setID(stmt, i++, po.getCustomerLink());
		setID(stmt, i++, po.getBusinessUnit());
		setID(stmt, i++, po.getStop());
		stmt.setString(i++, po.getFollowUpNotes());
		stmt.setTimestamp(i++, po.getFollowUpDate());
		setID(stmt, i++, po.getFollowUpByUser());
		stmt.setString(i++, po.getFollowUpByUserName());
		// Booleans are stored as 'Y' or 'N'; loadInfo counts only "Y" as true, so a NULL reads
		// back as false.
		stmt.setString(i++, po.isFollowUpByRoute() ? "Y" : "N");
		stmt.setTimestamp(i++, po.getNewDate());
		stmt.setInt(i++, po.getStatus());
		stmt.setInt(i++, po.getPriority());
		stmt.setString(i++, po.isShowOnRouteAssistant() ? "Y" : "N");
		stmt.setInt(i++, po.getCheckBeforeRouteStart());
		stmt.setInt(i++, po.getBlockDepartureOnStop());
		setID(stmt, i++, po.getCreatedByUser());
		stmt.setString(i++, po.getCreatedByUserName());
		stmt.setTimestamp(i++, po.getInProgressDate());
		setID(stmt, i++, po.getInProgressByUser());
		stmt.setString(i++, po.getInProgressByUserName());
		stmt.setTimestamp(i++, po.getCompletedDate());
		setID(stmt, i++, po.getCompletedByUser());
		stmt.setString(i++, po.getCompletedByUserName());
		stmt.setTimestamp(i++, po.getCloseDate());
		setID(stmt, i++, po.getClosedByUser());
		stmt.setString(i++, po.getClosedByUserName());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	/** the object's id, null for none */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// An absent reference or one not yet saved (id 0 or below) is written as SQL NULL; a
		// category with id 0, for example, gives NULL.
		if ( po == null || po.getID() <= 0 )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Contact po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is reported with the same NO_DATA_FOUND code that store uses.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			po.setCallNumber(rs.getLong(i++));
			// getLong gives 0 for SQL NULL, so the id > 0 test maps NULL and 0 alike to a null
			// reference; the objects built carry only their id.
			long id = rs.getLong(i++);
			po.setContactCategory(id > 0 ? new ContactCategory(id) : null);
			id = rs.getLong(i++);
			po.setContactCause(id > 0 ? new ContactCause(id) : null);
			id = rs.getLong(i++);
			po.setContactResolution(id > 0 ? new ContactResolution(id) : null);
			po.setContactNotes(rs.getString(i++));
			id = rs.getLong(i++);
			po.setContactPerson(id > 0 ? new ContactPerson(id) : null);
			po.setContactPersonName(rs.getString(i++));
			id = rs.getLong(i++);
			po.setCustomerLink(id > 0 ? new CustomerLink(id) : null);
			id = rs.getLong(i++);
			po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
			id = rs.getLong(i++);
			po.setStop(id > 0 ? new Stop(id) : null);
			po.setFollowUpNotes(rs.getString(i++));
			po.setFollowUpDate(rs.getTimestamp(i++));
			po.setFollowUpByUser(user(rs.getLong(i++)));
			po.setFollowUpByUserName(rs.getString(i++));
			po.setFollowUpByRoute("Y".equals(rs.getString(i++)));
			po.setNewDate(rs.getTimestamp(i++));
			po.setStatus(rs.getInt(i++));
			po.setPriority(rs.getInt(i++));
			po.setShowOnRouteAssistant("Y".equals(rs.getString(i++)));
			po.setCheckBeforeRouteStart(rs.getInt(i++));
			po.setBlockDepartureOnStop(rs.getInt(i++));
			po.setCreatedByUser(user(rs.getLong(i++)));
			po.setCreatedByUserName(rs.getString(i++));
			po.setInProgressDate(rs.getTimestamp(i++));
			po.setInProgressByUser(user(rs.getLong(i++)));
			po.setInProgressByUserName(rs.getString(i++));
			po.setCompletedDate(rs.getTimestamp(i++));
			po.setCompletedByUser(user(rs.getLong(i++)));
			po.setCompletedByUserName(rs.getString(i++));
			po.setCloseDate(rs.getTimestamp(i++));
			po.setClosedByUser(user(rs.getLong(i++)));
			po.setClosedByUserName(rs.getString(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/**
	 * Same rule as the other references: ids of 0 or below give null.
	 */
	private static SysUserProfile user(long id)
	{
		return id > 0 ? new SysUserProfile(id) : null;
	}

	/** The customers' open contacts with their follow-up notes. */
	@Override
	public List<ContactDTO> getContactsForRA(List<Long> customerIDs, long mobileSystemUserID, double raVersion) throws ServerArchipelException
	{
		// An empty filter returns every open contact of the customers, whether sent before or not.
		return getContactDTOs(customerIDs, mobileSystemUserID, "");
	}

	/** The customers' open contacts changed since the user's route assistant last got them (CONTACTRASYNC), with their follow-up notes. */
	@Override
	public List<ContactDTO> getNewContacts(List<Long> customerIDs, double raVersion, long systemUserID) throws ServerArchipelException
	{
		// A contact is left out when CONTACTRASYNC holds a row for this user stamped at or after
		// the contact's last write: changed at 10:05 and synced at 10:00, it is returned; synced
		// at 10:10, it is not.
		return getContactDTOs(customerIDs, systemUserID, " and not exists (select 1 from CONTACTRASYNC S where S.CONTACT_ID = C.CONTACT_ID "
				+ "and S.SYSTEMUSER_ID = ? and S.TIMESTAMP >= C.TIMESTAMP)");
	}

	/**
	 * Parameters are bound as: the user for RA_CONTACTS, then one per customer id, then the user
	 * again when the sync filter is present. The LinkedHashMap keeps the query's customer, call
	 * number and id order for the result.
	 */
	private List<ContactDTO> getContactDTOs(List<Long> customerIDs, long systemUserID, String andNotSynchronized) throws ServerArchipelException
	{
		Map<Long, ContactDTO> contacts = new LinkedHashMap<>();
		// An empty or null list returns before any IN condition is built.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return new ArrayList<>();
		// Its placeholders, one per customer id, are filled by bindUserAndCustomers in list order.
		String customers = prepareConditionsForSqlInSplitted("C.CUSTOMER_LINK_ID", customerIDs.size());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + DTO_COLUMNS + RA_CONTACTS + customers + andNotSynchronized
					+ " order by C.CUSTOMER_LINK_ID, C.CALLNUMBER, C.CONTACT_ID");
			// The returned index points just past the last customer, e.g. with 3 customers the
			// user is 1, the customers are 2 to 4, and the sync filter's user goes to 5.
			int i = bindUserAndCustomers(stmt, systemUserID, customerIDs);
			if ( !andNotSynchronized.isEmpty() )
				stmt.setLong(i, systemUserID);
			rs = stmt.executeQuery();
			while ( rs.next())
			{
				ContactDTO dto = new ContactDTO();
				int c = 1;
				dto.setId(rs.getLong(c++));
				dto.setCallNumber(rs.getLong(c++));
				dto.setCustomerID(rs.getLong(c++));
				// Nullable foreign keys become -1 when NULL rather than 0.
				dto.setContactCategoryID(idOrNone(rs, c++));
				dto.setContactCauseID(idOrNone(rs, c++));
				dto.setContactResolutionID(idOrNone(rs, c++));
				dto.setContactPersonID(idOrNone(rs, c++));
				dto.setContactPersonName(rs.getString(c++));
				dto.setContactNotes(rs.getString(c++));
				dto.setFollowUpNotes(rs.getString(c++));
				dto.setFollowUpDate(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(c++)));
				dto.setNewDate(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(c++)));
				dto.setStatus(rs.getInt(c++));
				dto.setPriority(rs.getInt(c));
				contacts.put(dto.getId(), dto);
			}
			// Nulling the locals means the finally block closes only the second statement and
			// result set, not the already closed first ones again.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			// With no contacts there are no notes to read, so the second query is skipped.
			if ( contacts.isEmpty() )
				return new ArrayList<>();
			// the follow-up notes of the same contacts, in one go
			stmt = Transaction.getConnection().prepareStatement("select N.CONTACTFOLLOWUPNOTE_ID, N.CONTACT_ID, N.NOTE, N.CREATIONTIMESTAMP, N.CREATEDBYUSER_ID, "
					+ "N.CREATEDBYUSERNAME from CONTACTFOLLOWUPNOTE N where N.CONTACT_ID in (select C.CONTACT_ID" + RA_CONTACTS + customers + andNotSynchronized
					+ ") order by N.CONTACT_ID, N.CREATIONTIMESTAMP, N.CONTACTFOLLOWUPNOTE_ID");
			// The notes query repeats the contact filter as a subquery, so it takes the same
			// parameters in the same order.
			i = bindUserAndCustomers(stmt, systemUserID, customerIDs);
			if ( !andNotSynchronized.isEmpty() )
				stmt.setLong(i, systemUserID);
			rs = stmt.executeQuery();
			while ( rs.next())
			{
				// Column 2 is the note's CONTACT_ID; a note whose contact was not read by the
				// first query is skipped. Ordering by contact and creation time keeps each
				// contact's list chronological.
				ContactDTO contact = contacts.get(rs.getLong(2));
				if ( contact != null )
					contact.getFollowUpNotesList().add(PDContactFollowUpNote.toDTO(rs, 1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>(contacts.values());
	}

	/**
	 * Returns the next free parameter index for the caller.
	 */
	private static int bindUserAndCustomers(PreparedStatement stmt, long systemUserID, List<Long> customerIDs) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, systemUserID);
		for ( Long customerID : customerIDs)
			stmt.setLong(i++, customerID);
		return i;
	}

	/**
	 * wasNull separates a NULL, which gives -1, from a stored 0, which is returned as 0.
	 */
	private static long idOrNone(ResultSet rs, int i) throws SQLException
	{
		long id = rs.getLong(i);
		return rs.wasNull() ? -1L : id;
	}

	@Override
	public List<Long> getClosedContactsIDs(int status, List<Long> customerIDs) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		// An empty or null list answers an empty list without a query.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return ids;
		// The caller's status is matched exactly as parameter 1, with the customer ids following
		// in list order.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select C.CONTACT_ID from CONTACT C where C.STATUS = ? and "
				+ prepareConditionsForSqlInSplitted("C.CUSTOMER_LINK_ID", customerIDs.size()) + " order by C.CONTACT_ID"))
		{
			int i = 1;
			stmt.setInt(i++, status);
			for ( Long customerID : customerIDs)
				stmt.setLong(i++, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
					ids.add(rs.getLong(1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return ids;
	}

	/** The contacts of the stops of the route control. */
	@Override
	public List<Contact> getCountForContactsTab(long routeControlID, String routeCode) throws ServerArchipelException
	{
		// The inner join on STOP returns only contacts whose stop belongs to the route control, so
		// contacts without a stop are never listed.
		List<Long> ids = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select C.CONTACT_ID from CONTACT C join STOP S on S.STOP_ID = C.STOP_ID "
				+ "where S.ROUTECONTROL_ID = ? order by C.CALLNUMBER, C.CONTACT_ID"))
		{
			stmt.setLong(1, routeControlID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
					ids.add(rs.getLong(1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		List<Contact> contacts = new ArrayList<>();
		// Ids are gathered and the statement closed first; each contact is then read by its own
		// LOAD.
		for ( long id : ids)
		{
			Contact contact = new Contact(id);
			loadInfo(contact);
			contacts.add(contact);
		}
		return contacts;
	}

	@Override
	public void updateContactForReplacedPerson(long replacedContactPersonID, long replacingContactPersonID) throws ServerArchipelException
	{
		// Stamping the current user and time changes TIMESTAMP, so getNewContacts treats these
		// contacts as changed.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update CONTACT set CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTACTPERSON_ID = ?"))
		{
			stmt.setLong(1, replacingContactPersonID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, replacedContactPersonID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The contacts of the cancelled stops keep no stop. */
	@Override
	public void updateContactForCancelStop(ArrayList<Stop> stops) throws ServerArchipelException
	{
		// Nothing to do for no stops; otherwise one batched update per stop.
		if ( stops == null || stops.isEmpty() )
			return;
		// This update leaves SYSTEMUSER_ID and TIMESTAMP as they are.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update CONTACT set STOP_ID = null where STOP_ID = ?"))
		{
			for ( Stop stop : stops)
			{
				stmt.setLong(1, stop.getID());
				stmt.addBatch();
			}
			stmt.executeBatch();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The contact of the rejected wearer transfer is closed by the current user. */
	@Override
	public void updateWearerContactForRejectedWearerTransferTransaction(long contactID) throws ServerArchipelException
	{
		// The whole contact is read, changed and written back, so its other columns keep their
		// stored values.
		Contact contact = new Contact(contactID);
		loadInfo(contact);
		// Status 6 is the one RA_CONTACTS excludes, so the contact drops out of the route
		// assistant lists.
		contact.setStatus(6);
		contact.setCloseDate(new Timestamp(System.currentTimeMillis()));
		// user() gives null for an id of 0 or below, and the closed-by name is set only when the
		// session has a profile.
		long userID = ServerSessionMgr.getCurrentSysUserID();
		contact.setClosedByUser(user(userID));
		if ( ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null )
			contact.setClosedByUserName(ServerSessionMgr.getCurrentSession().getSysUserProfile().getFullName());
		storeInfo(contact);
	}

	@Override
	public void generateContactForReBillInvoiceGeneratedOrManual(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException
	{
		// Both re-bill variants produce the same contact.
		createReBillContact(invoice, proxyPL);
	}

	@Override
	public void generateContactForReBillInvoiceAdditional(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException
	{
		createReBillContact(invoice, proxyPL);
	}

	/** A new contact of the invoice's customer, in the default category, asking for the invoice to be re-billed. */
	private void createReBillContact(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException
	{
		// Without a session there is no business unit, so BUSINESSUNIT_ID is written as NULL and
		// no call number is drawn.
		BusinessUnit businessUnit = getSession() != null ? getSession().getCurrentBusinessUnit() : null;
		Contact contact = new Contact();
		contact.setCustomerLink(new CustomerLink(invoice.getCustomer().getID()));
		contact.setBusinessUnit(businessUnit);
		// The sequence is named after the business unit's code, e.g. code "BU1" reads
		// SEQ_CONTACTMGR_BU1.
		if ( businessUnit != null && businessUnit.getCode() != null )
			contact.setCallNumber(getSequenceNextVal("SEQ_CONTACTMGR_" + businessUnit.getCode()));
		// May be null when no category is flagged default; setID then binds NULL.
		contact.setContactCategory(defaultContactCategory());
		contact.setNewDate(new Timestamp(System.currentTimeMillis()));
		// These dates are filled with ABSDateUtils' maximum timestamp rather than left null.
		contact.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setStatus(1);
		contact.setPriority(1);
		contact.setContactNotes("Re-bill invoice " + invoice.getInvoiceNumber());
		create(contact);
		// The message is sent only when a listener is given.
		if ( proxyPL != null )
			proxyPL.setMessage("\tContact " + contact.getCallNumber() + " created to re-bill invoice " + invoice.getInvoiceNumber());
	}

	private ContactCategory defaultContactCategory() throws ServerArchipelException
	{
		// With several default categories the lowest id wins; with none, min yields a NULL row,
		// getLong returns 0 and the method returns null.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select min(CONTACTCATEGORY_ID) from CONTACTCATEGORY where DEFAULTCONTACTCATEGORY = 'Y'");
				ResultSet rs = stmt.executeQuery())
		{
			if ( rs.next() && rs.getLong(1) > 0 )
				return new ContactCategory(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}
}
