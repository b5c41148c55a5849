/*
 * Moves client delivery notes between the stops of route controls by setting or clearing STOP_ID,
 * ROUTECONTROL_ID and STOPNUMBER. Each public method passes its values to update, which binds them
 * in order with setObject and runs one statement on the current Transaction's connection. Linking
 * goes through packing notes: a note with no stop takes the stop carried by its packing note.
 * Cancel, move and renumber act on every note already on a given stop.
 */
package obvatia.dal.pwb;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The stop of the client delivery notes (CLIENTDELIVERYNOTE): a note goes with its packing note, so
 * it gets the stop, route control and stop number its packing note is delivered with.
 */
@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote
{
	/** the notes of the packing notes delivered with the stop that have no stop yet */
	private static final String LINK_TO_STOP = "update CLIENTDELIVERYNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where nvl(STOP_ID, 0) = 0"
			+ " and PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ?)";

	@Override
	public void updateClientDeliveryNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, long stopID, long routeControlID, int stopNumber,
			long deliveryPointID) throws ServerArchipelException
	{
		// Only the stop, route control and stop number are used; the customer, route, date and
		// delivery point do not narrow the update. stopID is bound twice, once as the new value
		// and once in the packing note subquery.
		update(LINK_TO_STOP, stopID, routeControlID, stopNumber, stopID);
	}

	@Override
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(List<Stop> stops) throws ServerArchipelException
	{
		if ( stops == null )
			return;
		for ( Stop stop : stops)
			update(LINK_TO_STOP, stop.getID(), stop.getRouteControl().getID(), stop.getStopNumber(), stop.getID());
	}

	@Override
	public void updateClientDeliveryNotesForCancelStop(long stopID) throws ServerArchipelException
	{
		update("update CLIENTDELIVERYNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where STOP_ID = ?", stopID);
	}

	@Override
	public void updateClientDeliveryNotesForCancelStop(ArrayList stops) throws ServerArchipelException
	{
		if ( stops == null )
			return;
		for ( Object stop : stops)
			updateClientDeliveryNotesForCancelStop(stop instanceof PersistentObject ? ((PersistentObject) stop).getID() : ((Number) stop).longValue());
	}

	@Override
	public void updateClientDeliveryNotesForMoveStop(long stopID, long newStopID, RouteControl routeControl, int stopNumber, Date drivingDate)
			throws ServerArchipelException
	{
		update("update CLIENTDELIVERYNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where STOP_ID = ?", newStopID,
				routeControl != null ? routeControl.getID() : null, stopNumber, stopID);
	}

	@Override
	public void updateClientDeliveryNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException
	{
		update("update CLIENTDELIVERYNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
	}

	@Override
	public void updateAllCDNsBelongingToPN(Stop stop, long packingNoteID) throws ServerArchipelException
	{
		// Unlike LINK_TO_STOP, this also overwrites notes of the packing note that already sit on
		// another stop.
		update("update CLIENTDELIVERYNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where PACKINGNOTE_ID = ?", stop.getID(),
				stop.getRouteControl() != null ? stop.getRouteControl().getID() : null, stop.getStopNumber(), packingNoteID);
	}

	private static void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			// If the handler returns, the caller gets no sign that the update failed.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
