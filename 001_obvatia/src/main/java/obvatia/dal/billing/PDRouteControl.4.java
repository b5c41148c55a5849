package obvatia.dal.billing;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl
{

	private IPDEmployee pdEmployee;
	
	private IPDStop pdStop;
	
	private IPDBagTag pdBagTag;
	
	private IPDContainer pdContainer;
	
	private IPDTruck pdTruck;
	
	private IPDPackingNote pdPackingNote;
	
	
	/**
	 * Reads the combined route logistics columns starting at idx and returns the index after the
	 * last one read. Each nullable group has an else branch that adds to idx exactly the number of
	 * columns the filled branch would read, so the caller's column list must keep this order and
	 * count.
	 */
	private int mapResultSetForCombineRouteLogistics(final RouteControl routecontrol, ResultSet rs, int idx) throws SQLException {
		
		//Combine Route Logistics
		//Main Route part
		if (null==routecontrol.getRouteControlExtraInfo()){
			
			routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
		}
		// A null main route control skips fourteen columns: the six after its ID, truck ID and
		// code, and driver ID, number, name, device ID, code and description.
		long crlID = rs.getLong(idx++);
		if (!rs.wasNull()){
			routecontrol.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(crlID));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDrivingDate(rs.getDate(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setPlant(new Plant(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getPlant().setCode(rs.getString(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setRoute(new Route(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setStartTime(rs.getTime(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setEndTime(rs.getTime(idx++));
			// A null truck ID still skips the truck code column, so the driver columns that follow
			// stay aligned.
			long truckID = rs.getLong(idx++);// mainRoute.TRUCK_ID
			if (!rs.wasNull()){
				
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setTruck(new Truck(truckID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getTruck().setCode(rs.getString(idx++));
			} else { idx++; }// mainRoute.TRUCK_ID
			// The crlID variable is reused here for the driver ID, and further down for the mobile
			// device ID.
			crlID = rs.getLong(idx++);// mainRoute.RouteDriver
			if (!rs.wasNull()){
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDriver(new Employee(crlID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setName(rs.getString(idx++));
				crlID = rs.getLong(idx++);// driver's mobile device
				if (!rs.wasNull()){
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setMobileDevice(new MobileDevice(crlID));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setCode( rs.getString(idx++));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
				} else idx+=2;
			} else idx+=5;
		} else idx+=14;

		//Combine Route Logistics
		//Route Extra Info
		long reiRouteID = rs.getLong(idx++);
		// When there is no extra-info route, the fourteen remaining extra-info columns are
		// skipped, so the final main-route flag column is still read at the right index.
		if (rs.wasNull()) {	routecontrol.setRouteExtraInfo(null); idx+=14; }
		else { 
			routecontrol.setRouteExtraInfo(new RouteExtraInfo(reiRouteID));
			// A null main route skips its five columns (start date, plant ID, plant code, start
			// and end time). The truck, driver and device reads below still run and call
			// getMainRoute(), so they expect a main route to be set whenever those IDs are
			// present.
			long reiMainRouteID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().setMainRoute(new Route(reiMainRouteID));
				routecontrol.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setPlant(new Plant(rs.getLong(idx++)));
				routecontrol.getRouteExtraInfo().getMainRoute().getPlant().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setStartTime(rs.getTime(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setEndTime(rs.getTime(idx++));
			} else idx+=5;

			long truckID = rs.getLong(idx++);// mainRoute.TRUCK_ID
			if (!rs.wasNull()){
				routecontrol.getRouteExtraInfo().getMainRoute().setTruck(new Truck(truckID));
				routecontrol.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
			} else idx++;
			
			long employeeID = rs.getLong(idx++);
			if (!rs.wasNull()){
				routecontrol.getRouteExtraInfo().getMainRoute().setDriver(new Employee(employeeID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
			} else idx+=2;
			
			// The mobile device is attached to the driver set just above, so a device ID with no
			// driver ID gives a null driver here.
			long mobileDeviceID = rs.getLong(idx++);
			if (!rs.wasNull()){
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
			} else idx+=2;
		}
		
		//Combine Route Logistics
		//Main Route
		routecontrol.setMainRoute("Y".equals(rs.getString(idx++)));
		// The caller continues reading its own columns from this returned index.
		return idx;
	}

	
	/**
	 * Loads the dependent data of a route control that is already read. Driver and truck IDs are
	 * looked up by employee number or truck code within the route control's plant.
	 */
	@Override
	public void loadDetails(RouteControl routeControl) throws ServerArchipelException {
		genericLoad(routeControl.getRoute());
		//Load Driver's Info
		long idDriver = 0;
		try {
			try {
				// A missing employee is only logged, so the driver keeps whatever ID it had before
				// the lookup.
				idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER", routeControl.getDriver().getEmployeeNumber(), "PLANT_ID", routeControl.getPlant().getID());
				routeControl.getDriver().setID(idDriver);
				genericLoadInfo(routeControl.getDriver());
				if (routeControl.getDriver().getMobileDevice()!= null) genericLoadInfo(routeControl.getDriver().getMobileDevice());
			} catch (ExhaustedResultSetException erse) { ExceptionHandlerServer.handleWithLogOnly(erse, ""); }
			
			//Load Truck's Info
			long idTruck = 0;
			try{
				if (routeControl.getTruck() != null && routeControl.getTruck().getCode() != null) {
					idTruck = HelperService.getIDByCode("TRUCK", "TRUCK_ID", "CODE", routeControl.getTruck().getCode(), "PLANT_ID", routeControl.getPlant().getID());
					routeControl.getTruck().setID(idTruck);
				}
				// This runs even with no truck code, resetting the truck ID to 0. It then fails
				// with a null pointer if there is no truck; the outer catch hands that to the
				// exception handler.
				routeControl.getTruck().setID(idTruck);
			} catch (ExhaustedResultSetException erse) { ExceptionHandlerServer.handleWithLogOnly(erse, ""); }
		} catch (Exception e) { ExceptionHandlerServer.handle(e); }
		if(routeControl.getPackingDay() != null) genericLoadInfo(routeControl.getPackingDay());
		//BDE
		if(hasBDE()) loadStopsInfoForBDE(routeControl);
		// The extra info is filled whenever any one of these features is on.
		if(hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics()) {
			fillRCExtraInfo(routeControl);
		}	
		if (hasContainers()) {
			// The capacity is only fetched for a truck that resolved to a real ID. The container
			// count is set either way.
			if (routeControl.getTruck().getID() > 0) routeControl.getTruck().setMaxContainers((int) pdTruck.getTruckCapacityForRouteControl(routeControl.getID()));
			
			routeControl.setNumberOfContainers(pdContainer.getNumberOfContainersForRouteControl(routeControl.getID()));
		}
		routeControl.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(routeControl.getID()));
		routeControl.setDnNotAssignedInteger(getDnNotAssignedForRouteControl(routeControl.getID()));	
	}
	
	/**
	 * Load NumberOfStops and StopsInProgress for a particular route control where that route control belongs
	 *  to a BDE plant.
	 */
	private void loadStopsInfoForBDE(RouteControl rc) throws ServerArchipelException{
		// Uses the shared transaction connection, so only the result set and statement are closed
		// here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			/*
			 * Take the number of stops for that route control and how many of them have soil count or inscan already started, 
			 * divide and than multiply by 100, to obtain the percentage.
			 * 
			 * */
			String sqlStatement = 
					"SELECT  " +
					"(select count(1) " +
					"from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
					"  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id " +
					"and st.status in (0, 3, 4) " +
					"        and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) " +
					") NumberOfStops, " +
					"(select count(1) " +
					"from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
					"where st.RouteControl_ID = ROUTECONTROL.routecontrol_id " +
					"and st.status in (0, 3, 4) " +
					"and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " + 
					"and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " +
					") StopsInProgress " + 
					" FROM ROUTECONTROL " + 
					"WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";				
			// The query counts stops with status 0, 3 or 4, leaving out linked route stops of stop
			// type 1. It counts all of these, and separately those with a soil count or inscan
			// start date.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				int i1 = rs.getInt(1);
				// A null count is treated as 0.
				if (rs.wasNull()) i1 = 0;
				int i2 = rs.getInt(2);
				if (rs.wasNull()) i2 = 0;
				rc.setNumberOfStops(i1);	
				rc.setStopsInProgress(i2);
				// Integer percentage, truncated. For example, 7 of 9 stops in progress gives 700/9
				// = 77. A zero count on either side gives 0, which avoids dividing by zero.
				if (i1 != 0 && i2 != 0) 
					rc.setPercentage((100* i2)/i1);
				else 
					rc.setPercentage(0);
			}
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	
	/**
	 * Binds the parameters for the ROUTECONTROL insert or update in a fixed order. The statement's
	 * placeholder order must match this exactly: the new ID comes first on create, the lock
	 * columns only on create, and the WHERE ID comes last only on update. It returns the new ID on
	 * create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		RouteControl routecontrol = (RouteControl)po;
		int idx = 1;
		if (createOperation) {
			// The new ID is stored on the object before the update runs, so it stays set even if
			// the insert then fails.
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROL");
			stmt.setLong(idx++, id);
			po.setID(id);
		}

		// A plant mismatch is reported through the handler. How the save continues after that
		// depends on the handler, not on this method.
		if (routecontrol.getPlant() == null || (routecontrol.getRoute().getPlant() != null && routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID() )) {
			Exception exception = new Exception("Attempt to create/update route control with a different plant than the plant of the corresponding route!");
			ExceptionHandlerServer.handle(exception, (getSession().getSysUserProfile() != null) ? getSession().getSysUserProfile().getName() : "null", " " ,false,true);
		}
		stmt.setLong(idx++, routecontrol.getRoute().getID());
		stmt.setString(idx++, routecontrol.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getInvoicesGenStatus());
		//Soil count status
		stmt.setInt(idx++, routecontrol.getSoilcountstatus());
		//Settlement status
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		//Packing status
		stmt.setInt(idx++, routecontrol.getPackingstatus());
		//Original driving date
		stmt.setDate(idx++, routecontrol.getOriginalDrivingDate());
		//Driving date
		stmt.setDate(idx++, routecontrol.getDrivingDate());
		Route route = routecontrol.getRoute();
		//Driver
		if (routecontrol.getDriver() != null) {
			// A driver with no valid ID or employee number is resolved from the route control's
			// stored driver. If none is found, the employee number is written as it stands.
			if (routecontrol.getDriver().getID() < 0 || routecontrol.getDriver().getEmployeeNumber() <= 0) {
				Employee driver = pdEmployee.getRCDriver(Transaction.getConnection(), routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());
		}
		else if (route != null && route.getDriver() != null) stmt.setLong(idx++, route.getDriver().getEmployeeNumber());
		else stmt.setNull(idx++, Types.NUMERIC);
		
		//Packing day
		if (routecontrol.getPackingDay() == null) { 
			// Many values fall back to the route's setting when the route control has none:
			// driver, packing day, loading dock, packing deadline and truck code.
			if (route != null && route.getPackingDay() != null) stmt.setLong(idx++, route.getPackingDay().getID());
			else stmt.setNull(idx++, Types.NUMERIC);
		} else stmt.setLong(idx++, routecontrol.getPackingDay().getID());

		//Total overage amount
		stmt.setDouble(idx++, routecontrol.getOverageAmount());

		//Voucher amount
		stmt.setDouble(idx++, routecontrol.getVoucherAmount());

		//Total cash collected
		stmt.setDouble(idx++, routecontrol.getTotalCashCollected());

		//Total c.o.d. delayed
		stmt.setDouble(idx++, routecontrol.getTotalCodDelayed());

		//Total c.o.d. pay this amount
		stmt.setDouble(idx++, routecontrol.getTotalCodPayThisAmnt());

		//Total c.o.d. undelivered
		stmt.setDouble(idx++, routecontrol.getTotalCodUndelivered());

		//Total c.o.d. plus adjustment
		stmt.setDouble(idx++, routecontrol.getTotalCodPlusAdj());

		//Total c.o.d. minus adjustment
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());

		//Total total c.o.d. pre-billed
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());

		//Total charge collected
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());

		//Total charge pay this amount
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());

		//Total charge undelivered
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());

		//Total charge plus adjustment
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());

		//Total charge minus adjustment
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());

		//Total total charge pre-billed
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());
		
		//Return time
		if (routecontrol.getReturnTime() == null) stmt.setNull(idx++, Types.TIME);
		else stmt.setTime(idx++, routecontrol.getReturnTime());
		//Return date
		stmt.setDate(idx++, routecontrol.getReturnDate());
		//Start time
		if (routecontrol.getStartTime() == null) stmt.setNull(idx++, Types.TIME);
		else stmt.setTime(idx++, routecontrol.getStartTime());
		//Loading dock
		if (routecontrol.getLoadingDock()!= null && !routecontrol.getLoadingDock().isEmpty()) stmt.setString(idx++, routecontrol.getLoadingDock());
		else if (route != null && route.getLoadingDock() != null) stmt.setString(idx++, route.getLoadingDock());
		else  stmt.setString(idx++, routecontrol.getLoadingDock());
		//Packing deadline
		if (routecontrol.getPackingDeadline() == null) { 
			if (route != null && route.getPackingDeadLine() != null) stmt.setTime(idx++, route.getPackingDeadLine());
			else stmt.setNull(idx++, Types.TIME);
		} else stmt.setTime(idx++, routecontrol.getPackingDeadline());
		//Truck code
		if (routecontrol.getTruck() != null) stmt.setString(idx++, routecontrol.getTruck().getCode());
		else if (route != null && route.getTruck() != null) stmt.setString(idx++, route.getTruck().getCode());
		else { stmt.setString(idx++, "");}
		//plant
		stmt.setLong(idx++, routecontrol.getPlant() != null ? routecontrol.getPlant().getID() : routecontrol.getRoute().getPlant().getID());
		
		// The editing user and the current server time are written on every create and store.
		stmt.setLong(idx++, sysUserID);
		
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		
		if (routecontrol.getARBalance() == null) stmt.setNull(idx++, Types.NUMERIC);
		else stmt.setLong(idx++,routecontrol.getARBalance().getID());
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		//Mileage
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		
		stmt.setString(idx++, routecontrol.isRouteSettlementPrinted() ? "Y" : "N");

		stmt.setString(idx++, routecontrol.isActiveStockCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());
		if(routecontrol.getExportDate()!=null) {
			stmt.setDate(idx++, routecontrol.getExportDate());
		} else {
			stmt.setNull(idx++, Types.DATE);
		}
		
		stmt.setString(idx++, routecontrol.isTruckReloadCalculated() ? "Y" : "N");
		//Sorting status
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		//Delivery notes printed
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted() ? "Y" : "N");
		//Scrutiny status
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		
		//Packing note generation
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());

		// Expenses
		stmt.setDouble(idx++,routecontrol.getExpenseparking());
		stmt.setDouble(idx++,routecontrol.getExpensetolls());
		stmt.setDouble(idx++,routecontrol.getExpensefuel());
		stmt.setDouble(idx++,routecontrol.getExpenserepair());
		stmt.setDouble(idx++,routecontrol.getExpensefood());
		stmt.setDouble(idx++,routecontrol.getExpenselodging());
		
		stmt.setInt(idx++,routecontrol.getRaandroidversion());
		// RC report email status.
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		
		if (createOperation) {
			// The lock workstation and lock time are only written on create. An update leaves the
			// stored lock untouched, and the parameter count differs between the two modes.
			if (routecontrol.getLockWorkstationID() > 0) stmt.setLong(idx++, routecontrol.getLockWorkstationID());
			else stmt.setNull(idx++, Types.NUMERIC);
			if (routecontrol.getLockTimestamp() != null) stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			else stmt.setNull(idx++, Types.TIMESTAMP);
		}
		
		stmt.setString(idx++, routecontrol.isReliefDriver() ? "Y" : "N");
		//RC Return Status
		stmt.setInt(idx++, routecontrol.getReturnStatus());
		// The update's WHERE parameter takes the last index and does not advance it.
		if (!createOperation) stmt.setLong(idx, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row is raised as NO_DATA_FOUND, so a vanished or missing route
		// control is not silently ignored.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id; 
	}
	
	/**
	 * Always takes the create path, which assigns a new ID.
	 */
	@Override
	public long create(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception{		
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	/**
	 * Always takes the update path. The returned ID, which is 0, is dropped.
	 */
	@Override
	public void store(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception{
		createOrStore( stmt,  po,  sysUserID, false);
	}
	
	/**
	 * Runs after a store. It copies the packing deadline onto every packing note of this route
	 * control, and refreshes bag tag driving dates only when bag tags are enabled.
	 */
	@Override
	protected void actionsAfterStorePO(RouteControl routeControl) throws ServerArchipelException{
		//Update PACKINGNOTE's deadline date
		pdPackingNote.updateColumn("PACKINGNOTE", "ROUTECONTROL_ID", routeControl.getID(), "DEADLINE", routeControl.getPackingDeadline(), Types.TIME);
		if(hasBagTag()) pdBagTag.updateDrivingDate(routeControl.getID());
	}
}
