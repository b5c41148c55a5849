/*
 * Stores contact resolutions with their per-language descriptions, following the same cycle as
 * categories and causes. create takes the next ID, inserts, then writes the descriptions. store
 * updates, throws NO_DATA_FOUND on a missing row, then rewrites the descriptions. loadInfo reads
 * the row, then the descriptions. getDefaultContactResolution finds the default row's ID with its
 * own query and loads it through the single-argument loadInfo of the base class.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contact resolutions (table CONTACTRESOLUTION): code and default flag, with descriptions per language (CONTACTRESOLUTION_DESC). */
@Repository
public class PDContactResolution extends PersistenceDelegate<ContactResolution> implements IPDContactResolution
{
	/**
	 * The helper for CONTACTRESOLUTION_DESC rows, bound to that table in initialize.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactResolution(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE and STORE both take the ID as their fifth parameter, so bind serves both.
		CREATE = "insert into CONTACTRESOLUTION (CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP, CONTACTRESOLUTION_ID) values (" + getParams(5) + ")";
		LOAD = "select CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ?";
		STORE = "update CONTACTRESOLUTION set CODE = ?, DEFAULTRESOLUTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTRESOLUTION_ID = ?";
		REMOVE = "delete from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ?";
		// Reads the last writer and time with for update, which holds a row lock until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ? for update";
		TABLENAME = "CONTACTRESOLUTION";
		TABLENAME_ID = "CONTACTRESOLUTION_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs once the injected helper is in place.
		pdDescriptionObject.initialize("CONTACTRESOLUTION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception
	{
		// The ID is needed by bind and by storeDescriptions, so it is set first.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTACTRESOLUTION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the ID is gone; the exception keeps the descriptions from being
		// written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, ContactResolution po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		// Stored as "Y" or "N", which the default query below matches on 'Y'.
		stmt.setString(2, po.isDefaultResolution() ? "Y" : "N");
		stmt.setLong(3, sysUserID);
		// The write time, not the object's timestamp.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	/** Reads the row and the descriptions per language. */
	@Override
	public void loadInfo(PreparedStatement stmt, ContactResolution po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			// Only "Y" is true; null and other values are false.
			po.setDefaultResolution("Y".equals(rs.getString(2)));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
		// A second call, made after the row's result set is closed.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes all descriptions of the resolution; none present is no error.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CONTACTRESOLUTION_DESC where CONTACTRESOLUTION_ID = ?"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			// Handled by the shared handler, not thrown from here.
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public ContactResolution getDefaultContactResolution() throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays 0 when no row is marked as default, which makes the method return null.
		long id = 0;
		try
		{
			// When several rows are marked as default, the ordering makes the lowest ID the one
			// returned.
			stmt = Transaction.getConnection().prepareStatement("select CONTACTRESOLUTION_ID from CONTACTRESOLUTION where DEFAULTRESOLUTION = 'Y' order by CONTACTRESOLUTION_ID");
			rs = stmt.executeQuery();
			if ( rs.next() )
				id = rs.getLong(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and the statement even when the query fails.
			DbUtils.close(rs, stmt);
		}
		// An ID of 0 or less is treated as no default and gives null instead of a load.
		if ( id <= 0 )
			return null;
		ContactResolution resolution = new ContactResolution(id);
		// A full load, descriptions included, through the base class with the LOAD statement.
		loadInfo(resolution);
		return resolution;
	}
}
