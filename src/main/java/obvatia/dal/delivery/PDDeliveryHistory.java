/*
 * Moves the delivery history of a route stop to a new date. It collects the stop's packing notes
 * that have history rows and sets DELIVERYDATE on all their rows in one batch. Those packing note
 * ids are returned in ascending order.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The delivery history (table DELIVERYHISTORY): the amounts delivered per packing note, product and date. */
@Repository
public class PDDeliveryHistory implements IPDDeliveryHistory
{
	@Override
	public ArrayList<Long> updateDeliveryHistoryForRouteStop(long stopID, Date destDate) throws ServerArchipelException
	{
		ArrayList<Long> packingNoteIDs = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select distinct PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.STOP_ID = ? "
					+ "and exists (select 1 from DELIVERYHISTORY DH where DH.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) order by PN.PACKINGNOTE_ID");
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				packingNoteIDs.add(rs.getLong(1));
			// The first statement is closed before the variable is reused. rs is cleared so the
			// finally block does not receive the result set already closed here.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = Transaction.getConnection().prepareStatement("update DELIVERYHISTORY set DELIVERYDATE = ? where PACKINGNOTE_ID = ?");
			for ( Long packingNoteID : packingNoteIDs )
			{
				stmt.setDate(1, destDate);
				stmt.setLong(2, packingNoteID);
				stmt.addBatch();
			}
			// A batch with nothing added is not executed; with no packing notes the empty list is
			// returned.
			if ( !packingNoteIDs.isEmpty() )
				stmt.executeBatch();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return packingNoteIDs;
	}
}
