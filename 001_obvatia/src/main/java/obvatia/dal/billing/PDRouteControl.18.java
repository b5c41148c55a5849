package obvatia.dal.billing;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.tla.TLARouteInfoDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    /**
     * Step 1 query: packing progress for the plant's route controls on one driving date. It binds
     * six parameters in this order: packing note status to exclude, bulk packing stock type,
     * driving date, lower bound on packing status, plant ID, settlement status. Any caller must
     * bind in exactly that order.
     */
    private String getRouteControlsBPAQueryForStep1() {

		// For each route control, PERC_PACKED is the share of customer/product/size/finishing
		// groups whose bulk packing rows have QUANTITYPACKED set, times 100, rounded to one
		// decimal. For example, 3 packed out of 8 gives 37.5. A total of zero yields 0 instead of
		// dividing by zero.
		return "select Z.ROUTECONTROL_ID,\r\n" +
				"       RTC.PACKINGDEADLINE,\r\n" +
				"       R.ROUTENUMBER,\r\n" +
				"       R.ROUTECODE,\r\n" +
				"       R.DESCRIPTION,\r\n" +
				"       DEP.DESCRIPTION DEPOT,\r\n" +
				"       Z.PERC_PACKED,\r\n" +
				"       RCE.BULKPACKINGSTATUS,\r\n" +
                "       SU.FULLNAME\r\n" +
				"  from (select Q.ROUTECONTROL_ID,\r\n" +
				"               case sum(Q.TODELIVERQTY)\r\n" +
				"                 when 0 then\r\n" +
				"                  0\r\n" +
				"                 else\r\n" +
				"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" +
				"               end PERC_PACKED\r\n" +
				"          from (select X.ROUTECONTROL_ID,\r\n" +
				"                       X.CUSTOMER_ID,\r\n" +
				"                       X.PRODUCT_ID,\r\n" +
				"                       X.SIZEDEFINITION_ID,\r\n" +
				"                       X.FINISHINGMETHOD_ID,\r\n" +
				"                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" +
				"                             from ROUTECONTROLBULKPACKING RB\r\n" +
				"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
				"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
				"                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" +
				"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" +
				"                                  X.SIZEDEFINITION_ID\r\n" +
				"                              and RB.FINISHINGMETHOD_ID =\r\n" +
				"                                  X.FINISHINGMETHOD_ID),\r\n" +
				"                           1) TODELIVERQTY,\r\n" +
				"                       NVL((select count(RB.ROUTECONTROLBULKPACKING_ID)\r\n" +
				"                             from ROUTECONTROLBULKPACKING RB\r\n" +
				"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
				"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
				"                              and RB.QUANTITYPACKED is not null\r\n" +
				"                              and RB.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" +
				"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" +
				"                                  X.SIZEDEFINITION_ID\r\n" +
				"                              and RB.FINISHINGMETHOD_ID =\r\n" +
				"                                  X.FINISHINGMETHOD_ID),\r\n" +
				"                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" +
				"                  from (select RC.ROUTECONTROL_ID,\r\n" +
				"                               C.CUSTOMER_ID,\r\n" +
				"                               PNL.PRODUCT_ID,\r\n" +
				"                               PNL.SIZEDEFINITION_ID,\r\n" +
				"                               PNL.FINISHINGMETHOD_ID,\r\n" +
				"                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n" +
				"                          from ROUTECONTROL RC\r\n" +
				"                          join PACKINGNOTE PN\r\n" +
				"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"                           and PN.STATUS_ID <> ?\r\n" +
				"                          join PACKINGNOTELINE PNL\r\n" +
				"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
				"                          join PRODUCT P\r\n" +
				"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
				"                           and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" +
				"                          join DISTRIBUTIONPOINT DP\r\n" +
				"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" +
				"                               PN.DISTRIBUTIONPOINT_ID\r\n" +
				"                          join DEPARTMENT D\r\n" +
				"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
				"                          join CUSTOMER C\r\n" +
				"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
				"                         where PNL.PUTUPTYPE in (2, 4)\r\n" +
				"                           and RC.DRIVINGDATE = ?\r\n" +
				"                           and PNL.PUTUPTYPE in (2, 4)\r\n" +
				"                           and RC.PACKINGSTATUS > ?\r\n" +
				"                           and RC.PLANT_ID = ?\r\n" +
				"                         group by RC.ROUTECONTROL_ID,\r\n" +
				"                                  C.CUSTOMER_ID,\r\n" +
				"                                  PNL.PRODUCT_ID,\r\n" +
				"                                  PNL.SIZEDEFINITION_ID,\r\n" +
				"                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" +
				"         group by Q.ROUTECONTROL_ID) Z\r\n" +
				"  join ROUTECONTROL RTC\r\n" +
				"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID" +
				"   and RTC.SETTLEMENTSTATUS = ?\r\n" +
				"  join ROUTE R\r\n" +
				"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" +
				"  left outer join DEPOT DEP\r\n" +
				"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" +
				"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
				"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
                "  left join SYSTEMUSER SU\r\n" +
                "    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" +
				" order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" +
				"          R.ROUTENUMBER\r\n";
    }

	/**
	 * Step 2 variant: counts come from per-stop rows in ROUTECONTROLBULKPACKSTOP. It binds ten
	 * parameters in this order: excluded status, three stock types, one stock type, excluded
	 * status, driving date, packing status bound, plant ID, settlement status.
	 */
	private String getRouteControlsBPAQueryForStep2() {

		// A group with no stop rows counts 0 to deliver, not 1. A route control whose groups all
		// have zero stop rows therefore reports 0 percent through the zero case.
		return "select Z.ROUTECONTROL_ID,\r\n" +
				"       RTC.PACKINGDEADLINE,\r\n" +
				"       R.ROUTENUMBER,\r\n" +
				"       R.ROUTECODE,\r\n" +
				"       R.DESCRIPTION,\r\n" +
				"       DEP.DESCRIPTION DEPOT,\r\n" +
				"       Z.PERC_PACKED,\r\n" +
				"       RCE.BULKPACKINGSTATUS,\r\n" +
				"       SU.FULLNAME\r\n" +
				"  from (select Q.ROUTECONTROL_ID,\r\n" +
				"               case sum(Q.TODELIVERQTY)\r\n" +
				"                 when 0 then\r\n" +
				"                  0\r\n" +
				"                 else\r\n" +
				"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 1)\r\n" +
				"               end PERC_PACKED\r\n" +
				"          from (select X.ROUTECONTROL_ID,\r\n" +
				"                       X.CUSTOMER_ID,\r\n" +
				"                       X.PRODUCT_ID,\r\n" +
				"                       X.SIZEDEFINITION_ID,\r\n" +
				"                       X.FINISHINGMETHOD_ID,\r\n" +
				"                       NVL((select sum(1)\r\n" +
				"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" +
				"                             join STOP S\r\n" +
				"                               on S.STOP_ID = RB.STOP_ID\r\n" +
				"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
				"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
				"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" +
				"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" +
				"                                  X.SIZEDEFINITION_ID\r\n" +
				"                              and RB.FINISHINGMETHOD_ID =\r\n" +
				"                                  X.FINISHINGMETHOD_ID),\r\n" +
				"                           0) TODELIVERQTY,\r\n" +
				"                       NVL((select sum(case\r\n" +
				"                                        when RB.QUANTITYPACKED is null then\r\n" +
				"                                         0\r\n" +
				"                                        else\r\n" +
				"                                         1\r\n" +
				"                                      end)\r\n" +
				"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" +
				"                             join STOP S\r\n" +
				"                               on S.STOP_ID = RB.STOP_ID\r\n" +
				"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
				"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
				"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" +
				"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" +
				"                                  X.SIZEDEFINITION_ID\r\n" +
				"                              and RB.FINISHINGMETHOD_ID =\r\n" +
				"                                  X.FINISHINGMETHOD_ID),\r\n" +
				"                           0) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n" +
				"                  from (select RC.ROUTECONTROL_ID,\r\n" +
				"                               C.CUSTOMER_ID,\r\n" +
				"                               PNL.PRODUCT_ID,\r\n" +
				"                               PNL.SIZEDEFINITION_ID,\r\n" +
				"                               PNL.FINISHINGMETHOD_ID\r\n" +
				"                          from ROUTECONTROL RC\r\n" +
				"                          join PACKINGNOTE PN\r\n" +
				"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
				"                           and PN.STATUS_ID <> ?\r\n" +
				"                          join PACKINGNOTELINE PNL\r\n" +
				"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
				"                          join PRODUCT P\r\n" +
				"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
				"                           and P.BULKPACKINGACTIVESTOCKTYPE in (?, ?, ?)\r\n" +
				"                          join DISTRIBUTIONPOINT DP\r\n" +
				"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" +
				"                               PN.DISTRIBUTIONPOINT_ID\r\n" +
				"                          join DEPARTMENT D\r\n" +
				"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
				"                          join CUSTOMER C\r\n" +
				"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
				"                         where PNL.PUTUPTYPE in (2, 4)\r\n" +
				"                           and (exists (select 1\r\n" +
				"                                          from ROUTECONTROLBULKPACKING RCBP\r\n" +
				"                                         where RCBP.ROUTECONTROL_ID =\r\n" +
				"                                               RC.ROUTECONTROL_ID\r\n" +
				"                                           and not exists\r\n" +
				"                                         (select 1\r\n" +
				"                                                  from ROUTECONTROLBULKPACKING RCBP2\r\n" +
				"                                                 where RCBP2.ROUTECONTROL_ID =\r\n" +
				"                                                       RC.ROUTECONTROL_ID\r\n" +
				"                                                   and RCBP.TYPE = 1\r\n" +
				"                                                   and RCBP2.QUANTITYPACKED is null)) or\r\n" +
				"                                not exists\r\n" +
				"                                (select 1\r\n" +
				"                                   from PACKINGNOTELINE PNL,\r\n" +
				"                                        PRODUCT         P,\r\n" +
				"                                        PACKINGNOTE     PN\r\n" +
				"                                  where PNL.PUTUPTYPE in (2, 4)\r\n" +
				"                                    and P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
				"                                    and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n" +
				"                                    and PN.STATUS_ID <> ?\r\n" +
				"                                    and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
				"                                    and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))\r\n" +
				"                           and RC.DRIVINGDATE = ?\r\n" +
				"                           and RC.PACKINGSTATUS > ?\r\n" +
				"                           and RC.PLANT_ID = ?\r\n" +
				"                         group by RC.ROUTECONTROL_ID,\r\n" +
				"                                  C.CUSTOMER_ID,\r\n" +
				"                                  PNL.PRODUCT_ID,\r\n" +
				"                                  PNL.SIZEDEFINITION_ID,\r\n" +
				"                                  PNL.FINISHINGMETHOD_ID) X) Q\r\n" +
				"         group by Q.ROUTECONTROL_ID) Z\r\n" +
				"  join ROUTECONTROL RTC\r\n" +
				"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
				"   and RTC.SETTLEMENTSTATUS = ?\r\n" +
				"  join ROUTE R\r\n" +
				"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" +
				"  left outer join DEPOT DEP\r\n" +
				"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" +
				"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
				"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
				"  left join SYSTEMUSER SU\r\n" +
				"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n" +
				" order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n" +
				"          R.ROUTENUMBER\r\n";
	}
	
	/**
	 * Calls the stored procedure with plant process, plant, log job and user IDs. Its fifth
	 * parameter is an in/out numeric result, which this method returns.
	 */
	@Override
	public int processFillRouteStatusControl(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		String callIdentifier = "{call fillroutestatuscontrol(?, ?, ?, ?, ? )}";
		CallableStatement stmt = null;
		int processingResult = 0;
		try {
			stmt = conn.prepareCall(callIdentifier);
			int index = 1;
			stmt.setLong(index++, plantProcess.getID());
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// The same index is bound as input and then registered as output. Both calls are
			// needed for an IN OUT procedure parameter.
			stmt.setInt(index, processingResult);
			stmt.registerOutParameter(index, Types.NUMERIC);
			stmt.execute();
			processingResult = stmt.getInt(index);
		} finally {
			// A failure while closing is only logged, so it cannot replace an exception from the
			// call or discard a successful result.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return processingResult;
	}

	/**
	 * Returns null when no route control has this ID. Any exception is passed to the handler, and
	 * null is returned if the handler does not throw.
	 */
	@Override
	public TLARouteInfoDTO getRouteBasicInfoForTLA(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLARouteInfoDTO result = null;

		int index = 1;
		try {
			// The outer joins keep the route control row even when its truck, route or driver is
			// missing. The affected columns then read as null, or 0 for numeric getters.
			sqlStatement = "select R.ROUTENUMBER,\r\n" +
					"       R.STARTTIME,\r\n" +
					"       RC.DRIVINGDATE,\r\n" +
					"       R.DESCRIPTION,\r\n" +
					"       T.DESCRIPTION,\r\n" +
					"       E.NAME,\r\n" +
					"       RC.PACKINGSTATUS,\r\n" +
					"       T.MAXCONTAINERS\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  left outer join TRUCK T\r\n" +
					"    on T.CODE = RC.TRUCKCODE\r\n" +
					"   and RC.PLANT_ID = T.PLANT_ID " +
					" left outer join ROUTE R\r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
					"  left outer join EMPLOYEE E\r\n" +
					"    on RC.DRIVERNUMBER = E.EMPLOYEENUMBER\r\n" +
					" where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			// The index is not advanced here, so reading the result columns below starts again at
			// column 1. The reads must follow the select list order.
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new TLARouteInfoDTO();
				result.setRoute(String.valueOf(rs.getLong(index++)));
				Timestamp date = rs.getTimestamp(index++);
				if (date != null) {
					// Start time is optional and stays null when the column is null. The driving
					// date is formatted without a null check.
					result.setStartTime(getTimeFormattedForTLA(ABSDateUtils.fromTimestampToLong(date)));
				} else {
					result.setStartTime(null);
				}
				result.setDrivingDate(getDateFormattedForTLA(ABSDateUtils.fromDateToLong(rs.getDate(index++))));
				result.setRouteDescription(rs.getString(index++));
				result.setTruckDescription(rs.getString(index++));
				result.setDriverName(rs.getString(index++));
				// Only packing status 4 counts as complete.
				result.setPackingComplete(rs.getInt(index++) == 4);
				// The DTO receives the truck's maximum containers negated, for example 20 becomes
				// -20. A missing truck reads as 0.
				result.setTruckCapacityExceeding(-rs.getLong(index++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Full weekday and month names come from the default locale. A new formatter is created per
	 * call because SimpleDateFormat is not thread-safe.
	 */
	private static String getDateFormattedForTLA(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");
		return sdf.format(ABSDateUtils.fromLongToDate(date));
	}

	/**
	 * 12-hour clock with AM/PM marker. For example, a start at 19:05 gives "7:05 PM".
	 */
	private static String getTimeFormattedForTLA(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		return sdf.format(ABSDateUtils.fromLongToTimestamp(timestamp));
	}

	/**
	 * Lists routes driving on the given date in the session's current plant that have a stop for
	 * the customer. Stops with status 1 or 2 are left out. Returns an empty list when nothing
	 * matches.
	 */
	@Override
	public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER,\n" +
							  "       R.DESCRIPTION,\n" +
							  "       (select E.NAME from EMPLOYEE E where E.EMPLOYEE_ID = R.DRIVER_ID),\n" +
                              "       S.STOPNUMBER\n" +
                              "  from ROUTECONTROL RC, STOP S, ROUTE R\n" +
							  " where R.ROUTE_ID = RC.ROUTE_ID\n" +
                              "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                              "   and S.CUSTOMER_LINK_ID = ?\n" +
                              "   and S.STATUS <> ?\n" +
                              "   and S.STATUS <> ?\n" +
							  "   and RC.PLANT_ID = ?\n" +
							  "   and RC.DRIVINGDATE = ?\n";                              
		List<DTORouteInfoForAssignToRoute> list = new ArrayList<DTORouteInfoForAssignToRoute>();

		// This clause is appended last so that its parameter is bound last. Stops without a
		// delivery point (null or 0) match any requested point. With no point given (0 or less),
		// the filter is skipped.
		if(deliveryPointId > 0){
			sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?))\n";
		}
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerId);
            // These two values are the stop statuses excluded by the two "S.STATUS <>" conditions.
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setDate(idx++, deliveryDate);
            if(deliveryPointId > 0){
            	stmt.setLong(idx++, deliveryPointId);
            }
            rs = stmt.executeQuery();
			while (rs.next()) {
				// The column index is reset for every row. The driver name comes from a subquery
				// and is null when the route has no matching employee.
				idx = 1;
				DTORouteInfoForAssignToRoute routeInfo = null;
				routeInfo = new DTORouteInfoForAssignToRoute(rs.getLong(idx++));
				routeInfo.setRouteNumber(rs.getLong(idx++));
				routeInfo.setRouteDescription(rs.getString(idx++));
				routeInfo.setDriverName(rs.getString(idx++));
				routeInfo.setStopNumber(rs.getInt(idx));
                list.add(routeInfo);
                
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Finds the route control for the same route exactly seven days before this one's driving
	 * date. Returns -1 when none matches, or when the handler does not rethrow an exception.
	 */
	@Override
	public long getRouteControlForPreviousWeek(long routeControlID, boolean checkPocketPCStatus, boolean checkSettlementStatus, boolean checkReturnStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
            // The optional filters are appended in the same order as the binds below: pocket PC
            // status, then return status, then settlement status. Changing one order without the
            // other shifts the parameters.
            sqlStatement = "select RC.ROUTECONTROL_ID " +
                           "  from ROUTECONTROL RC " +
                           " where (RC.ROUTE_ID, RC.DRIVINGDATE) in " +
                           "       (select RC2.ROUTE_ID, RC2.DRIVINGDATE - 7 " +
                           "          from ROUTECONTROL RC2 " +
                           "         where RC2.ROUTECONTROL_ID = ?) " +
                           (checkPocketPCStatus ? "   and RC.POCKETPCSTATUS = ? " : "") +
                           (checkReturnStatus ? "   and RC.RETURNSTATUS <> ? " : "") +
                           (checkSettlementStatus ? "   and RC.SETTLEMENTSTATUS > ? " : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			if (checkPocketPCStatus) {
				// Pocket PC status must equal 2.
				stmt.setInt(index++, 2);
			}
			if (checkReturnStatus) {
				// Return status must differ from 3.
				stmt.setInt(index++, 3);
			}
			if (checkSettlementStatus) {
				// Settlement status must be greater than 2.
				stmt.setInt(index, 2);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1L;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1L;
	}

	/**
	 * Inserts one row per distinct internal processing business unit among the customers stopping
	 * on this route control. Each row gets packing status 1, the session user and the current
	 * database time. A route control with no such customers inserts nothing.
	 */
	@Override
	public void createRouteControlInternalBU(long routeControlId) throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			con = Transaction.getConnection();

			String sqlStatement = "insert into ROUTECONTROLINTERNALBU RCBU\n" +
								  "  (ROUTECONTROL_ID, INTERNALPROCESSINGBU_ID, PACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)\n" +
								  "  (select distinct ?, CA.INTERNALPROCESSINGBU_ID, ?, ?, sysdate\n" +
								  "     from STOP S, CUSTOMERACTIVITIES CA\n" +
								  "    where CA.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" +
								  "      and S.ROUTECONTROL_ID = ?\n" +
								  "      and CA.INTERNALPROCESSINGBU_ID is not null)";
				
			//insert data into routecontrolinternalbu table
			stmt = con.prepareStatement(sqlStatement);
			// The route control ID is bound twice: as the inserted value and as the stop filter.
			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx, routeControlId);					
				
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
