/*
 * Reads and writes the buffer positions of unique items in UNIQUEITEMBUFFERINFO and finds the
 * entry for a given unique item. The ten data columns in COLUMNS are bound by bind and read by
 * read. Both take a start index because the ID sits first in CREATE and in the lookup query, last
 * in STORE, and is absent from LOAD. Optional product, size and related customer IDs are written
 * as NULL when not positive and read back as 0.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Where unique items wait in the UHF buffer of a plant (UNIQUEITEMBUFFERINFO). */
@Repository
public class PDUniqueItemBufferInfo extends PersistenceDelegate<UniqueItemBufferInfo> implements IPDUniqueItemBufferInfo
{
	private static final String COLUMNS = "UNIQUEITEM_ID, PLANT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, RELATEDCUSTOMER_LINK_ID, "
			+ "BUFFERCODE, POSITION, ENTRYTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemBufferInfo()
	{
		// UNIQUEITEMBUFFERINFO_ID plus the ten columns gives eleven placeholders, with the ID
		// first.
		CREATE = "insert into UNIQUEITEMBUFFERINFO (UNIQUEITEMBUFFERINFO_ID, " + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update UNIQUEITEMBUFFERINFO set UNIQUEITEM_ID = ?, PLANT_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, "
				+ "RELATEDCUSTOMER_LINK_ID = ?, BUFFERCODE = ?, POSITION = ?, ENTRYTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where UNIQUEITEMBUFFERINFO_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMBUFFERINFO where UNIQUEITEMBUFFERINFO_ID = ?";
		REMOVE = "delete from UNIQUEITEMBUFFERINFO where UNIQUEITEMBUFFERINFO_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemBufferInfo info, long sysUserID) throws Exception
	{
		// The ID goes into parameter 1 and bind fills parameters 2 to 11; the new ID is returned
		// to the caller.
		long id = getTableNextID("UNIQUEITEMBUFFERINFO");
		stmt.setLong(1, id);
		bind(stmt, 2, info, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemBufferInfo info, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 10 and returns 11, the index of the ID in the where clause.
		int idx = bind(stmt, 1, info, sysUserID);
		stmt.setLong(idx, info.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, UniqueItemBufferInfo info, long sysUserID) throws SQLException
	{
		// The unique item and plant IDs are always bound as values, 0 included; only the three
		// optional references go through setID.
		stmt.setLong(idx++, info.getUniqueItemID());
		stmt.setLong(idx++, info.getPlantID());
		setID(stmt, idx++, info.getProductID());
		setID(stmt, idx++, info.getSizeDefinitionID());
		setID(stmt, idx++, info.getRelatedCustomerID());
		stmt.setString(idx++, info.getBufferCode());
		stmt.setString(idx++, info.getPosition());
		stmt.setTimestamp(idx++, info.getEntryTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The next free index, which is the start index plus ten.
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// For example, a product ID of 0 is written as NULL, and getLong in read gives 0 for it
		// again, so 0 survives the round trip.
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemBufferInfo info) throws Exception
	{
		stmt.setLong(1, info.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects no ID, so the columns start at 1.
			read(rs, 1, info);
		}
	}

	private static void read(ResultSet rs, int idx, UniqueItemBufferInfo info) throws SQLException
	{
		info.setUniqueItemID(rs.getLong(idx++));
		info.setPlantID(rs.getLong(idx++));
		info.setProductID(rs.getLong(idx++));
		info.setSizeDefinitionID(rs.getLong(idx++));
		info.setRelatedCustomerID(rs.getLong(idx++));
		info.setBufferCode(rs.getString(idx++));
		info.setPosition(rs.getString(idx++));
		info.setEntryTimestamp(rs.getTimestamp(idx++));
		info.setSystemUserID(rs.getLong(idx++));
		info.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public UniqueItemBufferInfo findUniqueItemBufferInfoForUniqueItemID(long uniqueItemID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Selects the same columns as LOAD, with the ID added in front so that the new object
			// can be built from it.
			stmt = Transaction.getConnection().prepareStatement(
					"select UNIQUEITEMBUFFERINFO_ID, " + COLUMNS + " from UNIQUEITEMBUFFERINFO where UNIQUEITEM_ID = ?");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// No entry for the unique item gives null; if there are several, only the first row
			// returned is used.
			if ( !rs.next() )
				return null;
			UniqueItemBufferInfo info = new UniqueItemBufferInfo(rs.getLong(1));
			read(rs, 2, info);
			return info;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns instead of throwing.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
