package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	@Override
	public Set<Long> getRouteControlsForVirtualOrMainRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		Set<Long> routeControls = new HashSet<Long>();
		routeControls.add(routeControlID);
		try {
			String sqlStatement = "select RCEI.ROUTECONTROL_ID, RCEI.MAINROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					" where RCEI.MAINROUTECONTROL_ID = ?\r\n" + 
					"    or RCEI.MAINROUTECONTROL_ID =\r\n" + 
					"       (select RCEI2.MAINROUTECONTROL_ID\r\n" + 
					"          from ROUTECONTROLEXTRAINFO RCEI2\r\n" + 
					"         where RCEI2.ROUTECONTROL_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				routeControls.add(rs.getLong(index++));
				// A row with a null MAINROUTECONTROL_ID is read as 0 by getLong, so 0 can appear
				// in the set.
				routeControls.add(rs.getLong(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControls;
	}


	@Override
	public boolean isVirtualRoute(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					" where RC.ROUTECONTROL_ID = ?\r\n" + 
					"   and ((exists (select 1\r\n" + 
					"                   from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"                  where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"                    and RCEI.MAINROUTECONTROL_ID is not null)) or\r\n" + 
					"       (exists (select 1\r\n" + 
					"                   from ROUTEEXTRAINFO REI\r\n" + 
					"                  where REI.ROUTE_ID = RC.ROUTE_ID\r\n" + 
					"                    and REI.MAINROUTE_ID is not null)))";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();

			return rs.next();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only after an SQLException has been passed to the handler without rethrowing.
		return false;
	}


	@Override
	public RouteControl getRouteControlMinimalInfoForVertexTax(long routeControlID) throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {
			sqlStatement = "select RC.ROUTECONTROL_ID, RC.PLANT_ID, R.ROUTE_ID, R.ROUTECODE, R.DEPOT_ID\n" +
					"  from ROUTECONTROL RC\n" +
					"  join ROUTE R\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID\n" +
					" where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				rc = new RouteControl(rs.getLong(index++));
				rc.setPlant(new Plant(rs.getLong(index++)));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteCode(rs.getString(index++));
				long depotID = rs.getLong(index);
				// A null DEPOT_ID reads as 0, so routes without a depot get no Depot object.
				if (depotID > 0)
					rc.getRoute().setDepot(new Depot(depotID));
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}


	@Override
	public List<RouteControl> getSettledRouteControlsForAutoGeneration() throws ServerArchipelException {
		// The setting gives how many working days to look back; route controls driven on or after
		// that day are candidates.
		int noOfWorkingDaysInThePast = systemSettingsAndModulesMgr.getIntSettingValue("AUTOGENERATEROUTECONTROL");
		LocalDate lastWorkingDay = ABSDateUtils.getDateMinusWorkingDays(LocalDate.now(), noOfWorkingDaysInThePast);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<>();

		try {
			// A settled route control (status 3) qualifies only when no route control exists for
			// the same route exactly seven days later, so a week already generated is not
			// generated twice.
			String sqlStatement =
					" select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER, R.DESCRIPTION \r\n" +
							" from ROUTECONTROL RC, ROUTE R \r\n" +
							" where RC.SETTLEMENTSTATUS = 3 and RC.PLANT_ID = ? \r\n" +
							" and RC.DRIVINGDATE >= ? \r\n" +
							" and RC.ROUTE_ID = R.ROUTE_ID \r\n" +
							" and not exists\r\n" +
							" (select RC1.ROUTECONTROL_ID\r\n" +
							"          from ROUTECONTROL RC1\r\n" +
							"         where RC1.DRIVINGDATE = RC.DRIVINGDATE + 7 \r\n" +
							" \t\t\t\t\tand RC1.ROUTE_ID = RC.ROUTE_ID) \r\n" +
							" order by RC.ROUTECONTROL_ID desc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setDate(index, Date.valueOf(lastWorkingDay));

			rs = stmt.executeQuery();

			while (rs.next()) {

				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				// loadInfo fills the route before its number and description are copied onto it;
				// if it leaves the route null those columns are dropped.
				loadInfo(routeControl);

				if (routeControl.getRoute() != null) {
					routeControl.getRoute().setRouteNumber(rs.getInt(3));
					routeControl.getRoute().setDescription(rs.getString(4));
				}

				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}


	@Override
	public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign)
			throws ServerArchipelException {

		boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOInvoiceHeaderDetails> invoiceWithRCList = new ArrayList<>();
		try {
			// The finalization timestamp columns are selected only when the UNFCUSTOM module is
			// active, and they must stay last so the fixed column indexes below still match.
			String sqlStatement = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, RC.POCKETPCSTATUS, RC.SETTLEMENTSTATUS, IH.ROUTECONTROL_ID"
					+ (hasUNFCUSTOM
					? ", " + getRecentStartFinalizationTimestamp("IH") + ", " + getRecentEndFinalizationTimestamp("IH")
					: "")
					+ "  from INVOICEHEADER IH  join ROUTECONTROL RC on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID where "
					+ PersistenceDelegate.prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",
					idOfselectedInvoicesToAssign.size());
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			for (int i = 0; i < idOfselectedInvoicesToAssign.size(); i++) {

				stmt.setLong(idx++, idOfselectedInvoicesToAssign.get(i));
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				DTOInvoiceHeaderDetails invoiceHeaderWithRC = new DTOInvoiceHeaderDetails(rs.getLong(index++),
						rs.getLong(index++));
				invoiceHeaderWithRC.setPocketStatus(rs.getLong(index++));
				invoiceHeaderWithRC.setSettlementStatus(rs.getInt(index++));
				invoiceHeaderWithRC.setRouteControlID(rs.getLong(index++));
				if (hasUNFCUSTOM) {
					Timestamp startFinalizationTimestamp = rs.getTimestamp(index++);
					Timestamp endFinalizationTimestamp = rs.getTimestamp(index);
					// A start without an end means finalization is still running; elapsed minutes
					// are counted from the start time, e.g. 150000 ms gives 2.
					if (startFinalizationTimestamp != null && endFinalizationTimestamp == null)
						invoiceHeaderWithRC
								.setMinutesFinalizationInProgress((System.currentTimeMillis() - startFinalizationTimestamp.getTime()) / (60 * 1000));
				}
				invoiceWithRCList.add(invoiceHeaderWithRC);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceWithRCList;
	}


	@Override
	public RouteControl getRouteControlMinInfoForOneOffOrdering(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		RouteControl routecontrol = null;
		int index = 1;

		try {

			String sqlStatement = "select RC.ROUTE_ID, RC.DRIVINGDATE, T.TRUCK_ID, E.EMPLOYEE_ID\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  left outer join TRUCK T\r\n" + 
					"    on T.CODE = RC.TRUCKCODE\r\n" + 
					"  left outer join EMPLOYEE E\r\n" + 
					"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" + 
					" where RC.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {

				routecontrol = new RouteControl(routeControlID);
				routecontrol.setRoute(new Route(rs.getLong(index++)));

				routecontrol.setDrivingDate(rs.getDate(index++));

				long id = rs.getLong(index++);
				// wasNull tells an absent truck apart from an ID of 0, because getLong returns 0
				// for SQL NULL.
				if (!rs.wasNull()) {
					routecontrol.setTruck(new Truck(id));
				}

				id = rs.getLong(index);
				if (!rs.wasNull()) {
					routecontrol.setDriver(new Employee(id));
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routecontrol;
	}

	@Override
	public boolean hasRoutesAlreadySettled(List<Long> routeControlIDList) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean existRoutesAlreadySettled = false;

		try {

			String sqlStatement = " select count(1) " +
					" from ROUTECONTROL RC where RC.SETTLEMENTSTATUS = ? " +
					" and ";

			sqlStatement += prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDList.size());

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// 3 is the settlement status value this class treats as settled, as in the
			// auto-generation query.
			stmt.setLong(index++, 3L);
			for (int i = 0; i < routeControlIDList.size(); i++) {
				stmt.setLong(index++, routeControlIDList.get(i));
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				existRoutesAlreadySettled = (rs.getInt(1) >= 1);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existRoutesAlreadySettled;
	}


	@Override
	public List<BPARouteControlDTO> getRouteControlsForBPAPackByStop(long plantID, long date, long plantDepartmentID)
			throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<BPARouteControlDTO> routeControlsList = new ArrayList<>();
		int index = 1;

		try {

			// The plantDepartmentID > 0 branches switch between department-level and route-level
			// packing status and add a department filter and join; each branch adds or removes "?"
			// placeholders, so the fragments and the binds below must change together.
			sqlStatement = "select Z.ROUTECONTROL_ID,\r\n" +
					"       RTC.PACKINGDEADLINE,\r\n" +
					"       R.ROUTENUMBER,\r\n" +
					"       R.ROUTECODE,\r\n" +
					"       R.DESCRIPTION,\r\n" +
					"       DEP.DESCRIPTION DEPOT,\r\n" +
					(plantDepartmentID > 0 ?
							"       case\r\n" +
							"         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n" +
							"          100\r\n" +
							"         else\r\n" +
							"          Z.PERC_PACKED\r\n" +
							"       end,\r\n" +
							"       RCBPD.BULKPACKINGSTATUS,\r\n" :
							"       case\r\n" +
									"         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" +
									"          100\r\n" +
									"         else\r\n" +
									"          Z.PERC_PACKED\r\n" +
									"       end,\r\n" +
									"       RCE.BULKPACKINGSTATUS,\r\n") +
					"       SU.FULLNAME\r\n" +
					"  from (select Q.ROUTECONTROL_ID,\r\n" +
					"               case sum(Q.TODELIVERQTY)\r\n" +
					"                 when 0 then\r\n" +
					"                  0\r\n" +
					"                 else\r\n" +
					"                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n" +
					"               end PERC_PACKED\r\n" +
					"          from (select X.ROUTECONTROL_ID,\r\n" +
					"                       X.CUSTOMER_ID,\r\n" +
					"                       X.PRODUCT_ID,\r\n" +
					"                       X.SIZEDEFINITION_ID,\r\n" +
					"                       X.FINISHINGMETHOD_ID,\r\n" +
					"                       NVL((select sum(RB.QUANTITYTOBEPACKED)\r\n" +
					"                             from ROUTECONTROLBULKPACKSTOP RB\r\n" +
					"                             join STOP S\r\n" +
					"                               on S.STOP_ID = RB.STOP_ID\r\n" +
					"                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
					"                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
					"                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n" +
					"                              and RB.SIZEDEFINITION_LINK_ID =\r\n" +
					"                                  X.SIZEDEFINITION_ID\r\n" +
					"                              and RB.FINISHINGMETHOD_ID =\r\n" +
					(plantDepartmentID > 0 ?
							"                                        X.FINISHINGMETHOD_ID\r\n" +
									"                                    and RB.PLANTDEPARTMENT_ID =\r\n" +
									"                                        X.PLANTDEPARTMENT_ID),\r\n" :
							"                                        X.FINISHINGMETHOD_ID),\r\n") +
					"                           0) TODELIVERQTY,\r\n" +
					"                       NVL((select sum(RB.QUANTITYPACKED)\r\n" +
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
					"                           0) PACKEDQTY\r\n" +
					"                  from (select RC.ROUTECONTROL_ID,\r\n" +
					"                               C.CUSTOMER_ID,\r\n" +
					"                               PNL.PRODUCT_ID,\r\n" +
					"                               PNL.SIZEDEFINITION_ID,\r\n" +
					"                               PNL.FINISHINGMETHOD_ID\r\n" +
					(plantDepartmentID > 0 ?
							"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
					"                          from ROUTECONTROL RC\r\n" +
					"                          join PACKINGNOTE PN\r\n" +
					"                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"                           and PN.STATUS_ID <> ?\r\n" +
					"                          join PACKINGNOTELINE PNL\r\n" +
					"                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
					"                          join PRODUCT P\r\n" +
					"                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
					"                          join DISTRIBUTIONPOINT DP\r\n" +
					"                            on DP.DISTRIBUTIONPOINT_ID =\r\n" +
					"                               PN.DISTRIBUTIONPOINT_ID\r\n" +
					"                          join DEPARTMENT D\r\n" +
					"                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
					"                          join CUSTOMER C\r\n" +
					"                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
					"                         where PNL.PUTUPTYPE in (?, ?)\r\n" +
					"                           and RC.DRIVINGDATE = ?\r\n" +
					"                           and RC.PLANT_ID = ?\r\n" +
					(plantDepartmentID > 0 ?
							"                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "") +
					"                         group by RC.ROUTECONTROL_ID,\r\n" +
					"                                  C.CUSTOMER_ID,\r\n" +
					"                                  PNL.PRODUCT_ID,\r\n" +
					"                                  PNL.SIZEDEFINITION_ID,\r\n" +
					"                                  PNL.FINISHINGMETHOD_ID\r\n" +
					(plantDepartmentID > 0 ?
							"                                 ,PN.PLANTDEPARTMENT_ID\r\n" : "") +
					"                                  ) X) Q\r\n" +
					"         group by Q.ROUTECONTROL_ID) Z\r\n" +
					"  join ROUTECONTROL RTC\r\n" +
					"    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
					"   and RTC.SETTLEMENTSTATUS = ?\r\n" +
					"  join ROUTE R\r\n" +
					"    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" +
					"  left outer join DEPOT DEP\r\n" +
					"    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" +
					(plantDepartmentID > 0 ?
							"  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n" +
									"    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n" +
									"   and RCBPD.PLANTDEPARTMENT_ID = ?" :
							"  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
									"    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n") +
					"  left join SYSTEMUSER SU\r\n" +
					(plantDepartmentID > 0 ?
							"    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n" :
							"    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n") +
					" order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting  \r\n" +
					"          R.ROUTENUMBER\r\n";


			// Bind order must follow the placeholder order in the built SQL: two bulk-packing
			// statuses, packing note status, two put-up types, driving date, plant, optional
			// department filter, settlement status, then the optional department join key. Adding
			// or moving a conditional fragment means moving its bind here too.
			stmt = con.prepareStatement(sqlStatement);
			if (plantDepartmentID > 0) {
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			} else {
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}
			// Packing notes in status "40" of type PN are excluded from the packed and to-deliver
			// totals.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
			stmt.setLong(index++, plantID);
			// This filter bind is present only when the department fragment was added to the inner
			// query.
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			stmt.setInt(index++, 1);
			// The department join key comes after the settlement status because the RCBPD join
			// follows the ROUTECONTROL RTC join in the SQL text.
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
				bpaRouteControl.setRouteControlId(rs.getLong(index++));
				Timestamp ts;
				ts = rs.getTimestamp(index++);
				// The deadline is stored as hour*100 + minute, so 14:35 becomes 1435; only the
				// time of day is kept, matching the ORDER BY that drops the date part.
				bpaRouteControl.setPackingDeadline(ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts)) * 100 +
						ABSServerUtils.getMinute(ABSDateUtils.fromTimestampToDate(ts)));
				bpaRouteControl.setRouteNumber(rs.getInt(index++));
				bpaRouteControl.setRouteCode(rs.getString(index++));
				bpaRouteControl.setRouteDescription(rs.getString(index++));
				bpaRouteControl.setDepotDescription(rs.getString(index++));
				// The percentage is rounded to two decimals in SQL but read as a short here, so
				// the fractional part is not kept; a finished bulk-packing status is forced to 100
				// in the query.
				bpaRouteControl.setPackedPercent(rs.getShort(index++));
				bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));
				bpaRouteControl.setBulkPackingUserName(rs.getString(index));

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
