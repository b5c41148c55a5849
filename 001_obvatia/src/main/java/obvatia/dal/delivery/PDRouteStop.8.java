package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for route stops: removal and storage hooks, lookups of stops by
 * customer, plant, sort batch and day, and loading of delivery point opening
 * hours.
 */
@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements
		IPDRouteStop {

	private DeliveryService deliveryService;

	private BillingService billingService;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Removal by id has no parent, so 0 is passed as parent.
		actionsBeforeRemove(0, new RouteStop(id));
	}

	/**
	 * Disconnect and delete related information: if route stops is used in
	 * sortbatch definitions then first all the usages should be removed ==> ask
	 * user if it ok to continue
	 * 
	 * @param parent
	 * @param po
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemove(long parent, RouteStop po) throws ServerArchipelException {
		RouteStop rs = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// detach stops from this route stop
		try {
			// Stops referencing this route stop are detached before the removal goes on. A failure
			// here is handled and the remaining checks still run.
			String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rs.getID());
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}

		// The route stop and its route are loaded because the sort batch check below works on the
		// stored state.
		loadInfo(rs);
		
		this.genericLoadInfo(rs.getRoute());

		// The sort batch usage check applies only when either sorting module is active. Without
		// them, removal needs no confirmation.
		boolean useSystemSorting = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);

		// only check to remove we use the system!
		if (useSystemSorting) {
			this.deliveryService.checkCanChangeRouteStopSortBatch (rs, getResourceBundle().getString("msgDeleteNotPossibble"));
		}
	}

	@Override
	public ArrayList getRouteStopsForCustomerAndPlant(long customerID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList routeStops = new ArrayList();

		try {
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? AND ROUTE.PLANT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Unlike the other lookups here, a failure yields null rather than a partial list, so
			// callers must check for null.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeStops;
	}

	/**
	 * The sortbatch contents can be determined based on a defined sortbatch or
	 * based on an established sortbatch
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SortBatchDefinitionContentDTO> al = new ArrayList<SortBatchDefinitionContentDTO>(100);
		boolean hasKLHCUSTOM = 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM);
		try {

			con = Transaction.getConnection();
		
			
			String sqlStatement = 
				"select RS.ROUTESTOP_ID,\n" +
						"       RS.STOPNUMBER,\n" +
						"       C.CUSTOMER_ID,\n" +
						"       C.CUSTOMERNUMBER,\n" +
						"       C.NAME,\n" +
						"       C.VISITADDRESS_ID,\n" +
						"       RS.DELIVERYPOINT_ID,\n" +
						"       RS.ROUTE_ID,\n" +
						"       R.ROUTENUMBER,\n" +
						"       R.DESCRIPTION,\n" +
						"       RS.DATEACTIVE,\n" +
						"       RS.DATEINACTIVE\n" +
						(hasKLHCUSTOM ? 
							"       ,SBDD.SORTBATCHDEFINITIONDETAIL_ID\n"+
							"       ,SBDD.SEQUENCENUMBER\n"
						: "") +
										       "  from ROUTESTOP RS, ROUTE R, CUSTOMER C" +
										       (hasKLHCUSTOM ? ", SORTBATCHDEFINITIONDETAIL SBDD\n" : "" ) +
											       " where (RS.SPECIFICSORTBATCHDEFINITION_ID = ?\n" +
											       " or (R.SORTBATCHDEFINITION_ID = ? and\n" +
											       "       RS.SPECIFICSORTBATCHDEFINITION_ID is null) )\n" +
											       "   and RS.ROUTE_ID = R.ROUTE_ID\n" +
											       "   and RS.CUSTOMER_ID = C.CUSTOMER_ID\n" +
											       (hasKLHCUSTOM ? 
													 "and SBDD.SORTBATCHDEFINITION_ID = ?\n" +
													 "   and SBDD.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
													 " order by SBDD.SEQUENCENUMBER" : "" );				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Parameter order follows the SQL text. The first two bind the specific sort batch
			// definition and the route's definition. The third exists only when KLHCUSTOM adds the
			// SORTBATCHDEFINITIONDETAIL filter, so it must stay inside this branch.
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx, batchID);
			if (hasKLHCUSTOM) {
				idx++;
				stmt.setLong(idx, batchID);
			}
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			while (rs.next()) {
				// Column reading is positional, so idx restarts at 1 for each row. Every branch
				// below must advance idx by exactly the number of columns it would have read, or
				// all later fields shift.
				idx=1;

				SortBatchDefinitionContentDTO sortBatchDefinitionContent = new SortBatchDefinitionContentDTO();

				sortBatchDefinitionContent.setRouteStopID(rs.getLong(idx++));
				sortBatchDefinitionContent.setStopNumber(rs.getInt(idx++));

				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setCustomerID(customerID);
					sortBatchDefinitionContent.setCustomerNumber(rs.getLong(idx++));
					sortBatchDefinitionContent.setCustomerName(rs.getString(idx++));

					Address visitadr = new Address(rs.getLong(idx++));
					this.genericLoadInfo(visitadr);
					sortBatchDefinitionContent.setVisitAddress(visitadr);
				} else {
					// Skips CUSTOMERNUMBER, NAME and VISITADDRESS_ID when CUSTOMER_ID is null,
					// keeping idx aligned with DELIVERYPOINT_ID.
					idx += 3;
				}

				DeliveryPoint deliveryPoint = null;
				long delivPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliveryPoint = new DeliveryPoint(delivPointID);
					genericLoadInfo(deliveryPoint);
				}
				sortBatchDefinitionContent.setDeliveryPoint(deliveryPoint);

				
				long routeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setRouteID(routeID);
					sortBatchDefinitionContent.setRouteNumber(rs.getInt(idx++));
					sortBatchDefinitionContent.setRouteDescription(rs.getString(idx++));
				} else {
					// Skips ROUTENUMBER and DESCRIPTION when ROUTE_ID is null, so idx lands on
					// DATEACTIVE.
					idx+=2;
				}

				sortBatchDefinitionContent.setRouteStopDateActive(rs.getDate(idx++));

				sortBatchDefinitionContent.setRouteStopDateInactive(rs.getDate(idx++));

				
				// These two columns come last in the select list and are present only with
				// KLHCUSTOM. Rows then arrive ordered by SEQUENCENUMBER; without the module no
				// order is requested.
				if (hasKLHCUSTOM) {
					sortBatchDefinitionContent.setSortBatchDefinitionDetailID(rs.getLong(idx++));
					sortBatchDefinitionContent.setSequenceNumber(rs.getShort(idx));
				}
				al.add(sortBatchDefinitionContent);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the rows read so far are returned instead of an empty list or null.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			// The first branch counts the SORTBATCHCONTENTS rows at expectation level 2 per route
			// stop and customer. The second branch returns the remaining route stop and customer
			// pairs with a count of 0, but only when they have no level-2 row in the same batch,
			// so no pair appears twice. The result is ordered by route id, route number and stop
			// number, which are columns 3, 4 and 5.
			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, "
					+ "C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
					+ "\tFROM SORTBATCHCONTENTS "
					+ "SC, CUSTOMER C , ROUTE R, ROUTESTOP RS "
					+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 "
					+ "AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ "AND RS.ROUTE_ID = R.ROUTE_ID "
					+ "AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  "
					+ "AND SC.SORTBATCH_ID  = ?  "
					+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  "
					+ "UNION   "
					+ "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,"
					+ "C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
					+ "from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
					+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  "
					+ "AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ "AND RS.ROUTE_ID = R.ROUTE_ID  "
					+ "AND SC.SORTBATCH_ID  = ?  "
					+ "AND (NOT EXISTS( "
					+ "SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID FROM SORTBATCHCONTENTS S1 WHERE     "
					+ "S1.EXPECTATIONLEVEL = 2 AND "
					+ "SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND     SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID ) ) "
					+ "  GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER,"
					+ " C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  ORDER BY 3, 4, 5 ";

			stmt = con.prepareStatement(sqlStatement);

			// The batch id is bound once for each half of the UNION.
			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);

			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity. The list still grows with the actual
			// row count.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				RouteStop routestop = new RouteStop(rs.getLong(1));

				Route route = null;

				// getLong returns 0 for a SQL NULL, so a route id of 0 is treated as no route.
				if (rs.getLong(3) != 0) {
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));
				}

				routestop.setRoute(route);

				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;

				// The customer is built only when the route id is non-zero, using the same test as
				// the route above.
				if (rs.getLong(3) != 0) {
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));
					Address visitadr = new Address(rs.getLong(8));
					this.genericLoadInfo(visitadr);
					cust.setVisitAddress(visitadr);
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;

				if (rs.getLong(10) != 0) {
					delpnt = new DeliveryPoint(rs.getLong(10));
					genericLoadInfo(delpnt);
				}

				routestop.setDeliveryPoint(delpnt);

				// Column 11 holds the level-2 count from the first UNION branch, or 0 from the
				// second.
				routestop.setSortBatchInscanned(rs.getLong(11));

				al.add(routestop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	protected void actionsBeforeStore(RouteStop po) throws ServerArchipelException {
		// The old route stop carries only the ID of po plus the new route. loadInfo fills it with
		// the stored values, which are compared against the incoming values below.
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = po;
		Route route = newRouteStop.getRoute();
		oldRouteStop.setRoute(route);
		
		this.loadInfo(oldRouteStop);
		this.genericLoadInfo(route);
		
		boolean useSystemSorting = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);

		// only check when we use the system!
		if (useSystemSorting) {
			// The check runs before the move, so a refused change stops the store before any sort
			// batch contents are moved.
			this.deliveryService.checkCanChangeRouteStopSortBatch (oldRouteStop, getResourceBundle().getString("msgChangeSDNotPossibble"));
			//change SD for all router stops matching with old routestop !!
			this.deliveryService.moveSortBatchContents(oldRouteStop, newRouteStop, false); 
		}
		
		try {
			
			// The old route stop and route are loaded again before the date comparisons that
			// follow.
			this.loadInfo(oldRouteStop);
			this.genericLoadInfo(route);
			
			// active period starts earlier: add route stops for the extra days
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0) {
				addRouteStops(newRouteStop, newRouteStop.getActiveDate(), oldRouteStop
						.getActiveDate());
			}

			// active period ends later: add route stops for the extra days
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop
					.getInactiveDate()) > 0) {
				addRouteStops(newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop
						.getInactiveDate());
			}
			
			// remove stops that are not in the new interval anymore
			ArrayList stops = null;
			Stop stop = null;

			// new startdate
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					rs.setInactiveDate(null);
					// restrict the lookup to the customer of the route stop
					rs.setCustomer(newRouteStop.getCustomer());
					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					// A failed lookup is only logged. stops then keeps its previous value or null,
					// and cancellation is skipped when it is null.
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				if (stops != null) {
					for (Iterator it = stops.iterator(); it.hasNext();) {
						stop = (Stop) it.next();
						billingService.cancelStop(stop.getID(), true);
					}
				}
			}

			// new enddate
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0) {
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					rs.setActiveDate(null);

					// restrict the lookup to the customer of the route stop
					rs.setCustomer(newRouteStop.getCustomer());
					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				if (stops != null) {
					for (Iterator it = stops.iterator(); it.hasNext();) {
						stop = (Stop) it.next();
						billingService.cancelStop(stop.getID(), true);
					}
				}
			}
			
			// look for standarddeliveries that are not needed anymore and end
			// them
			if (newRouteStop.getCustomer().isAllowAutomaticSales()) {
				endStandardDeliveries(newRouteStop);
			}
		} catch (Exception ex) {
			// Any failure while adjusting stops is logged only, so the store itself continues.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
	}

	@Override
	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			con = Transaction.getConnection();

			// A route stop matches when dateactive <= drivingDate < dateinactive, compared on
			// truncated dates. Grouping per route returns one row per route with its lowest stop
			// number.
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) from routestop rs, route r "
					+ "where rs.route_id = r.route_id "
					+ "      and rs.customer_id = ? "
					+
					// a route stop without delivery point matches any
					// delivery point
					"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) "
					+ "     and r.drivingday_id = ? "
					+ "      and r.plant_id = ? "
					+ "      and trunc(rs.dateactive) <= ?\n"
					+ "       and trunc(rs.dateinactive) > ?"
					+ " GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, deliveryPointID);
			stmt.setLong(3, dayID);
			stmt.setLong(4, plantID);
			// The same driving date binds both bounds of the active period.
			stmt.setDate(5, drivingDate);
			stmt.setDate(6, drivingDate);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			RouteStop rst = new RouteStop();
			Route route = new Route();

			while (rs.next()) {
				// The RouteStop is created with the route id from column 1, since the query
				// returns no route stop id.
				rst = new RouteStop(rs.getLong(1));
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				al.add(rst);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getFutureStops(RouteStop routeStop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select rs.routestop_id from routestop rs, route r\n"
					+ "where rs.customer_id = ?\n"
					+ "and rs.deliverypoint_id = ?\n"
					+ "and rs.route_id = r.route_id\n"
					+ "and r.drivingday_id = ?\n"
					+ "and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStop.getCustomer().getID());
			stmt.setLong(2, routeStop.getDeliveryPoint().getID());
			stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
			stmt.setDate(4, routeStop.getInactiveDate());
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				al.add(new RouteStop(rs.getLong(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public DeliveryPoint getBussHrsPerStop(Stop stop) throws ServerArchipelException {
		// -1 is only used as the customer id when no stop is given.
		return getBussHrsPerStop(stop, -1);
	}

	@Override
	public DeliveryPoint getBussHrsPerStop(Stop stop, long customerId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		DeliveryPoint dp = null;

		try {
			con = Transaction.getConnection();

			// Without a delivery point on the route stop, the customer's first delivery point by
			// code is used. If a stop is given its customer is used; otherwise customerId is used.
			if (stop == null || stop.getRouteStop() == null || stop.getRouteStop().getDeliveryPoint() == null) {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp "
								+ "where dp.customer_id = ? order by dp.code ");

				// without a stop the given customer id is used
				if (stop != null) {
					stmt.setLong(1, stop.getCustomer().getID());
				} else {
					stmt.setLong(1, customerId);
				}

				rs = stmt.executeQuery();
				if (rs.next()) {
					dp = new DeliveryPoint(rs.getLong(1));
				}
			} else {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp "
								+ "where dp.deliverypoint_id = ? ");
				stmt.setLong(1, stop.getDeliveryPoint().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					// The delivery point id comes from the stop, not from the row; the row only
					// supplies the break times below.
					dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
				}
			}

			if (dp == null) {
				return null;
			}

			// rs is still positioned on the row found above, so the break times are read before it
			// is closed.
			dp.setBreakStartTime(rs.getTime(2));
			dp.setBreakEndTime(rs.getTime(3));

			// The first statement is closed before the variables are reused, so the finally block
			// closes only the second.
			DbUtils.close(rs, stmt);

			stmt = con
					.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n "
							+ "            from deliverypoint dp, deliverypointopeninghour dph, day d \n "
							+ "            where dp.deliverypoint_id = ? and \n "
							+ "            dp.deliverypoint_id = dph.deliverypoint_id \n "
							+ "            and dph.day_id = d.day_id \n");
			
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			
			// A delivery point without opening hours gets an empty list, not null.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				DeliveryPointOpeningHour dph = new DeliveryPointOpeningHour(dp.getID());
				dph.setDay(new Day(rs.getLong(1)));
				dph.getDay().setDayNumber(rs.getByte(2));
				dph.setStartTime(rs.getTime(3));
				dph.setEndTime(rs.getTime(4));
				al.add(dph);
			}
			dp.setOpeningHours(al);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the delivery point is returned as far as it was filled, possibly without
			// opening hours.
			return dp;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dp;
	}
}
