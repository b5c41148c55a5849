/*
 * Maps sales areas between SalesArea objects and SALESAREA rows through the SQL strings the
 * constructor sets. create and store share bind, so both statements must keep the same parameter
 * order. Each write also records the user and the current time, and loadInfo reads these back with
 * the code and description.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.SalesArea;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the sales areas of customers (table SALESAREA): code and description. */
@Repository
public class PDSalesArea extends PersistenceDelegate<SalesArea>
{
	public PDSalesArea()
	{
		// CREATE and STORE list the same columns in the same order with the id last, so bind fills
		// either one.
		CREATE = "insert into SALESAREA (CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, SALESAREA_ID) values (" + getParams(5) + ")";
		LOAD = "select CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from SALESAREA where SALESAREA_ID = ?";
		STORE = "update SALESAREA set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SALESAREA_ID = ?";
		REMOVE = "delete from SALESAREA where SALESAREA_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SALESAREA where SALESAREA_ID = ? for update";
		TABLENAME = "SALESAREA";
		TABLENAME_ID = "SALESAREA_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SalesArea po, long sysUserID) throws Exception
	{
		// The id is taken before bind because bind writes it as the fifth parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "SALESAREA"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SalesArea po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means no sales area has this id.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SalesArea po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setLong(3, sysUserID);
		// Each write stamps the current time, not a value carried by the object.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SalesArea po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An id with no row fails with the NO_DATA_FOUND code instead of leaving the object
			// half filled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
	}
}
