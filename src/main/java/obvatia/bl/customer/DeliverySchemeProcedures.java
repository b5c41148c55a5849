package obvatia.bl.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import org.springframework.stereotype.Service;

/**
 * Procedures on delivery schemes: which weeks and dates a scheme delivers in.
 */
@Service
public class DeliverySchemeProcedures
{
	/**
	 * Only isCustomerVisited and isCustomerVisitedByEndOfWeek use it, so it must be set before
	 * they run.
	 */
	private IPDDeliveryScheme pdDeliveryScheme;

	/**
	 * Whether a scheme of the frequency and offset delivers in the ISO week of the year, counted
	 * from the reference week of the database settings.
	 */
	public static boolean isWeekDeliveryWeek(int year, int week, int frequency, int offsetWeek)
	{
		// The method is static, so it cannot reach injected fields and reads the settings bean on
		// every call.
		DatabaseSettingsCache settings = Main.getBean(DatabaseSettingsCache.class);
		// Counts whole weeks between the reference Monday and the Monday of the week. The count is
		// negative for weeks before the reference. For example, two weeks after the reference
		// gives 2.
		long weeksFromReference = ChronoUnit.WEEKS.between(
				DeliverySchemeProceduresUtil.referenceMonday(settings.getReferenceWeek(), settings.getReferenceYear(), year),
				DeliverySchemeProceduresUtil.mondayOfWeek(year, week));
		return DeliverySchemeProceduresUtil.isDeliveryWeek(weeksFromReference, frequency, offsetWeek);
	}

