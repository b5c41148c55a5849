package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction{

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDRouteTransactionForWebX pdRouteTransactionForWebX;

    @Override
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {

        RouteTransaction rt;
		ArrayList<RouteTransaction> ret=null;
        WearerInventory wearerInventory;
        DistributionPoint dp;
		
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // A missing or empty criteria set is rejected rather than reading every row of the
            // category. The exception is raised inside the try, so it reaches
            // ExceptionHandlerServer like any other failure.
            if(conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()){
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
			
			con = Transaction.getConnection();
			
			String sqlStatement =
                                "select RT.ROUTETRANSACTION_ID, " +
                                "       RTT.ROUTETRANSACTIONTYPE_ID, " +
                                "       nvl(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + ", RTT.FACTORYDESCRIPTION) , " +
                                "	    RTT.ALLOWMANUALAPPROVAL_YN, " +
                                "	    RTT.APPROVEMANUALLY_YN, " +
                                "       RT.PROCESSEDSTATUS, " +
                                "       S.STOP_ID, " +
                                "       S.STOPNUMBER, " +
                                "       C.CUSTOMER_ID, " +
                                "       C.CUSTOMERNUMBER, " +
                                "       C.NAME, " +
                                "       RT.APPROVALSTATUS, " +
                                "       RT.NUMBERVALUE1, " +
                                "       RT.NUMBERVALUE2, " +
                                "       RT.NUMBERVALUE3, " +
                                "       RT.NUMBERVALUE4, " +
                                "       RT.NUMBERVALUE5, " +
                                "       RT.NUMBERVALUE6, " +
                                "       RT.NUMBERVALUE7, " +
                                "       RT.NUMBERVALUE8, " +
                                "       RT.NUMBERVALUE9, " +
                                "       RT.NUMBERVALUE10, " +
                                "       RT.NUMBERVALUE11, " +
                                "       RT.NUMBERVALUE12, " +
                                "       RT.NUMBERVALUE13, " +
                                "       RT.NUMBERVALUE14, " +
                                "       RT.NUMBERVALUE15, " +
                                "       RT.NUMBERVALUE16, " +
                                "       RT.DOUBLEVALUE1, " +
                                "       RT.DOUBLEVALUE2, " +
                                "       RT.DOUBLEVALUE3, " +
                                "       RT.DOUBLEVALUE4, " +
                                "       RT.DOUBLEVALUE5, " +
                                "       RT.DOUBLEVALUE6, " +
                                "       RT.DOUBLEVALUE7, " +
                                "       RT.DOUBLEVALUE8, " +
                                "       RT.DOUBLEVALUE9, " +
                                "       RT.DOUBLEVALUE10, " +
                                "       RT.DOUBLEVALUE11, " +
                                "       RT.DOUBLEVALUE12, " +
                                "       RT.DOUBLEVALUE13, " +
                                "       RT.DOUBLEVALUE14, " +
                                "       RT.DOUBLEVALUE15, " +
                                "       RT.DOUBLEVALUE16, " +
                                "       RT.DOUBLEVALUE17, " +
                                "       RT.DOUBLEVALUE18, " +
                                "       RT.DOUBLEVALUE19, " +
                                "       RT.DOUBLEVALUE20, " +
                                "       RT.STRINGVALUE1, " +
                                "       RT.STRINGVALUE2, " +
                                "       RT.STRINGVALUE3, " +
                                "       RT.STRINGVALUE4, " +
                                "       RT.STRINGVALUE5, " +
                                "       RT.STRINGVALUE6, " +
                                "       RT.STRINGVALUE7, " +
                                "       RT.STRINGVALUE8, " +
                                "       RT.STRINGVALUE9, " +
                                "       RT.STRINGVALUE10, " +
                                "       RT.DATEVALUE1, " +
                                "       RT.SYSTEMUSER_ID, " +
                                "       RT.TIMESTAMP, " +
                                "		GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + ", " +
                                "		LR.CODE, " + getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? ") + " " +
                                "   from ROUTETRANSACTION RT " +
                                "  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID " +
                                "	 left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID " +
                                "  left outer join STOP S on RT.STOP_ID = S.STOP_ID, " +
                                "       CUSTOMER C, " +
                                "       ROUTETRANSACTIONTYPE RTT " +
                                "   where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID " +
                                "   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? " +
                                "   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

            String sqlWhere = getSQLWhere(conditions);

            if(sqlWhere != null){
                // getSQLWhere returns null when it adds no filter. The bind step below is skipped
                // in that case, so the two null checks must stay paired.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx=1;
            // Bind order follows the placeholders in the text: the type description sub-select
            // first, then the gain reason sub-select, then the lost reason sub-select, all with
            // the current language. The category value follows them. Criteria binds start after
            // these four, at index 5.
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.setInt(idx++,4);

            if(sqlWhere != null){
                doBindVariables(idx, stmt, conditions);
            }

			rs = stmt.executeQuery();

            rt = null;
            ret = new ArrayList<RouteTransaction>();

			while(rs.next()) {

                // Columns are read strictly by position, so every getter below must stay in the
                // same order as the select list. Adding or moving a column shifts all later reads.
                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));

                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                if (rt.getRouteTransactionType().getID()==500L) {
                }
                rt.getRouteTransactionType().setAllowManualApproval_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));

                rt.setProcessStatus(rs.getInt(idx++));

                // STOP is outer joined, so getLong and getInt return 0 when no stop exists. The
                // Stop is then built with ID 0 and stop number 0.
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));

                // The customer comes from CUSTOMER_LINK_ID through an inner join, yet it is stored
                // on the Stop object. A row without a matching customer is never returned.
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));

                rt.setApprovalStatus(rs.getInt(idx++));

                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setNumberValue3(rs.getLong(idx++));

                // Types 505 and 507 take their distribution point from numberValue2, while 506
                // takes it from numberValue1. Only numberValue1 to numberValue3 have been read at
                // this point, which is why these columns come first.
                if(rt.getRouteTransactionType().getID() == 505L
                        || rt.getRouteTransactionType().getID() == 507L){

                    wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);

                    dp = new DistributionPoint(rt.getNumberValue2());
                    // The department can be loaded only after loadInfo has filled in the
                    // distribution point.
                    pdDistributionPoint.loadInfo(dp);
                    pdDepartment.loadInfo(dp.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);
                }else if(rt.getRouteTransactionType().getID() == 506L){

                    wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);

                    dp = new DistributionPoint(rt.getNumberValue1());
                    pdDistributionPoint.loadInfo(dp);
                    pdDepartment.loadInfo(dp.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(dp);

                }

                // This runs before numberValue4 and the later values are set, so the call sees
                // only the ID, type, stop, approval status, numberValue1 to numberValue3 and any
                // wearer inventory built above.
                rt.setPlpc(pdRouteTransactionForWebX.getPlpcForContractAdjustmentTrx(rt));

                rt.setNumberValue4(rs.getLong(idx++));
                rt.setNumberValue5(rs.getLong(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue7(rs.getLong(idx++));
                rt.setNumberValue8(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                rt.setNumberValue13(rs.getLong(idx++));
                rt.setNumberValue14(rs.getLong(idx++));
                rt.setNumberValue15(rs.getLong(idx++));
                rt.setNumberValue16(rs.getLong(idx++));

                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                rt.setDoubleValue3(rs.getDouble(idx++));
                rt.setDoubleValue4(rs.getDouble(idx++));
                rt.setDoubleValue5(rs.getDouble(idx++));
                rt.setDoubleValue6(rs.getDouble(idx++));
                rt.setDoubleValue7(rs.getDouble(idx++));
                rt.setDoubleValue8(rs.getDouble(idx++));
                rt.setDoubleValue9(rs.getDouble(idx++));
                rt.setDoubleValue10(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setDoubleValue12(rs.getDouble(idx++));
                rt.setDoubleValue13(rs.getDouble(idx++));
                rt.setDoubleValue14(rs.getDouble(idx++));
                rt.setDoubleValue15(rs.getDouble(idx++));
                rt.setDoubleValue16(rs.getDouble(idx++));
                rt.setDoubleValue17(rs.getDouble(idx++));
                rt.setDoubleValue18(rs.getDouble(idx++));
                rt.setDoubleValue19(rs.getDouble(idx++));
                rt.setDoubleValue20(rs.getDouble(idx++));

                rt.setStringValue1(rs.getString(idx++));
                rt.setStringValue2(rs.getString(idx++));
                rt.setStringValue3(rs.getString(idx++));
                rt.setStringValue4(rs.getString(idx++));
                rt.setStringValue5(rs.getString(idx++));
                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));
                rt.setStringValue8(rs.getString(idx++));
                rt.setStringValue9(rs.getString(idx++));
                rt.setStringValue10(rs.getString(idx++));

                // getObject with LocalDateTime keeps a SQL NULL as null, whereas getLong and
                // getDouble above turn NULL into 0.
                rt.setDateValue1(rs.getObject(idx++, LocalDateTime.class));

                rt.setSystemUserID(rs.getLong(idx++));
                rt.setTimestamp(rs.getTimestamp(idx++));

                // These checks rely on NUMBERVALUE7 being the gain reason join key and
                // NUMBERVALUE3 the lost reason key. A value of 0 means no reason was set.
                if(rt.getNumberValue7() > 0 && (rt.getRouteTransactionType().getID() == 500L
                        || rt.getRouteTransactionType().getID() == 504L)){
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
                    rt.getGainLostReason().setGainReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                }

                // Type 501 never enters the gain block above, so idx still points at the gain
                // code. It has to be moved past the gain code and description to reach the lost
                // columns. Any other type reads neither pair, which is harmless because these are
                // the last columns.
                if(rt.getNumberValue3() > 0 && rt.getRouteTransactionType().getID() == 501L){
                    // skip the gain reason columns
                    idx = idx+2;
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
                    rt.getGainLostReason().setLostReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(idx++)));
                }

                ret.add(rt);
            }

            // This runs once over the full list after the result set has been read.
            pdRouteTransactionForWebX.checkUniqueItemServiceInstalled(ret, conditions);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
        }finally{
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
		}

 		// If ExceptionHandlerServer.handle returns instead of throwing, the result may be null
 		// when the failure happened before the list was created. Otherwise it holds only the rows
 		// read so far.
 		return ret;
	}

