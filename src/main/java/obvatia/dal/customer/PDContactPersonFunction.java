/*
 * Maps contact-person functions between ContactPersonFunction objects and the
 * CONTACTPERSONFUNCTION table, with their per-language descriptions kept in
 * CONTACTPERSONFUNCTION_DESC through the injected DescriptionObjectPDHelper. The constructor sets
 * the SQL texts. create and store fill their statement through bind and then write the
 * descriptions. loadInfo reads the row and then the descriptions, and removal first deletes the
 * description rows. The helper must learn its description table name, which happens in initialize
 * after construction and before any of these calls.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the functions of contact persons (table CONTACTPERSONFUNCTION): code, with descriptions per language (CONTACTPERSONFUNCTION_DESC). */
@Repository
public class PDContactPersonFunction extends PersistenceDelegate<ContactPersonFunction> implements IPDContactPersonFunction
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactPersonFunction(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE and STORE both put the id last, so one bind serves both in the order code, user,
		// timestamp, id.
		CREATE = "insert into CONTACTPERSONFUNCTION (CODE, SYSTEMUSER_ID, TIMESTAMP, CONTACTPERSONFUNCTION_ID) values (" + getParams(4) + ")";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		STORE = "update CONTACTPERSONFUNCTION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSONFUNCTION_ID = ?";
		REMOVE = "delete from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ? for update";
		TABLENAME = "CONTACTPERSONFUNCTION";
		TABLENAME_ID = "CONTACTPERSONFUNCTION_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs once the bean is built, so the helper knows its description table before any
		// create, store or load reaches it.
		pdDescriptionObject.initialize("CONTACTPERSONFUNCTION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactPersonFunction po, long sysUserID) throws Exception
	{
		// The new id goes on the object before binding, because bind writes it as the fourth
		// parameter and storeDescriptions keys the descriptions by it.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACTPERSONFUNCTION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactPersonFunction po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means there is no row with this id. It is raised as NO_DATA_FOUND, and
		// the descriptions are then not written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, ContactPersonFunction po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		stmt.setLong(2, sysUserID);
		// The stamp is the time of this call, not the object's own timestamp.
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
	}

	/** Reads the row and the descriptions per language. */
	@Override
	public void loadInfo(PreparedStatement stmt, ContactPersonFunction po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
		// Descriptions are read after the result set is closed, and only when the row exists,
		// since a missing row throws first.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CONTACTPERSONFUNCTION_DESC where CONTACTPERSONFUNCTION_ID = ?"))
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
