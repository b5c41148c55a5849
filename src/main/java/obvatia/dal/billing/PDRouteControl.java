package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlFinalization;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteExtraInfo;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.plant.DTOEmployee;
import obvatia.dto.tla.TLARouteInfoDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	public static final String NULL_PASSWORD = "EMPTY";
	
	private IPDEmployee pdEmployee;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDStop pdStop;
	private IPDBagTag pdBagTag;
	private IPDContainer pdContainer;
	private IPDTruck pdTruck;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private IPDRouteExtraInfo pdRouteExtraInfo;
	private IPDPackingNote pdPackingNote;
	private IPDSoilTicket pdSoilTicket;
	
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	// 1 unloading status and 2 sorting status of the stops, then the bag tag counts
	private static final String BAG_TAG_FIELDS = "(select case\n"
			+ "         when (select count(*)\n" + "                  from stop s\n"
			+ "                 where s.unloadingstatus <> 1\n"
			+ "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + "          1\n"
			+ "          when (select count(*)\n" + "                  from stop s\n"
			+ "                 where s.unloadingstatus <> 3\n"
			+ "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + "          3\n"
			+ "          else\n" + "          2\n" + "       end from dual) " + " ,(select case\n"
			+ "         when (select count(*)\n" + "                  from stop s\n"
			+ "                 where s.sortingstatus <> 1\n"
			+ "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + "          1\n"
			+ "          when (select count(*)\n" + "                  from stop s\n"
			+ "                 where s.sortingstatus <> 3\n"
			+ "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + "          3\n"
			+ "          else\n" + "          2\n" + "       end from dual) "
			// 3 bags on the packing notes
			+ " ,(select count(bt.bagtag_id)\n" + "  from bagtag bt, packingnote pn\n"
			+ " where bt.packingnote_id = pn.packingnote_id\n"
			+ "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') "
			// 4 bags on the packing notes with status 30
			+ " ,(select count(bt.bagtag_id)\n" + "  from bagtag bt, packingnote pn\n"
			+ " where bt.packingnote_id = pn.packingnote_id\n"
			+ "   and pn.routecontrol_id = A.routecontrol_id\n"
			+ "   and pn.status_id = (select status_id\n" + "                         from status\n"
			+ "                        where statustype = 'PN'\n" + "                          and code = '30') and bt.extrabag = 'N') "
			// 5 bags picked up at the stops
			+ " ,(select count(*)\n" + "  from bagtag bt, stop s\n" + " where bt.pickupstop_id = s.stop_id\n"
			+ "   and s.routecontrol_id = A.routecontrol_id) "
			// 6 picked up bags with status 1
			+ " ,(select count(*)\n" + "  from bagtag bt, stop s\n" + " where bt.pickupstop_id = s.stop_id\n"
			+ "   and s.routecontrol_id = A.routecontrol_id\n" + "   and bt.status = 1) "
			// 7 bags of the stops
			+ " ,(select count(*)\n" + "  from bagtag bt, stop s\n" + " where bt.stop_id = s.stop_id\n"
			+ "   and s.routecontrol_id = A.routecontrol_id) "
			// 8 bags of the stops with status 1
			+ " ,(select count(*)\n" + "  from bagtag bt, stop s\n" + " where bt.stop_id = s.stop_id\n"
			+ "   and s.routecontrol_id = A.routecontrol_id\n" + "   and bt.status = 1)";

	/**
	 * MAINROUTE is 'Y' when another route control names this one as its main route, or when a
	 * route extra-info row names this route as main route with a start date before this driving
	 * date.
	 */
	private static final String COMBINED_ROUTE_LOGIGSTICS_FIELDS = "\t RCEI.MAINROUTECONTROL_ID RCEIMR, "
			+ "   MRC.DRIVINGDATE, "
			+ "\t MRC.PLANT_ID MRCPLANTID, "
			+ "   MRCP.CODE MRPC, " /* Main RouteControl */
			+ " \t RRCEI.ROUTE_ID RRCEIROUTEID, "
			+ "   RRCEI.STARTTIME RRCEISTARTTIME, "
			+ "   RRCEI.ENDTIME RRCEIENDTIME, " /* Related RouteControl */
			+ "   TMRC.TRUCK_ID TMRCTRUCKID, " + "   TMRC.CODE TMRTRUCKCODE, "
			+ "  MRD.EMPLOYEE_ID MRDE, " + "   MRD.EMPLOYEENUMBER MRDENR, " + "   MRD.NAME MRDEN, "
			+ "  MRDM.MOBILEDEVICE_ID MRDMM, " + "   MRDM.CODE MRDMC, " + "   MRDM.DESCRIPTION MRDMD, "
			/* main/related route */
			+ "\t REI.ROUTE_ID REIROUTEID, " + "\t REI.MAINROUTE_ID REIMAINROUTEID, "
			+ "\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, " + "   RREI.PLANT_ID RREIPLANTID, "
			+ "  MRP.CODE MPC, " + "\t RREI.STARTTIME RREISTARTTIME, " + "   RREI.ENDTIME RREIENDTIME, "
			+ " \t TREI.TRUCK_ID TREITRUCKID, " + " \t TREI.CODE TREICODE, "
			+ " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, " + " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, "
			+ " \t EREI.NAME EREINAME, " + " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, "
			+ "   MDREI.CODE MDREICODE, " + " \t MDREI.DESCRIPTION MDREIDESCRIPTION, " + "   (case "
			+ "when exists "
			+ "          (select 1 " + "             from ROUTECONTROLEXTRAINFO RCEI "
			+ "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' " + "         else "
			+ "          case "
			+ "when exists (select 1 "
			/* REI */
			+ "                    \t\t\t\t \tfrom ROUTEEXTRAINFO REI "
			+ "                   \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) "
			+ "then 'Y' else 'N' " + "          end " + "    end) as MAINROUTE ";

	/**
	 * The end timestamp is taken from the row holding the latest start timestamp; if two downloads
	 * share that start time, the scalar subquery returns more than one row and the statement
	 * fails. The count returns null, not 0, when there are no downloads.
	 */
	private static final String COMBINED_ROUTECONTROL_RA_DOWNLOAD_FIELDS = "(select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID), "
			+ "(select ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD "
			+ "     where ROUTECONTROL_ID = A.ROUTECONTROL_ID "
			+ "        and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID)), "
			+ "(select count(ROUTECONTROLRADOWNLOAD_ID) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID group by ROUTECONTROL_ID) ";	

	private static String getRecentStartFinalizationTimestamp (String routeControlAlias){
		return " (select max(STARTFINALIZATIONTIMESTAMP) "
				+ "       from ROUTECONTROLFINALIZATION " 
				+ "      where ROUTECONTROL_ID = " + routeControlAlias + ".ROUTECONTROL_ID) ";
	}
	
	/**
	 * Picks the end timestamp from the finalization row with the most recent start;
	 * routeControlAlias is pasted into the SQL as text, so it must be a table alias used in the
	 * outer query.
	 */
	private static String getRecentEndFinalizationTimestamp (String routeControlAlias){
		return " (select ENDFINALIZATIONTIMESTAMP "
				+ "       from ROUTECONTROLFINALIZATION " 
				+ "      where ROUTECONTROL_ID = " + routeControlAlias + ".ROUTECONTROL_ID "
				+ "        and STARTFINALIZATIONTIMESTAMP = "+ getRecentStartFinalizationTimestamp(routeControlAlias) +") ";
	}
	
  public PDRouteControl() {
    // The columns and the placeholders must stay one to one: 70 columns and 70 placeholders.
    CREATE =
        "insert into ROUTECONTROL (routecontrol_id, route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus "
            + "\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id "
            + "\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered "
            + "\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered "
            + "\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime "
            + "\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp "
            + "\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted "
            + "\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated"
            + ", sortingStatus, deliverynotesprinted  " + ", scrutinystatus, packingnotegeneration, noofconnectedusers "
            + " , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt"
            + ", LOCKWORKSTATION_ID, LOCKTIMESTAMP"
            + ", RELIEFDRIVER, returnstatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
            + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
            + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
            + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
            + ", ?, ?, ?, ?, ?, ?, ? "
            + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // routecontrol_id is the last parameter, after all the SET values; LOCKWORKSTATION_ID and
    // LOCKTIMESTAMP are not updated here.
    STORE =
        "update ROUTECONTROL set route_id = ?, routelistprinted = ?, soilticketsprinted = ?, invoicesgenerated = ?,  \t"
            + "soilcountstatus = ?, settlementstatus = ?, packingstatus = ?, originaldrivingdate = ?, drivingdate = ?, drivernumber = ?,  \t"
            + "packingday_id = ?, overageamount = ?, voucheramount = ?, totalcashcollected = ?, totalcoddelayed = ?, totalcodpaythisamnt = ?,  \t"
            + "totalcodundelivered = ?, totalcodplusadj = ?, totalcodminusadj = ?, totalcodprebilled = ?, totalchargecollections = ?, totalchargepaythisamnt = ?,  \t"
            + "totalchargeundelivered = ?, totalchargeplusadj = ?, totalchargeminusadj = ?, totalchargeprebilled = ?, returntime = ?, returndate = ?,  \t"
            + "starttime = ?, loadingdock = ?, packingdeadline = ?, truckcode = ?, plant_id = ?, systemuser_id = ?,  \t"
            + "timestamp = ?, arbalance_id = ?, pocketpcstatus = ?, startmileage = ?, endmileage = ?, straightevenreturnstatus = ?,  \t"
            + "routesettlementprinted = ?, activestockcompleted = ?, bulkputuproutecompleted = ?, safetyremarks = ?, optimizingStatus = ?,  "
            + "exportdate = ?, truckreloadcalculated = ?, sortingStatus = ?, deliverynotesprinted = ?, scrutinystatus = ?, packingnotegeneration = ?, noofconnectedusers = ?,  "
            + "expenseparking = ?, expensetolls = ?, expensefuel = ?, expenserepair = ?, expensefood = ?, expenselodging = ?, raandroidversion = ?, emailstatuscntusagerpt = ?, reliefdriver = ?, returnstatus = ?  "
            + "where routecontrol_id = ? ";

    // Do not use A.* in TABLE_FIELDS, use specified fields only!!!
    TABLE_FIELDS =
        " A.route_id, A.routelistprinted, A.soilticketsprinted, A.invoicesgenerated, A.soilcountstatus "
            + "\t, A.settlementstatus, A.packingstatus, A.originaldrivingdate, A.drivingdate, A.drivernumber, A.packingday_id "
            + "\t, A.overageamount, A.voucheramount, A.totalcashcollected, A.totalcoddelayed, A.totalcodpaythisamnt, A.totalcodundelivered "
            + "\t, A.totalcodplusadj, A.totalcodminusadj, A.totalcodprebilled, A.totalchargecollections, A.totalchargepaythisamnt, A.totalchargeundelivered "
            + "\t, A.totalchargeplusadj, A.totalchargeminusadj, A.totalchargeprebilled, A.returntime, A.returndate, A.starttime "
            + "\t, A.loadingdock, A.packingdeadline, A.truckcode, A.plant_id, A.systemuser_id, A.timestamp "
            + "\t, A.arbalance_id, A.pocketpcstatus, A.startmileage, A.endmileage, A.straightevenreturnstatus, A.routesettlementprinted "
            + "\t, A.activestockcompleted, A.bulkputuproutecompleted, A.safetyremarks, A.optimizingStatus, A.exportdate, A.truckreloadcalculated "
            /* sorting */
            + " , A.sortingStatus, A.deliverynotesprinted, A.scrutinystatus, A.packingnotegeneration, A.noofconnectedusers "
            /* Expense */
            + " , A.expenseparking, A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.raandroidversion, A.emailstatuscntusagerpt "
            /* locking */
            + " , A.LOCKWORKSTATION_ID, A.locktimestamp" + ", A.reliefdriver, A.returnstatus "
            + ", R.STARTTIME, R.ENDTIME, E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID ";

    LOAD =
        "\tselect " + TABLE_FIELDS + "\tfrom ROUTECONTROL A "
            + "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "
            + "  left outer join EMPLOYEE E on A.DRIVERNUMBER = E.EMPLOYEENUMBER and (A.PLANT_ID = E.PLANT_ID or E.WORKSPOT = 1) "
            + "\twhere A.routecontrol_id = ? ";

    REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

    // FOR UPDATE locks the row until the transaction ends, so systemuser_id and timestamp can be
    // checked before a store.
    LOCK_AND_GET_UPD_INFO =
        "select systemuser_id, timestamp from ROUTECONTROL where " + "routecontrol_id = ? for update";

    duplicateColumnsByRowNum = new int[][] {};
    // Each entry gives an existing column position followed by the extra columns added there; the
    // numbers must stay in line with the TABLE_FIELDS order.
    additionalColumnsByRowNum =
        new Object[][] { {1, "A.DRIVINGDATE"},
            {31, "A.ORIGINALDRIVINGDATE"}, 
            {43, "TRUCK.TRUCK_ID"}, {43, "TRUCK.DESCRIPTION"}, 
            {65, 66, "ROUTE.ROUTEMANAGER_ID"}, 
            {112, getRecentStartFinalizationTimestamp("A")}, {112, getRecentEndFinalizationTimestamp("A")} };
  }

  @Override
  protected void actionsAfterCreatePO(RouteControl rc) throws ServerArchipelException {

    // create the stops
    pdStop.createStopsForRouteControl(rc);
    // updating the packing status of the route
    updateRouteControlPackingStatus(rc);

    boolean hasCombineRouteLogistics =
      systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
    
    // The null check on rc comes after rc has already been passed to the stop and packing calls
    // above.
    if (rc != null && hasCombineRouteLogistics) {
    	//first determine if this route control has a main route; it acts as a main route
    	//itself only if there is no main route assigned to it
    	if (!updateMainRouteControlID(rc.getID())) {
    		//second: if we are not related to a main route then it's time to check if
    		//we are acting as the main route of some other virtual route controls
    		updateVirtualRoutes(rc.getID());
    	}    		
    }
  }

  /**
   * Looks up the main route control of a combined route logistic for the given route control
   * and links it to that main route control.
   * @param routeControlID - ID of the route control whose main route control is looked up
   * @return whether a main route control was found
   * @throws ServerArchipelException 
   */
  private boolean updateMainRouteControlID(long routeControlID) throws ServerArchipelException {
   	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean hasRouteControlExtraInfo = false;
		long mainRouteControlID = -1;
		
		try {
 			// main route control driving on the same original date as the given route control
 			String sqlStatement = 
 					"select RC.ROUTECONTROL_ID, RCEI.ROUTECONTROL_ID\r\n" + 
 					"  from ROUTECONTROL RC\r\n" + 
 					"  join ROUTECONTROL RCV\r\n" + 
 					"    on RC.ORIGINALDRIVINGDATE = RCV.ORIGINALDRIVINGDATE\r\n" + 
 					"  join ROUTEEXTRAINFO REI\r\n" + 
 					"    on RCV.ROUTE_ID = REI.ROUTE_ID\r\n" + 
 					"  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
 					"    on RCV.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
 					" where REI.MAINROUTE_ID = RC.ROUTE_ID\r\n" + 
 					"   and RCV.ROUTECONTROL_ID = ?";
 			
 			stmt = con.prepareStatement(sqlStatement);
 			
 			int index = 1;
 			stmt.setLong(index, routeControlID);
  		
 			rs = stmt.executeQuery();
 			// Only the first row is used; if several main route controls match the same original
 			// driving date, which one wins depends on the database's row order.
 			if (rs.next()) {
 			  index = 1;
 				mainRouteControlID = rs.getLong(index++);
 				
 				// The second column comes from a left outer join, so a SQL null here means the
 				// route control has no ROUTECONTROLEXTRAINFO row yet; wasNull must be checked
 				// right after this getLong.
 				rs.getLong(index);
 				if (!rs.wasNull()) {
 					hasRouteControlExtraInfo = true;
 				}
 			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// -1 marks "no main route found"; a real route control ID is taken to be non-negative for
		// this check and the return value to agree.
		if (mainRouteControlID > -1) {
			// A route control that already has an extra-info row is updated in place, since
			// creating a second row for the same route control would duplicate it.
			if (hasRouteControlExtraInfo) {
				pdRouteControlExtraInfo.updateMainRouteControl(routeControlID, mainRouteControlID);
			} else {
				RouteControlExtraInfo rcei = new RouteControlExtraInfo(routeControlID);
				rcei.setMainRouteControl(new RouteControl(mainRouteControlID));
				pdRouteControlExtraInfo.create(rcei);
			}
		}
		return mainRouteControlID != -1;
	}
  
	/**
	 * Checks whether the current route control contains some virtual route controls 
	 *
	 * @param routeControlID - ID of the current route control
	 */
	private void updateVirtualRoutes(long routeControlID) throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> routeControlsWithExtraInfo = new ArrayList<Long>();
		List<Long> routeControlsWithoutExtraInfo = new ArrayList<Long>();
		
		try {
			// virtual route controls driving on the same original date as the given main route control
			String sqlStatement = 
					"select RCV.ROUTECONTROL_ID, RCEI.ROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROL RC\r\n" + 
					"  join ROUTECONTROL RCV\r\n" + 
					"    on RC.ORIGINALDRIVINGDATE = RCV.ORIGINALDRIVINGDATE\r\n" + 
					"  join ROUTEEXTRAINFO REI\r\n" + 
					"    on RCV.ROUTE_ID = REI.ROUTE_ID\r\n" + 
					"  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"    on RCV.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
					" where REI.MAINROUTE_ID = RC.ROUTE_ID\r\n" + 
					"   and RC.ROUTECONTROL_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index, routeControlID);
  		
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long virtualRouteControlID = rs.getLong(index++);
				
				// As in updateMainRouteControlID, a null second column sorts each virtual route
				// control into the create list instead of the update list.
				rs.getLong(index);
				if (!rs.wasNull()) {
					routeControlsWithExtraInfo.add(virtualRouteControlID);
				} else {
					routeControlsWithoutExtraInfo.add(virtualRouteControlID);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Route controls without an extra-info row get a new row, and those with one get their
		// main route updated; this split keeps one row per route control.
		if (!routeControlsWithoutExtraInfo.isEmpty()) {
			createRouteControlExtraInfo(routeControlID, routeControlsWithoutExtraInfo);
		}
		if (!routeControlsWithExtraInfo.isEmpty()) {
			updateRouteControlExtraInfo(routeControlID, routeControlsWithExtraInfo);
		}
  }
  
	/**
	 * Creates one extra-info row per virtual route control, each pointing at routeControlID as its
	 * main route control.
	 */
	private void createRouteControlExtraInfo(long routeControlID,
			List<Long> routeControlsWithoutExtraInfo) throws ServerArchipelException {
	  for (long virtualRcID : routeControlsWithoutExtraInfo) {
			RouteControlExtraInfo rcei = new RouteControlExtraInfo(virtualRcID);
			rcei.setMainRouteControl(new RouteControl(routeControlID));
			pdRouteControlExtraInfo.create(rcei);
		}
	}

	/**
	 * Repoints the existing extra-info rows of the given virtual route controls at routeControlID
	 * in a single update.
	 */
	private void updateRouteControlExtraInfo(long routeControlID,
			List<Long> routeControlsWithExtraInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"update ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					"   set RCEI.MAINROUTECONTROL_ID = ?\r\n" + 
					" where "+prepareConditionsForSqlInSplitted("RCEI.ROUTECONTROL_ID", routeControlsWithExtraInfo.size());

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, routeControlID);
  		for (int i = 0; i < routeControlsWithExtraInfo.size(); i++) {
  			stmt.setLong(index++, routeControlsWithExtraInfo.get(i));
  		}

  		stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
  
	/**
	 * If set of show-banner columns set or not flags are set based on them.
	 * If set empty, all flags must be set.
	 * 		SHOWCOLUMNROUTE
	 * 		SHOWCOLUMNDRIVER
	 * 		SHOWCOLUMNTRUCK
	 * 		SHOWCOLUMNNOSTOPS
	 * 		SHOWDELIVERYSCHEME
	 * 		SHOWDEPOT
	 * @param visibleColumns	set of visible columns
	 */
	private void setShowColumns(String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress
											  , int indexOfPercentage) {
		// A null or empty set means nothing is hidden, so every flag is set to true in the else
		// branch.
		if (visibleColumns!=null && !"".equals(visibleColumns)) {
			/*
			 * A lone "," means that none of these columns is visible and is kept as it is;
			 * otherwise the set is wrapped in commas for the lookups below.
			 */
			if (!",".equals(visibleColumns)) {
				// Wrapping in commas lets a lookup for column 4 match ",4," only, so it cannot hit
				// "14" or "45"; a lone "," stays unwrapped and matches no index.
				visibleColumns = "," + visibleColumns + ",";	
			}
			setSessionVariable ("SHOWCOLUMNROUTE", 
					isVisibleCol(visibleColumns, 2) || isVisibleCol(visibleColumns, 3)
					|| isVisibleCol(visibleColumns, 44) || isVisibleCol(visibleColumns, 45)
					|| isVisibleCol(visibleColumns, 46) 
					|| isVisibleCol(visibleColumns, idxRouteSpare));

			// The driver flag is forced on whatever the visible set holds, so getDriverStr always
			// selects the real employee columns after this branch.
			setSessionVariable ("SHOWCOLUMNDRIVER", true);
			setSessionVariable ("SHOWCOLUMNTRUCK", isVisibleCol(visibleColumns, 43));
			
			setSessionVariable ("SHOWCOLUMNNOSTOPS", 
					isVisibleCol(visibleColumns, indexOfNoStops)
					|| isVisibleCol(visibleColumns, indexOfStopsInProgress)
					|| isVisibleCol(visibleColumns, indexOfPercentage));

			/* 
			 * The route flag is finally defined by the start time (45) and end time (46) columns.
			 */
			setSessionVariable ("SHOWCOLUMNROUTE", 
					isVisibleCol(visibleColumns, 45)
					|| isVisibleCol(visibleColumns, 46));
			
			// Reads SHOWCOLUMNROUTE back from the session, so it must run after the final
			// SHOWCOLUMNROUTE write; the unboxing cast relies on that write having stored a
			// Boolean.
			setSessionVariable ("SHOWDEPOT", 
					(Boolean)getSessionVariable ("SHOWCOLUMNROUTE") 
					&& isVisibleCol(visibleColumns, 3));
		} else {
			setSessionVariable ("SHOWCOLUMNROUTE", true);
			setSessionVariable ("SHOWCOLUMNDRIVER", true);
			setSessionVariable ("SHOWCOLUMNTRUCK", true);
			setSessionVariable ("SHOWCOLUMNNOSTOPS", true);
			setSessionVariable ("SHOWDELIVERYSCHEME", true);
			setSessionVariable ("SHOWDEPOT", true);
		}		
	}
	private String getDriverStr() {
		// The unboxing cast throws if SHOWCOLUMNDRIVER was never set, so setShowColumns must run
		// before this for the same session.
		if (! (Boolean)getSessionVariable("SHOWCOLUMNDRIVER") ) {
			/* if no DRIVER column is shown, do not fetch any values as we are not gonna to use then */
			return " 0, '', ";
		} else {
			return " EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.NAME, ";
		}
	}



  /**
   * Returns either the truck ID and description or a 0 and '' placeholder pair, so the columns
   * read at 41 and 42 keep their positions both ways.
   */
  private String getTruckStr() {
	    if (!(Boolean)getSessionVariable("SHOWCOLUMNTRUCK"))// not show the columns
	    {
	      return " 0, '', ";
	    }

	    // show the columns
	    return " TRUCK.TRUCK_ID, TRUCK.DESCRIPTION, ";
  }


  /**
   * Builds the route control query.
   * @return the statement at position 0, the where clause (or "") at position 1
   *         and, if set, the business unit filter at position 2
   */
  private ArrayList getSQLStatementRC(
    SelectionCriteria sc, 
    String visibleColumns,
    int idxRouteSpare,
    int indexOfNoStops,
    int indexOfStopsInProgress,
    int indexOfPercentage) throws ServerArchipelException
  {
	// The flag is taken out of sc so it is not turned into a where condition; if sc or the
	// condition is missing it stays false and the two finalization columns are selected as null.
	boolean loadFinalizationTimestamp = Optional.ofNullable(sc)
		.map(selCrit -> selCrit.getAndRemoveCondition("loadFinalizationTime"))
		.map(cond -> ((boolean)cond.value))
		.orElse(false);

    ArrayList rsList = new ArrayList();

    try {      
      // Must run before the SELECT is built, because the column choices below read the session
      // flags that may be set here.
      setShowColumns(visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);
	
      // doing the join over here
      String sqlStatement = "SELECT A.ROUTECONTROL_ID,A.ROUTE_ID,A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS, A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.ORIGINALDRIVINGDATE,A.DRIVINGDATE,A.DRIVERNUMBER,A.PACKINGDAY_ID,A.OVERAGEAMOUNT,A.VOUCHERAMOUNT,A.TOTALCASHCOLLECTED,A.TOTALCODDELAYED,A.TOTALCODPAYTHISAMNT,A.TOTALCODUNDELIVERED,A.TOTALCODPLUSADJ,A.TOTALCODMINUSADJ,A.TOTALCODPREBILLED,A.TOTALCHARGECOLLECTIONS,A.TOTALCHARGEPAYTHISAMNT,A.TOTALCHARGEUNDELIVERED,A.TOTALCHARGEPLUSADJ,A.TOTALCHARGEMINUSADJ,A.TOTALCHARGEPREBILLED,A.RETURNTIME,A.RETURNDATE,A.STARTTIME,A.LOADINGDOCK,A.PACKINGDEADLINE,A.TRUCKCODE,A.SYSTEMUSER_ID,A.TIMESTAMP, " 
      // gets Route number if wanted
	  + (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
			       "0, 0, " 
			       : "ROUTE.ROUTENUMBER, ROUTE.DEPOT_ID,")
	  // get depot code if wanted
	  + (!(Boolean)getSessionVariable("SHOWDEPOT") ? // not show the columns 
			       "'',"
			       : "DEPOT.CODE, ")
      + getDriverStr()	   
      + getTruckStr()
      + "A.PLANT_ID,"
		  // description for Route if wanted
	  + (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
			       "'',"
			       : " ROUTE.DESCRIPTION, ")
  	  + "A.POCKETPCSTATUS, A.STARTMILEAGE, A.ENDMILEAGE, A.STRAIGHTEVENRETURNSTATUS, ";

	  // Any non-empty visibleColumns replaces the eight route print flags with eight placeholders;
	  // getCollection passes "", so it always gets the real ROUTE columns at 49 to 56.
	  if (visibleColumns != null && !"".equals(visibleColumns)) {
		sqlStatement += " 0, '', '',  0, '',"
	  				+ (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       "0, " 
				       : "ROUTE.PRINTORDERFORM, "
				       )
	  				+ "0, 0, ";
	  }
	  else {
		//Putup report, route settlement report, soil ticket   
		sqlStatement += "ROUTE.PUTUPREPORTPERCUSTOMER, ROUTE.PUTUPREPORTPERROUTE, ROUTE.PUTUPREPORTPERDEPOT, ROUTE.PUTUPREPORTROUTESTOP, "
						+ "ROUTE.PRINTSOILTICKET,"//real soil ticket field 
						// order form field
						+ "ROUTE.PRINTORDERFORM, "  
						// bundle tags flatw field
						+ "ROUTE.bundletagsflatw, "
						// Garm field
						+ "ROUTE.bundletagsgarm, ";
	  }

	  sqlStatement +=  				 
	  // route settlement printed
	  "A.ROUTESETTLEMENTPRINTED, A.ACTIVESTOCKCOMPLETED, A.BULKPUTUPROUTECOMPLETED, A.SAFETYREMARKS, "
      + (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       "'',"
				       : " ROUTE.SPAREROUTE, ")
      + " A.OPTIMIZINGSTATUS, A.EXPORTDATE ";

      // get extra fields for bar de
      if (hasBDE() && (Boolean)getSessionVariable("SHOWCOLUMNNOSTOPS")) {
		// Both subqueries count only stops with status 0, 3 or 4 that either have no route stop or
		// whose route stop is not of type 1; the second also needs a soil count or inscan start
		// date, so it is always at most the first.
		sqlStatement += ", (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id"
						+ " where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, "  
						// stops in progress include the start date of soil count or inscan
					 	+ "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id"
						+ " where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress ";
      }
	  else {
	  	// Placeholders keep the two count columns at positions 64 and 65 when the counts are not
	  	// selected, so every later index stays the same.
	  	sqlStatement += ", 0, 0 ";
	  }

	  sqlStatement += (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       ",''"
				       : ", ROUTE.SPLITPERPACKINGDEPT");
				       
      // get the delivery scheme
	  sqlStatement += (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       ",0,"
				       : " ,ROUTE.DELIVERYSCHEME_ID, ");
				       	 
	  // Unlike the other flags, a true SHOWDELIVERYSCHEME yields empty placeholders and false
	  // yields the code and description; the session language ID is put straight into the SQL
	  // text.
	  sqlStatement += ((Boolean)getSessionVariable("SHOWDELIVERYSCHEME") ?
				       "'',''"
				       : "  DS.CODE,  (select DES.DESCRIPTION from DELIVERYSCHEME_DESC DES where   DES.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and " 
		   				+ "DES.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " ) ");
				       
      // get Driving day
	  sqlStatement += (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       ",0,"
				       : ", ROUTE.DRIVINGDAY_ID, ");
				       	   			 				 	
      // get mobiledevice id
	  sqlStatement += (!(Boolean)getSessionVariable("SHOWCOLUMNDRIVER") ? // not show the columns
 				       "0,"
 				       : "EMPLOYEE.Mobiledevice_Id,");
	   			 				 	
	  sqlStatement += "A.TRUCKRELOADCALCULATED, A.SORTINGSTATUS, "
		+ " A.TRUCKCODE,"
		// Pick list printed only if correct system variable
		+ (!(Boolean)getSessionVariable("SHOWCOLUMNROUTE") ? // not show the columns 
				       "''"
					   : "ROUTE.PRINTPICKLISTRSC ")
		+ ", A.DELIVERYNOTESPRINTED, A.SCRUTINYSTATUS, A.PACKINGNOTEGENERATION "
		// lock of the route while packing is in progress
		+ ", A.LOCKWORKSTATION_ID, A.LOCKTIMESTAMP, "
		+ (loadFinalizationTimestamp ? getRecentStartFinalizationTimestamp("A") + "," + getRecentEndFinalizationTimestamp("A") :  "null, null") + "  FROM ROUTECONTROL A "
		+ (!(Boolean)getSessionVariable("SHOWCOLUMNTRUCK") ? // not show the columns 
			       ""
				   : "  left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID ")
		+ "  left outer join EMPLOYEE          on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND A.PLANT_ID = EMPLOYEE.PLANT_ID " 
		
		+ " , ROUTE" 
		+ "   left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
		+ " , DELIVERYSCHEME DS "

	  // add route and delivery scheme tables here
	  + " WHERE A.ROUTE_ID = ROUTE.ROUTE_ID "
	  // delivery scheme relation
	  + " AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";
	  

      
      // The business unit filter is added to the SQL before the general where clause, so its
      // single bind parameter comes first; getCollection binds it at index 1 and then the where
      // clause from the next index.
      String sqlFiltersBU = null;
      {
	  	// sc is used here without a null check, so a null sc throws and the whole build falls
	  	// through to the exception handler.
	  	SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
	  	if (co != null) {
			// join between routecontrol and invoiceHeader on the invoicebusinessunit_id, only if an invoice exists
	       	sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) or"
	       							+ " not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
		     // The condition is removed so getSQLWhere does not turn it into a second clause for
		     // the same field.
		     sc.removeCondition(co);
	   	}
	  	if (sqlFiltersBU != null)
	        sqlStatement += " AND " + sqlFiltersBU;
      }
      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) 
		sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            
	  sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");
      
	  // Callers read this list by position: 0 is the SQL, 1 the where clause or "", and 2 the
	  // business unit filter only when one was built.
	  rsList.add(sqlStatement);				// pos 0
      if (sqlWhere != null)
	     rsList.add(sqlWhere);				// pos 1
      else
	     rsList.add("");					// dummy filler
      
      // If anything above throws, the handler runs and the list may be returned short or empty, so
      // callers check the size before reading.
      if (sqlFiltersBU != null)
    	  rsList.add(sqlFiltersBU);			// pos 2

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
   }

    return rsList;
  }
  
  private String getSQLNumberOfContainers() throws ServerArchipelException {
	    // number of containers of the packing notes of the route
	    return ", (select count(PNC.PACKINGNOTECONTAINER_ID)\r\n" + 
	    		"  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
	    		" where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
	    		"   and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
	    		"   and PNC.CONTAINER_ID is not null" +
	    		"\t and PN.STATUS_ID <> " + appServerCache.getStatusID("PN", "40", ServerSessionMgr.getCurrentSession().getLocale()) + ")";
  } // getSQLNumberOfContainers
  
  /**
   * If a status lookup fails it is only logged, and the IN list is built from the IDs found so
   * far.
   */
  private String getSQLNumberOfNotProcessedPackingNotes() {
	  List<Long> ids = new java.util.ArrayList<Long>();
	  
	  try {
	  ids.add(Long.valueOf(appServerCache.getStatusID("PN", "10", ServerSessionMgr.getCurrentSession().getLocale())));
	  ids.add(Long.valueOf(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())));
	  ids.add(Long.valueOf(appServerCache.getStatusID("PN", "50", ServerSessionMgr.getCurrentSession().getLocale())));
	  ids.add(Long.valueOf(appServerCache.getStatusID("PN", "60", ServerSessionMgr.getCurrentSession().getLocale())));
	  }
	  catch (ServerArchipelException e) {
		  ExceptionHandlerServer.handleWithLogOnly(e, null);
	  }
	  
	    return ", (select count(1)\r\n" + 
	    		"   from PACKINGNOTE PN\r\n" + 
	    		"  where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
	    		"    and " + prepareConditionsForSqlInSplitted("PN.STATUS_ID", ids, ids.size()) + 
	    		"    and not exists\r\n" + 
	    		"\t(select 1\r\n" + 
	    		"    from PACKINGNOTECONTAINER PNC\r\n" + 
	    		"   where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)) ";
  } // getSQLNumberOfNotProcessedPackingNotes

  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    ResultSet rs = null;
    ArrayList al = null;
    
	PreparedStatement stmtRCCollection=null;
    // get db connection
    Connection con = Transaction.getConnection();

    String sqlStatement = null;
    String sqlWhere = null;
    String sqlFiltersBU = null;

	// The flag is removed from sc before the query is built so it never reaches the where clause.
	SelectionCriteria.ConditionObject cond = sc != null ? sc.getAndRemoveCondition("loadExtraInfo") : null;
	boolean loadExtraInfo = false;
	if (cond != null) 
	  loadExtraInfo = ((Boolean) cond.value).booleanValue();
	
    long routecontrol_id=0;
    long route_id=0;
    
    try {
      ArrayList rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);
      sqlStatement = (String)rsList.get(0);

      // The where clause sits at position 1 even when it is "", so a bind is attempted for an
      // empty clause too.
      if (rsList.size() > 1)
      	sqlWhere = (String)rsList.get(1);
      
      if (rsList.size() > 2)
    	sqlFiltersBU = (String) rsList.get(2); // check business unit

	  // Bind order must match placeholder order in the SQL: the business unit ID first, then the
	  // where clause values.
	  stmtRCCollection=con.prepareStatement(sqlStatement);
      int index=1;
  	  if (sqlFiltersBU != null) {
		stmtRCCollection.setLong(index++, getSession().getCurrentBusinessUnit().getID());// populate first the invoice filter 
  	  }  
      
      if (sqlWhere != null) {
    	 doBindVariables(index, stmtRCCollection, sc); 
      }
	  rs = stmtRCCollection.executeQuery();
      // The fetch size is only a sizing hint for the list; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        routecontrol_id=rs.getLong(1);
		RouteControl routecontrol = new RouteControl(routecontrol_id);

        route_id=rs.getLong(2);
		routecontrol.setRoute(new Route(route_id));
        routecontrol.setRouteListPrinted("Y".equals(rs.getString(3)));
        routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(4)));
		routecontrol.setInvoicesGenStatus(rs.getInt(5));
		routecontrol.setSoilcountstatus(rs.getInt(6));
		routecontrol.setSettlementstatus(rs.getInt(7));
		routecontrol.setPackingstatus(rs.getInt(8));
        routecontrol.setOriginalDrivingDate(rs.getDate(9));
        routecontrol.setDrivingDate(rs.getDate(10));
        Employee driver = null;
        driver = new Employee();
        driver.setEmployeeNumber(rs.getLong(11));
  	    routecontrol.setDriver(driver);
		// wasNull is checked so that a NULL packing day gives no Day rather than a Day with ID 0.
		long id = rs.getLong(12);
		if (rs.wasNull())
			routecontrol.setPackingDay(null);
		else
			routecontrol.setPackingDay(new Day(id));
        routecontrol.setOverageAmount(rs.getDouble(13));
        routecontrol.setVoucherAmount(rs.getDouble(14));
        routecontrol.setTotalCashCollected(rs.getDouble(15));
        routecontrol.setTotalCodDelayed(rs.getDouble(16));
        routecontrol.setTotalCodPayThisAmnt(rs.getDouble(17));
        routecontrol.setTotalCodUndelivered(rs.getDouble(18));
        routecontrol.setTotalCodPlusAdj(rs.getDouble(19));
        routecontrol.setTotalCodMinusAdj(rs.getDouble(20));
        routecontrol.setTotalCodPreBilled(rs.getDouble(21));
        routecontrol.setTotalChargeCollections(rs.getDouble(22));
        routecontrol.setTotalChargePayThisAmnt(rs.getDouble(23));
        routecontrol.setTotalChargeUndelivered(rs.getDouble(24));
        routecontrol.setTotalChargePlusAdj(rs.getDouble(25));
        routecontrol.setTotalChargeMinusAdj(rs.getDouble(26));
        routecontrol.setTotalChargePreBilled(rs.getDouble(27));
        routecontrol.setReturnTime(rs.getTime(28));
        routecontrol.setReturnDate(rs.getDate(29));
        // Starttime
        routecontrol.setStartTime(rs.getTime(30));   
		// the loadingdock field
        routecontrol.setLoadingDock(rs.getString(31));

        // Packing Deadline
        routecontrol.setPackingDeadline(rs.getTime(32));
		// Every row gets a Truck; when truck columns are hidden its ID is 0 and its description is
		// "".
		Truck truck = new Truck();
        truck.setCode(rs.getString(33));
        routecontrol.setTruck(truck);

        routecontrol.setSystemUserID(rs.getLong(34));// get systemuser id 
		routecontrol.setTimestamp(rs.getTimestamp(35));

        // the route number of the table route 
        routecontrol.getRoute().setRouteNumber(rs.getInt(36));

		// Add the depot   
		long depotID = rs.getLong(37);
		// A NULL depot from the outer join leaves the route with no depot, and the depot code is
		// not read.
		if (!rs.wasNull()) {
			routecontrol.getRoute().setDepot(new Depot(depotID));
			// get depot code
			routecontrol.getRoute().getDepot().setCode(rs.getString(38));
		}
		else
			routecontrol.getRoute().setDepot(null);
  		// driver was created just above, so this check always holds here.
  		if ((routecontrol.getDriver()) != null)
			{
  			  routecontrol.getDriver().setID(rs.getLong(39));
  			  routecontrol.getDriver().setName(rs.getString(40));       // get employee name
			}

		// get truck id and truck description
		routecontrol.getTruck().setID(rs.getLong(41));
		routecontrol.getTruck().setDescription(rs.getString(42));

		routecontrol.setPlant(new Plant(rs.getLong(43)));
		// get route description   
		routecontrol.getRoute().setDescription(rs.getString(44));      

		routecontrol.setPocketPCStatus(rs.getInt(45));
		routecontrol.setStartMileage(rs.getDouble(46));
		routecontrol.setEndMileage(rs.getDouble(47));
		routecontrol.setStraightEvenReturnStatus(rs.getInt(48));
        
		// Putup report, route settlement report, soil ticket etc.
		routecontrol.getRoute().setPutUpReportPerCustomer(rs.getInt(49));
		routecontrol.getRoute().setPutUpReportPerRoute("Y".equals(rs.getString(50)));
        routecontrol.getRoute().setPutUpReportPerDepot("Y".equals(rs.getString(51)));
        routecontrol.getRoute().setPutUpReportPerRouteStop(rs.getInt(52));
        
        //real soil ticket field
        routecontrol.getRoute().setPrintSoilTicket("Y".equals(rs.getString(53)));
	  	// order form field
	  	routecontrol.getRoute().setPrintOrderForm(rs.getInt(54));
	  	// bundle tags flatw field
	  	routecontrol.getRoute().setBundleTagsFlatw(rs.getInt(55));
        // Garm field
	  	routecontrol.getRoute().setBundleTagsGarm(rs.getInt(56));
        
        // route settlement printed 
        routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(57)));
        // active stock & bulk put up
        routecontrol.setActiveStockCompleted("Y".equals(rs.getString(58)));
        routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(59)));
        routecontrol.setSafetyRemarks(rs.getString(60));
      
      	// spare route
		routecontrol.getRoute().setSpareRoute("Y".equals(rs.getString(61)));    
		
		
		// set the optimizing status and exportdate
        routecontrol.setOptimizingStatus(rs.getInt(62));
        Date exportDate = rs.getDate(63); 
        routecontrol.setExportDate(rs.wasNull() ? null : exportDate);

        // When BDE is off, columns 64 and 65 are skipped and the stop counts and percentage keep
        // their defaults.
        if (hasBDE()) { // only if BDE module is active
          routecontrol.setNumberOfStops(rs.getInt(64));
            
          // get the number of stops in progress
          int stops = ABSNumberUtils.toInt(rs.getString(65), 0);
          routecontrol.setStopsInProgress(stops);
          // check zero value here
          if (rs.getInt(64) != 0 && stops != 0)// (# stops/# planned stops)
            routecontrol.setPercentage(100 * stops / rs.getInt(64));
          else
            routecontrol.setPercentage(0);
        }
      
        // get 'Split per packing depts' flag
        routecontrol.getRoute().setSplitPerPackingDept("Y".equals(rs.getString(66)));				
        
        // get the delivery scheme id
		routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67)));
		routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68));        
		routecontrol.getRoute().getDeliveryScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(69)));

            
      	// get driving day
		routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70)));
  		if ((routecontrol.getDriver()) != null) {
	    	// wasNull separates a NULL device from device ID 0, since the employee join is an
	    	// outer join.
	    	long deviceID = rs.getLong(71);  
	    	if (!rs.wasNull())
	    	  routecontrol.getDriver().setMobileDevice(new MobileDevice(deviceID));
	    	else
	    	  routecontrol.getDriver().setMobileDevice(null);
  		}

		routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(72)));
		
		routecontrol.setSortingStatus(rs.getInt(73));
		routecontrol.setTruckcode(rs.getString(74));

		// RSC Picklist, Add only if correct session variable
      	routecontrol.getRoute().setPrintPickListRSC("Y".equals(rs.getString(75)));
		// Column 76 (DELIVERYNOTESPRINTED) is never read; indexes jump from 75 to 77, so reading
		// by position must keep this gap in step with the SELECT list.
		routecontrol.setScrutinyStatus(rs.getInt(77));
		
		// Packing Note Generation
		routecontrol.setPackingNoteGeneration(rs.getInt(78));

		// lock of the route while packing is in progress
		routecontrol.setLockWorkstationID(rs.getLong(79));
		routecontrol.setLockTimestamp(rs.getTimestamp(80));

		// route control finalization
		Timestamp startFinalizationTimestamp = rs.getTimestamp(81);
		// A finalization object is made only when a start timestamp exists; an end timestamp
		// without a start is ignored. Both are null unless loadFinalizationTime was requested.
		if (startFinalizationTimestamp != null)
		{
			RouteControlFinalization rcf = new RouteControlFinalization(routecontrol_id);
			rcf.setStartFinalizationTimestamp(startFinalizationTimestamp.toLocalDateTime());
			Timestamp endFinalizationTimestamp = rs.getTimestamp(82);
			if (endFinalizationTimestamp != null)
				rcf.setEndFinalizationTimestamp(endFinalizationTimestamp.toLocalDateTime());
			routecontrol.setRouteControlFinalization(rcf);
		}

		// Runs once per row, so any lookups it makes add to the per-row cost.
		loadExtraInfo(loadExtraInfo, routecontrol);
		
        al.add(routecontrol);		
      } // end while
      
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {   
		// Both resources are closed even when reading fails; an error on close goes to the same
		// handler.
		try {
			DbUtils.close(rs);
			if (stmtRCCollection != null) stmtRCCollection.close();
		} catch (Exception e) {
      	ExceptionHandlerServer.handle(e);
		}
    }
    return al;

  }



    /**
     * Attaches RouteControlExtraInfo only when asked. A failed load is logged only, and the route
     * control is left with null extra info instead of failing the caller.
     */
    private void loadExtraInfo(final boolean loadExtraInfo, final RouteControl routecontrol) {
        if (!loadExtraInfo) {
            return;
        }
        try {
            final RouteControlExtraInfo rcExtraInfo = new RouteControlExtraInfo(routecontrol.getID());
            genericLoad(rcExtraInfo, false, RouteControlExtraInfo.class);
            routecontrol.setRouteControlExtraInfo(rcExtraInfo);
        } catch (Exception e) {
            // extra info is optional; log and continue without it
            routecontrol.setRouteControlExtraInfo(null);
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    @Override
    public List<RouteControl> getAvailableRouteControl(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction, so only the statement and result set
        // are closed here, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> al = null;
        try {
            String sqlStatement = "select A.ROUTECONTROL_ID," +
                    "        A.ROUTE_ID," +
                    "        A.DRIVINGDATE," +
                    "        ROUTE.ROUTENUMBER," +
                    "        A.PLANT_ID," +
                    "        ROUTE.DESCRIPTION," +
                    "        A.DRIVERNUMBER," +
                    "        A.RETURNSTATUS," +
                    "        A.SETTLEMENTSTATUS," +
                    "        (select E.NAME" +
                    "           from EMPLOYEE E" +
                    "          where E.EMPLOYEENUMBER = A.DRIVERNUMBER" +
                    "            and E.PLANT_ID = A.PLANT_ID) as name" +
                    "   from ROUTECONTROL A, ROUTE " +
                    "  where A.ROUTE_ID = ROUTE.ROUTE_ID ";
            // The caller's criteria are appended after the fixed route join. Binding happens only
            // when a where clause was produced, because without one there are no placeholders to
            // fill.
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>();
            while (rs.next()) {
                // Positions follow the SELECT list: id, route, date, route number, plant,
                // description, driver number, return status, settlement status, name.
                int index = 1;
                final RouteControl routecontrol = new RouteControl(rs.getLong(index++));
                routecontrol.setRoute(new Route(rs.getLong(index++)));
                routecontrol.setDrivingDate(rs.getDate(index++));
                routecontrol.getRoute().setRouteNumber(rs.getInt(index++));
                routecontrol.setPlant(new Plant(rs.getLong(index++)));
                routecontrol.getRoute().setDescription(rs.getString(index++));

                final Employee driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(index++));
                routecontrol.setDriver(driver);
                routecontrol.setReturnStatus(rs.getInt(index++));
                routecontrol.setSettlementstatus(rs.getInt(index++));

                // The name comes from a scalar subquery matched on driver number and plant. It is
                // null when no such employee exists, and it must be the only match or the query
                // fails.
                routecontrol.getDriver().setName(rs.getString(index++));
                al.add(routecontrol);
            }
        } catch (Exception e) {
            // After the handler runs, the result is null if the failure came before the list was
            // created, or a partial list if it came during iteration.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(final PreparedStatement stmtPD, final RouteControl routecontrol) throws Exception {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final List<Long> ids = new ArrayList<>();

        // Status lookups that fail are logged only, and loading continues with whatever IDs were
        // resolved.
        try {
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "10", ServerSessionMgr.getCurrentSession()
                            .getLocale())));
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "20", ServerSessionMgr.getCurrentSession()
                            .getLocale())));

            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "50", ServerSessionMgr.getCurrentSession()
                            .getLocale())));
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "60", ServerSessionMgr
                            .getCurrentSession().getLocale())));

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        }

        try {
            // TABLE_FIELDS opens the column list. Everything read up to the truck fields below
            // depends on its order.
            String statement = " select " + TABLE_FIELDS;
            statement += ", RCT.TRUCK_ID,   RCT.MAXCONTAINERS " + getSQLNumberOfContainers()
                    + getSQLNumberOfNotProcessedPackingNotes();
            if (hasBagTag()) {
                // Each derived stop status is 1 when every stop of this route control has status
                // 1, 3 when every stop has 3, and 2 otherwise. A route control with no stops
                // yields 1, because the first count is already 0.
                statement += ", (select case\n"
                        + "         when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.unloadingstatus <> 1\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          1\n"
                        + "          when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.unloadingstatus <> 3\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          3\n"
                        + "          else\n"
                        + "          2\n"
                        + "       end from dual) " // unloading status
                        + " ,(select case\n"
                        + "         when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.sortingstatus <> 1\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          1\n"
                        + "          when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.sortingstatus <> 3\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          3\n"
                        + "          else\n" + "          2\n" + "       end from dual) " // sorting status
                        + " ,(select count(bt.bagtag_id)\n"
                        + "  from bagtag bt, packingnote pn\n"
                        + " where bt.packingnote_id = pn.packingnote_id\n"
                        + "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') " // number of bags generated
                        + " ,(select count(bt.bagtag_id)\n"
                        + "  from bagtag bt, packingnote pn\n"
                        + " where bt.packingnote_id = pn.packingnote_id\n"
                        + "   and pn.routecontrol_id = A.routecontrol_id\n"
                        + "   and pn.status_id = (select status_id\n"
                        + "                         from status\n"
                        + "                        where statustype = 'PN'\n"
                        + "                          and code = '30') and bt.extrabag = 'N') " // number of bags processed
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.pickupstop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id) " // number of bags received
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.pickupstop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id\n"
                        + "   and bt.status = 1) " // number of bags sorted
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.stop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id) " // number of bags to be returned
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.stop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id\n"
                        + "   and bt.status = 1)"; // number of bags to be returned sorted
            }
            // These columns describe the main route, reached either through the route control
            // extra info or through the route's extra info. MAINROUTE is 'Y' when another route
            // control points to this one as its main route, or when this route is a main route
            // whose start date is before the driving date.
            if (hasCombinedRouteLogistics()) {
                statement += ",\t RCEI.MAINROUTECONTROL_ID RCEIMR,"
                        + "    MRC.DRIVINGDATE, "
                        + "\t MRC.PLANT_ID MRCPLANTID,"
                        + "    MRCP.CODE MRPC, "
                        + " \t RRCEI.ROUTE_ID RRCEIROUTEID,"
                        + "    RRCEI.STARTTIME RRCEISTARTTIME,"
                        + "    RRCEI.ENDTIME RRCEIENDTIME,"
                        + "    TMRC.TRUCK_ID TMRCTRUCKID,"
                        + "    TMRC.CODE TMRTRUCKCODE, "
                        + "  MRD.EMPLOYEE_ID MRDE,"
                        + "    MRD.EMPLOYEENUMBER MRDENR,"
                        + "    MRD.NAME MRDEN, "
                        + "  MRDM.MOBILEDEVICE_ID MRDMM,"
                        + "    MRDM.CODE MRDMC,"
                        + "    MRDM.DESCRIPTION MRDMD,"
                        + " \t REI.ROUTE_ID REIROUTEID,"
                        + " \t REI.MAINROUTE_ID REIMAINROUTEID,"
                        + " \t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, "
                        + "   RREI.PLANT_ID RREIPLANTID, "
                        + "  MRP.CODE MPC,"
                        + " \t RREI.STARTTIME RREISTARTTIME,"
                        + "    RREI.ENDTIME RREIENDTIME, "
                        + " \t TREI.TRUCK_ID TREITRUCKID, "
                        + " \t TREI.CODE TREICODE, "
                        + " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, "
                        + " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, "
                        + " \t EREI.NAME EREINAME, "
                        + " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID,"
                        + "    MDREI.CODE MDREICODE, "
                        + " \t MDREI.DESCRIPTION MDREIDESCRIPTION, "
                        + "   (case when exists"
                        + "           (select 1"
                        + "              from ROUTECONTROLEXTRAINFO RCEI"
                        + "             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'"
                        + "          else "
                        + "          case when exists (select 1"
                        + "                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI"
                        + "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'"
                        + "           end"
                        + "     end) as MAINROUTE ";
            }

            if (hasROUTEASSISTANT()) {
                // These values come from the latest download attempt, found by the maximum start
                // timestamp. The grouped count returns no row, and so null, when there were no
                // downloads; getByte then reads that null as 0.
                statement +=
                        ",(select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID)"
                                +
                                ", (select ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD" +
                                "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID" +
                                "         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID))" +
                                ", (select count(ROUTECONTROLRADOWNLOAD_ID) from ROUTECONTROLRADOWNLOAD" +
                                " where ROUTECONTROL_ID = A.ROUTECONTROL_ID group by ROUTECONTROL_ID) ";
            }

            // The driver join accepts an employee of the same plant, or one with WORKSPOT = 1 from
            // any plant. The truck is matched by code within the plant.
            statement +=
                    "  from ROUTECONTROL A " +
                            "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "
                            +
                            "  left outer join EMPLOYEE E on A.DRIVERNUMBER = E.EMPLOYEENUMBER and (A.PLANT_ID = E.PLANT_ID or E.WORKSPOT = 1) "
                            +
                            "\t left outer join TRUCK RCT on A.TRUCKCODE = RCT.CODE AND A.PLANT_ID = RCT.PLANT_ID ";

            if (hasCombinedRouteLogistics()) {
                statement +=
                        "left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" +
                                "    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
                                "  left outer join ROUTECONTROL MRC\r\n" +
                                "    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" +
                                "\t left outer join ROUTE RRCEI\r\n" +
                                "  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID"
                                + "\t left outer join TRUCK TMRC\r\n" +
                                "  \ton MRC.TRUCKCODE = TMRC.CODE "
                                +
                                " left outer join EMPLOYEE MRD\r\n" +
                                "    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" +
                                "  left outer join MOBILEDEVICE MRDM\r\n" +
                                "    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" +
                                "  left outer join ROUTEEXTRAINFO REI\r\n" +
                                "    on A.ROUTE_ID = REI.ROUTE_ID\r\n" +
                                "  left outer join ROUTE RREI\r\n" +
                                "    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" +
                                "  left outer join TRUCK TREI\r\n" +
                                "    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" +
                                "  left outer join EMPLOYEE EREI\r\n" +
                                "    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" +
                                "  left outer join MOBILEDEVICE MDREI\r\n" +
                                "    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" +
                                "  left outer join PLANT MRCP\r\n" +
                                "    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n" +
                                "  left outer join PLANT MRP\r\n" + "    on MRP.PLANT_ID = RREI.PLANT_ID\r\n";
            }

            // The only placeholder in the statement, bound to this route control's ID.
            statement += " where A.ROUTECONTROL_ID = ? ";

            stmt = Transaction.getConnection().prepareStatement(statement);
            stmt.setLong(1, routecontrol.getID());

            rs = stmt.executeQuery();
            // When no row is found, the first result set is closed before the one from reload
            // replaces it, so the reads below use the reloaded rows.
            if (!rs.next()) {
                rs.close();
                rs = reload(stmt, routecontrol);
            }

            int idx = 1;

            final long id2 = rs.getLong(idx++);
            routecontrol.setRoute(new Route(id2));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));

            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));

            final Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++));
            routecontrol.setDriver(driver);

            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing packing day apart
            // from ID 0. The same pattern applies to the AR balance below.
            final long id12 = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setPackingDay(null);
            } else {
                routecontrol.setPackingDay(new Day(id12));
            }

            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));

            final Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));
            routecontrol.setTruck(truck);

            routecontrol.setPlant(new Plant(rs.getLong(idx++)));
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));
            final long id37 = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setARBalance(null);
            } else {
                routecontrol.setARBalance(new ARBalance(id37));
            }
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            routecontrol.setStartMileage(rs.getDouble(idx++));
            routecontrol.setEndMileage(rs.getDouble(idx++));
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setActiveStockCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setSafetyRemarks(rs.getString(idx++));
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
            // A null export date stays null instead of becoming a default value.
            final Date exportDate = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));

            routecontrol.setExpenseparking(rs.getDouble(idx++));
            routecontrol.setExpensetolls(rs.getDouble(idx++));
            routecontrol.setExpensefuel(rs.getDouble(idx++));
            routecontrol.setExpenserepair(rs.getDouble(idx++));
            routecontrol.setExpensefood(rs.getDouble(idx++));
            routecontrol.setExpenselodging(rs.getDouble(idx++));
            routecontrol.setRaandroidversion(rs.getInt(idx++));
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
            // This flag is compared without regard to case, unlike the other Y/N columns.
            routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));

            routecontrol.setReturnStatus(rs.getInt(idx++));
            routecontrol.getRoute().setStartTime(rs.getTime(idx++));
            routecontrol.getRoute().setEndTime(rs.getTime(idx++));

            // When no employee row was joined, the employee number and name columns are skipped.
            // This keeps idx aligned with the SELECT list, and the driver built earlier from the
            // driver number is kept.
            final long employeeID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routecontrol.setDriver(new Employee(employeeID));
                routecontrol.getDriver().setEmployeeNumber(rs.getLong(idx++));
                routecontrol.getDriver().setName(rs.getString(idx++));
            } else {
                // skip employee number and name
                idx += 2;
            }

            routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpLastTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpUserID(rs.getLong(idx++));
            // These are the RCT.TRUCK_ID and MAXCONTAINERS columns, then the container and
            // packing-note counts. They are selected directly after TABLE_FIELDS and must stay in
            // this position.
            routecontrol.getTruck().setID(rs.getLong(idx++));
            routecontrol.getTruck().setMaxContainers(rs.getInt(idx++));
            routecontrol.setNumberOfContainers(rs.getLong(idx++));
            routecontrol.setNoOfProcessedPn(rs.getLong(idx++));

            if (hasBagTag()) {
                routecontrol.setUnloadingStatus(rs.getInt(idx++));
                routecontrol.setSortingStatusBag(rs.getInt(idx++));
                routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
                routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
                // Not processed is derived, not selected. For example, 12 bags generated and 9
                // processed give 3. Only non-extra bags enter either count.
                routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated()
                        - routecontrol.getNoOfBagsProcessed());
                routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
                routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
                // To sort = received minus sorted. For example, 10 received and 4 sorted give 6.
                routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
                // To return and sort = to return minus to return sorted. For example, 5 minus 2
                // gives 3.
                routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned()
                        - routecontrol.getNoOfBagsToBeReturnedSorted());
            }

            if (hasROUTEASSISTANT()) {
                // A fresh download record is created on every load, even when the route control
                // has no downloads and all three values are null or 0.
                routecontrol.setRouteControlRADownload(new RouteControlRADownload());
                routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setAttemptsDownload(rs.getByte(idx++));
            }

            if (hasCombinedRouteLogistics()) {
                // The mapper continues from the current position and returns the next unread
                // index.
                idx = mapResultSetForCombineRouteLogistics(routecontrol, rs, idx);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

	
	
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
				int numberOfStops = rs.getInt(1);
				// A null count is treated as 0.
				if (rs.wasNull()) numberOfStops = 0;
				int stopsInProgress = rs.getInt(2);
				if (rs.wasNull()) stopsInProgress = 0;
				rc.setNumberOfStops(numberOfStops);	
				rc.setStopsInProgress(stopsInProgress);
				// Integer percentage, truncated. For example, 7 of 9 stops in progress gives 700/9
				// = 77. A zero count on either side gives 0, which avoids dividing by zero.
				if (numberOfStops != 0 && stopsInProgress != 0) 
					rc.setPercentage((100* stopsInProgress)/numberOfStops);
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



    /**
     * Maps a property name to the SQL expression used for it in generated queries. Aliases such as
     * A, ROUTE, R, DEPOT, EMPLOYEE, TRUCK, DS, DES, MNG, DI, E, RM, rc, r, d and dd must all exist
     * in whatever query the result is spliced into. Matching is case-sensitive, so "routenr" and
     * "ROUTENR" are different keys. A null property throws NullPointerException at the "route"
     * check, since that test calls equals on the argument.
     */
    @Override
    public String getDBColumnByProperty(String pProperty) {
        // Read before any branch runs, so every lookup needs a session with a current language,
        // even for plain column names.
        String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
        // "routenr" reads the route table under the full name ROUTE, while "route" below reads it
        // under the alias R; which one works depends on how the query names that table.
        if ("routenr".equals(pProperty)) {
            return "ROUTE.ROUTENUMBER";
        }
        if (pProperty.equals("route")) {
            return "R.ROUTENUMBER";
        }
        else if ("depot".equals(pProperty)) {
            return "DEPOT.CODE";
        }
        else if ("driver".equals(pProperty)) {
            return "EMPLOYEE.NAME";
        }
        else if ("drivernumber".equals(pProperty)) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        }
        else if ("truck".equals(pProperty)) {
            return "TRUCK.DESCRIPTION";
        }
        else if (pProperty.equals("drivingDate")) {
            return "A.DRIVINGDATE";
        }
        else if (pProperty.equals("originalDrivingDate")) {
            return "A.ORIGINALDRIVINGDATE";
        }
        else if (pProperty.equals("packingstatus")) {
            return "A.PACKINGSTATUS";
        }
        else if (pProperty.equals("settlementstatus")) {
            return "A.SETTLEMENTSTATUS";
        }
        else if (pProperty.equals("soilcountstatus")) {
            return "A.SOILCOUNTSTATUS";
        }
        else if (pProperty.equals("invoicesGenerated")) {
            return "A.INVOICESGENERATED";
        }
        else if (pProperty.equals("soilTicketPrinted")) {
            return "A.SOILTICKETSPRINTED";
        }
        else if (pProperty.equals("routeListPrinted")) {
            return "A.ROUTELISTPRINTED";
        }
        else if (pProperty.equals("packingDeadline")) {
            return "A.PACKINGDEADLINE";
        }
        else if (pProperty.equals("loadingDock")) {
            return "A.LOADINGDOCK";
        }
        else if (pProperty.equals("startTime")) {
            return "A.STARTTIME";
        }
        else if (pProperty.equals("returnDate")) {
            return "A.RETURNDATE";
        }
        else if (pProperty.equals("returnTime")) {
            return "A.RETURNTIME";
        }
        else if (pProperty.equals("totalChargePreBilled")) {
            return "A.TOTALCHARGEPREBILLED";
        }
        else if (pProperty.equals("totalChargeMinusAdj")) {
            return "A.TOTALCHARGEMINUSADJ";
        }
        else if (pProperty.equals("totalChargePlusAdj")) {
            return "A.TOTALCHARGEPLUSADJ";
        }
        else if (pProperty.equals("totalChargeUndelivered")) {
            return "A.TOTALCHARGEUNDELIVERED";
        }
        else if (pProperty.equals("totalChargePayThisAmnt")) {
            return "A.TOTALCHARGEPAYTHISAMNT";
        }
        else if (pProperty.equals("totalChargeCollections")) {
            return "A.TOTALCHARGECOLLECTIONS";
        }
        else if (pProperty.equals("totalCodPreBilled")) {
            return "A.TOTALCODPREBILLED";
        }
        else if (pProperty.equals("totalCodMinusAdj")) {
            return "A.TOTALCODMINUSADJ";
        }
        else if (pProperty.equals("totalCodPlusAdj")) {
            return "A.TOTALCODPLUSADJ";
        }
        else if (pProperty.equals("totalCodUndelivered")) {
            return "A.TOTALCODUNDELIVERED";
        }
        else if (pProperty.equals("totalCodPayThisAmnt")) {
            return "A.TOTALCODPAYTHISAMNT";
        }
        else if (pProperty.equals("totalCodDelayed")) {
            return "A.TOTALCODDELAYED";
        }
        else if (pProperty.equals("totalCashCollected")) {
            return "A.TOTALCASHCOLLECTED";
        }
        else if (pProperty.equals("voucherAmount")) {
            return "A.VOUCHERAMOUNT";
        }
        else if (pProperty.equals("overageAmount")) {
            return "A.OVERAGEAMOUNT";
        }
        else if (pProperty.equals("plant")) {
            return "A.PLANT_ID";
        }
        else if (pProperty.equals("routeControlID")) {
            return "A.ROUTECONTROL_ID";
        }
        else if (pProperty.equals("route_id")) {
            return "A.ROUTE_ID";
        }
        else if (pProperty.equals("startmileage")) {
            return "A.STARTMILEAGE";
        }
        else if (pProperty.equals("endmileage")) {
            return "A.ENDMILEAGE";
        }
        else if (pProperty.equals("straightevenreturnstatus")) {
            return "A.STRAIGHTEVENRETURNSTATUS";
        }
        else if (pProperty.equals("pocketpcstatus")) {
            return "A.POCKETPCSTATUS";
        }
        else if (pProperty.equals("routesettlementprinted")) {
            return "A.ROUTESETTLEMENTPRINTED";
        }
        else if (pProperty.equals("activestockcompleted")) {
            return "A.ACTIVESTOCKCOMPLETED";
        }
        else if (pProperty.equals("bulkputuproutecompleted")) {
            return "A.BULKPUTUPROUTECOMPLETED";
        }
        else if (pProperty.equals("OPTIMIZINGSTATUS")) {
            return "A.OPTIMIZINGSTATUS";
        }
        else if (pProperty.equals("exportdate")) {
            return "A.EXPORTDATE";
        }
        else if (pProperty.equals("DELIVERYSCHEMECODE")) {
            return "DS.CODE";
        }
        else if (pProperty.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        else if (pProperty.equals("truckReloadCalculated")) {
            return "A.TRUCKRELOADCALCULATED";
        }
        else if (pProperty.equals("sortingStatus")) {
            return "A.SORTINGSTATUS";
        }
        else if (pProperty.equals("ROUTEMANAGER_NUMBER")) {
            return "MNG.EMPLOYEENUMBER";
        }
        else if (pProperty.equals("ROUTEMANAGER_NAME")) {
            return "MNG.NAME";
        }
        else if (pProperty.equals("RELIEFDRIVER")) {
            return "A.RELIEFDRIVER";
        }
        else if ("bdeScNoStops".equals(pProperty)) {
            return " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") ";
        }
        else if ("bdeScStopsInProgress".equals(pProperty)) {
            // Same stop set as "bdeScNoStops", further limited to stops where a soil count or
            // inscan has started. Keep the filters of the two subqueries identical or the
            // percentage below stops matching them.
            return "(select count(*) from stop st "
                + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                + "and (st.SoilCountStartDate is not null "
                + "or st.InscanStartDate is not null) "
                + ") ";
        }
        else if ("bdeScPercentage".equals(pProperty)) {
            // Percentage of counted stops already in progress. The case branch returns 0 when
            // there are no counted stops, which avoids division by zero. Example: 3 started out of
            // 8 counted gives 100 * 3 / 8 = 37.5; the result is not rounded here.
            return " ( case when "
                + " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") "
                + " = 0 then 0 "
                + " else "
                + "( "
                + " 100 * "
                + "(select count(*) from stop st "
                + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                + "and (st.SoilCountStartDate is not null "
                + "or st.InscanStartDate is not null) "
                + ") "
                + " / "
                + " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") "
                + " ) "
                + " end) ";
        }
        else if (pProperty.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        }
        else if ("district".equals(pProperty)) {
            return "DI.CODE";
        }
        else if (pProperty.equals("DEPOTID")) {
            // The trailing space is part of the returned text, so callers that append to it get a
            // separator for free.
            return "route.depot_id ";
        }
        else if (pProperty.equals("BTSC_DRIVINGDATE")) {
            return "rc.drivingdate";
        }
        else if (pProperty.equals("BTSC_ROUTENUMBER")) {
            return "r.routenumber";
        }
        else if (pProperty.equals("BTSC_ROUTEDESCRIPTION")) {
            return "r.description";
        }
        else if (pProperty.equals("BTSC_PACKINGSTATUS")) {
            return "rc.packingstatus";
        }
        else if (pProperty.equals("BTSC_ORIGINALDRIVINGDATE")) {
            return "rc.originaldrivingdate";
        }
        else if (pProperty.equals("BTSC_PACKINGDEADLINE")) {
            return "rc.packingdeadline";
        }
        else if (pProperty.equals("BTSC_DAYNUMBER")) {
            return "d.daynumber";
        }
        else if (pProperty.equals("BTSC_DAYCODE")) {
            return "dd.code";
        }
        else if (pProperty.equals("BTSC_DAYDESCRIPTION")) {
            return "dd.description";
        }
        else if (pProperty.equals("BTSC_TIMESTAMP")) {
            return "rc.timestamp";
        }
        else if (pProperty.equals("ScrutinyStatus")) {
            return "A.SCRUTINYSTATUS";
        }
        else if (pProperty.equals("PackingNoteGeneration")) {
            return "A.PACKINGNOTEGENERATION";
        }
        else if (pProperty.equals("route.DISTRICT_ID")) {
            return "ROUTE.DISTRICT_ID";
        }
        else if (pProperty.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        }
        else if ("plantDistrictManager".equals(pProperty)) {
            return "E.EMPLOYEE_ID";
        }
        else if ("routeManager".equals(pProperty)) {
            return "RM.EMPLOYEE_ID";
        }
        else if (pProperty.equals("expenseparking")) {
            return "A.expenseparking";
        }
        else if (pProperty.equals("expensetolls")) {
            return "A.expensetolls";
        }
        else if (pProperty.equals("expensefuel")) {
            return "A.expensefuel";
        }
        else if (pProperty.equals("expenserepair")) {
            return "A.expenserepair";
        }
        else if (pProperty.equals("expensefood")) {
            return "A.expensefood";
        }
        else if (pProperty.equals("expenselodging")) {
            return "A.expenselodging";
        }
        else if (pProperty.equals("raandroidversion")) {
            return "A.raandroidversion";
        }
        else if (pProperty.equals("emailstatuscntusagerpt")) {
            return "A.EMAILSTATUSCNTUSAGERPT";
        }
        else if (pProperty.equals("SCHEDULEDSTARTTIME")) {
            return "ROUTE.STARTTIME";
        }
        else if (pProperty.equals("SCHEDULEDENDTIME")) {
            return "ROUTE.ENDTIME";
        }
        else if (pProperty.equals("packingDay")) {
            // The language id is concatenated into the SQL, not bound. It comes from a numeric ID
            // through String.valueOf, so it is always a number. If no DAY_DESC row exists for the
            // language, the subquery yields null.
            return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " +
                languageID + ")";
        }
        else if (pProperty.equals("packingDayDesc")) {
            return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", languageID);
        }
        else if (pProperty.equals("routeCode")) {
            return "ROUTE.ROUTECODE";
        }
        else if (pProperty.equals("RETURNSTATUS")) {
            return "A.RETURNSTATUS";
        }
        else if (pProperty.equals("PLANTID")) {
            return "A.PLANT_ID";
        }
        else if (pProperty.equals("startRADownloadTimestamp")) {
            // Returns the latest download start for the route control, or null when it has never
            // been downloaded.
            return
                " (select max(STARTDOWNLOADTIMESTAMP) " +
                "      from ROUTECONTROLRADOWNLOAD " +
                "     where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";

        }
        else if (pProperty.equals("endRADownloadTimestamp")) {
            // Picks the end timestamp of the download with the latest start. If two downloads
            // share that same latest start, the scalar subquery returns more than one row and the
            // database raises an error.
            return
                " (select ENDDOWNLOADTIMESTAMP        from ROUTECONTROLRADOWNLOAD       where ROUTECONTROL_ID = A.ROUTECONTROL_ID         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)                                         from ROUTECONTROLRADOWNLOAD                                        where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";

        }
        else if (pProperty.equals("attemptsRADownload")) {
            // The group by makes this return no row, and so null rather than 0, when there are no
            // downloads.
            return
                " (select count(ROUTECONTROLRADOWNLOAD_ID) " +
                "       from ROUTECONTROLRADOWNLOAD " +
                "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID " +
                "      group by ROUTECONTROL_ID) ";

        }
        else if (pProperty.equals("routeFinalizationStatus")){
            // Expects at most one ROUTECONTROLEXTRAINFO row per route control; more than one makes
            // this scalar subquery fail.
            return
                " (select RCEI2.FINALIZATIONSTATUS " +
                "       from ROUTECONTROLEXTRAINFO RCEI2 " +
                "      where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
        }
        else if (pProperty.equals("startFinalizationTimestamp")){
            return getRecentStartFinalizationTimestamp("A");
        }
        else if (pProperty.equals("endFinalizationTimestamp")){
            return getRecentEndFinalizationTimestamp("A");
        }
        else {
            // Any key not listed above is rejected. Adding a property therefore needs a branch
            // here before it can be sorted or filtered on.
            throw new IllegalArgumentException("Wrong property : " + pProperty);
        }
    }

    /**
     * Same as the three-argument form with completed route controls included.
     */
    @Override
    public RouteControl getRouteControlForRouteAndDate(long pRouteID, Date pDeliveryDate) throws ServerArchipelException {
        return this.getRouteControlForRouteAndDate(pRouteID, pDeliveryDate, false);
    }

    /**
     * Forwards to the five-argument overload with both extra flags set to false.
     */
    @Override
    public RouteControl getRouteControlForRouteAndDate(long pRouteID, Date pDeliveryDate,
                                                       boolean pExludeCompletedRouteControl) throws
    ServerArchipelException {
        return this.getRouteControlForRouteAndDate(pRouteID, pDeliveryDate, pExludeCompletedRouteControl,
                                                   false, false);
    }



    /**
     * Loads the routecontrol for the given route and date. If not found,
     * then null is returned.
     */
    @Override
    @SuppressWarnings("null")
    public RouteControl getRouteControlForRouteAndDate(
            final long routeID, 
            final Date deliveryDate,
            boolean excludeCompletedRouteControl,
            boolean excludeInvoicedRouteControl,
            boolean loadRouteControlRADownload) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The CTE keeps, for each route control, only the download rows with the latest
            // STARTDOWNLOADTIMESTAMP. If two rows share that maximum, the left join yields more
            // than one row, and only the first is read below.
            String sqlStatement = loadRouteControlRADownload?
                    "with RCRAD_MAX as\r\n" + 
                    " (select RCRAD.ROUTECONTROL_ID,\r\n" + 
                    "         RCRAD.STARTDOWNLOADTIMESTAMP,\r\n" + 
                    "         RCRAD.ENDDOWNLOADTIMESTAMP\r\n" + 
                    "    from ROUTECONTROLRADOWNLOAD RCRAD\r\n" + 
                    "   where RCRAD.STARTDOWNLOADTIMESTAMP =\r\n" + 
                    "         (select max(STARTDOWNLOADTIMESTAMP)\r\n" + 
                    "            from ROUTECONTROLRADOWNLOAD\r\n" + 
                    "           where ROUTECONTROL_ID = RCRAD.ROUTECONTROL_ID))" : "";
            // The column order of this select must match the read order of the rs.get calls below
            // exactly. Adding, removing or reordering a column means moving every read that
            // follows it.
            sqlStatement += "select " +
                           "RC.ROUTECONTROL_ID, " +
                           " RC.ROUTE_ID, " +
                           " RC.ROUTELISTPRINTED, " +
                           " RC.SOILTICKETSPRINTED, " +
                           " RC.INVOICESGENERATED, " +
                           " RC.SOILCOUNTSTATUS, " +
                           " RC.SETTLEMENTSTATUS, " +
                           " RC.PACKINGSTATUS, " +
                           " RC.ORIGINALDRIVINGDATE, " +
                           " RC.DRIVINGDATE, " +
                           " RC.PACKINGDAY_ID, "+
                           " RC.OVERAGEAMOUNT, " +
                           " RC.VOUCHERAMOUNT, " +
                           " RC.TOTALCASHCOLLECTED, " +
                           " RC.TOTALCODDELAYED, " +
                           " RC.TOTALCODPAYTHISAMNT, " +
                           " RC.TOTALCODUNDELIVERED, " +
                           "RC.TOTALCODPLUSADJ, " +
                           " RC.TOTALCODMINUSADJ, " +
                           " RC.TOTALCODPREBILLED, " +
                           " RC.TOTALCHARGECOLLECTIONS, " +
                           " RC.TOTALCHARGEPAYTHISAMNT, "+
                               "RC.TOTALCHARGEUNDELIVERED, " +
                               " RC.TOTALCHARGEPLUSADJ, " +
                               " RC.TOTALCHARGEMINUSADJ, " +
                               " RC.TOTALCHARGEPREBILLED, " +
                               " RC.RETURNTIME, "+
                               "RC.RETURNDATE, " +
                               " RC.STARTTIME, " +
                               " RC.LOADINGDOCK, " +
                               " RC.PACKINGDEADLINE, " +
                               " RC.SYSTEMUSER_ID, " +
                               " RC.TIMESTAMP, " +
                               " RC.PLANT_ID, " +
                               " CURRENCY.DECIMALS, " +
                               " CURRENCY.INVOICEAMOUNTDECIMALS, " +
                               " ROUTE.ROUTENUMBER, " +
                               " ROUTE.DESCRIPTION, " +
                               " DEPOT.DEPOT_ID, " +
                               " DEPOT.CODE, " +
                               " DEPOT.DESCRIPTION, " +
                               " RC.STRAIGHTEVENRETURNSTATUS, " +
                               " RC.POCKETPCSTATUS, "	+
                               "(select RI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RI " + 
                               "where RI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) " + 
                               (loadRouteControlRADownload ? ", RCRAD_MAX.STARTDOWNLOADTIMESTAMP, RCRAD_MAX.ENDDOWNLOADTIMESTAMP " : "") + 
                               " from ROUTECONTROL RC " +
                               " join PLANT on RC.PLANT_ID = PLANT.PLANT_ID " +
                               " join COUNTRY on PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
                               " join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID " +
                               " join ROUTE on ROUTE.ROUTE_ID = RC.ROUTE_ID " +
                               " left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID " +
                               (loadRouteControlRADownload ? " left join RCRAD_MAX on RCRAD_MAX.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" : "") + 
                               " where RC.ROUTE_ID = ? " +
                               "   and RC.DRIVINGDATE = ? " +
                               (excludeInvoicedRouteControl ? " and RC.INVOICESGENERATED != 3" : "") +
                               (excludeCompletedRouteControl ? " and RC.SETTLEMENTSTATUS  != 3" : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            // The second placeholder is the last parameter, so idx is not incremented here.
            stmt.setDate(idx,  deliveryDate);
            rs = stmt.executeQuery();
            // When no row matches, the method returns null. Only the first matching row is used.
            if(!rs.next())
                return null;
            idx = 1;
            RouteControl routecontrol = new RouteControl(rs.getLong(idx ++));
            routecontrol.setRoute(new Route(rs.getLong(idx ++)));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx ++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx ++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx ++));
            routecontrol.setSoilcountstatus(rs.getInt(idx ++));
            routecontrol.setSettlementstatus(rs.getInt(idx ++));
            routecontrol.setPackingstatus(rs.getInt(idx ++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx ++));
            routecontrol.setDrivingDate(rs.getDate(idx ++));
            // A null PACKINGDAY_ID falls back to Day(1) so the packing day is never left unset.
            long packingDayID = rs.getLong(idx ++);
            if (!rs.wasNull())
                routecontrol.setPackingDay(new Day(packingDayID));
            else
                routecontrol.setPackingDay(new Day(1L));
            routecontrol.setOverageAmount(rs.getDouble(idx ++));
            routecontrol.setVoucherAmount(rs.getDouble(idx ++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx ++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx ++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx ++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx ++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx ++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx ++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx ++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx ++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx ++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx ++));
            routecontrol.setReturnTime(rs.getTime(idx ++));
            routecontrol.setReturnDate(rs.getDate(idx ++));
            routecontrol.setStartTime(rs.getTime(idx ++));
            routecontrol.setLoadingDock(rs.getString(idx ++));
            routecontrol.setPackingDeadline(rs.getTime(idx ++));
            routecontrol.setSystemUserID(rs.getLong(idx ++));
            routecontrol.setTimestamp(rs.getTimestamp(idx ++));
            Plant plant = new Plant(rs.getLong(idx ++));
            Country country = new Country();
            Currency currency = new Currency();
            currency.setDecimals(rs.getInt(idx++));
            currency.setInvoiceAmountDecimals(rs.getInt(idx++));
            country.setDefaultCurrency(currency);
            plant.setCountry(country);
            routecontrol.setPlant(plant);
            routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
            routecontrol.getRoute().setDescription(rs.getString(idx++));
            long depotID = rs.getLong(idx ++);
            if(!rs.wasNull()) {
               routecontrol.getRoute().setDepot(new Depot(depotID));
               routecontrol.getRoute().getDepot().setCode(rs.getString(idx ++));
               routecontrol.getRoute().getDepot().setDescription(rs.getString(idx ++));
            } else {
                // Keeps the column index in step when DEPOT_ID is null: DEPOT.CODE and
                // DEPOT.DESCRIPTION are skipped so that STRAIGHTEVENRETURNSTATUS is still read
                // from its own position.
                idx += 2;
            }
            
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            // TRUCKLOADSTATUS comes from a scalar subquery, so it is null when no
            // ROUTECONTROLEXTRAINFO row exists; the extra info object is only created when a row
            // was found.
            int truckLoadStatus = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo());
                routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
            }

            // The two timestamps are the last columns and exist only when the CTE was joined. Both
            // are null if the route control has no download rows.
            if (loadRouteControlRADownload) {
                routecontrol.setRouteControlRADownload(new RouteControlRADownload());
                routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(idx++));
                // This is the last column read, so idx is not incremented.
                routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(idx));
            }
            
            return routecontrol;
        }
        catch(SQLException e)
        {
            // If the handler returns instead of throwing, the caller receives null, just as when
            // no row is found.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        } 
    }
    
    /**
     * Loads the route control for the given route number, driving date
     * and plant.
     */
    @Override
    public RouteControl getRouteControlForRouteNumberAndDate(
            final String plantCode,
            final int routeNumber,
            final Date drivingDate) throws ServerArchipelException
    {
        RouteControl routeControl = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = ""; 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The columns of getRouteControlColumnsForSQL() are read by createRouteControlObject,
            // and the columns added here are read afterwards in this exact order. The EMPLOYEE and
            // ROUTECONTROLEXTRAINFO joins supply the E. and RCE. columns used in that shared list.
            sqlStatement = "select " + getRouteControlColumnsForSQL() + ", " +
                            "\t\t\tCURRENCY.DECIMALS, " + 
                            " \t\t\tCURRENCY.INVOICEAMOUNTDECIMALS, " + 
                            " \t\t\tR.DESCRIPTION, " + 
                            " \t\t\tR.DAYSBEFORETOGENERATEGARMDELN, " + 
                            " \t\t\tDEPOT.DEPOT_ID, " + 
                            " \t\t\tDEPOT.CODE, " + 
                            " \t\t\tDEPOT.DESCRIPTION " + 
                            " from ROUTECONTROL RC " + 
                            " join PLANT P on RC.PLANT_ID = P.PLANT_ID " + 
                            " join COUNTRY on P.COUNTRY_ID = COUNTRY.COUNTRY_ID " + 
                            " join CURRENCY on COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID " +
                            " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " +
                            " left outer join DEPOT on DEPOT.DEPOT_ID = R.DEPOT_ID " +
                            " left outer join EMPLOYEE E on R.DRIVER_ID = E.EMPLOYEE_ID and R.PLANT_ID = E.PLANT_ID " +
                            " left outer join ROUTECONTROLEXTRAINFO RCE on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID " +
                            "where P.CODE = ? " +
                            "  and R.ROUTENUMBER = ? " +
                            "  and RC.DRIVINGDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, plantCode);
            stmt.setInt(2, routeNumber);
            stmt.setDate(3, drivingDate);
            rs = stmt.executeQuery();
            if(rs.next())
            {
                int index = 1;
                routeControl = new RouteControl();
                // The returned index points to the first column after the shared list, which is
                // CURRENCY.DECIMALS.
                index = createRouteControlObject(rs, routeControl, index);
                Country country = new Country();
                Currency currency = new Currency();
                currency.setDecimals(rs.getInt(index++));
                currency.setInvoiceAmountDecimals(rs.getInt(index++));
                country.setDefaultCurrency(currency);
                routeControl.getPlant().setCountry(country);
                routeControl.getRoute().setDescription(rs.getString(index++));
                routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++));
                long depotID = rs.getLong(index ++);
                // When DEPOT_ID is null, the depot columns that follow are not read. This is
                // harmless here because they are the last columns.
                if(!rs.wasNull()) 
                {
                     routeControl.getRoute().setDepot(new Depot(depotID));
                     routeControl.getRoute().getDepot().setCode(rs.getString(index ++));
                     routeControl.getRoute().getDepot().setDescription(rs.getString(index));
                }
            }
        }
        catch(Exception e)
        {
            // Any exception is passed to the handler; if the handler returns, the result is null.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return routeControl;
    }    
    
    private static String getRouteControlColumnsForSQL() {
        // The RCE, R and E aliases must be defined by every query that uses this list. The literal
        // "1" is a second packing day column that createRouteControlObject reads.
        return "RC.ROUTECONTROL_ID, " +
                           "RC.ROUTE_ID, " +
                           "RC.ROUTELISTPRINTED, " +
                           "RC.SOILTICKETSPRINTED, " +
                           " RC.INVOICESGENERATED, " +
                           " RC.SOILCOUNTSTATUS, " +
                           " RC.SETTLEMENTSTATUS, " +
                           " RC.PACKINGSTATUS, " +
                           " \t\t\tRC.ORIGINALDRIVINGDATE, " +
                           " RC.DRIVINGDATE, " +
                           "RC.PACKINGDAY_ID, "+
                           "1, "+
                           "RC.OVERAGEAMOUNT, " +
                           "RC.VOUCHERAMOUNT, " +
                           "RC.TOTALCASHCOLLECTED, " +
                           "RC.TOTALCODDELAYED, " +
                           " \t\t\tRC.TOTALCODPAYTHISAMNT, " +
                           "RC.TOTALCODUNDELIVERED, " +
                           "RC.TOTALCODPLUSADJ, " +
                           "RC.TOTALCODMINUSADJ, " +
                           "RC.TOTALCODPREBILLED, " +
                           "RC.TOTALCHARGECOLLECTIONS, " +
                           " \t\t\tRC.TOTALCHARGEPAYTHISAMNT, "+
                               "RC.TOTALCHARGEUNDELIVERED, " +
                               "RC.TOTALCHARGEPLUSADJ, " +
                               "RC.TOTALCHARGEMINUSADJ, " +
                               "RC.TOTALCHARGEPREBILLED, " +
                               " \t\t\tRC.RETURNTIME, "+
                               "RC.RETURNDATE, " +
                               "RC.STARTTIME, " +
                               "RC.LOADINGDOCK, " +
                               "RC.PACKINGDEADLINE, " +
                               "RC.SYSTEMUSER_ID, " +
                               "RC.TIMESTAMP, " +
                               "RC.PLANT_ID, " +
                               " \t\t\tRC.STRAIGHTEVENRETURNSTATUS, " +
                               " RC.POCKETPCSTATUS, " + 
                               "RCE.TAXSTATUS, RCE.FINALIZATIONSTATUS, " +
                               "R.ROUTENUMBER, R.DRIVER_ID, E.MOBILEDEVICE_ID ";
    }
    
    /**
     * Fills the route control from the columns of getRouteControlColumnsForSQL(),
     * starting at the given index, and returns the index of the next column.
     */
    private static int createRouteControlObject(ResultSet rs, RouteControl routeControl, int index) throws SQLException {
        routeControl.setID(rs.getLong(index++));
        routeControl.setRoute(new Route(rs.getLong(index++)));
        routeControl.setRouteListPrinted("Y".equals(rs.getString(index++)));
        routeControl.setSoilTicketPrinted("Y".equals(rs.getString(index++)));
        routeControl.setInvoicesGenStatus(rs.getInt(index++));
        routeControl.setSoilcountstatus(rs.getInt(index++));
        routeControl.setSettlementstatus(rs.getInt(index++));
        routeControl.setPackingstatus(rs.getInt(index++));
        routeControl.setOriginalDrivingDate(rs.getDate(index++));
        routeControl.setDrivingDate(rs.getDate(index++));
        long firstPackingDayID = rs.getLong(index ++);
        if (!rs.wasNull())
            routeControl.setPackingDay(new Day(firstPackingDayID));
        // The literal 1 selected after PACKINGDAY_ID lands here, so when PACKINGDAY_ID is null the
        // packing day is Day(1); when it is present, the literal 1 overrides it, because this
        // second read is never null.
        long secondPackingDayID = rs.getLong(index ++);
        if (!rs.wasNull())
            routeControl.setPackingDay(new Day(secondPackingDayID));
        routeControl.setOverageAmount(rs.getDouble(index++));
        routeControl.setVoucherAmount(rs.getDouble(index++));
        routeControl.setTotalCashCollected(rs.getDouble(index++));
        routeControl.setTotalCodDelayed(rs.getDouble(index++));
        routeControl.setTotalCodPayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalCodUndelivered(rs.getDouble(index++));
        routeControl.setTotalCodPlusAdj(rs.getDouble(index++));
        routeControl.setTotalCodMinusAdj(rs.getDouble(index++));
        routeControl.setTotalCodPreBilled(rs.getDouble(index++));
        routeControl.setTotalChargeCollections(rs.getDouble(index++));
        routeControl.setTotalChargePayThisAmnt(rs.getDouble(index++));
        routeControl.setTotalChargeUndelivered(rs.getDouble(index++));
        routeControl.setTotalChargePlusAdj(rs.getDouble(index++));
        routeControl.setTotalChargeMinusAdj(rs.getDouble(index++));
        routeControl.setTotalChargePreBilled(rs.getDouble(index++));
        // Return time, start time and packing deadline are set only when they are not null, so
        // values already present on the object are kept for null columns.
        Time time = rs.getTime(index++);
        if(!rs.wasNull())
            routeControl.setReturnTime(time);
        routeControl.setReturnDate(rs.getDate(index++));
        time = rs.getTime(index++);
        if (!rs.wasNull())
            routeControl.setStartTime(time);
        routeControl.setLoadingDock(rs.getString(index++));
        Time packingDate = rs.getTime(index++);
        if(!rs.wasNull())
            routeControl.setPackingDeadline(packingDate);
        routeControl.setSystemUserID(rs.getLong(index++));
        routeControl.setTimestamp(rs.getTimestamp(index++));
        Plant plant = new Plant(rs.getLong(index++));
        routeControl.setPlant(plant);
        routeControl.setStraightEvenReturnStatus(rs.getInt(index++));
        routeControl.setPocketPCStatus(rs.getInt(index++));

        // The extra info is keyed by the route control ID that was read first.
        RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControl.getID());
        routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
        routeControlExtraInfo.setFinalizationStatus(rs.getInt(index++));
        routeControl.setRouteControlExtraInfo(routeControlExtraInfo);
        
        routeControl.getRoute().setRouteNumber(rs.getInt(index++));
        // A null DRIVER_ID or MOBILEDEVICE_ID is read as 0 by getLong, so a driver and a device
        // object are always created, possibly with ID 0.
        routeControl.getRoute().setDriver(new Employee(rs.getLong(index++)));
        routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(index++)));
        
        return index;
    }
    
    @Override
    public void lockRouteControl(long routeControlID) throws ServerArchipelException
    {
        // An empty suffix leaves "for update" with the database's default wait behaviour.
        lockRouteControl(routeControlID, "");
    }
    
    @Override
    public void lockRouteControl(long routeControlID, String waitForLock) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Row locks taken by "for update" last until the surrounding transaction ends, so the
            // lock is held after this method returns. The result set itself is not needed.
            String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL " +
            					"where ROUTECONTROL_ID = ? for update " + waitForLock;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.executeQuery();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Checks whether the route control has a packing note, other than the given one,
     * in the status selected by the flags.
     */
    @Override
    public boolean hasRouteControlPackingNotes(long routeControlID, long packingNoteID, boolean isDeliveryNote, boolean isPackingNote, long internalBUId) 
                    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        String sqlStatement = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try 
        {
            sqlStatement = "select distinct P.PACKINGNOTE_ID from PACKINGNOTE P, ROUTECONTROL R, STATUS S ";
            if(isDeliveryNote)
            {
                // Delivery notes are checked against status code 30 and take precedence over
                // isPackingNote when both flags are set. With neither flag set, codes 10 and 20
                // are checked.
                sqlStatement += "where S.STATUSTYPE = 'PN' and S.CODE ='30' and ";
            }
            else if(isPackingNote)
            {
                sqlStatement += "where S.STATUSTYPE = 'PN' and S.CODE ='10' and ";    
            }
            else
            {
                sqlStatement += "where S.STATUSTYPE = 'PN' and (S.CODE = '10' or S.CODE = '20') and ";
            }
            sqlStatement += "P.STATUS_ID = S.STATUS_ID " +
                              "and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID and ";                       
            // The business unit filter and its second parameter are added only for IDs greater
            // than 0, so 0 or a negative value means no filter.
            sqlStatement += "R.ROUTECONTROL_ID = ? " + (internalBUId > 0 ? " and P.INTERNALPROCESSINGBU_ID = ? " : ""); 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            if(internalBUId > 0){
            	stmt.setLong(2, internalBUId);
            }
            rs = stmt.executeQuery();
            while(rs.next())
            {
                long packnoteID = rs.getLong(1);
                // The given packing note is excluded, so the result says whether any other note in
                // these statuses exists. Pass an ID that matches no note to count all of them.
                if(packnoteID != packingNoteID)
                {
                    return true;
                }
            }
            return false;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On a handled error the method reports that no packing notes were found.
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException
    {
        // Delegates with false as the second argument.
        this.updateStatusOfRouteControlAfterProcessingNote(pn, false);
    }


	@Override
	public void updateStatusOfRouteControlAfterProcessingNote(final PackingNote pn, final boolean throwRCLockedException) throws ServerArchipelException {
		if (pn.getRouteControl() != null) {
			int updatePackingStatusSS = systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS");
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

			RouteControl rc = pn.getRouteControl();
			// If "UPDATEPACKINGSTATUS" SS = "0", set new Packing Status of
			// RouteControl to "Processed"
			// if "UPDATEPACKINGSTATUS" SS = "1" AND Invoices have been
			// generated (InvoicesGeneratedSatus > 1), set new Packing
			// Status of RouteControl to "Processed"
			// if "UPDATEPACKINGSTATUS" SS = "1" AND Invoices are not
			// generated (InvoicesGeneratedSatus <= 1), set new Packing
			// Status of RouteControl to "In Progress"
			long rcInvoicesGenStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "INVOICESGENERATED", rc.getID());
			int newRcPackingStatus = -1;
			// Status 3 is set only when no other note on the route control, excluding this one, is
			// still in the state the first flag selects; otherwise the value stays -1 and no
			// update runs.
			if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, -1)) {
				newRcPackingStatus = 3;
			}

			// Status 4 overrides the 3 chosen above; it needs invoices past state 1, the setting
			// at 0, or AMM with invoice state 3, and no other open notes on this route control
			// besides this one.
			if ((rcInvoicesGenStatus > 1 || updatePackingStatusSS == 0 || (isAMM && rcInvoicesGenStatus == 3)) && !hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, -1)) {
				newRcPackingStatus = 4;
			}

			try {
				// The NOWAIT lock fails at once if another process holds the row, so the status
				// update is skipped rather than left waiting; the failure lands in the catch
				// below.
				lockAndGetUpdateInfo(rc, "NOWAIT");
				if (newRcPackingStatus > 0) {
					updateRouteControlPackingStatus(rc.getID(), newRcPackingStatus);
				}
			} catch (final Exception ex) {
				// Check if exception is thrown caused by multiple processing of RC records
				if (throwRCLockedException) {

					final DTORouteDeliveryDateInfo dtoInfo = getRouteInfoForRouteControl(pn.getRouteControl().getID());

					// If no route info is found the message is empty, but the exception is still
					// thrown with the original cause text.
					final String msgErr = dtoInfo != null ? "RouteControl for Route number " + dtoInfo.getRouteNumber() + " on Driving date " + ABSDateUtils.formatSimpleDate(dtoInfo.getDeliveryDate())
							+ " is used by another process. \n Packing Note can not be processed." : "";

					throw new ServerArchipelException(msgErr, ex.getMessage());
				}

				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// This runs even when the lock or update above failed, so the internal BU status can
			// move while the main status does not.
			updateInternalBUPackingStatusAfterProcessingNote(pn);
		}
	}

	/**
	 * Update the Packing Status of the RouteControl record for the internal processing Business Unit after processing of Packing Note.
	 */
	private void updateInternalBUPackingStatusAfterProcessingNote(final PackingNote pn) throws ServerArchipelException {
		// if module InternalCalc enabled for plant, update the status
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			if (pn.getInternalProcessingBU() != null) {
				// -1 means no change; only 3 or 4 lead to an update.
				int internalPackingStatus = -1;

				// set new Packing Status of RouteControl to "Processed"
				if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false, pn.getInternalProcessingBU().getID())) {
					// Processed is checked first here, the opposite order from the main status, so
					// 4 wins without 3 being set first.
					internalPackingStatus = 4;
				}
				else if (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false, pn.getInternalProcessingBU().getID())) {
					internalPackingStatus = 3;
				}

				if (internalPackingStatus > 0) {
					updateRouteControlPackingStatusCodeForInternalBU(pn.getRouteControl().getID(), internalPackingStatus, pn.getInternalProcessingBU().getID());
				}
			}
		}
	}

	@Override
	public void updateRouteControlAfterCancelInvoice(final RouteControl routeControl) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		try {
			// The POCKETPCSTATUS placeholder is added only when the status is 3; the bind below
			// must use the same condition or every later index shifts by one.
			sqlStatement = "update ROUTECONTROL set " + " ROUTELISTPRINTED =  ?," + " SOILTICKETSPRINTED = ?," + " SOILCOUNTSTATUS = ?," + " INVOICESGENERATED = ?, "
					+ (routeControl.getPocketPCStatus() == 3 ? " POCKETPCSTATUS = ?," : "") + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "N");
			stmt.setString(idx++, "N");
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 1);
			if (routeControl.getPocketPCStatus() == 3) {
				stmt.setInt(idx++, 0);
			}
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			// The ID is the last placeholder, so its index depends on whether the optional
			// POCKETPCSTATUS bind ran.
			stmt.setLong(idx, routeControl.getID());
			stmt.execute();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateRouteControlPackingStatus(final long routeControlID, final int packingStatus) throws ServerArchipelException {
		// The trailing argument is passed through to updateColumn unchanged.
		updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, Integer.valueOf(packingStatus), 2);
	}

	@Override
	public ArrayList getOutstandingRecords(final long customerID, final long plantID, final long buID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList records = new ArrayList();

		try {

			// Status IDs are looked up by code and session locale, so the SQL compares against
			// IDs, not the codes 10 and 20.
			final long statusPNNew = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
			final long statusPNInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
			sqlStatement =
					"SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE" + " FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN" + " WHERE STOP.CUSTOMER_LINK_ID = ?"
							+ " AND STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID" + " AND ROUTECONTROL.PACKINGSTATUS <> ?" + " AND PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID"
							+ " AND PN.STATUS_ID in (?, ?)" + // New or In Progress
							" AND PN.PROCESSBUSINESSUNIT_ID = ?" + " AND ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID" + " AND ROUTE.PLANT_ID = ? ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Route controls already at packing status 4 are left out.
			stmt.setInt(2, 4);
			stmt.setLong(3, statusPNNew);
			stmt.setLong(4, statusPNInProgress);
			stmt.setLong(5, buID);
			stmt.setLong(6, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				records.add(rc);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure the caller gets the rows read so far, possibly none, instead of an
			// exception, unless handle rethrows.
			return records;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return records;
	}

	/**
	 * Get a list of all the RouteControl records of a specified customer where the PN has the invoice BU indicated as a parameter and PackingNoteStatus of 10,20,30
	 * 
	 * @param customerID
	 * @param buID
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@Override
	public ArrayList getOutstandingNotInvoicedRecords(final long customerID, final long buID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList records = new ArrayList();

		try {

			final long statusPNNew = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
			final long statusPNInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
			final long statusPNProcessed = appServerCache.getStatusID("PN", "30", this.getSession().getLocale());

			// Only route controls with packing status above 0 are returned, and only if one of
			// their notes with at least one line has no invoice header (null or 0) for the given
			// invoice BU and customer.
			sqlStatement = "SELECT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE, ROUTE.DESCRIPTION" + " FROM ROUTE, ROUTECONTROL"
					+ " WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND ROUTECONTROL.PACKINGSTATUS > 0" + " AND ROUTECONTROL.ROUTECONTROL_ID in ("
					+ "select PACKINGNOTE.ROUTECONTROL_ID" + " FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE"
					+ " WHERE INVOICEBUSINESSUNIT_ID = ?" + " and nvl(INVOICEHEADER_ID, 0) = 0" + " AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID"
					+ " AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID" + " AND  DEPARTMENT.CUSTOMER_ID = ?" + " and PACKINGNOTE.STATUS_ID in (?, ?, ?)" + // processed, New or
					// In Progress
					" AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "
					+ "  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				records.add(rc);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return records;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return records;
	}

	/**
	 * Counts the notes of a route control for each status code 10, 20, 30 and 40; codes with no
	 * notes keep a count of 0. An internal BU ID of 0 or less drops the internal BU filter.
	 */
	private DTORouteControlPackingStatus loadRouteControlPackingNoteStatus(final long routeControlID, final long internalBusinessUnitID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int countStatusNew = 0;
		int countStatusInProgress = 0;
		int countStatusProcessed = 0;
		int countStatusCancelled = 0;

		// The DTO carries -1 as its ID; only its counters are filled here.
		final DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(-1L);

		try {
			final String sqlStatement = "select S.CODE, count(P.PACKINGNOTE_ID)\n" + "  from PACKINGNOTE P, ROUTECONTROL R, STATUS S\n" + " where P.STATUS_ID = S.STATUS_ID\n"
					+ "   and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID\n" + "   and R.ROUTECONTROL_ID = ?\n" + "   and S.CODE in (?, ?, ?, ?)\n"
					+ ((internalBusinessUnitID > 0) ? " and P.INTERNALPROCESSINGBU_ID = ? " : "") + " group by S.CODE";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");
			if (internalBusinessUnitID > 0) {
				stmt.setLong(idx, internalBusinessUnitID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The index is reset for each row: column 1 is the status code, column 2 the
				// count.
				idx = 1;
				switch (rs.getString(idx++)) {
				case "10":
					countStatusNew = rs.getInt(idx);
					break;
				case "20":
					countStatusInProgress = rs.getInt(idx);
					break;
				case "30":
					countStatusProcessed = rs.getInt(idx);
					break;
				// The query only returns codes 10 to 40, so the default case can only be code 40.
				default:
					countStatusCancelled = rs.getInt(idx);
				}
			}
			dtoRouteControlPackingStatus.updateCounters(countStatusNew, countStatusInProgress, countStatusProcessed, countStatusCancelled);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dtoRouteControlPackingStatus;
	}

	@Override
	public boolean canInvoiceForBU(final long routeControlID, final long buID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? and INVOICEBUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				return true; // already has invoices for the same BU so ok.
			}
			// The first statement is closed by hand because the variables are reused; the finally
			// block only closes the last pair.
			rs.close();
			stmt.close();

			// Check if there is no invoice for any BU
			sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) == 0; // no invoices generated
			// at all so ok.
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception that handle did not rethrow.
		return false;
	}

	@Override
	public boolean isRouteControlNotImportedFromPocketPC(final long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			// True when the status is 1 or 3, or when it is 0 and the driver has a PDA number or a
			// mobile device; the status values are joined into the SQL as literals.
			stmt = con.prepareStatement(
					"select count(rc.routecontrol_id) \tfrom routecontrol rc \twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and \t\t\t\t  rc.pocketpcstatus = 0) or \t\t\t\trc.pocketpcstatus = "
							+ "1" + " or       rc.pocketpcstatus = " + "3" + ") and \t\t\t\trc.routecontrol_id = ?");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			// count is 0 or 1 since it is filtered on one route control ID, so a value of 1 means
			// the conditions hold.
			result = (rs.getInt(1) == 1);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

	@Override
	public List<RouteControl> getRouteControlforPDA(final long employeeNr, final long plantID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null if the query fails and handle does not rethrow, so callers can get null
		// instead of an empty list.
		List<RouteControl> routeControls = null;
		final boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		try {
			stmt = con.prepareStatement(
					"select RC.ROUTECONTROL_ID," + "       E.NAME," + "       T.DESCRIPTION," + "       RC.ROUTE_ID," + "       RCI.PAYMENTCOLLECTIONCONFIRM " + " from ROUTECONTROL RC "
							+ " left outer join TRUCK T " + "   on RC.TRUCKCODE = T.CODE " + "  and T.PLANT_ID = ? " + " left outer join ROUTEEXTRAINFO RCI " + "   on RC.ROUTE_ID = RCI.ROUTE_ID, EMPLOYEE E"
							+ " where RC.DRIVERNUMBER = ? " + "  and RC.POCKETPCSTATUS = ? " + "  and E.EMPLOYEENUMBER = RC.DRIVERNUMBER " + "  and E.PLANT_ID = ? " + "  and RC.PLANT_ID = ?" + "\n"
							+
							(settlementActive ? "   and RC.SETTLEMENTSTATUS = ?" + "\n" : "\n") + " order by RC.DRIVINGDATE");
			// The plant ID is bound three times: for the truck join, the employee and the route
			// control.
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			// Only route controls with PocketPC status 3 are listed.
			stmt.setLong(3, 3L);
			stmt.setLong(4, plantID);
			stmt.setLong(5, plantID);
			if (settlementActive) {
				stmt.setLong(6, 1);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are read.
			routeControls = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				// The driver name and truck description come from this query, but only if loadInfo
				// set a driver or truck object.
				if (rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if (rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}
				// The route ID is read from the route control; if there is no extra info row the
				// confirm column is SQL NULL and getInt gives 0.
				RouteExtraInfo rei = new RouteExtraInfo(rs.getLong(4));
				rei.setPaymentCollectionConfirm(rs.getInt(5));
				rc.setRouteExtraInfo(rei);
				routeControls.add(rc);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public void updateMarkTransfer(final long routeControlID, final int option, final boolean packingNoteObligated, final boolean hasOnlyPickStops) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		final boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		try {
			// Option 1 marks ready for transfer, 2 resets status 3 to 0, and any other value moves
			// status 1 to 3.
			if (option == 1) {
				if (hasBDE()) {
					// The BDE update runs before the main statement and is not undone if that
					// statement fails.
					updateMarkTransferForBDE(routeControlID);
				}
				sqlStatement = getMarkReadyForTransferQuery(packingNoteObligated, hasOnlyPickStops, combinedRouteLogistics);
			} else if (option == 2) {
				// reset the PocketPC status from 3 back to 0
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0," + "  SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";
			} else {
				// move the PocketPC status from 1 to 3
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3," + "  SYSTEMUSER_ID = ?," + " TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1";
			}
			stmt = con.prepareStatement(sqlStatement);
			// All three statements start with the same three placeholders: user, timestamp, route
			// control ID.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, routeControlID);
			// the ready-for-transfer query binds the route control a second time with combined route logistics
			if (option == 1 && combinedRouteLogistics) {
				stmt.setLong(index, routeControlID);
			}
			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateMarkReadyForTransfer(final long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only rows still at PocketPC status 0 move to 3, so a repeated call or a row in
			// another state updates nothing.
			sqlStatement = "UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3\r\n" + "      \t\t , RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\r\n"
					+ "      \t\t WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}


    /**
     * Builds the UPDATE that sets POCKETPCSTATUS to 3 for route controls still at POCKETPCSTATUS
     * 0. Bind order is user id, timestamp, then the route control id; the combined form takes the
     * same route control id a second time as MAINROUTECONTROL_ID.
     */
    private static String getMarkReadyForTransferQuery(boolean packingNoteObligated, boolean hasOnlyPickStops, boolean combinedRouteLogistics) {
        // The PACKINGSTATUS >= 2 condition is added only when a packing note is obligated and the
        // route has more than pick stops. When it is empty, status 0 alone decides.
        String packigStatusCheck = !hasOnlyPickStops && packingNoteObligated ? "and PACKINGSTATUS >= 2 " : "";
        return  "UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3, " +
                " RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ? " +
                (combinedRouteLogistics ?
                                    " where (RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" +
                                    "    or (RC.ROUTECONTROL_ID in\r\n" +
                                    "       (select RCEI.ROUTECONTROL_ID\r\n" +
                                    "           from ROUTECONTROLEXTRAINFO RCEI\r\n" +
                                    "          where RCEI.MAINROUTECONTROL_ID = ?) and\r\n" +
                                    "       RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" :
                                    " WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck);
    }

    @Override
    public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtRC = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtSDL = null;
        PreparedStatement stmtPLPC = null;

        ResultSet rsRC = null;
        ResultSet rs = null;
        ResultSet rsSDL = null;
        ResultSet rsPLPC = null;
        try {

            // A setting of 0 turns off every deletion below, but the queries still run.
            int deleteNotVisitedStops =
                systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
            long sizeStarID = -1;
            // When the "*" size definition cannot be looked up, -1 marks it as absent. The SDL
            // query then drops the wildcard size branch and binds one parameter less.
            try {
                sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            } catch (Exception e1) {
                sizeStarID = -1;
            }
            Date drivingDate = null;
            String sqlStatementRC =
                "SELECT  DRIVINGDATE  FROM ROUTECONTROL " +
                " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " +
                "and PACKINGSTATUS >=2 ";
            stmtRC = con.prepareStatement(sqlStatementRC);
            stmtRC.setLong(1, routeControlID);
            rsRC = stmtRC.executeQuery();
            // No row means the route control is not in the required state, and the drivingDate
            // null check skips all work.
            if (rsRC.next()) {
                drivingDate = rsRC.getDate(1);
            }
            if (drivingDate != null) {
                // stops of this route control without packing note, even return or invoice
                String sqlStatement = " select stop_id from stop s " +
                                      " where s.routestop_id is not null and s.status not in ( 1, 3) " +
                                      " and s.routecontrol_id = ? and \n" +
                                      " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n" +
                                      " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id )" +
                                      " and not exists (select ih.stop_id\n" +
                                      " from invoiceheader ih\n" +
                                      " where ih.stop_id = s.stop_id)";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);
                stmt.setLong(2, routeControlID);
                rs = stmt.executeQuery();
                String sqlStatementPLPC =
                    "select plpc.productlistpercustomer_id  from  \n                 " +
                    "productlistpercustomer plpc, stop s  where \n                 " +
                    "s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n                 " +
                    " plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n                 " +
                    " plpc.dateactive <= ? and plpc.dateinactive > ?   ";
                stmtPLPC = con.prepareStatement(sqlStatementPLPC);
                // delete only if there is no product which use Straight exchange
                String sqlStatementSDL =
                    "select sdl.standarddeliveryline_id  from " +
                    "    productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
                    "    standarddeliveryline sdl, stop s  where \n" +
                    "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
                    "    plpc.dateactive <= ? and plpc.dateinactive > ? and " +
                    "    plpc.soilcountmethod <> 0  and " +
                    " plpc.product_id = plpd.product_id and \n" +
                    "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n" +
                    ((sizeStarID != -1) ?
                     " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
                     "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n") +
                    "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
                    "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
                    "    sdl.dateactive <= ? and sdl.dateinactive > ? ";
                stmtSDL = con.prepareStatement(sqlStatementSDL);

                // For each candidate stop, the first check is whether the customer has any delayed
                // even exchange product active on the driving date. With none, the stop is deleted
                // outright when the setting allows, and the SDL check is skipped.
                while (rs.next()) {
                    long stopid = rs.getLong(1);
                    stmtPLPC.setLong(1, stopid);
                    stmtPLPC.setDate(2, drivingDate);
                    stmtPLPC.setDate(3, drivingDate);
                    // The previous iteration's result set is closed before the statement is
                    // reused, so only one cursor per statement stays open.
                    if (rsPLPC != null) {
                        rsPLPC.close();
                    }
                    rsPLPC = stmtPLPC.executeQuery();
                    if (!rsPLPC.next() && deleteNotVisitedStops != 0) {
                        deleteStop(stopid);
                        continue;
                    }
                    // Bind positions shift with sizeStarID. Example: with the wildcard present the
                    // SDL dates land at 2, 3, 5, 6; without it at 2, 3, 4, 5.
                    int idx = 1;
                    stmtSDL.setLong(idx++, stopid);
                    stmtSDL.setDate(idx++, drivingDate);
                    stmtSDL.setDate(idx++, drivingDate);
                    if (sizeStarID != -1)
                        stmtSDL.setLong(idx++, sizeStarID);
                    stmtSDL.setDate(idx++, drivingDate);
                    stmtSDL.setDate(idx++, drivingDate);
                    if (rsSDL != null) {
                        rsSDL.close();
                    }
                    rsSDL = stmtSDL.executeQuery();
                    // plpcValid is never reset inside the loop. Once any line has a temporary stop
                    // on the driving date, no later line can keep the stop. The loop ends at the
                    // first line that does keep it.
                    boolean plpcValid = true;
                    boolean deleteStop = true;
                    while (rsSDL.next() && deleteStop) {
                        StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
                        // Temporary delivery stops are loaded per line, so the year-week, week and
                        // date checks see that line's own exceptions.
                        sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
                        if (sdl.hasYearWeekStop(drivingDate) ||
                            sdl.hasWeekStop(drivingDate) ||
                            sdl.hasDateStop(drivingDate)) {
                            plpcValid = false;
                        }
                        if (plpcValid) {
                            // there is one product line which is active and without straight exe
                            deleteStop = false;
                        }
                    }
                    // A stop is deleted when no standard delivery line qualifies, including when
                    // the SDL query returns no rows at all.
                    if (deleteStop && deleteNotVisitedStops != 0) {
                        deleteStop(stopid);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rsSDL, stmtSDL);
            DbUtils.close(rsPLPC, stmtPLPC);
            DbUtils.close(rs, stmt);
            DbUtils.close(rsRC, stmtRC);
        }
    }

    /**
     * Exceptions from the removal go to the server exception handler, not straight to the caller,
     * so a failure on one stop depends on that handler for whether the loop in
     * updateMarkTransferForBDE continues.
     */
    public void deleteStop(long stopId) throws ServerArchipelException {
        try {
            pdStop.remove(stopId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    @Override
    public ArrayList getNotCompletePackingRouteControls(long routeID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            String sqlStmt =
                "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and rc.packingstatus <> 4 ";
            stmt = con.prepareStatement(sqlStmt);
            RouteControl rc = null;
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        try {
            String sqlStmt =
                "select rc.routecontrol_id \n" +
                " from routecontrol rc, route r \n" +
                " where rc.route_id = r.route_id \n" +
                "       and rc.drivingdate >= ? \n" +
                "       and r.route_id = ? \n" +
                " order by rc.drivingdate asc ";
            stmt = con.prepareStatement(sqlStmt);
            stmt.setDate(1, minDrivingDate);
            stmt.setLong(2, routeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rc;
    }

    @Override
    public void updateExportDate(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            // EXPORTDATE takes today's date while TIMESTAMP takes the full current time. Both come
            // from separate clock reads.
            sqlStatement =
                "UPDATE ROUTECONTROL " + "SET EXPORTDATE = ?, " +
                " SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Counts stops with status 0, 3 or 4. A stop with no route stop is counted; otherwise its
     * route stop type must not be 1. Stays 0 if the query fails.
     */
    public int getNumberOfStops(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        int result = 0;
        try {
            sqlStatement =
                "select count(*) from stop st " +
                "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where " +
                "st.RouteControl_ID = ? " +
                // filter stops included
                "and st.status in (0, 3, 4) " +
                "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Same stop set as getNumberOfStops, narrowed to stops where soil count or inscan has started.
     */
    public int getStopsInProgress(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;
        try {


            sqlStatement =
                "(select count(*) " + "from stop st " + "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
                "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " + ") ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();

            result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Integer percentage of started stops among counted stops, rounded down. Example: 7 of 9 gives
     * 700 / 9 = 77. Zero stops gives 0 rather than a division by zero.
     */
    public int getPercentage(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int nos = 0;
        int sip = 0;
        int result = 0;

        try {
            sqlStatement =
                "select count(*)" +
                "from stop st " +
                "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? " +
                // filter stops included
                "and st.status in (0, 3, 4) " +
                "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            nos = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Each count runs in its own try, so a failed first count leaves nos at 0 and the result
        // becomes 0.
        try {
            sqlStatement =
                "(select count(*) " + "from stop st " + "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
                "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " + ") ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            sip = rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        if (nos == 0) {
            result = 0;
        } else {
            result = (100 * sip) / nos;
        }

        return result;
    }

    @Override
    public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlString =
                " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,   STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME  FROM V_STOCKROOMPERROUTE  ";

            if (!routeControlIds.isEmpty()) {
                sqlString =
                    sqlString + " WHERE " + prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
            }

            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            int idx = 0;
            // The fetch size is only an initial capacity hint for the list; it does not limit the
            // rows.
            al = new ArrayList(rs.getFetchSize());
            VStockRoomPerRoute vStockRoomPerRoute = null;
            while (rs.next()) {
                idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                long idStockRoom = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }
                long idStockRoomLocation = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
                }
                // The stock room columns are read only when STOCKROOM_ID is not null. Otherwise
                // the three columns are skipped so the index stays aligned with the select list.
                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                    vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }

                al.add(vStockRoomPerRoute);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void updateRouteControlSortingStatus(ArrayList routes, int action) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        if (routes == null || routes.isEmpty()) {
            return;
        }
        Iterator it = routes.iterator();
        // The ids come from Long values, so only digits and separators enter the IN list. The
        // trailing ", " is cut off below.
        StringBuilder result = new StringBuilder("");
        while (it.hasNext()) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { ((Long) it.next()).longValue() + ", " });
        }

        String routeControlIDs = result.toString();
        routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);

        try {

            sqlStatement =
                "UPDATE ROUTECONTROL " + "SET SORTINGSTATUS = ?, " + " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

            stmt = con.prepareStatement(sqlStatement);

            switch (action) {
            case 0:
                stmt.setLong(1, 1);
                stmt.setLong(4, 0);
                break;
            case 1:
                stmt.setLong(1, 0);
                stmt.setLong(4, 1);
                break;
            case 2:
                stmt.setLong(1, 1);
                stmt.setLong(4, 2);
                break;
            // Any other action leaves parameters 1 and 4 unbound, so executing the statement fails
            // and goes to rollback.
            default:
                break;
            }
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } catch (Exception ex) {
            // Rolls back the whole current transaction, not only this update.
            Transaction.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate,
                                               long routeNumber) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;

        try {
            sqlStatement =
                "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r where r.ROUTE_ID=rc.ROUTE_ID and rc.SETTLEMENTSTATUS = 1 " +
                "and rc.PLANT_ID = ? and rc.DRIVINGDATE > ? and r.ROUTENUMBER = ? and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) " +
                "order by rc.DRIVINGDATE asc";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);
            stmt.setDate(2, drivingDate);
            stmt.setLong(3, routeNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(rc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rc;

    }

    @Override
    public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = " SELECT A.ROUTECONTROL_ID  FROM ROUTECONTROL A, ROUTE  WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";
            String sqlWhere = getSQLWhere(sc);
            // Bind variables are applied only when criteria produced a WHERE part, matching the
            // placeholders it added.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            Long id = null;
            while (rs.next()) {
                id = rs.getLong(1);
                al.add(id);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custID, long routeID) throws ServerArchipelException {
        // Delegates with both extra flags set to false.
        return this.getAllRouteControlsForSpecialOrders(sc, custID, routeID, false, false);
    }



    @Override
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custID, long routeID,
            boolean assignRoute, boolean manualInvoice) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> al = new ArrayList<RouteControl>();

        try {
            con = Transaction.getConnection();
            rs = null;

            // DISTINCT keeps one row per route control, since the joined tables can yield the same
            // route control more than once.
            String sqlStatement = " SELECT DISTINCT R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.ROUTECONTROL_ID, A.DRIVINGDATE "
                    + "  FROM ROUTE R, ROUTECONTROL A "
                    + " WHERE A.ROUTE_ID = R.ROUTE_ID "
                    + (!assignRoute
                    ? "   AND NOT EXISTS (SELECT 1 "
                    + "          FROM STOP S "
                    + "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "           AND S.Customer_Link_Id = ? "
                    + "           AND S.Status in (?, ?, ?)) " : "")
                    + (manualInvoice
                    ? " AND EXISTS (SELECT 1 "
                    + "          FROM STOP S "
                    + "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "           AND S.Customer_Link_Id = ? "
                    + "           AND S.Status in (?, ?, ?)) " : "")
                    + "   AND A.PLANT_ID = ? "
                    + "   AND A.SETTLEMENTSTATUS = ? "
                    + "   AND A.POCKETPCSTATUS <> ? ";
            // A routeID of -1 or lower means "any route"; only then is the extra ROUTE_ID
            // placeholder left out of the SQL and out of the binds.
            if (routeID > -1) {
                sqlStatement += " AND R.ROUTE_ID = ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound strictly in the order they occur in the SQL text: the NOT
            // EXISTS block, then the EXISTS block, then plant, settlement status, pocket PC
            // status, the optional route, and finally the criteria clause. Moving any fragment of
            // the query means moving its binds the same way.
            int index = 1;
            // Status values 1, 2 and 4 fill the NOT EXISTS subquery, so route controls where this
            // customer already has a stop in one of those states are excluded.
            if (!assignRoute) {
                stmt.setLong(index++, custID);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
                stmt.setInt(index++, 4);

            }
            // Status values 0, 3 and 4 fill the EXISTS subquery, so when manualInvoice is set only
            // route controls where this customer has a stop in one of those states are kept.
            if (manualInvoice) {
                stmt.setLong(index++, custID);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);

            }
            // The plant comes from the session's current business unit rather than from a
            // parameter, so the query follows whoever is calling.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 1);
            if (routeID > -1) {
                stmt.setLong(index++, routeID);
            }
            if (sqlWhere != null) {
                // The criteria binds start at the next free position, so when both stop
                // subqueries, the route filter and the criteria are present, the criteria values
                // begin at position 15 (4 + 4 + 3 + 1 + 1).
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a starting capacity for the list, not a row count; the list
            // still grows with each row read.
            al = new ArrayList<RouteControl>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;
                Route r = new Route(rs.getLong(index++));
                r.setRouteNumber(rs.getInt(index++));
                r.setDescription(rs.getString(index++));
                RouteControl rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(r);

                al.add(rc);
            }
        } catch (SQLException e) {
            // On SQL failure the error is handed to the handler and whatever rows were read so far
            // are returned, which may be an empty list.
            ExceptionHandlerServer.handle(e);
            return al;

        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantId, long customerId, Date date,
            boolean spareRoute) throws ServerArchipelException {
        ArrayList<RouteControl> result = null;

        ArrayList<RouteControl> resultNewRouteControl = null;

        // With spareRoute set, the result is the existing unsettled spare-route controls for the
        // date followed by spare routes that have no route control yet on that date; those new
        // entries carry id -1.
        if (spareRoute) {
            result = getAllRouteControlsUnsettledForCreditInvoiceAutomaticHouseRouteChecked(date);
            int drivingDay = ABSDateUtils.getABSDayOfWeek(date);

            resultNewRouteControl = getNewRouteControlForRouteSelected(plantId, drivingDay, date);

            // This appends in place to the list returned by the first query, so the existing route
            // controls always come before the not-yet-created ones.
            result.addAll(resultNewRouteControl);
        } else {
            result = getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(plantId, customerId, date);

        }
        return result;

    }

    /**
     * Builds unsaved route controls (id -1) for active spare routes of this plant and driving day
     * that have no route control on the given date; both the driving date and the original driving
     * date are set to that date.
     */
    private ArrayList<RouteControl> getNewRouteControlForRouteSelected(long plantId, int drivingDay, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<RouteControl> result = new ArrayList<>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE "
                    + "  from ROUTE R "
                    + " where R.DRIVINGDAY_ID = ? "
                    + "   and R.SPAREROUTE = 'Y' "
                    + "   and R.ACTIVE = 'Y' "
                    + "   and R.PLANT_ID = ? "
                    + "   and R.ROUTE_ID not in "
                    + "       (select RC.ROUTE_ID " //SOTTOQUERY P REPERIRE I ROUTE DISPONIBILI CHE NO HANNO GGAI ROUTECONTROL
                    + "          from ROUTECONTROL RC "
                    + "         where RC.DRIVINGDATE = ? ) "
                    + " order by R.ROUTE_ID desc ";

            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The driving day is the ABS day-of-week number derived from the date by the caller,
            // matched against ROUTE.DRIVINGDAY_ID.
            stmt.setInt(index++, drivingDay);
            stmt.setLong(index++, plantId);
            stmt.setDate(index++, date);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                Route route = new Route(rs.getLong(index++));

                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);

                // not yet persisted: the route has no route control on this date
                RouteControl routeControl = new RouteControl(-1);
                routeControl.setDrivingDate(date);

                routeControl.setOriginalDrivingDate(date);

                routeControl.setRoute(route);
                Plant plant = new Plant(plantId);
                routeControl.setPlant(plant);
                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reads spare-route controls on the date whose settlement status is below 3 and whose pocket
     * PC status is 0 or 3, with the newest route control id first. Unlike the other queries, this
     * one applies no plant filter.
     */
    private ArrayList<RouteControl> getAllRouteControlsUnsettledForCreditInvoiceAutomaticHouseRouteChecked(Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> result = new ArrayList<RouteControl>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, "
                    + "      R.ROUTENUMBER, "
                    + "      R.DESCRIPTION, "
                    + "      R.SPAREROUTE, "
                    + "      RC.ROUTECONTROL_ID "
                    + " from ROUTECONTROL RC "
                    + " join ROUTE R "
                    + "   on R.ROUTE_ID = RC.ROUTE_ID"
                    + " where RC.DRIVINGDATE = ? "
                    + "   and R.SPAREROUTE = 'Y' "
                    + "  and RC.SETTLEMENTSTATUS < ? "
                    + "  and RC.POCKETPCSTATUS in (?, ?) "
                    + "order by RC.ROUTECONTROL_ID desc ";
            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Route route = new Route(rs.getLong(index++));
                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);

                RouteControl routeControl = new RouteControl(rs.getLong(index++));
                routeControl.setDrivingDate(date);
                routeControl.setRoute(route);
                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The left outer join keeps route controls where the customer has no stop, so sorting by stop
     * status, then by descending route number, puts rows with and without a stop for this customer
     * in one list.
     */
    @Override
    public ArrayList<RouteControl> getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(long plantId, long customerId, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> result = new ArrayList<RouteControl>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, "
                    + "       R.ROUTENUMBER, "
                    + "       R.DESCRIPTION, "
                    + "       R.SPAREROUTE, "
                    + "      RC.ROUTECONTROL_ID "
                    + "  from ROUTECONTROL RC "
                    + "  join ROUTE R "
                    + "    on R.ROUTE_ID = RC.ROUTE_ID "
                    + " left outer join STOP S "
                    + " on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ? "
                    + " where RC.DRIVINGDATE = ? "
                    + "   and RC.SETTLEMENTSTATUS < ? "
                    + "   and RC.POCKETPCSTATUS in (?, ?) "
                    + "\t\tand R.PLANT_ID = ? "
                    + " order by S.STATUS, R.ROUTENUMBER DESC ";

            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerId);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            // This is the last placeholder, so the index is not advanced here.
            stmt.setLong(index, plantId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Route route = new Route(rs.getLong(index++));

                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);
                // The last column is read without advancing the index because nothing follows it.
                RouteControl routeControl = new RouteControl(rs.getLong(index));
                routeControl.setDrivingDate(date);

                routeControl.setRoute(route);

                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        VStockRoomPerRoute vStockRoomPerRoute = null;
        try {
            String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
                    + " V.TRUCKCODE, V.TRUCK_ID,  "
                    + " V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
                    + " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC "
                    + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
                    + " AND RC.ROUTE_ID = ? "
                    + " AND RC.DRIVINGDATE = ? ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                // STOCKROOMID
                long idStockRoom = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }

                //STOCKROOMLOCATIONID
                long idStockRoomLocation = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
                }

                //dentro il camion sull'oggetto Stockroom reperisco la bu sottostante, codice e nome
                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                    vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return vStockRoomPerRoute;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return vStockRoomPerRoute;
    }

    @Override
    public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        VStockRoomPerRoute vStockRoomPerRoute = null;
        try {
            String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
                    + " V.TRUCKCODE, V.TRUCK_ID,  "
                    + " V.STOCKROOM_ID, V.STOCKROOM_CODE "
                    + " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC "
                    + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
                    + " AND RC.ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                // STOCKROOMID
                long idStockRoom = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }

                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return vStockRoomPerRoute;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return vStockRoomPerRoute;
    }


	@Override
	public List<RouteControl> getImportedRouteControls(final SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;
		boolean showPendingOnly = false;
		// With no business unit or plant on the session the filter becomes A.PLANT_ID = -1, so the
		// query returns no rows rather than all plants.
		long plantID = -1;
		if ((getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit().getPlant() != null)) {
			plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {		
			// Only imported route controls are listed (Pocketpcstatus = 2). The plant id is
			// concatenated as a long, not bound, so the placeholder count stays at one.
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n       A.ROUTE_ID,\n       A.DRIVINGDATE,\n       R.ROUTENUMBER,\n       R.DESCRIPTION,\n       DAY.DAYNUMBER, DAY_DESC.Description,\n       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n      \n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)) totalPending                  \n       \n  FROM ROUTECONTROL A, \n  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n ,DAY, DISTRICT DI, DISTRICTPLANT DP\n WHERE A.ROUTE_ID = R.ROUTE_ID\n   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n   AND DP.Plant_Id = R.Plant_Id\n   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plantID;

			if (sc != null) {
				// showPendingOnly is not a table column; it is taken out of the criteria before
				// getSQLWhere runs so it never reaches the generated WHERE clause. Note this
				// mutates the caller's SelectionCriteria.
				final SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// The condition value is unboxed as a Boolean; a non-Boolean value throws
					// ClassCastException, and a null value throws NullPointerException, both
					// ending in the handler below.
					showPendingOnly = (Boolean)co.value;
					sc.removeCondition(co);
				}
			}
			// keep only route controls that still have pending transactions
			if (showPendingOnly) {
				sqlStatement += " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// The only placeholder in the base query is DAY_DESC.LANGUAGE_ID, so the language goes
			// to index 1 and any criteria variables are bound from index 2 onward.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				// doBindVariables receives idx already past the language parameter, so criteria
				// placeholders start at 2.
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<RouteControl>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				// Column positions restart at 1 for every row and must follow the SELECT list
				// order exactly; inserting a column in the query means shifting every read after
				// it.
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
				id = rs.getLong(idx++);
				// Depot id, code and description are three consecutive columns from a left outer
				// join. When the route has no depot the id reads as 0 and wasNull is true, so the
				// code and description columns are skipped by advancing idx by two; without that
				// skip every later column would be read at the wrong index.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					// Keeps idx aligned after a null depot id: one column was read, two remain
					// unread.
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				// Same pattern for the driver from the EMPLOYEE outer join: id, employee number
				// and name occupy three columns, and a missing driver still has to consume all
				// three so the pending counts line up.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					// Keeps idx aligned after a null driver id before the six pending-count
					// columns.
					idx += 2;
				}

				// The six counts come from the correlated subqueries in select order: transaction
				// types 1 to 5, then the total over all types. Statuses 2 and 4 are excluded from
				// every count, so totalPending equals the sum of the five only when no other
				// transaction type exists.
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				// ArrayList.add always returns true, so the loop ends only when the result set is
				// exhausted.
				if (!al.add(routecontrol)) {
					break;
				}
			}
		} catch (Exception e) {
			// On any failure the handler decides what is thrown; if it returns normally, al may
			// still be null or hold only the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// close only the result set and statement, not the connection
			DbUtils.close(rs, stmt);
		}
		// Returns an empty list when nothing matches, but null if the failure happened before the
		// list was created.
		return al;
	}

	@Override
	public RouteControl loadRouteControlMinInfo(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			// Loads a single route control with its route basics, plant and packing data, without
			// the depot, driver or pending counts of the imported queries.
			String sqlStatement = "select A.ROUTECONTROL_ID,\r\n" + 
					"       A.ROUTE_ID,\r\n" + 
					"       A.DRIVINGDATE,\r\n" + 
					"       A.ORIGINALDRIVINGDATE,\r\n" + 
					"       R.ROUTENUMBER,\r\n" + 
					"       A.PLANT_ID,\r\n" + 
					"       R.DESCRIPTION,\r\n" + 
					"       A.PACKINGSTATUS,\r\n" + 
					"       A.BULKPUTUPFIRSTTIMESTAMP,\r\n" + 
					"       R.DAYSBEFORETOGENERATEGARMDELN\r\n" + 
					"  from ROUTECONTROL A, ROUTE R\r\n" + 
					" where A.ROUTE_ID = R.ROUTE_ID\r\n" + 
					"   and A.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()){
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.setPlant(new Plant(rs.getLong(idx++)));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.setPackingstatus(rs.getInt(idx++));
				routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
				// Last column, so idx is not incremented.
				routecontrol.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(idx));
				// The route assistant transactions are loaded in a further query once the main row
				// is read; when no row matches, routecontrol stays null and nothing further is
				// loaded.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(routecontrol.getID(), RouteAssistantTransaction.class));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Attaches extra info keyed by the route control id. On any failure the extra info is reset to
	 * null and the error is only logged, so callers must handle a missing extra-info object.
	 */
	private void fillRCExtraInfo(RouteControl routeControl) {		
		try{
			routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
			genericLoad(routeControl.getRouteControlExtraInfo(), false, RouteControlExtraInfo.class);
			if(hasCombinedRouteLogistics()) {
				// Main route control and route extra info are only resolved when combined route
				// logistics is enabled; route extra info is kept if already set.
				routeControl.getRouteControlExtraInfo().setMainRouteControl(pdRouteControlExtraInfo.getMainRouteControl(routeControl.getID()));
				if (routeControl.getRouteExtraInfo() == null)
					routeControl.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(routeControl.getRoute().getID()));
			}
		} catch (Exception e) {
			routeControl.setRouteControlExtraInfo(null);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}		
	}

	@Override
	public RouteControl getImportedRouteControlInfo(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		// Same plant fallback as the list query: -1 yields no row when the session has no plant.
		long plantID = -1;
		if ((getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit().getPlant() != null)) {
			plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {
			// The statement embeds both ids as numeric literals; only the language id is bound, at
			// index 1.
			String sqlStatement = getStatementForImportedRouteControlInfo(routeControlID, plantID);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			// At most one row is expected for one route control id; null is returned when it is
			// not imported, belongs to another plant, or does not exist.
			if (rs.next()) {
				// Column layout matches getImportedRouteControls, including the two-column skips
				// for a missing depot or driver.
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close only the result set and statement, not the connection
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Same select list and joins as the list query, narrowed to one route control id. Both queries
	 * must change together because the readers share the column order.
	 */
	private String getStatementForImportedRouteControlInfo(long routeControlID, long plantID) {
		return "SELECT A.ROUTECONTROL_ID,\n" + 
				"       A.ROUTE_ID,\n" + 
				"       A.DRIVINGDATE,\n" + 
				"       R.ROUTENUMBER,\n" + 
				"       R.DESCRIPTION,\n" + 
				"       DAY.DAYNUMBER, DAY_DESC.Description,\n" + 
				"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" + 
				"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" + 
				"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" + 
				"      \n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)) totalPending                  \n" + 
				"       \n" + 
				"  FROM ROUTECONTROL A, \n" + 
				"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" + 
				"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" + 
				"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" + 
				" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" + 
				" WHERE A.ROUTE_ID = R.ROUTE_ID\n" + 
				"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" + 
				"   AND DP.Plant_Id = R.Plant_Id\n" + 
				"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plantID +
				"   AND A.Routecontrol_Id = " + routeControlID;
	}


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



	private Map<Long, Double> getRouteControlProcessedPNPercetange(long plantID, boolean servicedPlant)
			throws ServerArchipelException {

		Map<Long, Double> routeControlPnPercentage = new HashMap<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			long packingNoteStatusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			long packingNoteStatusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			
			// The ratio is completed packing notes over all non-cancelled ones per route control,
			// e.g. 3 completed of 4 gives 0.75. Both status IDs are concatenated into the SQL text
			// rather than bound, so the text changes with the looked-up values.
			String sqlStatement = "select RC.ROUTECONTROL_ID,\r\n"
					+ "       sum(case when PN.STATUS_ID = " 
						+ packingNoteStatusCompleted + " then 1 else 0 end) / count(*)\r\n"
					+ "  from ROUTECONTROL RC\r\n" 
					+ "  join ROUTE R\r\n" 
					+ "    on RC.ROUTE_ID = R.ROUTE_ID\r\n"
					+ "  join STOP SP\r\n" 
					+ "    on RC.ROUTECONTROL_ID = SP.ROUTECONTROL_ID\r\n" 
					+ "  join PACKINGNOTE PN\r\n"
					+ "    on SP.STOP_ID = PN.STOP_ID\r\n"
					+ (servicedPlant 
							? "join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
							+ "\t\t\t\tand RBU.INTERNALPROCESSINGBU_ID = ?\r\n" : "")
					+ "   where R.PLANT_ID = ?\r\n" 
					+ "   and PN.STATUS_ID != " + packingNoteStatusCancelled
					+ "\r\n   and SP.STATUS not in ( 1 , 2 ) \r\n"
					+ (servicedPlant
							? "and exists\r\n"
									+ "      (select 1\r\n"
									+ "               from CUSTOMERACTIVITIES CA\r\n"
									+ "              where CA.CUSTOMER_ID = SP.CUSTOMER_LINK_ID\r\n"
									+ "                and CA.INTERNALPROCESSINGBU_ID = ?)\r\n"
							: "")
					+ (servicedPlant ? " and RBU.PACKINGSTATUS " : "and RC.PACKINGSTATUS ") + " = 3\r\n"
					+ " group by RC.ROUTECONTROL_ID";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (servicedPlant) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			// Placeholder order follows the SQL text: with servicedPlant the business unit join
			// parameter comes first, then the plant, then the business unit in the exists
			// subquery; without it the plant is the only parameter at index 1.
			stmt.setLong (index, plantID);
			if (servicedPlant) {
				++index;
				stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				routeControlPnPercentage.put(rs.getLong(1), rs.getDouble(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControlPnPercentage;
	}

	/**
	 * Removes by Integer object rather than by int position, so these are column indices being
	 * dropped from the list, not list offsets.
	 */
	private void removeSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		sc.getVisibleColumns().remove(Integer.valueOf(2));
		sc.getVisibleColumns().remove(Integer.valueOf(49));
		sc.getVisibleColumns().remove(Integer.valueOf(9));
		sc.getVisibleColumns().remove(Integer.valueOf(10));
		sc.getVisibleColumns().remove(Integer.valueOf(8));
		sc.getVisibleColumns().remove(Integer.valueOf(7));
		sc.getVisibleColumns().remove(Integer.valueOf(6));
		sc.getVisibleColumns().remove(Integer.valueOf(4));
		sc.getVisibleColumns().remove(Integer.valueOf(44));
		sc.getVisibleColumns().remove(Integer.valueOf(31));
		sc.getVisibleColumns().remove(Integer.valueOf(82));
		sc.getVisibleColumns().remove(Integer.valueOf(81));
	}
	
	/**
	 * Some visible columns pull in their companion count columns, e.g. column 58 adds 56 and 57;
	 * columns 69 to 79 are always added regardless of the current selection.
	 */
	private void addSelectionCriteriaVisibleColumns(SelectionCriteria sc) {
		
		if (sc.getVisibleColumns().contains(58)) {
			addVisibleColumnToSelectionCriteria(sc, 56);
			addVisibleColumnToSelectionCriteria(sc, 57);
		}
		if (sc.getVisibleColumns().contains(61)) {
			addVisibleColumnToSelectionCriteria(sc, 59);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		if (sc.getVisibleColumns().contains(64)) {
			addVisibleColumnToSelectionCriteria(sc, 62);
			addVisibleColumnToSelectionCriteria(sc, 60);
		}
		
		addVisibleColumnToSelectionCriteria(sc, 69);
		addVisibleColumnToSelectionCriteria(sc, 70);
		addVisibleColumnToSelectionCriteria(sc, 71);
		addVisibleColumnToSelectionCriteria(sc, 72);
		addVisibleColumnToSelectionCriteria(sc, 73);
		addVisibleColumnToSelectionCriteria(sc, 74);
		addVisibleColumnToSelectionCriteria(sc, 75);
		addVisibleColumnToSelectionCriteria(sc, 76);
		addVisibleColumnToSelectionCriteria(sc, 77);
		addVisibleColumnToSelectionCriteria(sc, 78);
		addVisibleColumnToSelectionCriteria(sc, 79);
	}
	
	/**
	 * Adds only when absent, so repeated calls, such as 60 requested by both 61 and 64, leave a
	 * single entry.
	 */
	private void addVisibleColumnToSelectionCriteria(SelectionCriteria sc, int visibleColum) {
		if (!sc.getVisibleColumns().contains(visibleColum)) {
			sc.getVisibleColumns().add(visibleColum);
		}
	}
	
	/**
	 * Compares the driving date of the Route Control with the delivery dates of the matching unassigned
	 * packing notes.
	 * 
	 * @return 0 if no matching packing note exists, 2 if at least one has a delivery date on or before
	 *         the driving date, 1 otherwise
	 */
	private int getDnNotAssignedForRouteControl (long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "with PNINFO as \n" +
				" (select P.DELIVERYPOINT_ID, P.DELIVERYDATE, BU.PLANT_ID \n" +
		        "    from PACKINGNOTE P, BUSINESSUNIT BU \n" +
		        "   where P.ROUTECONTROL_ID is null \n" +
		        "     and P.STOP_ID is null \n" +
		        "     and P.INVOICESTATUS = 0 \n" +
		        "     and P.STATUS_ID in (select ST.STATUS_ID from STATUS ST where ST.STATUSTYPE = ? and ST.CODE in (?, ?, ?)) \n" +
		        "     and P.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID) \n" +
				"select max(case \n" +
		        "             when (RC.DRIVINGDATE > PN.DELIVERYDATE) then 1 \n" +
		        "             when (RC.DRIVINGDATE < PN.DELIVERYDATE) then -1 \n" +
		        "             else 0 \n" +
		        "           end) \n" +
		        "  from ROUTECONTROL RC, STOP S, PNINFO PN \n" +
		        " where RC.ROUTECONTROL_ID = ? \n" +
		        "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" +
		        "   and (S.STATUS = 0 or S.STATUS = 3) \n" +
		        "   and exists (select 1 from DELIVERYPOINT DP where DP.CUSTOMER_ID = S.CUSTOMER_LINK_ID and DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID) \n" +
		        "   and PN.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID \n" +
		        "   and RC.PLANT_ID = PN.PLANT_ID \n" +
		        "   and (RC.DRIVINGDATE >= PN.DELIVERYDATE or RC.DRIVINGDATE >= ?) \n";

		try {

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Binding order matches the placeholders: status type, three status codes, the route
			// control ID, then the current date.
			stmt.setString(index ++, "PN");
			stmt.setString(index ++, "10");
			stmt.setString(index ++, "20");
			stmt.setString(index ++, "30");

			stmt.setLong  (index ++, routeControlID);
			
			// The last placeholder is today's date, so a route control driving today or later also
			// matches packing notes whose delivery date lies after the driving date.
			stmt.setDate  (index ++, new Date(System.currentTimeMillis()));

			rs = stmt.executeQuery();

			if (rs.next()) {
				int dnNotAssigned = rs.getInt(1);
				// max() over an empty row set is SQL NULL, so wasNull distinguishes "no matching
				// packing note" (falls through to 0) from a real comparison result; getInt alone
				// would read NULL as 0 and wrongly return 2.
				if (!rs.wasNull()) {
					// The case expression yields 1, 0 or -1 per packing note, so max >= 0 means at
					// least one delivery date is on or before the driving date (result 2); a max
					// of -1 means all are later (result 1).
					return dnNotAssigned >= 0 ? 2 : 1;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Also reached when the query fails and the handler does not throw, so 0 covers both
		// "nothing found" and a handled error.
		return 0;
	}

	/**
	 * This function checks if there are unassigned Delivery Notes related to the Route Control Stops
	 * 
	 * @param rclist list of Route Controls
	 * @throws ServerArchipelException
	 * @return true if at least one Route Control has an unassigned delivery note, false otherwise 
	 */
	@Override
	public boolean calculateDnNotLinked(ArrayList<RouteControl> rclist) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		boolean notLinked = false;

			// One placeholder is generated per list entry, so the bind loop below must set exactly
			// rclist.size() values in the same order as the list.
			String sqlStatement =
					"select RC.ROUTECONTROL_ID, F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\n" + 
					"from ROUTECONTROL rc\n" + 
					"where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", rclist.size());

			List<Long> routeControlIDList =  rclist.stream().map(PersistentObject::getID).collect(Collectors.toList());
			
			try {
				stmt = con.prepareStatement(sqlStatement);			
			
			for (int i=0; i<routeControlIDList.size();i++) {
				stmt.setLong(idx++, routeControlIDList.get(i));
			}
			
			rs = stmt.executeQuery();
			
			while (rs.next())	{			
				// Rows are matched back through indexOf with a RouteControl built from the ID,
				// which relies on RouteControl equality by ID; a row whose ID is not in the list
				// would give index -1 and make get fail.
				rclist.get(rclist.indexOf (new RouteControl(rs.getLong(1))))
				  .setDnNotAssigned(rs.getInt (2) > 0);
				 // Any route control with a positive count makes the overall result true, while
				 // each entry's own flag is still set individually.
				 if (rs.getInt (2) >0) {
					notLinked = true;
				 }
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return notLinked;
	}
	
	/**
	 * This method checks if there are unassigned Delivery Notes related to a single Route Control
	 * 
	 * @param routeControl The single Route Control
	 * @throws ServerArchipelException
	 */
	@Override
	public void calculateDnNotLinkedForOneRoute(RouteControl routeControl) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement =
				"select F_ASSIGNEDDN(RC.ROUTECONTROL_ID)\r\n" + 
				"  from ROUTECONTROL RC\r\n" + 
				" where RC.ROUTECONTROL_ID = ?";
	
		try {
			stmt = con.prepareStatement(sqlStatement);	

			stmt.setLong(1, routeControl.getID());
			
			rs = stmt.executeQuery();
			
			// The flag is only ever set to true here; an earlier true value is never reset to
			// false when the count is zero or no row comes back.
			if (rs.next() && rs.getInt (1) > 0)	{			
				 routeControl.setDnNotAssigned(true);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public String getDBColumnNameByIndex(int index) {

		long languageID = getSession().getCurrentLanguage().getID();
		
		// Indices with no case here, such as 31, 48 or 58, fall to the default and map to an empty
		// string.
		switch (index) {
		case 0:
			return "A.DRIVINGDATE";
		case 1:
			return "TO_CHAR(A.DRIVINGDATE, 'D')";
		case 2:
			return "ROUTE.ROUTENUMBER";
		case 3:
			return "DEPOT.CODE";
		case 4:
			return "A.PACKINGSTATUS";
		case 5:
			return "A.PACKINGDEADLINE";
		case 6:
			return "A.SETTLEMENTSTATUS";
		case 7:
			return "A.SOILCOUNTSTATUS";
		case 8:
			return "A.INVOICESGENERATED";
		case 9:
			return "A.ROUTELISTPRINTED";
		case 10:
			return "A.SOILTICKETSPRINTED";
		case 11:
			return "A.DRIVERNUMBER";
		case 12:
			return "A.STARTTIME";
		case 13:
			return "A.RETURNDATE";
		case 14:
			return "A.RETURNTIME";
		case 15:
			return "A.TOTALCHARGEPREBILLED";
		case 16:
			return "A.TOTALCHARGEMINUSADJ";
		case 17:
			return "A.TOTALCHARGEPLUSADJ";
		case 18:
			return "A.TOTALCHARGEUNDELIVERED";
		case 19:
			return "A.TOTALCHARGEPAYTHISAMNT";
		case 20:
			return "A.TOTALCHARGECOLLECTIONS";
		case 21:
			return "A.TOTALCODPREBILLED";
		case 22:
			return "A.TOTALCODMINUSADJ";
		case 23:
			return "A.TOTALCODPLUSADJ";
		case 24:
			return "A.TOTALCODUNDELIVERED";
		case 25:
			return "A.TOTALCODPAYTHISAMNT";
		case 26:
			return "A.TOTALCODDELAYED";
		case 27:
			return "A.TOTALCASHCOLLECTED";
		case 28:
			return "A.VOUCHERAMOUNT";
		case 29:
			return "A.OVERAGEAMOUNT";
		case 30:
			return "A.ORIGINALDRIVINGDATE";
		case 32:
			return "A.SYSTEMUSER_ID";
		case 33:
			return "A.TIMESTAMP";
		case 34:
			return "A.STARTMILEAGE";
		case 35:
			return "A.ENDMILEAGE";
		case 38:
			return "A.ROUTESETTLEMENTPRINTED";
		case 39:
			return "A.ACTIVESTOCKCOMPLETED";
		case 40:
			return "A.EXPORTDATE";
		case 41:
			return "A.BULKPUTUPROUTECOMPLETED";
		case 42:
			return "A.SAFETYREMARKS";
		case 43:
			return "A.TRUCKCODE";
		case 44:
			return "ROUTE.DESCRIPTION";
		case 45:
			return "DS.CODE";		
		case 46:
			return getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
		case 47:
			return "A.DELIVERYNOTESPRINTED";
		case 49:
			return "ROUTE.SPAREROUTE";
		case 50:
			return "(select count(*) from stop st"+
					" left outer join routestop rs on st.routestop_id = rs.routestop_id"+ 
					" where st.RouteControl_ID = a.routecontrol_id"+ 
					" and st.status in (0, 3, 4)"+
					" and (nvl(st.routestop_id, 0) = 0"+ 
					" or rs.stoptype <> 1) )"
					+ " "
					;
		case 51:
			return "(select count(*) from stop st"+
					" left outer join routestop rs on st.routestop_id = rs.routestop_id"+  
					" where st.RouteControl_ID = a.routecontrol_id"+ 
					" and st.status in (0, 3, 4)"+
					" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )"+ 
					" and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"
					+ " "
					;
		// A route control whose counted stops total zero yields 0 instead of dividing by zero;
		// otherwise this is the percentage of started stops, e.g. 3 of 4 gives 75.
		case 52:
			return " ( select case"+
						" when  (select count(*) from stop st "+ 
						"   left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
						"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "+
						"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
											+"  = 0 then 0 "+
						" else"
						+" (  100 * "
						+ "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id"+ 
						" where st.RouteControl_ID = a.routecontrol_id"+
						" and st.status in (0, 3, 4)"+
						" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )"+ 
						" and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"+ 
						"  /  "+ 	
							"(select count(*) from stop st "+ 
							"   left outer join routestop rs on st.routestop_id = rs.routestop_id "+ 
							"   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "+
							"   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
						+"  ) "
					+" end from dual) "
				;

		case 53:
			return "A.SORTINGSTATUS";
		// Gives 1 when every stop has unloading status 1, 3 when every stop has status 3, and 2
		// for a mix; a route control with no stops satisfies the first test and yields 1.
		case 54:
			return " (select case\n"+
					"         when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.unloadingstatus <> 1\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          1\n"+
					"          when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.unloadingstatus <> 3\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          3\n"+
					"          else\n"+
					"          2\n"+
					"       end from dual) ";
		// Same three-way rule as the unloading status above, applied to the stops' sorting status.
		case 55:
			return " (select case\n"+
					"         when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.sortingstatus <> 1\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          1\n"+
					"          when (select count(*)\n"+
					"                  from stop s\n"+
					"                 where s.sortingstatus <> 3\n"+
					"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"+
					"          3\n"+
					"          else\n"+
					"          2\n"+
					"       end from dual) ";

		case 56:
			return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N')" +
				" ";
		case 57:
			return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id\n" +
					"   and pn.status_id = " +
					"(select status_id\n" +
					"                         from status\n" +
					"                        where statustype = 'PN'\n" +
					"                          and code = '30') and bt.extrabag = 'N')"
					+" ";
		case 59:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.pickupstop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id) "
			;
		case 60:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.pickupstop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id\n"+
			"   and bt.status = 1) "
			;
		case 62:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.stop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id) "
			;
		case 63:
			return " (select count(*)\n"+
			"  from bagtag bt, stop s\n"+
			" where bt.stop_id = s.stop_id\n"+
			"   and s.routecontrol_id = A.routecontrol_id\n"+
			"   and bt.status = 1) "
			;
		case 65:
			return "MNG.EMPLOYEENUMBER";
		case 66:
			return "MNG.NAME";
		case 68:
			return "A.PACKINGNOTEGENERATION";
		case 71:
			return "A.EXPENSEPARKING";
		case 72:
			return "A.EXPENSETOLLS";
		case 73:
			return "A.EXPENSEFUEL";
		case 74:
			return "A.EXPENSEREPAIR";
		case 75:
			return "A.EXPENSEFOOD";
		case 76:
			return "A.EXPENSELODGING";
		case 77:
			return "A.VOUCHERAMOUNT";
		case 79:
			return "A.RAANDROIDVERSION";
		case 80:
			return "A.EMAILSTATUSCNTUSAGERPT";
		case 82:
			return "A.RELIEFDRIVER";
		case 83:
			return "ROUTE.STARTTIME";
		case 84:
			return "ROUTE.ENDTIME";
		// The language ID is concatenated into the SQL rather than bound, since this method
		// returns a column expression and not a statement.
		case 86:
			return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = "+languageID+")";
		case 87:
			return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", String.valueOf(languageID));
		case 89:
			return "ROUTE.ROUTECODE";
		case 90:
			return "A.RETURNSTATUS";
		case 91:
			return "RCEI.BULKPACKINGSTATUS";
		case 92:
			return "RCEI.BULKPACKINGSTART";
		case 93:
			return "RCEI.BULKPACKINGEND";
		case 94:
			return "RCEI.BULKPACKEDSYSTEMUSER_ID";
		case 95:
			return "RCEI.TRUCKLOADSTATUS";
		case 96:
			return "RCEI.TRUCKLOADSTARTTIMESTAMP";
		case 97:
			return "RCEI.TRUCKLOADENDTIMESTAMP";
		case 98:
			return "RCEI.TRUCKLOADEDSYSTEMUSER_ID";
		case 108:
			return "A.SETTLEMENTORIGIN";
		case 109:
			return " (select max(STARTDOWNLOADTIMESTAMP)" + 
			"       from ROUTECONTROLRADOWNLOAD" + 
			"      where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
		// Picks the end timestamp of the download with the latest start; if several downloads
		// share that start, the scalar subquery returns more than one row and the query fails.
		case 110:
			return " (select ENDDOWNLOADTIMESTAMP" + 
			"        from ROUTECONTROLRADOWNLOAD" + 
			"       where ROUTECONTROL_ID = A.ROUTECONTROL_ID" + 
			"         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)" + 
			"                                         from ROUTECONTROLRADOWNLOAD" + 
			"                                        where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";
		case 111:
			return " (select count(ROUTECONTROLRADOWNLOAD_ID)" + 
			"        from ROUTECONTROLRADOWNLOAD" + 
			"       where ROUTECONTROL_ID = A.ROUTECONTROL_ID" + 
			"       group by ROUTECONTROL_ID) ";
		case 112:
			return " (select RCEI2.FINALIZATIONSTATUS" + 
			"        from ROUTECONTROLEXTRAINFO RCEI2" + 
			"       where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
		case 113:
			return getRecentStartFinalizationTimestamp("A");
		case 114:
			return getRecentEndFinalizationTimestamp("A");
		default:
			return "";
		}
	}



	@Override
	public RouteControl getRouteControlForOutscanSortBatch(java.sql.Date plannedDate, long custID, long plantId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {
			String sql = "select RC.ROUTECONTROL_ID\n" + "  from ROUTECONTROL RC\n" + "  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID\n"
					+ " where RC.DRIVINGDATE = ?\n" + " and R.PLANT_ID = ?\n" + "   and exists (select 1\n" + "          from STOP S\n"
					+ "         where S.CUSTOMER_LINK_ID = ?\n" + "           and S.STATUS <> ?\n" + "           and S.STATUS <> ?\n"
					+ "           and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";

			stmt = con.prepareStatement(sql);
			int idx = 1;
			stmt.setDate(idx++, plannedDate);
			stmt.setLong(idx++, plantId);
			stmt.setLong(idx++, custID);
			// Stops in status 1 or 2 are left out, so only route controls with a stop in some
			// other status match; only the first row is used.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	@Override
	public double getMileagePrevDay(String truckCode, java.sql.Date routeControlDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double endMileage = 0;
		try {
			// Rows are newest first, so the first row is the most recent earlier driving date for
			// this truck. With no earlier row the result is 0.
			String sqlString = " SELECT RC.Endmileage " + " FROM  ROUTECONTROL RC " + " WHERE RC.TRUCKCODE =  " + "? " + "  AND RC.DRIVINGDATE  < "
					+ "? " + " ORDER BY RC.DRIVINGDATE DESC";
			stmt = con.prepareStatement(sqlString);

			stmt.setString(1, truckCode);
			stmt.setDate(2, routeControlDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				endMileage = rs.getDouble(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return endMileage;
	}

	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String statusCode = "-1";
		try {
			// Only PN status codes 10, 20 and 30 count. The lowest code present is returned as a
			// string, or "-1" when the route control has none of those notes.
			String sqlStatement =
					"select coalesce(( select min (s.code) from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') and p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ?), '-1' ) from dual";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				statusCode = rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statusCode;
	}

	@Override
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean movedIN) throws ServerArchipelException {
		// The movedIN flag is not used; moving or cancelling a stop in any direction just
		// recalculates the packing status.
		updateRouteControlPackingStatus(routeControl);
	}

	@Override
	public java.sql.Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select rc.drivingdate\n" + "  from stop s, routecontrol rc\n" + " where s.routestop_id = ?\n"
					+ "   and s.routecontrol_id = rc.routecontrol_id\n" + "   and rc.drivingdate <= ? \n" + "   and s.status <> ?\n" + "   and s.status <> ?\n"
					+ "   order by rc.drivingdate desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeStopID);
			// Only visits up to today count; stops in status 1 or 2 are ignored. The latest
			// driving date is returned, or null when there is none.
			stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;

			return rs.getDate(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public boolean hasBagTag() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
	}

	public boolean hasBULKPACKINGASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
	}

	public boolean hasTRUCKLOADASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT);
	}

	public boolean hasVertexTax() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
	}

	public boolean hasUNFCUSTOM() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
	}

	private boolean hasContainers() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE") && systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
	}

	public boolean hasCombinedRouteLogistics() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
	}

	public boolean hasROUTEASSISTANT() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT);
	}

	@Override
	public void updateBulkPutUpGeneratedTs(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The first-timestamp column is set only while it is still null; after that, each call
			// updates only the last timestamp. The user is overwritten on every call.
			String sqlStatement = " update ROUTECONTROL RC " + "   set  RC.BULKPUTUPLASTTIMESTAMP = case " + "                  when RC.BULKPUTUPFIRSTTIMESTAMP is not null"
					+ " then ? " + "                         else " + "                       RC.BULKPUTUPLASTTIMESTAMP " + "                  end, "
					+ "   RC.BULKPUTUPFIRSTTIMESTAMP = case " + "                  when RC.BULKPUTUPFIRSTTIMESTAMP is null" + " then ? "
					+ "                         else " + "                       RC.BULKPUTUPFIRSTTIMESTAMP " + "                  end, "
					+ "   RC.BULKPUTUPSYSTEMUSER_ID = ? " + " where  RC.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx, routeControl.getID());
			long rows = stmt.executeUpdate();
			logger.debug("updateBulkPutUpGeneratedTs, rows updated=" + rows);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "updateBulkPutUpGeneratedTs: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp bulkPutupTimes = null;
		long routeId = routeControl.getRoute().getID();
		java.sql.Date drivingDate = new java.sql.Date(routeControl.getDrivingDate().getTime());
		// This looks up the same route exactly seven days before, for example a driving date of
		// the 15th queries the 8th. The result is null when there is no such route control.
		java.sql.Date sevenDaysAgo = ABSDateUtils.getDatePlusDays(drivingDate, -7);
		
		try {
			String sqlStatement = "select RC.BULKPUTUPFIRSTTIMESTAMP " + "  from ROUTECONTROL RC " + "  where RC.ROUTE_ID = ? " + "   and RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx, sevenDaysAgo);
			rs = stmt.executeQuery();

			if (rs.next()) {
				bulkPutupTimes = rs.getTimestamp(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "getBulkPutUpTimestampOneWeekEarlier: " + e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bulkPutupTimes;
	}
	@Override
	public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControls) throws ServerArchipelException {
		// A note ID of -1 means no packing note is left out when checking for completion.
		this.updatePackingStatusAfterPNProcessing(routeControls, -1L);
		
	}

	@Override
	public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControls, long pnIDToExclude) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			/*
			 * To update  PACKINGSTATUS to Completed only if the ALL packingnotes have status Processed or Cancelled
			 */
			String sqlStatement = " update ROUTECONTROL A\n" + " set A.PACKINGSTATUS = 4" + " where not exists\n" + " (select 1"
					+ " from PACKINGNOTE PN, STATUS S\n" + " \twhere PN.STATUS_ID = S.STATUS_ID\n" + " \tand S.STATUSTYPE ='PN' and S.CODE not in (30, 40 ) \n"
					+ " and PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n"
					+ (pnIDToExclude > 0 ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ") + " )\n"
					+ " and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID)\n" + " and A.PACKINGSTATUS <>  4"
					+ " and " + prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", routeControls.size());

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (int i = 0; i < routeControls.size(); i++) {
				stmt.setLong((i + 1), routeControls.get(i).longValue());
			}
			long rows = stmt.executeUpdate();
			logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
			// The statement is closed here because the variable is reused for the per-unit updates
			// below; the finally block closes only the last one.
			DbUtils.close(stmt);

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				for (Iterator iter = routeControls.iterator(); iter.hasNext();) {
					long rcID = (long) iter.next();

					List internalBUList = getInternalBUListForRouteControl(rcID);
					for (Iterator internalBULoop = internalBUList.iterator(); internalBULoop.hasNext();) {
						long internalBuID = (long) internalBULoop.next();
						// An internal unit is only completed when it has at least one note in
						// status 30 for this route control. A unit whose notes are all cancelled
						// (status 40) is not completed.
						sqlStatement = " update ROUTECONTROLINTERNALBU a\n" + " set A.PACKINGSTATUS = 4 where not exists\n" + "\t\t(select 1 from PACKINGNOTE PN, STATUS S\n"
								+ " \t\twhere PN.STATUS_ID = S.STATUS_ID\n" + " \t\tand S.STATUSTYPE = 'PN' and S.CODE not in (30, 40 ) \n"
								+ " \t\tand PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" + (pnIDToExclude > 0 ? " and PN.PACKINGNOTE_ID <>  " + pnIDToExclude : " ")
								+ " and PN.INTERNALPROCESSINGBU_ID = ?)\n"
								+ " and exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = A.ROUTECONTROL_ID and PN.INTERNALPROCESSINGBU_ID = ? "
								+ "\t\t\t\t\t\t\tand PN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = 30)) and A.PACKINGSTATUS <>  4 and A.ROUTECONTROL_ID = ? and a.INTERNALPROCESSINGBU_ID = ?";

						stmt = con.prepareStatement(sqlStatement);
						int idx1 = 1;
						// Four bind values are needed: the unit ID three times and the route
						// control ID once, in the order the placeholders appear.
						stmt.setLong(idx1++, internalBuID);
						stmt.setLong(idx1++, internalBuID);
						stmt.setLong(idx1++, rcID);
						stmt.setLong(idx1++, internalBuID);

						stmt.executeUpdate();
						DbUtils.close(stmt);
					}
				}
			}

		} catch (Exception e) {
			// Failures are only logged and not rethrown, so a failed update leaves statuses as
			// they were and the caller carries on.
			ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
		return;
	}

	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControl> al = new ArrayList<>();
		// The cancelled status ID is concatenated into the SQL, so cancelled notes are left out of
		// the total bag count.
		long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		try {
			String sqlStatement = "select rc.routecontrol_id," + " rc.drivingdate," + " r.route_id," + "        r.routenumber," + "        r.description,"
					+ "        (select count(1)" + "           from packingnote pn" + "          where pn.routecontrol_id = rc.routecontrol_id" + " and pn.status_id <> "
					+ statusPNCancelled + ") " + "totalBags," + "        (select count(1)"
					+ "           from packingnote pn" + "          where pn.routecontrol_id = rc.routecontrol_id" + "            and pn.status_id = "
					+ "(select s.status_id" + "                                  from status s" + "                                 where s.statustype = 'PN'"
					+ "                                  and s.code = 30)) "
					+ "bagsProcessed," + "        (select /* index (BT XIF3BAGTAG) */ count(1)"
					+ "           from packingnote pn, bagtag bt" + "          where pn.packingnote_id = bt.packingnote_id"
					+ "            and pn.routecontrol_id = rc.routecontrol_id" + "            and bt.stay_id in (select st.stay_id"
					+ "                                from stay st" + "                               where st.staytype = 6"
					+ "                                and st.staynr in (20, 30))) " + "bagsTransferred,"
					+ "        rc.packingstatus," + "        rc.originaldrivingdate," + "        rc.packingdeadline," + "        d.day_id, d.daynumber,"
					+ "        dd.code," + "        dd.description, rc.systemuser_id, rc.timestamp" + "   from routecontrol rc, route r, day d, day_desc dd"
					+ "  where rc.route_id = r.route_id" + "    and r.drivingday_id = d.day_id" + "    and dd.day_id = d.day_id" + "    and dd.language_id = "
					+ getSession().getCurrentLanguage().getID() + "   " + "and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

			// -1 means no limit on that side of the driving date range
			if (daysBefore != -1) {
				sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
			}

			if (daysAfter != -1) {
				sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The packing status filter comes in as display text and is rewritten to the stored
			// code (1 to 4) before variables are bound. Unknown text is left as it is.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
			if (co != null) {
				String packingStatus = (String) co.value;
				if (packingStatus.equals("Not Put Up Printed")) {
					co.value = 1;
				} else if (packingStatus.equals("Put Up Printed")) {
					co.value = 2;
				} else if (packingStatus.equals("In Progress")) {
					co.value = 3;
				} else if (packingStatus.equals("Completed")) {
					co.value = 4;
				}
			}

			// The date bounds are bound before the selection criteria, in the same order their
			// placeholders were appended above. The criteria bindings then start at the next
			// index.
			if (daysBefore != -1) {
				// A positive daysBefore moves the lower bound into the past; for example, 3 means
				// driving dates from three days before today.
				stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -daysBefore));
			}

			if (daysAfter != -1) {
				stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), daysAfter));
			}

			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read in the order of the select list; adding a column to the query
				// needs a matching read at the same position here.
				int index = 1;
				RouteControl rc = new RouteControl(rs.getLong(index++));
				rc.setDrivingDate(rs.getDate(index++));
				rc.setRoute(new Route(rs.getLong(index++)));
				rc.getRoute().setRouteNumber(rs.getInt(index++));
				rc.getRoute().setDescription(rs.getString(index++));
				rc.setNoOfBagsGenerated(rs.getInt(index++));
				rc.setNoOfBagsProcessed(rs.getInt(index++));
				rc.setNoOfBagsReceived(rs.getInt(index++));
				rc.setPackingstatus(rs.getInt(index++));
				rc.setOriginalDrivingDate(rs.getDate(index++));
				rc.setPackingDeadline(rs.getTime(index++));
				rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
				rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
				rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
				rc.setSystemUserID(rs.getLong(index++));
				rc.setTimestamp(rs.getTimestamp(index++));
				al.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	@Override
	public DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl rc) throws ServerArchipelException {
		// A null route control is a no-op and returns null to the caller.
		if (rc == null)
			return null;

		boolean hasScrutinyModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		int ssUpdatePackingStatus = 0;
		try {
			// A missing or unreadable setting is logged and treated as 0, so completion does not
			// wait on invoice generation.
			ssUpdatePackingStatus = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEPACKINGSTATUS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			ssUpdatePackingStatus = 0;
		}

		// Each internal business unit gets its own status row, calculated and written before the
		// route control's overall status.
		if (hasInternalCalc) {
			List internalBUList = getInternalBUListForRouteControl(rc.getID());
			for (Iterator iter = internalBUList.iterator(); iter.hasNext();) {
				long internalBuID = (long) iter.next();
				DTORouteControlPackingStatus dtoRouteControlPackingStatus = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus,
						internalBuID);
				if (dtoRouteControlPackingStatus.getPackingStatusAfterUpdate() > 0) {
					updateRouteControlPackingStatusCodeForInternalBU(rc.getID(), dtoRouteControlPackingStatus.getPackingStatusAfterUpdate(), internalBuID);
				}
			}
		}

		// Passing -1 as the internal business unit calculates the status over the whole route
		// control and not per unit; this result is what callers get back.
		DTORouteControlPackingStatus dtoRouteControlPackingStatusProcessBU = calculateRoutePackingStatusAfterUpdate(rc, hasScrutinyModule, ssUpdatePackingStatus, -1L);
		if (dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate() > 0) {
			updateRouteControlPackingStatus(rc.getID(), dtoRouteControlPackingStatusProcessBU.getPackingStatusAfterUpdate());
		}
		return dtoRouteControlPackingStatusProcessBU;
	}

	private DTORouteControlPackingStatus calculateRoutePackingStatusAfterUpdate(RouteControl rc, boolean hasScrutinyModule, int ssUpdatePackingStatus,
			long internalBusinessUnitID) throws ServerArchipelException {
		DTORouteControlPackingStatus dtoRouteControlPackingStatus = loadRouteControlPackingNoteStatus(rc.getID(), internalBusinessUnitID);

		// Packing status: 1 not put up printed, 2 put up printed, 3 in progress, 4 completed
		int packingStatus = -1;
		// Status rules, checked in order so the first match wins: no counters among the first
		// three means 1; the first counter present means 2, raised to 3 when the third is also
		// present; the second counter alone means 3. With the scrutiny module and none of those
		// cases, the status is 1 or 2 depending on skipped stops. Otherwise the third and fourth
		// counters together mean 4.
		if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, false)) {
			packingStatus = 1;
		} else if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
			packingStatus = 2;
			if (dtoRouteControlPackingStatus.hasCounters(false, false, true, false)) {
				packingStatus = 3;
			}
		} else if (dtoRouteControlPackingStatus.hasCounters(false, true, false, false)) {
			packingStatus = 3;
		} else if (hasScrutinyModule) {
			boolean skipedStops = hasSkipedStops(rc.getID());
			int packingNoteGen = 1;
			if (!skipedStops) {
				packingNoteGen = 2;
			}
			packingStatus = packingNoteGen;
		} else if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
			// With the UPDATEPACKINGSTATUS setting at 1, completion also needs invoice generation
			// status 3; if that is not met the status stays -1 and nothing is written.
			if (ssUpdatePackingStatus == 1) {
				if (rc.getInvoicesGenStatus() == 3) {
					packingStatus = 4;
				}
			} else {
				packingStatus = 4;
			}
		}
		// A status of -1 means no rule matched, so the after-update value on the DTO is left
		// untouched and callers skip the update.
		if (packingStatus > 0) {
			dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(packingStatus);
		}
		return dtoRouteControlPackingStatus;
	}



    /**
     * Updates the packing status of a routecontrol for the given internal
     * processing business unit to the provided value
     *
     * @param routeControlId
     * @param status
     * @param internalBusinessUnitID
     * @throws ServerArchipelException
     */
    public void updateRouteControlPackingStatusCodeForInternalBU(long routeControlId, int status, long internalBusinessUnitID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        String sqlStatement = "update ROUTECONTROLINTERNALBU RCBU "
                + "set RCBU.PACKINGSTATUS = ? "
                + "where RCBU.ROUTECONTROL_ID = ? "
                + " and RCBU.INTERNALPROCESSINGBU_ID = ?";

        int idx;
        try {

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            // Parameters are bound in placeholder order: status, route control, business unit.
            stmt.setInt(idx++, status);
            stmt.setLong(idx++, routeControlId);
            stmt.setLong(idx, internalBusinessUnitID);


            stmt.executeUpdate();
        } catch (Exception ex) {
            
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Check to see if there are packingnotes which have a stop which is not
     * completed and thus the routecontrol has skipped stops
     *
     * @param routeControlID
     * @return
     * @throws ServerArchipelException
     */
    public boolean hasSkipedStops(long routeControlID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        boolean result = false;

        try {

            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) "
                    + "FROM PACKINGNOTE PN, STOP S WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
                    + "AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // Stops with either of these two scrutiny status values count as completed. Any other
            // status on a stop with packing notes makes the result true.
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routeControlID);

            rs = stmt.executeQuery();

            // COUNT always returns exactly one row, so the result of next() is not checked.
            rs.next();
            
            result = rs.getInt(1) > 0;

        } catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            // On failure the method returns false unless the count had already been read.
            return result;

        } finally {

            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    @Override
	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo,
			long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {

            String sqlStatement =
					"SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE "
                          + " FROM ROUTECONTROL RC, ROUTE R "
                          + "where  r.routenumber >= ? "
                          + " and r.routenumber <= ? "
                          + " and R.ROUTE_ID = RC.ROUTE_ID "
                          + "and  RC.DRIVINGDATE = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            // Rows are filtered on the current DRIVINGDATE, while ORIGINALDRIVINGDATE is what is
            // copied onto each result.
            stmt.setDate(3, ddeliveryDate);

            rs = stmt.executeQuery();

            while (rs.next()) {

                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol) ;
            }
        } catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            // On failure the routes collected before the error are returned, so the list may be
            // partial.
            return rcList;

        } finally {

            DbUtils.close(rs, stmt);
        }

        return rcList;
    }

         
	   /**
         * Completes the route associated with the packaging note/stop.
         * Completion means decreasing the value of column NoOfConnectedUsers in
         * RouteControl table and marking the route as completed for outscan bulk.
         *
         * @param routeControlID
         * @throws ServerArchipelException
         */
        
	@Override
	public void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

				// The user count is decremented and the route is flagged as completed in one
				// statement, so neither change can happen without the other.
				String sqlStatement =
						"update routecontrol rc"
								+ "\n"
								+ "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,"
								+ "   rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ?"
								+ " \n where rc.routecontrol_id = ?";


				stmt = con.prepareStatement(sqlStatement);

				stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(2, getSession().getSysUserProfile().getID());
				stmt.setLong(3, routeControlID);
				stmt.executeUpdate();

		}
		catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			return;

		} finally {

			DbUtils.close(stmt);
		}
	}

	/**
         * Increases or decreases the value of column NoOfConnectedUsers in the
         * RouteControl table for all routes in the given list.
         *
         * @param routeList
         * @param increase
         * @throws ServerArchipelException
         */
        @Override
        public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {

                Connection con = null;

                PreparedStatement stmt = null;

                StringBuilder routeIDs = new StringBuilder("");

                try {

                        con = Transaction.getConnection();

                        for (int i = 0; i < routeList.size(); i++) {

                                // Every element must be a BulkPutUpRouteView or the cast throws.
                                // The ids are joined with commas, for example ids 5, 7 and 9 give
                                // "5,7,9", and this text is placed straight into the IN list.
                                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));

                                if (i < (routeList.size() - 1)) {
                                        routeIDs.append(",");
                                }

                        }

                        // Only the sign of the change depends on increase. Each listed route
                        // control moves by exactly one per call. The timestamp and user are
                        // placeholders 1 and 2, while the ids are part of the SQL text.
                        String sqlStatement =
                                "update routecontrol rc" + "\n" + (increase ?
                                "   set rc.noofconnectedusers = rc.noofconnectedusers + 1," + "\n" :
                                "   set rc.noofconnectedusers = rc.noofconnectedusers - 1," + "\n") +
                                "   rc.timestamp=?, rc.systemuser_id = ?"
                                        + " \n where rc.routecontrol_id in (" + routeIDs.toString() + ")";

                        stmt = con.prepareStatement(sqlStatement);

                        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        stmt.setLong(2, getSession().getSysUserProfile().getID());
                        
                        stmt.executeUpdate();
                } catch (Exception ex) {
                        
                        ExceptionHandlerServer.handle(ex);
                        return;
                } finally {
                        
                        DbUtils.close(stmt);
                }

        }

	/**
         * Updates the stopno for all connected packingnotes in the case that a
         * packingnote links to that specific route
         *
         * This method updates the "not connected packingnotes".
         *
         * @param routeControlId
         * @throws ServerArchipelException
         */
        @Override
        public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
                // Stops with a fixed delivery point go first. The update only touches notes whose
                // stop_id is still NULL, so notes claimed in the first pass are not taken again by
                // the broader customer-only match in the second pass.
                updateNotConnectedNotes(routeControlId, true);
                updateNotConnectedNotes(routeControlId, false);
        }

        // Handles either the stops with a fixed delivery point or those without one
        private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
                Connection con = null;

                PreparedStatement stmt = null;
                PreparedStatement stmtUpdate = null;
                ResultSet rs = null;

                try {

                        con = Transaction.getConnection();

                        String sqlStatement
                                = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id "
                                + "\n       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id "
                                + "\nFROM stop s, routecontrol rc "
                                + "\nWHERE s.routecontrol_id = rc.routecontrol_id "
                                + "\n      AND s.Status <> ? "
                                + "\n      AND s.Status <> ? "
                                + "\n      AND rc.routecontrol_id = ? "
                                + "\n" + (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");

                        stmt = con.prepareStatement(sqlStatement);

                        int idx = 1;
                        // These two status values are excluded from the stops that get notes
                        // linked.
                        stmt.setInt(idx++, 1);
                        stmt.setInt(idx++, 2);

                        // This is the third placeholder. The delivery-point condition after it is
                        // inline text, not a parameter.
                        stmt.setLong(idx++, routeControlId);

                        String sqlStatementUpdate
                                = "UPDATE packingnote a "
                                + "\nSET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? "
                                + "\nWHERE a.packingnote_id IN "
                                + "\n      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b "
                                + "\n       WHERE pn.stop_id IS NULL "
                                + "\n             AND pn.distributionpoint_id = dp.distributionpoint_id "
                                + "\n             AND dp.department_id = d.department_id "
                                + "\n             AND pn.processbusinessunit_id = b.businessunit_id "
                                + "\n             AND pn.route_id = ? "
                                + "\n             AND (pn.deliverydate = ? OR pn.deliverydate = ?) "
                                + "\n             AND d.customer_id = ? "
                                + "\n             AND b.plant_id = ? "
                                + "\n" + (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "")
                                + "       ) ";

                        stmtUpdate = con.prepareStatement(sqlStatementUpdate);

                        Stop s = null;
                        RouteControl rc = null;

                        // One timestamp is taken before the loop, so every note updated in this
                        // call gets the same time.
                        Timestamp sysDateTime = new Timestamp(System.currentTimeMillis());

                        rs = stmt.executeQuery();

                        while (rs.next()) {
                                idx = 1;

                                // Route control columns are the same on every row, so they are
                                // read from the first row only. On later rows idx is moved past
                                // those four columns so the stop columns are always read from
                                // column 5 on.
                                if (rc == null) {
                                        rc = new RouteControl(routeControlId);

                                        rc.setDrivingDate(rs.getDate(idx++));
                                        rc.setOriginalDrivingDate(rs.getDate(idx++));
                                        rc.setRoute(new Route(rs.getLong(idx++)));
                                        rc.setPlant(new Plant(rs.getLong(idx++)));
                                } else {
                                        idx++;
                                        idx++;
                                        idx++;
                                        idx++;
                                }

                                s = new Stop(rs.getLong(idx++));
                                s.setStopNumber(rs.getInt(idx++));
                                s.setCustomer(new Customer(rs.getLong(idx++)));
                                long dipId = rs.getLong(idx++);

                                // getLong returns 0 for a SQL NULL, so wasNull is the only way to
                                // tell a missing delivery point from id 0.
                                if (rs.wasNull()) {
                                        s.setDeliveryPoint(null);
                                } else {
                                        s.setDeliveryPoint(new DeliveryPoint(dipId));
                                }

                                s.setRouteControl(rc);

                                // The update statement is reused for every stop row, so the
                                // parameters from the previous stop are cleared first.
                                stmtUpdate.clearParameters();

                                idx = 1;

                                stmtUpdate.setLong(idx++, s.getID());
                                stmtUpdate.setInt(idx++, s.getStopNumber());
                                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                                stmtUpdate.setLong(idx++, getSysUserID());
                                stmtUpdate.setTimestamp(idx++, sysDateTime);

                                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                                // A note matches on either the current or the original driving
                                // date, so notes still dated for the original day are also linked.
                                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());

                                // This placeholder exists only when fixedDeliveryPoint is true, so
                                // the parameter count matches the SQL. The select has already
                                // filtered to a non-null deliverypoint_id, so getDeliveryPoint is
                                // set here.
                                if (fixedDeliveryPoint) {
                                        stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                                }

                                stmtUpdate.executeUpdate();
                        }
                } catch (Exception ex) {

                        ExceptionHandlerServer.handle(ex);

                        return;
                } finally {
                        
                        // The select and the update are closed separately, so a failure in one
                        // close call does not stop the other from running.
                        DbUtils.close(rs, stmt);
                        
                        DbUtils.close(stmtUpdate);
                }
        }


    /********************* CheckIn related methods ********************/


    @Override
    public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions)
            throws ServerArchipelException
    {
        List<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", ServerSessionMgr.getCurrentSession().getLocale());
            
            // At least one selection is required because the statement always appends " and " plus
            // the generic where clause; with no conditions that clause would be empty and the SQL
            // invalid.
            if (conditions == null || conditions.getConditions() == null
                    || conditions.getConditions().isEmpty())
            {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            int idx = 1;
            con = Transaction.getConnection();
            String sqlStatement = "SELECT " +
                                        "A.ROUTECONTROL_ID,\n" +
                                        "       A.drivingdate,\n" +
                                        "       A.originaldrivingdate,\n" +
                                        "       r.ROUTE_ID,\n" +
                                        (hasUNFCUSTOM ? "r.routecode, \n" : "" ) +
                                        "       r.routenumber,\n" +
                                        "       r.DESCRIPTION,\n" +
                                        "       emp.employee_id,\n" +
                                        "       emp.employeenumber driverNumber,\n" +
                                        "       emp.name driverName, "+
                                        "EMP.MOBILEDEVICE_ID, \n"+
                                        "       A.pocketpcstatus,\n" +
                                        "       A.settlementstatus,\n" +
                                        "       A.starttime,\n" +
                                        "       A.returntime,\n" +
                                        "       A.endmileage,\n" +
                                        "       A.startmileage,\n" +
                                        "       A.totalcodprebilled,\n" +
                                        "       A.totalchargeprebilled,\n" +
                                        "       A.totalcodplusadj,\n" +
                                        "       A.totalcodminusadj,\n" +
                                        "       A.totalchargeplusadj,\n" +
                                        "       A.totalchargeminusadj,\n" +
                                        "       A.totalcodpaythisamnt,\n" +
                                        "       A.totalchargepaythisamnt,\n" +
                                        "(select sum(IHE.OPENPAYMENTVALUEUSED)\n"+
                                        "          from INVOICEHEADER IH\n"+
                                        "          join INVOICEHEADEREXTRAINFO IHE\n"+
                                        "            on IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"+
                                        "           and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID) PAIDINADVANCEUSED," +
                                        // loss and ruin amount
                                        "(select sum(CASE\n"+
                                        "             WHEN il.adjustmentreason_id IS NULL THEN\n"+
                                        "              nvl(il.amount, 0)\n"+
                                        "             ELSE\n"+
                                        "              nvl(il.adjustedamount, 0)\n"+
                                        "           END) loss_ruin_amt\n"+
                                        "  from invoiceline il, invoiceheader ih\n"+
                                        " where il.invoiceheader_id = ih.invoiceheader_id\n"+
                                        "   and il.extend = 'Y'\n"+
                                        "   and il.invoicelinetype_id in (7, 9, 10)\n"+
                                        "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n"+
                                        " (select sum(IH.CASHCOLLECTED)\r\n" + 
                                        "    from INVOICEHEADER IH\r\n" + 
                                        "   where IH.ORIGINALCOLLECTIONTYPE = 1\r\n" + 
                                        "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                        "     and IH.DOCUMENTTYPE = 1\r\n" + 
                                        "     and IH.STATUS_ID <> " + statusCancelledInvoiceID +") TOTALCASHCOLLECTED,\r\n"+
                                        " (select sum(IH.CASHCOLLECTED)\r\n" + 
                                        "    from INVOICEHEADER IH\r\n" + 
                                        "   where IH.ORIGINALCOLLECTIONTYPE = 2\r\n" + 
                                        "     and IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                        "     and IH.DOCUMENTTYPE = 1\r\n" + 
                                        "     and IH.STATUS_ID <> " + statusCancelledInvoiceID + ") TOTALCHARGECOLLECTIONS," +
                                        "       A.totalcodundelivered,\n" +
                                        "       A.totalchargeundelivered,\n" +
                                        "       A.totalcoddelayed,\n" +
                                        "       A.voucheramount,\n" +
                                        "       A.safetyremarks,\n" +
                                        "       r.depot_id,\n" +
                                        "       DEPOT.Code,\n" +
                                        "       DEPOT.DESCRIPTION,\n" +
                                        "       r.DISTRICT_ID,\n" +
                                        "       DI.CODE,\n" +
                                        "       DI.DESCRIPTION,\n" +
                                        "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
                                        "       r.Truck_Id,\n" +
                                        "       TRUCK.Code,\n" +
                                        "       TRUCK.Description,\n" +
                                        "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
                                        // subquery - get undelivered stops
                                        "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
                                        // subquery - get no of transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n"+
                                        // subquery - get transactions for approval
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.approvalstatus = 0 ) transactionsForApproval,\n"+
                                        // subquery - get rejected transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.approvalstatus = 2) rejectedTransactions,\n"+
                                        // subquery - Invoice Line Adj transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n"+
                                        // subquery - Order Transactions
                                        "       (select count(rt.routetransaction_id)\n"+
                                        "          from routetransaction rt, routetransactiontype rtt\n"+
                                        "         where rt.routecontrol_id = A.routecontrol_id\n"+
                                        "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"+
                                        "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n"+
                                    
                                        // Driver's expenses
                                        "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, " +
                                        "A.SOILCOUNTSTATUS, A.RETURNSTATUS,\n" +
                                        "     A.systemuser_id, A.timestamp, RXI.ROUTECONTROL_ID, RXI.SOILCOUNTREVIEW, RXI.ARDEBTREVIEW, RXI.INVOICEADJUSTMENTREVIEW, " +
                                        "RXI.WEARERMAINTENANCEREVIEW, RXI.CONTACTSREVIEW, RXI.NEXTROUTEREVIEW, RXI.TAXSTATUS\n" +
                                        "  FROM ROUTECONTROL A\n" +
                                        "       left outer join (select A2.routecontrol_ID,\n" +
                                        "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
                                        "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
                                        "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
                                        "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
                                        "           on A.routecontrol_id = x.routecontrol_ID\n" +
                                        "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID \n" +
                                        "\t\t\tleft outer join ROUTECONTROLEXTRAINFO RXI on A.ROUTECONTROL_ID = RXI.ROUTECONTROL_ID, \n" +
                                        "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
                                        "    ROUTE r\n" +
                                        "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
                                        "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
                                        "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
                                        " WHERE A.ROUTE_ID = r.ROUTE_ID\n" + // route id
                                        "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" + // districtcode
                                        "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" + // district manager name
                                        "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                                        "   and DP.Plant_Id = A.Plant_Id  \n";
            // A condition on "drivingDate" is pulled out of the criteria and bound first as a
            // truncated date, so it is removed here and must not be bound again by
            // doBindVariables.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate");
            Date drivingDate = null;
            if (co != null)
            {
                drivingDate = (Date) co.value;
                sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
                conditions.removeCondition(co);
            }

            // This relies on conditions still holding at least one entry after the driving date
            // was removed; criteria with only a driving date leave nothing after " and ".
            sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions));
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            int startIndex = 1;
            if (co != null)
            {
                // Placeholder numbering starts at 1; when the driving date is present it takes
                // slot 1 and the generic conditions start at 2. Example: date plus two conditions
                // binds 1, 2, 3.
                stmt.setDate(startIndex++, drivingDate);
            }

            doBindVariables(startIndex, stmt, conditions);
            rs = stmt.executeQuery();
            ret = new ArrayList<RouteControl>();
            while (rs.next())
            {
                // Column reading is purely positional and must follow the exact order of the
                // select list above; adding or removing a column there shifts every later index.
                idx = 1;
                RouteControl rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                // The route code column is only selected when the UNFCUSTOM module is present, so
                // it is only read under the same flag to keep the remaining indexes aligned.
                if(hasUNFCUSTOM){
                    rc.getRoute().setRouteCode(rs.getString(idx++));
                }
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                // driver on route
                long id = rs.getLong(idx++);
                // When the resolved driver id is null the next three columns (number, name, mobile
                // device) are skipped by advancing the index, so later columns stay aligned.
                if (!rs.wasNull())
                {
                    rc.setDriver(new Employee(id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                    long mobileDeviceId = rs.getLong(idx++);
                    if(!rs.wasNull()){
                        rc.getDriver().setMobileDevice(new MobileDevice(mobileDeviceId));
                    }
                }
                else
                {
                    rc.setDriver(null);
                    // Three increments match employeenumber, name and MOBILEDEVICE_ID, which are
                    // read in the other branch.
                    idx++;
                    idx++;
                    idx++;
                }

                rc.setPocketPCStatus(rs.getInt(idx++));

                rc.setSettlementstatus(rs.getInt(idx++));
                // Start and return times are read twice from the same column, once as a time and
                // once as a full timestamp, so each uses a saved index instead of idx++.
                int startTimeIndex = idx++;
                rc.setStartTime(rs.getTime(startTimeIndex));
                rc.setStartTimestamp(rs.getTimestamp(startTimeIndex));
                
                int returnTimeIndex = idx++;
                rc.setReturnTime(rs.getTime(returnTimeIndex));
                rc.setReturnTimestamp(rs.getTimestamp(returnTimeIndex));
                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));
                // PAIDINADVANCEUSED and the other sum subqueries return null when no invoice
                // matches; getDouble turns that into 0.
                rc.setPaidInAdvanceUsed(rs.getDouble(idx++));
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));
                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));
                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                }
                else
                {
                    rc.getRoute().setDepot(null);
                    // Two increments skip the depot code and description.
                    idx++;
                    idx++;
                }
                // District, district plant and district manager come from inner joins, so they are
                // always present and read without a null check.
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                }
                else
                {
                    rc.setDTOTruck(null);
                    // Two increments skip the truck code and description.
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                }
                else
                {
                    rc.getRoute().setRouteManager(null);
                    // Two increments skip the route manager number and name.
                    idx++;
                    idx++;
                }
                // undelivered stops
                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                // no of transactions
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                // Transactions for Approval
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                // Rejected Transactions
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                // Invoice Line Adj Transactions
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                // Order Transactions
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                // Drivers expenses
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                // End of Driver's expenses
                rc.setSoilcountstatus(rs.getInt(idx++));
                rc.setReturnStatus(rs.getInt(idx++));
                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));

                // The extra info comes from a left outer join; with no matching row its id reads
                // as 0 and every review flag is false, since only "Y" counts as true.
                RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(rs.getLong(idx++));
                routeControlExtraInfo.setSoilCountReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setAccountsReceivableReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setInvoiceAdjustmentReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setWearerMaintenanceReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setContactsReview("Y".equals(rs.getString(idx++)));
                routeControlExtraInfo.setNextRoutePreview("Y".equals(rs.getString(idx++)));
                // Last column, so idx is not advanced.
                routeControlExtraInfo.setTaxStatus(rs.getInt(idx));
 
                rc.setRouteControlExtraInfo(routeControlExtraInfo);
                // The invoice header totals are filled in here, and the following setters
                // overwrite the adjustment, pay-this and undelivered totals read from ROUTECONTROL
                // with the sums from the invoices.
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(rc);
                
                // These per-invoice sums take precedence over the stored ROUTECONTROL columns read
                // above.
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());
                
                
                ret.add(rc);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions, including the IllegalArgumentException for missing selection,
            // propagate unchanged; only checked exceptions go to the server handler.
            throw e;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Returns null when a checked exception was handled before the list was created.
        return ret;
    }

    /**
     * Returns the employees for the route manager or district manager combo of the route check-in screen.
     * 
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria sc)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "";
        try
        {
            // construct query
            int routeCheckInFilter = 0;
            int idx = 1;
            // routeCheckInFilter chooses the query: 1 lists route managers, 2 lists district
            // managers. The condition is removed so it is not turned into SQL.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter");
            if (co != null)
            {
                routeCheckInFilter = ((Integer) co.value).intValue();
                sc.removeCondition(co);
            }
            // Any other value leaves the statement empty, which would fail when prepared.
            if (routeCheckInFilter == 1)
            {
                sqlStatement = "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
                                    "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
                                    " where A.ROUTE_ID = R.ROUTE_ID\n" +
                                    "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            }
            else if (routeCheckInFilter == 2)
            {
                sqlStatement = "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
                                    "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R" +
                                    "\n" +
                                    " where A.ROUTE_ID = R.ROUTE_ID \n" +
                                    "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
                                    "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                                    "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                                    "   and DP.Plant_Id = A.Plant_Id\n";
            }
            String sqlWhere = getSQLWhere(sc);
            // The where clause is appended and bound only when getSQLWhere returns non-null,
            // keeping placeholders and bound values in step.
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
            {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList();
            idx = 1;
            Employee emp = null;
            while (rs.next())
            {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);

            }
        }
        catch (Exception e)
        {
            // Every exception, runtime ones included, is passed to the handler; the method returns
            // null if it does not rethrow.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns all customers visited at a Route Control list.  The customers
     * are NOT distinct the same customer can be returned multiple times
     * 
     * @param routeControlList List of Route Controls
     * @return ArrayList<Customer> customers
     */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList)
            throws ServerArchipelException
    {
        return getAllCustomerForRC(routeControlList, false);
    }
    /**
     * Returns all customers visited at a Route Control list
     * 
     * @param routeControlList List of Route Controls
     * @param distinct true -- the list contains ONLY distinct customers<br>
     *                 false -- the list contains customers but they may be duplicates<br>
     * @return ArrayList<Customer> customers
     */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean distinct)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;
        try
        {
            // A null or empty list returns null, not an empty list, and no query is run.
            if (routeControlList == null || routeControlList.isEmpty())
            {
                return list;
            }
            // With distinct the database removes duplicate customer ids; otherwise a customer is
            // returned once per stop.
            if (distinct)
            {
                sqlStatement =
                        "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }
            else
            {
                sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
            }
            // Route control ids are built into an IN list as literal text, e.g. ids 5, 8, 9 give
            // "(5, 8, 9)". The closing parenthesis is added on the element whose position equals
            // the list size.
            StringBuilder rcIDs = new StringBuilder("(");
            Iterator<RouteControl> it = routeControlList.iterator();
            int index = 1;
            while (it.hasNext())
            {
                RouteControl rc = it.next();
                ABSStringUtils.concatenateStringsToStringBuilder(rcIDs, new String[] { "" + rc.getID()
                        + (index == routeControlList.size() ? ")" : ", ") });
                index++;
            }
            sqlStatement += rcIDs.toString();
            stmt = con.prepareStatement(sqlStatement);
            // stops with status 2 are skipped
            stmt.setInt(1, 2);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list, not the row count.
            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next())
            {
                Customer cust = new Customer();
                // Only the customer id is filled; other customer fields stay at their defaults.
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return list;
    }


    @Override
    public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routeControl)
            throws ServerArchipelException {
        // Connections come from the current transaction and are not closed here; only the result
        // set and statement are.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            // Only stops with status 0 or 3 count; DISTINCT returns each customer once. The
            // customers carry only their id.
            sqlStatement =
                    "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();
            list = new ArrayList<Customer>();
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);

        }

        // Reached only after a handled SQL error; an empty result from the query returns the empty
        // list above instead.
        return Collections.emptyList();
    }

    @Override
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                    "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            // Unlocking clears both the workstation and the lock time; locking stamps the
            // session's workstation and the current time.
            if (unlock) {
                // unlock = null. null workstation and null time
                stmt.setNull(1, java.sql.Types.NUMERIC);
                stmt.setNull(2, java.sql.Types.TIMESTAMP);
            } else {
                stmt.setLong(1, getSession().getWorkstation().getID());
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;

        double totalCodPreBilled = 0;
        double totalCodPayThisAmnt = 0;
        double totalCodPlusAdj = 0;
        double totalCodMinusAdj = 0;

        double totalChargePreBilled = 0;
        double totalChargePayThisAmnt = 0;
        double totalChargePlusAdj = 0;
        double totalChargeMinusAdj = 0;

        try {
            String sqlStatement =
                    "SELECT IH.INVOICEHEADER_ID\n" +
                            "  FROM INVOICEHEADER IH\n" +
                            " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                            "   AND IH.DOCUMENTTYPE = ?\n" +
                            "   AND IH.INVOICETYPE = ?\n" +
                            "   AND IH.INVOICEDATE <= ?\n" +
                            "   AND IH.ROUTE_ID = ?\n" +
                            "   AND IH.STOP_ID IS NULL\n" +
                            "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";

            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setDate(idx++, routeControl.getDrivingDate());
            stmt.setLong(idx++, routeControl.getRoute().getID());
            stmt.setString(idx++, "1");
            rs = stmt.executeQuery();
            // Each matching invoice is attached to the stop loaded by routeStop.getSystemUserID()
            // and to this route control, then stored before its amounts are summed. Storing inside
            // the loop means a failure partway leaves earlier invoices updated.
            while (rs.next()) {
                found = true;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
                genericLoad(ih);
                Stop stop = new Stop(routeStop.getSystemUserID());
                genericLoad(stop);
                ih.setStop(stop);
                ih.setRouteControl(routeControl);
                genericStore(ih);
                // Only payment methods 1 and 2 accumulate totals; any other method still moves the
                // invoice but adds nothing. Pre-billed amount feeds both the pre-billed and the
                // pay-this-amount totals.
                if (routeStop.getCustomer().getPaymentMethod() == 1) {
                    totalCodPreBilled += ih.getPreBilledAmount();
                    totalCodPayThisAmnt += ih.getPreBilledAmount();
                    totalCodPlusAdj += ih.getTotalPlusAdjustment();
                    totalCodMinusAdj += ih.getTotalMinusAdjustment();
                }
                if (routeStop.getCustomer().getPaymentMethod() == 2) {
                    totalChargePreBilled += ih.getPreBilledAmount();
                    totalChargePayThisAmnt += ih.getPreBilledAmount();
                    totalChargePlusAdj += ih.getTotalPlusAdjustment();
                    totalChargeMinusAdj += ih.getTotalMinusAdjustment();
                }
            }
            // The route control is reloaded before adding, so totals build on stored values rather
            // than on a possibly stale in-memory copy; nothing is reloaded or changed when no
            // invoice matched. For example, a stored COD pre-billed total of 100 plus invoices of
            // 20 and 30 gives 150. The new totals are only set on the object here, not stored.
            if (found) {
                load(routeControl);
                routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
                routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
                routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
                routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);

                routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
                routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
                routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
                routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            List<Long> ids = new ArrayList<Long>();
            // The ids arrive as one comma-separated string; any empty or non-numeric part throws
            // NumberFormatException, which is handled like a database error and leaves nothing
            // updated.
            for (String part : routeControlIDs.split(",")) {
                ids.add(Long.parseLong(part.trim()));
            }
            sqlStatement =
                    "UPDATE ROUTECONTROL SET POCKETPCSTATUS = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                            " WHERE " + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", ids.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, pocketPCStatus);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            for (Long id : ids) {
                stmt.setLong(index++, id);
            }

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            sqlStatement =
                    "select distinct bu.businessunit_id \n" +
                            "from routecontrol rc, customer c, businessunit bu, plant p \n" +
                            "where rc.route_id = ? \n" +
                            "and rc.plant_id = p.plant_id \n" +
                            "and bu.plant_id = p.plant_id \n" +
                            "and c.customer_id = ? \n" +
                            (drivingDate != null ? "and rc.drivingdate = ? \n" : "");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            if (drivingDate != null) {
                stmt.setDate(3, drivingDate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 signals both "not found" and a handled failure.
                return -1; // not found
            } else {
                return rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement =
                    "UPDATE routecontrol rc\n" +
                            "   set rc.emailstatuscntusagerpt = ?, \n" +
                            "       rc.systemuser_id = ?, \n" +
                            "       rc.timestamp =?  \n" +
                            " WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasBDE() {
        return CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }

    @Override
    public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement =
                    "UPDATE routecontrol rc\r\n" +
                            "   SET rc.emailstatuscntusagerpt =\r\n" +
                            (checkForStatusNotApplicable ? "       (case when\r\n" +
                                    "        ? = (select sum(s.emailstatuscntusagerpt)\r\n" +
                                    "               from stop s\r\n" +
                                    "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n" +
                                    "        else\r\n"
                                    : ""
                            ) +
                            // take the min status of the stops that is greater than the given status
                            "        (select min(s.emailstatuscntusagerpt)\r\n" +
                            "           from stop s\r\n" +
                            "          where s.routecontrol_id = rc.routecontrol_id\r\n" +
                            "            and s.emailstatuscntusagerpt > ?) " + (checkForStatusNotApplicable
                                    ? " end ), "
                                    : ", ") +
                            "       rc.systemuser_id = ?,\r\n" +
                            "       rc.timestamp =? \r\n" +
                            " WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Binding count depends on checkForStatusNotApplicable: three status values with the
            // CASE expression, one without, before the user, timestamp and id.
            if (checkForStatusNotApplicable) {
                stmt.setInt(idx++, 0);
                stmt.setInt(idx++, 0);
            }
            stmt.setInt(idx++, 0);

            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
        // Without a driver set, take the route's driver, if it has one.
        Employee driver = obj.getDriver();
        if (driver == null) {
            Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
            if (routeDriver != null) {
                obj.setDriver(routeDriver);
            }
        }
    }

    @Override
    public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // picked up containers of the distribution point on stops of route controls driven on collectionDate
        try {
            sqlStatement =
                    "SELECT COUNT(1)\r\n" +
                            "  FROM PICKEDUPCONTAINERS PC\r\n" +
                            "  JOIN STOP S\r\n" +
                            "    ON PC.STOP_ID = S.STOP_ID\r\n" +
                            "  JOIN ROUTECONTROL RC\r\n" +
                            "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                            " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n" +
                            "   AND RC.DRIVINGDATE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distrPointID);
            stmt.setDate(2, collectionDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // COUNT always yields one row, so the result is true when at least one picked-up
            // container exists for that point and date.
            return rs.getLong(1) > 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updatePackingStatusAfterPNReduce(ArrayList<Long> pnIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            long statusPN =
                    appServerCache.getStatusID("PN", "10", getSession().getLocale());
            String sqlStatement =
                    "update ROUTECONTROL A\n" +
                            "   set A.PACKINGSTATUS = ?, A.SYSTEMUSER_ID = ?, A.TIMESTAMP = ?\n" +
                            " where A.ROUTECONTROL_ID in (select distinct PN.ROUTECONTROL_ID\n" +
                            "                               from PACKINGNOTE PN\n" +
                            "                              where PN.STATUS_ID = ? and\n" +
                            prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) +
                            ")";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The value 2 is written as the new packing status for every route control owning a
            // matching packing note in the looked-up status.
            stmt.setLong(index++, 2L);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, statusPN);
            for (int i = 0; i < pnIDs.size(); i++) {
                stmt.setLong(index++, pnIDs.get(i));
            }

            long rows = stmt.executeUpdate();
            logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
        } catch (Exception e) {
            // Failures are only logged here, unlike the other methods, so a caller is not told the
            // packing status update failed.
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param deliveryDateDate : if this is the maximum date, selects route controls with original driving date
     *                         from today on, else selects route controls with exactly this original driving date
     */
    @Override
    public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber,
                                                                  long chainID, long masterAccountID,
                                                                  Date deliveryDateDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // use Set to avoid duplicate route controls
        Set<RouteControl> al = new HashSet<RouteControl>();
        long customerID = -1;
        long previousCustomerID = -1;

        try {
            // A date equal to the maximum date means "from today on": the query then uses >= with
            // the current date instead of = with the given date.
            boolean selectionByDeliveryDate =
                    ABSDateUtils.compareSQLDates(deliveryDateDate, ABSDateUtils.getABSMaxDate()) != 0;

            String sqlStatement =
                    " select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n" +
                            "  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n" +
                            " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n" +
                            "   and RC.ROUTE_ID = R.ROUTE_ID \n" +
                            "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
            if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
                // The upper bound is bound first and the lower second, matching the order of the
                // two placeholders; the range filter applies only when both numbers are positive.
                sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n" + "   and C.CUSTOMERNUMBER >= ? \n";
            }
            if (chainID > 0) {
                sqlStatement += "   and C.CHAIN_ID = ? \n";
            }
            if (masterAccountID > 0) {
                sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n";
            }
            sqlStatement +=
                    "   and S.STATUS not in (?, ?) \n" +
                            "   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n" +
                            "   and RC.INVOICESGENERATED = ? \n" + " order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameters are bound in the same order and under the same conditions as the optional
            // clauses were appended. Adding a clause above needs a matching bind here at the same
            // position.
            if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
                stmt.setLong(index++, maxCustomerNumber);
                stmt.setLong(index++, minCustomerNumber);
            }
            if (chainID > 0) {
                stmt.setLong(index++, chainID);
            }
            if (masterAccountID > 0) {
                stmt.setLong(index++, masterAccountID);
            }
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            if (selectionByDeliveryDate) {
                stmt.setDate(index++, deliveryDateDate);
            } else {
                // The current time is truncated to a day only by the database comparison on the
                // DATE column, so this acts as "today".
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            }
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;

                customerID = rs.getLong(index++);
                // Rows are ordered by customer, then original driving date, so skipping repeats of
                // the previous customer keeps only the earliest route control per customer. The
                // check depends on that ORDER BY; without it a customer could contribute several
                // route controls.
                if (previousCustomerID != -1 && customerID == previousCustomerID) {
                    continue;
                }

                RouteControl rc = new RouteControl(rs.getLong(index++));
                load(rc);
                rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));
                al.add(rc);
                previousCustomerID = customerID;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // The cast holds only while Collectors.toList() returns an ArrayList. The HashSet gives
        // the result no defined order, so the customer ordering of the query is lost here.
        return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
    }

    @Override
    public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            stmt = con.prepareStatement("select RC.POCKETPCSTATUS " +
                    "  from ROUTECONTROL RC, STOP S " +
                    " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
                    "   and S.STOP_ID = ? "                           // 1
            );
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            // 0 is returned both when the stop has no route control and after a handled failure.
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

    @Override
    public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select max(rc.drivingdate) " +
                        " from routecontrol rc\r\n" +
                        " where rc.routecontrol_id in " +
                        "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            // max() yields one row even with no moved stop, so null comes back through getDate
            // rather than from this branch.
            if (!rs.next()) {
                return null;
            }

            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select count(*)\r\n" +
                        "  from ROUTECONTROL RC\r\n" +
                        " where RC.ROUTECONTROL_ID = ?\r\n" +
                        "   and RC.SETTLEMENTSTATUS = ?\r\n";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, routeControlID);
            // Settled means settlement status 3 only; the WebX check below also accepts 4.
            stmt.setInt(2, 3);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            return rs.getInt(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select 1 \n" +
                        "  from ROUTECONTROL RC \n" +
                        " where RC.ROUTECONTROL_ID = ? \n" +
                        "   and RC.SETTLEMENTSTATUS in (?, ?)\n";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, routeControlID);
            stmt.setInt(2, 3);
            stmt.setInt(3, 4);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }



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


	/**
	 * Loads the next route control of the route with the given code, after the current driving date
	 *
	 * @param routeCode the route code
	 * @param currentDrivingDate current Driving Date
	 *
	 * @return the next route control of the route with the given code, or null if there is none
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */	
	@Override
	public RouteControl getNextRouteControlByCode(String routeCode, java.sql.Date currentDrivingDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The strict "greater than" skips any route control on the current driving date
			// itself, and "fetch first 1 rows only" together with the ascending order returns the
			// nearest later one.
			final String sqlStatement =
					"select RC.ROUTECONTROL_ID\n" +
							"          from ROUTECONTROL RC, ROUTE R\n" +
							"         where RC.ROUTE_ID = R.ROUTE_ID\n" +
							"           and R.ROUTECODE = ?\n" +
							"           and RC.DRIVINGDATE > ?\n" +
							"           and RC.PLANT_ID = ?\n" +
							"         order by RC.DRIVINGDATE asc\n" +
							"fetch first 1 rows only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, routeCode);
			stmt.setDate(index++, currentDrivingDate);
			// The plant filter is taken from the session's current business unit, not passed in by
			// the caller.
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return new RouteControl(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long plantId, long customerId) throws ServerArchipelException {
		List<RouteControl> result = null;
		// The search starts tomorrow, one day after the current system date, and moves forward a
		// day at a time until at least one route control qualifies.
		java.sql.Date nextAvailableDate = ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), 1);
		result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
		// The loop ends only when the query returns a non-empty list for the date being tried.
		while(result.isEmpty()){
			nextAvailableDate = ABSDateUtils.getDatePlusDays(nextAvailableDate, 1);
			result = getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId, nextAvailableDate, true);
		}
		// The date that produced the first non-empty result is returned as a long.
		return (ABSDateUtils.fromDateToLong(nextAvailableDate));
	}


	@Override
	public Long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long plantId, long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select RC.DRIVINGDATE\n" +
					"from ROUTECONTROL RC join  STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
					"join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID\n" +
					"where RC.SETTLEMENTSTATUS != ?\n" +
					"and RC.POCKETPCSTATUS in (?, ?)\n" +
					"and S.CUSTOMER_LINK_ID = ?\n" +
					"and S.STATUS in (?, ?)\n" +
					"and R.PLANT_ID = ?\n" +
					"and RC.DRIVINGDATE > ?\n" +
					"order by RC.DRIVINGDATE asc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same int codes are bound to different columns: the settlement status to exclude,
			// then the two allowed pocket PC statuses, then the two allowed stop statuses. Keep
			// this order in step with the placeholders.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, plantId);
			// Only driving dates strictly after today qualify; the rows are sorted ascending, so
			// the first row is the earliest such date.
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();

			if(rs.next()) return ABSDateUtils.fromDateToLong(rs.getDate(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached when no row matched or the query failed; either way the answer falls back to
		// tomorrow.
		return ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now().plusDays(1)));
	}

	/**
	 * Get driving date
	 *
	 * @param routeControlID the id of the route control for which to get the driving date
	 *
	 * @return driving date for the given routeControlID
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */	
	@Override
	public java.sql.Date getDrivingDate(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sql = "select rc.drivingdate " +
				"  from routecontrol rc " +
				" where rc.routecontrol_id = ?" ;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1,  routeControlID);

			rs = stmt.executeQuery();

			if(!rs.next()){
				return null;
			} else {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}


	/**
	 * Returns the list of the internal BU of the given RC
	 *
	 * @param routeControlID  the id of the route control.
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getInternalBUListForRouteControl(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Long> internalBUList = new ArrayList<>();

		try {
			final String sqlStatement =
					"select RBU.INTERNALPROCESSINGBU_ID " +
							"from ROUTECONTROLINTERNALBU RBU " +
							"where RBU.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			// A route control without internal business units gives an empty list, and an error
			// after some rows returns those rows read so far.
			while (rs.next()) {
				internalBUList.add(Long.valueOf(rs.getLong(1)));
			}

			return internalBUList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

			return internalBUList;
		} finally {
			DbUtils.close(rs, stmt);

		}
	}


	/**
	 *
	 * Set the settlement status to Not started for all the route controls that are linked to the given batch by using
	 * Routecontrolextrainfo.vertexpostingbatchid column.
	 *
	 * @param batchID the postingbatch id
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@Override
	public void updateSettlementStatusNotStartedUsingTheBatchID(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Every route control with an extra-info row pointing at this posting batch gets
			// settlement status 1; a batch with no such rows updates nothing.
			final String sqlStatement = "update  ROUTECONTROL RC\n" +
					" set RC.SETTLEMENTSTATUS = ? " +
					" where exists (" +
					" select 1" +
					" from ROUTECONTROLEXTRAINFO RCE" +
					" where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					" and RCE.VERTEXPOSTINGBATCHID = ?" +
					" )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, 1L);
			stmt.setLong(2, batchID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(stmt);
		}
	}


	/**
	 * Locks the route controls linked to the given vertex quote batch
	 *
	 * @param vertexBatchID the id of the vertex quote batch
	 * @throws ServerArchipelException thrown in case of errors of any sort
	 */
	@Override
	public void lockRouteControlForVBC(long vertexBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// "for update nowait" takes row locks on the matching route controls within the
			// current transaction and fails at once, instead of waiting, if another session
			// already holds one. The rows themselves are never read; only the locks matter.
			final String sqlStatement =
					"select ROUTECONTROL_ID" +
							"   from ROUTECONTROL RC" +
							"  where exists " +
							" (select 1" +
							"     from ROUTECONTROLEXTRAINFO RCE" +
							"    where RCE.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
							"      and RCE.VERTEXQUOTEBATCHID = ?) for update nowait";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, vertexBatchID);

			stmt.executeQuery();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The join conditions carry all the filters, so an inner join with them in the on clause
		// behaves like a where clause. The count is always one row, so returning false on no row
		// only covers an empty result set.
		String sqlStatement =
				"select count(1)\n" +
						"  from INVOICEHEADER IH\n" +
						"  join ROUTECONTROL RC\n" +
						"    on IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
						"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
						"   and IH.INVOICETYPE = ?\n" +
						"   and RC.POCKETPCSTATUS = ?\n" +
						"   and IH.REALCOLLECTIONTYPE = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Invoice type, pocket PC status and real collection type are all bound to 1.
			stmt.setLong(2, 1L);
			stmt.setLong(3, 1L);
			stmt.setLong(4, 1L);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
			return rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RouteControl> result = new ArrayList<>();

		try {
			// Newest route controls come first because of the descending ID order. The route
			// number is the only route field filled in.
			final String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER \r\n" +
					"  from ROUTECONTROL RC \r\n" +
					"  join ROUTE R \r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" +
					" where R.AUTOMATICSETTLEMENT = 'Y' \r\n" +
					"   and RC.SETTLEMENTSTATUS = ? \r\n" +
					"   and RC.POCKETPCSTATUS = ? \r\n" +
					"   and RC.PLANT_ID = ? \r\n" +
					" order by RC.ROUTECONTROL_ID desc ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Settlement status 1 and pocket PC status 2 select the route controls ready for
			// automatic settlement on routes flagged 'Y'.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControl.setRoute(new Route());
				routeControl.getRoute().setRouteNumber(rs.getInt(3));

				result.add(routeControl);
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadSalesNoteCustomerList(RouteControl routeControl, long invoiceBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<Long> salesNoteCustomerList = new ArrayList<>();

		try {
			// The three packing note statuses are looked up by code in the cache using the session
			// locale, so their IDs are not fixed values.
			long statusPackingNoteID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());

			final String sqlStatement =
					"select C.CUSTOMER_ID" +
							"   from PACKINGNOTE PN" +
							"   join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" +
							"   join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID" +
							"   join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID" +
							"   join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID" +
							"  where PN.ORIGIN = ?" +
							"    and PN.STATUS_ID in (?, ?, ?)" +
							"    and PN.PROCESSBUSINESSUNIT_ID = ?" +
							"    and PN.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Origin 11 restricts the packing notes to one origin; customers are reached through
			// distribution point, department and customer.
			stmt.setInt(1, 11);
			stmt.setLong(2, statusPackingNoteID);
			stmt.setLong(3, statusInProgressID);
			stmt.setLong(4, statusProcessedID);
			stmt.setLong(5, invoiceBU);
			stmt.setLong(6, routeControl.getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				salesNoteCustomerList.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list is set even after a failure, so the route control then gets an empty or partly
		// filled list, never null.
		routeControl.setSalesNoteCustomerList(salesNoteCustomerList);
	}

	@Override
	public RouteControl getRouteControlInfoForMarkReadyForTransfer(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement =
					"select E.EMPLOYEE_ID,\r\n" +
							"       E.MOBILEDEVICE_ID,\r\n" +
							"       case\r\n" +
							"         when exists (select ST.STOPTYPE\r\n" +
							"                 from STOP ST\r\n" +
							"                where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"                  and ST.STATUS not in (?, ?, ?)\r\n" +
							"                  and ST.STOPTYPE <> ?) then\r\n" +
							"          0\r\n" +
							"         else\r\n" +
							"          1\r\n" +
							"       end HASONLYPICKUPSTOPS,\r\n" +
							"       RC.DRIVINGDATE,\r\n" +
							"       RC.PACKINGSTATUS,\r\n" +
							"       RC.POCKETPCSTATUS,\r\n" +
							"       RC.SETTLEMENTSTATUS,\r\n" +
							"       RC.INVOICESGENERATED,\r\n" +
							"       RC.ROUTE_ID,\r\n" +
							"       R.SPAREROUTE\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							"  join ROUTE R\r\n" +
							"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" +
							"  left join EMPLOYEE E\r\n" +
							"    on E.EMPLOYEENUMBER = RC.DRIVERNUMBER\r\n" +
							" where RC.ROUTECONTROL_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The first three values are the stop statuses ignored by the pickup-only check, the
			// fourth is the stop type that counts as a pickup, and the last is the route control
			// ID; the order must match the placeholders in the SQL.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 2);
			stmt.setLong(index, routeControlID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			// Reset the counter, since it was used for the statement parameters and the result
			// columns are read again from column 1 in select order.
			index = 1;

			RouteControl routeControl = new RouteControl(routeControlID);

			// When EMPLOYEE_ID is null the driver is left unset, so the left join to EMPLOYEE can
			// yield a route control without a driver instead of one with driver ID 0.
			long employeeID = rs.getLong(index++); //getLong returns 0 for a null EMPLOYEE_ID, so use wasNull() to verify the value
			if (!rs.wasNull()) {
				routeControl.setDriver(new Employee(employeeID));
			}

			// The device ID is read from the same left-joined EMPLOYEE row as the driver ID, so a
			// non-null value here comes from the employee row set as driver just above.
			long mobileDeviceID = rs.getLong(index++);
			if (!rs.wasNull()) {
				routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
			}

			// HASONLYPICKUPSTOPS is 1 only when no stop of this route control has a status outside
			// the three excluded ones and a stop type other than the one bound fourth; a route
			// control with no stops at all also yields 1.
			routeControl.setHasOnlyPickStops(rs.getInt(index++) == 1);
			routeControl.setDrivingDate(rs.getDate(index++));
			routeControl.setPackingstatus(rs.getInt(index++));
			routeControl.setPocketPCStatus(rs.getInt(index++));
			routeControl.setSettlementstatus(rs.getInt(index++));
			routeControl.setInvoicesGenStatus(rs.getInt(index++));

			routeControl.setRoute(new Route(rs.getLong(index++)));
			// Only the exact string "Y" marks a spare route; null or any other value reads as
			// false.
			routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index)));

			return routeControl;
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		super.actionsAfterRemovePO(id);
		// Virtual routes are unlinked from a removed main route control only when the combined
		// route logistics module is active.
		boolean hasCombineRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		if (hasCombineRouteLogistics) {
			unlinkVirtualRoutes(id);
		}
	}

    private void unlinkVirtualRoutes(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
			// Virtual route controls keep their extra-info rows; only the link to the removed main
			// route control is cleared.
			final String sqlStatement =
					"update ROUTECONTROLEXTRAINFO RCEI\r\n" +
					"   set RCEI.MAINROUTECONTROL_ID = null\r\n" +
					" where RCEI.MAINROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			stmt.executeUpdate();
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}


	@Override
	public List<Long> getVirtualRouteControlsIDsList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;

		List<Long> routeControls = new ArrayList<>();

		try {
			final String sqlStatement =
					"select RCEI.ROUTECONTROL_ID\r\n" +
							"  from ROUTECONTROLEXTRAINFO RCEI\r\n" +
							" where RCEI.MAINROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			// The same counter value 1 is used for the parameter and for the result column, since
			// both are the first position.
			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				routeControls.add(Long.valueOf(rs.getLong(index)));
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		Map<RouteControl, Integer> routeControls = new HashMap<>();

		try {
			// The main route control and all virtual ones linked to it are counted together, and
			// only stops numbered 0 are counted. Route controls without such stops do not appear
			// in the map.
			final String sqlStatement =
					"select S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER, count(S.STOP_ID)\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							"  join STOP S\r\n" +
							"    on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
							"  join PLANT P\r\n" +
							"    on P.PLANT_ID = RC.PLANT_ID\r\n" +
							"  join ROUTE R\r\n" +
							"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
							" where (RC.ROUTECONTROL_ID = ? or\r\n" +
							"       RC.ROUTECONTROL_ID in\r\n" +
							"       (select RCEI.ROUTECONTROL_ID\r\n" +
							"           from ROUTECONTROLEXTRAINFO RCEI\r\n" +
							"          where RCEI.MAINROUTECONTROL_ID = ?))\r\n" +
							"   and S.STOPNUMBER = 0\r\n" +
							" group by S.ROUTECONTROL_ID, P.CODE, R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, mainRouteControlID);
			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column reading restarts at 1 for each row.
				index = 1;
				RouteControl rc = new RouteControl(rs.getLong(index++));

				rc.setPlant(new Plant());
				rc.getPlant().setCode(rs.getString(index++));

				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(index++));

				// Each key is a new RouteControl per row, so map lookups depend on how
				// RouteControl defines equality.
				routeControls.put(rc, rs.getInt(index)); // stops
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		RouteControl routeControl = null;

		try {
			// Only the ID and the optimizing status are loaded; null is returned when no row has
			// this ID.
			final String sqlStatement =
					"select RC.ROUTECONTROL_ID,\r\n" +
							"       RC.OPTIMIZINGSTATUS\r\n" +
							"  from ROUTECONTROL RC\r\n" +
							" where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index, mainRouteControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setOptimizingStatus(rs.getInt(index));
			}

		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControl;
	}

	@Override
	public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		Map<Long, Integer> routes = new HashMap<>();

		// An empty list returns at once, so no SQL is built with an empty IN condition.
		if (routeControlIDs.isEmpty()) {
			return routes;
		}

		try {
			final String sqlStatement =
					"select S.ROUTECONTROL_ID, count(1)\r\n" +
							"  from STOP S\r\n" +
							" where S.STOPNUMBER = 0\r\n" +
							"   and " + prepareConditionsForSqlInSplitted("S.ROUTECONTROL_ID", routeControlIDs.size()) +
							" group by S.ROUTECONTROL_ID";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Each ID fills its own placeholder, so duplicate IDs are bound twice but give a
			// single grouped row.
			for (int i = 0; i < routeControlIDs.size(); i++) {
				stmt.setLong(idx++, routeControlIDs.get(i));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				long routeControlID = rs.getLong(index++);

				routes.put(routeControlID, rs.getInt(index));
			}
		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routes;
	}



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



	@Override
	public void checkRouteControlAlreadyCreatedAndLoadInfo(RouteControl routeControl)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select RC.ROUTECONTROL_ID, "
							+ "\t\t\t RC.INVOICESGENERATED, "
							+ "\t\t\t RC.PACKINGSTATUS "
							+ "\tfrom ROUTECONTROL RC "
							+ " where RC.ROUTE_ID = ? "
							+ "   and RC.DRIVINGDATE = ? ";
		try {
			stmt = con.prepareStatement(sqlString);
			int idx = 1;
			stmt.setLong(idx++, routeControl.getRoute().getID());
			stmt.setDate(idx, routeControl.getDrivingDate());
	
			rs = stmt.executeQuery();
			// If no row exists for route and driving date, routeControl is left unchanged, so
			// callers can tell a new entry by its unset ID.
			if (rs.next()) {
				routeControl.setID(rs.getLong(1));
				routeControl.setInvoicesGenStatus(rs.getInt(2));
				routeControl.setPackingstatus(rs.getInt(3));
			}
		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Employee getDriverEmployeeFromRouteControl(long routeTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee driver = null;

		try {
			String sqlStatement = "select EMP.EMPLOYEE_ID, EMP.EMPLOYEENUMBER, EMP.NAME "
								+ " from ROUTECONTROL RC "
								+ " join ROUTETRANSACTION RT "
								+ "   on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
								+ " join EMPLOYEE EMP "
								+ "   on EMP.EMPLOYEENUMBER = RC.DRIVERNUMBER"
								+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransactionID);
			rs = stmt.executeQuery();
			int idx = 1;
			// Returns null when the transaction has no route control or no employee with the
			// driver number; only the first match is read.
			if (rs.next()) {
				driver = new Employee(rs.getLong(idx++));
				driver.setEmployeeNumber(rs.getLong(idx++));
				driver.setName(rs.getString(idx));
			}
		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return driver;
	}
	
	@Override
	public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin)
			throws ServerArchipelException {
		// A null or empty ID list returns before any SQL is built, so no update is issued with an
		// empty condition.
		if (ABSSystemUtils.isEmpty(routeControlIDs))
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// status and origin are only updated when a valid value is passed
			String sqlStatement = "update ROUTECONTROL "
					+ "                  set " +  (settlementStatus > 0 ? "SETTLEMENTSTATUS = ?, " : " ") 
					+ "                       " + (settlementOrigin >= 0 ? "SETTLEMENTORIGIN = ?, " : " ") 
													+ "                       SYSTEMUSER_ID = ?, "
													+ "                       TIMESTAMP = ? "
													+ "                 where " + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", routeControlIDs.size());

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			if (settlementStatus > 0)
				stmt.setLong(idx++, settlementStatus);
			if (settlementOrigin >= 0)
				stmt.setInt(idx++, settlementOrigin);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// IDs are bound in list order after SYSTEMUSER_ID and TIMESTAMP, matching the
			// placeholders produced for routeControlIDs.size() entries.
			for (Long rcID : routeControlIDs)
				stmt.setLong(idx++, rcID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public RouteControl getRouteControlForNextWeek(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// same route, original driving date seven days later, in the current plant
			String sqlStatement = "select RC.ROUTECONTROL_ID "
					+ " from ROUTECONTROL RC"
					+ " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in "
					+ "      (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE + 7 "
					+ "         from ROUTECONTROL RC2"
					+ "         where RC2.ROUTECONTROL_ID = ?)"
					+ "   and RC.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			// Only the first matching row is used; with several matches in the plant the choice
			// depends on database row order.
			if (!rs.next())
				return null;

			return new RouteControl(rs.getLong(1));

		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}


    @Override
    public List<RouteControl> getRouteControls(List<Long> rcList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> result = new ArrayList<RouteControl>();
        // Column order here is fixed. Each read further down takes the next index, so adding,
        // removing or moving a column shifts every later read.
        String sqlStatement = "select A.ROUTECONTROL_ID,\r\n" +
            "       A.ORIGINALDRIVINGDATE,\r\n" +
            "       A.DRIVINGDATE,\r\n" +
            "       A.EXPORTDATE,\r\n" +
            "       A.PACKINGSTATUS,\r\n" +
            "       A.POCKETPCSTATUS,\r\n" +
            "       A.SOILCOUNTSTATUS,\r\n" +
            "       A.SETTLEMENTSTATUS,\r\n" +
            "       A.STRAIGHTEVENRETURNSTATUS,\r\n" +
            "       A.INVOICESGENERATED,\r\n" +
            "       A.SORTINGSTATUS,\r\n" +
            "       A.OPTIMIZINGSTATUS,\r\n" +
            "       A.STARTTIME,\r\n" +
            "       A.RETURNTIME,\r\n" +
            "       A.BULKPUTUPFIRSTTIMESTAMP,\r\n" +
            "       T.TRUCK_ID,\r\n" +
            "       T.CODE,\r\n" +
            "       T.DESCRIPTION,\r\n" +
            "       A.PLANT_ID,\r\n" +
            "       P.CODE,\r\n" +
            "       P.NAME,\r\n" +
            "       PAD.ADDRESS_ID,\r\n" +
            "       PAD.STREET,\r\n" +
            "       PAD.ZIPCODE,\r\n" +
            "       PAD.CITY,\r\n" +
            "       PAD.STATE,\r\n" +
            "       PAD.COUNTY,\r\n" +
            "       PAD.STREET2,\r\n" +
            "       PAD.HOUSENUMBER,\r\n" +
            "       PAD.HOUSENUMBEREXT,\r\n" +
            "       PAD.LATITUDE,\r\n" +
            "       PAD.LONGITUDE,\r\n" +
            "       RCD.EMPLOYEE_ID,\r\n" +
            "       RCD.EMPLOYEENUMBER,\r\n" +
            "       RCD.NAME,\r\n" +
            "       MD.MOBILEDEVICE_ID,\r\n" +
            "       MD.CODE,\r\n" +
            "       MD.DESCRIPTION,\r\n" +
            "       R.ROUTE_ID,\r\n" +
            "       R.ROUTENUMBER,\r\n" +
            "       R.ROUTECODE,\r\n" +
            "       R.DRIVINGDAY_ID,\r\n" +
            "       R.DAYSBEFORETOGENERATEGARMDELN,\r\n" +
            "       R.PRINTPICKLISTRSC,\r\n" +
            "       R.PUTUPREPORTROUTESTOP,\r\n" +
            "       R.SPLITPERPACKINGDEPT,\r\n" +
            "       R.PUTUPREPORTPERCUSTOMER,\r\n" +
            "       R.PUTUPREPORTPERROUTE,\r\n" +
            "       R.PUTUPREPORTPERDEPOT, \r\n" +
            "       R.PRINTORDERFORM,\r\n" +
            "       R.PRINTSOILTICKET,\r\n" +
            "       R.SPAREROUTE,\r\n" +
            "       R.STARTTIME,\r\n" +
            "       R.ENDTIME,\r\n" +
            "       DS.DELIVERYSCHEME_ID,\r\n" +
            "       DS.CODE,\r\n" +
            "       DS.FREQUENCY,\r\n" +
            "       DS.OFFSETWEEK,\r\n" +
            "       DS.DEFAULTDELIVERYSCHEME,\r\n" +
            "       RD.EMPLOYEE_ID,\r\n" +
            "       RD.EMPLOYEENUMBER,\r\n" +
            "       RD.NAME,\r\n" +
            "       D.DEPOT_ID,\r\n" +
            "       D.CODE,\r\n" +
            "       D.DESCRIPTION,\r\n" +
            "       DAD.ADDRESS_ID,\r\n" +
            "       DAD.STREET,\r\n" +
            "       DAD.ZIPCODE,\r\n" +
            "       DAD.CITY,\r\n" +
            "       DAD.STATE,\r\n" +
            "       DAD.COUNTY,\r\n" +
            "       DAD.STREET2,\r\n" +
            "       DAD.HOUSENUMBER,\r\n" +
            "       DAD.HOUSENUMBEREXT,\r\n" +
            "       DAD.LATITUDE,\r\n" +
            "       DAD.LONGITUDE,\r\n" +
            "       RCE.TAXSTATUS,\r\n" +
            "       case\r\n" +
            "         when exists (select 1\r\n" +
            "                 from STOP ST\r\n" +
            "                where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "                  and ST.STATUS not in (?, ?, ?)\r\n" +
            "                  and ST.STOPTYPE <> ?) then\r\n" +
            "          'N'\r\n" +
            "         else\r\n" +
            "          'Y'\r\n" +
            "       end ONLYPICKUPSTOPS,\n"+
            "       A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID ";
            
            // Optional column blocks are appended in the order bag tag, combined route logistics,
            // UNF custom. The mapping loop reads them in that same order, and each block is only
            // present when its flag is set, so both places must check the same flags.
            if(hasBagTag()){
                // The unloading status of the whole route control is 1 when no stop has a status
                // other than 1, and 3 when no stop has a status other than 3; otherwise it is 2. A
                // route control with no stops gets 1 because the first count is 0.
                sqlStatement += ",\r\n" + "(select case\n" + 
                "         when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.unloadingstatus <> 1\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          1\n" + 
                "          when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.unloadingstatus <> 3\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          3\n" + 
                "          else\n" + 
                "          2\n" + 
                "       end from dual)  ";
                
                // Same three-way rule as the unloading status, applied to the stop sorting status.
                sqlStatement += "," + "(select case\n" + 
                "         when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.sortingstatus <> 1\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          1\n" + 
                "          when (select count(*)\n" + 
                "                  from stop s\n" + 
                "                 where s.sortingstatus <> 3\n" + 
                "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" + 
                "          3\n" + 
                "          else\n" + 
                "          2\n" + 
                "       end from dual)  ";
                
                // Counts bags generated for the route control through its packing notes. Extra
                // bags ('N' excluded) are left out of both this count and the processed count, so
                // the two can be subtracted.
                sqlStatement += "," +"(select count(bt.bagtag_id)\n" + 
                "  from bagtag bt, packingnote pn\n" + 
                " where bt.packingnote_id = pn.packingnote_id\n" + 
                "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N')  ";
                
                sqlStatement += "," +"(select count(bt.bagtag_id)\n" + 
                "  from bagtag bt, packingnote pn\n" + 
                " where bt.packingnote_id = pn.packingnote_id\n" + 
                "   and pn.routecontrol_id = A.routecontrol_id\n" + 
                "   and pn.status_id = (select status_id\n" + 
                "                         from status\n" + 
                "                        where statustype = 'PN'\n" + 
                "                          and code = '30') and bt.extrabag = 'N')  ";
                
                // The four counts below have no placeholders, so they do not change the order in
                // which parameters are bound.
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.pickupstop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.pickupstop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id\n" + 
                "   and bt.status = 1)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.stop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id)  ";
                
                sqlStatement += ",(select count(*)\n" + 
                "  from bagtag bt, stop s\n" + 
                " where bt.stop_id = s.stop_id\n" + 
                "   and s.routecontrol_id = A.routecontrol_id\n" + 
                "   and bt.status = 1)";
            }
            // These columns carry aliases so they can be told apart from the base columns with the
            // same names. They are read by mapResultSetForCombineRouteLogistics, starting at the
            // index where the bag tag block ends.
            if(hasCombinedRouteLogistics()){
                sqlStatement += ",\r\n" + 
                        "\t RCEI.MAINROUTECONTROL_ID RCEIMR," + 
                        "    MRC.DRIVINGDATE, " + 
                        "\t MRC.PLANT_ID MRCPLANTID," + 
                        "    MRCP.CODE MRPC,  " + 
                        "\t RRCEI.ROUTE_ID RRCEIROUTEID," + 
                        "    RRCEI.STARTTIME RRCEISTARTTIME," + 
                        "    RRCEI.ENDTIME RRCEIENDTIME," + 
                        "    TMRC.TRUCK_ID TMRCTRUCKID," + 
                        "    TMRC.CODE TMRTRUCKCODE," + 
                        "   MRD.EMPLOYEE_ID MRDE," + 
                        "    MRD.EMPLOYEENUMBER MRDENR," + 
                        "    MRD.NAME MRDEN," + 
                        "   MRDM.MOBILEDEVICE_ID MRDMM," + 
                        "    MRDM.CODE MRDMC," + 
                        "    MRDM.DESCRIPTION MRDMD, " + 
                        "\t REI.ROUTE_ID REIROUTEID, " + 
                        "\t REI.MAINROUTE_ID REIMAINROUTEID, " + 
                        "\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE," + 
                        "    RREI.PLANT_ID RREIPLANTID," + 
                        "   MRP.CODE MPC, " + 
                        "\t RREI.STARTTIME RREISTARTTIME," + 
                        "    RREI.ENDTIME RREIENDTIME,  " + 
                        "\t TREI.TRUCK_ID TREITRUCKID,  " + 
                        "\t TREI.CODE TREICODE,  " + 
                        "\t EREI.EMPLOYEE_ID EREIEMPLOYEEID,  " + 
                        "\t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER,  " + 
                        "\t EREI.NAME EREINAME,  " + 
                        "\t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID," + 
                        "    MDREI.CODE MDREICODE,  " + 
                        "\t MDREI.DESCRIPTION MDREIDESCRIPTION," + 
                        "    (case when exists" + 
                        "           (select 1" + 
                        "              from ROUTECONTROLEXTRAINFO RCEI" + 
                        "             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'" + 
                        "          else" + 
                        "           case when exists (select 1" + 
                        "                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI" + 
                        "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'" + 
                        "           end" + 
                        "     end) as MAINROUTE ";
            }
            if (hasUNFCUSTOM()) {
                sqlStatement += ", RCE.FINALIZATIONSTATUS ";
            }
        // RCE is outer joined, so TAXSTATUS is null when the route control has no extra info row.
        // The mapping loop uses that null to decide whether to create a RouteControlExtraInfo.
        sqlStatement +=  " from ROUTECONTROL A\r\n" +
            "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n" +
            "    on RCE.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
            "  join PLANT P\r\n" +
            "    on P.PLANT_ID = A.PLANT_ID\r\n" +
            "  left outer join ADDRESS PAD\r\n" +
            "    on PAD.ADDRESS_ID = P.ADDRESS_ID\r\n" +
            "  left outer join ROUTE R\r\n" +
            "    on A.ROUTE_ID = R.ROUTE_ID\r\n" +
            "  left outer join DELIVERYSCHEME DS\r\n" +
            "    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n" +
            "  left outer join EMPLOYEE RD\r\n" +
            "    on RD.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
            "  left outer join EMPLOYEE RCD\r\n" +
            "    on RCD.EMPLOYEENUMBER = A.DRIVERNUMBER\r\n" +
            "   and RCD.PLANT_ID = A.PLANT_ID\r\n" +
            "  left outer join DEPOT D\r\n" +
            "    on D.DEPOT_ID = R.DEPOT_ID\r\n" +
            "  left outer join ADDRESS DAD\r\n" +
            "    on DAD.ADDRESS_ID = D.ADDRESS_ID\r\n" +
            "  left outer join MOBILEDEVICE MD\r\n" +
            "    on MD.MOBILEDEVICE_ID = RCD.MOBILEDEVICE_ID\r\n" +
            "  left outer join TRUCK T\r\n" +
            "    on (T.CODE = A.TRUCKCODE and T.PLANT_ID = A.PLANT_ID)";
            // These joins must match the columns added in the combined route logistics select
            // block above. The select list and the FROM clause are both built under the same flag.
            if(hasCombinedRouteLogistics()){
                sqlStatement += " left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
                                "    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" + 
                                "  left outer join ROUTECONTROL MRC\r\n" + 
                                "    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" + 
                                "\t left outer join ROUTE RRCEI\r\n" + 
                                "  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID" +
                                "\t left outer join TRUCK TMRC\r\n" + 
                                "  \ton MRC.TRUCKCODE = TMRC.CODE" + 
                                "  left outer join EMPLOYEE MRD\r\n" + 
                                "    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" + 
                                "  left outer join MOBILEDEVICE MRDM\r\n" + 
                                "    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" + 
                                "  left outer join ROUTEEXTRAINFO REI\r\n" + 
                                "    on A.ROUTE_ID = REI.ROUTE_ID\r\n" + 
                                "  left outer join ROUTE RREI\r\n" + 
                                "    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" + 
                                "  left outer join TRUCK TREI\r\n" + 
                                "    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" + 
                                "  left outer join EMPLOYEE EREI\r\n" + 
                                "    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" + 
                                "  left outer join MOBILEDEVICE MDREI\r\n" + 
                                "    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" + 
                                "  left outer join PLANT MRCP\r\n" + 
                                "    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n" + 
                                "  left outer join PLANT MRP\r\n" + 
                                "    on MRP.PLANT_ID = RREI.PLANT_ID\r\n";
            }
        // The loop below binds one long for each id in rcList, so this condition must contain
        // exactly rcList.size() placeholders.
        sqlStatement += " where " + prepareConditionsForSqlInSplitted("A.ROUTECONTROL_ID", rcList.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            // The placeholders of the ONLYPICKUPSTOPS subquery come before the WHERE clause in the
            // SQL text, so they are bound first. Parameter index 5 is therefore the first route
            // control id.
            int index = 1;
            // parameters of the ONLYPICKUPSTOPS subquery: excluded stop statuses and stop type
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 2);
            // Ids are bound in list order, starting right after the four subquery parameters.
            for (int i = 0; i < rcList.size(); i++) {
                stmt.setLong(index++, rcList.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Resets the column position for each row. All reads below advance it, including
                // reads from the skipped branches.
                index = 1;
                RouteControl routeControl = new RouteControl(rs.getLong(index++)); // RouteControlID
                routeControl.setOriginalDrivingDate(rs.getDate(index++)); // Original
                                                                          // DrivingDate
                routeControl.setDrivingDate(rs.getDate(index++)); // DrivingDate
                routeControl.setExportDate(rs.getDate(index++)); // ExportDate
                routeControl.setPackingstatus(rs.getInt(index++)); // PackingStatus
                routeControl.setPocketPCStatus(rs.getInt(index++)); // PocketPCStatus
                routeControl.setSoilcountstatus(rs.getInt(index++)); // SoilCount
                                                                     // Status
                routeControl.setSettlementstatus(rs.getInt(index++)); // Settlement
                                                                      // Status
                routeControl.setStraightEvenReturnStatus(rs.getInt(index++)); // StraightEvenReturnStatus
                routeControl.setInvoicesGenStatus(rs.getInt(index++)); // InvoicesStatus
                routeControl.setSortingStatus(rs.getInt(index++)); // SortingStatus
                routeControl.setOptimizingStatus(rs.getInt(index++)); // OptimizingStatus
                routeControl.setStartTime(rs.getTime(index++)); // StartTime
                routeControl.setReturnTime(rs.getTime(index++)); // ReturnTime
                routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++)); // BulkPutUpFirstTimestamp
                // Truck, driver, route driver and depot are outer joined, so their id can be null.
                // When an id is null, the reads of that block are skipped by moving the index
                // forward by the number of columns the block holds.
                long truckID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.setTruck(new Truck(truckID)); // Truck
                    routeControl.getTruck().setCode(rs.getString(index++)); // Truck
                                                                            // Code
                    routeControl.getTruck().setDescription(rs.getString(index++)); // Truck
                                                                                   // Description
                }
                else {
                    // Skips truck code and description.
                    index = index + 2;
                }
                // Plant is an inner join, so the plant is always set. The plant address is outer
                // joined, but it is created without a null check; getLong returns 0 for a null id.
                routeControl.setPlant(new Plant(rs.getLong(index++))); // PlantID
                routeControl.getPlant().setCode(rs.getString(index++)); // PlantCode
                routeControl.getPlant().setName(rs.getString(index++)); // PlantName
                routeControl.getPlant().setAddress(new Address(rs.getLong(index++))); // PlantAddressID
                routeControl.getPlant().getAddress().setStreet(rs.getString(index++)); // street
                routeControl.getPlant().getAddress().setZipCode(rs.getString(index++)); // zipCode
                routeControl.getPlant().getAddress().setCity(rs.getString(index++)); // city
                routeControl.getPlant().getAddress().setState(rs.getString(index++)); // state
                routeControl.getPlant().getAddress().setCounty(rs.getString(index++)); // county
                routeControl.getPlant().getAddress().setStreet2(rs.getString(index++)); // street2
                routeControl.getPlant().getAddress().setHouseNr(rs.getLong(index++)); // houseNumber
                routeControl.getPlant().getAddress().setHouseNrExt(rs.getString(index++)); // houseNumberExt
                routeControl.getPlant().getAddress().setLatitude(rs.getString(index++)); // latitude
                routeControl.getPlant().getAddress().setLongitude(rs.getString(index++)); // longitude
                // RCD is joined on driver number and plant, and MD is joined through RCD. Because
                // of that, the mobile device columns can only be non-null when a driver row
                // exists.
                long employeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.setDriver(new Employee(employeeID)); // DriverID
                    routeControl.getDriver().setEmployeeNumber(rs.getLong(index++)); // DriverEmployeeNumber
                    routeControl.getDriver().setName(rs.getString(index++)); // DriverName
                    long mobileDeviceID = rs.getLong(index++); // MobileID
                    if (!rs.wasNull()) {
                        routeControl.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
                        routeControl.getDriver().getMobileDevice().setCode(rs.getString(index++)); // MobileDevice
                                                                                                   // Code
                        routeControl.getDriver().getMobileDevice().setDescription(rs.getString(index++)); // MobileDevice
                                                                                                          // Description
                    }
                    else {
                        // Skips mobile device code and description.
                        index = index + 2;
                    }
                }
                else {
                    // Skips employee number, name, mobile device id, code and description: 5
                    // columns.
                    index = index + 5;
                }
                // The route is outer joined but is always created. getLong and getInt return 0 for
                // null columns, so a missing route gives id 0 with default values.
                routeControl.setRoute(new Route(rs.getLong(index++))); // RouteID
                routeControl.getRoute().setRouteNumber(rs.getInt(index++)); // RouteNumber
                routeControl.getRoute().setRouteCode(rs.getString(index++)); // RouteCode
                routeControl.getRoute().setDrivingDay(new Day(rs.getLong(index++))); // DrivingDayID
                routeControl.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(index++)); // DaysBeforeToGenerateGarmDelN
                routeControl.getRoute().setPrintPickListRSC("Y".equals(rs.getString(index++))); // PrintPickListRSC
                routeControl.getRoute().setPutUpReportPerRouteStop(rs.getInt(index++)); // PutUpReportRouteStop
                routeControl.getRoute().setSplitPerPackingDept("Y".equals(rs.getString(index++))); // SplitPerPackingDept
                routeControl.getRoute().setPutUpReportPerCustomer(rs.getInt(index++)); // PutUpReportPerCustomer
                routeControl.getRoute().setPutUpReportPerRoute("Y".equals(rs.getString(index++))); // PutUpReportPerRoute
                routeControl.getRoute().setPutUpReportPerDepot("Y".equals(rs.getString(index++))); // PutUpReportPerDepot
                routeControl.getRoute().setPrintOrderForm(rs.getInt(index++)); // PrintOrderForm
                routeControl.getRoute().setPrintSoilTicket("Y".equals(rs.getString(index++))); // PrintSoilTicket
                routeControl.getRoute().setSpareRoute("Y".equals(rs.getString(index++))); // SpareRoute
                routeControl.getRoute().setStartTime(rs.getTime(index++)); // StartTime
                routeControl.getRoute().setEndTime(rs.getTime(index++)); // EndTime
                routeControl.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++))); // DeliverySchemeID
                routeControl.getRoute().getDeliveryScheme().setCode(rs.getString(index++)); // DeliverySchemeCode
                routeControl.getRoute().getDeliveryScheme().setFrequency(rs.getInt(index++)); // Frequency
                routeControl.getRoute().getDeliveryScheme().setOffsetWeek(rs.getInt(index++)); // OffsetWeek
                routeControl.getRoute().getDeliveryScheme().setDefault("Y".equals(rs.getString(index++))); // DefaultDeliveryScheme
                // Shares the route control's Plant instance rather than reading a separate route
                // plant.
                routeControl.getRoute().setPlant(routeControl.getPlant()); // Route
                                                                           // Plant
                long routeEmployeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.getRoute().setDriver(new Employee(routeEmployeeID)); // RouteDriverID
                    routeControl.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++)); // RouteDriverEmployeeNumber
                    routeControl.getRoute().getDriver().setName(rs.getString(index++)); // RouteDriverName
                }
                else {
                    // Skips route driver employee number and name.
                    index = index + 2;
                }
                long depotID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeControl.getRoute().setDepot(new Depot(depotID)); // DepotID
                    routeControl.getRoute().getDepot().setCode(rs.getString(index++)); // DepotCode
                    routeControl.getRoute().getDepot().setDescription(rs.getString(index++)); // DepotDescription
                    long addressID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        routeControl.getRoute().getDepot().setAddress(new Address(addressID)); // DepotAddressID
                        routeControl.getRoute().getDepot().getAddress().setStreet(rs.getString(index++)); // street
                        routeControl.getRoute().getDepot().getAddress().setZipCode(rs.getString(index++)); // zipCode
                        routeControl.getRoute().getDepot().getAddress().setCity(rs.getString(index++)); // city
                        routeControl.getRoute().getDepot().getAddress().setState(rs.getString(index++)); // state
                        routeControl.getRoute().getDepot().getAddress().setCounty(rs.getString(index++)); // county
                        routeControl.getRoute().getDepot().getAddress().setStreet2(rs.getString(index++)); // street2
                        routeControl.getRoute().getDepot().getAddress().setHouseNr(rs.getLong(index++)); // houseNumber
                        routeControl.getRoute().getDepot().getAddress().setHouseNrExt(rs.getString(index++)); // houseNumberExt
                        routeControl.getRoute().getDepot().getAddress().setLatitude(rs.getString(index++)); // latitude
                        routeControl.getRoute().getDepot().getAddress().setLongitude(rs.getString(index++)); // longitude
                    }
                    else {
                        // Skips the 10 depot address fields, from street through longitude.
                        index = index + 10;
                    }
                }
                else {
                    // Skips depot code, description, address id and the 10 address fields: 3 + 10
                    // = 13 columns.
                    index = index + 13;
                }
                // A null TAXSTATUS means no RCE row was joined. In that case no extra info object
                // is created here.
                int taxStatus = rs.getInt(index++);
                if (!rs.wasNull()) {
                    routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
                    routeControl.getRouteControlExtraInfo().setTaxStatus(taxStatus);
                }
                // The subquery yields 'N' when the route control has a stop whose status is not 1,
                // 2 or 4 and whose type is not 2, and 'Y' otherwise.
                routeControl.setHasOnlyPickStops("Y".equals(rs.getString(index++))); // OnlyPickupStops
                // This reads the same BULKPUTUPFIRSTTIMESTAMP column again. It sets the same value
                // that was read earlier in the row.
                routeControl.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++)); // BulkPutUpFirstTimestamp
                routeControl.setBulkPutUpLastTimestamp(rs.getTimestamp(index++)); // BulkPutUpLastTimestamp
                routeControl.setBulkPutUpUserID(rs.getLong(index++)); // BulkPutUpUserID
                if(hasBagTag()){
                    routeControl.setUnloadingStatus(rs.getInt(index++));
                    routeControl.setSortingStatusBag(rs.getInt(index++));
                    routeControl.setNoOfBagsGenerated(rs.getInt(index++));
                    routeControl.setNoOfBagsProcessed(rs.getInt(index++));
                    // Derived, not selected. For example, 10 generated and 7 processed gives 3 not
                    // processed.
                    routeControl.setNoOfBagsNotProcessed(routeControl.getNoOfBagsGenerated() - routeControl.getNoOfBagsProcessed());                   
                    routeControl.setNoOfBagsReceived(rs.getInt(index++));
                    routeControl.setNoOfBagsSorted(rs.getInt(index++));
                    // Bags received at pickup stops minus those with status 1. For example, 12
                    // received and 9 sorted gives 3 to sort.
                    routeControl.setNoOfBagsToSort(routeControl.getNoOfBagsReceived() - routeControl.getNoOfBagsSorted());                    
                    routeControl.setNoOfBagsToBeReturned(rs.getInt(index++));
                    routeControl.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                    // Bags tied to delivery stops minus those with status 1. For example, 5 to be
                    // returned and 2 sorted gives 3 still to sort.
                    routeControl.setNoOfBagsToBeReturnedToSort(routeControl.getNoOfBagsToBeReturned() - routeControl.getNoOfBagsToBeReturnedSorted());
                }
                
                if(hasCombinedRouteLogistics()){
                    // Returns the next unread column position so that the UNF custom column, read
                    // after it, lines up.
                    index = mapResultSetForCombineRouteLogistics(routeControl, rs, index); 
                }
                
                if (hasUNFCUSTOM()) {
                    // The extra info object may already exist from a non-null tax status. It is
                    // created here only when it is missing, so the tax status set earlier is not
                    // overwritten.
                    if(routeControl.getRouteControlExtraInfo() == null){
                        routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
                    }
                    routeControl.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(index++));
                }
                result.add(routeControl);
            }
        }
        catch (SQLException ex) {
            // If handle returns normally, the method goes on to return whatever rows were mapped
            // before the error.
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            // The result set and statement are closed here. The connection comes from Transaction
            // and is not closed in this method.
            DbUtils.close(rs, stmt);
        }
        return result;
    }


	/* Routecontrol Is DEFINED AS UNIQUE BY DrivingDate+RouteId key */
	@Override
	public boolean existsDifferentRouteControlForRouteAndDrivingDate(final long routeControlID, final long routeID, final Date drivingDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select 1\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					" where RC.ROUTE_ID = ?\r\n" +
					"   and RC.DRIVINGDATE = ?\r\n" +
					"   and RC.ROUTECONTROL_ID <> ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index, routeControlID);

			rs = stmt.executeQuery();
			// True when any other route control has the same route and driving date, which keeps
			// the pair unique; passing the id of the row being edited excludes that row itself.
			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			// A database error is reported as no duplicate found after the handler has processed
			// it.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<RouteControl> getAllPreviousWeekRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		int index = 1;

		try {
			final String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  join ROUTE R \r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID \r\n" +
					" where RC.SETTLEMENTSTATUS <> 3\r\n" +
					"   and RC.DRIVINGDATE >= ?\r\n" +
					"   and RC.DRIVINGDATE < ?\r\n" +
					"   and RC.PLANT_ID = ?\r\n" +
					" order by RC.ROUTECONTROL_ID desc\r\n";

			stmt = con.prepareStatement(sqlStatement);

			// The window covers the seven days before today and excludes today; for 10 June it
			// takes dates from 3 June through 9 June.
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, ABSDateUtils.getDatePlusDays(currentDate, -7));
			stmt.setDate(index++, currentDate);
			// Only route controls of the plant in the session's current business unit are
			// returned.
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				routeControl.setDrivingDate(rs.getDate(index++));
				routeControl.setRoute(new Route());
				routeControl.getRoute().setRouteNumber(rs.getInt(index));
				result.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public int updateSettlementStatusWithTimeout(final long routeControlID, final int settlementStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "update ROUTECONTROL RC\r\n set RC.SETTLEMENTSTATUS = ?,\r\n " +
					" \t\tRC.SYSTEMUSER_ID = ?, " +
					" \t\tRC.TIMESTAMP = ? where RC.ROUTECONTROL_ID = ?\r\n";

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(index++, settlementStatus);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, routeControlID);
			// A one second timeout keeps a settlement update from waiting on a row locked by
			// another session; a timeout or any other failure is rethrown as
			// ServerArchipelException with the original message.
			stmt.setQueryTimeout(1);

			return stmt.executeUpdate();
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getUpdatedSettlementStatus(final long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select RC.SETTLEMENTSTATUS\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					" where RC.ROUTECONTROL_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);
			// Same one second limit as the update; on timeout, error or a missing row the method
			// reports status 1.
			stmt.setQueryTimeout(1);

			rs = stmt.executeQuery();
			// A missing route control is reported as status 1, the same as a failure.
			if (!rs.next()) {
				return 1;
			}

			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Return list of RC for route & customer
	 * to determine if there are some RC in status not settled.
	 */
	@Override
	public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(final long customerID, final List<Long> routeIDs) throws ServerArchipelException {

		List<RouteControl> routeControls = new ArrayList<RouteControl>();
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The IN list is built from the route ids, so an empty list yields an empty condition
			// and invalid SQL; callers must pass at least one route id.
			final String sqlString = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE\r\n" +
					"\t  from ROUTECONTROL RC\r\n" +
					"\t where " + prepareConditionsForSqlInSplitted("RC.ROUTE_ID", routeIDs, routeIDs.size()) +
					"\t   and (exists (select 1\r\n" +
					"\t                  from INVOICEHEADER IH\r\n" +
					"\t                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"\t                 and ih.status_id != ? \r\n" +
					"\t\t\t\t\t\t\t\t\t and ih.documenttype = ? \r\n" +
					"\t                   and  IH.DELTOCUSTOMER_LINK_ID = ?) or exists\r\n" +
					"\t        (select 1\r\n" +
					"\t           from PACKINGNOTE PN, DELIVERYPOINT DP\r\n" +
					"\t          where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"\t          and pn.status_id != ? \r\n" +
					"\t            and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
					"\t            and DP.CUSTOMER_ID = ?))\r\n" +
					"\t   and RC.SETTLEMENTSTATUS in (?, ?) ";

			stmt = conn.prepareStatement(sqlString);
			// Cancelled invoices and cancelled packing notes are excluded by status ids looked up
			// per locale, so a stop counts only while one of its documents is still live.
			long statusCancelledInvoice = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			long statusCancelledPackingNote = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			int idx = 1;
			// Binding order follows the placeholders: invoice status, document type 1, customer,
			// packing note status, customer again, then the two settlement statuses 2 and 1.
			stmt.setLong(idx++, statusCancelledInvoice);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, statusCancelledPackingNote);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteControl routeControl = new RouteControl(rs.getLong(1));
				routeControl.setDrivingDate(rs.getDate(2));
				routeControls.add(routeControl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return routeControls;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public boolean existsCustomerAndDeliveryPointForRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select count(1) " +
					"  from STOP S" +
					"  where S.ROUTECONTROL_ID = ?" +
					"    and S.DELIVERYPOINT_ID = ?" +
					"    and S.CUSTOMER_LINK_ID = ?" +
					"    and S.STATUS <> 1" +
					"   and S.STATUS <> 2";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			// count always returns one row; the empty check only guards the read.
			return rs.getLong(1) > 0;
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void lockRouteControls(final List<Long> routeControlIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The row locks are held by the current transaction until it ends; with nowait, a row
			// already locked elsewhere makes the select fail at once instead of waiting.
			final String sqlStatement = "select RC.ROUTECONTROL_ID" +
					"  from ROUTECONTROL RC" +
					" where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs.size()) +
					"  for update nowait";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (int i = 0; i < routeControlIDs.size(); i++) {
				stmt.setLong(index++, routeControlIDs.get(i));
			}

			stmt.execute();
		} catch (Exception e) {
			// A lock failure is passed to the handler and the method returns normally, so callers
			// cannot tell from the return whether the locks were taken.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public RouteControlStatusDTO getPackingAndInvoiceGeneratedStatus(final long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final RouteControlStatusDTO routeControlStatusDTO = new RouteControlStatusDTO();

		try {
			final String sqlStatement = "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, RCEI.TAXSTATUS"
					+ ", RC.POCKETPCSTATUS, RC.SOILCOUNTSTATUS, RC.SOILTICKETSPRINTED,        "
					+ "(select 1 from SOILTICKET ST           join ROUTECONTROL"
					+ " RCSOILTICKETS on RCSOILTICKETS.ROUTECONTROL_ID = ST.ROUTECONTROL_ID          where RCSOILTICKETS.SOILTICKETSPRINTED = '"
					+ "Y' and RCSOILTICKETS.ROUTE_ID = RC.ROUTE_ID"
					+ "            and RCSOILTICKETS.DRIVINGDATE between (RC.DRIVINGDATE"
					+ " - 7) and RC.DRIVINGDATE            and ROWNUM = 1) PASTSOILTICKETS,        " +
					"(select 1 from SOILTICKET ST           where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and ROWNUM = 1) EXISTSOILTICKETS,       RCEI."
					+ "FINALIZATIONSTATUS, " + getRecentStartFinalizationTimestamp("RC") + ", " + getRecentEndFinalizationTimestamp("RC")
					+ "  from ROUTECONTROL RC" + "   left outer join ROUTECONTROLEXTRAINFO RCEI" +
					" on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
					"  where RC.ROUTECONTROL_ID = " + routeControlID;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			int index = 1;
			// With no matching row the DTO is returned with its default values rather than null.
			if (rs.next()) {
				routeControlStatusDTO.setPackingStatus(rs.getInt(index++));
				routeControlStatusDTO.setInvoicesGenerated(rs.getInt(index++));
				routeControlStatusDTO.setTaxStatus(rs.getInt(index++));
				routeControlStatusDTO.setPocketPcStatus(rs.getInt(index++));
				routeControlStatusDTO.setSoilTicketStatus(rs.getInt(index++));
				routeControlStatusDTO.setSoilTicketsPrinted(rs.getString(index++));
				// The two subselects return 1 or null, so only nullness matters: wasNull after
				// reading the column gives the flag.
				rs.getInt(index++);
				routeControlStatusDTO.setPastSoilTicket(!rs.wasNull());
				rs.getInt(index++);
				routeControlStatusDTO.setExistSoilTicket(!rs.wasNull());
				routeControlStatusDTO.setFinalizationStatus(rs.getInt(index++));
				routeControlStatusDTO.setRouteFinalizationStartTime(rs.getDate(index++));
				routeControlStatusDTO.setRouteFinalizationEndTime(rs.getDate(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControlStatusDTO;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlStatusDTO;
	}

	public RouteControl getRouteControlForRouteFinalizationProcess(final long plantID, final List<Long> routeControlsWithErrors) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select  " + getRouteControlColumnsForSQL() +
					"  from ROUTECONTROL RC" +
					"   join ROUTE R" +
					" on R.ROUTE_ID = RC.ROUTE_ID" +
					"   left outer join EMPLOYEE E" +
					" on E.EMPLOYEE_ID = R.DRIVER_ID" +
					"   left outer join ROUTECONTROLEXTRAINFO RCE" +
					" on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID" +
					"  where RC.PLANT_ID = ?" +
					"    and RC.INVOICESGENERATED = 3" +
					"   and RC.POCKETPCSTATUS = 0" +
					"   and RC.SETTLEMENTSTATUS = 1" +
					"   and RCE.TAXSTATUS = 2" +
					"   and RCE.FINALIZATIONSTATUS = 0" +
					(ABSCollectionsUtils.isEmpty(routeControlsWithErrors) ? ""
							: "   and " + prepareConditionsForSqlNotInSplitted("RC.ROUTECONTROL_ID", routeControlsWithErrors.size(), 999))
					+ " fetch first row only";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plantID);
			// Ids are bound after the plant id in list order, matching the placeholders of the NOT
			// IN clause.
			for (Long rcId : routeControlsWithErrors) {
				stmt.setLong(index++, rcId);
			}

			rs = stmt.executeQuery();

			// Null means no route control is ready for finalization; null is also returned when
			// the query fails.
			if (!rs.next()) {
				return null;
			}

			final RouteControl routeControl = new RouteControl();

			createRouteControlObject(rs, routeControl, 1);

			return routeControl;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	public List<RouteControl> getRouteControlsWithPendingTaxationStatus(final long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> routeControls = new ArrayList<RouteControl>();

		try {
			final String sqlStatement = 
					  "with INVOICESINFOPERROUTECONTROL as" +
					"\r\n" +
					" (select IH.ROUTECONTROL_ID,\r\n" +
					"         count(*) as NUMBEROFINVOICES,\r\n" +
					"         sum(case\r\n" +
					"               when IHE.TAXSTATUS = 2 or IHE." +
					"TAXSTATUS = 4 \t\t\t\t\t\t\t\t\t or IHE." +
					"TAXSTATUS = 5 then\r\n" +
					"                1\r\n" +
					"               else\r\n" +
					"                0\r\n" +
					"             end) as NUMBEROFINVOICESTAXED\r\n" +
					"    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\r\n" +
					"   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\r\n" +
					"   group by IH.ROUTECONTROL_ID)\r\n" +
					"select RC.ROUTECONTROL_ID,\r\n" +
					"       RC.DRIVINGDATE,\r\n" +
					"       RC.POCKETPCSTATUS,\r\n" +
					"       RC.INVOICESGENERATED,\r\n" +
					"       RC.ROUTE_ID,\r\n" +
					"       R.DRIVER_ID,\r\n" +
					"       E.MOBILEDEVICE_ID,\r\n" +
					"       R.ROUTENUMBER\r\n" +
					"  from ROUTECONTROL RC\r\n" +
					"  join ROUTECONTROLEXTRAINFO RCE\r\n" +
					"    on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID\r\n" +
					"  left join ROUTE R\r\n" +
					"    on R.ROUTE_ID = RC.ROUTE_ID\r\n" +
					"  left join EMPLOYEE E\r\n" +
					"    on E.EMPLOYEE_ID = R.DRIVER_ID\r\n" +
					"  left join INVOICESINFOPERROUTECONTROL\r\n" +
					"    on INVOICESINFOPERROUTECONTROL.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
					+ "\r\n" +
					" where RC.PLANT_ID = ?\r\n" +
					"   and RC.INVOICESGENERATED = 3\r\n" +
					"   and RCE.FINALIZATIONSTATUS = 1\r\n" +
					"   and RCE.TAXSTATUS = 2\r\n" +
					"   and INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICES = INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICESTAXED";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(idx++));
				routeControl.setDrivingDate(rs.getDate(idx++));
				routeControl.setPocketPCStatus(rs.getInt(idx++));
				routeControl.setInvoicesGenStatus(rs.getInt(idx++));
				routeControl.setRoute(new Route(rs.getLong(idx++)));
				// Driver and mobile device ids come from left joins, so a missing driver or device
				// is read as id 0, never null.
				routeControl.getRoute().setDriver(new Employee(rs.getLong(idx++)));
				routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(idx++)));
				routeControl.getRoute().setRouteNumber(rs.getInt(idx));
				routeControls.add(routeControl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControls;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControls;
	}

	@Override
	public void updateOrdersReview(final long routeControlID) throws ServerArchipelException {
		// Marks the wearer maintenance review flag as 'Y' on the route control's extra info row.
		pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID,
				"WEARERMAINTENANCEREVIEW",
				"Y", 1);
	}

	@Override
	public boolean existStopWithInvoiceToProcess(final long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existAtLeastOneStop = false;

		try {
			final String sqlStatement = "select S.STOP_ID" +
					"   from STOP S" +
					"   join INVOICEHEADER IH on IH.STOP_ID = S.STOP_ID" +
					"  where S.ROUTECONTROL_ID = ?" +
					"   and S.STATUS in (0, 3)" +
					"   and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();
			existAtLeastOneStop = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the handler runs and false is returned.
			return existAtLeastOneStop;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existAtLeastOneStop;
	}
}
