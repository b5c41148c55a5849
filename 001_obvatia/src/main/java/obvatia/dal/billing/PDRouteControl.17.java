package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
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
 * Data-access methods that read and update route control records for packing and delivery reporting.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	@Override
	/** {@inheritDoc} */
	public List<PARouteControlDTO> getRouteControlListForPA(long plantDepartmentID, long deliveryDate)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PARouteControlDTO> routeControlList = new ArrayList<PARouteControlDTO>();
		PARouteControlDTO paRouteControlDTO = null;
		// packing note status ids: processed, in progress, cancelled
		long statusProcessed = appServerCache.getStatusID("PN", "30",
			getSession().getLocale());
		long statusinProgress = appServerCache.getStatusID("PN", "20",
			getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40",
			getSession().getLocale());

		try {
			StringBuilder sqlStatement = new StringBuilder();
			sqlStatement
					.append(" select RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, RC.PACKINGDAY_ID, ");
			sqlStatement.append("sum(case ");
			sqlStatement.append("    when PN.STATUS_ID = ? then ");
			sqlStatement.append("     1 ");
			sqlStatement.append("    else ");
			sqlStatement.append("     0 ");
			sqlStatement.append("   end) PROCESSED, ");
			sqlStatement.append("sum(case ");
			sqlStatement.append("      when PN.STATUS_ID = ? and PN.PARKEDBYEMPLOYEE_ID is not null then ");
			sqlStatement.append("       1 ");
			sqlStatement.append("      else ");
			sqlStatement.append("       0 ");
			sqlStatement.append("    end) PARKED, ");
			sqlStatement.append("sum(case ");
			sqlStatement.append("     when PN.STATUS_ID != ? then ");
			sqlStatement.append("      1 ");
			sqlStatement.append("     else ");
			sqlStatement.append("      0 ");
			sqlStatement.append("   end) TOTAL ");		
			sqlStatement.append("	from PACKINGNOTE PN inner join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID ");
			sqlStatement.append("inner join ROUTE R  on R.ROUTE_ID = RC.ROUTE_ID ");
			// TRUNC drops the time part of the bound date, so only route controls whose
			// DRIVINGDATE equals that calendar day match.
			sqlStatement.append("where RC.DRIVINGDATE = TRUNC(?) and PN.PLANTDEPARTMENT_ID = ? ");
			// Cancelled notes are filtered here as well, so a route control whose notes are all
			// cancelled does not appear at all.
			sqlStatement.append("and PN.STATUS_ID != ? ");
			sqlStatement.append(" group by RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, RC.PACKINGDAY_ID ");
			sqlStatement.append(" order by PACKINGDEADLINE, ROUTENUMBER");
			stmt = con.prepareStatement(sqlStatement.toString());
			// Parameters bind in order of the placeholders: the three CASE status ids first, then
			// driving date, plant department and the cancelled status of the WHERE clause. Adding
			// a placeholder anywhere shifts every later index.
			int index = 1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, statusinProgress);
			stmt.setLong(index++, statusCancelled);				
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(deliveryDate));
			stmt.setLong(index++, plantDepartmentID);
			stmt.setLong(index++, statusCancelled);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Result columns follow the select list; the index restarts for every row.
				index = 1;
				paRouteControlDTO = new PARouteControlDTO();
				paRouteControlDTO.setRouteControlId(rs.getLong(index++));
				paRouteControlDTO.setRouteNumber(rs.getLong(index++));
				paRouteControlDTO.setRouteDescription(rs.getString(index++));
				// Only the hour of the packing deadline is kept; minutes are dropped.
				paRouteControlDTO.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(rs
						.getTimestamp(index++))));
				paRouteControlDTO.setPackingDay(rs.getInt(index++));
				float processedPackingNote = rs.getFloat(index++);
				float parkedPackingNotes = rs.getFloat(index++);
				float totalPnNumber = rs.getFloat(index++);
				// TOTAL counts every non-cancelled note, so it is never zero for a returned group;
				// the rounding rule below shows any nonzero share as at least 1. Example: 1
				// processed of 250 gives 0.4, shown as 1 rather than rounded down to 0.
				float packedPercent = (processedPackingNote * 100) / totalPnNumber;
				float parkedPercent = (parkedPackingNotes * 100) / totalPnNumber;
				paRouteControlDTO.setPackedPercent(packedPercent>0&&packedPercent<1?1:Math.round(packedPercent));
				paRouteControlDTO.setParkedPercent(parkedPercent>0&&parkedPercent<1?1:Math.round(parkedPercent));
				routeControlList.add(paRouteControlDTO);
			}
		} catch (SQLException e) {
			// SQL errors go to the central handler; if it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlList;
	}

	@Override
	/** {@inheritDoc} */
	public long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;
		try {
			sqlStatement = "select rc.ROUTE_ID from ROUTECONTROL rc where rc.ROUTECONTROL_ID =?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// Returns 0 when no route control matches the id.
			if (rs.next())
				routeId = rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	@Override
	/** {@inheritDoc} */
	public long getRouteIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;
		try {
			sqlStatement = "select RC.ROUTE_ID " + "  from ROUTECONTROLBULKPACKING RCBP, ROUTECONTROL RC "
					+ " where RCBP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlBulkPackingID);
			rs = stmt.executeQuery();
			// Returns 0 when no bulk packing row or no linked route control matches.
			if (rs.next())
				routeId = rs.getLong(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	@Override
	/** {@inheritDoc} */
	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteDeliveryDateInfo result = null;
		try {
			sqlStatement = "select R.ROUTENUMBER, " + "       R.DESCRIPTION, " + "       RC.DRIVINGDATE "
					+ "  from ROUTECONTROL RC " + "  join ROUTE R " + "    on R.ROUTE_ID = RC.ROUTE_ID "
					+ " where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// Returns null when the route control does not exist.
			if (rs.next()) {
				result = new DTORouteDeliveryDateInfo();
				result.setRouteNumber(rs.getLong(1));
				result.setRouteDescription(rs.getString(2));
				result.setDeliveryDate(rs.getDate(3));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	/** {@inheritDoc} */
	public void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// return status 3 may only be set on a route that does not have it yet
		boolean changeToCompleteStatusIfIsNotCompletedYet = (newReturnStatus == 3);
		try {
			// system user id and timestamp are always updated
			String sqlStatement = "update ROUTECONTROL "
					+ "   set RETURNSTATUS = ?, " + "        SYSTEMUSER_ID = ?, " + "        TIMESTAMP = ? "
					+ " where ROUTECONTROL_ID = ? " + (changeToCompleteStatusIfIsNotCompletedYet ? " and RETURNSTATUS <> ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, newReturnStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			if (changeToCompleteStatusIfIsNotCompletedYet) {
				stmt.setInt(5, 3);
			}

			// The guard makes the check and the write one statement, so two callers cannot both
			// move the same route to status 3.
			int rows = stmt.executeUpdate();
			// With the guard, zero rows can also mean the route control id does not exist; both
			// cases give the same exception.
			if (rows == 0 && changeToCompleteStatusIfIsNotCompletedYet) {
				throw new ServerArchipelException("Route Already Completed");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Gets the list of route controls identified by various input criteria
	 * {@inheritDoc}
	 */
	@Override
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// A plant id of 0 or less adds no plant filter at all.
		if (plantID > 0)
			sc.addEqualCondition("PLANTID", plantID);
		if (depotID > 0) {
			sc.addEqualCondition("DEPOTID", depotID);
		} else {
			// Without a positive depot id the depot condition is built from the criteria codes
			// with a null value instead of an equality.
			sc.addCondition("DEPOTID", 13, null, 9);
		}
		// select only route controls with pocketpcstatus equal to imported
		sc.addEqualCondition("pocketpcstatus", 2);
		sc.addCondition("drivingDate", 1, drivingDate, 9);

		// Driving date is always applied; the status filter keeps only route controls whose pocket
		// pc status is 2.
		return getAvailableRouteControl(sc);
	}

	@Override
	/** {@inheritDoc} */
	public List<BPARouteControlDTO> getRouteControlsForBPA(long plantID, long date, long plantDepartmentID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO> routeControlsList = new ArrayList<BPARouteControlDTO>();
		int index = 1;
		try {
			// PERC_PACKED compares packed quantity with quantity to deliver per route control,
			// using only put up types 2 and 4. Packed quantity per line is capped at the quantity
			// to deliver, so overdelivery on one product cannot hide a shortfall on another.
			// Example: to deliver 10 and 5, packed 12 and 0, gives min(12,10)+0 = 10 of 15, which
			// is 66.67.
			sqlStatement = "select Z.ROUTECONTROL_ID,\r\n"
					+ "       RTC.PACKINGDEADLINE,\r\n"
					+ "       R.ROUTENUMBER,\r\n"
					+ "       R.ROUTECODE,\r\n"
					+ "       R.DESCRIPTION,\r\n"
					+ "       DEP.DESCRIPTION DEPOT,\r\n"
					+ (plantDepartmentID > 0 ? "       case\r\n"
							+ "         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n"
							+ "          100\r\n"
							+ "         else\r\n"
							+ "          Z.PERC_PACKED\r\n"
							+ "       end,\r\n"
							+ "       RCBPD.BULKPACKINGSTATUS,\r\n"
							:
							"       case\r\n"
							+ "         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n"
							+ "          100\r\n"
							+ "         else\r\n"
							+ "          Z.PERC_PACKED\r\n"
							+ "       end,\r\n"
							+ "       RCE.BULKPACKINGSTATUS,\r\n"
					)
					+ "       SU.FULLNAME\r\n"
					+ "  from (select Q.ROUTECONTROL_ID,\r\n"
					+ "               case sum(Q.TODELIVERQTY)\r\n"
					+ "                 when 0 then\r\n"
					+ "                  0\r\n"
					+ "                 else\r\n"
					+ "                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n"
					+ "               end PERC_PACKED\r\n"
					+ "          from (select X.ROUTECONTROL_ID,\r\n"
					+ "                       X.CUSTOMER_ID,\r\n"
					+ "                       X.PRODUCT_ID,\r\n"
					+ "                       X.SIZEDEFINITION_ID,\r\n"
					+ "                       X.FINISHINGMETHOD_ID,\r\n"
					+ "                       X.TODELIVERQTY,\r\n"
					+ "                       LEAST(X.TODELIVERQTY,\r\n"
					+ "                             NVL((select sum(NVL(RB.QUANTITYPACKED, 0))\r\n"
					+ "                                   from ROUTECONTROLBULKPACKING RB\r\n"
					+ "                                  where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n"
					+ "                                    and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n"
					+ "                                    and RB.SIZEDEFINITION_LINK_ID =\r\n"
					+ "                                        X.SIZEDEFINITION_ID\r\n"
					+ "                                    and RB.FINISHINGMETHOD_ID =\r\n"
					+ (plantDepartmentID > 0 ? "                                        X.FINISHINGMETHOD_ID\r\n"
							+ "                                    and RB.PLANTDEPARTMENT_ID =\r\n"
							+ "                                        X.PLANTDEPARTMENT_ID),\r\n" :
							"                                        X.FINISHINGMETHOD_ID),\r\n"
					)
					+ "                                 0)) PACKEDQTY -- exclude overdeliveries by taking the least of todeliver qty and packed qty \r\n"
					+ "                  from (select RC.ROUTECONTROL_ID,\r\n"
					+ "                               case\r\n"
					+ "                                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n"
					+ "                                  C.CUSTOMER_ID\r\n"
					+ "                                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n"
					+ "                                  DECODE(C.CUSTOMERRELATED,\r\n"
					+ "                                         1,\r\n"
					+ "                                         C.CUSTOMER_ID,\r\n"
					+ "                                         2,\r\n"
					+ "                                         C.BILLTOCUSTOMER,\r\n"
					+ "                                         3,\r\n"
					+ "                                         C.MASTERACCOUNT_ID,\r\n"
					+ "                                         4,\r\n"
					+ "                                         C.COMMONCUSTOMER_ID,\r\n"
					+ "                                         5,\r\n"
					+ "                                         C.OTHERCUSTOMER_ID,\r\n"
					+ "                                         0,\r\n"
					+ "                                         null,\r\n"
					+ "                                         null)\r\n"
					+ "                                 else\r\n"
					+ "                                  null\r\n"
					+ "                               end CUSTOMER_ID,\r\n"
					+ "                               PNL.PRODUCT_ID,\r\n"
					+ "                               PNL.SIZEDEFINITION_ID,\r\n"
					+ "                               PNL.FINISHINGMETHOD_ID,\r\n"
					+ "                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY\r\n"
					+ (plantDepartmentID > 0 ? ("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ,PN.PLANTDEPARTMENT_ID\r\n") : (""))
					+ "                          from ROUTECONTROL RC\r\n"
					+ "                          join PACKINGNOTE PN\r\n"
					+ "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ "                           and PN.STATUS_ID <> ?\r\n"
					+ "                          join PACKINGNOTELINE PNL\r\n"
					+ "                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
					+ "                          join PRODUCT P\r\n"
					+ "                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n"
					+ "                          join DISTRIBUTIONPOINT DP\r\n"
					+ "                            on DP.DISTRIBUTIONPOINT_ID =\r\n"
					+ "                               PN.DISTRIBUTIONPOINT_ID\r\n"
					+ "                          join DEPARTMENT D\r\n"
					+ "                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
					+ "                          join CUSTOMER C\r\n"
					+ "                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
					+ "                         where RC.PLANT_ID = ?\r\n"
					+ "                           and RC.DRIVINGDATE = ?\r\n"
					+ "                           and PNL.PUTUPTYPE in (2, 4)\r\n"
					+ (plantDepartmentID > 0 ? "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "")
					+ "                         group by RC.ROUTECONTROL_ID,\r\n"
					+ "                                  case\r\n"
					+ "                                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n"
					+ "                                     C.CUSTOMER_ID\r\n"
					+ "                                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n"
					+ "                                     DECODE(C.CUSTOMERRELATED,\r\n"
					+ "                                            1,\r\n"
					+ "                                            C.CUSTOMER_ID,\r\n"
					+ "                                            2,\r\n"
					+ "                                            C.BILLTOCUSTOMER,\r\n"
					+ "                                            3,\r\n"
					+ "                                            C.MASTERACCOUNT_ID,\r\n"
					+ "                                            4,\r\n"
					+ "                                            C.COMMONCUSTOMER_ID,\r\n"
					+ "                                            5,\r\n"
					+ "                                            C.OTHERCUSTOMER_ID,\r\n"
					+ "                                            0,\r\n"
					+ "                                            null,\r\n"
					+ "                                            null)\r\n"
					+ "                                    else\r\n"
					+ "                                     null\r\n"
					+ "                                  end,\r\n"
					+ "                                  PNL.PRODUCT_ID,\r\n"
					+ "                                  PNL.SIZEDEFINITION_ID,\r\n"
					+ "                                  PNL.FINISHINGMETHOD_ID\r\n"
					+ (plantDepartmentID > 0 ? ("                                 ,PN.PLANTDEPARTMENT_ID\r\n") : (""))
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) X) Q\r\n"
					+ "         group by Q.ROUTECONTROL_ID) Z\r\n"
					+ "  join ROUTECONTROL RTC\r\n"
					+ "    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID "
					+ "  and RTC.SETTLEMENTSTATUS = ?\r\n"
					+ "  join ROUTE R\r\n"
					+ "    on R.ROUTE_ID = RTC.ROUTE_ID\r\n"
					+ "  left outer join DEPOT DEP\r\n"
					+ "    on DEP.DEPOT_ID = R.DEPOT_ID\r\n"
					+ (plantDepartmentID > 0 ? "  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n"
							+ "    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
							+ "   and RCBPD.PLANTDEPARTMENT_ID = ?"
							:
							"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
					)
					+ "  left join SYSTEMUSER SU\r\n"
					+ (plantDepartmentID > 0 ? "    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n" :
							"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n")
					+ " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting \r\n"
					+ "          R.ROUTENUMBER\r\n";
			// Placeholder order: the two bulk packing statuses in the CASE, the cancelled packing
			// note status, plant, driving date, the optional department filter, the settlement
			// status, then the optional department of the outer join. Both branches bind the same
			// statuses because both CASE variants take two parameters.
			stmt = con.prepareStatement(sqlStatement);
			// bulk packing statuses shown as fully packed
			if(plantDepartmentID > 0){
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}else{
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}
			// Packing notes with the cancelled status do not count towards quantities.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
			if(plantDepartmentID > 0){
				stmt.setLong(index++, plantDepartmentID);
			}
			stmt.setInt(index++, 1);
			if(plantDepartmentID > 0){
					// The last optional department parameter binds to the join condition, so the
					// index is not advanced after it.
					stmt.setLong(index, plantDepartmentID);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));
				Timestamp ts = rs.getTimestamp(index++);
				// The deadline is encoded as hour times 100 plus minute. Example: 14:05 gives
				// 1405.
				bpaRouteControl.setPackingDeadline((ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts))*100+
						ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts))));
				bpaRouteControl.setRouteNumber(rs.getInt(index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription(rs.getString(index++));
				bpaRouteControl.setDepotDescription(rs.getString(index++));
				// The percentage comes back with two decimals but is read as a short, so the
				// fraction is dropped.
				bpaRouteControl.setPackedPercent(rs.getShort(index++));
				bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));
				bpaRouteControl.setBulkPackingUserName(rs.getString(index++));
				
				routeControlsList.add(bpaRouteControl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlsList;
	}

	@Override
	/** {@inheritDoc} */
	public List<BPARouteControlDTO> getRouteControlsForStepPacking(long plantID, long date, int packingStep)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPARouteControlDTO> routeControlsList = new ArrayList<>();
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		int index = 1;
		try {
			// Any step other than 1 uses the step 2 query.
			sqlStatement = (packingStep == 1)?
					getRouteControlsBPAQueryForStep1():getRouteControlsBPAQueryForStep2();
			stmt = con.prepareStatement(sqlStatement);
			// Binding order must follow the placeholders of the chosen query; step 2 carries four
			// extra integer values and a second cancelled status before the shared tail of date, a
			// flag, plant and a final flag.
			stmt.setLong(index++, statusCancelled);
			if(packingStep == 1){
				stmt.setInt(index++, 1);
			}else{
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 1);
				stmt.setLong(index++, statusCancelled);
			}
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
			stmt.setInt(index++, 1);
			stmt.setLong(index++, plantID);
			// The last parameter is bound without advancing the index, since nothing follows it.
			stmt.setInt(index, 1);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));
				Timestamp ts = rs.getTimestamp(index++);
				// Same deadline encoding as the bulk packing list: hour times 100 plus minute.
				bpaRouteControl.setPackingDeadline((ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts))*100+
						ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts))));
				bpaRouteControl.setRouteNumber(rs.getInt(index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription(rs.getString(index++));
				bpaRouteControl.setDepotDescription(rs.getString(index++));
				bpaRouteControl.setPackedPercent(rs.getShort(index++));
				bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));
				bpaRouteControl.setBulkPackingUserName(rs.getString(index++));
				
				routeControlsList.add(bpaRouteControl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlsList;
	}
}
