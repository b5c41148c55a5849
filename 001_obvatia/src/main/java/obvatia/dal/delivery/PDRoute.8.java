package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the route entity.<br>
 * Abstract class PersistenceDelegate offers the common methods, for more
 * info see abstract class.
 *
 * @see obvatia.dal.PersistenceDelegate
 * @see obvatia.bl.delivery.Route
 * @see obvatia.dal.delivery.IPDRoute
 */
@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDNonBusinessDay pdNonBusinessDay;

	/**
	 * @param customerID	the ID of the customer
	 * @param pickUpDate	the date to pick up bags
	 * @param pickUpRoute	the route to pick up bags
	 * @param deliveryPointID
	 * @return	a list with the pick up stop and the return stop
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long customerID, 
			Date pickUpDate, Route pickUpRoute, long deliveryPointID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList(2);
		RouteControl pickUpRouteControl = null, returnRouteControl = null;
		Route returnRoute = null;
		Date returnDate = null;
		RouteStop returnRouteStop = null;
		Stop pickUpStop = null, returnStop = null;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		try {
			con = Transaction.getConnection();
			String sqlStatement;
	
			//1. Retrieves the pick up routeControl
			stmt = null;
			rs = null;
			sqlStatement = "";
			int index = 1;
			if (pickUpDate != null) {
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID,\n                " +
								"R.ROUTE_ID,\n                " +
								"R.ROUTENUMBER,\n                " + 
								"R.DESCRIPTION,\n                " + 
								"S.STOP_ID,\n                " + 
								"S.ROUTESTOP_ID,\n                " + 
								"nvl(RS.RETURNROUTE_ID, \n                " + 
								"(SELECT rs1.returnroute_id\n                   " + 
								"FROM  routestop rs1\n                  " + 
								"WHERE rs1.customer_id = s.customer_link_id\n                  " +
								"and rs1.route_id = r.route_id " + 
								"                 " + 
								"and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " 
								+ "             and rownum <= 1)),\n   " + 
								"            nvl((SELECT RR.ROUTENUMBER\n          " +  
								"            FROM ROUTE RR\n                     " + 
								"WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n       "
								+ "             (SELECT RR.ROUTENUMBER\n       " + 
								"                FROM ROUTE RR, routestop rs1\n" + 
								"                     WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n  " + 
								"                       and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n        " + 
								"                and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n       "
								+ " and rownum <= 1)),\n                nvl" + 
								"((SELECT RR.DESCRIPTION\n                      FROM ROUTE RR" + 
								"\n                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID)," + 
								"\n           " + 
								"         (SELECT RR.Description\n                  " + 
								"     FROM ROUTE RR, routestop rs1\n                   " + 
								"   WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n          " + 
								"              and rs1.customer_id = s.customer_link_id\n     " + 
								"                   and rs1.route_id = r.route_id\n         " + 
								"               and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " + 
								"                   and rownum <= 1)),\n       " + 
								"         nvl((SELECT RR.DRIVINGDAY_ID\n                   " + 
								"         FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n  " + 
								"                  (SELECT RR.Drivingday_Id\n              " + 
								"         FROM ROUTE RR, routestop rs1\n               " + 
								"        WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n     " + 
								"                      and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n    " + 
								"                    and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n "  + 
								"                       and rownum <= 1)),\n    " + 
								"            nvl((SELECT RR.PACKINGDEADLINE\n           " + 
								"           FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n " + 
								"                    (SELECT RR.PACKINGDEADLINE\n          " + 
								"              FROM ROUTE RR, routestop rs1\n              " + 
								"     WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n            " + 
								"          and rs1.customer_id = s.customer_link_id\n     " + 
								"                   and rs1.route_id = r.route_id\n         " + 
								"               and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " + 
								"                   and rownum <= 1)),\n     " + 
								"           nvl((SELECT RR.DELIVERYSCHEME_ID\n            " + 
								"          FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n " + 
								"                    (SELECT RR.DELIVERYSCHEME_ID\n        " + 
								"                FROM ROUTE RR, routestop rs1\n           " + 
								"             WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n     " + 
								"                       and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n    " + 
								"                    and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n " + 
								"                       and rownum <= 1)) \n" + 
								"FROM ROUTECONTROL RC, ROUTE R, STOP S " +
								"LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
								"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
								"AND RC.ROUTE_ID = R.ROUTE_ID " +
								"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?)" +
								"AND S.STATUS <> ? " +
								"AND S.STATUS <> ? " +
								"AND S.STATUS <> ? " +
								"AND S.CUSTOMER_LINK_ID = ? " +
								"AND RC.DRIVINGDATE = ? ";
				// The route filter is optional; its placeholder is last, so the binding at line
				// 162 must stay in step with this condition.
				if (pickUpRoute != null) sqlStatement += " AND R.ROUTE_ID = ? ";
				sqlStatement += "ORDER BY  S.ROUTESTOP_ID ";
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				// Bind order must follow the placeholders: delivery point, the three excluded stop
				// statuses (1, 2 and 4), customer, driving date, then the route only when line 152
				// added its filter.
				stmt.setLong(index++, deliveryPointID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, pickUpDate);
				if (pickUpRoute != null) 
					stmt.setLong(index++, pickUpRoute.getID());
				rs = stmt.executeQuery();
				// Only the first row is used. Rows are ordered by ROUTESTOP_ID, so with several
				// stops on the date the lowest route stop wins.
				if (rs.next()) {
					int i = 1;
					pickUpRouteControl = new RouteControl(rs.getLong(i++));
					pickUpRouteControl.setRoute(new Route(rs.getLong(i++)));
					pickUpRouteControl.getRoute().setRouteNumber(rs.getInt(i++));
					pickUpRouteControl.getRoute().setDescription(rs.getString(i++));
					//pick up stop
					pickUpStop = new Stop(rs.getLong(i++));
					pickUpStop.setRouteControl(pickUpRouteControl);
					long routeStopID= rs.getLong(i++);
					//find out the return route:
					if (!rs.wasNull()) {
						returnRoute = new Route(rs.getLong(i++));
						// wasNull now refers to the return route column, which falls back to
						// another route stop of the same customer, route and delivery point. When
						// both are null, returnDate stays null here.
						if (!rs.wasNull()) {
							returnRoute.setRouteNumber(rs.getInt(i++));
							returnRoute.setDescription(rs.getString(i++));
							returnRoute.setDrivingDay(new Day(rs.getLong(i++)));
							returnRoute.setPackingDeadLine(rs.getTime(i++));
							returnRoute.setDeliveryScheme(new DeliveryScheme(rs.getLong(i++)));
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRoute.getDrivingDay().getID());					
							Date today = new Date(System.currentTimeMillis());

							// The search starts from today rather than from the pick up date, so
							// the return date is the next scheme date for the return route's
							// driving day after today.
							returnDate = getNextDateforRoute(customerID, dayNo,	routeStopID, today);
						}
					}else{   //retrieve next date
						try {
							// Without a route stop, the return date is the first delivery date at
							// least two days after pick up.
							returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
					}
				} else {
					// No pick up stop exists on that date, so the same two-day rule is applied to
					// the requested pick up date.
					returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
				}
			} else {
				// Without a pick up date, the search starts from tomorrow.
				returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), 1), customerID, 0L, 0, true, 0L, false);
			}
			
			if (returnRouteStop == null) {
				// The return route stop is looked up for the computed date and the plant of the
				// current business unit.
				returnRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(returnDate, customerID, deliveryPointID,
					getSession().getCurrentBusinessUnit().getPlant(), 0L);
			}


			//2. Retrieve info return date
			if (returnRouteStop != null) {
				returnStop = new Stop();
				returnStop.setRouteControl(new RouteControl());
				returnStop.getRouteControl().setDrivingDate(returnDate);
				returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID, RC.DRIVINGDATE, " +
								"R.DRIVINGDAY_ID, R.DELIVERYSCHEME_ID, R.COLOR, R.TEXTCOLOR, R.DESCRIPTION, " +
								"R.PACKINGDEADLINE, S.STOP_ID, S.STATUS, S.MOVEDTOSTOP_ID " +
								"FROM ROUTECONTROL RC, ROUTE R, STOP S " +
								"LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
								"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
								"AND RC.ROUTE_ID = R.ROUTE_ID " +
								"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?) " +
								"AND S.CUSTOMER_LINK_ID = ? " +
								"AND R.ROUTE_ID = ?  " +
								"AND RC.ORIGINALDRIVINGDATE = ? " +
								"ORDER BY S.STATUS ";
				// The pick up result set and statement are closed before the variables are reused
				// for the return query.
				DbUtils.close(rs ,stmt);
				// search routecontrol and stop for route and customer
				
				stmt = con.prepareStatement(sqlStatement);
				boolean dateFound = false;
				int i = 0;
				// At most 14 lookups. Only a stop with status 1 moves the date forward and
				// repeats; any other outcome ends the loop. So a run of status-1 stops can push
				// the date about 14 scheduled dates ahead before the search gives up.
				while (!dateFound && i < 14) {
					++i;
					// The same prepared statement is executed again, so the previous result set is
					// closed first.
					DbUtils.close(rs);
					index = 1;
					stmt.setLong(index++, deliveryPointID);
					stmt.setLong(index++, customerID);
					stmt.setLong(index++, returnRouteStop.getRoute().getID());
					// The match is on ORIGINALDRIVINGDATE, so a route control whose date was
					// shifted is still found; its actual driving date is read at line 245.
					stmt.setDate(index++, returnDate);
					rs = stmt.executeQuery();
					if (rs.next()) {
						index = 1;
						returnRouteControl = new RouteControl(rs.getLong(index++));
						returnDate = rs.getDate(index++);
						returnRouteControl.setDrivingDate(returnDate);
						returnRouteStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
						returnRouteStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
						returnRouteStop.getRoute().setColor(rs.getString(index++));
						returnRouteStop.getRoute().setTextColor(rs.getInt(index++));
						returnRouteStop.getRoute().setDescription(rs.getString(index++));
						returnRouteStop.getRoute().setPackingDeadLine(rs.getTime(index++));
						
						long stopID = rs.getLong(index++);
						returnStop = new Stop(stopID);
						returnStop.setRouteControl(returnRouteControl);
						returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
						returnStop.setCustomer(new Customer(customerID));
						returnStop.setStopNumber(0);
						int status = rs.getInt(index++);
						returnStop.setStatus(status);
						// Status 1 means this date cannot be used. The next date for the return
						// route is computed and a placeholder stop without an ID is kept in case
						// the loop ends here.
						if ( status == 1) {
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRouteStop.getRoute().getDrivingDay().getID());					
							returnDate = getNextDateforRoute(customerID, dayNo, returnRouteStop.getID(), returnDate);
							returnStop = new Stop();
							returnStop.setRouteControl(new RouteControl());
							returnStop.getRouteControl().setDrivingDate(returnDate);
							returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
							returnStop.getRouteControl().setDrivingDate(returnDate);
						} else if ( status == 2) {
							// the stop was moved: take the stop it was moved to
							stopID = rs.getLong(index++);
							returnStop = getStopInfo(stopID);
							dateFound = true;
						} else {
							// Every other status is reported as 0 to the caller.
							returnStop.setStatus(0);
							dateFound = true;
						}
					} else {
						// No stop exists yet for this date, so the placeholder stop built with the
						// computed date is returned.
						dateFound = true;
					}
				}
			}
			
			// Position 0 is always the pick up stop and position 1 the return stop; either may be
			// null.
			al.add(0, pickUpStop);
			al.add(1, returnStop);
		} catch (Exception e) {
			// Errors are passed to the handler instead of being thrown. If the failure happens
			// before the adds, the caller gets an empty list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
			
	
	/**
	 * Loads a stop with its route control and route. Returns null when no stop has that ID or the
	 * query fails.
	 */
	private Stop getStopInfo(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop = null;
		RouteControl rc;
		try {
			String sqlStatement = "SELECT A.ROUTECONTROL_ID, B.ROUTE_ID, B.ROUTENUMBER, B.DESCRIPTION, "
				+ "B.PACKINGDEADLINE, A.DRIVINGDATE, C.STOPNUMBER, C.STATUS, B.COLOR, B.TEXTCOLOR, "
				+ "B.DESCRIPTION "
				+ "FROM ROUTECONTROL A, ROUTE B, STOP C "
				+ "WHERE A.ROUTECONTROL_ID = C.ROUTECONTROL_ID AND A.ROUTE_ID = B.ROUTE_ID AND C.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = 1;
				rc = new RouteControl(rs.getLong(i++));
				rc.setRoute(new Route(rs.getLong(i++)));
				rc.getRoute().setRouteNumber(rs.getInt(i++));
				rc.getRoute().setDescription(rs.getString(i++));
				rc.getRoute().setPackingDeadLine(rs.getTime(i++));
				rc.setDrivingDate(rs.getDate(i++));
				stop = new Stop(stopID);
				stop.setStopNumber(rs.getInt(i++));
				stop.setStatus(rs.getInt(i++));
				stop.setRouteControl(rc);
				rc.getRoute().setColor(rs.getString(i++));
				rc.getRoute().setTextColor(rs.getInt(i++));
				// DESCRIPTION is selected twice, so this sets the same value as line 316.
				rc.getRoute().setDescription(rs.getString(i++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stop;
	}

	
	/**
	 * Searches the next delivery date based on a customer and a driving day
	 * 
	 * @param customerID	ID of the customer
	 * @param dayNo			the Java day of week of the driving day
	 * @param routeStopID	RouteStopID to search other deliveryschemes (return route)
	 * @param startDate		the date after which to search
	 * @return				the next delivery date based on the customer delivery scheme
	 * @throws ServerArchipelException 
	 */
	private Date getNextDateforRoute(long customerID, int dayNo, long routeStopID, Date startDate) throws ServerArchipelException {
		boolean dateFound = false;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		int ii = 0;
		// Default result when no scheme yields a date: one week after the start date.
		Date returnDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
		
		try {
			//search first week (must take into account deliveryscheme)
			ArrayList deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemeForCustomerAndRoute(customerID, routeStopID);
			Iterator dsIt = deliverySchemes.iterator();
			// Non-business dates are loaded once for the start date's week-year and checked for
			// every candidate.
			ArrayList nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSDateUtils.getYearNumberOfWeek(startDate), startDate);
			//search in the deliveryschemes
			while (dsIt.hasNext() && !dateFound) {
				DeliveryScheme ds = (DeliveryScheme) dsIt.next();
				
				//search in the days of the driving week
				while (!dateFound && ii < 7) {
					++ii;
					returnDate = ABSDateUtils.getDatePlusDays(startDate, ii);
					int year = ABSDateUtils.getYearNumberOfWeek(returnDate);
					int week = ABSDateUtils.getWeekNumber(returnDate);
					//Code for delivery week
					if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
						Calendar cal = ABSCalendar.getInstance();
						// The candidate is the route's driving day in the week of the current day.
						// For a Wednesday start with a Monday route, the first delivery week found
						// gives the Monday of that week.
						cal.set(java.util.Calendar.YEAR, year);
						cal.set(java.util.Calendar.WEEK_OF_YEAR, week);
						cal.set(java.util.Calendar.DAY_OF_WEEK, dayNo);
						//Don't took a date from the same RouteControl
						if (ABSDateUtils.compareSQLDates(cal.getTime(), startDate)>0){
							returnDate = new Date(cal.getTime().getTime());
							int j=1;
							while (!dateFound && j<5){
								// a non-business day moves the date to the next delivery date
								if (nonBusinessDaysForCustomer != null && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, returnDate)) {
									// A non-business candidate is not skipped locally; the general
									// delivery-date search from that date decides the result.
									return deliverySchemeProcedures.getNextDeliveryDate(returnDate, customerID, 0L, 0, true, 0L, false);
								}
								dateFound = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return returnDate;
	}

	@Override
	public Stop getNextDateFromMovedOutStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID) throws ServerArchipelException {
		Stop stop = null;
		// -1 and -2 are special delivery point values. Only a real delivery point is tried first.
		// For example, 5 queries point 5, then -1 if nothing is found, then -2.
		boolean dpID = deliveryPointID != -1 && deliveryPointID != -2;
		if (dpID)
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, deliveryPointID);
		if (deliveryPointID == -1 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -1L);
		if (deliveryPointID == -2 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -2L);
		return stop;
	}
	
	@Override
	public Stop getNextDateFromMovedInStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID) throws ServerArchipelException {
		// Status 3 selects stops that were moved in; the fallback order is the same as for
		// moved-out stops.
		return getNextDateFromMovedInOrManualStops(date, nextDeliveryDate, customerID, deliveryPointID, 3);
	}
	
	@Override
	public Stop getNextDateFromMovedInOrManualStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID, int stopStatus) throws ServerArchipelException {
		Stop stop = null;
		// Same fallback as getNextDateFromMovedOutStops, but the stop status comes from the
		// caller.
		boolean dpID = deliveryPointID != -1 && deliveryPointID != -2;
		if (dpID)
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, deliveryPointID);
		if (deliveryPointID == -1 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -1L);
		if (deliveryPointID == -2 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -2L);
		return stop;
	}

}
