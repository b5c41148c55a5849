package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlFinalization;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for route controls. Its collection query is assembled from fragments that
 * depend on installed modules, settings and visible columns, so the SQL text and the reading order
 * must change together.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDSoilTicket pdSoilTicket;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the route controls matching the selection criteria and fills in the visible columns.
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {

		ResultSet rs = null;

		ArrayList routeControlList = null;
		RouteControl routeControl;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();

		String sqlStatement = null;
		String sqlWhere = null;
		boolean dnNotAssign = false;
		boolean shouldGenerateSoilTicketForRouteControl = false;
		boolean isNumberOfContainersColumnVisible = false;
		boolean isNumberOfNotProcessedPNColumnVisible = false;
		boolean isNumberOfEstimatedContainersColumnVisible = false;
		// Module and setting flags are read once before the query is built, so the SQL text and
		// the result mapping below use the same values for every row.
		boolean hasKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
		boolean ssContainerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
		boolean hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);

		try {

			SelectionCriteria.ConditionObject co;
			// Visible column numbers 81 and 7 are recorded before the visible columns are
			// rewritten below, because they only control work done after the query.
			dnNotAssign = sc.getVisibleColumns().contains(81);
			shouldGenerateSoilTicketForRouteControl = sc.getVisibleColumns().contains(7);
			// The visible columns are rewritten here, and the boolean arrays built later come from
			// this rewritten list.
			removeSelectionCriteriaVisibleColumns(sc);
			addSelectionCriteriaVisibleColumns(sc);

			// Remove the column not present in the main select statement to avoid exception
			if (sc.getVisibleColumns().contains(99)) {
				isNumberOfContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(99));
			}
			if (sc.getVisibleColumns().contains(106)) {
				isNumberOfNotProcessedPNColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(106));
			}
			if (sc.getVisibleColumns().contains(107)) {
				isNumberOfEstimatedContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(107));
			}

			boolean servicedPlant = false;

			// The servicedPlant condition is removed from the criteria because it has no WHERE
			// form: it turns into the RBU join and its bound business unit id instead.
			co = sc.getConditionForField("servicedPlant");
			if (co != null) {
				servicedPlant = (Boolean) co.value;
				sc.removeCondition(co);
			}

			// FROM part. RCEI is joined whenever any of the four extra-info modules is active, and
			// the combined route logistics joins use the RCEI alias. That is why the RCEI join
			// condition and the RCEI column block below test the same four flags.
			sqlStatement = " FROM ROUTECONTROL A " + (servicedPlant ? " join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
					+ "and RBU.INTERNALPROCESSINGBU_ID = ? " : "") + " left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE "
							+ "AND A.PLANT_ID = TRUCK.PLANT_ID "
							+ " left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER "
							+ "AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) "
							+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? ""
									: " left outer join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID ")
							+ (hasCombinedRouteLogistics ? " left outer join ROUTECONTROL MRC on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n"
									+ "\tleft outer join ROUTE RRCEI on RRCEI.ROUTE_ID = MRC.ROUTE_ID "
									+ " left outer join TRUCK TMRC on MRC.TRUCKCODE = TMRC.CODE "
									+ " left outer join EMPLOYEE MRD on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n"
									+ " left outer join MOBILEDEVICE MRDM on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n"
									+ " left outer join PLANT MRCP on MRCP.PLANT_ID = RRCEI.PLANT_ID"
									: "")
							+ ",    ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
							+ "         left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID "
							+ "        left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID "
							+ (hasCombinedRouteLogistics ? "         left outer join ROUTEEXTRAINFO REI on ROUTE.ROUTE_ID = REI.ROUTE_ID"
									+ "         left outer join ROUTE RREI on REI.MAINROUTE_ID = RREI.ROUTE_ID "
									+ "         left outer join TRUCK TREI on RREI.TRUCK_ID = TREI.TRUCK_ID "
									+ "         left outer join EMPLOYEE EREI on RREI.DRIVER_ID = EREI.EMPLOYEE_ID "
									+ "         left outer join MOBILEDEVICE MDREI on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID "
									+ "         left outer join PLANT MRP on MRP.PLANT_ID = ROUTE.PLANT_ID " : "")
							+ ", DELIVERYSCHEME DS ";
			// Route, delivery scheme and plant are joined in the WHERE clause through comma joins,
			// so any generated criteria are appended after this with AND.
			sqlStatement = sqlStatement.concat(" where A.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "\tand DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.PLANT_ID = ROUTE.PLANT_ID ");

			// Begin prepare WherePart
			sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Select list. Its column order is the order the row mapping reads with the running
			// index i. Adding, removing or reordering a column here requires the same change in
			// the loop.
			String sqlStatement1 = " A.ROUTECONTROL_ID, A.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.SPAREROUTE,  ROUTE.PRINTORDERFORM, ROUTE.DELIVERYSCHEME_ID, ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID,  "
					+ "REMP.MOBILEDEVICE_ID, A.ROUTELISTPRINTED, A.SOILTICKETSPRINTED, A.INVOICESGENERATED, A.SOILCOUNTSTATUS,  A.SETTLEMENTSTATUS, A.PACKINGDAY_ID, "
					+ "A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED,  A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID, "
					+ "A.SCRUTINYSTATUS, A.OPTIMIZINGSTATUS,  A.POCKETPCSTATUS, A.STRAIGHTEVENRETURNSTATUS,  EMPLOYEE.EMPLOYEE_ID EMP10, EMPLOYEE.PLANT_ID EMP20, EMPLOYEE.EMPLOYEENUMBER EMP30,  "
					+ "EMPLOYEE.NAME EMP40, EMPLOYEE.SEARCHNAME EMP50, EMPLOYEE.DATEACTIVE EMP60, EMPLOYEE.SYSTEMUSER_ID EMP70, EMPLOYEE.DATEINACTIVE EMP80,  EMPLOYEE.TIMESTAMP EMP90, "
					+ "EMPLOYEE.PDANUMBER EMP100, EMPLOYEE.MOBILEDEVICE_ID EMP110, EMPLOYEE.WORKSPOT EMP120, EMPLOYEE.EMPLOYEEFUNCTION_ID EMP130,  EMPLOYEE.PHONENO EMP140, "
					+ "EMPLOYEE.MOBILENO EMP150, EMPLOYEE.FAXNO EMP160, EMPLOYEE.EMAIL EMP170, EMPLOYEE.REMARK EMP180,  EMPLOYEE.POAPPROVALPINCODE EMP190, EMPLOYEE.RELIEFDRIVER EMP200, " + " (select count(1)\r\n" + "   from STOP ST\r\n"
					+ "  where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID \r\n" + "    and ST.STATUS not in (?, ?, ?)\r\n" + "    and ST.STOPTYPE != ?) "
					+ (hasCombinedRouteLogistics ? ",\t(case\r\n" + "         when exists\r\n" + "          (select 1\r\n" + "                 from ROUTECONTROLEXTRAINFO RCEI\r\n"
							+ "                where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then\r\n" + "          'Y'\r\n" + "         else\r\n" + "          case\r\n"
							+ "            when exists (select 1\r\n" + "                    from ROUTEEXTRAINFO REI\r\n" + "                   where REI.MAINROUTE_ID = A.ROUTE_ID) then\r\n"
							+ "             'Y'\r\n" + "            else\r\n" + "             'N'\r\n" + "          end\r\n" + "       end) as MAINROUTECRL10 \r\n"
							: "")
					+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? ""
							: ",      RCEI.ROUTECONTROL_ID RCEI10,\r\n" + "       RCEI.BULKPACKINGSTATUS RCEI20,\r\n" + "       RCEI.BULKPACKINGSTART RCEI30,\r\n"
									+ "       RCEI.BULKPACKINGEND RCEI40,\r\n" + "       RCEI.BULKPACKEDSYSTEMUSER_ID RCEI50,\r\n" + "       RCEI.SYSTEMUSER_ID RCEI60,\r\n"
									+ "       RCEI.TIMESTAMP RCEI70,\r\n" + "       RCEI.TRUCKLOADSTATUS RCEI80,\r\n" + "       RCEI.TRUCKLOADSTARTTIMESTAMP RCEI90,\r\n"
									+ "       RCEI.TRUCKLOADENDTIMESTAMP RCEI100,\r\n" + "       RCEI.TRUCKLOADEDSYSTEMUSER_ID RCEI110,\r\n"
									+ "       RCEI.SOILCOUNTREVIEW RCEI120,\r\n" + "       RCEI.ARDEBTREVIEW RCEI130,\r\n" + "       RCEI.INVOICEADJUSTMENTREVIEW RCEI140,\r\n"
									+ "       RCEI.NEXTROUTEREVIEW RCEI150,\r\n" + "       RCEI.TAXSTATUS RCEI160,\r\n"
									+ "       RCEI.VERTEXQUOTEBATCHID RCEI170,\r\n" + "       RCEI.VERTEXPOSTINGBATCHID RCEI180,\r\n"
									+ "       (select VBC.BATCHID\r\n" + "          from VERTEXBATCHCONTROL VBC\r\n"
									+ "         where VBC.BATCHID = RCEI.VERTEXPOSTINGBATCHID\r\n" + "           and VBC.BATCHSTATUS != ?) RCEI190, \r\n"
									+ "       RCEI.MAINROUTECONTROL_ID RCEI200\r\n")
					+ "";
			// Packing status comes from the business unit row when the servicedPlant join is used,
			// and from the route control otherwise. The mapping reads it in one place either way.
			if (!servicedPlant) {
				sqlStatement1 = sqlStatement1.concat(", A.PACKINGSTATUS ");
			} else {
				sqlStatement1 = sqlStatement1.concat(", RBU.PACKINGSTATUS ");
			}

			// Truck id and max containers are selected when container recording is active with
			// KNT, or when estimated containers are shown. The mapping repeats this exact
			// condition.
			sqlStatement1 += (!isNumberOfContainersColumnVisible && !isNumberOfEstimatedContainersColumnVisible ? "" : getSQLNumberOfContainers())
					+ ((hasKNT && ssContainerRecordingActive) || isNumberOfEstimatedContainersColumnVisible ? ", TRUCK.TRUCK_ID, TRUCK.MAXCONTAINERS " : "");

			// With vertex tax, RCEI.TAXSTATUS is selected a second time at this position. The
			// mapping reads it separately from the copy in the RCEI block.
			sqlStatement1 += (!isNumberOfNotProcessedPNColumnVisible && !isNumberOfEstimatedContainersColumnVisible ? "" : getSQLNumberOfNotProcessedPackingNotes())
					+ (hasVertexTax() ? " , RCEI.TAXSTATUS" : "")
					+ (hasCombinedRouteLogistics ? ", \t RCEI.MAINROUTECONTROL_ID RCEIMR,    MRC.DRIVINGDATE, \t MRC.PLANT_ID MRCPLANTID,    MRCP.CODE MRPC,  \t RRCEI.ROUTE_ID RRCEIROUTEID,    RRCEI.STARTTIME RRCEISTARTTIME,    RRCEI.ENDTIME RRCEIENDTIME,    TMRC.TRUCK_ID TMRCTRUCKID,    TMRC.CODE TMRTRUCKCODE,   MRD.EMPLOYEE_ID MRDE,    MRD.EMPLOYEENUMBER MRDENR,    MRD.NAME MRDEN,   MRDM.MOBILEDEVICE_ID MRDMM,    MRDM.CODE MRDMC,    MRDM.DESCRIPTION MRDMD,"
							+ " \t REI.ROUTE_ID REIROUTEID, \t REI.MAINROUTE_ID REIMAINROUTEID, \t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE,    RREI.PLANT_ID RREIPLANTID,   MRP.CODE MPC, \t RREI.STARTTIME RREISTARTTIME,    RREI.ENDTIME RREIENDTIME,  "
							+ "\t TREI.TRUCK_ID TREITRUCKID,  \t TREI.CODE TREICODE,  "
							+ "\t EREI.EMPLOYEE_ID EREIEMPLOYEEID,  \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER,  \t EREI.NAME EREINAME,  \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID,"
							+ "    MDREI.CODE MDREICODE,  \t MDREI.DESCRIPTION MDREIDESCRIPTION,"
							+ "    (case when exists           (select 1              from ROUTECONTROLEXTRAINFO RCEI             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'"
							+ "          else           case when exists (select 1                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI"
							+ "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'"
							+ "           end     end) as MAINROUTE " : "");

			// One flag per generated column index, up to 115. Each flagged column follows the
			// fixed part in ascending index order, so the if-chain in the loop has to stay in that
			// order.
			boolean[] columns = getVisibleColumns(sc, 115);

			// These additional columns are read before the numbered columns, so they are expected
			// to come first in the generated list.
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);

			String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";
			String myStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.ROUTECONTROL_ID", this, null, sqlHint);

			stmtRCCollection = con.prepareStatement(myStatement);

			// Placeholders are bound in text order: the select list placeholders first, then the
			// RBU join id, then the WHERE criteria.
			int index = 1;
			if (sc.getBeginRow() != 0) {
				// Stop statuses and stop type for the stop count in the select list
				stmtRCCollection.setInt(index++, 1);
				stmtRCCollection.setInt(index++, 2);
				stmtRCCollection.setInt(index++, 4);
				stmtRCCollection.setInt(index++, 2);
				// The vertex batch status placeholder exists only when the RCEI column block was
				// included, so the test repeats the four flags used there.
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					// Batch status excluded in the vertex batch sub select
					stmtRCCollection.setInt(index++, 7);
				}
			}
			if (servicedPlant) {
				stmtRCCollection.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}

			if (sqlWhere != null) {
				doBindVariables(index, stmtRCCollection, sc);
			}
			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();

			routeControlList = new ArrayList();

			// A count query returns one row holding the count, and the list then carries that Long
			// in place of route controls.
			if (isCountSelect(sc) && rs.next()) {
				routeControlList.add(rs.getLong(1));
				return routeControlList;
			}

			List<Long> routeControlIds = new ArrayList<>();

			// i is reset on every row and advanced once per selected column. Every branch that
			// skips a value still has to advance i.
			long empID = -1L;
			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				// Keep list of single routeControlIds of the main selection
				routeControlIds.add(id);

				routeControl = new RouteControl(id);

				// Route id, number, description, spare flag, print order form flag and delivery
				// scheme id, read in select list order.
				routeControl.setDTORoute(rs.getLong(i++), rs.getInt(i++), rs.getString(i++), "Y".equals(rs.getString(i++)), rs.getInt(i++), new DeliveryScheme(rs.getLong(i++)));

				routeControl.setRoute(new Route(routeControl.getDTORoute().getID()));
				routeControl.getRoute().setSpareRoute(routeControl.getDTORoute().isSpareRoute());

				long idDepot = rs.getLong(i++);
				// The depot id is always read to keep the index aligned, but it is attached only
				// when depot column 3 is visible.
				if (columns[3] && rs.wasNull() == false) {
					routeControl.getDTORoute().setDepot(new Depot(idDepot));
				}

				routeControl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));

				// The route driver's mobile device column always follows the driver id. When the
				// driver is null the device column is skipped, so the count stays the same.
				long idRouteDriver = rs.getLong(i++);
				if (rs.wasNull() == false) {
					routeControl.getDTORoute().setDriver(new DTOEmployee(idRouteDriver));

					long deviceID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						routeControl.getDTORoute().getDriver().setDTOMobile(new DTONumber(deviceID));
					}
				} else {
					i++;
				}

				routeControl.setRouteListPrinted("Y".equals(rs.getString(i++)));
				routeControl.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
				routeControl.setInvoicesGenStatus(rs.getInt(i++));
				routeControl.setSoilcountstatus(rs.getInt(i++));
				routeControl.setSettlementstatus(rs.getInt(i++));

				long packingDayID = rs.getLong(i++);
				if (rs.wasNull() == false) {
					routeControl.setPackingDay(new Day(packingDayID));
				}
				routeControl.setPlant(new Plant(rs.getLong(i++)));
				routeControl.setLoadingDock(rs.getString(i++));
				routeControl.setTruckReloadCalculated("Y".equals(rs.getString(i++)));
				routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(i++));
				routeControl.setBulkPutUpLastTimestamp(rs.getTimestamp(i++));
				routeControl.setBulkPutUpUserID(rs.getLong(i++));
				routeControl.setScrutinyStatus(rs.getInt(i++));
				routeControl.setOptimizingStatus(rs.getInt(i++));
				routeControl.setPocketPCStatus(rs.getInt(i++));
				routeControl.setStraightEvenReturnStatus(rs.getInt(i++));

				// Employee block EMP10 to EMP200: when EMP10 is null, i += 19 skips EMP20 through
				// EMP200.
				long driverID = rs.getLong(i++);
				if (rs.wasNull() == false) {
					routeControl.setDriver(new Employee(driverID));
					routeControl.getDriver().setPlant(new Plant(rs.getLong(i++)));
					routeControl.getDriver().setEmployeeNumber(rs.getLong(i++));
					routeControl.getDriver().setName(rs.getString(i++));
					routeControl.getDriver().setSearchName(rs.getString(i++));
					routeControl.getDriver().setDateActive(rs.getDate(i++));
					routeControl.getDriver().setSystemUserID(rs.getLong(i++));
					routeControl.getDriver().setDateInactive(rs.getDate(i++));
					routeControl.getDriver().setTimestamp(rs.getTimestamp(i++));
					routeControl.getDriver().setPDANumber(rs.getInt(i++));
					long mobileDeviceID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
					}
					routeControl.getDriver().setWorkspot(rs.getInt(i++));
					routeControl.getDriver().setEmployeeFunction(new EmployeeFunction(rs.getLong(i++)));
					routeControl.getDriver().setPhoneNo(rs.getString(i++));
					routeControl.getDriver().setMobileNo(rs.getString(i++));
					routeControl.getDriver().setFaxNo(rs.getString(i++));
					routeControl.getDriver().setEmail(rs.getString(i++));
					routeControl.getDriver().setRemark(rs.getString(i++));
					// The pincode is stored encrypted. A decrypted value of "EMPTY" stands for no
					// pincode and is kept as null.
					String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(i++));
					poApprovalPincode = "EMPTY".equals(poApprovalPincode) ? null : poApprovalPincode;
					routeControl.getDriver().setPoApprovalPincode(poApprovalPincode);
					routeControl.getDriver().setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));

					routeControl.setDTODriver(new DTOEmployee(routeControl.getDriver().getID(), 0, routeControl.getDriver().getName()));
					if (routeControl.getDriver().getMobileDevice() != null) {
						routeControl.getDTODriver().setDTOMobile(new DTONumber(routeControl.getDriver().getMobileDevice().getID()));
					}
				} else {
					i += 19;
				}
				// True when the count of stops outside the excluded statuses and stop type is
				// zero.
				routeControl.setHasOnlyPickStops(rs.getInt(i++) == 0);
				if (hasCombinedRouteLogistics) {
					routeControl.setMainRoute("Y".equals(rs.getString(i++)));
				}
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					// RCEI10 to RCEI200. If RCEI10 is null (no extra info row), the other 19 are
					// skipped.
					long routeControlExtraInfoID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControlExtraInfoID));
						routeControl.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
						Timestamp bulkPackingStartTimestamp = rs.getTimestamp(i++);
						if (bulkPackingStartTimestamp != null) {
							routeControl.getRouteControlExtraInfo().setBulkPackingStart(bulkPackingStartTimestamp.toLocalDateTime());
						}
						Timestamp bulkPackingEndTimestamp = rs.getTimestamp(i++);
						if (bulkPackingEndTimestamp != null) {
							routeControl.getRouteControlExtraInfo().setBulkPackingEnd(bulkPackingEndTimestamp.toLocalDateTime());
						}
						routeControl.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
						routeControl.getRouteControlExtraInfo().setSystemUserID(rs.getLong(i++));
						routeControl.getRouteControlExtraInfo().setTimestamp(rs.getTimestamp(i++));
						routeControl.getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(i++));
						Timestamp truckLoadStartTimestamp = rs.getTimestamp(i++);
						if (truckLoadStartTimestamp != null) {
							routeControl.getRouteControlExtraInfo().setTruckLoadStartTimestamp(truckLoadStartTimestamp.toLocalDateTime());
						}
						Timestamp truckLoadEndTimestamp = rs.getTimestamp(i++);
						if (truckLoadEndTimestamp != null) {
							routeControl.getRouteControlExtraInfo().setTruckLoadEndTimestamp(truckLoadEndTimestamp.toLocalDateTime());
						}
						routeControl.getRouteControlExtraInfo().setTruckLoadedSystemUserID(rs.getLong(i++));
						routeControl.getRouteControlExtraInfo().setSoilCountReview("Y".equals(rs.getString(i++)));
						routeControl.getRouteControlExtraInfo().setAccountsReceivableReview("Y".equals(rs.getString(i++)));
						routeControl.getRouteControlExtraInfo().setInvoiceAdjustmentReview("Y".equals(rs.getString(i++)));
						routeControl.getRouteControlExtraInfo().setNextRoutePreview("Y".equals(rs.getString(i++)));
						routeControl.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
						routeControl.getRouteControlExtraInfo().setVertexQuoteBatchId(rs.getLong(i++));
						routeControl.getRouteControlExtraInfo().setVertexPostingBatchId(rs.getLong(i++));
						// Here wasNull refers to the posting batch id, so the batch control value
						// is read only when a posting batch exists. Otherwise that column is
						// skipped.
						if (rs.wasNull() == false) {
							routeControl.getRouteControlExtraInfo().setBatchControlForDistributionStatus(rs.getInt(i++));
						} else {
							i++;
						}
						long mainRouteControlID = rs.getLong(i++);
						if (rs.wasNull() == false) {
							routeControl.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(mainRouteControlID));
						}

					} else {
						i += 19;
					}
				}
				// Packing status sits after all optional blocks of the fixed select, whichever
				// source servicedPlant chose.
				routeControl.setPackingstatus(rs.getInt(i++));
				if (isNumberOfContainersColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routeControl.setNumberOfContainers(rs.getLong(i++));
				}

				// Max containers follows the truck id and is skipped when no truck row joined.
				if ((hasKNT && ssContainerRecordingActive) || isNumberOfEstimatedContainersColumnVisible) {
					long truckID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						routeControl.setTruck(new Truck(truckID));
						routeControl.getTruck().setMaxContainers(rs.getInt(i++));
					} else {
						i++;
					}
				}
				if (isNumberOfNotProcessedPNColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routeControl.setNoOfProcessedPn(rs.getLong(i++));
				}
				if (hasBULKPACKINGASSISTANT()) {
					// This always replaces any extra info loaded from RCEI above with an empty one
					// that has the route control id.
					routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
				}
				if (hasVertexTax()) {
					// Tax status read here is the second TAXSTATUS column, and extra info is
					// created if no module above created it.
					if (routeControl.getRouteControlExtraInfo() == null) {
						routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
					}
					routeControl.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
				}
				if (hasCombinedRouteLogistics) {
					// Reads the combined route logistics columns and returns the index just past
					// them.
					i = mapResultSetForCombineRouteLogistics(routeControl, rs, i);
				}

				// Additional columns come before the numbered columns, in the order these checks
				// read them.
				if (extraColumns[0]) {
					routeControl.setDrivingDate(rs.getDate(i++));
				}

				if (extraColumns[1]) {
					routeControl.setOriginalDrivingDate(rs.getDate(i++));
				}

				// Additional columns 2 and 3 share one pair of values, truck id then code. The
				// code is skipped when the id is null.
				if (extraColumns[2] || extraColumns[3]) {
					long truckID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						routeControl.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
					} else {
						i++;
					}
				}

				if (extraColumns[4]) {
					long managerID = rs.getLong(i++);
					if (rs.wasNull() == false) {
						if (routeControl.getDTORoute() != null) {
							routeControl.getDTORoute().setRouteManager(new Employee(managerID));
						}
					}
				}

				// Additional columns 5 and 6 always read both finalization timestamps as a pair.
				if (extraColumns[5] || extraColumns[6]) {
					if (routeControl.getRouteControlFinalization() == null) {
						routeControl.setRouteControlFinalization(new RouteControlFinalization());
					}

					RouteControlFinalization routeControlFinalization = routeControl.getRouteControlFinalization();
					routeControlFinalization.setStartFinalizationTimestamp(rs.getObject(i++, LocalDateTime.class));
					routeControlFinalization.setEndFinalizationTimestamp(rs.getObject(i++, LocalDateTime.class));
				}

				if (columns[0]) {
					routeControl.setDrivingDate(rs.getDate(i++));
				}
				// Column 1 is selected but not mapped; it is only skipped.
				if (columns[1]) {
					i++;
				}
				if (columns[3]) {
					// The depot code is stored only when the depot was attached above. Otherwise
					// it is skipped.
					if (routeControl.getDTORoute() != null && routeControl.getDTORoute().getDepot() != null) {
						routeControl.getDTORoute().getDepot().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[5]) {
					routeControl.setPackingDeadline(rs.getTime(i++));
				}
				if (columns[11]) {
					// The driver number needs the DTO driver, which exists only when the employee
					// join matched.
					if (routeControl.getDTODriver() != null) {
						routeControl.getDTODriver().setNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}
				if (columns[12]) {
					routeControl.setStartTime(rs.getTime(i++));
				}
				if (columns[13]) {
					routeControl.setReturnDate(rs.getDate(i++));
				}
				if (columns[14]) {
					routeControl.setReturnTime(rs.getTime(i++));
				}
				if (columns[15]) {
					routeControl.setTotalChargePreBilled(rs.getDouble(i++));
				}
				if (columns[16]) {
					routeControl.setTotalChargeMinusAdj(rs.getDouble(i++));
				}
				if (columns[17]) {
					routeControl.setTotalChargePlusAdj(rs.getDouble(i++));
				}
				if (columns[18]) {
					routeControl.setTotalChargeUndelivered(rs.getDouble(i++));
				}
				if (columns[19]) {
					routeControl.setTotalChargePayThisAmnt(rs.getDouble(i++));
				}
				if (columns[20]) {
					routeControl.setTotalChargeCollections(rs.getDouble(i++));
				}
				if (columns[21]) {
					routeControl.setTotalCodPreBilled(rs.getDouble(i++));
				}
				if (columns[22]) {
					routeControl.setTotalCodMinusAdj(rs.getDouble(i++));
				}
				if (columns[23]) {
					routeControl.setTotalCodPlusAdj(rs.getDouble(i++));
				}
				if (columns[24]) {
					routeControl.setTotalCodUndelivered(rs.getDouble(i++));
				}
				if (columns[25]) {
					routeControl.setTotalCodPayThisAmnt(rs.getDouble(i++));
				}
				if (columns[26]) {
					routeControl.setTotalCodDelayed(rs.getDouble(i++));
				}
				if (columns[27]) {
					routeControl.setTotalCashCollected(rs.getDouble(i++));
				}
				if (columns[28]) {
					routeControl.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[29]) {
					routeControl.setOverageAmount(rs.getDouble(i++));
				}
				if (columns[30]) {
					routeControl.setOriginalDrivingDate(rs.getDate(i++));
				}
				// Column 31 is selected but not mapped; it is only skipped.
				if (columns[31]) {
					i++;
				}
				if (columns[32]) {
					routeControl.setSystemUserID(rs.getLong(i++));
				}
				if (columns[33]) {
					routeControl.setTimestamp(rs.getTimestamp(i++));
				}
				if (columns[34]) {
					routeControl.setStartMileage(rs.getDouble(i++));
				}
				if (columns[35]) {
					routeControl.setEndMileage(rs.getDouble(i++));
				}
				if (columns[38]) {
					routeControl.setRouteSettlementPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[39]) {
					routeControl.setActiveStockCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[40]) {
					routeControl.setExportDate(rs.getDate(i++));
				}
				if (columns[41]) {
					routeControl.setBulkPutUpRouteCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[42]) {
					routeControl.setSafetyRemarks(rs.getString(i++));
				}
				if (columns[43]) {
					if (routeControl.getDTOTruck() != null) {
						routeControl.getDTOTruck().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}

				if (columns[45]) {
					if (routeControl.getDTORoute().getDeliveryScheme() != null) {
						routeControl.getDTORoute().getDeliveryScheme().setCode(rs.getString(i++));
					} else {
						i++;
					}

				}
				if (columns[46]) {
					if (routeControl.getDTORoute().getDeliveryScheme() != null) {
						routeControl.getDTORoute().getDeliveryScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
					} else {
						i++;
					}
				}

				if (columns[47]) {
					routeControl.setDeliveryNotesPrinted("Y".equals(rs.getString(i++)));
				}

				if (columns[50]) {
					routeControl.setNumberOfStops(rs.getInt(i++));
				}

				if (columns[51]) {
					routeControl.setStopsInProgress(rs.getInt(i++));
				}
				if (columns[52]) {
					routeControl.setPercentage(rs.getInt(i++));
				}
				if (columns[53]) {
					routeControl.setSortingStatus(rs.getInt(i++));
				}
				if (columns[54]) {
					routeControl.setUnloadingStatus(rs.getInt(i++));
				}
				if (columns[55]) {
					routeControl.setSortingStatusBag(rs.getInt(i++));
				}
				if (columns[56]) {
					routeControl.setNoOfBagsGenerated(rs.getInt(i++));
				}
				if (columns[57]) {
					routeControl.setNoOfBagsProcessed(rs.getInt(i++));
				}
				// Derived and not read from the row, so i does not move. For example, 10 bags
				// generated and 7 processed give 3 not processed.
				if (columns[58]) {
					routeControl.setNoOfBagsNotProcessed(routeControl.getNoOfBagsGenerated() - routeControl.getNoOfBagsProcessed());
				}
				if (columns[59]) {
					routeControl.setNoOfBagsReceived(rs.getInt(i++));
				}
				if (columns[60]) {
					routeControl.setNoOfBagsSorted(rs.getInt(i++));
				}
				// Derived as received minus sorted. For example, 12 received and 5 sorted give 7
				// to sort.
				if (columns[61]) {
					routeControl.setNoOfBagsToSort(routeControl.getNoOfBagsReceived() - routeControl.getNoOfBagsSorted());
				}
				if (columns[62]) {
					routeControl.setNoOfBagsToBeReturned(rs.getInt(i++));
				}
				if (columns[63]) {
					routeControl.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
				}
				// Derived as to be returned minus returned sorted, with no column read.
				if (columns[64]) {
					routeControl.setNoOfBagsToBeReturnedToSort(routeControl.getNoOfBagsToBeReturned() - routeControl.getNoOfBagsToBeReturnedSorted());
				}
				if (columns[65]) {
					// The route manager exists only when additional column 4 was visible and its
					// id was not null.
					if (routeControl.getDTORoute() != null && routeControl.getDTORoute().getRouteManager() != null) {
						routeControl.getDTORoute().getRouteManager().setEmployeeNumber(rs.getLong(i++));
					} else {
						i++;
					}

				}
				if (columns[66]) {
					if (routeControl.getDTORoute() != null && routeControl.getDTORoute().getRouteManager() != null) {
						routeControl.getDTORoute().getRouteManager().setName(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[68]) {
					routeControl.setPackingNoteGeneration(rs.getInt(i++));
				}
				if (columns[71]) {
					routeControl.setExpenseparking(rs.getDouble(i++));
				}
				if (columns[72]) {
					routeControl.setExpensetolls(rs.getDouble(i++));
				}
				if (columns[73]) {
					routeControl.setExpensefuel(rs.getDouble(i++));
				}
				if (columns[74]) {
					routeControl.setExpenserepair(rs.getDouble(i++));
				}
				if (columns[75]) {
					routeControl.setExpensefood(rs.getDouble(i++));
				}
				if (columns[76]) {
					routeControl.setExpenselodging(rs.getDouble(i++));
				}
				if (columns[77]) {
					routeControl.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[79]) {
					routeControl.setRaandroidversion(rs.getInt(i++));
				}
				if (columns[80]) {
					routeControl.setEmailStatusCNTUsageRPT(rs.getInt(i++));
				}
				if (columns[83]) {
					routeControl.getDTORoute().setStartTime(rs.getTime(i++));
				}
				if (columns[84]) {
					routeControl.getDTORoute().setEndTime(rs.getTime(i++));
				}
				if (columns[86]) {
					// Packing day code and description assume a packing day was set when
					// PACKINGDAY_ID was present.
					String packingDayCode = rs.getString(i++);
					if (rs.wasNull() == false) {
						routeControl.getPackingDay().addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayCode));
					}
				}
				if (columns[87]) {
					String packingDayDesc = rs.getString(i++);
					if (rs.wasNull() == false) {
						routeControl.getPackingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayDesc));
					}
				}
				if (columns[89]) {
					routeControl.getDTORoute().setRouteCode(rs.getString(i++));
				}
				if (columns[90]) {
					routeControl.setReturnStatus(rs.getInt(i++));
				}
				// Columns 91 to 94 are read only with the bulk packing module, into the extra info
				// created for it above.
				if (hasBULKPACKINGASSISTANT()) {
					if (columns[91]) {
						routeControl.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
					}
					if (columns[92]) {
						Timestamp t = rs.getTimestamp(i++);
						routeControl.getRouteControlExtraInfo().setBulkPackingStart(t != null ? t.toLocalDateTime() : null);
					}
					if (columns[93]) {
						Timestamp t = rs.getTimestamp(i++);
						routeControl.getRouteControlExtraInfo().setBulkPackingEnd(t != null ? t.toLocalDateTime() : null);
					}
					if (columns[94]) {
						routeControl.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
					}
				}
				// Columns 95 to 98 are read only with the truck load module. The extra info is
				// created here if nothing earlier created it.
				if (hasTRUCKLOADASSISTANT()) {
					if (routeControl.getRouteControlExtraInfo() == null) {
						routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
					}
					if (columns[95]) {
						int truckLoadStatus = rs.getInt(i++);
						if (!rs.wasNull()) {
							routeControl.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
						}
					}
					if (columns[96]) {
						Timestamp t = rs.getTimestamp(i++);
						routeControl.getRouteControlExtraInfo().setTruckLoadStartTimestamp(t != null ? t.toLocalDateTime() : null);
					}
					if (columns[97]) {
						Timestamp t = rs.getTimestamp(i++);
						routeControl.getRouteControlExtraInfo().setTruckLoadEndTimestamp(t != null ? t.toLocalDateTime() : null);
					}
					if (columns[98]) {
						long loadedBySystemUserID = rs.getLong(i++);
						if (!rs.wasNull()) {
							routeControl.getRouteControlExtraInfo().setTruckLoadedSystemUserID(loadedBySystemUserID);
						}
					}
				}

				if (columns[108]) {
					routeControl.setSettlementOrigin(rs.getInt(i++));
				}

				// Columns 109 to 111 are read only with the route assistant module.
				if (hasROUTEASSISTANT()) {

					if (routeControl.getRouteControlRADownload() == null) {
						routeControl.setRouteControlRADownload(new RouteControlRADownload());
					}

					if (columns[109]) {
						routeControl.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[110]) {
						routeControl.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[111]) {
						routeControl.getRouteControlRADownload().setAttemptsDownload(rs.getByte(i++));
					}
				}

				if (columns[112]) {
					if (routeControl.getRouteControlExtraInfo() == null) {
						routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
					}
					routeControl.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(i++));
				}

				// Columns 113 and 114 are read only with the UNF custom module.
				if (hasUNFCUSTOM()) {
					if (routeControl.getRouteControlFinalization() == null) {
						routeControl.setRouteControlFinalization(new RouteControlFinalization());
					}

					RouteControlFinalization routeControlFinalization = routeControl.getRouteControlFinalization();
					if (columns[113]) {
						routeControlFinalization.setStartFinalizationTimestamp(rs.getObject(i++, LocalDateTime.class));
					}
					if (columns[114]) {
						routeControlFinalization.setEndFinalizationTimestamp(rs.getObject(i++, LocalDateTime.class));
					}
				}
				if (dnNotAssign) {
					// One extra lookup per route control, done only when column 81 was visible.
					routeControl.setDnNotAssignedInteger(getDnNotAssignedForRouteControl(routeControl.getID()));
				}
				routeControlList.add(routeControl);
			}
			// Uses the ids collected during the loop. Membership is tested with contains on the
			// returned route controls.
			if (shouldGenerateSoilTicketForRouteControl) {
				List<RouteControl> shouldGenerateSoilTicketForRouteControlList = pdSoilTicket.getMissingSoilTicketRouteControls(routeControlIds);
				routeControlList.stream().forEach(rc -> ((RouteControl) rc).setShouldGenerateSoilTickets(shouldGenerateSoilTicketForRouteControlList.contains(rc)));
			}

			// Progress percentages are filled in only when settlement is inactive. Without a plant
			// condition, -1 is passed as the plant id.
			if (!systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE")) {
				co = sc.getConditionForField("plant");
				long plantID = (co != null ? (Long) co.value : -1);

				Map<Long, Double> routeControlPnPercentageList = getRouteControlProcessedPNPercetange(plantID, servicedPlant);
				for (Map.Entry<Long, Double> routeControlPnPercentage : routeControlPnPercentageList.entrySet()) {
					// The Long key is unboxed before comparing with the primitive id, so this is a
					// numeric comparison.
					RouteControl rc = (RouteControl) routeControlList.stream().filter(route -> routeControlPnPercentage.getKey() == ((RouteControl) route).getID()).findAny().orElse(null);
					if (rc != null) {
						rc.setProgressionPercentage(routeControlPnPercentage.getValue());
					}
				}
			}
		} catch (Exception e) {
			// Errors go to the server handler. If it does not throw, the result is null or a
			// partly filled list.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement but not the connection, which comes from
			// Transaction.
			DbUtils.close(rs, stmtRCCollection);
		}
		return routeControlList;

	}

}
