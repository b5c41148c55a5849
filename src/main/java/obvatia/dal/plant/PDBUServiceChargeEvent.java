/*
 * Finds the charge row of a business unit for an event type and loads it. getBUServiceCharge looks
 * up the row id, then loadInfo(event) fills the repair type, system user and timestamp through the
 * LOAD statement from the constructor. A NULL repair type column becomes a null variable service.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The variable service (a repair type) a business unit charges for an event type, such as an item
 * going out of circulation (BUSERVICECHARGEEVENT).
 */
@Repository
public class PDBUServiceChargeEvent extends PersistenceDelegate<BUServiceChargeEvent> implements IPDBUServiceChargeEvent
{
	public PDBUServiceChargeEvent()
	{
		LOAD = "select REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from BUSERVICECHARGEEVENT where BUSERVICECHARGEEVENT_ID = ?";
		TABLENAME = "BUSERVICECHARGEEVENT";
		TABLENAME_ID = "BUSERVICECHARGEEVENT_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BUServiceChargeEvent po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// getLong returns 0 for SQL NULL, so wasNull is checked right after the read to tell
			// "no repair type" apart from a real id.
			long repairTypeID = rs.getLong(1);
			po.setVariableService(rs.wasNull() ? null : new RepairType(repairTypeID));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The service the business unit charges for the event type; null when it charges none. */
	@Override
	public BUServiceChargeEvent getBUServiceCharge(long businessUnitID, long eventType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordering by id fixes the choice when several rows match the unit and event type: the
			// lowest id is used.
			stmt = Transaction.getConnection().prepareStatement("select BUSERVICECHARGEEVENT_ID from BUSERVICECHARGEEVENT where BUSINESSUNIT_ID = ? and EVENTTYPE = ?"
					+ " order by BUSERVICECHARGEEVENT_ID");
			stmt.setLong(1, businessUnitID);
			stmt.setLong(2, eventType);
			rs = stmt.executeQuery();
			// No row means the unit charges nothing for this event type.
			if ( !rs.next() )
				return null;
			BUServiceChargeEvent event = new BUServiceChargeEvent(rs.getLong(1));
			loadInfo(event);
			return event;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
