/*
 * Reads and writes ROUTECONTROLEXTRAINFO rows, keyed by ROUTECONTROL_ID, which hold bulk packing
 * and truck loading progress, Y/N review flags, tax batch IDs, a link to a main route control, and
 * finalization state. The constructor gives the inherited PersistenceDelegate fields their generic
 * insert, update, delete, single-row load and lock statements; create, store and loadInfo receive
 * such a statement already prepared and only bind and execute it, so their bind order must mirror
 * those column lists. Every other method prepares its own statement on the connection from
 * Transaction.getConnection. Several status changes are narrow UPDATEs whose WHERE clause matches
 * only rows in an expected prior status, so a call out of order changes nothing instead of
 * failing. SQL errors go to ExceptionHandlerServer, after which several queries fall back to a
 * default such as 0, -1, false or null.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * A Spring repository bean persisting RouteControlExtraInfo objects through the generic
 * PersistenceDelegate machinery.
 */
@Repository
public final class PDRouteControlExtraInfo extends PersistenceDelegate<RouteControlExtraInfo> implements IPDRouteControlExtraInfo {

	/**
	 * Source of the BPAPACKBYSTOP setting, which updatePackingStatusInProgress reads to decide
	 * which bulk packing table its ID argument refers to.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Stores the SQL text in the inherited statement fields; the bind order used later by create,
	 * store and loadInfo depends on the exact column order of these strings.
	 */
	public PDRouteControlExtraInfo() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every row matching the selection criteria, built from getSQLSelectAll's 21 columns
	 * in order, so that column list and the reads below must change together.
	 */
	@Override	
	public ArrayList<RouteControlExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControlExtraInfo> al = null;
		try {
			// The base query ends in "where 0 = 0", so an optional filter can always be appended
			// after " AND " without checking whether a WHERE clause already exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders exist only when a filter was appended, so binding is skipped when
			// getSQLWhere returns null.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only seeds the list's initial capacity; the list still grows for any
			// number of rows.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				// Column 1 is ROUTECONTROL_ID, which becomes the object's identity; every later
				// read advances index by one in query column order.
				final RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(index++));
				routeControlExtraInfo.setBulkPackingStatus(rs.getInt(index++));
				final Timestamp bulkPackingStart = rs.getTimestamp(index++);
				routeControlExtraInfo.setBulkPackingStart(bulkPackingStart != null ? bulkPackingStart.toLocalDateTime() : null);
				final Timestamp bulkPackingEnd = rs.getTimestamp(index++);
				routeControlExtraInfo.setBulkPackingEnd(bulkPackingEnd != null ? bulkPackingEnd.toLocalDateTime() : null);
				routeControlExtraInfo.setBulkPackedSystemUserID(rs.getLong(index++));
				routeControlExtraInfo.setSystemUserID(rs.getLong(index++));
				routeControlExtraInfo.setTimestamp(rs.getTimestamp(index++));
				routeControlExtraInfo.setTruckLoadStatus(rs.getInt(index++));
				final Timestamp truckLoadStart = rs.getTimestamp(index++);
				routeControlExtraInfo.setTruckLoadStartTimestamp(truckLoadStart != null ? truckLoadStart.toLocalDateTime() : null);
				final Timestamp truckLoadEnd = rs.getTimestamp(index++);
				routeControlExtraInfo.setTruckLoadEndTimestamp(truckLoadEnd != null ? truckLoadEnd.toLocalDateTime() : null);
				routeControlExtraInfo.setTruckLoadedSystemUserID(rs.getLong(index++));
				// Review flags are stored as "Y"/"N"; any other value, NULL included, reads as
				// false.
				routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
				routeControlExtraInfo.setVertexQuoteBatchId(rs.getLong(index++));
				routeControlExtraInfo.setVertexPostingBatchId(rs.getLong(index++));
				// getLong returns 0 for SQL NULL, so wasNull is what tells an unset main route
				// control apart from an ID of 0; without it every row would receive a RouteControl
				// with ID 0.
				final long mainRouteControlID = rs.getLong(index);
				if (!rs.wasNull()) {
					routeControlExtraInfo.setMainRouteControl(new RouteControl(mainRouteControlID));
				}
				al.add(routeControlExtraInfo);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the method returns whatever al holds: null
			// when the failure came before the query ran, or the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an object whose ID is already set from the single-row LOAD statement; when no row
	 * exists it throws an SQLException carrying NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlExtraInfo routeControlExtraInfo) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			// Binding the ID advances index to 2, which matches the result set because column 1 is
			// ROUTECONTROL_ID and is skipped; reading continues through column 23,
			// FINALIZATIONSTATUS.
			stmt.setLong(index++, routeControlExtraInfo.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				routeControlExtraInfo.setBulkPackingStatus(rs.getInt(index++));
				final Timestamp bulkPackingStartTimestamp = rs.getTimestamp(index++);
				if (bulkPackingStartTimestamp != null) {
					routeControlExtraInfo.setBulkPackingStart(bulkPackingStartTimestamp.toLocalDateTime());
				} else {
					routeControlExtraInfo.setBulkPackingStart(null);
				}
				final Timestamp bulkPackingEndTimestamp = rs.getTimestamp(index++);
				if (bulkPackingEndTimestamp != null) {
					routeControlExtraInfo.setBulkPackingEnd(bulkPackingEndTimestamp.toLocalDateTime());
				} else {
					routeControlExtraInfo.setBulkPackingEnd(null);
				}
				routeControlExtraInfo.setBulkPackedSystemUserID(rs.getLong(index++));
				routeControlExtraInfo.setSystemUserID(rs.getLong(index++));
				routeControlExtraInfo.setTimestamp(rs.getTimestamp(index++));
				routeControlExtraInfo.setTruckLoadStatus(rs.getInt(index++));
				final Timestamp truckLoadStartTimestamp = rs.getTimestamp(index++);
				if (truckLoadStartTimestamp != null) {
					routeControlExtraInfo.setTruckLoadStartTimestamp(truckLoadStartTimestamp.toLocalDateTime());
				} else {
					routeControlExtraInfo.setTruckLoadStartTimestamp(null);
				}
				final Timestamp truckLoadEndTimestamp = rs.getTimestamp(index++);
				if (truckLoadEndTimestamp != null) {
					routeControlExtraInfo.setTruckLoadEndTimestamp(truckLoadEndTimestamp.toLocalDateTime());
				} else {
					routeControlExtraInfo.setTruckLoadEndTimestamp(null);
				}
				routeControlExtraInfo.setTruckLoadedSystemUserID(rs.getLong(index++));
				routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(index++)));
				routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
				routeControlExtraInfo.setVertexQuoteBatchId(rs.getLong(index++));
				routeControlExtraInfo.setVertexPostingBatchId(rs.getLong(index++));
				// wasNull refers to the VERTEXPOSTINGBATCHID column just read, so the batch lookup
				// runs only when a posting batch ID is present, even if that ID is 0.
				if (!rs.wasNull()) {
					// Issues a second query on the same connection while this result set is still
					// open; the stored value is whatever getBatchControlForDistributionStatus
					// returns for that batch.
					routeControlExtraInfo.setBatchControlForDistributionStatus(getBatchControlForDistributionStatus(routeControlExtraInfo.getVertexPostingBatchId()));
				}
				// Column 21; a NULL leaves the main route control unset instead of pointing at ID
				// 0.
				final long mainRouteControlID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeControlExtraInfo.setMainRouteControl(new RouteControl(mainRouteControlID));
				}
				// Column 22; unlike the timestamps above, a NULL here leaves the object's existing
				// value untouched rather than setting it to null.
				final Timestamp finalizationCompleteTimestamp = rs.getTimestamp(index++);
				if (!rs.wasNull()) {
					routeControlExtraInfo.setFinalizationCompleteTimestamp(finalizationCompleteTimestamp.toLocalDateTime());
				}
				// index is now 23, the last column, so no increment is needed.
				routeControlExtraInfo.setFinalizationStatus(rs.getInt(index));
			} else {
				// The empty SQL state and reason carry only the vendor code NO_DATA_FOUND, which
				// lets ExceptionHandlerServer treat a missing row separately from other SQL
				// errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);	
			}
		} finally {
			DbUtils.close(rs);
		}		
	}

	@Override
	public void loadDetails(RouteControlExtraInfo objectAM) throws ServerArchipelException {
	}


	/**
	 * Binds the 22 data columns shared by the INSERT and UPDATE texts and executes. For an insert,
	 * the ID goes first, giving parameters 1 to 23; for an update, the data take parameters 1 to
	 * 22 and the ID goes to 23 in the WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, RouteControlExtraInfo routeControlExtraInfo, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		// the update statement takes the ID only in its where clause
		if (createOperation)
			stmt.setLong(index++, routeControlExtraInfo.getID());		
		// From here on, index is 2 for an insert and 1 for an update, and both walk the same
		// column order.
		stmt.setInt(index++, routeControlExtraInfo.getBulkPackingStatus());
		// Null LocalDateTime values become typed SQL NULLs, because Timestamp.valueOf cannot take
		// null.
		if (routeControlExtraInfo.getBulkPackingStart() != null) {
			stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getBulkPackingStart()));
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		if (routeControlExtraInfo.getBulkPackingEnd() != null) {
			stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getBulkPackingEnd()));
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		stmt.setLong(index++, routeControlExtraInfo.getBulkPackedSystemUserID());
		// SYSTEMUSER_ID and TIMESTAMP always take the caller's user and the current time, not the
		// object's values, so every write refreshes the audit columns the lock query returns.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, routeControlExtraInfo.getTruckLoadStatus());
		if (routeControlExtraInfo.getTruckLoadStartTimestamp() != null) {
			stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getTruckLoadStartTimestamp()));
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		if (routeControlExtraInfo.getTruckLoadEndTimestamp() != null) {
			stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getTruckLoadEndTimestamp()));
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		stmt.setLong(index++, routeControlExtraInfo.getTruckLoadedSystemUserID());
		// Booleans are written as "Y"/"N", the inverse of the mapping used when loading.
		stmt.setString(index++, routeControlExtraInfo.isSoilCountReview() ? "Y" : "N");
		stmt.setString(index++, routeControlExtraInfo.isAccountsReceivableReview() ? "Y" : "N");
		stmt.setString(index++, routeControlExtraInfo.isInvoiceAdjustmentReview() ? "Y" : "N");
		stmt.setString(index++, routeControlExtraInfo.isWearerMaintenanceReview() ? "Y" : "N");
		stmt.setString(index++, routeControlExtraInfo.isContactsReview() ? "Y" : "N");
		stmt.setString(index++, routeControlExtraInfo.isNextRoutePreview() ? "Y" : "N");
		stmt.setInt(index++, routeControlExtraInfo.getTaxStatus());
		stmt.setLong(index++, routeControlExtraInfo.getVertexQuoteBatchId());
		stmt.setLong(index++, routeControlExtraInfo.getVertexPostingBatchId());
		// A missing main route control is written as NULL; loadInfo and getCollection read that
		// NULL back as no main route control.
		if (routeControlExtraInfo.getMainRouteControl() != null) {
			stmt.setLong(index++, routeControlExtraInfo.getMainRouteControl().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (routeControlExtraInfo.getFinalizationCompleteTimestamp() != null) {
			stmt.setTimestamp(index++, Timestamp.valueOf(routeControlExtraInfo.getFinalizationCompleteTimestamp()));
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		stmt.setInt(index++, routeControlExtraInfo.getFinalizationStatus());

		// After the 22 data binds, index points at the UPDATE's final WHERE placeholder.
		if (createOperation == false)
			stmt.setLong(index, routeControlExtraInfo.getID());
		final int rows = stmt.executeUpdate();
		// An UPDATE that matches no row throws NO_DATA_FOUND; a failed INSERT surfaces through
		// executeUpdate itself.
		if (createOperation == false && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// id is never reassigned, so the result is always 0; the key is the ID already on the
		// object.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlExtraInfo routecontrolextrainfo, long sysUserID) throws SQLException {
		// The insert path binds the object's own ID as the first parameter, so the ID must be set
		// before creating.
		return createOrStore(stmt, routecontrolextrainfo, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlExtraInfo routecontrolextrainfo, long sysUserID) throws SQLException {
		createOrStore(stmt, routecontrolextrainfo, sysUserID, false);
	}

	/**
	 * Lists 21 columns, ending at MAINROUTECONTROL_ID; getCollection reads them in exactly this
	 * order.
	 */
	private static String getSQLSelectAll() {
		return " select ROUTECONTROL_ID, BULKPACKINGSTATUS, BULKPACKINGSTART, BULKPACKINGEND, BULKPACKEDSYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP, TRUCKLOADSTATUS, TRUCKLOADSTARTTIMESTAMP, TRUCKLOADENDTIMESTAMP, TRUCKLOADEDSYSTEMUSER_ID, SOILCOUNTREVIEW, ARDEBTREVIEW, INVOICEADJUSTMENTREVIEW, WEARERMAINTENANCEREVIEW, CONTACTSREVIEW, NEXTROUTEREVIEW, TAXSTATUS, VERTEXQUOTEBATCHID, VERTEXPOSTINGBATCHID, MAINROUTECONTROL_ID " + " from ROUTECONTROLEXTRAINFO " + "  where " + "0 = 0 ";
	}

	/**
	 * 23 columns, one bound parameter; loadInfo reads columns 2 to 23 in this order.
	 */
	private static String getSQLSelectOneRecord() {
		return " select ROUTECONTROL_ID, BULKPACKINGSTATUS, BULKPACKINGSTART, BULKPACKINGEND, BULKPACKEDSYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP, TRUCKLOADSTATUS, " + " TRUCKLOADSTARTTIMESTAMP, TRUCKLOADENDTIMESTAMP, TRUCKLOADEDSYSTEMUSER_ID, SOILCOUNTREVIEW, ARDEBTREVIEW, INVOICEADJUSTMENTREVIEW, WEARERMAINTENANCEREVIEW, CONTACTSREVIEW, NEXTROUTEREVIEW , TAXSTATUS, VERTEXQUOTEBATCHID, VERTEXPOSTINGBATCHID, MAINROUTECONTROL_ID, FINALIZATIONCOMPLETETIMESTAMP, FINALIZATIONSTATUS " + " \t from ROUTECONTROLEXTRAINFO " + "  where " + "ROUTECONTROL_ID = ? ";
	}

	private static String getSQLInsert() {
		// getParams(23) supplies the placeholder list for the 23 listed columns; the count, this
		// column list and createOrStore's binds have to stay in step.
		return " insert into ROUTECONTROLEXTRAINFO " + " (ROUTECONTROL_ID, BULKPACKINGSTATUS, BULKPACKINGSTART, BULKPACKINGEND, BULKPACKEDSYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP, TRUCKLOADSTATUS, TRUCKLOADSTARTTIMESTAMP, " + " TRUCKLOADENDTIMESTAMP, TRUCKLOADEDSYSTEMUSER_ID, SOILCOUNTREVIEW, ARDEBTREVIEW, INVOICEADJUSTMENTREVIEW, WEARERMAINTENANCEREVIEW, CONTACTSREVIEW, NEXTROUTEREVIEW, TAXSTATUS, VERTEXQUOTEBATCHID, VERTEXPOSTINGBATCHID,\tMAINROUTECONTROL_ID, FINALIZATIONCOMPLETETIMESTAMP, FINALIZATIONSTATUS) values (" + getParams(23) + ")";
	}

	private static String getSQLUpdate() {
		// 22 SET placeholders followed by the ID in the WHERE clause, which matches
		// createOrStore's update bind order.
		return " update ROUTECONTROLEXTRAINFO " + " \t set BULKPACKINGSTATUS = ?, BULKPACKINGSTART = ?, BULKPACKINGEND = ?, BULKPACKEDSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TRUCKLOADSTATUS = ?, " + " TRUCKLOADSTARTTIMESTAMP = ?, TRUCKLOADENDTIMESTAMP = ?, TRUCKLOADEDSYSTEMUSER_ID = ?, SOILCOUNTREVIEW = ?, ARDEBTREVIEW = ?, INVOICEADJUSTMENTREVIEW = ?, " + " WEARERMAINTENANCEREVIEW = ?, CONTACTSREVIEW = ?, NEXTROUTEREVIEW = ? , TAXSTATUS = ?, VERTEXQUOTEBATCHID = ?, VERTEXPOSTINGBATCHID = ?, MAINROUTECONTROL_ID = ?, " + " FINALIZATIONCOMPLETETIMESTAMP = ?, FINALIZATIONSTATUS = ? " + " where ROUTECONTROL_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the transaction ends and returns the two audit columns
		// that createOrStore overwrites on every write.
		return " select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? for update ";
	}

	/**
	 * Moves bulk packing status from 1 or 4 to 2, records the current user, and clears the end
	 * time while keeping an existing start time. Rows already in 2 or 3 are left alone, so
	 * repeated calls are harmless.
	 */
	@Override
	public void updatePackingStatusInProgress(long routeControlBulkPackingID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Read outside the try block, so a failure here propagates directly rather than through
		// ExceptionHandlerServer.
		final int bpaPackByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP");
		try {
			// NVL keeps the first start time, so restarting a row that was completed with status 4
			// does not reset BULKPACKINGSTART; the end time is cleared because packing is open
			// again.
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE\r\n" + 
									"   set RCE.BULKPACKINGSTATUS = ?,\r\n" + 
									"       RCE.BULKPACKINGSTART  = NVL(RCE.BULKPACKINGSTART, ?),\r\n" + 
									"       RCE.BULKPACKINGEND    = null,\r\n" + 
									"       RCE.SYSTEMUSER_ID     = ?,\r\n" + 
									"       RCE.BULKPACKEDSYSTEMUSER_ID = ?,\r\n" + 
									"       RCE.TIMESTAMP         = ?\r\n" + 
									" where (RCE.BULKPACKINGSTATUS = ? or RCE.BULKPACKINGSTATUS = ?)\r\n" + 
									(bpaPackByStop == 0 ? 
									"  and  RCE.ROUTECONTROL_ID =\r\n" + 
									"       (select RCBP.ROUTECONTROL_ID\r\n" + 
									"          from ROUTECONTROLBULKPACKING RCBP\r\n" + 
									"         where RCBP.ROUTECONTROLBULKPACKING_ID = ?)\r\n" : 
									"  and  RCE.ROUTECONTROL_ID =\r\n" + 
									"       (select RCBPS.ROUTECONTROL_ID\r\n" + 
									"          from ROUTECONTROLBULKPACKSTOP RCBPS\r\n" + 
									"         where RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?)\r\n" + 
									"");
			// The subquery translates the argument into a ROUTECONTROL_ID. With BPAPACKBYSTOP 0 it
			// is a ROUTECONTROLBULKPACKING_ID, otherwise a ROUTECONTROLBULKPACKSTOP_ID; for
			// example, setting 1 with argument 77 updates the row whose route control owns bulk
			// pack stop 77.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// Parameters 6 and 7 are the two prior statuses, 4 and 1, that may be moved to 2.
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, routeControlBulkPackingID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Closes bulk packing for a row currently in status 2, setting 3, or 4 when isCompletedShort
	 * is true, together with the end time and user. A row not in 2 is not touched, and a row set
	 * to 4 can later be reopened by updatePackingStatusInProgress.
	 */
	@Override
	public void completePacking(long routeControlID, boolean isCompletedShort) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE\r\n" + 
									"   set RCE.BULKPACKINGSTATUS = ?,\r\n" + 
									"       RCE.BULKPACKINGEND    = ?,\r\n" + 
									"       RCE.BULKPACKEDSYSTEMUSER_ID = ?\r\n" + 
									" where RCE.BULKPACKINGSTATUS = ?\r\n" +	
									"  and  RCE.ROUTECONTROL_ID = ?\r\n" ;
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, isCompletedShort ? 4 : 3);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setInt(index++, 2);
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the bulk packing status, or 0 when no row exists, so callers cannot tell a missing
	 * row from a stored 0. The 0 after an exception is reached only if handle returns.
	 */
	@Override
	public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
									"select RCE.BULKPACKINGSTATUS\r\n" + 
									"  from ROUTECONTROLEXTRAINFO RCE\r\n" + 
									" where RCE.ROUTECONTROL_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sets truck loading status 2 with start time and user, but only when the row currently has
	 * status 1; the statement does nothing when the row is missing or in any other status.
	 */
	@Override
	public void updateTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE\r\n" + 
									"   set RCE.TRUCKLOADSTATUS         = ?,\r\n" + 
									"       RCE.TRUCKLOADSTARTTIMESTAMP = ?,\r\n" + 
									"       RCE.TRUCKLOADEDSYSTEMUSER_ID = ?\r\n" + 
									" where RCE.ROUTECONTROL_ID = ?\r\n" +
									"   and RCE.TRUCKLOADSTATUS = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reports whether a row exists, without reading its contents; false is also returned if handle
	 * returns after an error.
	 */
	@Override
	public boolean existsRouteControlExtraInfo(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select 1 from ROUTECONTROLEXTRAINFO RCE where RCE.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Inserts a new row already in truck loading status 2 with start time and user, and bulk
	 * packing status fixed at 1; columns not listed take their database defaults. A duplicate
	 * ROUTECONTROL_ID fails on insert.
	 */
	@Override
	public void createWithTruckLoadingStatusInProgress(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try {
			final String sqlStatement =
									"insert into ROUTECONTROLEXTRAINFO RCE\r\n" + 
									"  (ROUTECONTROL_ID, SYSTEMUSER_ID, timestamp, BULKPACKINGSTATUS, "+  
									"   TRUCKLOADSTATUS, TRUCKLOADSTARTTIMESTAMP, TRUCKLOADEDSYSTEMUSER_ID)\r\n" + 
									"values\r\n" + 
									"  (?, ?, ?, 1, ?, ?, ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(index++, 2);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets truck loading status 3 with end time and user on a row in any other status; a row
	 * already in 3 keeps its original end time and user when this is called again.
	 */
	@Override
	public void finishTruckLoading(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE\r\n" + 
									"   set RCE.TRUCKLOADSTATUS         = ?,\r\n" + 
									"       RCE.TRUCKLOADENDTIMESTAMP = ?,\r\n" +
									"       RCE.TRUCKLOADEDSYSTEMUSER_ID = ?\r\n" + 
									" where RCE.ROUTECONTROL_ID = ?\r\n" +
									"   and RCE.TRUCKLOADSTATUS <> ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 3);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 3);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The enum value's string form is spliced into the SQL as the column name, so each category
	 * must match one of the Y/N review columns of ROUTECONTROLEXTRAINFO. Only SQLException is
	 * caught; other exceptions propagate.
	 */
	@Override
	public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE\r\n" +
									"   set RCE." + reviewCategory + " = ?, RCE.SYSTEMUSER_ID = ?, RCE.TIMESTAMP = ?\r\n" +
									" where RCE.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, isReviewed ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);		
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets TAXSTATUS on the rows tied to a tax batch, and the status chooses how the batch is
	 * matched. Status 3 matches VERTEXQUOTEBATCHID and 6 matches VERTEXPOSTINGBATCHID directly;
	 * any other status matches through VERTEXTRANSACTIONLOG.
	 */
	@Override
	public void updateRouteControlExtraInfoTaxStatus(long batchID , int status) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update ROUTECONTROLEXTRAINFO RCE\n   set RCE.TAXSTATUS = ?\n";

			
			if(status == 3 )
				sqlStatement = sqlStatement + "where RCE.VERTEXQUOTEBATCHID = ?";
			else if (status == 6)
				sqlStatement = sqlStatement + "where RCE.VERTEXPOSTINGBATCHID = ?";
			else
				sqlStatement = sqlStatement 
							+ " where exists (select 1\n          from VERTEXTRANSACTIONLOG VTL\n"
							+ (status == 2 ? "  where RCE.VERTEXQUOTEBATCHID = VTL.BATCHID \n" : "  where RCE.VERTEXPOSTINGBATCHID = VTL.BATCHID \n" )
							+ "           and VTL.BATCHID = ?)";

			
			stmt = con.prepareStatement(sqlStatement);
			
			// Every branch leaves exactly two placeholders, the status and then the batch ID, so
			// the binds are the same for all of them.
			stmt.setInt(1, status);
			stmt.setLong(2, batchID);
			
			stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Looks up the route control by quote batch when status is 0 and by posting batch otherwise;
	 * returns -1 when none matches or after a handled error. If several rows match, the first one
	 * returned is used.
	 */
	@Override
	public long getRouteControlID(long batchID , int status) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			final String sqlStatement = 
									"select RCE.ROUTECONTROL_ID \n" +
									" from  ROUTECONTROLEXTRAINFO RCE where\n" +
									(status == 0 ?
									" RCE.VERTEXQUOTEBATCHID = ? " : " RCE.VERTEXPOSTINGBATCHID = ? ");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
		

	
	/**
	 * Returns the batch ID itself when VERTEXBATCHCONTROL has that batch with any status other
	 * than 7, otherwise 0. Errors are only logged, and the method then also returns 0.
	 */
	public int getBatchControlForDistributionStatus(long batchControlID)
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		
		try {
			final String sqlStatement =
									"select  VBC.BATCHID " +
									"  from  VERTEXBATCHCONTROL VBC" +
									"  where  VBC.BATCHID = ?" +
									"    and  VBC.BATCHSTATUS !=  ?"
									;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchControlID);
			stmt.setLong(2, 7L);
			rs = stmt.executeQuery();
			if(rs.next())
				result = rs.getInt(1);
		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close(rs, stmt);
		}			
				
		return result;
	}


	/**
	 * Links a route control to its main route control; an unknown routeControlID updates no row
	 * and raises no error.
	 */
	@Override
	public void updateMainRouteControl(long routeControlID, long mainRouteControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCEI " + 
									"   set RCEI.MAINROUTECONTROL_ID = ? " + 
									" where RCEI.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainRouteControlID);
			stmt.setLong(2, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * True when any row names routeControlID as its main route control, so it tests being a main
	 * route, not having one.
	 */
	@Override
	public boolean isMainRoute(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
									"select 1 from ROUTECONTROLEXTRAINFO RCEI where RCEI.MAINROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Loads the main route control of the given one, with plant, and where they exist its driver
	 * (matched by employee number), the driver's mobile device and the truck (matched by code).
	 * Returns null when there is no link or no such route control.
	 */
	@Override
	public RouteControl getMainRouteControl(long currentRouteControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		RouteControl rc = null;
		try {
			final String sqlStatement =
									"select RC.ROUTECONTROL_ID,\r\n" + 
									"       P.PLANT_ID,\r\n" + 
									"       P.CODE,\r\n" + 
									"       RC.DRIVINGDATE,\r\n" + 
									"       E.EMPLOYEE_ID,\r\n" + 
									"       E.EMPLOYEENUMBER,\r\n" + 
									"       E.NAME,\r\n" + 
									"       M.MOBILEDEVICE_ID,\r\n" + 
									"       M.CODE,\r\n" + 
									"       M.DESCRIPTION,\r\n" + 
									"       T.TRUCK_ID,\r\n" + 
									"       T.CODE,\r\n" + 
									"       T.DESCRIPTION\r\n" + 
									"  from ROUTECONTROL RC\r\n" + 
									"  join PLANT P\r\n" + 
									"    on P.PLANT_ID = RC.PLANT_ID\r\n" + 
									"  left outer join EMPLOYEE E\r\n" + 
									"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" + 
									"  left outer join MOBILEDEVICE M\r\n" + 
									"    on M.MOBILEDEVICE_ID = E.MOBILEDEVICE_ID\r\n" + 
									"  left outer join TRUCK T\r\n" + 
									"    on T.CODE = RC.TRUCKCODE\r\n" + 
									" where RC.ROUTECONTROL_ID =\r\n" + 
									"       (select RCEI.MAINROUTECONTROL_ID\r\n" + 
									"          from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
									"         where RCEI.ROUTECONTROL_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, currentRouteControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(index++));
				rc.setPlant(new Plant(rs.getLong(index++)));
				rc.getPlant().setCode(rs.getString(index++));
				rc.setDrivingDate(rs.getDate(index++));
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					rc.setDriver(new Employee(id));
					rc.getDriver().setEmployeeNumber(rs.getLong(index++));
					rc.getDriver().setName(rs.getString(index++));
				} else {
					// Skips employee number and name, so the mobile device ID is read from column
					// 8; for example, index 6 after the employee ID becomes 8.
					index += 2;
				}
				id = rs.getLong(index++);
				// A mobile device is attached only through a driver, so without a driver its
				// columns 9 and 10 are skipped even when an ID is present.
				if (!rs.wasNull() && rc.getDriver() != null) {
					rc.getDriver().setMobileDevice(new MobileDevice(id));
					rc.getDriver().getMobileDevice().setCode(rs.getString(index++));
					rc.getDriver().getMobileDevice().setDescription(rs.getString(index++));
				} else {
					index += 2;
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					rc.setTruck(new Truck(id));
					rc.getTruck().setCode(rs.getString(index++));
					// Column 13, the last one, so index is not advanced.
					rc.getTruck().setDescription(rs.getString(index));
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}


	/**
	 * Returns route controls linked to any of the given main route control IDs whose
	 * POCKETPCSTATUS is neither 3 nor 1. The results carry only route number, plant code and name,
	 * and the main route control ID, not their own ID.
	 */
	@Override
	public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException {
		List<RouteControl> routeControls = new ArrayList<>();
		
		// An empty ID list returns at once, so no query is built with an empty ID condition.
		if (selectedRouteControlIDs.isEmpty())
			return routeControls;

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			final String sqlStatement =
									"select R.ROUTENUMBER, P.CODE, P.NAME, RCEI.MAINROUTECONTROL_ID\r\n" +  
									"  from ROUTECONTROL RC\r\n" +  
									"  join ROUTE R\r\n" +  
									"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +  
									"  join PLANT P\r\n" +  
									"    on P.PLANT_ID = R.PLANT_ID\r\n" +  
									"  join ROUTECONTROLEXTRAINFO RCEI\r\n" +  
									"    on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and \r\n" +  
									prepareConditionsForSqlInSplitted("RCEI.MAINROUTECONTROL_ID", selectedRouteControlIDs, selectedRouteControlIDs.size()) + 
									" where RC.POCKETPCSTATUS <> ? and RC.POCKETPCSTATUS <> ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(index++, 3);
			stmt.setInt(index, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				RouteControl rc = new RouteControl();
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.setPlant(new Plant());
				rc.getPlant().setCode(rs.getString(index++));
				rc.getPlant().setName(rs.getString(index++));
				// A fresh RouteControlExtraInfo holds just the main route control link read from
				// column 4.
				rc.setRouteControlExtraInfo(new RouteControlExtraInfo());
				rc.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(rs.getLong(index)));
				routeControls.add(rc);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}


	/**
	 * Upsert keyed on ROUTECONTROL_ID: an existing row gets only its TOKEN replaced. A missing row
	 * is inserted with bulk packing and truck loading status 1, ERP_EXPORTED and the four listed
	 * reviews "N", tax status 0, the current user and time, and the token.
	 */
	@Override
	public void updateRouteControlWithToken(long routeControlID, String token) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
									"merge into ROUTECONTROLEXTRAINFO RCEI\r\n" + 
									" using (select ? as ROUTECONTROL_ID from dual) RC\r\n" + 
									" on (RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\r\n" + 
									" when matched then\r\n" + 
									"  update set RCEI.TOKEN = ?\r\n" + 
									" when not matched then\r\n" + 
									"  insert\r\n" + 
									"    (ROUTECONTROL_ID,\r\n" + 
									"     BULKPACKINGSTATUS,\r\n" + 
									"     SYSTEMUSER_ID,\r\n" + 
									"     timestamp,\r\n" + 
									"     ERP_EXPORTED,\r\n" + 
									"     TRUCKLOADSTATUS,\r\n" + 
									"     SOILCOUNTREVIEW,\r\n" + 
									"     ARDEBTREVIEW,\r\n" + 
									"     INVOICEADJUSTMENTREVIEW,\r\n" + 
									"     NEXTROUTEREVIEW,\r\n" + 
									"     TAXSTATUS,\r\n" + 
									"     TOKEN)\r\n" + 
									"  values\r\n" + 
									"    (RC.ROUTECONTROL_ID, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parameter 1 feeds the USING row and parameter 2 the update branch; parameters 3 to
			// 13 fill the insert values in column order, which is why the token is bound twice.
			stmt.setLong(index++, routeControlID);
			stmt.setString(index++, token);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(index++, "N");
			stmt.setInt(index++, 1);
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setString(index++, "N");
			stmt.setInt(index++, 0);
			stmt.setString(index, token);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Sets FINALIZATIONSTATUS to newStatus, refreshing the audit columns. The completion timestamp
	 * is set to now only for status 2 and is cleared for every other status; for example, moving
	 * from 2 back to 1 removes it.
	 */
	@Override
	public void updateFinalizationStatus(long routeControlID, int newStatus) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// newStatus is an int written straight into the SQL text; the other values are bound.
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO " + 
									"   set FINALIZATIONSTATUS = " + newStatus + ", " +
									"       FINALIZATIONCOMPLETETIMESTAMP = ?, " +
									"       SYSTEMUSER_ID     = ?, " +
									"       TIMESTAMP         = ? " +
									" where ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			final Timestamp timestampNow = Timestamp.valueOf(LocalDateTime.now());
			if (newStatus == 2)
				stmt.setTimestamp(index++, timestampNow);
			else
				stmt.setNull(index++, Types.TIMESTAMP);
			
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, timestampNow);
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Resets both TAXSTATUS and FINALIZATIONSTATUS to 1 and refreshes the audit columns, leaving
	 * the finalization completion timestamp as it is.
	 */
	@Override
	public void updateTaxAndFinalizationStatus(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final String sqlStatement =
									"update ROUTECONTROLEXTRAINFO RCE " + 
									"   set RCE.TAXSTATUS = 1, " + 
									"       RCE.FINALIZATIONSTATUS = 1, " + 
									"       RCE.SYSTEMUSER_ID      = ?, " +
									"       RCE.TIMESTAMP         = ? " +
									" where RCE.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * True when none of the given route controls has a row with FINALIZATIONSTATUS other than 2.
	 * IDs without a row do not count against the result, and a NULL status does not satisfy "<>
	 * 2", so it does not either.
	 */
	@Override
	public boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
						"select RCEI.ROUTECONTROL_ID " + 
						"  from ROUTECONTROLEXTRAINFO RCEI" + 
						" where RCEI.FINALIZATIONSTATUS <> 2" + 
						"\t\tand " + prepareConditionsForSqlInSplitted("RCEI.ROUTECONTROL_ID", routeControlIDs.size()) +	
						"\t\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (Long rcID : routeControlIDs) {
				stmt.setLong(index++, rcID);
			}
			rs = stmt.executeQuery();
			return !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a handled error the method reports the routes as finalized.
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Returns an object holding only the truck loading and finalization statuses, or null when no
	 * row exists or after a handled error.
	 */
	@Override
	public RouteControlExtraInfo getTruckloadAndFinalizationStatus(long routeControlID) throws ServerArchipelException {
		RouteControlExtraInfo rcExtraInfo = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
						"select TRUCKLOADSTATUS, FINALIZATIONSTATUS " +
						" from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rcExtraInfo = new RouteControlExtraInfo(routeControlID);
				rcExtraInfo.setTruckLoadStatus(rs.getInt(1));
				rcExtraInfo.setFinalizationStatus(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return rcExtraInfo;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rcExtraInfo;
	}

}
