/*
 * Keeps OPTIMAHISTORY rows, each a quantity for a plant department, workstation and delivery date,
 * with the audit user and time. create and store share bind, so both statements take seven
 * parameters in one order, with the id last. loadInfo does not look the row up by its id. It finds
 * the row by the three keys and writes the found id back into the object.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the optima history (table OPTIMAHISTORY), one row per plant department, workstation and delivery date. */
@Repository
public class PDOptimaHistory extends PersistenceDelegate<OptimaHistory> implements IPDOptimaHistory
{
	public PDOptimaHistory()
	{
		// The column order here and in STORE must match bind: department, workstation, date,
		// quantity, user, timestamp, id.
		CREATE = "insert into OPTIMAHISTORY (PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, OPTIMAHISTORY_ID) values ("
				+ getParams(7) + ")";
		LOAD = "select OPTIMAHISTORY_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY where PLANTDEPARTMENT_ID = ? and WORKSTATION_ID = ? "
				+ "and DELIVERYDATE = ? order by OPTIMAHISTORY_ID";
		STORE = "update OPTIMAHISTORY set PLANTDEPARTMENT_ID = ?, WORKSTATION_ID = ?, DELIVERYDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where OPTIMAHISTORY_ID = ?";
		REMOVE = "delete from OPTIMAHISTORY where OPTIMAHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY where OPTIMAHISTORY_ID = ? for update";
		TABLENAME = "OPTIMAHISTORY";
		TABLENAME_ID = "OPTIMAHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, OptimaHistory history, long sysUserID) throws Exception
	{
		// The new id is set on the object before bind, which writes it into the seventh parameter.
		history.setID(getTableNextID(Transaction.getConnection(), "OPTIMAHISTORY"));
		bind(stmt, history, sysUserID);
		stmt.executeUpdate();
		return history.getID();
	}

	@Override
	public void store(PreparedStatement stmt, OptimaHistory history, long sysUserID) throws Exception
	{
		bind(stmt, history, sysUserID);
		// No updated row means the id is unknown, and that becomes NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, OptimaHistory history, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing department or workstation, or one with an id of 0 or below, is stored as NULL
		// through setID.
		setID(stmt, i++, history.getPlantDepartment());
		setID(stmt, i++, history.getWorkstation());
		stmt.setDate(i++, history.getDeliveryDate());
		stmt.setDouble(i++, history.getQuantity());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, history.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// An object not yet saved, with id 0, counts as absent, so the column gets NULL rather
		// than 0.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/** Finds the row of the object's plant department, workstation and delivery date; NO_DATA_FOUND when there is none. */
	@Override
	public void loadInfo(PreparedStatement stmt, OptimaHistory history) throws Exception
	{
		// A missing department or workstation binds -1, so the query then matches only a row whose
		// key column equals -1.
		stmt.setLong(1, history.getPlantDepartment() != null ? history.getPlantDepartment().getID() : -1);
		stmt.setLong(2, history.getWorkstation() != null ? history.getWorkstation().getID() : -1);
		stmt.setDate(3, history.getDeliveryDate());
		try (ResultSet rs = stmt.executeQuery())
		{
			// When several rows share the same keys, the order by makes the row with the lowest
			// OPTIMAHISTORY_ID the one read.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			history.setID(rs.getLong(1));
			history.setQuantity(rs.getDouble(2));
			history.setSystemUserID(rs.getLong(3));
			history.setTimestamp(rs.getTimestamp(4));
		}
	}
}
