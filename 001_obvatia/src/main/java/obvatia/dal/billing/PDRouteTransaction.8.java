package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction{

	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractAddProductTrans = new ArrayList<>();
		try {
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?") ) + ","
							+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RT.DATEVALUE1, "
							+ " RT.NUMBERVALUE1, "
							+ " RT.NUMBERVALUE2, "
							+ " RT.NUMBERVALUE4, "
							+ " RT.NUMBERVALUE7, "
							+ " RT.NUMBERVALUE8, "
							+ " RT.NUMBERVALUE9, "
							+ " RT.DOUBLEVALUE1, "
							+ " RT.DOUBLEVALUE2, "
							+ " RT.DOUBLEVALUE3, "
							+ " RT.DOUBLEVALUE4, "
							+ " RT.DOUBLEVALUE5, "
							+ " RT.DOUBLEVALUE6, "
							+ " RT.DOUBLEVALUE7, "
							+ " RT.DOUBLEVALUE8, "
							+ " RT.DOUBLEVALUE9, "
							+ " RT.DOUBLEVALUE10, "
							+ " RT.DOUBLEVALUE11, "
							+ " RT.DOUBLEVALUE12, "
							+ " RT.DOUBLEVALUE13, "
							+ " RT.DOUBLEVALUE14, "
							+ " RT.DOUBLEVALUE15, "
							+ " RT.DOUBLEVALUE16, "
							+ " RT.DOUBLEVALUE17, "
							+ " RT.DOUBLEVALUE18, "
							+ " RT.STRINGVALUE2, "
							+ "  RT.STRINGVALUE3 "
							+ "  from ROUTETRANSACTION RT"
							+ " where RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ?"
							+ " and RT.PROCESSEDSTATUS = ?"
							+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue7(rs.getLong(index++));
				routeTransaction.setNumberValue8(rs.getLong(index++));
				routeTransaction.setNumberValue9(rs.getLong(index++));
				routeTransaction.setDoubleValue1(rs.getDouble(index++));
				routeTransaction.setDoubleValue2(rs.getDouble(index++));
				routeTransaction.setDoubleValue3(rs.getDouble(index++));
				routeTransaction.setDoubleValue4(rs.getDouble(index++));
				routeTransaction.setDoubleValue5(rs.getDouble(index++));
				routeTransaction.setDoubleValue6(rs.getDouble(index++));
				routeTransaction.setDoubleValue7(rs.getDouble(index++));
				routeTransaction.setDoubleValue8(rs.getDouble(index++));
				routeTransaction.setDoubleValue9(rs.getDouble(index++));
				routeTransaction.setDoubleValue10(rs.getDouble(index++));
				routeTransaction.setDoubleValue11(rs.getDouble(index++));
				routeTransaction.setDoubleValue12(rs.getDouble(index++));
				routeTransaction.setDoubleValue13(rs.getDouble(index++));
				routeTransaction.setDoubleValue14(rs.getDouble(index++));
				routeTransaction.setDoubleValue15(rs.getDouble(index++));
				routeTransaction.setDoubleValue16(rs.getDouble(index++));
				routeTransaction.setDoubleValue17(rs.getDouble(index++));
				routeTransaction.setDoubleValue18(rs.getDouble(index++));
				routeTransaction.setStringValue2(rs.getString(index++));
				routeTransaction.setStringValue3(rs.getString(index));
				routeContractAddProductTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractAddProductTrans;
	}
	
	@Override
	public int getAllApprovedContractTrans(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int numberOfTrans = 0;
		// Count the approved, not yet processed transactions of the contract transaction types
		try {
			String sqlStatement = " select count(1)"
					+ " from ROUTETRANSACTION RT"
					+ " where RT.ROUTECONTROL_ID = ? "
					+ " and RT.APPROVALSTATUS = ?"
					+ " and RT.PROCESSEDSTATUS = ?"
					+ " and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, 500L);
			stmt.setLong(index++, 501L);
			stmt.setLong(index++, 504L);
			stmt.setLong(index++, 505L);
			stmt.setLong(index++, 506L);
			stmt.setLong(index++, 507L);
			rs = stmt.executeQuery();
			if( rs.next()){
				numberOfTrans = rs.getInt(1);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return numberOfTrans;
	}
	
	@Override
	public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs 			= null;
		long sysUserID 			= getSession().getSysUserProfile().getID();
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, "
							+ "\t\t RT.PROCESSEDBYUSER_ID = ?, "
							+ "\t\t RT.PROCESSEDTIMESTAMP = ?,"
							+ ((plpcID > 0) ? " \t\t RT.PLPC_ID  = ?," : "") 
							+ " \t\t RT.SYSTEMUSER_ID      = ?, "
							+ "\t\t RT.TIMESTAMP          = ?"
							+ " where RT.ROUTETRANSACTION_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			if(plpcID > 0)
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		}
		catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public void updateRouteTransactionStatusAsError(long routeTransID, String msgError) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID 			= getSession().getSysUserProfile().getID();
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
					+ " set RT.PROCESSEDSTATUS     = ?, "
					+ " \t\tRT.PROCESSERRORMESSAGE = ?, "
					+ " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
					+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, "
					+ " \t\tRT.SYSTEMUSER_ID       = ?, "
					+ " \t\tRT.TIMESTAMP           = ? "
					+ " where RT.ROUTETRANSACTION_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 3);
			stmt.setString(index++, msgError);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);
			stmt.executeUpdate();
		}
		catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally{
			DbUtils.close(null, stmt);
		}
	}

	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<>();
		try {
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"
					+ " (select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID),"
					+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?") ) + ","
					+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
					+ " RT.DATEVALUE1, "
					+ " RT.NUMBERVALUE1, "
					+ " RT.NUMBERVALUE2, "
					+ " RT.NUMBERVALUE3, "
					+ " RT.NUMBERVALUE4, "
					+ " RT.NUMBERVALUE5, "
					+ " RT.NUMBERVALUE6, "
					+ " RT.NUMBERVALUE8, "
					+ " RT.NUMBERVALUE9, "
					+ " RT.NUMBERVALUE11, "
					+ " RT.NUMBERVALUE13, "
					+ " RT.NUMBERVALUE14, "
					+ " RT.NUMBERVALUE15, "
					+ " RT.NUMBERVALUE16, "
					+ " RT.STRINGVALUE1"
					+ "  from ROUTETRANSACTION RT"
					+ " where RT.ROUTECONTROL_ID = ? "
					+ " and RT.APPROVALSTATUS = ?"
					+ " and RT.PROCESSEDSTATUS = ?"
					+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue6(rs.getLong(index++));
				routeTransaction.setNumberValue8(rs.getLong(index++));
				routeTransaction.setNumberValue9(rs.getLong(index++));
				routeTransaction.setNumberValue11(rs.getLong(index++));
				routeTransaction.setNumberValue13(rs.getLong(index++));
				routeTransaction.setNumberValue14(rs.getLong(index++));
				routeTransaction.setNumberValue15(rs.getLong(index++));
				routeTransaction.setNumberValue16(rs.getLong(index++));
				routeTransaction.setStringValue1(rs.getString(index++));
				routeContractAddOrModifyProductTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractAddOrModifyProductTrans;
	}

	@Override
	public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling( long routeControlID, int routeTransactionType) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeContractQuitTrans = new ArrayList<>();
		try {
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
					+ " RT.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,"
					+ " (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),"+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?") ) + ","
							+ " (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RT.DATEVALUE1, "
							+ " RT.NUMBERVALUE1, "
							+ " RT.NUMBERVALUE2, "
							+ " RT.NUMBERVALUE3, "
							+ " RT.NUMBERVALUE4"
							+ "  from ROUTETRANSACTION RT"
							+ " where RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ?"
							+ " and RT.PROCESSEDSTATUS = ?"
							+ " and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeTransactionType);
			rs = stmt.executeQuery();
			while( rs.next()){
				index = 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeContractQuitTrans.add(routeTransaction);
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return routeContractQuitTrans;
	}

	@Override
	public boolean hasOpenTransactionsForContract(List<Long> routeControlIDList) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean existOpenTransForContract = false;
		try {
			String sqlStatement = " select count(1) \n"
					+ "  from ROUTETRANSACTION RT\n"
					+ " where RT.ROUTETRANSACTIONTYPE_ID in\n"
					+ "       (select RTT.ROUTETRANSACTIONTYPE_ID\n"
					+ "          from ROUTETRANSACTIONTYPE RTT\n"
					+ "         where RTT.ROUTETRANSACTIONCATEGORY_ID = 4 )\n"
					+ "   and RT.APPROVALSTATUS = 0    and  "+
					prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size());
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if( rs.next()){
				existOpenTransForContract = rs.getInt(1) >= 1;
			}
		}
		catch(SQLException se){
			ExceptionHandlerServer.handle(se);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
			return existOpenTransForContract;
	}
}