/**
 *  Updates numbervalue11 and numbervalue13 of the other contract adjustment
 *  transactions (types 505 and 507) of the same route control and customer
 *  which have the same numbervalue1 to numbervalue4 and a different numbervalue9.
 */

    @Override
	public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction routetransaction) throws ServerArchipelException {

		// The connection is taken before the try, so a failure here is not passed to
		// ExceptionHandlerServer.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {

            // Rows are matched on route control, customer and numberValue1 to numberValue4, and
            // must differ in numberValue9. The row with the given ID is excluded, so the source
            // row is never touched.
            String sqlStatement = "UPDATE routetransaction rt\n" +
                                  "   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n" +
                                  " WHERE rt.routecontrol_id = ?\n" + // route control
                                  "   AND rt.numbervalue1 = ?\n" +
                                  "   AND rt.numbervalue2 = ?\n" + // distribution point
                                  "   AND rt.numbervalue3 = ?\n" +
                                  "   AND rt.numbervalue4 = ?\n" +
                                  "   AND rt.numbervalue9 <> ?\n" +
                                  "   AND rt.customer_link_id = ?\n" + //customer id
                                  "   AND rt.routetransaction_id <> ?\n" + // no need to update itself
                                  "   AND rt.routetransactiontype_id in (505 , 507)\n";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            // The route control and the stop's customer must both be set, or this line and the
            // customer bind below fail.
            stmt.setLong(index++, routetransaction.getRouteControl().getID());
            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getNumberValue3());
            stmt.setLong(index++, routetransaction.getNumberValue4());
            stmt.setLong(index++, routetransaction.getNumberValue9());
            stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
            stmt.setLong(index++, routetransaction.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

	}

    @Override
    public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The user ID is read before the try, so a missing session or profile is not routed
        // through ExceptionHandlerServer.
        long sysUserID = getSession().getSysUserProfile().getID();

        try {

            String sqlStatement = " update ROUTETRANSACTION  \n" +
                                  "		        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
                                  "                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n" +
                                  "                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n" +
                                  "                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n" +
                                  "                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n" +
                                  "                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n" +
                                  "                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n" +
                                  "            where ROUTETRANSACTION_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            // JDBC parameters start at 1, so the extra increment moves the index from 0 to the
            // first placeholder.
            int index = 0;
            index++;
            // setObject passes the date values as they are, so a null date is written as NULL. The
            // numeric binds below use primitive getters and cannot write NULL.
            stmt.setObject(index++, routetransaction.getDateValue1());
            stmt.setObject(index++, routetransaction.getDateValue2());
            stmt.setObject(index++, routetransaction.getDateValue3());
            stmt.setObject(index++, routetransaction.getDateValue4());
            stmt.setObject(index++, routetransaction.getDateValue5());

            stmt.setString(index++, routetransaction.getStringValue1());
            stmt.setString(index++, routetransaction.getStringValue2());
            stmt.setString(index++, routetransaction.getStringValue3());
            stmt.setString(index++, routetransaction.getStringValue4());
            stmt.setString(index++, routetransaction.getStringValue5());
            stmt.setString(index++, routetransaction.getStringValue6());
            stmt.setString(index++, routetransaction.getStringValue7());
            stmt.setString(index++, routetransaction.getStringValue8());
            stmt.setString(index++, routetransaction.getStringValue9());
            stmt.setString(index++, routetransaction.getStringValue10());

            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getNumberValue3());
            stmt.setLong(index++, routetransaction.getNumberValue4());
            stmt.setLong(index++, routetransaction.getNumberValue5());
            stmt.setLong(index++, routetransaction.getNumberValue6());
            stmt.setLong(index++, routetransaction.getNumberValue7());
            stmt.setLong(index++, routetransaction.getNumberValue8());
            stmt.setLong(index++, routetransaction.getNumberValue9());
            stmt.setLong(index++, routetransaction.getNumberValue10());
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue12());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            stmt.setLong(index++, routetransaction.getNumberValue14());
            stmt.setLong(index++, routetransaction.getNumberValue15());
            stmt.setLong(index++, routetransaction.getNumberValue16());

            stmt.setDouble(index++, routetransaction.getDoubleValue1());
            stmt.setDouble(index++, routetransaction.getDoubleValue2());
            stmt.setDouble(index++, routetransaction.getDoubleValue3());
            stmt.setDouble(index++, routetransaction.getDoubleValue4());
            stmt.setDouble(index++, routetransaction.getDoubleValue5());
            stmt.setDouble(index++, routetransaction.getDoubleValue6());
            stmt.setDouble(index++, routetransaction.getDoubleValue7());
            stmt.setDouble(index++, routetransaction.getDoubleValue8());
            stmt.setDouble(index++, routetransaction.getDoubleValue9());
            stmt.setDouble(index++, routetransaction.getDoubleValue10());
            stmt.setDouble(index++, routetransaction.getDoubleValue11());
            stmt.setDouble(index++, routetransaction.getDoubleValue12());
            stmt.setDouble(index++, routetransaction.getDoubleValue13());
            stmt.setDouble(index++, routetransaction.getDoubleValue14());
            stmt.setDouble(index++, routetransaction.getDoubleValue15());
            stmt.setDouble(index++, routetransaction.getDoubleValue16());
            stmt.setDouble(index++, routetransaction.getDoubleValue17());
            stmt.setDouble(index++, routetransaction.getDoubleValue18());
            stmt.setDouble(index++, routetransaction.getDoubleValue19());
            stmt.setDouble(index++, routetransaction.getDoubleValue20());

            // The bind order must match the SET list: dates, strings, numbers, doubles, then
            // approval status, user, timestamp and finally the ID used in the WHERE clause.
            stmt.setInt(index++, routetransaction.getApprovalStatus());

            stmt.setLong(index++, sysUserID);
            // The timestamp is taken from the application server clock when the update runs, not
            // from any value on the object.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, routetransaction.getID());

            stmt.executeUpdate();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
