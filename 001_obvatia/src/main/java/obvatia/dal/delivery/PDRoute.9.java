package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute
{
	private IPDDeliveryScheme        pdDeliveryScheme;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public Stop getNextDateFromMovedStops(java.sql.Date date, java.sql.Date nextDeliveryDate, long customerID, int statusID, long deliveryPointID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop s = null;
		int ssDetermination = 0;
		try
		{
			ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch(Exception ex)
		{
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}
		// A DELIVERYDETERMINATION value of 0, or a failed read, disables the lookup, and the
		// method returns null.
		if(ssDetermination == 0)
		{
			return null;
		}
		try
		{
			String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, rc.pocketpcstatus, RC.INVOICESGENERATED, s.routestop_id, rc.route_id, s.deliverypoint_id " + "\n"
								  + "from stop s, customer cu, routecontrol rc " + "\n" + "where s.customer_link_id = cu.customer_id" + "\n" + "and s.routecontrol_id = rc.routecontrol_id" + "\n"
								  + "and cu.customer_id = ?" + "\n" + (nextDeliveryDate != null ? "and rc.drivingdate <= ?  \nand rc.drivingdate >= ? \n" : "and rc.drivingdate = ? \n")
								  + (statusID != 0 ? "and s.status = " + statusID + "\nand s.routestop_id is not null\n" : "");
			// Delivery point filter: a positive id selects that point, -1 selects stops with no
			// point, and -2 or any other value adds no condition. Only the positive case adds a
			// bind parameter.
			if(deliveryPointID > 0)
			{
				sqlStatement += "and (s.deliverypoint_id = ?)\n";
			}
			else if(deliveryPointID == -1)
			{
				sqlStatement += "and (nvl(s.deliverypoint_id, 0) = 0)\n"; // -1: only stops without a delivery point
			}
			else if(deliveryPointID == -2)
			{
				sqlStatement += ""; // -2: stops of all delivery points are accepted
			}
			sqlStatement += "order by rc.drivingdate";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// Bind order must follow the SQL text: customer first, then the upper bound
			// nextDeliveryDate, then date. With a range, date is the lower bound; without one, it
			// is an exact match.
			if(nextDeliveryDate != null)
			{
				stmt.setDate(idx++, nextDeliveryDate);
			}
			stmt.setDate(idx++, date);
			if(deliveryPointID > 0)
			{
				stmt.setLong(idx++, deliveryPointID);
			}
			rs = stmt.executeQuery();
			// Only the first row is used, which is the earliest driving date because of the order
			// by.
			if(rs.next())
			{
				idx = 1;
				s = new Stop(rs.getLong(idx++));
				s.setStopNumber(rs.getInt(idx++));
				s.setRouteControl(new RouteControl(rs.getLong(idx++)));
				s.getRouteControl().setDrivingDate(rs.getDate(idx++));
				s.getRouteControl().setPocketPCStatus(rs.getInt(idx++));
				s.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++));
				s.setRouteStop(new RouteStop(rs.getLong(idx++)));
				s.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
				long dpID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing delivery
				// point apart from a real id.
				s.setDeliveryPoint((!rs.wasNull()) ? (new DeliveryPoint(dpID)) : null);
				loadInfo(s.getRouteControl().getRoute());
			}
		}
		catch(Exception ex)
		{
			// On any error the caller gets null, the same result as when no moved stop is found.
			s = null;
			ExceptionHandlerServer.handle(ex);
			return s;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return s;
	}

	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		String routeAndStopnumber = "";
		String sql1 = "select  r.routenumber, r.description \n" + "   from  route r \n" + "  where  r.route_id = ? \n ";
		String sql2 = "select  st.stopnumber n " + "  from  stop st \n" + "  where  st.stop_id = ? \n ";
		try
		{
			stmt1 = con.prepareStatement(sql1);
			stmt1.setLong(1, routeID);
			rs1 = stmt1.executeQuery();
			if(rs1.next())
			{
				// Route number and description, for example "12 North".
				routeAndStopnumber = rs1.getInt(1) + " " + rs1.getString(2);
			}
			stmt2 = con.prepareStatement(sql2);
			stmt2.setLong(1, stopID);
			rs2 = stmt2.executeQuery();
			if(rs2.next())
			{
				// The stop number is appended, for example "12 North/// 3". If no route is found,
				// the result starts with "/// ".
				routeAndStopnumber = routeAndStopnumber + "/// " + rs2.getInt(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On error, whatever part was already built is returned.
			return routeAndStopnumber;
		}
		finally
		{
			try
			{
				if(rs1 != null)
				{
					rs1.close();
				}
				if(rs2 != null)
				{
					rs2.close();
				}
				if(stmt1 != null)
				{
					stmt1.close();
				}
				if(stmt2 != null)
				{
					stmt2.close();
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return routeAndStopnumber;
	}

	@Override
	public boolean isRouteStopVisited(java.sql.Date date, long customerID, long routeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop s = null;
		int ssDetermination = 0;
		try
		{
			ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch(Exception ex)
		{
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}
		// With DELIVERYDETERMINATION at 0, or unreadable, every route stop is reported as visited.
		if(ssDetermination == 0)
		{
			return true;
		}

		// Only stops whose status is not 1, 4 or 2 count as visited
		
		try
		{
			String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id " 
							+ "\n"
								  + "from stop s, customer cu, routecontrol rc " 
							+ "\n" 
							+ "where s.customer_link_id = cu.customer_id" 
							+ "\n"
								  + "and s.routecontrol_id = rc.routecontrol_id" 
							+ "\n" 
							+ "and cu.customer_id = ?" 
							+ "\n"
							          + "and s.status not in ( 1, 4, 2 ) "
							+ "\n"
							          + "and rc.drivingdate = ?" 
							+ "\n"
							          + "and rc.route_id = ?" 
							+ "\n"
							          + "order by rc.drivingdate ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, routeID);
			
			rs = stmt.executeQuery();
			// One matching stop is enough to report the route stop as visited.
			if(rs.next())
			{
				return true;
			}
			else
			{
				// There is no route stop for the route, date and customer AND this isn't visited
				return false;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was handled, so a query error reports not visited.
		return false;
	}

	
	
	@Override
	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;
		try
		{
			String sqlStatement = "select rs.route_id\n" + "  from routestop rs\n" + " where rs.routestop_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				r = new Route(rs.getLong(1));
				loadInfo(r);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return r;
	}

	
	
	@Override
	public long getRouteIDByDateAndPlant(int routeNumber, java.sql.Date drivingDate, long plantID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;
		try
		{
			// The driving date is turned into a day number and matched through the DAY table to
			// the route's driving day.
			int dayNr = ABSDateUtils.getABSDayOfWeek(drivingDate);
			// A plantID of -1 searches routes of all plants. The plant placeholder is then
			// omitted, so the day number becomes parameter 2 instead of 3.
			String sqlStatement = "select r.route_id\n"
								    + "from route r \n" 
								    + "where r.routenumber = ?\n" 
								   		+ (plantID != -1 ? "and r.plant_id = ?\n" : "") 
								   + "and r.drivingday_id = (select d.day_id from day d where d.daynumber = ? )";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, routeNumber);
			if(plantID != -1)
				stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, dayNr);
			rs = stmt.executeQuery();
			// -1 means no route with this number runs on that weekday, and it is also returned
			// after an error.
			if(!rs.next())
				return -1;
			else
				return rs.getLong(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	
	
	@Override
	public void updatePlantIDAndDepotID(long routeID, long toPlantID, long toDepotID) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Transaction.getConnection();
			String sqlStatement = "UPDATE ROUTE SET PLANT_ID = ?, DEPOT_ID = ? WHERE ROUTE_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, toPlantID);
			// A negative depot id clears DEPOT_ID to NULL, while the plant id is always written as
			// given.
			if(toDepotID > -1)
				stmt.setLong(2, toDepotID);
			else
				stmt.setNull(2, java.sql.Types.NUMERIC);
			stmt.setLong(3, routeID);
			stmt.executeUpdate();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	
	
	
	
	
	@Override
	public java.sql.Date getPreviousDrivingDateOfCurrentRouteID(long routeControlID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date previousDrivingDate = null;
		try
		{
			String sqlStatement =
				  "select DRIVINGDATE\r\n"
				+ "  from (select RC2.DRIVINGDATE\r\n"
				+ "          from ROUTECONTROL RC, ROUTECONTROL RC2\r\n"
				+ "         where RC2.ROUTE_ID = RC.ROUTE_ID\r\n"
				+ "           and RC2.PLANT_ID = RC.PLANT_ID\r\n"
				+ "           and RC.ROUTECONTROL_ID = ?\r\n"
				+ "           and RC2.ROUTECONTROL_ID <> RC.ROUTECONTROL_ID\r\n"
				+ "           and RC2.DRIVINGDATE < RC.DRIVINGDATE\r\n"
				+ "         order by RC2.DRIVINGDATE desc)\r\n"
				+ " where ROWNUM < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next())
				previousDrivingDate = rs.getDate(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Null when there is no earlier driving date or the query failed.
		return previousDrivingDate;
	}
	
	@Override
	public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException
	{
		ArrayList<Route> routes = getAllRoutesFromRouteControls(sc, false);
		// A null from the route control lookup is passed straight to the caller.
		if(routes == null)
			return null;
		Route r = null;
		DeliveryScheme ds = null;
		DeliveryScheme ds2 = null;
		Iterator it = routes.iterator();
		while(it.hasNext())
		{
			r = (Route)it.next();
			ds = r.getDeliveryScheme();
			Iterator it2 = dSchemes.iterator();
			while(it2.hasNext())
			{
				ds2 = (DeliveryScheme)it2.next();
				// A route stays only if its scheme matches every scheme in dSchemes. The break is
				// needed because calling remove twice for the same element would make the iterator
				// throw IllegalStateException. An empty dSchemes keeps all routes.
				if(!pdDeliveryScheme.matchDeliveryScheme(ds, ds2))
				{
					it.remove();
					break;
				}
			}
		}
		return routes;
	}

	/**
	 * Retrieve all master codes for a route.
	 */
	@Override
	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is created before the query, so callers get an empty list rather than null on
		// error.
		final List<DTOCode> al = new ArrayList<DTOCode>();
		try
		{
			final String sqlStatement = 
					  "select R.ROUTENUMBER, "
					+ "       R.ROUTECODE "
					+ "  from ROUTECODEMASTER R ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				DTOCode dto = new DTOCode(rs.getLong(1), rs.getString(2));  
				al.add(dto);
			}
		}
		catch(Exception e)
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
	 * Retrieve the routenumber and driving day for a route.
	 */
	@Override
	public DTONumber getRouteNumberAndDay(long routeControlID) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Null when the route control does not exist or the query fails.
		DTONumber result = null;
		try
		{
			final String sqlStatement = 
					  "select R.ROUTENUMBER, "
					+ "       R.DRIVINGDAY_ID "
					+ "  from ROUTE R "
					+ "\t join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
					+ " where RC.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				result = new DTONumber(rs.getInt(1), rs.getInt(2));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Retrieve routestop customer id's and driving day for a routenumber and sort sequence at the current plant.
	 */
	@Override
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSequence) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();
		try
		{
			final String sqlStatement = 
					  "select RS.CUSTOMER_ID, R.DRIVINGDAY_ID "
					+ "  from ROUTE R "
					+ "  join ROUTESTOP RS "
					+ "    on RS.ROUTE_ID = R.ROUTE_ID "
					+ " where R.ROUTENUMBER = ? "
					+ "   and R.PLANT_ID = ? "
					+ "   and RS.SORTSEQUENCE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeNumber);
			// Results are limited to routes of the session's current plant.
			stmt.setLong(2, getSession().getCurrentPlantID());
			stmt.setString(3, sortSequence);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				result.add(new DTONumber(rs.getInt(1), rs.getInt(2)));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Retrieves route numbers, description and further information for the routes with packing notes on the selected date.
	 */
	@Override
	public List<DTOTSRouteInfo> getRoutesForSelection(Date date, boolean pendingNotes) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Status ids are looked up by packing note codes "10", "20" and "30" for the session
		// locale.
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		List<DTOTSRouteInfo> routeList = new ArrayList<DTOTSRouteInfo>();
		try
		{
			final String sqlStatement = 
					  "select distinct R.ROUTE_ID, "
					+ "                R.ROUTENUMBER, "
					+ "                R.DESCRIPTION, "
					+ getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ ", "
					+ "                (select DEP.DESCRIPTION "
					+ " from DEPOT DEP "
					+ " where DEP.DEPOT_ID = R.DEPOT_ID "
					+ " ) DEPOT, "
					+ "                RC.PACKINGDEADLINE, "
					+ "                RC.ROUTECONTROL_ID "
					+ "  from PACKINGNOTE PN "
					+ "  join ROUTECONTROL RC "
					+ "    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "  join ROUTE R "
					+ "    on RC.ROUTE_ID = R.ROUTE_ID "
					+ " where PN.PROCESSBUSINESSUNIT_ID = ? "
					+ (getSSPackingNoteOverviewDate() == 0 ? "   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")
					+ (pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?) ")
					+ " order by RC.PACKINGDEADLINE, R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			// Only the non-pending query has a third status placeholder, at position 5. Pending
			// notes therefore cover statuses "10" and "20", and the full list adds "30".
			if(!pendingNotes)
				stmt.setLong(index, statusPrinted);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				index = 1;
				DTOTSRouteInfo route = new DTOTSRouteInfo(rs.getInt(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDrivingDay(rs.getString(index++));
				route.setDepot(rs.getString(index++));
				route.setDeadline(rs.getTime(index));
				// After setDeadline reads column 6 without advancing, index is still 6. The
				// pre-increment moves it to 7, which is RC.ROUTECONTROL_ID.
				route.setRouteControlId(rs.getLong(++index));
				routeList.add(route);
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
		return routeList;
	}
	
	private int getSSPackingNoteOverviewDate()
	{
		try
		{
			return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOVERVIEWDATE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PACKINGNOTEOVERVIEWDATE");
		}
		// 0 is the fallback when the setting cannot be read, which selects production date
		// filtering.
		return 0;
	}

	@Override
	public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId, Date drivingDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt =
            null;
        ResultSet rs = null;
        ArrayList<Route> objectList = null;
        int idx = 1;
		try
		{
			String sqlStmt = 
					"select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION " + " from ROUTE R, ROUTECONTROL RC"
					+ " where R.PLANT_ID = ?"
					+ "   and RC.ROUTE_ID = R.ROUTE_ID"
					+ "   and RC.DRIVINGDATE = ?"
					+ " order by R.ROUTENUMBER";
			
			stmt =
					con.prepareStatement(sqlStmt);
			stmt.setLong(idx++, plantId);
			// idx is 2 here, the driving date placeholder.
			stmt.setDate(idx, drivingDate);
			
			rs = stmt.executeQuery();
			// The list is created only after the query succeeds. If preparing or executing fails,
			// the method returns null instead of an empty list.
			objectList =
					new ArrayList<Route>();

			while (rs.next())
			{
				idx = 1;
				Route route = new Route(rs.getLong(idx++));
				route.setRouteNumber(rs.getInt(idx++));
				// idx is 3 here, the description column.
				route.setDescription(rs.getString(idx));
				objectList.add(route);
			}
		}
		catch (Exception sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
        return objectList;
	}
}
