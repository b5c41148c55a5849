/*
 * Maps safety check history objects to SAFETYCHECKHISTORY rows through the SQL set in the
 * constructor, which the PersistenceDelegate parent prepares. create takes the next table id and
 * then shares bind with store, so CREATE and STORE list their columns in the same order with the
 * id last. loadInfo reads a row back by id into id-only truck and safety check objects.
 * getDBColumnByProperty lets selection criteria filter on truck, check and date.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The safety checks done on trucks (SAFETYCHECKHISTORY): truck, check, date and whether maintenance is needed. */
@Repository
public class PDSafetyCheckHistory extends PersistenceDelegate<SafetyCheckHistory> implements IPDSafetyCheckHistory
{
	public PDSafetyCheckHistory()
	{
		// The seven placeholders follow bind's order, with the id last so that the same bind also
		// fits STORE's where clause.
		CREATE = "insert into SAFETYCHECKHISTORY (TRUCK_ID, SAFETYCHECK_ID, CHECKDATE, NEEDSMAINTENANCE, SYSTEMUSER_ID, TIMESTAMP, SAFETYCHECKHISTORY_ID) values ("
				+ getParams(7) + ")";
		LOAD = "select SAFETYCHECKHISTORY_ID, TRUCK_ID, SAFETYCHECK_ID, CHECKDATE, NEEDSMAINTENANCE, SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKHISTORY "
				+ "where SAFETYCHECKHISTORY_ID = ?";
		STORE = "update SAFETYCHECKHISTORY set TRUCK_ID = ?, SAFETYCHECK_ID = ?, CHECKDATE = ?, NEEDSMAINTENANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where SAFETYCHECKHISTORY_ID = ?";
		REMOVE = "delete from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ?";
		TABLENAME = "SAFETYCHECKHISTORY";
		TABLENAME_ID = "SAFETYCHECKHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SafetyCheckHistory history, long sysUserID) throws Exception
	{
		// The id is set on the object before binding because bind writes it as the last parameter.
		history.setID(getTableNextID(Transaction.getConnection(), "SAFETYCHECKHISTORY"));
		bind(stmt, history, sysUserID);
		stmt.executeUpdate();
		return history.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SafetyCheckHistory history, long sysUserID) throws Exception
	{
		bind(stmt, history, sysUserID);
		// Zero rows updated means there is no row with this id, which is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SafetyCheckHistory history, long sysUserID) throws SQLException
	{
		int i = 1;
		// Truck and safety check must both be set; a null one throws a NullPointerException here.
		stmt.setLong(i++, history.getTruck().getID());
		stmt.setLong(i++, history.getSafetyCheck().getID());
		stmt.setDate(i++, history.getCheckDate());
		// The flag is stored as "Y" or "N"; loadInfo reads only "Y" back as true.
		stmt.setString(i++, history.isNeedsMaintenance() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// The user and timestamp written come from the sysUserID argument and the server clock,
		// not from the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, history.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SafetyCheckHistory history) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, history.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			history.setID(rs.getLong(i++));
			// Truck and safety check come back carrying only their ids.
			history.setTruck(new Truck(rs.getLong(i++)));
			history.setSafetyCheck(new SafetyCheck(rs.getLong(i++)));
			history.setCheckDate(rs.getDate(i++));
			history.setNeedsMaintenance("Y".equals(rs.getString(i++)));
			history.setSystemUserID(rs.getLong(i++));
			history.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "truck":
				return "TRUCK_ID";
			case "safetyCheck":
				return "SAFETYCHECK_ID";
			case "checkDate":
				return "CHECKDATE";
			default:
				// Any other property maps to null.
				return null;
		}
	}
}
