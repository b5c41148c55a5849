package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("nls")
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {


	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the next route control of the route with the given code, after the current driving date
	 *
	 * @param routeCode the route code
	 * @param currentDrivingDate current Driving Date
	 *
	 * @return the next route control of the route with the given code, or null if there is none
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */	
	@Override
	public RouteControl getNextRouteControlByCode(String routeCode, java.sql.Date currentDrivingDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The strict "greater than" skips any route control on the current driving date
			// itself, and "fetch first 1 rows only" together with the ascending order returns the
			// nearest later one.
			final String sqlStatement =
					"select RC.ROUTECONTROL_ID\n" +
							"          from ROUTECONTROL RC, ROUTE R\n" +
							"         where RC.ROUTE_ID = R.ROUTE_ID\n" +
							"           and R.ROUTECODE = ?\n" +
							"           and RC.DRIVINGDATE > ?\n" +
							"           and RC.PLANT_ID = ?\n" +
							"         order by RC.DRIVINGDATE asc\n" +
							"fetch first 1 rows only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, routeCode);
			stmt.setDate(index++, currentDrivingDate);
			// The plant filter is taken from the session's current business unit, not passed in by
			// the caller.
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return new RouteControl(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long plantId, long customerId) throws ServerArchipelException {
		List<RouteControl> result = null;
		// The search starts tomorrow, one day after the current system date, and moves forward a
		// day at a time until at least one route control qualifies.
		java.sql.Date nextAvailableDate = ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), 1);
		result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
		// The loop ends only when the query returns a non-empty list for the date being tried.
		while(result.isEmpty()){
			nextAvailableDate = ABSDateUtils.getDatePlusDays(nextAvailableDate, 1);
			result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
		}
		// The date that produced the first non-empty result is returned as a long.
		return (ABSDateUtils.fromDateToLong(nextAvailableDate));
	}


	@Override
	public Long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long plantId, long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select RC.DRIVINGDATE\n" +
					"from ROUTECONTROL RC join  STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
					"join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" +
					"where RC.SETTLEMENTSTATUS != ?\n" +
					"and RC.POCKETPCSTATUS in (?, ?)\n" +
					"and S.CUSTOMER_LINK_ID = ?\n" +
					"and S.STATUS in (?, ?)\n" +
					"and R.PLANT_ID = ?\n" +
					"and RC.DRIVINGDATE > ?\n" +
					"order by RC.DRIVINGDATE asc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same int codes are bound to different columns: the settlement status to exclude,
			// then the two allowed pocket PC statuses, then the two allowed stop statuses. Keep
			// this order in step with the placeholders.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, plantId);
			// Only driving dates strictly after today qualify; the rows are sorted ascending, so
			// the first row is the earliest such date.
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();

			if(rs.next()) return ABSDateUtils.fromDateToLong(rs.getDate(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached when no row matched or the query failed; either way the answer falls back to
		// tomorrow.
		return ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now().plusDays(1)));
	}

	/**
	 * Get driving date
	 *
	 * @param routeControlID the id of the route control for which to get the driving date
	 *
	 * @return driving date for the given routeControlID
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */	
	@Override
	public java.sql.Date getDrivingDate(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sql = "select rc.drivingdate " +
				"  from routecontrol rc " +
				" where rc.routecontrol_id = ?" ;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1,  routeControlID);

			rs = stmt.executeQuery();

			if(!rs.next()){
				return null;
			} else {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}


	/**
	 * Returns the list of the internal BU of the given RC
	 *
	 * @param routeControlID  the id of the route control.
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getInternalBUListForRouteControl(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Long> internalBUList = new ArrayList<>();

		try {
			final String sqlStatement =
					"select RBU.INTERNALPROCESSINGBU_ID " +
							"from ROUTECONTROLINTERNALBU RBU " +
							"where RBU.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			// A route control without internal business units gives an empty list, and an error
			// after some rows returns those rows read so far.
			while (rs.next()) {
				internalBUList.add(Long.valueOf(rs.getLong(1)));
			}

			return internalBUList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

			return internalBUList;
		} finally {
			DbUtils.close(rs, stmt);

		}
	}


	/**
	 *
	 * Set the settlement status to Not started for all the route controls that are linked to the given batch by using
	 * Routecontrolextrainfo.vertexpostingbatchid column.
	 *
	 * @param batchID the postingbatch id
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@Override
	public void updateSettlementStatusNotStartedUsingTheBatchID(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Every route control with an extra-info row pointing at this posting batch gets
			// settlement status 1; a batch with no such rows updates nothing.
			final String sqlStatement = "update  ROUTECONTROL RC\n" +
					" set RC.SETTLEMENTSTATUS = ? " +
					" where exists (" +
					" select 1" +
					" from ROUTECONTROLEXTRAINFO RCE" +
					" where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					" and RCE.VERTEXPOSTINGBATCHID = ?" +
					" )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 1L);
			stmt.setLong(2, batchID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(stmt);
		}
	}


	/**
	 * Locks the route controls linked to the given vertex quote batch
	 *
	 * @param vertexBatchID the id of the vertex quote batch
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@Override
	public void lockRouteControlForVBC(long vertexBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// "for update nowait" takes row locks on the matching route controls within the
			// current transaction and fails at once, instead of waiting, if another session
			// already holds one. The rows themselves are never read; only the locks matter.
			final String sqlStatement =
					"select ROUTECONTROL_ID" +
							"   from ROUTECONTROL RC" +
							"  where exists " +
							" (select 1" +
							"     from ROUTECONTROLEXTRAINFO RCE" +
							"    where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
							"      and RCE.VERTEXQUOTEBATCHID = ?) for update nowait";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, vertexBatchID);

			stmt.executeQuery();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The join conditions carry all the filters, so an inner join with them in the on clause
		// behaves like a where clause. The count is always one row, so returning false on no row
		// only covers an empty result set.
		String sqlStatement =
				"select count(1)\n" +
						"  from INVOICEHEADER IH\n" +
						"  join ROUTECONTROL RC\n" +
						"    on IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
						"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
						"   and IH.INVOICETYPE = ?\n" +
						"   and RC.POCKETPCSTATUS = ?\n" +
						"   and IH.REALCOLLECTIONTYPE = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Invoice type, pocket PC status and real collection type are all bound to 1.
			stmt.setLong(2, 1L);
			stmt.setLong(3, 1L);
			stmt.setLong(4, 1L);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
			return rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RouteControl> result = new ArrayList<>();

		try {
			// Newest route controls come first because of the descending ID order. The route
			// number is the only route field filled in.
			final String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER \r\n" +
					"  from ROUTECONTROL RC \r\n" +
					"  join ROUTE R \r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" +
					" where R.AUTOMATICSETTLEMENT = 'Y' \r\n" +
					"   and RC.SETTLEMENTSTATUS = ? \r\n" +
					"   and RC.POCKETPCSTATUS = ? \r\n" +
					"   and RC.PLANT_ID = ? \r\n" +
					" order by RC.ROUTECONTROL_ID desc ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Settlement status 1 and pocket PC status 2 select the route controls ready for
			// automatic settlement on routes flagged 'Y'.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControl.setRoute(new Route());
				routeControl.getRoute().setRouteNumber(rs.getInt(3));

				result.add(routeControl);
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadSalesNoteCustomerList(RouteControl routeControl, long invoiceBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<Long> salesNoteCustomerList = new ArrayList<>();

		try {
			// The three packing note statuses are looked up by code in the cache using the session
			// locale, so their IDs are not fixed values.
			long statusPackingNoteID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());

			final String sqlStatement =
					"select C.CUSTOMER_ID" +
							"   from PACKINGNOTE PN" +
							"   join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" +
							"   join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID" +
							"   join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID" +
							"   join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID" +
							"  where PN.ORIGIN = ?" +
							"    and PN.STATUS_ID in (?, ?, ?)" +
							"    and PN.PROCESSBUSINESSUNIT_ID = ?" +
							"    and PN.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Origin 11 restricts the packing notes to one origin; customers are reached through
			// distribution point, department and customer.
			stmt.setInt(1, 11);
			stmt.setLong(2, statusPackingNoteID);
			stmt.setLong(3, statusInProgressID);
			stmt.setLong(4, statusProcessedID);
			stmt.setLong(5, invoiceBU);
			stmt.setLong(6, routeControl.getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				salesNoteCustomerList.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list is set even after a failure, so the route control then gets an empty or partly
		// filled list, never null.
		routeControl.setSalesNoteCustomerList(salesNoteCustomerList);
	}

	@Override
	public RouteControl getRouteControlInfoForMarkReadyForTransfer(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement =
					"select E.EMPLOYEE_ID,\r\n" +
							"       E.MOBILEDEVICE_ID,\r\n" +
							"       case\r\n" +
							"         when exists (select ST.STOPTYPE\r\n" +
							"                 from STOP ST\r\n" +
							"                where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"                  and ST.STATUS not in (?, ?, ?)\r\n" +
							"                  and ST.STOPTYPE <> ?) then\r\n" +
							"          0\r\n" +
							"         else\r\n" +
							"          1\r\n" +
							"       end HASONLYPICKUPSTOPS,\r\n" +
							"       RC.DRIVINGDATE,\r\n" +
							"       RC.PACKINGSTATUS,\r\n" +
							"       RC.POCKETPCSTATUS,\r\n" +
							"       RC.SETTLEMENTSTATUS,\r\n" +
							"       RC.INVOICESGENERATED,\r\n" +
							"       RC.ROUTE_ID,\r\n" +
							"       R.SPAREROUTE\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							"  join ROUTE R\r\n" +
							"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" +
							"  left join EMPLOYEE E\r\n" +
							"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" +
							" where RC.ROUTECONTROL_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The first three values are the stop statuses ignored by the pickup-only check, the
			// fourth is the stop type that counts as a pickup, and the last is the route control
			// ID; the order must match the placeholders in the SQL.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 2);
			stmt.setLong(index, routeControlID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			// Reset the counter, since it was used for the statement parameters and the result
			// columns are read again from column 1 in select order.
			index = 1;

			RouteControl routeControl = new RouteControl(routeControlID);

			// When EMPLOYEE_ID is null the driver is left unset, so the left join to EMPLOYEE can
			// yield a route control without a driver instead of one with driver ID 0.
			long employeeID = rs.getLong(index++); //getLong returns 0 for a null EMPLOYEE_ID, so use wasNull() to verify the value
			if (!rs.wasNull()) {
				routeControl.setDriver(new Employee(employeeID));
			}

			// The device ID is read from the same left-joined EMPLOYEE row as the driver ID, so a
			// non-null value here comes from the employee row set as driver just above.
			long mobileDeviceID = rs.getLong(index++);
			if (!rs.wasNull()) {
				routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
			}

			// HASONLYPICKUPSTOPS is 1 only when no stop of this route control has a status outside
			// the three excluded ones and a stop type other than the one bound fourth; a route
			// control with no stops at all also yields 1.
			routeControl.setHasOnlyPickStops(rs.getInt(index++) == 1);
			routeControl.setDrivingDate(rs.getDate(index++));
			routeControl.setPackingstatus(rs.getInt(index++));
			routeControl.setPocketPCStatus(rs.getInt(index++));
			routeControl.setSettlementstatus(rs.getInt(index++));
			routeControl.setInvoicesGenStatus(rs.getInt(index++));

			routeControl.setRoute(new Route(rs.getLong(index++)));
			// Only the exact string "Y" marks a spare route; null or any other value reads as
			// false.
			routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index)));

			return routeControl;
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		super.actionsAfterRemovePO(id);
		// Virtual routes are unlinked from a removed main route control only when the combined
		// route logistics module is active.
		boolean hasCombineRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		if (hasCombineRouteLogistics) {
			unlinkVirtualRoutes(id);
		}
	}

    private void unlinkVirtualRoutes(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
			// Virtual route controls keep their extra-info rows; only the link to the removed main
			// route control is cleared.
			final String sqlStatement =
					"update ROUTECONTROLEXTRAINFO RCEI\r\n" +
					"   set RCEI.MAINROUTECONTROL_ID = null\r\n" +
					" where RCEI.MAINROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			stmt.executeUpdate();
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}


	@Override
	public List<Long> getVirtualRouteControlsIDsList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;

		List<Long> routeControls = new ArrayList<>();

		try {
			final String sqlStatement =
					"select RCEI.ROUTECONTROL_ID\r\n" +
							"  from ROUTECONTROLEXTRAINFO RCEI\r\n" +
							" where RCEI.MAINROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			// The same counter value 1 is used for the parameter and for the result column, since
			// both are the first position.
			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				routeControls.add(Long.valueOf(rs.getLong(index)));
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		Map<RouteControl, Integer> routeControls = new HashMap<>();

		try {
			// The main route control and all virtual ones linked to it are counted together, and
			// only stops numbered 0 are counted. Route controls without such stops do not appear
			// in the map.
			final String sqlStatement =
					"select S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER, count(S.STOP_ID)\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							"  join STOP S\r\n" +
							"    on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"  join PLANT P\r\n" +
							"    on P.PLANT_ID = RC.PLANT_ID\r\n" +
							"  join ROUTE R\r\n" +
							"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
							" where (RC.ROUTECONTROL_ID = ? or\r\n" +
							"       RC.ROUTECONTROL_ID in\r\n" +
							"       (select RCEI.ROUTECONTROL_ID\r\n" +
							"           from ROUTECONTROLEXTRAINFO RCEI\r\n" +
							"          where RCEI.MAINROUTECONTROL_ID = ?))\r\n" +
							"   and S.STOPNUMBER = 0\r\n" +
							" group by S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, mainRouteControlID);
			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column reading restarts at 1 for each row.
				index = 1;
				RouteControl rc = new RouteControl(rs.getLong(index++));

				rc.setPlant(new Plant());
				rc.getPlant().setCode(rs.getString(index++));

				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(index++));

				// Each key is a new RouteControl per row, so map lookups depend on how
				// RouteControl defines equality.
				routeControls.put(rc, rs.getInt(index)); // stops
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		RouteControl routeControl = null;

		try {
			// Only the ID and the optimizing status are loaded; null is returned when no row has
			// this ID.
			final String sqlStatement =
					"select RC.ROUTECONTROL_ID,\r\n" +
							"       RC.OPTIMIZINGSTATUS\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setOptimizingStatus(rs.getInt(index));
			}

		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControl;
	}

	@Override
	public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		Map<Long, Integer> routes = new HashMap<>();

		// An empty list returns at once, so no SQL is built with an empty IN condition.
		if (routeControlIDs.isEmpty()) {
			return routes;
		}

		try {
			final String sqlStatement =
					"select S.ROUTECONTROL_ID, count(1)\r\n" +
							"  from STOP S\r\n" +
							" where S.STOPNUMBER = 0\r\n" +
							"   and " + prepareConditionsForSqlInSplitted("S.ROUTECONTROL_ID", routeControlIDs.size()) +
							" group by S.ROUTECONTROL_ID";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Each ID fills its own placeholder, so duplicate IDs are bound twice but give a
			// single grouped row.
			for (int i = 0; i < routeControlIDs.size(); i++) {
				stmt.setLong(idx++, routeControlIDs.get(i));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				long routeControlID = rs.getLong(index++);

				routes.put(routeControlID, rs.getInt(index));
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routes;
	}
}
