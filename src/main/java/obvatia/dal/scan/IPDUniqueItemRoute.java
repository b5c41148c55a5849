/*
 * Extends the generic persistence contract for UniqueItemRoute with lookups that determine route
 * and delivery date data for a plant, customer, delivery point, department, merchandise type, date
 * and distribution point, and with updates that move unique items when stops are cancelled or
 * moved.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.List;

import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the route information (delivery dates) of unique items. */
public interface IPDUniqueItemRoute extends IPersistenceDelegate<UniqueItemRoute>
{
	/**
	 * The clean and soil variants below take identical parameter lists, including a String option
	 * and a soil switch, so only the method name tells them apart at the call site.
	 */
	UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date,
			long plpcID, long distributionPointID, String option, boolean soil) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteSoil(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date date,
			long plpcID, long distributionPointID, String option, boolean soil) throws ServerArchipelException;

	UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, Date pickUpDate, long distributionPointID) throws ServerArchipelException;

	/**
	 * Two overloads: one acts on a single stop id, the other on a raw List of stops; both take the
	 * move switch, the destination route, stop and date, and keepDate.
	 */
	void updateUniqueItemsForCancelOrMoveStop(long stopID, boolean move, long destRouteID, long destStopID, Date destDate, boolean keepDate) throws ServerArchipelException;

	void updateUniqueItemsForCancelOrMoveStop(List stopList, boolean move, long destRouteID, long destStopID, Date destDate, boolean keepDate) throws ServerArchipelException;

	/**
	 * Unlike the cancel-or-move calls, this takes a packing note id and has no move or keepDate
	 * switch.
	 */
	void updateUniqueItemsForMoveStop(long stopID, long packingNoteID, long destRouteID, long destStopID, Date destDate) throws ServerArchipelException;
}
