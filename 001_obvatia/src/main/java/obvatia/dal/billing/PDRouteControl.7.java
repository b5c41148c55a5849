package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public void updateStatusOfRouteControlAfterProcessingNote(final PackingNote pn, final boolean throwRCLockedException) throws ServerArchipelException {
		if (pn.getRouteControl() != null) {
			int updatePackingStatusSS = systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS");
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

			RouteControl rc = pn.getRouteControl();
			// If "UPDATEPACKINGSTATUS" SS = "0", set new Packing Status of
			// RouteControl to "Processed"
			// if "UPDATEPACKINGSTATUS" SS = "1" AND Invoices have been
			// generated (InvoicesGeneratedSatus > 1), set new Packing
			// Status of RouteControl to "Processed"
			// if "UPDATEPACKINGSTATUS" SS = "1" AND Invoices are not
			// generated (InvoicesGeneratedSatus <= 1), set new Packing
			// Status of RouteControl to "In Progress"
			long rcInvoicesGenStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "INVOICESGENERATED", rc.getID());
			int newRcPackingStatus = -1;
			// Status 3 is set only when no other note on the route control, excluding this one, is
			// still in the state the first flag selects; otherwise the value stays -1 and no
			// update runs.
			if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, -1)) {
				newRcPackingStatus = 3;
			}

			// Status 4 overrides the 3 chosen above; it needs invoices past state 1, the setting
			// at 0, or AMM with invoice state 3, and no other open notes on this route control
			// besides this one.
			if ((rcInvoicesGenStatus > 1 || updatePackingStatusSS == 0 || (isAMM && rcInvoicesGenStatus == 3)) && !hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, -1)) {
				newRcPackingStatus = 4;
			}

			try {
				// The NOWAIT lock fails at once if another process holds the row, so the status
				// update is skipped rather than left waiting; the failure lands in the catch
				// below.
				lockAndGetUpdateInfo(rc, "NOWAIT");
				if (newRcPackingStatus > 0) {
					updateRouteControlPackingStatus(rc.getID(), newRcPackingStatus);
				}
			} catch (final Exception ex) {
				// Check if exception is thrown caused by multiple processing of RC records
				if (throwRCLockedException) {

					final DTORouteDeliveryDateInfo dtoInfo = getRouteInfoForRouteControl(pn.getRouteControl().getID());

					// If no route info is found the message is empty, but the exception is still
					// thrown with the original cause text.
					final String msgErr = dtoInfo != null ? "RouteControl for Route number " + dtoInfo.getRouteNumber() + " on Driving date " + ABSDateUtils.formatSimpleDate(dtoInfo.getDeliveryDate())
							+ " is used by another process. \n Packing Note can not be processed." : "";

					throw new ServerArchipelException(msgErr, ex.getMessage());
				}

				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// This runs even when the lock or update above failed, so the internal BU status can
			// move while the main status does not.
			updateInternalBUPackingStatusAfterProcessingNote(pn);
		}
	}

	/**
	 * Update the Packing Status of the RouteControl record for the internal processing Business Unit after processing of Packing Note.
	 */
	private void updateInternalBUPackingStatusAfterProcessingNote(final PackingNote pn) throws ServerArchipelException {
		// if module InternalCalc enabled for plant, update the status
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			if (pn.getInternalProcessingBU() != null) {
				// -1 means no change; only 3 or 4 lead to an update.
				int internalPackingStatus = -1;

				// set new Packing Status of RouteControl to "Processed"
				if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, pn.getInternalProcessingBU().getID())) {
					// Processed is checked first here, the opposite order from the main status, so
					// 4 wins without 3 being set first.
					internalPackingStatus = 4;
				}
				else if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, pn.getInternalProcessingBU().getID())) {
					internalPackingStatus = 3;
				}

				if (internalPackingStatus > 0) {
					updateRouteControlPackingStatusCodeForInternalBU(pn.getRouteControl().getID(), internalPackingStatus, pn.getInternalProcessingBU().getID());
				}
			}
		}
	}

	@Override
	public void updateRouteControlAfterCancelInvoice(final RouteControl routeControl) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		try {
			// The POCKETPCSTATUS placeholder is added only when the status is 3; the bind below
			// must use the same condition or every later index shifts by one.
			sqlStatement = "update ROUTECONTROL set " + " ROUTELISTPRINTED =  ?," + " SOILTICKETSPRINTED = ?," + " SOILCOUNTSTATUS = ?," + " INVOICESGENERATED = ?, "
					+ (routeControl.getPocketPCStatus() == 3 ? " POCKETPCSTATUS = ?," : "") + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "N");
			stmt.setString(idx++, "N");
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 1);
			if (routeControl.getPocketPCStatus() == 3) {
				stmt.setInt(idx++, 0);
			}
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			// The ID is the last placeholder, so its index depends on whether the optional
			// POCKETPCSTATUS bind ran.
			stmt.setLong(idx, routeControl.getID());
			stmt.execute();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateRouteControlPackingStatus(final long routeControlID, final int packingStatus) throws ServerArchipelException {
		// The trailing argument is passed through to updateColumn unchanged.
		updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, Integer.valueOf(packingStatus), 2);
	}

	@Override
	public ArrayList getOutstandingRecords(final long customerID, final long plantID, final long buID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList records = new ArrayList();

		try {

			// Status IDs are looked up by code and session locale, so the SQL compares against
			// IDs, not the codes 10 and 20.
			final long statusPNNew = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
			final long statusPNInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
			sqlStatement =
					"SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE" + " FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN" + " WHERE STOP.CUSTOMER_LINK_ID = ?"
							+ " AND STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID" + " AND ROUTECONTROL.PACKINGSTATUS <> ?" + " AND PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID"
							+ " AND PN.STATUS_ID in (?, ?)" + // New or In Progress
							" AND PN.PROCESSBUSINESSUNIT_ID = ?" + " AND ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID" + " AND ROUTE.PLANT_ID = ? ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Route controls already at packing status 4 are left out.
			stmt.setInt(2, 4);
			stmt.setLong(3, statusPNNew);
			stmt.setLong(4, statusPNInProgress);
			stmt.setLong(5, buID);
			stmt.setLong(6, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				records.add(rc);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure the caller gets the rows read so far, possibly none, instead of an
			// exception, unless handle rethrows.
			return records;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return records;
	}

	/**
	 * Get a list of all the RouteControl records of a specified customer where the PN has the invoice BU indicated as a parameter and PackingNoteStatus of 10,20,30
	 * 
	 * @param customerID
	 * @param buID
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@Override
	public ArrayList getOutstandingNotInvoicedRecords(final long customerID, final long buID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList records = new ArrayList();

		try {

			final long statusPNNew = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
			final long statusPNInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
			final long statusPNProcessed = appServerCache.getStatusID("PN", "30", this.getSession().getLocale());

			// Only route controls with packing status above 0 are returned, and only if one of
			// their notes with at least one line has no invoice header (null or 0) for the given
			// invoice BU and customer.
			sqlStatement = "SELECT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE, ROUTE.DESCRIPTION" + " FROM ROUTE, ROUTECONTROL"
					+ " WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND ROUTECONTROL.PACKINGSTATUS > 0" + " AND ROUTECONTROL.ROUTECONTROL_ID in ("
					+ "select PACKINGNOTE.ROUTECONTROL_ID" + " FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE"
					+ " WHERE INVOICEBUSINESSUNIT_ID = ?" + " and nvl(INVOICEHEADER_ID, 0) = 0" + " AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID"
					+ " AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID" + " AND  DEPARTMENT.CUSTOMER_ID = ?" + " and PACKINGNOTE.STATUS_ID in (?, ?, ?)" + // processed, New or
					// In Progress
					" AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "
					+ "  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				records.add(rc);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return records;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return records;
	}

	/**
	 * Counts the notes of a route control for each status code 10, 20, 30 and 40; codes with no
	 * notes keep a count of 0. An internal BU ID of 0 or less drops the internal BU filter.
	 */
	private DTORouteControlPackingStatus loadRouteControlPackingNoteStatus(final long routeControlID, final long internalBusinessUnitID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int countStatusNew = 0;
		int countStatusInProgress = 0;
		int countStatusProcessed = 0;
		int countStatusCancelled = 0;

		// The DTO carries -1 as its ID; only its counters are filled here.
		final DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(-1L);

		try {
			final String sqlStatement = "select S.CODE, count(P.PACKINGNOTE_ID)\n" + "  from PACKINGNOTE P, ROUTECONTROL R, STATUS S\n" + " where P.STATUS_ID = S.STATUS_ID\n"
					+ "   and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID\n" + "   and R.ROUTECONTROL_ID = ?\n" + "   and S.CODE in (?, ?, ?, ?)\n"
					+ ((internalBusinessUnitID > 0) ? " and P.INTERNALPROCESSINGBU_ID = ? " : "") + " group by S.CODE";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");
			if (internalBusinessUnitID > 0) {
				stmt.setLong(idx, internalBusinessUnitID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The index is reset for each row: column 1 is the status code, column 2 the
				// count.
				idx = 1;
				switch (rs.getString(idx++)) {
				case "10":
					countStatusNew = rs.getInt(idx);
					break;
				case "20":
					countStatusInProgress = rs.getInt(idx);
					break;
				case "30":
					countStatusProcessed = rs.getInt(idx);
					break;
				// The query only returns codes 10 to 40, so the default case can only be code 40.
				default:
					countStatusCancelled = rs.getInt(idx);
				}
			}
			dtoRouteControlPackingStatus.updateCounters(countStatusNew, countStatusInProgress, countStatusProcessed, countStatusCancelled);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dtoRouteControlPackingStatus;
	}

	@Override
	public boolean canInvoiceForBU(final long routeControlID, final long buID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICEBUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				return true; // already has invoices for the same BU so ok.
			}
			// The first statement is closed by hand because the variables are reused; the finally
			// block only closes the last pair.
			rs.close();
			stmt.close();

			// Check if there is no invoice for any BU
			sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) == 0; // no invoices generated
			// at all so ok.
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception that handle did not rethrow.
		return false;
	}

	@Override
	public boolean isRouteControlNotImportedFromPocketPC(final long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			// True when the status is 1 or 3, or when it is 0 and the driver has a PDA number or a
			// mobile device; the status values are joined into the SQL as literals.
			stmt = con.prepareStatement(
					"select count(rc.routecontrol_id) \tfrom routecontrol rc \twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and \t\t\t\t  rc.pocketpcstatus = 0) or \t\t\t\trc.pocketpcstatus = "
							+ "1" + " or       rc.pocketpcstatus = " + "3" + ") and \t\t\t\trc.routecontrol_id = ?");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			// count is 0 or 1 since it is filtered on one route control ID, so a value of 1 means
			// the conditions hold.
			result = (rs.getInt(1) == 1);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

	@Override
	public List<RouteControl> getRouteControlforPDA(final long employeeNr, final long plantID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null if the query fails and handle does not rethrow, so callers can get null
		// instead of an empty list.
		List<RouteControl> routeControls = null;
		final boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		try {
			stmt = con.prepareStatement(
					"select RC.ROUTECONTROL_ID," + "       E.NAME," + "       T.DESCRIPTION," + "       RC.ROUTE_ID," + "       RCI.PAYMENTCOLLECTIONCONFIRM " + " from ROUTECONTROL RC "
							+ " left outer join TRUCK T " + "   on RC.TRUCKCODE = T.CODE " + "  and T.PLANT_ID = ? " + " left outer join ROUTEEXTRAINFO RCI " + "   on RC.ROUTE_ID = RCI.ROUTE_ID, EMPLOYEE E"
							+ " where RC.DRIVERNUMBER = ? " + "  and RC.POCKETPCSTATUS = ? " + "  and E.EMPLOYEENUMBER = RC.DRIVERNUMBER " + "  and E.PLANT_ID = ? " + "  and RC.PLANT_ID = ?" + "\n"
							+
							(settlementActive ? "   and RC.SETTLEMENTSTATUS = ?" + "\n" : "\n") + " order by RC.DRIVINGDATE");
			// The plant ID is bound three times: for the truck join, the employee and the route
			// control.
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			// Only route controls with PocketPC status 3 are listed.
			stmt.setLong(3, 3L);
			stmt.setLong(4, plantID);
			stmt.setLong(5, plantID);
			if (settlementActive) {
				stmt.setLong(6, 1);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are read.
			routeControls = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				// The driver name and truck description come from this query, but only if loadInfo
				// set a driver or truck object.
				if (rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if (rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}
				// The route ID is read from the route control; if there is no extra info row the
				// confirm column is SQL NULL and getInt gives 0.
				RouteExtraInfo rei = new RouteExtraInfo(rs.getLong(4));
				rei.setPaymentCollectionConfirm(rs.getInt(5));
				rc.setRouteExtraInfo(rei);
				routeControls.add(rc);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public void updateMarkTransfer(final long routeControlID, final int option, final boolean packingNoteObligated, final boolean hasOnlyPickStops) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		final boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		try {
			// Option 1 marks ready for transfer, 2 resets status 3 to 0, and any other value moves
			// status 1 to 3.
			if (option == 1) {
				if (hasBDE()) {
					// The BDE update runs before the main statement and is not undone if that
					// statement fails.
					updateMarkTransferForBDE(routeControlID);
				}
				sqlStatement = getMarkReadyForTransferQuery(packingNoteObligated, hasOnlyPickStops, combinedRouteLogistics);
			} else if (option == 2) {
				// reset the PocketPC status from 3 back to 0
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0," + "  SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";
			} else {
				// move the PocketPC status from 1 to 3
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3," + "  SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1";
			}
			stmt = con.prepareStatement(sqlStatement);
			// All three statements start with the same three placeholders: user, timestamp, route
			// control ID.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, routeControlID);
			// the ready-for-transfer query binds the route control a second time with combined route logistics
			if (option == 1 && combinedRouteLogistics) {
				stmt.setLong(index, routeControlID);
			}
			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateMarkReadyForTransfer(final long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only rows still at PocketPC status 0 move to 3, so a repeated call or a row in
			// another state updates nothing.
			sqlStatement = "UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3\r\n" + "      \t\t , RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\r\n"
					+ "      \t\t WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
