/*
 * Maps sort batch definitions to SORTBATCHDEFINITION rows. create assigns the next table id and
 * store updates by id, and both bind through bind. Its parameter order matches the column lists of
 * CREATE and STORE, with the id last. loadInfo reads the LOAD columns back in the same order,
 * without the id. Day and plant are kept as id links and stored as NULL when absent.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the sort batch definitions (table SORTBATCHDEFINITION): the batches a plant sorts the garments of routes in. */
@Repository
public class PDSortBatchDefinition extends PersistenceDelegate<SortBatchDefinition> implements IPDSortBatchDefinition
{
	public PDSortBatchDefinition()
	{
		// getParams(10) covers the nine listed columns plus SORTBATCHDEFINITION_ID.
		CREATE = "insert into SORTBATCHDEFINITION (BATCHNUMBER, DESCRIPTION, COLOR, DAY_ID, PLANT_ID, BYPASSSORTING, SHAREDBUFFERRAIL, SYSTEMUSER_ID, TIMESTAMP, "
				+ "SORTBATCHDEFINITION_ID) values (" + getParams(10) + ")";
		LOAD = "select BATCHNUMBER, DESCRIPTION, COLOR, DAY_ID, PLANT_ID, BYPASSSORTING, SHAREDBUFFERRAIL, SYSTEMUSER_ID, TIMESTAMP from SORTBATCHDEFINITION "
				+ "where SORTBATCHDEFINITION_ID = ?";
		STORE = "update SORTBATCHDEFINITION set BATCHNUMBER = ?, DESCRIPTION = ?, COLOR = ?, DAY_ID = ?, PLANT_ID = ?, BYPASSSORTING = ?, SHAREDBUFFERRAIL = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHDEFINITION_ID = ?";
		REMOVE = "delete from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ? for update";
		TABLENAME = "SORTBATCHDEFINITION";
		TABLENAME_ID = "SORTBATCHDEFINITION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchDefinition definition, long sysUserID) throws Exception
	{
		// The id is set before bind, which writes it as the tenth parameter.
		definition.setID(getTableNextID(Transaction.getConnection(), "SORTBATCHDEFINITION"));
		bind(stmt, definition, sysUserID);
		stmt.executeUpdate();
		return definition.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchDefinition definition, long sysUserID) throws Exception
	{
		bind(stmt, definition, sysUserID);
		// Zero updated rows means the id matches no definition, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, SortBatchDefinition definition, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setInt(i++, definition.getBatchNumber());
		stmt.setString(i++, definition.getDescription());
		stmt.setString(i++, definition.getColor());
		setID(stmt, i++, definition.getDay());
		setID(stmt, i++, definition.getPlant());
		// Flags are written as "Y" or "N", and loadInfo treats anything but "Y" as false.
		stmt.setString(i++, definition.isByPasssorting() ? "Y" : "N");
		stmt.setString(i++, definition.isSharedBufferRail() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, definition.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// Null links and ids of 0 or less are stored as NULL, which loadInfo reads back as 0 and
		// so as a null link.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchDefinition definition) throws Exception
	{
		stmt.setLong(1, definition.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			definition.setBatchNumber(rs.getInt(i++));
			definition.setDescription(rs.getString(i++));
			definition.setColor(rs.getString(i++));
			// getLong gives 0 for a NULL column, and the > 0 test turns that into no day; the Day
			// and Plant objects carry only their id.
			long dayID = rs.getLong(i++);
			definition.setDay(dayID > 0 ? new Day(dayID) : null);
			long plantID = rs.getLong(i++);
			definition.setPlant(plantID > 0 ? new Plant(plantID) : null);
			definition.setByPasssorting("Y".equals(rs.getString(i++)));
			definition.setSharedBufferRail("Y".equals(rs.getString(i++)));
			definition.setSystemUserID(rs.getLong(i++));
			definition.setTimestamp(rs.getTimestamp(i));
		}
	}
}