	/**
	 * Whether the scheme delivers in the week of the date.
	 */
	public static boolean isDeliverySchemeActive(DeliveryScheme deliveryScheme, java.util.Date date)
	{
		// Uses the year the ISO week belongs to, not the calendar year. A date in late December
		// can fall in week 1 of the next year.
		return isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date),
				deliveryScheme.getFrequency(), deliveryScheme.getOffsetWeek());
	}

	/**
	 * Whether one of the schemes delivers in the week of the date.
	 */
	public boolean isDateInDelSchemeList(java.util.Date date, ArrayList<DeliveryScheme> deliverySchemes)
	{
		// A null or empty list holds no delivery.
		if (deliverySchemes == null)
		{
			return false;
		}
		for (DeliveryScheme deliveryScheme : deliverySchemes)
		{
			if (isDeliverySchemeActive(deliveryScheme, date))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the customer has a delivery on a day from the date (from the day after it when
	 * afterDate) to the end of the date's week, by the days and schemes of its route stops and of
	 * its own delivery schemes, each scheme delivering in the date's week.
	 */
	public boolean isCustomerVisitedByEndOfWeek(java.util.Date date, long customerID, boolean afterDate) throws ServerArchipelException
	{
		// For example, day 3 with afterDate gives 4, so only day numbers 4 and higher count. The
		// date's own week is the one tested below.
		int firstDayNumber = ABSDateUtils.getABSDayOfWeek(date) + (afterDate ? 1 : 0);
		Map<Long, DeliveryScheme> schemes = pdDeliveryScheme.getDeliverySchemesMinInfo();
		for (DTODayOfWeekDeliveryScheme delivery : pdDeliveryScheme.getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(customerID))
		{
			// Schemes missing from the map are skipped rather than failing.
			DeliveryScheme scheme = schemes.get(delivery.getDeliverySchemeID());
			if (scheme == null || !isDeliverySchemeActive(scheme, date))
			{
				continue;
			}
			// DAY_ID is mapped to its DAYNUMBER by one lookup per row.
			long dayNumber = HelperService.getIDByCode("DAY", "DAY_ID", "DAYNUMBER", (long) delivery.getDayID());
			if (dayNumber >= firstDayNumber)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the customer is delivered on the date: one of its schemes of the date's week day (of
	 * its route stops, else its own) delivers in the date's week and, with checkNonBusinessDays, the
	 * customer is not closed (status 1 or 2) on the date. Throws when it has no scheme for that day.
	 */
	public boolean isCustomerVisited(java.util.Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		int dayNumber = ABSDateUtils.getABSDayOfWeek(date);
		Map<Long, DeliveryScheme> schemes = pdDeliveryScheme.getDeliverySchemesMinInfo();
		boolean hasSchemeForDay = false;
		boolean delivered = false;
		for (DTODayOfWeekDeliveryScheme delivery : pdDeliveryScheme.getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(customerID))
		{
			DeliveryScheme scheme = schemes.get(delivery.getDeliverySchemeID());
			if (scheme == null || HelperService.getIDByCode("DAY", "DAY_ID", "DAYNUMBER", (long) delivery.getDayID()) != dayNumber)
			{
				continue;
			}
			// Set before the week test, so a scheme that skips this week still counts as a scheme
			// for the day. That makes the answer false instead of an exception.
			hasSchemeForDay = true;
			if (isDeliverySchemeActive(scheme, date))
			{
				delivered = true;
				break;
			}
		}
		// Thrown only when no scheme of any frequency lists this week day.
		// isCustomerVisitedOrHasMovedInStop turns it into false.
		if (!hasSchemeForDay)
		{
			throw new ServerArchipelException(ABSResourceBundle.getBundle("DeliveryScheme_Res").getString("msgNoDeliverySchemeForDate"));
		}
		// Closing days are checked only once a delivery is found. With department 0 only the
		// customer-wide closing rows count.
		return delivered && !(checkNonBusinessDays && isNonBusinessDay(customerID, 0, new java.sql.Date(date.getTime())));
	}

	/**
	 * The first date from the date on (the date itself included) on which the customer is
	 * delivered: a delivery day ('D' or 'B') of the customer for the type of merchandise (any type
	 * when 0, types 3 and 4 as type 1) that is a day of its route stops (and, unless
	 * onlyRouteStopDays, of its own delivery schemes) whose scheme delivers in that week, only the
	 * scheme deliverySchemeID when it is positive, and with checkNonBusinessDays not a closing day
	 * (status 1 or 2) of the customer or of the department.
	 */
	public java.sql.Date getNextDeliveryDate(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID, boolean onlyRouteStopDays) throws ServerArchipelException
	{
		ArrayList<long[]> deliveryDays = new ArrayList<>();
		// Starts at 1, so the search below covers at least 14 days even when every frequency is 1
		// or lower.
		int maxFrequency = 1;
		// A scheme day counts only when it is also one of the customer's delivery days for this
		// type of merchandise.
		Set<Integer> dayNumbers = getDeliveryDayNumbers(customerID, typeOfMerchandise);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The first part reads the schemes per route stop of stop types 1 and 3. The union
			// adds the customer's own schemes, but drops a scheme once any stop of the customer
			// uses that scheme on any day.
			String sql = "select D.DAYNUMBER, DS.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK"
					+ " from DELIVERYSCHEMESPERSTOP DSP, ROUTESTOP RS, DAY D, DELIVERYSCHEME DS"
					+ " where DSP.CUSTOMER_ID = ? and RS.ROUTESTOP_ID = DSP.ROUTESTOP_ID and RS.CUSTOMER_ID = DSP.CUSTOMER_ID"
					+ " and RS.STOPTYPE in (?, ?) and D.DAY_ID = DSP.DAY_ID and DS.DELIVERYSCHEME_ID = DSP.DELIVERYSCHEME_ID";
			if (!onlyRouteStopDays)
			{
				sql += " union all select D.DAYNUMBER, DS.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK"
						+ " from CUSTOMERDELIVERYSCHEME CD, DAY D, DELIVERYSCHEME DS"
						+ " where CD.CUSTOMER_ID = ? and D.DAY_ID = CD.DAY_ID and DS.DELIVERYSCHEME_ID = CD.DELIVERYSCHEME_ID"
						+ " and not exists (select 1 from DELIVERYSCHEMESPERSTOP DS1"
						+ " where DS1.CUSTOMER_ID = CD.CUSTOMER_ID and DS1.DELIVERYSCHEME_ID = CD.DELIVERYSCHEME_ID)";
			}
			stmt = con.prepareStatement(sql);
			// Bind order follows the SQL text. The second customerID is bound only when the union
			// was appended.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 3);
			if (!onlyRouteStopDays)
			{
				stmt.setLong(idx++, customerID);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// A deliverySchemeID of 0 or less takes every scheme.
				if (!dayNumbers.contains(rs.getInt(1)) || (deliverySchemeID > 0 && rs.getLong(2) != deliverySchemeID))
				{
					continue;
				}
				// Each entry holds day number, frequency and offset, in that order.
				deliveryDays.add(new long[] { rs.getInt(1), rs.getInt(3), rs.getInt(4) });
				maxFrequency = Math.max(maxFrequency, rs.getInt(3));
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the rows read so far are used. An empty list ends in the
			// throw below.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// every delivery week comes round within the highest frequency, plus a week for closed days
		for (int i = 0; !deliveryDays.isEmpty() && i < 7 * (maxFrequency + 1); i++)
		{
			// i = 0 tests the date itself. With maxFrequency 4 the loop tries 35 days: 28 for a
			// full cycle plus 7 for a closed day.
			java.sql.Date candidate = ABSDateUtils.getDatePlusDays(date, i);
			int dayNumber = ABSDateUtils.getABSDayOfWeek(candidate);
			int year = ABSDateUtils.getYearNumberOfWeek(candidate);
			int week = ABSDateUtils.getWeekNumber(candidate);
			for (long[] deliveryDay : deliveryDays)
			{
				// The first matching row wins. Closing days are queried once for each row that
				// matches day and week.
				if (deliveryDay[0] == dayNumber && isWeekDeliveryWeek(year, week, (int) deliveryDay[1], (int) deliveryDay[2])
						&& !(checkNonBusinessDays && isNonBusinessDay(customerID, departmentID, candidate)))
				{
					return candidate;
				}
			}
		}
		// Also thrown when every matching day in the window is closed. Several callers catch it
		// and return null.
		throw new ServerArchipelException("No delivery date found for customer " + customerID + " from " + date);
	}

	/**
	 * The next delivery date from the date on for the standard delivery line: by the delivery
	 * scheme (any of the customer's when null), for the type of merchandise of the line's product
	 * and its department's closing days.
	 */
	public java.sql.Date getNextDeliveryDate(java.sql.Date date, DeliveryScheme deliveryScheme, StandardDeliveryLine sdl, boolean checkNonBusinessDays,
			long customerID, boolean onlyRouteStopDays) throws ServerArchipelException
	{
		// Without a line or its product per distribution point, the department is 0 and the type
		// of merchandise is 0. That means any type and only customer-wide closing days.
		ProductListPerDistributionPoint plpd = sdl != null ? sdl.getProductListPerDistrPoint() : null;
		long departmentID = plpd != null && plpd.getDistributionPoint() != null && plpd.getDistributionPoint().getDepartment() != null
				? plpd.getDistributionPoint().getDepartment().getID() : 0;
		int typeOfMerchandise = plpd != null && plpd.getProduct() != null ? plpd.getProduct().getTypeOfMerchandise() : 0;
		// -1 takes every scheme, since only positive IDs filter.
		return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
				deliveryScheme == null ? -1 : deliveryScheme.getID(), onlyRouteStopDays);
	}

	/** The next delivery date from the date on, of any of the customer's schemes. */
	public java.sql.Date getNextDeliveryDate(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, boolean onlyRouteStopDays) throws ServerArchipelException
	{
		return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1, onlyRouteStopDays);
	}

	/**
	 * The route stop of the customer (deliveryPointID as in getRouteStopForCustomer) on its next
	 * delivery date from the date on; null when there is none.
	 */
	public RouteStop getNextRouteStopForCustomer(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, long plantID) throws ServerArchipelException
	{
		java.sql.Date nextDate;
		try
		{
			nextDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1, false);
		}
		catch (ServerArchipelException e)
		{
			// No delivery date found gives null here, not an exception.
			return null;
		}
		// A plantID of 0 or less means any plant. Route 0 means any route, since only positive
		// route IDs filter.
		return getRouteStopForCustomer(nextDate, customerID, deliveryPointID, plantID > 0 ? new Plant(plantID) : null, 0);
	}

	/** The day numbers of the customer's delivery days ('D' delivery or 'B' billing) of the type of merchandise. */
	private Set<Integer> getDeliveryDayNumbers(long customerID, int typeOfMerchandise) throws ServerArchipelException
	{
		// An empty set makes getNextDeliveryDate find nothing and throw.
		Set<Integer> dayNumbers = new HashSet<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select D.DAYNUMBER from CUSTOMERDELIVERYDAY CDD, DAY D"
					+ " where CDD.CUSTOMER_ID = ? and D.DAY_ID = CDD.DAY_ID and CDD.DELIVERYTYPE in (?, ?)"
					+ (typeOfMerchandise > 0 ? " and CDD.TYPEOFMERCHADISE = ?" : ""));
			stmt.setLong(1, customerID);
			stmt.setString(2, "D");
			stmt.setString(3, "B");
			if (typeOfMerchandise > 0)
			{
				// Types 3 and 4 are read as type 1, and other types as given. For example, type 4
				// reads the rows of type 1.
				stmt.setInt(4, typeOfMerchandise == 3 || typeOfMerchandise == 4 ? 1 : typeOfMerchandise);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				dayNumbers.add(rs.getInt(1));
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
		return dayNumbers;
	}

	/** Whether the customer, or its department when departmentID is positive, is closed (status 1 or 2) on the date. */
	private boolean isNonBusinessDay(long customerID, long departmentID, java.sql.Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows with DEPARTMENT_ID null or 0 are customer-wide and always count. A positive
			// departmentID adds that department's rows. Only close status 1 and 2 close the day.
			stmt = con.prepareStatement("select 1 from NONBUSINESSDAY where CUSTOMER_ID = ? and NONBUSINESSDAY = ?"
					+ " and (nvl(DEPARTMENT_ID, 0) = 0 or DEPARTMENT_ID = ?) and CLOSESTATUS in (?, ?)");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setLong(3, departmentID);
			stmt.setInt(4, 1);
			stmt.setInt(5, 2);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// A failed query counts the day as open.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** As getRouteStopForCustomer(date, customerID, deliveryPointID, plant, routeID) for routes of any plant. */
	public RouteStop getRouteStopForCustomer(java.sql.Date date, long customerID, long deliveryPointID, long routeID) throws ServerArchipelException
	{
		return getRouteStopForCustomer(date, customerID, deliveryPointID, null, routeID);
	}

	/** As getRouteStopForCustomer(date, customerID, deliveryPointID, plant, routeID) for any route of any plant. */
	public RouteStop getRouteStopForCustomer(java.sql.Date date, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return getRouteStopForCustomer(date, customerID, deliveryPointID, null, -1L);
	}

	/**
	 * The route stop of the customer driven on the date: its route is active, of the plant (when
	 * given) and driven on the date's week day, the stop is active on the date and one of its
	 * schemes of that day (else the route's scheme) delivers in the date's week. deliveryPointID
	 * -1 takes any delivery point, -2 only stops without one, else that one or, failing it, a stop
	 * without one; routeID > 0 only that route. The lowest route number and stop number win; null
	 * when there is none.
	 */
	public RouteStop getRouteStopForCustomer(java.sql.Date date, long customerID, long deliveryPointID, Plant plant, long routeID)
			throws ServerArchipelException
	{
		// A null date returns null without running a query.
		if (date == null)
		{
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// ACTIVE null counts as active. DATEACTIVE is inclusive and DATEINACTIVE exclusive,
			// both truncated to the day, so a stop inactive from the date is not driven on it.
			String sql = "select RS.ROUTESTOP_ID, RS.STOPNUMBER, RS.DELIVERYPOINT_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,"
					+ " R.DRIVINGDAY_ID, R.DELIVERYSCHEME_ID, R.PLANT_ID"
					+ " from ROUTESTOP RS, ROUTE R, DAY D"
					+ " where RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = D.DAY_ID and D.DAYNUMBER = ? and RS.CUSTOMER_ID = ?"
					+ " and nvl(R.ACTIVE, 'Y') = 'Y'"
					+ " and (RS.DATEACTIVE is null or trunc(RS.DATEACTIVE) <= ?) and (RS.DATEINACTIVE is null or trunc(RS.DATEINACTIVE) > ?)";
			// Any deliveryPointID of 0 or more takes that point or stops without a point, so 0
			// takes only stops without one. Negative values other than -2 add no filter.
			if (deliveryPointID >= 0)
			{
				sql += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
			}
			else if (deliveryPointID == -2L)
			{
				sql += " and nvl(RS.DELIVERYPOINT_ID, 0) = 0";
			}
			if (plant != null && plant.getID() > 0)
			{
				sql += " and R.PLANT_ID = ?";
			}
			if (routeID > 0)
			{
				sql += " and R.ROUTE_ID = ?";
			}
			// The descending sort puts stops at the asked point ahead of stops without one, so the
			// fallback is used only when no stop at the point delivers. Route number, stop number
			// and ID then fix the pick.
			sql += " order by " + (deliveryPointID >= 0 ? "nvl(RS.DELIVERYPOINT_ID, 0) desc, " : "") + "R.ROUTENUMBER, RS.STOPNUMBER, RS.ROUTESTOP_ID";
			stmt = con.prepareStatement(sql);
			// The binds follow the order of the appended clauses, so change the SQL and the binds
			// together.
			int idx = 1;
			int dayNumber = ABSDateUtils.getABSDayOfWeek(date);
			stmt.setInt(idx++, dayNumber);
			stmt.setLong(idx++, customerID);
			// The date is bound twice, once for DATEACTIVE and once for DATEINACTIVE.
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			if (deliveryPointID >= 0)
			{
				stmt.setLong(idx++, deliveryPointID);
			}
			if (plant != null && plant.getID() > 0)
			{
				stmt.setLong(idx++, plant.getID());
			}
			if (routeID > 0)
			{
				stmt.setLong(idx++, routeID);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long routeStopID = rs.getLong(1);
				long routeSchemeID = rs.getLong(8);
				// A stop whose scheme skips this week gives way to the next row. For example, a
				// fortnightly stop in its off week yields to another route.
				if (!isRouteStopDeliveredInWeek(routeStopID, dayNumber, routeSchemeID, date))
				{
					continue;
				}
				RouteStop routeStop = new RouteStop(routeStopID);
				routeStop.setStopNumber(rs.getInt(2));
				long stopDeliveryPointID = rs.getLong(3);
				// A null column reads 0 through getLong, so the stop is left without a delivery
				// point.
				if (!rs.wasNull() && stopDeliveryPointID > 0)
				{
					routeStop.setDeliveryPoint(new DeliveryPoint(stopDeliveryPointID));
				}
				routeStop.setCustomer(new Customer(customerID));
				Route route = new Route(rs.getLong(4));
				route.setRouteNumber(rs.getInt(5));
				route.setDescription(rs.getString(6));
				// Only IDs are filled; the day and plant carry no other fields.
				route.setDrivingDay(new Day(rs.getLong(7)));
				if (routeSchemeID > 0)
				{
					route.setDeliveryScheme(new DeliveryScheme(routeSchemeID));
				}
				route.setPlant(new Plant(rs.getLong(9)));
				routeStop.setRoute(route);
				return routeStop;
			}
			return null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Whether one of the route stop's schemes of the day delivers in the date's week; a stop
	 * without schemes for the day follows the route's scheme, and with none it is driven weekly.
	 */
	private boolean isRouteStopDeliveredInWeek(long routeStopID, int dayNumber, long routeSchemeID, java.sql.Date date)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The stop's schemes for the day are used. The route's scheme is used only when the
			// stop has none for that day.
			stmt = con.prepareStatement("select DS.FREQUENCY, DS.OFFSETWEEK from DELIVERYSCHEMESPERSTOP DSP, DAY D, DELIVERYSCHEME DS"
					+ " where DSP.ROUTESTOP_ID = ? and D.DAY_ID = DSP.DAY_ID and D.DAYNUMBER = ? and DS.DELIVERYSCHEME_ID = DSP.DELIVERYSCHEME_ID"
					+ " union all select DS.FREQUENCY, DS.OFFSETWEEK from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID = ?"
					+ " and not exists (select 1 from DELIVERYSCHEMESPERSTOP DSP, DAY D where DSP.ROUTESTOP_ID = ? and D.DAY_ID = DSP.DAY_ID and D.DAYNUMBER = ?)");
			stmt.setLong(1, routeStopID);
			stmt.setInt(2, dayNumber);
			stmt.setLong(3, routeSchemeID);
			stmt.setLong(4, routeStopID);
			stmt.setInt(5, dayNumber);
			rs = stmt.executeQuery();
			boolean hasScheme = false;
			int year = ABSDateUtils.getYearNumberOfWeek(date);
			int week = ABSDateUtils.getWeekNumber(date);
			while (rs.next())
			{
				hasScheme = true;
				if (isWeekDeliveryWeek(year, week, rs.getInt(1), rs.getInt(2)))
				{
					return true;
				}
			}
			// No rows at all means the stop is driven weekly. Rows that all skip this week mean it
			// is not driven.
			return !hasScheme;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// An error counts as not delivered.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The next delivery date from the date on, as getNextDeliveryDate (departmentID and type of
	 * merchandise not positive: any; deliverySchemeID not positive: any scheme), or the earlier
	 * driving date of a stop moved in for the customer (at the delivery point when positive);
	 * null when there is neither.
	 */
	public java.sql.Date getNextDeliveryDateInclMovedInStops(java.sql.Date date, long customerID, int departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, int deliverySchemeID, long deliveryPointID) throws ServerArchipelException
	{
		java.sql.Date schemeDate;
		try
		{
			// A negative type of merchandise becomes 0, meaning any type. A deliverySchemeID of 0
			// or less takes every scheme.
			schemeDate = getNextDeliveryDate(date, customerID, departmentID, Math.max(typeOfMerchandise, 0), checkNonBusinessDays,
					deliverySchemeID, false);
		}
		catch (ServerArchipelException e)
		{
			// No scheme date is not an error here, because a moved-in stop can still give the
			// answer.
			schemeDate = null;
		}
		java.sql.Date movedInDate = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A stop counts as moved in when another stop names it in MOVEDTOSTOP_ID. min gives
			// the earliest driving date on or after the date.
			String sql = "select min(RC.DRIVINGDATE) from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
					+ " where S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE >= ?"
					+ " and exists (select 1 from STOP S2 where S2.MOVEDTOSTOP_ID = S.STOP_ID)"
					+ (deliveryPointID > 0 ? " and S.DELIVERYPOINT_ID = ?" : "");
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			if (deliveryPointID > 0)
			{
				stmt.setLong(3, deliveryPointID);
			}
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// min over no rows still returns one row holding null, so movedInDate stays null.
				movedInDate = rs.getDate(1);
			}
		}
		catch (Exception e)
		{
			// On an error the scheme date alone is used.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (schemeDate == null)
		{
			return movedInDate;
		}
		// On equal dates the scheme date is returned, which is the same day.
		return movedInDate != null && movedInDate.before(schemeDate) ? movedInDate : schemeDate;
	}

	/** Whether the customer is delivered on the date (isCustomerVisited) or has a stop moved in on it. */
	public boolean isCustomerVisitedOrHasMovedInStop(java.sql.Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		return isCustomerVisitedOrHasMovedInStop(date, customerID, checkNonBusinessDays, false);
	}

	/**
	 * Whether the customer is delivered on the date, or with weekCheck from the date to the end of
	 * its week (isCustomerVisited, isCustomerVisitedByEndOfWeek; no scheme for the day counts as not
	 * delivered), or has a stop moved in on that date (that part of the week).
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(java.sql.Date date, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException
	{
		boolean visited;
		try
		{
			// Having no scheme for the day counts as not visited, so moved-in stops are still
			// checked. weekCheck skips closing days and includes the date itself.
			visited = weekCheck ? isCustomerVisitedByEndOfWeek(date, customerID, false) : isCustomerVisited(date, customerID, checkNonBusinessDays);
		}
		catch (ServerArchipelException e)
		{
			visited = false;
		}
		if (visited)
		{
			return true;
		}
		// For example, day 3 plus 4 days gives day 7. On day 7 the range is the date alone.
		java.sql.Date until = weekCheck ? ABSDateUtils.getDatePlusDays(date, 7 - ABSDateUtils.getABSDayOfWeek(date)) : date;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Any delivery point of the customer counts here.
			stmt = Transaction.getConnection().prepareStatement("select 1 from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
					+ " where S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE >= ? and RC.DRIVINGDATE <= ?"
					+ " and exists (select 1 from STOP S2 where S2.MOVEDTOSTOP_ID = S.STOP_ID)");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, until);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after an error, which counts as no moved-in stop.
		return false;
	}

	/**
	 * The next delivery date from the date on by the delivery scheme (any of the customer's when
	 * null) for the type of merchandise (any when not positive), closing days skipped; null when
	 * there is none. The plant and product per customer name the delivery the date is for.
	 */
	public java.sql.Date getNextDeliveryDateAccordingToDeliveryScheme(DeliveryScheme deliveryScheme, Plant plant, long customerID, ProductListPerCustomer plpc,
			int typeOfMerchandise, java.sql.Date date) throws ServerArchipelException
	{
		// Department 0 skips only the customer-wide closing days.
		return nextDateOrNull(date, customerID, 0, typeOfMerchandise, deliveryScheme);
	}

	/** As getNextDeliveryDateAccordingToDeliveryScheme, the department's closing days skipped too. */
	public java.sql.Date getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(DeliveryScheme deliveryScheme, long customerID, int typeOfMerchandise,
			java.sql.Date date, long departmentID) throws ServerArchipelException
	{
		return nextDateOrNull(date, customerID, departmentID, typeOfMerchandise, deliveryScheme);
	}

	/**
	 * Closing days are always checked. Finding no date in the search window gives null.
	 */
	private java.sql.Date nextDateOrNull(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise, DeliveryScheme deliveryScheme)
	{
		try
		{
			return getNextDeliveryDate(date, customerID, departmentID, Math.max(typeOfMerchandise, 0), true,
					deliveryScheme == null ? -1 : deliveryScheme.getID(), false);
		}
		catch (ServerArchipelException e)
		{
			return null;
		}
	}

	/** The route stop of the customer on its next delivery date from the date on (any plant); null when there is none. */
	public RouteStop getNextRouteStopForCustomer(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			long deliveryPointID) throws ServerArchipelException
	{
		return getNextRouteStopForCustomer(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, 0);
	}

	/**
	 * The first visit of the customer from today on by a route stop of the plant (at the delivery
	 * point when positive); null when no route stop visits it.
	 */
	public DTORouteVisitDate getFirstVisitDateForCustomer(long customerID, long plantID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays) throws ServerArchipelException
	{
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		java.sql.Date from = today;
		java.sql.Date nextDate;
		while (true)
		{
			try
			{
				// Only route stop days are searched, since only a stop can make a visit. A date
				// without a stop of the plant resumes the search from the next day.
				nextDate = getNextDeliveryDate(from, customerID, departmentID, Math.max(typeOfMerchandise, 0), checkNonBusinessDays, -1, true);
			}
			catch (ServerArchipelException e)
			{
				return null;
			}
			// Gives up after one year from today, so a plant with no matching stop ends the loop.
			if (nextDate.toLocalDate().isAfter(today.toLocalDate().plusYears(1)))
			{
				return null;
			}
			if (getRouteStopForCustomer(nextDate, customerID, deliveryPointID, plantID > 0 ? new Plant(plantID) : null, 0) != null)
			{
				break;
			}
			// Moves past the date just tried, which would otherwise be found again.
			from = ABSDateUtils.getDatePlusDays(nextDate, 1);
		}
		DTORouteVisitDate visit = new DTORouteVisitDate();
		visit.setVisitDate(nextDate);
		return visit;
	}

	/**
	 * The next delivery date from the date on (getNextDeliveryDate); perPLPC takes the delivery
	 * scheme of the customer's product (its own scheme when set), isOutscanBulk only the days of the
	 * customer's route stops.
	 */
	public java.sql.Date getNextDeliveryDate(java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			long deliverySchemeID, boolean perPLPC, long productID, long sizeDefinitionID, long finishingMethodID, boolean isOutscanBulk) throws ServerArchipelException
	{
		long schemeID = deliverySchemeID;
		if (perPLPC)
		{
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				// Takes the row active on the date, with DATEACTIVE inclusive and DATEINACTIVE
				// exclusive. When several rows qualify, the newest is used.
				stmt = Transaction.getConnection().prepareStatement("select DEEDELIVERYSCHEME_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?"
						+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE > ? order by DATEACTIVE desc");
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);
				stmt.setLong(4, finishingMethodID);
				stmt.setDate(5, date);
				stmt.setDate(6, date);
				rs = stmt.executeQuery();
				if (rs.next() && rs.getLong(1) > 0)
				{
					// A null or 0 scheme keeps the deliverySchemeID passed in.
					schemeID = rs.getLong(1);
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
		}
		// isOutscanBulk is passed on as onlyRouteStopDays.
		return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, schemeID, isOutscanBulk);
	}

	/**
	 * The customer's deliveries in the year: per ISO week of the year the day numbers it is
	 * delivered on (getNextDeliveryDate from the first day of the year on; departmentID and
	 * deliverySchemeID when positive), closing days skipped with checkNonBusinessDays.
	 */
	public Map<Integer, java.util.List<Integer>> calculateVisitScheme(Integer year, Customer customer, long departmentID, long deliverySchemeID,
			boolean checkNonBusinessDays, boolean onlyRouteStopDays)
	{
		Map<Integer, java.util.List<Integer>> visits = new java.util.TreeMap<>();
		// Dates are keyed by ISO week number. Early January days in the previous year's last week
		// go under that number, together with the late December days of the same number.
		java.sql.Date date = java.sql.Date.valueOf(java.time.LocalDate.of(year, 1, 1));
		while (true)
		{
			java.sql.Date next;
			try
			{
				// Type of merchandise 0 means any type. A deliverySchemeID of 0 or less takes
				// every scheme.
				next = getNextDeliveryDate(date, customer.getID(), Math.max(departmentID, 0), 0, checkNonBusinessDays, deliverySchemeID, onlyRouteStopDays);
			}
			catch (ServerArchipelException e)
			{
				break;
			}
			// Stops at the first date in a later year. Running out of dates stops earlier through
			// the catch above.
			if (next.toLocalDate().getYear() != year)
			{
				break;
			}
			visits.computeIfAbsent(ABSDateUtils.getWeekNumber(next), k -> new ArrayList<>()).add(ABSDateUtils.getABSDayOfWeek(next));
			// Continuing from the next day finds each delivery date once. Within a week the days
			// come in date order.
			date = ABSDateUtils.getDatePlusDays(next, 1);
		}
		return visits;
	}

	/**
	 * The deliveries of a standard delivery line in the year: per ISO week in which its delivery
	 * scheme delivers, the day numbers of the scheme's days; without a scheme of its own the
	 * customer's (calculateVisitScheme for the customer and department).
	 */
	public Map<Integer, java.util.List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID)
			throws ServerArchipelException
	{
		CustomerDeliverySchemePerWeek scheme = stdDeliveryLine == null ? null : stdDeliveryLine.getDeliveryScheme();
		if (scheme == null || scheme.getAllDays() == null || scheme.getAllDays().isEmpty())
		{
			// A line scheme without days still restricts the year to that scheme's ID. With no
			// scheme at all every scheme counts.
			return calculateVisitScheme(year, new Customer(customerID), departmentID, scheme == null ? -1 : scheme.getID(), true, false);
		}
		Map<Integer, java.util.List<Integer>> visits = new java.util.TreeMap<>();
		// 28 December always lies in the last ISO week of its year, so this gives 52 or 53.
		int weeks = ABSDateUtils.getWeekNumber(java.sql.Date.valueOf(java.time.LocalDate.of(year, 12, 28)));
		for (int week = 1; week <= weeks; week++)
		{
			// Only the scheme decides here. Closing days and the customer's delivery days are not
			// applied.
			if (!isWeekDeliveryWeek(year, week, scheme.getFrequency(), scheme.getOffsetWeek()))
			{
				continue;
			}
			java.util.List<Integer> days = new ArrayList<>();
			for (Day day : scheme.getAllDays())
			{
				days.add((int) day.getDayNumber());
			}
			// Sorted, so every delivery week gets the same ascending list.
			java.util.Collections.sort(days);
			visits.put(week, days);
		}
		return visits;
	}
}
