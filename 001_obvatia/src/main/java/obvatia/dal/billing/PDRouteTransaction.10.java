package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * DAO for ROUTETRANSACTION rows. Every method runs on the connection bound to the current
 * Transaction and closes only its statement and result set, never the connection, so commit and
 * rollback stay with the caller.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

	/**
	 * Update RT set RT.PROCESSEDSTATUS to processed, RT.PROCESSEDBYUSER_ID and
	 * RT.SYSTEMUSER_ID to the session user and RT.PROCESSEDTIMESTAMP and
	 * RT.TIMESTAMP to the current date for the specified route transaction id
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessed(long routeTransID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The user ID comes from the session profile, so this method needs a session with a user
		// profile. The same user is written as both the processing user and the last changing
		// user.
		long sysUserID = getSession().getSysUserProfile().getID();
		// One Timestamp is taken once so PROCESSEDTIMESTAMP and TIMESTAMP hold the same value.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? " + " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			// Only the statement is closed; the shared connection is left open for the enclosing
			// transaction.
			DbUtils.close(null, stmt);
		}

	}

	/**
	 * Update RT set RT.PROCESSEDSTATUS to processed, RT.PROCESSEDBYUSER_ID
	 * for the session user, RT.PROCESSEDTIMESTAMP for the current date,
	 * RT.SYSTEMUSER_ID for the session user and RT.TIMESTAMP at the
	 * current date for the specified invoice header id and for the route
	 * transaction type id between 701 and 706
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(long invoiceHeaderID)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Unlike the methods that read the user from the session profile, this one uses
		// getSysUserID().
		long sysUserID = getSysUserID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// Only rows of this invoice with type IDs 701 to 706 inclusive are changed; other
			// route transactions on the same invoice keep their status.
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? " + " where RT.INVOICEHEADER_ID = ?    "
					+ " and RT.ROUTETRANSACTIONTYPE_ID >= 701   "
					+ " and RT.ROUTETRANSACTIONTYPE_ID <= 706";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, invoiceHeaderID);
			// The update count is ignored, so no matching row is not treated as an error; the same
			// holds for the other updates.
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the specified process status and the specified process error
	 * message for the route transaction mapped to the specified identifier.
	 * 
	 * @param routeTransID
	 *            the route transaction identifier
	 * @param errorMessage
	 *            the process error message to be set
	 * @param transactionStatus
	 *            the process transaction status
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateRouteTransactionStatusAsProcessedWithErrorMessage(long routeTransID, String errorMessage,
			int transactionStatus) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, " + " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, " + " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ?," + " \t\t\tRT.PROCESSERRORMESSAGE = ? "
					+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// The status is taken as given, not fixed to processed, so this method can also record
			// failure states along with the message.
			stmt.setInt(index++, transactionStatus);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setString(index++, errorMessage);
			// No post-increment here because this is the last parameter.
			stmt.setLong(index, routeTransID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks if an apply payment transaction exists for device transaction id,
	 * stop id and route control id.
	 * 
	 * @param deviceTransactionID
	 * @param stopID
	 * @param routeControlID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsApplyPaymentTransaction(long deviceTransactionID, long stopID, long routeControlID)
			throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select count(1)\n" + "  from ROUTETRANSACTION RT\n"
					+ " where RT.ROUTETRANSACTIONTYPE_ID = ?\n" + "   and RT.DEVICETRANSACTION_ID = ?\n"
					+ "   and RT.STOP_ID = ?\n" + "   and RT.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 752L);
			stmt.setLong(2, deviceTransactionID);
			stmt.setLong(3, stopID);
			stmt.setLong(4, routeControlID);
			rs = stmt.executeQuery();
			// count(1) always returns one row, so this branch is only a guard; the real test is
			// the count below.
			if (!rs.next()) {
				return false;
			}
			// Type 752 is fixed in the query, so only apply-payment rows matching all three IDs
			// are counted.
			return rs.getInt(1) > 0;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves approved {@link RouteTransaction}s with one-off transaction
	 * type and not processed status of the specified route control identifier.
	 * 
	 * @param routeControlID
	 *            the route control identifier for which one-off transactions
	 *            are retrieved
	 * @return a list with all approved one-off transaction of the specified
	 *         route control identifier
	 * @throws ServerArchipelException
	 */
	@Override
	public List<RouteTransaction> getApprovedOneOffTransactions(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> approvedOneOffTransactions = new ArrayList<RouteTransaction>();
		try {
			String sqlStatement = "select RT.ROUTETRANSACTION_ID as RT_ID,\r\n"
					+ "       RT.NUMBERVALUE12       as DISTRIBID,\r\n"
					+ "       RT.NUMBERVALUE3        as PRODID,\r\n"
					+ "       RT.NUMBERVALUE4        as SIZEID,\r\n"
					+ "       RT.NUMBERVALUE5        as FMID,\r\n" + "       RT.NUMBERVALUE1        as QTY,\r\n"
					+ "       RT.CUSTOMER_LINK_ID    as CUST_ID,\r\n"
					+ "       CL.CUSTOMERNUMBER      as CUST_NR,\r\n" + "       RT.ROUTECONTROL_ID     as RC_ID,\r\n"
					+ "       RC.DRIVINGDATE         as RC_DRIVINGDATE\r\n" + "  from ROUTETRANSACTION RT\r\n"
					+ "  join CUSTOMER_LINK CL\r\n" + "    on CL.CUSTOMER_LINK_ID = RT.CUSTOMER_LINK_ID\r\n"
					+ "  join ROUTECONTROL RC\r\n" + "    on RC.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n"
					+ " where RT.ROUTECONTROL_ID = ?\r\n" + "   and RT.APPROVALSTATUS = ?\r\n"
					+ "   and RT.PROCESSEDSTATUS = ?\r\n" + "   and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			// approved, not processed, one-off type
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 360);
			rs = stmt.executeQuery();
			// Columns are read by position in the SELECT order: ID, NUMBERVALUE12, 3, 4, 5, 1,
			// customer link ID, customer number, route control ID, driving date. Changing the
			// SELECT order without changing this block maps values to the wrong fields.
			while (rs.next()) {
				// The index is reset for each row because it was shared with the parameter binding
				// above.
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setNumberValue12(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				// The customer link and route control are built only with the IDs and the one
				// column each that the query returns; their other fields are left unset.
				CustomerLink customerLink = new CustomerLink(rs.getLong(index++));
				customerLink.setCustomerNumber(rs.getLong(index++));
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(rs.getDate(index));
				routeTransaction.setCustomerLink(customerLink);
				routeTransaction.setRouteControl(routeControl);
				approvedOneOffTransactions.add(routeTransaction);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			// On a handled SQL error the rows read so far are returned, so the caller may get a
			// partial or empty list rather than an exception.
			return approvedOneOffTransactions;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return approvedOneOffTransactions;
	}

	/**
	 * Updates {@link RouteTransaction} processed status to processed for the
	 * specified {@link List} of route transaction identifiers.
	 * 
	 * @param transactionIDs
	 *            a list of route transaction identifiers
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateRouteTransactionsStatusAsProcessed(List<Long> transactionIDs) throws ServerArchipelException {
		// An empty list returns before any SQL is built, so the WHERE clause is never left without
		// a condition.
		if (transactionIDs.isEmpty()) {
			return;
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT " + " \t set RT.PROCESSEDSTATUS     = ?, "
					+ " \t\t\t RT.PROCESSEDBYUSER_ID  = ?, " + " \t\t\t RT.PROCESSEDTIMESTAMP  = ?, "
					+ " \t\t\t RT.SYSTEMUSER_ID       = ?, " + " \t\t\t RT.TIMESTAMP           = ? "
					+ "  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", transactionIDs,
							transactionIDs.size());
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// processed status
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			// No post-increment here because this is the last bound parameter; the IDs are part of
			// the SQL text.
			stmt.setTimestamp(index, timestamp);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Get the decrease wearer inventory transaction for a stop and a wearer
	 * inventory.
	 * 
	 * @param stopID
	 * @param wearerInventoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public RouteTransaction getDecreaseWearerInventoryTransaction(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select RC.DRIVINGDATE,"
					+ " RT.ROUTETRANSACTION_ID, RT.DEVICETRANSACTION_ID, RT.ROUTECONTROL_ID, RT.STOP_ID, RT.ROUTETRANSACTIONTYPE_ID,"
					+ " RT.WEARER_ID, RT.WEARERINVENTORY_ID, \r\n"
					+ "                RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, RT.REASONCODE_ID, RT.DATEVALUE1, RT.DATEVALUE2, RT.DATEVALUE3, RT.DATEVALUE4, RT.DATEVALUE5,"
					+ " RT.STRINGVALUE1, RT.STRINGVALUE2, RT.STRINGVALUE3, \r\n"
					+ "                RT.STRINGVALUE4, RT.STRINGVALUE5, RT.STRINGVALUE6, RT.STRINGVALUE7, RT.STRINGVALUE8, RT.STRINGVALUE9, RT.STRINGVALUE10,  \r\n"
					+ "                RT.NUMBERVALUE1, RT.NUMBERVALUE2, RT.NUMBERVALUE3, RT.NUMBERVALUE4, RT.NUMBERVALUE5, RT.NUMBERVALUE6, RT.NUMBERVALUE7, RT.NUMBERVALUE8, RT.NUMBERVALUE9, RT.NUMBERVALUE10, \r\n"
					+ "                RT.NUMBERVALUE11, RT.NUMBERVALUE12, RT.NUMBERVALUE13, RT.NUMBERVALUE14, RT.NUMBERVALUE15, RT.NUMBERVALUE16, \r\n"
					+ "                RT.DOUBLEVALUE1, RT.DOUBLEVALUE2, RT.DOUBLEVALUE3, RT.DOUBLEVALUE4, RT.DOUBLEVALUE5, RT.DOUBLEVALUE6, RT.DOUBLEVALUE7, RT.DOUBLEVALUE8, RT.DOUBLEVALUE9, RT.DOUBLEVALUE10, \r\n"
					+ "                RT.DOUBLEVALUE11, RT.DOUBLEVALUE12, RT.DOUBLEVALUE13, RT.DOUBLEVALUE14, RT.DOUBLEVALUE15, RT.DOUBLEVALUE16, RT.DOUBLEVALUE17, RT.DOUBLEVALUE18, RT.DOUBLEVALUE19, RT.DOUBLEVALUE20, \r\n"
					+ "                RT.APPROVALSTATUS, RT.CREATIONSYSTEMUSER_ID, RT.APPROVEDBYSYSTEMUSER_ID, RT.IMPORTEDTIMESTAMP, RT.PDACREATIONTIMESTAMP, RT.APPROVALTIMESTAMP, \r\n"
					+ "                RT.MOBILEDEVICE_ID, RT.MASTERROUTETRANSACTION_ID, RT.PLPC_ID, RT.OLDPLPC_ID,  \r\n"
					+ "                RT.SIGNATUREIMAGE, RT.PROCESSEDBYUSER_ID, RT.PROCESSEDTIMESTAMP, RT.PROCESSEDSTATUS, RT.PROCESSERRORMESSAGE, RT.WORKORDERNUMBER, RT.CUSTOMER_LINK_ID, RT.SYSTEMUSER_ID, RT.TIMESTAMP, RT.IMAGE1\r\n"
					+ "  from ROUTETRANSACTION RT\r\n" + "  join ROUTETRANSACTIONTYPE RTT\r\n"
					+ "    on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n"
					+ "  join ROUTECONTROL RC\r\n" + "    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + "   and RT.ROUTETRANSACTIONTYPE_ID = ?\r\n"
					+ "   and RT.STOP_ID = ?\r\n" + "   and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// transaction category and decrease transaction type
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 306L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No matching row gives null rather than an exception; callers must check for it.
				// Only the first row is mapped when several match.
				return null;
			}
			index = 1;
			Date drivingDate = rs.getDate(index++);
			// Column 1 is the driving date, so the row mapper starts reading at index 2; adding or
			// reordering columns ahead of RT.ROUTETRANSACTION_ID shifts every later column the
			// mapper reads.
			RouteTransaction routeTransaction = getRouteTransactionLineFromRS(rs, index);
			// getRouteTransactionLineFromRS is relied on to attach a RouteControl here; if it ever
			// returns without one, this line throws a NullPointerException.
			routeTransaction.getRouteControl().setDrivingDate(drivingDate);
			return routeTransaction;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the route transaction type ids for a stop and wearer inventory
	 * defined by ID.
	 * 
	 * @param stopID
	 * @param wearerInventoryID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Integer> getRouteTransactionIDsForStopAndWearerInventory(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		List<Integer> routeTransactionIDs = new ArrayList<Integer>();
		try {
			// Despite the method name, the list holds transaction type IDs, one for each matching
			// row, so duplicates are kept.
			String sqlStatement = "select RT.ROUTETRANSACTIONTYPE_ID\r\n" + "  from ROUTETRANSACTION RT\r\n"
					+ " where RT.STOP_ID = ?\r\n" + "   and RT.WEARERINVENTORY_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeTransactionIDs.add(rs.getInt(1));
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			// On a handled SQL error the IDs read so far are returned, so an empty list does not
			// prove no rows exist.
			return routeTransactionIDs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeTransactionIDs;
	}

	/**
	 * Checks if an invoice line loss adjustment transaction exists for the
	 * specified stop and wearer inventory.
	 *
	 * @param stopID
	 * @param wearerInventoryID
	 * @return true if a invoice line loss adjustment transaction exists,
	 *         otherwise false.
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID)
			throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select count(1) " + " from ROUTETRANSACTION RT "
					+ " join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
					+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = ? "
					+ "  and RT.ROUTETRANSACTIONTYPE_ID = ? " + "  and RT.STOP_ID = ? "
					+ "  and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// transaction category and loss adjustment transaction type
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 703L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			// Category 1 and type 703 are both fixed, so a row of type 703 whose type table entry
			// has a different category is not counted.
			return rs.getInt(1) > 0;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks if there exists an approved exchange adjustment transaction for
	 * the specified route control, stop and wearer inventory defined by IDs.
	 * 
	 * @param routeControlId
	 *            the route control identifier
	 * @param stopId
	 *            the stop identifier
	 * @param wearerInventoryId
	 *            the wearer inventory identifier
	 * @return true if an approved exchange adjustment transaction exists for
	 *         the specified stop and wearer inventory
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsApprovedExchangeAdjustmentTransaction(long routeControlId, long stopId, long wearerInventoryId)
			throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean existsApprovedExchangeAdjustmentTransaction = false;
		try {
			String sqlStatement = "select RT.ROUTETRANSACTION_ID "
					+ " from ROUTETRANSACTION RT "
					+ " where RT.ROUTECONTROL_ID = ? "
					+ "  and RT.STOP_ID = ? "
					+ "  and RT.WEARERINVENTORY_ID = ? "
					+ "  and RT.ROUTETRANSACTIONTYPE_ID in (304, 305) "
					+ "   and RT.APPROVALSTATUS = 1 "
					+ "  and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, stopId);
			stmt.setLong(index, wearerInventoryId);
			rs = stmt.executeQuery();
			// ROWNUM = 1 stops the scan at the first match, so reading one row is enough to answer
			// the check. The catch below takes any Exception, unlike the other methods, which
			// catch only SQLException.
			existsApprovedExchangeAdjustmentTransaction=rs.next();
		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return existsApprovedExchangeAdjustmentTransaction;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsApprovedExchangeAdjustmentTransaction;
	}
}
