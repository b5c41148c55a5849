/*
 * Maps product sort groups between ProductSortGroup objects and PRODUCTSORTGROUP rows, using SQL
 * that the constructor hands to the base delegate. create and store both fill their statements
 * through bind, so the insert and the update share one parameter order with the id last. loadInfo
 * fills an existing object from its id, and getDescriptionByCode reads a description in the
 * session's language by code instead of by id.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.ProductSortGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the product sort groups (PRODUCTSORTGROUP, descriptions in PRODUCTSORTGROUP_DESC). */
@Repository
public class PDProductSortGroup extends PersistenceDelegate<ProductSortGroup> implements IPDProductSortGroup
{
	public PDProductSortGroup()
	{
		// PRODUCTSORTGROUP_ID comes last here, as in STORE, so one bind serves both: code 1, user
		// 2, timestamp 3, id 4.
		CREATE = "insert into PRODUCTSORTGROUP (CODE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTSORTGROUP_ID) values (" + getParams(4) + ")";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ?";
		STORE = "update PRODUCTSORTGROUP set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTSORTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ?";
		// The select for update locks the row while it reads the last user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ? for update";
		TABLENAME = "PRODUCTSORTGROUP";
		TABLENAME_ID = "PRODUCTSORTGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ProductSortGroup group, long sysUserID) throws Exception
	{
		// The id must be on the group before bind, which reads it for parameter 4.
		group.setID(getTableNextID(Transaction.getConnection(), "PRODUCTSORTGROUP"));
		bind(stmt, group, sysUserID);
		stmt.executeUpdate();
		return group.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductSortGroup group, long sysUserID) throws Exception
	{
		bind(stmt, group, sysUserID);
		// An update that touches no row means the id is not stored, and it is reported as
		// NO_DATA_FOUND instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ProductSortGroup group, long sysUserID) throws SQLException
	{
		stmt.setString(1, group.getCode());
		stmt.setLong(2, sysUserID);
		// The stored timestamp is the time of binding, and the group object's own timestamp is
		// left unchanged here.
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, group.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductSortGroup group) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, group.getID());
			rs = stmt.executeQuery();
			// A missing row raises the same NO_DATA_FOUND error that store uses, so a caller can
			// treat both cases alike.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			group.setCode(rs.getString(1));
			group.setSystemUserID(rs.getLong(2));
			group.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The description, in the session's language, of the sort group with the code; null when there is none. */
	@Override
	public String getDescriptionByCode(String code) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The language id is bound as parameter 1 and the code as 2, so the sub-select's
			// placeholder must come before the where clause's.
			stmt = Transaction.getConnection().prepareStatement("select " + getCFsDescriptionSubSelect("PS.PRODUCTSORTGROUP_ID", "PRODUCTSORTGROUP")
					+ " from PRODUCTSORTGROUP PS where PS.CODE = ?");
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setString(2, code);
			rs = stmt.executeQuery();
			// Only the first row is read, so if several groups share the code, the database's row
			// order picks the description.
			return rs.next() ? rs.getString(1) : null;
		}
		catch ( SQLException e)
		{
			// If the handler returns instead of throwing, the caller sees null, the same as for an
			// unknown code.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
