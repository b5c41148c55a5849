/*
 * Writes and reads predefined contact note rows: a sequence number plus the user and time of the
 * last change, keyed by an id from getTableNextID, while the phrase per language lives in a second
 * table handled by the injected helper. The create and store methods fill the insert and update
 * through one bind with the id last, then hand the object's descriptions to the helper. loadInfo
 * reads the row and then the descriptions. actionsBeforeRemovePO deletes the phrase rows of an id.
 * The helper only knows its table after initialize has run.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the phrases a driver picks for a contact's notes (table PREDEFINEDCONTACTNOTES): their order, with the phrase per language (PREDEFINEDCONTACTNOTES_DESC). */
@Repository
public class PDPredefinedContactNotes extends PersistenceDelegate<PredefinedContactNotes> implements IPDPredefinedContactNotes
{
	/**
	 * Reads and writes the phrases per language; it is told its table only in initialize, so its
	 * calls rely on that having run first.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDPredefinedContactNotes(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE and STORE both take the id as the fourth and last parameter, so one bind serves
		// both: sequence 3 saved by user 7 binds 3, 7, now, id.
		CREATE = "insert into PREDEFINEDCONTACTNOTES (SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, PREDEFINEDCONTACTNOTES_ID) values (" + getParams(4) + ")";
		LOAD = "select SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		STORE = "update PREDEFINEDCONTACTNOTES set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDCONTACTNOTES_ID = ?";
		REMOVE = "delete from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ? for update";
		TABLENAME = "PREDEFINEDCONTACTNOTES";
		TABLENAME_ID = "PREDEFINEDCONTACTNOTES_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Done after construction rather than in the constructor, so the helper is set up once the
		// bean is built.
		pdDescriptionObject.initialize("PREDEFINEDCONTACTNOTES_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, PredefinedContactNotes po, long sysUserID) throws Exception
	{
		// The id is set before bind because bind writes it as parameter 4, and storeDescriptions
		// keys the phrases on the same id.
		po.setID(getTableNextID(Transaction.getConnection(), "PREDEFINEDCONTACTNOTES"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PredefinedContactNotes po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means no row has the id; the SQLException carries NO_DATA_FOUND and is
		// thrown before any phrase is written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, PredefinedContactNotes po, long sysUserID) throws SQLException
	{
		stmt.setInt(1, po.getSequenceNumber());
		stmt.setLong(2, sysUserID);
		// The stored timestamp is the server's current time, not the timestamp held by the object.
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
	}

	/** Reads the row and the descriptions per language. */
	@Override
	public void loadInfo(PreparedStatement stmt, PredefinedContactNotes po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises NO_DATA_FOUND before any field of the object is changed.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSequenceNumber(rs.getInt(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
		// The descriptions are read after the try block has closed the row's result set.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes every phrase row of the id; an SQL failure is passed to
		// ExceptionHandlerServer.handle instead of being thrown as it is.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from PREDEFINEDCONTACTNOTES_DESC where PREDEFINEDCONTACTNOTES_ID = ?"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
