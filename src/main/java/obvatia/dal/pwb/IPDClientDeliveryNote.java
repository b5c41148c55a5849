package obvatia.dal.pwb;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.exceptions.ServerArchipelException;

/** Links the delivery notes of clients to the stops of route controls. */
public interface IPDClientDeliveryNote
{
	/** Links the customer's notes of the route and driving day to the stop. */
	void updateClientDeliveryNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, long stopID, long routeControlID, int stopNumber,
			long deliveryPointID) throws ServerArchipelException;

	/** As updateClientDeliveryNotesForCustomerRouteDate, for each stop. */
	void batchUpdateClientDeliveryNotesForCustomerRouteDate(List<Stop> stops) throws ServerArchipelException;

	/**
	 * Unlinks the notes of the stop from it, its route control and its number.
	 */
	void updateClientDeliveryNotesForCancelStop(long stopID) throws ServerArchipelException;

	/**
	 * As above for each element, which is a persistent object or a numeric stop id.
	 */
	void updateClientDeliveryNotesForCancelStop(ArrayList stops) throws ServerArchipelException;

	/**
	 * Moves the notes of the stop to the new stop, route control and number.
	 */
	void updateClientDeliveryNotesForMoveStop(long stopID, long newStopID, RouteControl routeControl, int stopNumber, Date drivingDate)
			throws ServerArchipelException;

	/**
	 * Renumbers the notes of the stop.
	 */
	void updateClientDeliveryNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException;

	/** Links the notes of the packing note to the stop. */
	void updateAllCDNsBelongingToPN(Stop stop, long packingNoteID) throws ServerArchipelException;
}
