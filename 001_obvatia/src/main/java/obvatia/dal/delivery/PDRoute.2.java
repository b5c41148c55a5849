package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {
	private IPDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds one query whose column order must match the reading loop below column for column,
	 * since every value is read by a running index. Adding, removing or reordering a select column
	 * means changing the loop at the same position.
	 */
	@Override
	public ArrayList<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
        // Both module flags are read once per call. Either one turns on the main-route columns and
        // joins, and the reading loop checks the same two flags so the optional block is read only
        // when it was selected.
        boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		try {
			String sqlStatement = "select distinct A.ROUTE_ID,"
				+ "                 A.ROUTENUMBER,"
				+ "                 A.ROUTECODE,"
				+ "                 A.DESCRIPTION,"
				+ "                 P.PLANT_ID,"
				+ "                 P.CODE,"
				+ "                 P.NAME,"
				+ "                 A.DRIVINGDAY_ID,"
				+ "                 DAY.DAYNUMBER,"
				+ "                 DAY_DESC.DESCRIPTION,"
				+ "                 DEPOT.DEPOT_ID,"
				+ "                 DEPOT.CODE,"
				+ "                 DEPOT.DESCRIPTION,"
				+ "                 A.CODEONLABEL,"
				+ "                 EMPLOYEE.EMPLOYEE_ID,"
				+ "                 EMPLOYEE.EMPLOYEENUMBER,"
				+ "                 EMPLOYEE.NAME,"
				+ "                 TRUCK.TRUCK_ID,"
				+ "                 TRUCK.CODE,"
				+ "                 TRUCK.DESCRIPTION,"
				+ "                 A.STARTTIME,"
				+ "                 A.ENDTIME,"
				+ "                 A.PACKINGDAY_ID,"
				+ "                 DAY_DESC2.DESCRIPTION,"
				+ "                 A.PACKINGDEADLINE,"
				+ "                 A.LOADINGDOCK,"
				+ "                 A.SYSTEMUSER_ID,"
				+ "                 A.TIMESTAMP,"
				+ "                 A.PUTUPREPORTPERCUSTOMER,"
				+ "                 A.PUTUPREPORTPERROUTE,"
				+ "                 A.PUTUPREPORTPERDEPOT,"
				+ "                 A.PUTUPREPORTROUTESTOP,"
				+ "                 A.PRINTSOILTICKET,"
				+ "                 A.PRINTORDERFORM,"
				+ "                 A.BUNDLETAGSFLATW,"
				+ "                 A.BUNDLETAGSGARM,"
				+ "                 A.ACTIVE,"
				+ "                 SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID,"
				+ "                 SORTBATCHDEFINITION.BATCHNUMBER,"
				+ "                 SORTBATCHDEFINITION.DESCRIPTION,"
				+ "                 A.COMMISSIONPAYABLEDRIVER,"
				+ "                 A.SPAREROUTE,"
				+ "                 A.AUTOMATICSETTLEMENT,"
				+ "                 A.SPLITPERPACKINGDEPT,"
				+ "                 D.DELIVERYSCHEME_ID,"
				+ "                 D.CODE,"
				+ "                 DES.DESCRIPTION,"
				+ "                 A.PRINTPICKLISTRSC,"
				+ "                 A.PRINTMOUNTINGORDER,"
				+ "                 A.PRINTDISMOUNTINGORDER,"
				+ "                 A.PRINTSALESNOTES,"
				+ "                 A.PRINTTRANSPORTLABELS,"
				+ "                 A.COLOR,"
				+ "                 A.TEXTCOLOR,"
				+ "                 DI.DISTRICT_ID,"
				+ "                 DI.CODE,"
				+ "                 DI.DESCRIPTION,"
				+ "                 RM.EMPLOYEE_ID,"
				+ "                 RM.EMPLOYEENUMBER,"
				+ "                 RM.NAME,"
				+ "                 E.EMPLOYEE_ID,"
				+ "                 E.EMPLOYEENUMBER,"
				+ "                 E.NAME " + 
			(sc.getVisibleColumns().contains(44) ? //MAIN_ROUTE
			", (select count(1)\r\n" + 
			"     from ROUTEEXTRAINFO RE\r\n" + 
			"    where RE.MAINROUTE_ID = A.ROUTE_ID) MAIN_ROUTE" : "")  +
				(combinedRouteLogistics || hasUNFCUSTOM ? 			 
			"               ,B.ROUTE_ID,\r\n" + 
			"                REI.MAINROUTESTARTDATE,\r\n" + 
			"                B.DEPOT_ID,\r\n" + 
			"                BD.CODE,\r\n" + 
			"                BD.DESCRIPTION,\r\n" + 
			"                B.DRIVER_ID,\r\n" + 
			"                BDR.EMPLOYEENUMBER,\r\n" + 
			"                BDR.NAME,\r\n" + 
			"                B.TRUCK_ID,\r\n" + 
			"                BT.CODE,\r\n" + 
			"                BT.DESCRIPTION,\r\n" + 
			"                B.DISTRICT_ID,\r\n" + 
			"                BDI.CODE,\r\n" + 
			"                BDI.DESCRIPTION,\r\n" + 
			"                B.ROUTEMANAGER_ID,\r\n" + 
			"                BRM.EMPLOYEENUMBER,\r\n" + 
			"                BRM.NAME,\r\n" + 
			"                B.COMMISSIONPAYABLEDRIVER,\r\n" + 
			"                REI.AUTOMATICFINALIZATION" : "") + 
			"  from ROUTE A   left outer join DELIVERYSCHEME D     on D.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID   left outer join DEPOT     on A.DEPOT_ID = DEPOT.DEPOT_ID   left outer join EMPLOYEE     on A.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID   left outer join TRUCK     on A.TRUCK_ID = TRUCK.TRUCK_ID   left outer join SORTBATCHDEFINITION     on A.SORTBATCHDEFINITION_ID =        SORTBATCHDEFINITION.SORTBATCHDEFINITION_ID   left outer join EMPLOYEE RM     on A.ROUTEMANAGER_ID = RM.EMPLOYEE_ID   left outer join DAY_DESC DAY_DESC     on A.DRIVINGDAY_ID = DAY_DESC.DAY_ID    and DAY_DESC.LANGUAGE_ID = ?   left outer join DAY_DESC DAY_DESC2     on A.PACKINGDAY_ID = DAY_DESC2.DAY_ID    and DAY_DESC2.LANGUAGE_ID = ? " +
				(combinedRouteLogistics || hasUNFCUSTOM ? 						
							"  left outer join ROUTEEXTRAINFO REI\r\n" + 
							"    on REI.ROUTE_ID = A.ROUTE_ID\r\n" + 
							"  left outer join ROUTE B\r\n" + 
							"    on B.ROUTE_ID = REI.MAINROUTE_ID\r\n" + 
							"  left outer join DEPOT BD\r\n" + 
							"    on BD.DEPOT_ID = B.DEPOT_ID\r\n" + 
							"  left outer join EMPLOYEE BDR\r\n" + 
							"    on BDR.EMPLOYEE_ID = B.DRIVER_ID\r\n" + 
							"  left outer join TRUCK BT\r\n" + 
							"    on BT.TRUCK_ID = B.TRUCK_ID\r\n" + 
							"  left outer join DISTRICT BDI\r\n" + 
							"    on BDI.DISTRICT_ID = B.DISTRICT_ID\r\n" + 
							"  left outer join EMPLOYEE BRM\r\n" + 
							"    on BRM.EMPLOYEE_ID = B.ROUTEMANAGER_ID\r\n" : "") +
				"  left outer join DELIVERYSCHEME_DESC DES     on DES.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID    and DES.LANGUAGE_ID = ?, day, DISTRICT DI, DISTRICTPLANT DP   left outer join PLANT P     on DP.PLANT_ID = P.PLANT_ID, EMPLOYEE E" + " " + " where A.DRIVINGDAY_ID = DAY.DAY_ID"
				+ "    and A.DISTRICT_ID = DI.DISTRICT_ID"
				+ "    and DI.DISTRICT_ID = DP.DISTRICT_ID"
				+ "    and DP.EMPLOYEE_ID = E.EMPLOYEE_ID"
				+ "    and DP.PLANT_ID = A.PLANT_ID ";

			// The orderByRouteId condition only switches the sort order. It is removed from the
			// criteria so getSQLWhere does not turn it into a column filter.
			boolean orderByRouteId = false;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("orderByRouteId");
			if (co != null) {
				orderByRouteId = true;
				sc.removeCondition(co);
			}
			// The DEPOT condition is written into the SQL directly and then removed, so
			// getSQLWhere neither repeats it nor adds an extra bind variable for it.
			co = sc.getConditionForField("DEPOT");
			if (co != null) {
				sqlStatement += " and A.DEPOT_ID = "+((Long) co.value).longValue() + "\n";
				sc.removeCondition(co);
			}

			// getSQLWhere runs only after both special conditions are taken out, so the bind
			// variables it produces line up with what doBindVariables binds from index 4.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// Rows are sorted by driving day number unless orderByRouteId was present, in
				// which case they are sorted by route id.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere + (!orderByRouteId ? " order by DAY.DAYNUMBER" : " order by A.ROUTE_ID"));
			}
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders 1 to 3 are the language ids for the driving day, the packing day and
			// the delivery scheme description, in the order they appear in the SQL. The criteria
			// values therefore start at 4.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(4, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<Route>();
			while (rs.next()) {
				// Columns are read strictly by position, starting at 1, in the same order as the
				// select list.
				int idx = 1;
				Route r = new Route(rs.getLong(idx++));
				r.setRouteNumber(rs.getInt(idx++));
				r.setRouteCode(rs.getString(idx++));
				r.setDescription(rs.getString(idx++));
				r.setPlant(new Plant(rs.getLong(idx++)));
				r.getPlant().setCode(rs.getString(idx++));
				r.getPlant().setName(rs.getString(idx++));
				r.setDrivingDay(new Day(rs.getLong(idx++)));
				r.getDrivingDay().setDayNumber(rs.getByte(idx++));
				r.getDrivingDay().setDescription(rs.getString(idx++));
				// For an optional joined entity the id is read first, and wasNull tells a missing
				// row apart from id 0. When it is null, the index still moves past the entity's
				// code and description columns so later reads stay aligned.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setDepot(new Depot(id));
					r.getDepot().setCode(rs.getString(idx++));
					r.getDepot().setDescription(rs.getString(idx++));
				} else {
					// Skips the depot code and description columns.
					idx++; idx++;
					}
				r.setCodeOnLabel(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setDriver(new Employee(id));
					r.getDriver().setEmployeeNumber(rs.getLong(idx++));
					r.getDriver().setName(rs.getString(idx++));
				} else {
					idx++; idx++;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setTruck(new Truck(id));
					r.getTruck().setCode(rs.getString(idx++));
					r.getTruck().setDescription(rs.getString(idx++));
				} else {
					idx++; idx++;
				}
				r.setStartTime(rs.getTime(idx++));
				r.setEndTime(rs.getTime(idx++));
				// The packing day has only one companion column, its description, so only one
				// column is skipped here.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setPackingDay(new Day(id));
					r.getPackingDay().setDescription(rs.getString(idx++));
				} else {
					idx++;
				}
				r.setPackingDeadLine(rs.getTime(idx++));
				r.setLoadingDock(rs.getString(idx++));
				r.setSystemUserID(rs.getLong(idx++));
				r.setTimestamp(rs.getTimestamp(idx++));
				r.setPutUpReportPerCustomer(rs.getInt(idx++));
				r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
				r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
				r.setPutUpReportPerRouteStop(rs.getInt(idx++));
				r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
				r.setPrintOrderForm(rs.getInt(idx++));
				r.setBundleTagsFlatw(rs.getInt(idx++));
				r.setBundleTagsGarm(rs.getInt(idx++));
				r.setActive("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setSortBatchDefinition(new SortBatchDefinition(id));
					r.getSortBatchDefinition().setBatchNumber(rs.getInt(idx++));
					r.getSortBatchDefinition().setDescription(rs.getString(idx++));
				} else {
					idx++; idx++;
				}
				
				r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
				
				r.setSpareRoute("Y".equals(rs.getString(idx++)));
				
				r.setAutoSettle("Y".equals(rs.getString(idx++)));

				r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
				
				// The delivery scheme, district and district employee come from required joins or
				// are always built, so no null check is made for them.
				r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
				r.getDeliveryScheme().setCode(rs.getString(idx++));
				r.getDeliveryScheme().setDescription(rs.getString(idx++));
				
				r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
				r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
				r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
				r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
				r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
				r.setColor(rs.getString(idx++));
				r.setTextColor(rs.getInt(idx++));
				r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				r.getDistrictPlant().setCode(rs.getString(idx++));
				r.getDistrictPlant().setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setRouteManager(new Employee(id));
					r.getRouteManager().setEmployeeNumber(rs.getLong(idx++));
					r.getRouteManager().setName(rs.getString(idx++));
				} else {
					idx++; idx++;
				}

				r.getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
				r.getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
				r.getDistrictPlant().getEmployee().setName(rs.getString(idx++));
				
				// The MAIN_ROUTE count column is present only when visible column 44 is requested,
				// and it comes right after the district employee columns. A count above zero means
				// other routes use this one as their main route.
				if (sc.getVisibleColumns().contains(44)) {
					r.setMainRoute(rs.getInt(idx++) > 0);
				}
				// This block reads the columns added by the module-dependent select part. Every
				// route gets a RouteExtraInfo, even when no main route is linked.
				if (combinedRouteLogistics || hasUNFCUSTOM) {
					r.setRouteExtraInfo(new RouteExtraInfo(r.getID()));
					// When B.ROUTE_ID is null, the 17 columns from MAINROUTESTARTDATE to
					// B.COMMISSIONPAYABLEDRIVER are skipped together, so the index lands on
					// AUTOMATICFINALIZATION.
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						r.getRouteExtraInfo().setMainRoute(new Route(id));
						r.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							r.getRouteExtraInfo().getMainRoute().setDepot(new Depot(id));
							r.getRouteExtraInfo().getMainRoute().getDepot().setCode(rs.getString(idx++));
							r.getRouteExtraInfo().getMainRoute().getDepot().setDescription(rs.getString(idx++));
						} else {
							idx++; idx++;
							}
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							r.getRouteExtraInfo().getMainRoute().setDriver(new Employee(id));
							r.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
							r.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
						} else {
							idx++; idx++;
						}
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							r.getRouteExtraInfo().getMainRoute().setTruck(new Truck(id));
							r.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
							r.getRouteExtraInfo().getMainRoute().getTruck().setDescription(rs.getString(idx++));
						} else {
							idx++; idx++;
						}
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							r.getRouteExtraInfo().getMainRoute().setDistrictPlant(new DistrictPlant(id));
							r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setCode(rs.getString(idx++));
							r.getRouteExtraInfo().getMainRoute().getDistrictPlant().setDescription(rs.getString(idx++));
						} else {
							idx++; idx++;
						}
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							r.getRouteExtraInfo().getMainRoute().setRouteManager(new Employee(id));
							r.getRouteExtraInfo().getMainRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
							r.getRouteExtraInfo().getMainRoute().getRouteManager().setName(rs.getString(idx++));
						} else {
							idx++; idx++;
						}
						
						r.getRouteExtraInfo().getMainRoute().setCommisionPayableDriver("Y".equals(rs.getString(idx++)));	
					} else {
						// skip the remaining main route columns
						idx += 17;
					}
					// This is the last column, so the index is not advanced.
					r.getRouteExtraInfo().setAutomaticFinalization("Y".equals(rs.getString(idx)));	
				}
				// Flex fields are loaded for each route as it is read.
				dialogFlexFieldPDHelper.loadFlexFields(r, "Route");

				al.add(r);
			}
		} catch (Exception e) {
			// Errors are passed to the server exception handler. If it does not rethrow, the
			// method returns whatever list was built so far, or null if the failure came before
			// the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, Route obj) throws Exception {
		ResultSet rs = null;
		try {
			Route r = obj;
			stmt.setLong(1, r.getID());

			rs = stmt.executeQuery();
			if (!rs.next())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, r, 2);
			// Only the driver is loaded in full. Other references keep just their ids.
			if (r.getDriver() != null){
				genericLoadInfo(r.getDriver());
			}
	} finally {
		DbUtils.close(rs);
	}
	}
	
	@Override
	public int readDataIntoObject(ResultSet rs, Route route, int idx) throws SQLException{
		Route r = route;
		r.setPlant(new Plant(rs.getLong(idx++)));
		r.setDrivingDay(new Day(rs.getLong(idx++)));
		r.setRouteNumber(rs.getInt(idx++));
		r.setRouteCode(rs.getString(idx++));
		r.setDescription(rs.getString(idx++));
		// The id is checked without advancing, so idx is moved forward on both branches.
		if (rs.getLong(idx) == 0){
			r.setDepot(null);
			idx++;
		}
		else
			r.setDepot(new Depot(rs.getLong(idx++)));
		r.setCodeOnLabel(rs.getString(idx++));
		if (rs.getLong(idx) == 0){
			r.setDriver(null);
			idx++;
		}
		else
			r.setDriver(new Employee(rs.getLong(idx++)));
		if (rs.getLong(idx) == 0){
			r.setTruck(null);
			idx++;
		}
		else
			r.setTruck(new Truck(rs.getLong(idx++)));
		r.setStartTime(rs.getTime(idx++));
		r.setEndTime(rs.getTime(idx++));
		if (rs.getLong(idx) == 0){
			r.setPackingDay(null);
			idx++;
		}
		else
			r.setPackingDay(new Day(rs.getLong(idx++)));
		r.setPackingDeadLine(rs.getTime(idx++));
		r.setLoadingDock(rs.getString(idx++));
		r.setSystemUserID(rs.getLong(idx++));
		r.setTimestamp(rs.getTimestamp(idx++));
		r.setPutUpReportPerCustomer(rs.getInt(idx++));
		r.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
		r.setPutUpReportPerDepot("Y".equals(rs.getString(idx++)));
		r.setPutUpReportPerRouteStop(rs.getInt(idx++));
		r.setPrintSoilTicket("Y".equals(rs.getString(idx++)));
		r.setPrintOrderForm(rs.getInt(idx++));
		r.setBundleTagsFlatw(rs.getInt(idx++));
		r.setBundleTagsGarm(rs.getInt(idx++));
		r.setActive("Y".equals(rs.getString(idx++)));
		if (rs.getLong(idx) == 0){
			r.setSortBatchDefinition(null);
			idx++;
		}
		else
			r.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(idx++)));
		
		r.setCommisionPayableDriver("Y".equals(rs.getString(idx++)));
		
		r.setSpareRoute("Y".equals(rs.getString(idx++)));
		
		r.setAutoSettle("Y".equals(rs.getString(idx++)));
		
		r.setSplitPerPackingDept("Y".equals(rs.getString(idx++)));
		
		r.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
		r.setPrintPickListRSC("Y".equals(rs.getString(idx++)));
		r.setPrintMoutingOrders("Y".equals(rs.getString(idx++)));
		r.setPrintDismountingOrders("Y".equals(rs.getString(idx++)));
		r.setPrintSalesNotes("Y".equals(rs.getString(idx++)));
		r.setPrintTransportLabels("Y".equals(rs.getString(idx++)));
		if (rs.getLong(idx) == 0){
			r.setDistrictPlant(null);
			idx++;
		}
		else{
			r.setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
			// The district plant gets a new Plant holding the route's plant id, so the route's
			// plant must already be set, as it is at the start of this method.
			r.getDistrictPlant().setPlant(new Plant(r.getPlant().getID()));
		}
		if (rs.getLong(idx) == 0){
			r.setRouteManager(null);
			idx++;
		}
		else
			r.setRouteManager(new Employee(rs.getLong(idx++)));
		r.setColor(rs.getString(idx++));
		r.setTextColor(rs.getInt(idx++));
		// These last two fields are read only here and not in getCollection, so the two methods'
		// layouts differ at the end.
		r.setRouteHandling(rs.getInt(idx++));
		r.setDaysBeforeToGenerateGarmDelN(rs.getInt(idx++));
		return idx;
	}
	

	
}
