package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlFinalization;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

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
  
} // PDRouteControl
