/*
 * Maps the default stock room and the fixed flag of one business unit to rows of
 * STOCKROOMSPERREASONCODE. The constructor sets no CREATE statement and the class overrides no
 * create, so this code only loads, updates and deletes rows. The update leaves the reason code of
 * the row untouched.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The default stock room of a reason code per business unit (STOCKROOMSPERREASONCODE), fixed or
 * not; the reason code is set on the row outside this object.
 */
@Repository
public class PDStockroomsPerReasonCode extends PersistenceDelegate<StockroomsPerReasonCode> implements IPDStockroomsPerReasonCode
{
	public PDStockroomsPerReasonCode()
	{
		LOAD = "select STOCKROOMSPERREASONCODE_ID, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSPERREASONCODE "
				+ "where STOCKROOMSPERREASONCODE_ID = ?";
		// Six parameters: the default stock room, the flag, the business unit, the user, the time
		// and then the id.
		STORE = "update STOCKROOMSPERREASONCODE set DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOCKROOMSPERREASONCODE_ID = ?";
		REMOVE = "delete from STOCKROOMSPERREASONCODE where STOCKROOMSPERREASONCODE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSPERREASONCODE where STOCKROOMSPERREASONCODE_ID = ? for update";
		TABLENAME = "STOCKROOMSPERREASONCODE";
		TABLENAME_ID = "STOCKROOMSPERREASONCODE_ID";
	}

	@Override
	public void store(PreparedStatement stmt, StockroomsPerReasonCode po, long sysUserID) throws Exception
	{
		// A stock room that is null or has an id of 0 or less is written as NULL, the same rule as
		// the setID helpers in the other delegates.
		if ( po.getDefaultStockRoom() != null && po.getDefaultStockRoom().getID() > 0 )
			stmt.setLong(1, po.getDefaultStockRoom().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		// The fixed flag is stored as "Y" or "N", and loadInfo treats anything other than "Y" as
		// false.
		stmt.setString(2, po.isFixedStockRoom() ? "Y" : "N");
		if ( po.getBusinessUnit() != null && po.getBusinessUnit().getID() > 0 )
			stmt.setLong(3, po.getBusinessUnit().getID());
		else
			stmt.setNull(3, Types.NUMERIC);
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, po.getID());
		// No row with this id raises NO_DATA_FOUND as the vendor code of the SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockroomsPerReasonCode po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			long id;
			// The columns are read in select order; a NULL link reads as 0 and becomes null.
			po.setID(rs.getLong(1));
			po.setDefaultStockRoom((id = rs.getLong(2)) > 0 ? new StockRoom(id) : null);
			po.setFixedStockRoom("Y".equals(rs.getString(3)));
			po.setBusinessUnit((id = rs.getLong(4)) > 0 ? new BusinessUnit(id) : null);
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}
}
