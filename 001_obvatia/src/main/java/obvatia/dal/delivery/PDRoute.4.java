package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Class PDRoute used for handling Routes.
 * 
 * Title: PDRoute
 * 
 * Description: Persistent Delegate for Routes.
 */
@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute
{
	/**
	 * Loads all routes within the plants of the SystemUser's business units, filtered with dayID
	 * 
	 * @param dayID
	 *            dayID, -1 for all days
	 * @param sysUserID
	 *            primary key (systemuser_id)
	 * @param activeRoute
	 *            active flag filter, ignored when null or empty
	 * @return list of all routes
	 */
	@Override
	public ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DISTINCT " + "ROUTE.ROUTE_ID, " + "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION " + "FROM SYSTEMUSER, " + "BUSINESSUNITSPERUSERGROUP, "
					+ "BUSINESSUNIT, " + "ROUTE " + "WHERE SYSTEMUSER.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID " + "AND "
					+ "BUSINESSUNIT.BUSINESSUNIT_ID = BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID " + "AND "
					+ "ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID " + "AND " + "SYSTEMUSER.SYSTEMUSER_ID = ? ";
			// The placeholders are numbered by the order of the appended clauses; the binding
			// below must use the same conditions in the same order.
			if (dayID != -1)
			{
				sqlStatement += "AND ROUTE.DRIVINGDAY_ID = ? ";
			}
			if (activeRoute != null && !"".equals(activeRoute))
			{
				sqlStatement += " AND ROUTE.ACTIVE = ?";
			}
			int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(cnt++, sysUserID);
			if (dayID != -1)
			{
				stmt.setLong(cnt++, dayID);
			}
			if (activeRoute != null && !"".equals(activeRoute))
			{
				stmt.setString(cnt++, activeRoute);
			}
			rs = stmt.executeQuery();
			// Every route gets the same Day built from dayID, including -1 when all days were
			// requested; the driving day column is not read.
			Day day = new Day(dayID);
			// getFetchSize is a driver hint, used only as the initial capacity; the list still
			// grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				// route key, routenumber, description
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(day);
				al.add(route);
			}
		}
		catch (Exception e)
		{
			// On failure the handler is called and the method returns null, or whatever was built
			// so far if the list already exists.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Gets all Routes where a Customer makes up a part.
	 * <p>
	 * The route should be active with a correct plant ID. Also the customer must not already be in a delivery <br>
	 * with status 1 or 2 for the requested driving date, unless the route is the one of such a delivery.
	 * 
	 * @param customerID
	 *            ID of the customer.
	 * @param dayID
	 *            the ID of the day.
	 * @param plantID
	 *            ID of the current plant.
	 * @param deliveryPointID
	 *            ID of the delivery point.
	 * @param isOrderByDayNo
	 *            whether to order the routes by day, starting from today.
	 * @param pnDrivingDate
	 *            the driving date.
	 * @return - ArrayList collection containing Route objects
	 */
	@Override
	public ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
			throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.DRIVINGDAY_ID "
					+ (isOrderByDayNo ? " ,decode(sign(ROUTE.DRIVINGDAY_ID - ? ),\n" + "              -1,\n" + "              (ROUTE.DRIVINGDAY_ID - ? + 100),\n"
							+ "              (ROUTE.DRIVINGDAY_ID - ? )) as orderbydayno "
							: " ")
					+ ", nvl((select rs.deliverypoint_id\n" + "             from routestop rs\n" + "            where rs.route_id = ROUTE.route_id\n"
							+ "              and RS.CUSTOMER_ID = ?\n" + "              and RS.DELIVERYPOINT_ID = ?\n" + "              and rownum = 1),\n"
							+ "           (select 0\n" + "              from routestop rs\n" + "             where rs.route_id = ROUTE.route_id\n"
							+ "               and RS.CUSTOMER_ID = ?\n" + "               and nvl(RS.DELIVERYPOINT_ID, 0) = 0\n"
							+ "               and rownum = 1)) selectInCombo, nvl((select s.deliverypoint_id\n" + "             from stop s\n"
							+ "             join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + "            where rc.route_id = route.route_id\n"
							+ "              and rc.drivingdate = ?\n" + "              and s.customer_link_id = ?\n"
							+ "              and s.deliverypoint_id = ?\n" + "              and rownum = 1),\n" + "           (select 0\n" + "              from stop s\n"
							+ "              join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + "             where rc.route_id = route.route_id\n"
							+ "               and rc.drivingdate = ?\n" + "               and s.customer_link_id = ?\n"
							+ "               and nvl(s.deliverypoint_id, 0) = 0\n" + "               and rownum = 1)) selectInCombo2 "
							+ "\nFROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID \n" + "WHERE ";
			sqlStatement += "ROUTE.PLANT_ID = ? "
					+ "AND ROUTE.ACTIVE = 'Y' AND "
					+ "("
					// the customer has a route stop on the route (for the given day, if any)
					+ "(EXISTS (select 1 from ROUTESTOP RS LEFT OUTER JOIN STOP S ON S.ROUTESTOP_ID=RS.ROUTESTOP_ID where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID "
					+ (dayID > 0 ? "and ROUTE.DRIVINGDAY_ID = ? " : "")
					+ "and rs.dateinactive > ? "
					// with a chosen delivery point, only route stops for that delivery point or without one
					+ (deliveryPointID > 0 ? " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) " : "")
					+ ")) "
					// and the customer has no stop with status 1 or 2 on the driving date
					+ "and not exists (select 1 "
					+ "                  from STOP s, ROUTECONTROL rc "
					+ "                 where s.routecontrol_id = rc.routecontrol_id "
					+ "                   and s.customer_link_id = ? "
					+ "                  and s.status in (?, ?) "
					+ (deliveryPointID > 0 ? "                   and (s.deliverypoint_id = ? or nvl(s.deliverypoint_id, 0) = 0) " : "")
					+ "                   and rc.drivingdate = ?) "
					// or the route is one where the customer has a stop on the driving date
					+ (pnDrivingDate != null ? 
							"OR        ROUTE.ROUTE_ID in        (SELECT RC.ROUTE_ID            FROM STOP A, ROUTECONTROL RC           WHERE A.CUSTOMER_LINK_ID = ? "
							+ "            AND RC.DRIVINGDATE = ? "
							+ "            AND A.STATUS in (?, ?, ?) "
							+ (deliveryPointID > 0 ? "            AND (A.DELIVERYPOINT_ID = ? OR NVL(A.DELIVERYPOINT_ID, 0) = 0) " : "")
							+ "            AND A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
						: "")
					+ ")"
					// order by if needed
					+ (isOrderByDayNo ? " ORDER BY orderbydayno " : " ");
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			if (isOrderByDayNo)
			{
				Date today = new Date(System.currentTimeMillis());
				int dayNo = ABSDateUtils.getABSDayOfWeek(today);
				// The three decode placeholders come first in the SQL, so the day number must be
				// bound before the customer ID; routes on earlier weekdays get +100 so they sort
				// after today and later days.
				stmt.setInt(i++, dayNo);
				stmt.setInt(i++, dayNo);
				stmt.setInt(i++, dayNo);
			}
			// Binding order follows placeholder order in the SQL: selectInCombo (customer,
			// delivery point, customer), selectInCombo2 (date, customer, delivery point, date,
			// customer), then the WHERE clause. Moving any SQL fragment means moving its binding
			// too.
			stmt.setLong(i++, customerID);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			else
			{
				// With no delivery point the first subquery matches nothing, since comparing with
				// NULL is never true, so selectInCombo falls back to the 0 branch for stops
				// without a delivery point.
				stmt.setNull(i++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, pnDrivingDate);
			stmt.setLong(i++, customerID);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			else
			{
				stmt.setNull(i++, java.sql.Types.NUMERIC);
			}
			stmt.setDate(i++, pnDrivingDate);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, plantID);
			stmt.setLong(i++, customerID);
			// Each optional placeholder is bound under the same condition that added it to the
			// SQL; a mismatch shifts every later index.
			if (dayID > 0)
			{
				stmt.setLong(i++, dayID);
			}
			stmt.setDate(i++, pnDrivingDate);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			stmt.setLong(i++, customerID);
			// Status values 1 and 2 fill the "not exists" check: a customer already in such a stop
			// on the driving date excludes the route.
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			stmt.setDate(i++, pnDrivingDate);
			// When no driving date is given the OR branch is absent, but the date placeholders
			// above are still bound with a null date.
			if (pnDrivingDate != null)
			{
				stmt.setLong(i++, customerID);
				stmt.setDate(i++, pnDrivingDate);
				// Statuses 3, 0 and 4 fill the "in (?, ?, ?)" list of the OR branch, so a route
				// that already holds the customer's stop with one of them stays listed.
				stmt.setInt(i++, 3);
				stmt.setInt(i++, 0);
				stmt.setInt(i++, 4);
				if (deliveryPointID > 0)
				{
					stmt.setLong(i++, deliveryPointID);
				}
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				// route key, routenumber, description
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				long depotID = rs.getLong(4);
				// getLong returns 0 for SQL NULL, so wasNull tells a missing depot apart from a
				// depot ID.
				if (rs.wasNull())
				{
					route.setDepot(null);
				}
				else
				{
					route.setDepot(new Depot(depotID));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				}
				route.setDrivingDay(new Day(rs.getLong(7)));
				// selectInCombo follows the optional orderbydayno column, selectInCombo2 comes after it
				short dpStmtIdx = 8;
				if (isOrderByDayNo)
				{
					dpStmtIdx++;
				}
				short dpIndex = dpStmtIdx;
				dpStmtIdx++;

				String dp = rs.getString(dpIndex);

				// A null selectInCombo means the customer has no route stop on this route, so the
				// value from the driving-date stops (selectInCombo2) is used instead.
				if (rs.wasNull())
				{
					dp = rs.getString(dpStmtIdx);
				}
				route.setDummy(dp);
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads all active customers for route
	 * 
	 * @param routeID
	 *            - key of current route
	 * @param businessUnitID
	 *            - key of current processbusinessunit
	 * @param deliveryDay
	 *            - delivery date, to exclude customer if he has a non-business day on it
	 * @return - ArrayList collection containing customers for given route
	 */
	@Override
	public ArrayList getAllActiveCustomersForRoute(long routeID, long businessUnitID, Date deliveryDay) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "select distinct " + "ROUTESTOP.CUSTOMER_ID " + "from ROUTESTOP, CUSTOMER " + "where " + "ROUTESTOP.ROUTE_ID = ? "
					+ "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ "and CUSTOMER.ACTIVE = 'Y' "
					+ "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) "
					+ "and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and NONBUSINESSDAY = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, businessUnitID);
			stmt.setDate(3, deliveryDay);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Customer cust;
			while (rs.next())
			{
				cust = new Customer(rs.getLong(1));
				genericLoadInfo(cust);
				al.add(cust);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads all routes within current plant for combo
	 * 
	 * @param plantID
	 *            ID of the plant
	 * @param activeRoute
	 *            active flag filter, ignored when null or empty
	 * @return list of all routes
	 */
	@Override
	public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		int index = 1;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, " + "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION, " + "ROUTE.DEPOT_ID, "
					+ "ROUTE.DRIVINGDAY_ID, ROUTE.ROUTECODE FROM ROUTE WHERE ROUTE.PLANT_ID = ? ";
			if (activeRoute != null && !"".equals(activeRoute))
			{
				sqlStatement += " AND ACTIVE = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plantID);
			if (activeRoute != null && !"".equals(activeRoute))
			{
				stmt.setString(index++, activeRoute);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Route route;
			Depot depot;
			Day day;
			while (rs.next())
			{
				index = 1;
				// route key, routenumber, description
				route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				// depot
				depot = null;
				long depotID = rs.getLong(index++);
				// A depot ID of 0, which is also what getLong returns for NULL, means the route
				// has no depot.
				if (depotID != 0)
				{
					depot = new Depot(depotID);
					genericLoadInfo(depot);
				}
				route.setDepot(depot);
				day = new Day(rs.getLong(index++));
				genericLoadInfo(day);
				route.setDrivingDay(day);
				// Read by fixed index 6, matching ROUTECODE as the sixth selected column.
				route.setRouteCode(rs.getString(6));
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException
	{

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
		int index = 1;
		try
		{

			con = Transaction.getConnection();
			String sqlStatement = "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DEPOT_ID " + "from ROUTE R " + "where R.PLANT_ID = ? " + "and R.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				index = 1;
				// route key, routenumber, depot
				route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				// A null depot ID reads as 0, so every route gets a Depot object, with ID 0 when
				// it has none.
				route.setDepot(new Depot(rs.getInt(index++)));
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		return getAllDistinctRouteNumbersForCombo(plantID, activeRoute, true);
	}

	/**
	 * Returns the first route for the customer delivery point and delivery day
	 * 
	 * @param plantID
	 * @param customerID
	 * @param deliveryPointID
	 * @param dayNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route route = new Route();
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DISTINCT R.ROUTE_ID, " + "D.DAYNUMBER FROM ROUTE R, ROUTESTOP S, DAY D WHERE R.ROUTE_ID = "
					+ "S.ROUTE_ID AND R.PLANT_ID = ? " + "AND S.CUSTOMER_ID = ? AND S.DELIVERYPOINT_ID = ? AND R.DRIVINGDAY_ID = D.DAY_ID "
					+ "ORDER BY D.DAYNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			// Keyed by day number; if several routes share a day, the last row read wins.
			HashMap routeDayMap = new HashMap();
			while (rs.next())
			{
				routeDayMap.put(rs.getByte(2), rs.getLong(1));
			}
			if (!routeDayMap.isEmpty())
			{
				Long id = 0L;
				Byte day;
				boolean found = false;
				// search forward from the requested day, then backward
				day = dayNumber;
				// Search forward from the requested day up to day 7, then backward from the day
				// before it down to day 1; e.g. for day 5 the order is 5, 6, 7, 4, 3, 2, 1.
				while (!found && day < 8 && day > 0)
				{
					id = (Long) routeDayMap.get(day);
					if (id != null)
					{
						route.setID(id);
						load(route);
						found = true;
					}
					if (!found && day < 8)
					{
						// Round-trip through a String only builds a Byte whose value is day + 1,
						// so the map lookup by Byte key matches.
						day = Byte.valueOf(Byte.toString((byte) (day + 1)));
					}
				}
				if (!found)
				{
					day = Byte.valueOf(Byte.toString((byte) (dayNumber - 1)));
					while (!found && day > 0)
					{
						id = (Long) routeDayMap.get(day);
						if (id != null)
						{
							route.setID(id);
							load(route);
							found = true;
						}
						if (!found && day > 0)
						{
							day = Byte.valueOf(Byte.toString((byte) (day - 1)));
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// With no matching route the returned Route is the empty one built at the start, never
		// null.
		return route;
	}
	
	/**
	 * Loads complete data tree representing customers for which a delivery needs
	 * to be made on the supplied date. This depends on customer's delivery days
	 * and customer's current route stop, as compared to supplied date.
	 * <p>
	 * Result consists of only the data needed for a delivery generation process.
	 * 
	 * @param dDeliveryDate
	 *            Date of delivery to be made.
	 * @param nPlantID
	 *            ID of the plant.
	 * @param nBusinessUnitID
	 *            The ID of the business unit for which the delivery is to be
	 *            made.
	 * @return List containing RouteStop objects.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date dDeliveryDate, long nPlantID, long nBusinessUnitID, String minDepotCode, String maxDepotCode,
			int minRouteNumber, int maxRouteNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection con = Transaction.getConnection();
			String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, " + "ROUTESTOP.STOPNUMBER, " + "ROUTESTOP.DELIVERYPOINT_ID, " + "ROUTESTOP.ROUTE_ID, "
					+ "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION, " + "ROUTE.DEPOT_ID,  "
					+ "ROUTE.DRIVER_ID, " + "EMPLOYEE.EMPLOYEENUMBER, " + "ROUTE.TRUCK_ID, "
					+ "(select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), "
					+ " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) + " from ROUTESTOP, CUSTOMER C,  "
					+ "ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " 
					+ "left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID " + "and C.ACTIVE = 'Y' "
					+ "and ROUTE.DRIVINGDAY_ID = ? " + "and ROUTE.PLANT_ID = ? " + "and ROUTE.ACTIVE='Y' "
					// selection criteria is dependent on current process business unit.
					+ "and exists (select CUSTOMERACTIVITIES.CUSTOMER_ID " + "from CUSTOMERACTIVITIES " + "where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) " + "and exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "from CUSTOMERDELIVERYDAY " + "where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					// delivery day must match current day in week, as per delivery date
					+ "and CUSTOMERDELIVERYDAY.DAY_ID = ? " + "and CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ";

			if (minDepotCode != null)
			{
				// Equal min and max depot codes filter a single depot by route number range;
				// different codes filter a depot code range and ignore route numbers.
				if (minDepotCode.equals(maxDepotCode))
				{
					sqlStatement += " and DEPOT.CODE = ?" + " and ROUTE.ROUTENUMBER >= ?" + " and ROUTE.ROUTENUMBER <= ?";
				}
				else
				{
					sqlStatement += " and DEPOT.CODE >= ?" + " and DEPOT.CODE <= ?";
				}
			}
			else if (minRouteNumber != -1)
			{
				// routes without a depot
				sqlStatement += " and nvl(ROUTE.DEPOT_ID, 0) = 0" + " and ROUTE.ROUTENUMBER >= ?" + " and ROUTE.ROUTENUMBER <= ?";
			}

			sqlStatement += " and "
				// the customer must be active for delivery date
				+ "C.DATEACTIVE <= ? and "
				+ "C.DATEINACTIVE >= ? ";
			
			sqlStatement += " and "
				// the plan of customer for the route is valid for
				// delivery date
				+ "ROUTESTOP.DATEACTIVE <= ? and " 
				+ "ROUTESTOP.DATEINACTIVE >= ? ";

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The weekday of the delivery date is used both as the route's driving day and as the
			// customer's delivery day.
			stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dDeliveryDate));
			stmt.setLong(idx++, nPlantID);
			stmt.setLong(idx++, nBusinessUnitID);
			stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(dDeliveryDate));
			if (minDepotCode != null)
			{
				if (minDepotCode.equals(maxDepotCode))
				{
					stmt.setString(idx++, minDepotCode);
					stmt.setInt(idx++, minRouteNumber);
					stmt.setInt(idx++, maxRouteNumber);
				}
				else
				{
					stmt.setString(idx++, minDepotCode);
					stmt.setString(idx++, maxDepotCode);
				}
			}
			else if (minRouteNumber != -1)
			{
				stmt.setInt(idx++, minRouteNumber);
				stmt.setInt(idx++, maxRouteNumber);
			}
			// Four date bindings: customer active range, then route stop active range.
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);

			rs = stmt.executeQuery();
			// The -1 arguments are passed unchanged to getCustomerRouteStopsRS.
			return getCustomerRouteStopsRS(dDeliveryDate, rs, -1, -1, -1, -1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Reached only after an SQLException was handled; the caller then gets an empty list
		// instead of null.
		return new ArrayList<RouteStop>();
	}
	
}
