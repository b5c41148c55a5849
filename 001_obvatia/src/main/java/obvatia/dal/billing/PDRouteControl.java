package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteExtraInfo;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
  protected void actionsAfterCreatePO(RouteControl obj) throws ServerArchipelException {
    RouteControl rc = obj;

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
}
