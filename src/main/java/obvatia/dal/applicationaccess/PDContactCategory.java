/*
 * Keeps contact categories and their per-language descriptions in step. create takes the table's
 * next ID, inserts the row, then writes the descriptions under that ID. store updates the row,
 * fails with NO_DATA_FOUND when no row has the ID, and rewrites the descriptions only after that
 * check. loadInfo reads the row and then the descriptions. The description rows are deleted by
 * category ID in actionsBeforeRemovePO. The SQL strings set in the constructor and the one
 * description helper are the state every method shares.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contact categories (table CONTACTCATEGORY): code and default flag, with descriptions per language (CONTACTCATEGORY_DESC). */
@Repository
public class PDContactCategory extends PersistenceDelegate<ContactCategory> implements IPDContactCategory
{
	/**
	 * Reads and writes the description rows; initialize points it at CONTACTCATEGORY_DESC once the
	 * bean is built.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactCategory(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE lists the ID last, in the same position as the where clause of STORE, so one bind
		// fills both statements with the ID as parameter 5.
		CREATE = "insert into CONTACTCATEGORY (CODE, DEFAULTCONTACTCATEGORY, SYSTEMUSER_ID, TIMESTAMP, CONTACTCATEGORY_ID) values (" + getParams(5) + ")";
		LOAD = "select CODE, DEFAULTCONTACTCATEGORY, SYSTEMUSER_ID, TIMESTAMP from CONTACTCATEGORY where CONTACTCATEGORY_ID = ?";
		STORE = "update CONTACTCATEGORY set CODE = ?, DEFAULTCONTACTCATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTCATEGORY_ID = ?";
		REMOVE = "delete from CONTACTCATEGORY where CONTACTCATEGORY_ID = ?";
		// The for update clause locks the row for the rest of the transaction while it reads the
		// last writer and time.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? for update";
		TABLENAME = "CONTACTCATEGORY";
		TABLENAME_ID = "CONTACTCATEGORY_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs after constructor injection, so the helper is already set when it is told its
		// table.
		pdDescriptionObject.initialize("CONTACTCATEGORY_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception
	{
		// The ID is set on the object before binding because bind passes it as parameter 5 and
		// storeDescriptions keys on it.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACTCATEGORY"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update count of 0 means no row has this ID; NO_DATA_FOUND goes in as the vendor code
		// of the SQLException, and the descriptions are then not touched.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, ContactCategory po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		// The flag is stored as "Y" or "N"; loadInfo reads only "Y" as true.
		stmt.setString(2, po.isDefaultContactCategory() ? "Y" : "N");
		stmt.setLong(3, sysUserID);
		// TIMESTAMP is always the time of binding, not the timestamp the object carries.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	/** Reads the row and the descriptions per language. */
	@Override
	public void loadInfo(PreparedStatement stmt, ContactCategory po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			// Anything but "Y", null included, reads as false.
			po.setDefaultContactCategory("Y".equals(rs.getString(2)));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
		// The descriptions are read after the result set is closed, in a separate call keyed by
		// the same ID.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes every description of the category by its ID; finding none is not an error.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CONTACTCATEGORY_DESC where CONTACTCATEGORY_ID = ?"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			// The SQLException goes to the shared handler instead of being thrown from here.
			ExceptionHandlerServer.handle(e);
		}
	}
}
