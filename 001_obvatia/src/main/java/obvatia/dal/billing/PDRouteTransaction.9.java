package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {


	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
	public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
		// An empty list would produce an id condition with no placeholders, so it returns before
		// building any SQL.
		if (routeTransactions.isEmpty())
			return;

		PreparedStatement stmt = null;
		
		// One timestamp is taken up front so the approval time and the row timestamp are identical
		// for every updated row.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		try {
			Connection con = Transaction.getConnection();
      StringBuilder sqlStatement = new StringBuilder();
      // The where clause expands to one placeholder per transaction id, so the binding order below
      // must stay: status, approver, approval time, user, timestamp, then the ids in list order.
      sqlStatement.append("update ROUTETRANSACTION RT set " +
									"\tRT.APPROVALSTATUS = ?, " + 
									"\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " + 
									" RT.APPROVALTIMESTAMP = ?, " + 
									" RT.SYSTEMUSER_ID = ?, " + 
									" RT.TIMESTAMP = ? " + 
									"  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactions.size()));

      stmt = con.prepareStatement(sqlStatement.toString());

      int i = 1;

      stmt.setInt(i++, approvalStatus);
      
      // approver and approval time are only kept for approved transactions
      if (approvalStatus == 1) {
      	stmt.setLong(i++, getSysUserID());
      	stmt.setTimestamp(i++, timestamp);
      } else {
      	stmt.setNull(i++, Types.NUMERIC);
      	stmt.setNull(i++, Types.TIMESTAMP);
      }

      // The acting user and time are recorded for every status change, approved or not.
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, timestamp);

      for(Iterator<RouteTransaction> it = routeTransactions.iterator(); it.hasNext();){
          RouteTransaction routeTransaction = it.next();
      	stmt.setLong(i++, routeTransaction.getID());
      }

      stmt.executeUpdate();

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<TransactionDTO> getTransactionsAlreadyUploaded(Set<Long> routeIDs, Set<Long> deviceTransactionIDs, Set<Long> creationTimestamps, double raVersion) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TransactionDTO> result = new ArrayList<TransactionDTO>();

		// Each clause expands to one placeholder per set element; the three loops below bind in
		// the same order as the clauses appear, so the set iteration order only has to match its
		// own clause.
		String inRouteControlClause = prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeIDs.size());
		String inDeviceTransactionClause = prepareConditionsForSqlInSplitted("RT.DEVICETRANSACTION_ID", deviceTransactionIDs.size());
		String inCreationTimestampClause = prepareConditionsForSqlInSplitted("RT.PDACREATIONTIMESTAMP", creationTimestamps.size());

		String sqlStatement = "select RT.ROUTECONTROL_ID, RT.DEVICETRANSACTION_ID, RT.PDACREATIONTIMESTAMP\n" + 
				"  from ROUTETRANSACTION RT\n" + 
				" where " + inRouteControlClause + 
				"   and " + inDeviceTransactionClause +
				"   and " + inCreationTimestampClause;
		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			for(Iterator<Long> it = routeIDs.iterator(); it.hasNext();) {
				stmt.setLong(index++, it.next());
			}
			
			for(Iterator<Long> it = deviceTransactionIDs.iterator(); it.hasNext();) {
				stmt.setLong(index++, it.next());
			}
			
		  for(Iterator<Long> it = creationTimestamps.iterator(); it.hasNext();){
			  // Timestamps arrive as longs from the mobile app and are converted using the app
			  // version, since the conversion depends on it; the reverse conversion is applied
			  // when reading rows back.
			  stmt.setTimestamp(index++, ABSMobileUtils.fromLongToTimestampForMobile(it.next(), MobileAppCode.RA, raVersion));
		  }

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				TransactionDTO transaction = new TransactionDTO();
				transaction.setRouteID(rs.getLong(idx++));
				transaction.setTransactionDtoID(rs.getLong(idx++));
				// idx is not advanced after the third column because it is the last one read.
				transaction.setCreationTimestamp(ABSMobileUtils.fromTimestampToLongForMobile(rs.getTimestamp(idx), MobileAppCode.RA, raVersion));
				result.add(transaction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			String sqlStatement = "select 1\n" +
        "  from ROUTETRANSACTION RT\n" +
        " where RT.ROUTECONTROL_ID = ?\n" +
        ((routeTransaction.getStop() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? \n")) +
        "   and RT.DEVICETRANSACTION_ID = ?\n" +
        "   and RT.ROUTETRANSACTIONTYPE_ID = ? \n" +
        "   and RT.PROCESSEDSTATUS = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			stmt.setLong(index++, routeTransaction.getRouteControl().getID());
			stmt.setLong(index++, (routeTransaction.getStop() != null ? routeTransaction.getStop().getID() : routeTransaction.getCustomerLink().getID()));
			stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
			stmt.setLong(index++, raTransactionType);
			// Only transactions with processed status 2 count as already processed.
			stmt.setLong(index++, 2L);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);
      // On a handled failure the transaction is reported as not processed.
      return false;
		} finally {
      DbUtils.close(rs, stmt);

		}
	}

	/**
	 * @see IPDRouteTransaction#getNumberOfItemsScannedForReturn(long)
	 */
	@Override
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Counts type 804 transactions of the route control with NUMBERVALUE2 equal to 0,
			// excluding processed status 3; returns 0 if the query yields nothing or fails.
			String sqlStatement = "select count(1)" +
								  "   from ROUTETRANSACTION RT" +
								  "  where RT.ROUTECONTROL_ID = ? " +
								  "   and RT.ROUTETRANSACTIONTYPE_ID = 804" +
								  "   and RT.NUMBERVALUE2 = 0 " +
								  "   and RT.PROCESSEDSTATUS != 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return result;
	}

	/**
	 * Function to get the route control id in a route transaction associated with the stop
	 */
	@Override
	public long getRouteControlFromRouteTransaction(long stopId, long routeTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns NUMBERVALUE3 of the first approved (status 1) transaction of the given type
			// on the stop, or 0 when none exists or the query fails; with several matches the row
			// picked is not determined by an order by.
			String sqlStatement = "select  rt.numbervalue3\n" +
					  "  from routetransaction rt, routetransactiontype rtt\n" +
					  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
					  "   and rtt.routetransactiontype_id = ?\n" +
					  "   and rt.stop_id = ?\n" +
					  "   and rt.approvalstatus = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
	
			stmt.setLong(1, routeTypeId);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else {
				return rs.getLong(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return 0;
	}
	
	/**
	 * Function to get the route transaction with new route control id  associated with the undeliverable stop
	 */
	@Override
	public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		
			String sqlStatement = "select  rt.routetransaction_id\n" +
					  "  from routetransaction rt, routetransactiontype rtt\n" +
					  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
					  "   and rtt.routetransactiontype_id = ?\n" +
					  "   and rt.stop_id = ?\n" +
					  "   and rt.approvalstatus = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
	
			// Type 202 is fixed here, unlike getRouteControlFromRouteTransaction which takes the
			// type as a parameter; the id returned is that of the first approved match, or 0.
			stmt.setLong(1, 202L);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else {
				return rs.getLong(1);
			}

		} catch (Exception e) {

      ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);

		}
		return 0;
	}

	@Override
	public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteCheckInCounts dto = null;
		
		try {
			con = Transaction.getConnection();
			String sqlStatement = getSqlStatementForTabsCountsForRouteCheckInScreen();
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Seven placeholders in the generated SQL: one in the invoice adjustment filter, one
			// each for orders and contract adjustments, two in the soil count subquery (ticket and
			// driving date lookup), one for stops and one for web orders.
			for (int i = 0; i < 7; i++) {
				stmt.setLong(idx++, routeControlID);
			}
			rs = stmt.executeQuery();
			
			// Columns are read in the select-list order of the generated SQL; the dto stays null
			// if no row comes back or the query fails.
			if (rs.next()) {
				idx = 1;
				dto = new DTORouteCheckInCounts();
				dto.setNoOfInvoiceAdjustments(rs.getInt(idx++));
				dto.setNoOfOrders(rs.getInt(idx++));
				dto.setNoOfContractAdjustments(rs.getInt(idx++));
				dto.setNoOfSoilCounts(rs.getInt(idx++));
				dto.setNoOfStops(rs.getInt(idx++));
				dto.setNoOfWebOrders(rs.getInt(idx++));
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dto;
	}

	/**
	 * True only when the route check-in screen setting is on and the invoice line adjustment
	 * approve rule is 1.
	 */
	public boolean isAllowedApprovedRejected() throws ServerArchipelException {
		boolean ssUSEROUTECHECKINSCREEN = systemSettingsAndModulesMgr.getBooleanSettingValue("USEROUTECHECKINSCREEN");
		int ssINVOICELINEADJAPPROVERULE = systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE");

		return ssUSEROUTECHECKINSCREEN && ssINVOICELINEADJAPPROVERULE == 1;
	}

	/**
	 * Builds one select from DUAL whose scalar subqueries each yield one count; it holds exactly
	 * seven "?" placeholders, all bound to the same route control id by the caller's loop. Adding
	 * or removing a placeholder here requires changing the loop count in
	 * getTabsCountsForRouteCheckInScreen to match.
	 */
	private String getSqlStatementForTabsCountsForRouteCheckInScreen() throws ServerArchipelException {
		// The status id is concatenated into the SQL text rather than bound, so it adds no
		// placeholder to the count of seven.
		long statusWOWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		// When the setting combination allows approve/reject, only adjustments still at approval
		// status 0 are counted; otherwise every matching adjustment counts.
		String showPendingAdjustmentsOnlyCriteria = isAllowedApprovedRejected() ?
				" and RT.APPROVALSTATUS = 0" 
				: "";

		return 
		"select (select count(1)" +
		fromAndWhereForCountOfInvoiceAdjustments() +
		showPendingAdjustmentsOnlyCriteria +
		") as NOOFINVOICEADJUSTMENTS," +
		"       (select count(1)" +
		"          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT" + 
		"         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + 
		"           and RTT.ROUTETRANSACTIONCATEGORY_ID = 2" + 
		"           and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'" + 
		"           and RT.ROUTECONTROL_ID = ?" + 
		"           and RT.APPROVALSTATUS = 0) as NOOFORDERS," +
		"       (select count(1)" +
		"          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT" + 
		"         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + 
		"           and RTT.ROUTETRANSACTIONCATEGORY_ID = 4" + 
		"           and RT.ROUTECONTROL_ID = ?" + 
		"           and RT.APPROVALSTATUS = 0) as NOOFCONTRACTADJUSTMENTS," +
		"       (select count(1)" +
		"          from SOILTICKETLINE STL join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID" + 
		"          join STOP on STOP.STOP_ID = ST.STOP_ID" +
		"         where STOP.REASONCODE_ID is null" +
		"           and ST.PROCESSED <> 'Y'" + 
		"           and ST.ROUTECONTROL_ID = ?" + 
		"         and (with RCINFO as (select RC.DRIVINGDATE" +
		"                                from ROUTECONTROL RC" + 
		"                               where RC.ROUTECONTROL_ID = ?)" + 
		"          select PLPC.AUTOSOIL" +
		"            from PRODUCTLISTPERCUSTOMER PLPC, RCINFO" +
		"           where PLPC.CUSTOMER_ID = ST.CUSTOMER_ID" + 
		"             and STL.PRODUCT_ID = PLPC.PRODUCT_ID" + 
		"             and STL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
		"             and STL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
		"             and PLPC.DATEACTIVE <= RCINFO.DRIVINGDATE" + 
		"           order by PLPC.DATEACTIVE desc" +
		"           fetch next 1 ROWS only) = 0) as NOOFSOILCOUNTS," +
		"       (select count(count(s.STOP_ID))" +
		"          from ROUTECONTROL RC join STOP S"
		+ " on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + 
		"          join REASONCODE RCODE on RCODE.REASONCODE_ID = S.REASONCODE_ID" +
		"          join ROUTETRANSACTION RT on RT.STOP_ID = S.STOP_ID" +
		"         where RC.ROUTECONTROL_ID = ?" + 
		"           and RCODE.CANCELINVOICE = 4" +
		"           and S.STATUS != 1" +
		"           and RT.ROUTETRANSACTIONTYPE_ID = 202" +
		"            and exists (select 1" + 
		"                         from INVOICEHEADER IH" + 
		"                        where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
		"                          and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)" +
		"         group by s.STOP_ID" + 
		"        having sum(RT.NUMBERVALUE3) = 0) as NOOFSTOPS," +
		"       (select count(WOL.WORKORDERLINE_ID)" +
		"          from WORKORDER WO join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID" +
		"          join STOP S on S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID" +
		"          join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID" +
		"         where WO.ORIGIN = 3" +
		"           and WO.STATUS_ID = " + statusWOWaitingForApproval +
		"           and S.STATUS in (0,3)" +
		"           and RC.ROUTECONTROL_ID = ?) as NOOFWEBORDERS " +
		"from DUAL";
	}

	/**
	 * Contains one placeholder, the route control id matched through the stop; type 707 is
	 * excluded from the category 1 adjustments.
	 */
	private static String fromAndWhereForCountOfInvoiceAdjustments() {
		return " from ROUTETRANSACTION RT" +
		"    join ROUTETRANSACTIONTYPE RTT on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" +
		"    join STOP S on RT.STOP_ID = S.STOP_ID" +
		"    left outer join INVOICELINE IL on RT.INVOICELINE_ID = IL.INVOICELINE_ID" +
		"   where RTT.ROUTETRANSACTIONCATEGORY_ID = 1" +
		"     and RT.ROUTETRANSACTIONTYPE_ID != 707" +
		"     and S.ROUTECONTROL_ID = ?";
	}

	/**
	 * Gets the approved, not yet processed route transactions of the given routeControlID whose type lies between 850 and 856.
	 */
	@Override
	public List<RouteTransaction> getApprovedUIServiceTransactions(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
	
		PreparedStatement stmt = null;
		List<RouteTransaction> routeUIServiceTransactions = new ArrayList<RouteTransaction>();
	
		try {
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
								+ " RT.CUSTOMER_LINK_ID," 
								+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
								+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
								+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), "
								+ " RT.ROUTETRANSACTIONTYPE_ID, "
								+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", "?")
								+ ", (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
								+ " RC.ROUTECONTROL_ID," 
								+ " RC.DRIVINGDATE,"
								+ " RC.ROUTE_ID,"
								+ "   RT.PDACREATIONTIMESTAMP,"
								+ "   RT.STRINGVALUE1,"
								+ "   RT.STRINGVALUE2,"
								+ "   RT.STRINGVALUE3,"
								+ "   RT.NUMBERVALUE1,"
								+ "   RT.NUMBERVALUE2,"
								+ "   RT.NUMBERVALUE3,"
								+ "   RT.NUMBERVALUE4,"
								+ "   RT.NUMBERVALUE5 " 
								+ " from ROUTETRANSACTION RT, ROUTECONTROL RC " 
								+ " where "
								+ " RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
								+ " and RT.ROUTECONTROL_ID = ? "
								+ " and RT.APPROVALSTATUS = ? "
								+ " and RT.PROCESSEDSTATUS = ? "
								+ " and RT.ROUTETRANSACTIONTYPE_ID between ? and ? "
								+ " order by RT.PDACREATIONTIMESTAMP asc ";
	
			stmt = con.prepareStatement(sqlStatement.toString());
	
			int index = 1;
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			// Approval status 1, processed status 0, and types 850 to 856 inclusive, as "between"
			// includes both ends.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 850);
			stmt.setInt(index++, 856);
			
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				// Only the stop number is filled; the Stop object carries no id.
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(rs.getLong(index++)));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setRouteControl(new RouteControl(rs.getLong(index++)));
				routeTransaction.getRouteControl().setDrivingDate(rs.getDate(index++));
	  		 	routeTransaction.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setStringValue1(rs.getString(index++));
			  	routeTransaction.setStringValue2(rs.getString(index++));
			  	routeTransaction.setStringValue3(rs.getString(index++));  
				// getLong returns 0 for SQL NULL, so empty number columns are indistinguishable
				// from zero.
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				// Last column, so index is not incremented.
				routeTransaction.setNumberValue5(rs.getLong(index));	
				routeUIServiceTransactions.add(routeTransaction);			
			}
		} catch (SQLException se) {				
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeUIServiceTransactions;
	}

}
