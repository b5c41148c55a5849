package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The route information of unique items (UNIQUEITEMROUTE, one row an item, keyed by its id): when
 * and on which route, route control and stop the item goes out next, when and how it came in and
 * went out last. The next delivery is the first day after the date on which a route stop of the
 * customer (at the delivery point, else any) is driven, with its route control and the customer's stop on
 * it when the route control exists.
 */
@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> implements IPDUniqueItemRoute
{
	/** how many days ahead a delivery is searched */
	private static final int DAYS_AHEAD = 56;

	private IPDRouteControl pdRouteControl;

	public PDUniqueItemRoute()
	{
		// The nine columns are read by position in loadInfo, so their order here must match the
		// indexes there.
		LOAD = "select PLANNEDOUTDATE, PLANNEDOUTROUTE_ID, PLANNEDOUTROUTECONTROL_ID, PLANNEDOUTSTOP_ID, LASTINDATE, LASTINROUTE_ID, LASTOUTDATE, "
				+ "LASTOUTROUTE_ID, LASTOUTSTOP_ID from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?";
		TABLENAME = "UNIQUEITEMROUTE";
		TABLENAME_ID = "UNIQUEITEM_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemRoute uir) throws Exception
	{
		stmt.setLong(1, uir.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An item without a route row fails with NO_DATA_FOUND as the vendor code instead of
			// loading an empty route.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			long id;
			uir.setPlannedOutDate(rs.getDate(1));
			// getLong gives 0 for a null column, so an id of 0 or below leaves the reference null
			// instead of pointing at row 0.
			uir.setPlannedOutRoute((id = rs.getLong(2)) > 0 ? new Route(id) : null);
			uir.setPlannedOutRouteControl((id = rs.getLong(3)) > 0 ? new RouteControl(id) : null);
			uir.setPlannedOutStop((id = rs.getLong(4)) > 0 ? new Stop(id) : null);
			uir.setLastInDate(rs.getDate(5));
			uir.setLastInRoute((id = rs.getLong(6)) > 0 ? new Route(id) : null);
			uir.setLastOutDate(rs.getDate(7));
			uir.setLastOutRoute((id = rs.getLong(8)) > 0 ? new Route(id) : null);
			uir.setLastOutStop((id = rs.getLong(9)) > 0 ? new Stop(id) : null);
		}
	}

	/**
	 * The next delivery of the customer at the delivery point after the date, in the plant: its
	 * date, route stop and route, the route control of that day and the customer's stop on it (also
	 * as last out stop). Nothing found: a route without any of them.
	 */
	private UniqueItemRoute nextDelivery(long plantID, long customerID, long deliveryPointID, Date date) throws ServerArchipelException
	{
		UniqueItemRoute uir = new UniqueItemRoute();
		// Without a date nothing is searched and the route stays empty.
		if ( date == null )
			return uir;
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// A plant id of 0 or below searches without a plant.
		Plant plant = plantID > 0 ? new Plant(plantID) : null;
		// Counting starts at 1, so the given date itself is never a candidate; day 1 to day 56
		// after it are tried, the first hit wins.
		for ( int day = 1; day <= DAYS_AHEAD; day++ )
		{
			Date candidate = ABSDateUtils.getDatePlusDays(date, day);
			RouteStop rs = procedures.getRouteStopForCustomer(candidate, customerID, deliveryPointID, plant, -1L);
			// a customer may be visited without a stop of the delivery point
			if ( rs == null && deliveryPointID > 0 )
				rs = procedures.getRouteStopForCustomer(candidate, customerID, -1L, plant, -1L);
			// No route stop of the customer on that day: try the next day.
			if ( rs == null )
				continue;
			uir.setPlannedOutDate(candidate);
			uir.setPlannedOutRS(rs);
			uir.setPlannedOutRoute(rs.getRoute());
			// A route stop without a route gives a date and route stop but no route control or
			// stop.
			if ( rs.getRoute() != null )
			{
				RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(rs.getRoute().getID(), candidate);
				uir.setPlannedOutRouteControl(rc);
				if ( rc != null )
				{
					// A delivery point of 0 or below matches every stop of the customer; otherwise
					// stops of that point or of none. The lowest STOP_ID is taken, and a missing
					// stop number becomes 0.
					List<long[]> stops = GarmentJdbc.queryList("select STOP_ID, nvl(STOPNUMBER, 0) from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? "
							+ "and (? <= 0 or DELIVERYPOINT_ID is null or DELIVERYPOINT_ID = ?) order by STOP_ID",
							r -> new long[] { r.getLong(1), r.getLong(2) }, rc.getID(), customerID, deliveryPointID, deliveryPointID);
					if ( !stops.isEmpty() )
					{
						Stop stop = new Stop(stops.get(0)[0]);
						stop.setStopNumber((int) stops.get(0)[1]);
						stop.setRouteControl(rc);
						uir.setPlannedOutStop(stop);
						uir.setLastOutStop(stop);
					}
				}
			}
			// The first day with a route stop ends the search, even when no route control or stop
			// was found for it.
			return uir;
		}
		// No route stop within 56 days gives an empty route.
		return uir;
	}

	@Override
	public UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long plpcID, long distributionPointID, String option, boolean soil) throws ServerArchipelException
	{
		// Only plant, customer, delivery point and date count; clean and soil run the same search.
		return nextDelivery(plantID, customerID, deliveryPointID, date);
	}

	@Override
	public UniqueItemRoute determineDeliveryDateRouteSoil(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long plpcID, long distributionPointID, String option, boolean soil) throws ServerArchipelException
	{
		return nextDelivery(plantID, customerID, deliveryPointID, date);
	}

	/** The next delivery after the pick-up date to the customer and delivery point of the distribution point. */
	@Override
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, Date pickUpDate, long distributionPointID)
			throws ServerArchipelException
	{
		// The customer of the department comes first, else that of the distribution point; no
		// delivery point gives -1, so any stop of the customer can match.
		List<long[]> dip = GarmentJdbc.queryList("select nvl(DE.CUSTOMER_ID, DP.CUSTOMER_ID), nvl(DP.DELIVERYPOINT_ID, -1) from DISTRIBUTIONPOINT DP "
				+ "left outer join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?",
				r -> new long[] { r.getLong(1), r.getLong(2) }, distributionPointID);
		// An unknown distribution point gives an empty route.
		if ( dip.isEmpty() )
			return new UniqueItemRoute();
		return nextDelivery(plantID, dip.get(0)[0], dip.get(0)[1], pickUpDate);
	}

	/**
	 * The items going out on the stop: with a cancelled stop (move false) they lose their planned
	 * delivery; with a moved one they go on the route and stop it moved to, on its date unless
	 * keepDate.
	 */
	@Override
	public void updateUniqueItemsForCancelOrMoveStop(long stopID, boolean move, long destRouteID, long destStopID, Date destDate, boolean keepDate)
			throws ServerArchipelException
	{
		// Cancelling clears all four planned out columns and leaves the last in and out columns as
		// they are. Moving takes the route control from the destination stop, null when that stop
		// has none. keepDate goes in as 'Y' or 'N' so the SQL case can keep the old date.
		if ( !move )
			GarmentJdbc.update("update UNIQUEITEMROUTE set PLANNEDOUTDATE = null, PLANNEDOUTROUTE_ID = null, PLANNEDOUTROUTECONTROL_ID = null, "
					+ "PLANNEDOUTSTOP_ID = null where PLANNEDOUTSTOP_ID = ?", stopID);
		else
			GarmentJdbc.update("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = ?, PLANNEDOUTSTOP_ID = ?, "
					+ "PLANNEDOUTROUTECONTROL_ID = (select S.ROUTECONTROL_ID from STOP S where S.STOP_ID = ?), "
					+ "PLANNEDOUTDATE = case when ? = 'Y' then PLANNEDOUTDATE else ? end where PLANNEDOUTSTOP_ID = ?",
					destRouteID, destStopID, destStopID, keepDate ? "Y" : "N", destDate, stopID);
	}

	@Override
	public void updateUniqueItemsForCancelOrMoveStop(List stopList, boolean move, long destRouteID, long destStopID, Date destDate, boolean keepDate)
			throws ServerArchipelException
	{
		// Elements must be Stop objects or numbers holding stop ids; any other type throws
		// ClassCastException. Each stop is updated on its own.
		for ( Object stop : stopList )
			updateUniqueItemsForCancelOrMoveStop(stop instanceof Stop ? ((Stop) stop).getID() : ((Number) stop).longValue(), move, destRouteID, destStopID,
					destDate, keepDate);
	}

	/**
	 * The items going out on the stop (with a packing note: those scanned on it) go on the route
	 * and stop it moved to, on the date of that stop.
	 */
	@Override
	public void updateUniqueItemsForMoveStop(long stopID, long packingNoteID, long destRouteID, long destStopID, Date destDate) throws ServerArchipelException
	{
		// A packing note of 0 or below moves every item planned on the stop. Otherwise only the
		// items delivery-scanned on that note move. The planned date is always replaced.
		GarmentJdbc.update("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = ?, PLANNEDOUTSTOP_ID = ?, "
				+ "PLANNEDOUTROUTECONTROL_ID = (select S.ROUTECONTROL_ID from STOP S where S.STOP_ID = ?), PLANNEDOUTDATE = ? "
				+ "where PLANNEDOUTSTOP_ID = ? and (? <= 0 or UNIQUEITEM_ID in (select DS.UNIQUEITEM_LINK_ID from DELIVERYSCAN DS where DS.PACKINGNOTE_ID = ?))",
				destRouteID, destStopID, destStopID, destDate, stopID, packingNoteID, packingNoteID);
	}
}
