package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

// Database access and packing-status logic for route controls: looking up driving dates and mileage,
// recalculating packing statuses, and loading bag counts.
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	@Override
	public RouteControl getRouteControlForOutscanSortBatch(java.sql.Date plannedDate, long custID, long plantId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {
			String sql = "select RC.ROUTECONTROL_ID\n" + "  from ROUTECONTROL RC\n" + "  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID\n"
					+ " where RC.DRIVINGDATE = ?\n" + " and R.PLANT_ID = ?\n" + "   and exists (select 1\n" + "          from STOP S\n"
					+ "         where S.CUSTOMER_LINK_ID = ?\n" + "           and S.STATUS <> ?\n" + "           and S.STATUS <> ?\n"
					+ "           and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";

			stmt = con.prepareStatement(sql);
			int idx = 1;
			stmt.setDate(idx++, plannedDate);
			stmt.setLong(idx++, plantId);
			stmt.setLong(idx++, custID);
			// Stops in status 1 or 2 are left out, so only route controls with a stop in some
			// other status match; only the first row is used.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	@Override
	public double getMileagePrevDay(String truckCode, java.sql.Date routeControlDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double endMileage = 0;
		try {
			// Rows are newest first, so the first row is the most recent earlier driving date for
			// this truck. With no earlier row the result is 0.
			String sqlString = " SELECT RC.Endmileage " + " FROM  ROUTECONTROL RC " + " WHERE RC.TRUCKCODE =  " + "? " + "  AND RC.DRIVINGDATE  < "
					+ "? " + " ORDER BY RC.DRIVINGDATE DESC";
			stmt = con.prepareStatement(sqlString);

			stmt.setString(1, truckCode);
			stmt.setDate(2, routeControlDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				endMileage = rs.getDouble(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return endMileage;
	}

	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String statusCode = "-1";
		try {
			// Only PN status codes 10, 20 and 30 count. The lowest code present is returned as a
			// string, or "-1" when the route control has none of those notes.
			String sqlStatement =
					"select coalesce(( select min (s.code) from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') and p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ?), '-1' ) from dual";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				statusCode = rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statusCode;
	}

	@Override
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean movedIN) throws ServerArchipelException {
		// The movedIN flag is not used; moving or cancelling a stop in any direction just
		// recalculates the packing status.
		updateRouteControlPackingStatus(routeControl);
	}

	@Override
	public java.sql.Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select rc.drivingdate\n" + "  from stop s, routecontrol rc\n" + " where s.routestop_id = ?\n"
					+ "   and s.routecontrol_id = rc.routecontrol_id\n" + "   and rc.drivingdate <= ? \n" + "   and s.status <> ?\n" + "   and s.status <> ?\n"
					+ "   order by rc.drivingdate desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeStopID);
			// Only visits up to today count; stops in status 1 or 2 are ignored. The latest
			// driving date is returned, or null when there is none.
			stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;

			return rs.getDate(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public boolean hasBagTag() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
	}

	public boolean hasBULKPACKINGASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
	}

	public boolean hasTRUCKLOADASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT);
	}

	public boolean hasVertexTax() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
	}

	public boolean hasUNFCUSTOM() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
	}

	private boolean hasContainers() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE") && systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
	}

	public boolean hasCombinedRouteLogistics() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
	}

	public boolean hasROUTEASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT);
	}

	@Override
	public void updateBulkPutUpGeneratedTs(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The first-timestamp column is set only while it is still null; after that, each call
			// updates only the last timestamp. The user is overwritten on every call.
			String sqlStatement = " update ROUTECONTROL RC " + "   set  RC.BULKPUTUPLASTTIMESTAMP = case " + "                  when RC.BULKPUTUPFIRSTTIMESTAMP is not null"
					+ " then ? " + "                         else " + "                       RC.BULKPUTUPLASTTIMESTAMP " + "                  end, "
					+ "   RC.BULKPUTUPFIRSTTIMESTAMP = case " + "                  when RC.BULKPUTUPFIRSTTIMESTAMP is null" + " then ? "
					+ "                         else " + "                       RC.BULKPUTUPFIRSTTIMESTAMP " + "                  end, "
					+ "   RC.BULKPUTUPSYSTEMUSER_ID = ? " + " where  RC.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx, routeControl.getID());
			long rows = stmt.executeUpdate();
			logger.debug("updateBulkPutUpGeneratedTs, rows updated=" + rows);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "updateBulkPutUpGeneratedTs: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp bulkPutupTimes = null;
		long routeId = routeControl.getRoute().getID();
		java.sql.Date drivingDate = new java.sql.Date(routeControl.getDrivingDate().getTime());
		// This looks up the same route exactly seven days before, for example a driving date of
		// the 15th queries the 8th. The result is null when there is no such route control.
		java.sql.Date sevenDaysAgo = ABSDateUtils.getDatePlusDays(drivingDate, -7);
		
		try {
			String sqlStatement = "select RC.BULKPUTUPFIRSTTIMESTAMP " + "  from ROUTECONTROL RC " + "  where RC.ROUTE_ID = ? " + "   and RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx, sevenDaysAgo);
			rs = stmt.executeQuery();

			if (rs.next()) {
				bulkPutupTimes = rs.getTimestamp(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "getBulkPutUpTimestampOneWeekEarlier: " + e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bulkPutupTimes;
	}
	@Override
	public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControls) throws ServerArchipelException {
		// A note ID of -1 means no packing note is left out when checking for completion.
		this.updatePackingStatusAfterPNProcessing(routeControls, -1L);
		
	}

	@Override
	public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControls, long pnIDToExclude) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			/*
			 * To update  PACKINGSTATUS to Completed only if the ALL packingnotes have status Processed or Cancelled
			 */
			String sqlStatement = " update ROUTECONTROL A\n" + " set A.PACKINGSTATUS = 4" + " where not exists\n" + " (select 1"
					+ " from PACKINGNOTE PN, STATUS S\n" + " \twhere PN.STATUS_ID = S.STATUS_ID\n" + " \tand S.STATUSTYPE ='PN' and S.CODE not in (30, 40 ) \n"
					+ " and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n"
					+ (pnIDToExclude > 0 ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ") + " )\n"
					+ " and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID)\n" + " and A.PACKINGSTATUS <>  4"
					+ " and " + prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", routeControls.size());

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (int i = 0; i < routeControls.size(); i++) {
				stmt.setLong((i + 1), routeControls.get(i).longValue());
			}
			long rows = stmt.executeUpdate();
			logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
			// The statement is closed here because the variable is reused for the per-unit updates
			// below; the finally block closes only the last one.
			DbUtils.close(stmt);

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				for (Iterator iter = routeControls.iterator(); iter.hasNext();) {
					long rcID = (long) iter.next();

					List internalBUList = getInternalBUListForRouteControl(rcID);
					for (Iterator internalBULoop = internalBUList.iterator(); internalBULoop.hasNext();) {
						long internalBuID = (long) internalBULoop.next();
						// An internal unit is only completed when it has at least one note in
						// status 30 for this route control. A unit whose notes are all cancelled
						// (status 40) is not completed.
						sqlStatement = " update ROUTECONTROLINTERNALBU a\n" + " set A.PACKINGSTATUS = 4 where not exists\n" + "\t\t(select 1 from PACKINGNOTE PN, STATUS S\n"
								+ " \t\twhere PN.STATUS_ID = S.STATUS_ID\n" + " \t\tand S.STATUSTYPE = 'PN' and S.CODE not in (30, 40 ) \n"
								+ " \t\tand PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" + (pnIDToExclude > 0 ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ")
								+ " and PN.INTERNALPROCESSINGBU_ID = ?)\n"
								+ " and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID and PN.INTERNALPROCESSINGBU_ID = ? "
								+ "\t\t\t\t\t\t\tand PN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = 30)) and A.PACKINGSTATUS <>  4 and A.ROUTECONTROL_ID = ? and a.INTERNALPROCESSINGBU_ID = ?";

						stmt = con.prepareStatement(sqlStatement);
						int idx1 = 1;
						// Four bind values are needed: the unit ID three times and the route
						// control ID once, in the order the placeholders appear.
						stmt.setLong(idx1++, internalBuID);
						stmt.setLong(idx1++, internalBuID);
						stmt.setLong(idx1++, rcID);
						stmt.setLong(idx1++, internalBuID);

						stmt.executeUpdate();
						DbUtils.close(stmt);
					}
				}
			}

		} catch (Exception e) {
			// Failures are only logged and not rethrown, so a failed update leaves statuses as
			// they were and the caller carries on.
			ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
		return;
	}

	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> al = new ArrayList<>();
		// The cancelled status ID is concatenated into the SQL, so cancelled notes are left out of
		// the total bag count.
		long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		try {
			String sqlStatement = "select rc.routecontrol_id," + " rc.drivingdate," + " r.route_id," + "        r.routenumber," + "        r.description,"
					+ "        (select count(1)" + "           from packingnote pn" + "          where pn.routecontrol_id = rc.routecontrol_id" + " and pn.status_id <> "
					+ statusPNCancelled + ") " + "totalBags," + "        (select count(1)"
					+ "           from packingnote pn" + "          where pn.routecontrol_id = rc.routecontrol_id" + "            and pn.status_id = "
					+ "(select s.status_id" + "                                  from status s" + "                                 where s.statustype = 'PN'"
					+ "                                  and s.code = 30)) "
					+ "bagsProcessed," + "        (select /* index (BT XIF3BAGTAG) */ count(1)"
					+ "           from packingnote pn, bagtag bt" + "          where pn.packingnote_id = bt.packingnote_id"
					+ "            and pn.routecontrol_id = rc.routecontrol_id" + "            and bt.stay_id in (select st.stay_id"
					+ "                                from stay st" + "                               where st.staytype = 6"
					+ "                                and st.staynr in (20, 30))) " + "bagsTransferred,"
					+ "        rc.packingstatus," + "        rc.originaldrivingdate," + "        rc.packingdeadline," + "        d.day_id, d.daynumber,"
					+ "        dd.code," + "        dd.description, rc.systemuser_id, rc.timestamp" + "   from routecontrol rc, route r, day d, day_desc dd"
					+ "  where rc.route_id = r.route_id" + "    and r.drivingday_id = d.day_id" + "    and dd.day_id = d.day_id" + "    and dd.language_id = "
					+ getSession().getCurrentLanguage().getID() + "   " + "and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

			// -1 means no limit on that side of the driving date range
			if (daysBefore != -1) {
				sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
			}

			if (daysAfter != -1) {
				sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The packing status filter comes in as display text and is rewritten to the stored
			// code (1 to 4) before variables are bound. Unknown text is left as it is.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
			if (co != null) {
				String packingStatus = (String) co.value;
				if (packingStatus.equals("Not Put Up Printed")) {
					co.value = 1;
				} else if (packingStatus.equals("Put Up Printed")) {
					co.value = 2;
				} else if (packingStatus.equals("In Progress")) {
					co.value = 3;
				} else if (packingStatus.equals("Completed")) {
					co.value = 4;
				}
			}

			// The date bounds are bound before the selection criteria, in the same order their
			// placeholders were appended above. The criteria bindings then start at the next
			// index.
			if (daysBefore != -1) {
				// A positive daysBefore moves the lower bound into the past; for example, 3 means
				// driving dates from three days before today.
				stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -daysBefore));
			}

			if (daysAfter != -1) {
				stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), daysAfter));
			}

			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read in the order of the select list; adding a column to the query
				// needs a matching read at the same position here.
				int index = 1;
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.getRoute().setDescription(rs.getString(index++));
				rc.setNoOfBagsGenerated(rs.getInt(index++));
				rc.setNoOfBagsProcessed(rs.getInt(index++));
				rc.setNoOfBagsReceived(rs.getInt(index++));
				rc.setPackingstatus(rs.getInt(index++));
				rc.setOriginalDrivingDate(rs.getDate(index++));
				rc.setPackingDeadline(rs.getTime(index++));
				rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
				rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
				rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.setSystemUserID(rs.getLong(index++));
				rc.setTimestamp(rs.getTimestamp(index++));
				al.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	@Override
	public DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl rc) throws ServerArchipelException {
		// A null route control is a no-op and returns null to the caller.
		if (rc == null)
			return null;

		boolean hasScrutinyModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		int ssUpdatePackingStatus = 0;
		try {
			// A missing or unreadable setting is logged and treated as 0, so completion does not
			// wait on invoice generation.
			ssUpdatePackingStatus = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEPACKINGSTATUS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			ssUpdatePackingStatus = 0;
		}

		// Each internal business unit gets its own status row, calculated and written before the
		// route control's overall status.
		if (hasInternalCalc) {
			List internalBUList = getInternalBUListForRouteControl(rc.getID());
			for (Iterator iter = internalBUList.iterator(); iter.hasNext();) {
				long internalBuID = (long) iter.next();
				DTORouteControlPackingStatus dtoRouteControlPackingStatus = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus,
						internalBuID);
				if (dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() > 0) {
					updateRouteControlPackingStatusCodeForInternalBU(rc.getID(), dtoRouteControlPackingStatus.getPackingStatusAfterUpdate(), internalBuID);
				}
			}
		}

		// Passing -1 as the internal business unit calculates the status over the whole route
		// control and not per unit; this result is what callers get back.
		DTORouteControlPackingStatus dtoRouteControlPackingStatusProcessBU = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus, -1L);
		if (dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate() > 0) {
			updateRouteControlPackingStatus(rc.getID(), dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate());
		}
		return dtoRouteControlPackingStatusProcessBU;
	}

	private DTORouteControlPackingStatus calculateRoutePackingStatusAfterUpdate(RouteControl rc, boolean hasScrutinyModule, int ssUpdatePackingStatus,
			long internalBusinessUnitID) throws ServerArchipelException {
		DTORouteControlPackingStatus dtoRouteControlPackingStatus = loadRouteControlPackingNoteStatus(rc.getID(), internalBusinessUnitID);

		// Packing status: 1 not put up printed, 2 put up printed, 3 in progress, 4 completed
		int packingStatus = -1;
		// Status rules, checked in order so the first match wins: no counters among the first
		// three means 1; the first counter present means 2, raised to 3 when the third is also
		// present; the second counter alone means 3. With the scrutiny module and none of those
		// cases, the status is 1 or 2 depending on skipped stops. Otherwise the third and fourth
		// counters together mean 4.
		if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, false)) {
			packingStatus = 1;
		} else if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
			packingStatus = 2;
			if (dtoRouteControlPackingStatus.hasCounters(false, false, true, false)) {
				packingStatus = 3;
			}
		} else if (dtoRouteControlPackingStatus.hasCounters(false, true, false, false)) {
			packingStatus = 3;
		} else if (hasScrutinyModule) {
			boolean skipedStops = hasSkipedStops(rc.getID());
			int packingNoteGen = 1;
			if (!skipedStops) {
				packingNoteGen = 2;
			}
			packingStatus = packingNoteGen;
		} else if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
			// With the UPDATEPACKINGSTATUS setting at 1, completion also needs invoice generation
			// status 3; if that is not met the status stays -1 and nothing is written.
			if (ssUpdatePackingStatus == 1) {
				if (rc.getInvoicesGenStatus() == 3) {
					packingStatus = 4;
				}
			} else {
				packingStatus = 4;
			}
		}
		// A status of -1 means no rule matched, so the after-update value on the DTO is left
		// untouched and callers skip the update.
		if (packingStatus > 0) {
			dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(packingStatus);
		}
		return dtoRouteControlPackingStatus;
	}
}
