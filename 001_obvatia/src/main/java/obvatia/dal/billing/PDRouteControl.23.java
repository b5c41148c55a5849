package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;

	/* Routecontrol Is DEFINED AS UNIQUE BY DrivingDate+RouteId key */
	@Override
	public boolean existsDifferentRouteControlForRouteAndDrivingDate(final long routeControlID, final long routeID, final Date drivingDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select 1\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					" where RC.ROUTE_ID = ?\r\n" +
					"   and RC.DRIVINGDATE = ?\r\n" +
					"   and RC.ROUTECONTROL_ID <> ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index, routeControlID);

			rs = stmt.executeQuery();
			// True when any other route control has the same route and driving date, which keeps
			// the pair unique; passing the id of the row being edited excludes that row itself.
			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			// A database error is reported as no duplicate found after the handler has processed
			// it.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<RouteControl> getAllPreviousWeekRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		int index = 1;

		try {
			final String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  join ROUTE R \r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" +
					" where RC.SETTLEMENTSTATUS <> 3\r\n" +
					"   and RC.DRIVINGDATE >= ?\r\n" +
					"   and RC.DRIVINGDATE < ?\r\n" +
					"   and RC.PLANT_ID = ?\r\n" +
					" order by RC.ROUTECONTROL_ID desc\r\n";

			stmt = con.prepareStatement(sqlStatement);

			// The window covers the seven days before today and excludes today; for 10 June it
			// takes dates from 3 June through 9 June.
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, ABSDateUtils.getDatePlusDays(currentDate, -7));
			stmt.setDate(index++, currentDate);
			// Only route controls of the plant in the session's current business unit are
			// returned.
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(rs.getDate(index++));
				routeControl.setRoute(new Route());
				routeControl.getRoute().setRouteNumber(rs.getInt(index));
				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public int updateSettlementStatusWithTimeout(final long routeControlID, final int settlementStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "update ROUTECONTROL RC\r\n set RC.SETTLEMENTSTATUS = ?,\r\n " +
					" \t\tRC.SYSTEMUSER_ID = ?, " +
					" \t\tRC.TIMESTAMP = ? where RC.ROUTECONTROL_ID = ?\r\n";

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(index++, settlementStatus);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeControlID);
			// A one second timeout keeps a settlement update from waiting on a row locked by
			// another session; a timeout or any other failure is rethrown as
			// ServerArchipelException with the original message.
			stmt.setQueryTimeout(1);

			return stmt.executeUpdate();
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getUpdatedSettlementStatus(final long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select RC.SETTLEMENTSTATUS\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					" where RC.ROUTECONTROL_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);
			// Same one second limit as the update; on timeout, error or a missing row the method
			// reports status 1.
			stmt.setQueryTimeout(1);

			rs = stmt.executeQuery();
			// A missing route control is reported as status 1, the same as a failure.
			if (!rs.next()) {
				return 1;
			}

			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Return list of RC for route & customer
	 * to determine if there are some RC in status not settled.
	 */
	@Override
	public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(final long customerID, final List<Long> routeIDs) throws ServerArchipelException {

		List<RouteControl> routeControls = new ArrayList<RouteControl>();
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The IN list is built from the route ids, so an empty list yields an empty condition
			// and invalid SQL; callers must pass at least one route id.
			final String sqlString = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE\r\n" +
					"\t  from ROUTECONTROL RC\r\n" +
					"\t where " + prepareConditionsForSqlInSplitted("RC.ROUTE_ID", routeIDs, routeIDs.size()) +
					"\t   and (exists (select 1\r\n" +
					"\t                  from INVOICEHEADER IH\r\n" +
					"\t                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"\t                 and ih.status_id != ? \r\n" +
					"\t\t\t\t\t\t\t\t\t and ih.documenttype = ? \r\n" +
					"\t                   and  IH.DELTOCUSTOMER_LINK_ID = ?) or exists\r\n" +
					"\t        (select 1\r\n" +
					"\t           from PACKINGNOTE PN, DELIVERYPOINT DP\r\n" +
					"\t          where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"\t          and pn.status_id != ? \r\n" +
					"\t            and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
					"\t            and DP.CUSTOMER_ID = ?))\r\n" +
					"\t   and RC.SETTLEMENTSTATUS in (?, ?) ";

			stmt = conn.prepareStatement(sqlString);
			// Cancelled invoices and cancelled packing notes are excluded by status ids looked up
			// per locale, so a stop counts only while one of its documents is still live.
			long statusCancelledInvoice = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			long statusCancelledPackingNote = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			int idx = 1;
			// Binding order follows the placeholders: invoice status, document type 1, customer,
			// packing note status, customer again, then the two settlement statuses 2 and 1.
			stmt.setLong(idx++, statusCancelledInvoice);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, statusCancelledPackingNote);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControls.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return routeControls;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public boolean existsCustomerAndDeliveryPointForRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select count(1) " +
					"  from STOP S" +
					"  where S.ROUTECONTROL_ID = ?" +
					"    and S.DELIVERYPOINT_ID = ?" +
					"    and S.CUSTOMER_LINK_ID = ?" +
					"    and S.STATUS <> 1" +
					"   and S.STATUS <> 2";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			// count always returns one row; the empty check only guards the read.
			return rs.getLong(1) > 0;
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void lockRouteControls(final List<Long> routeControlIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The row locks are held by the current transaction until it ends; with nowait, a row
			// already locked elsewhere makes the select fail at once instead of waiting.
			final String sqlStatement = "select RC.ROUTECONTROL_ID" +
					"  from ROUTECONTROL RC" +
					" where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs.size()) +
					"  for update nowait";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (int i = 0; i < routeControlIDs.size(); i++) {
				stmt.setLong(index++, routeControlIDs.get(i));
			}

			stmt.execute();
		} catch (Exception e) {
			// A lock failure is passed to the handler and the method returns normally, so callers
			// cannot tell from the return whether the locks were taken.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public RouteControlStatusDTO getPackingAndInvoiceGeneratedStatus(final long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final RouteControlStatusDTO routeControlStatusDTO = new RouteControlStatusDTO();

		try {
			final String sqlStatement = "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, RCEI.TAXSTATUS"
					+ ", RC.POCKETPCSTATUS, RC.SOILCOUNTSTATUS, RC.SOILTICKETSPRINTED,        "
					+ "(select 1 from SOILTICKET ST           join ROUTECONTROL"
					+ " RCSOILTICKETS on RCSOILTICKETS.ROUTECONTROL_ID = ST.ROUTECONTROL_ID          where RCSOILTICKETS.SOILTICKETSPRINTED = '"
					+ "Y' and RCSOILTICKETS.ROUTE_ID = RC.ROUTE_ID"
					+ "            and RCSOILTICKETS.DRIVINGDATE between (RC.DRIVINGDATE"
					+ " - 7) and RC.DRIVINGDATE            and ROWNUM = 1) PASTSOILTICKETS,        " +
					"(select 1 from SOILTICKET ST           where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and ROWNUM = 1) EXISTSOILTICKETS,       RCEI."
					+ "FINALIZATIONSTATUS, " + getRecentStartFinalizationTimestamp("RC") + ", " + getRecentEndFinalizationTimestamp("RC")
					+ "  from ROUTECONTROL RC" + "   left outer join ROUTECONTROLEXTRAINFO RCEI" +
					" on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					"  where RC.ROUTECONTROL_ID = " + routeControlID;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			int index = 1;
			// With no matching row the DTO is returned with its default values rather than null.
			if (rs.next()) {
				routeControlStatusDTO.setPackingStatus(rs.getInt(index++));
				routeControlStatusDTO.setInvoicesGenerated(rs.getInt(index++));
				routeControlStatusDTO.setTaxStatus(rs.getInt(index++));
				routeControlStatusDTO.setPocketPcStatus(rs.getInt(index++));
				routeControlStatusDTO.setSoilTicketStatus(rs.getInt(index++));
				routeControlStatusDTO.setSoilTicketsPrinted(rs.getString(index++));
				// The two subselects return 1 or null, so only nullness matters: wasNull after
				// reading the column gives the flag.
				rs.getInt(index++);
				routeControlStatusDTO.setPastSoilTicket(!rs.wasNull());
				rs.getInt(index++);
				routeControlStatusDTO.setExistSoilTicket(!rs.wasNull());
				routeControlStatusDTO.setFinalizationStatus(rs.getInt(index++));
				routeControlStatusDTO.setRouteFinalizationStartTime(rs.getDate(index++));
				routeControlStatusDTO.setRouteFinalizationEndTime(rs.getDate(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControlStatusDTO;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlStatusDTO;
	}

	public RouteControl getRouteControlForRouteFinalizationProcess(final long plantID, final List<Long> routeControlsWithErrors) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select  " + getRouteControlColumnsForSQL() +
					"  from ROUTECONTROL RC" +
					"   join ROUTE R" +
					" on R.ROUTE_ID = RC.ROUTE_ID" +
					"   left outer join EMPLOYEE E" +
					" on E.EMPLOYEE_ID = R.DRIVER_ID" +
					"   left outer join ROUTECONTROLEXTRAINFO RCE" +
					" on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID" +
					"  where RC.PLANT_ID = ?" +
					"    and RC.INVOICESGENERATED = 3" +
					"   and RC.POCKETPCSTATUS = 0" +
					"   and RC.SETTLEMENTSTATUS = 1" +
					"   and RCE.TAXSTATUS = 2" +
					"   and RCE.FINALIZATIONSTATUS = 0" +
					(ABSCollectionsUtils.isEmpty(routeControlsWithErrors) ? ""
							: "   and " + prepareConditionsForSqlNotInSplitted("RC.ROUTECONTROL_ID", routeControlsWithErrors.size(), 999))
					+ " fetch first row only";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plantID);
			// Ids are bound after the plant id in list order, matching the placeholders of the NOT
			// IN clause.
			for (Long rcId : routeControlsWithErrors) {
				stmt.setLong(index++, rcId);
			}

			rs = stmt.executeQuery();

			// Null means no route control is ready for finalization; null is also returned when
			// the query fails.
			if (!rs.next()) {
				return null;
			}

			final RouteControl routeControl = new RouteControl();

			createRouteControlObject(rs, routeControl, 1);

			return routeControl;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	public List<RouteControl> getRouteControlsWithPendingTaxationStatus(final long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> routeControls = new ArrayList<RouteControl>();

		try {
			final String sqlStatement = 
					  "with INVOICESINFOPERROUTECONTROL as" +
					"\r\n" +
					" (select IH.ROUTECONTROL_ID,\r\n" +
					"         count(*) as NUMBEROFINVOICES,\r\n" +
					"         sum(case\r\n" +
					"               when IHE.TAXSTATUS = 2 or IHE." +
					"TAXSTATUS = 4 \t\t\t\t\t\t\t\t\t or IHE." +
					"TAXSTATUS = 5 then\r\n" +
					"                1\r\n" +
					"               else\r\n" +
					"                0\r\n" +
					"             end) as NUMBEROFINVOICESTAXED\r\n" +
					"    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\r\n" +
					"   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\r\n" +
					"   group by IH.ROUTECONTROL_ID)\r\n" +
					"select RC.ROUTECONTROL_ID,\r\n" +
					"       RC.DRIVINGDATE,\r\n" +
					"       RC.POCKETPCSTATUS,\r\n" +
					"       RC.INVOICESGENERATED,\r\n" +
					"       RC.ROUTE_ID,\r\n" +
					"       R.DRIVER_ID,\r\n" +
					"       E.MOBILEDEVICE_ID,\r\n" +
					"       R.ROUTENUMBER\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  join ROUTECONTROLEXTRAINFO RCE\r\n" +
					"    on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID\r\n" +
					"  left join ROUTE R\r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
					"  left join EMPLOYEE E\r\n" +
					"    on E.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
					"  left join INVOICESINFOPERROUTECONTROL\r\n" +
					"    on INVOICESINFOPERROUTECONTROL.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
					+ "\r\n" +
					" where RC.PLANT_ID = ?\r\n" +
					"   and RC.INVOICESGENERATED = 3\r\n" +
					"   and RCE.FINALIZATIONSTATUS = 1\r\n" +
					"   and RCE.TAXSTATUS = 2\r\n" +
					"   and INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICES = INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICESTAXED";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(idx++));
				routeControl.setDrivingDate(rs.getDate(idx++));
				routeControl.setPocketPCStatus(rs.getInt(idx++));
				routeControl.setInvoicesGenStatus(rs.getInt(idx++));
				routeControl.setRoute(new Route(rs.getLong(idx++)));
				// Driver and mobile device ids come from left joins, so a missing driver or device
				// is read as id 0, never null.
				routeControl.getRoute().setDriver(new Employee(rs.getLong(idx++)));
				routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(idx++)));
				routeControl.getRoute().setRouteNumber(rs.getInt(idx));
				routeControls.add(routeControl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControls;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public void updateOrdersReview(final long routeControlID) throws ServerArchipelException {
		// Marks the wearer maintenance review flag as 'Y' on the route control's extra info row.
		pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID,
				"WEARERMAINTENANCEREVIEW",
				"Y", 1);
	}

	@Override
	public boolean existStopWithInvoiceToProcess(final long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existAtLeastOneStop = false;

		try {
			final String sqlStatement = "select S.STOP_ID" +
					"   from STOP S" +
					"   join INVOICEHEADER IH on IH.STOP_ID = S.STOP_ID" +
					"  where S.ROUTECONTROL_ID = ?" +
					"   and S.STATUS in (0, 3)" +
					"   and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();
			existAtLeastOneStop = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the handler runs and false is returned.
			return existAtLeastOneStop;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existAtLeastOneStop;
	}

}
