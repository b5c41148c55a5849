/*
 * Persists Route rows and answers route queries over the routing tables with hand-built JDBC SQL.
 * The constructor fills the base class's CREATE, LOAD, STORE and REMOVE statements, and create,
 * store and readDataIntoObject bind or read parameters strictly in those column orders. The
 * after-create and after-store hooks then write extra route info and flex fields once the route
 * row exists. Each finder opens a statement on the current transaction's connection, appends
 * optional filters and binds placeholders in the order the SQL text was built, then maps rows into
 * partly filled Route, RouteStop, Stop or DTO objects. Several finders also apply delivery-scheme
 * week rules in Java after the query, with help from the DAOs held in the fields.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for Route that extends the generic persistence delegate, whose statements and
 * hooks it sets up, and implements IPDRoute, so most public methods override that interface. Every
 * query runs on Transaction.getConnection(), so calls share the caller's transaction; each method
 * closes only the statements and result sets it opened.
 */
@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute
{
	/**
	 * Reads customer columns into route stops in getCustomerRouteStopsRS and supplies a customer's
	 * delivery days to the last-in-route search.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Counts a customer's route stops, which is the first check of the last-in-route search.
	 */
	private IPDRouteStop pdRouteStop;
	/**
	 * Provides a customer's delivery schemes: all of them for the last-in-route search, and those
	 * tied to one route stop for getNextDateforRoute.
	 */
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	/**
	 * Decides in getAllRoutesForSchemes whether a route's scheme matches each requested scheme.
	 */
	private IPDDeliveryScheme pdDeliveryScheme;
	/**
	 * Finds the route stops a customer has for one scheme, weekday, delivery point and date during
	 * the last-in-route search.
	 */
	private IPDDeliverySchemesPerStop pdDeliverySchemePerStop;
	/**
	 * Supplies the customer's non-business dates, which push a computed return date on to the next
	 * delivery date.
	 */
	private IPDNonBusinessDay pdNonBusinessDay;
	/**
	 * Returns the customer's delivery point IDs that fall inside the distribution-point and
	 * department ranges used to filter route stops.
	 */
	private IPDDeliveryPoint pdDeliveryPoint;
	/**
	 * Maps a stock count's distribution point to the delivery point bound in the priority-one
	 * branch of the stock-count route query.
	 */
	private IPDDistributionPoint pdDistributionPoint;
	/**
	 * Reads, checks and unlinks extra route info, whose key is the route's own ID.
	 */
	private IPDRouteExtraInfo pdRouteExtraInfo;
	private IPDDialogFlexFields pdDialogFlexFields;
	/**
	 * Loads and stores the route's dialog flex fields under the key "Route" after create, store,
	 * load and each collection row.
	 */
	private IPDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;	
	/**
	 * Answers which modules are present, whether settlement is active, and the integer settings
	 * that switch whole branches of this class on or off.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Fills the SQL the base class runs. CREATE and LOAD list the 43 ROUTE columns in one order
	 * starting with route_id; STORE sets the other 42 in the same order and keys on route_id last.
	 * create, readDataIntoObject and store bind or read by position, so a column added here must
	 * be added at the same place in all three methods.
	 */
	public PDRoute()
	{
		CREATE = "insert into ROUTE (route_id, plant_id, drivingday_id, routenumber, routecode, "
				+ "description, depot_id \t, codeonlabel, driver_id, truck_id, starttime, "
				+ "endtime, packingday_id \t, packingdeadline, loadingdock, systemuser_id, "
				+ "timestamp, putupreportpercustomer, putupreportperroute \t, putupreportperdepot, "
				+ "putupreportroutestop, printsoilticket, printorderform, bundletagsflatw, "
				+ "bundletagsgarm, active  , sortbatchdefinition_id, COMMISSIONPAYABLEDRIVER, "
				+ "spareroute, automaticsettlement,  splitperpackingdept, deliveryscheme_id "
				+ " , printpicklistrsc, printmountingorder, printdismountingorder, printsalesnotes, "
				+ "printtransportlabels, district_id, routemanager_id, color, textcolor, routehandling, "
				+ "DAYSBEFORETOGENERATEGARMDELN) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// The caller binds route_id as the only parameter, and readDataIntoObject is started at
		// column 2 because column 1 repeats the key.
		LOAD = "select route_id, plant_id, drivingday_id, routenumber, routecode, "
				+ "description, depot_id \t, codeonlabel, driver_id, truck_id, starttime, "
				+ "endtime, packingday_id \t, packingdeadline, loadingdock, systemuser_id, "
				+ "timestamp, putupreportpercustomer, putupreportperroute \t, putupreportperdepot, "
				+ "putupreportroutestop, printsoilticket, printorderform, bundletagsflatw, "
				+ "bundletagsgarm, active, sortbatchdefinition_id  , COMMISSIONPAYABLEDRIVER, "
				+ "spareroute, automaticsettlement, splitperpackingdept, deliveryscheme_id\t"
				+ "  , printpicklistrsc, printmountingorder, printdismountingorder, printsalesnotes, printtransportlabels, "
				+ "district_id, routemanager_id,  color, textcolor, routehandling, "
				+ "DAYSBEFORETOGENERATEGARMDELN from ROUTE where route_id = ? ";

		STORE = "update ROUTE set plant_id = ?, drivingday_id = ?, routenumber = ?, routecode = ?, description = ?, " +
				" \tdepot_id = ?, codeonlabel = ?, driver_id = ?, truck_id = ?, starttime = ?, endtime = ?, "+
				" \tpackingday_id = ?, packingdeadline = ?, loadingdock = ?, systemuser_id = ?, timestamp = ?, putupreportpercustomer = ?, " +
				" \tputupreportperroute = ?, putupreportperdepot = ?, putupreportroutestop = ?, printsoilticket = ?, printorderform = ?, bundletagsflatw = ?, " +
				" \tbundletagsgarm = ?, active = ? , sortbatchdefinition_id = ?, COMMISSIONPAYABLEDRIVER = ?, spareroute = ?, " +
				"automaticsettlement = ?, splitperpackingdept=?, deliveryscheme_id=?,  printpicklistrsc = ?, printmountingorder = ?, printdismountingorder = ?," +
				" printsalesnotes = ?, printtransportlabels = ?, district_id = ?, routemanager_id = ?, "+
				" color = ?, textcolor = ?, routehandling = ?, DAYSBEFORETOGENERATEGARMDELN = ? "+
				"  where route_id = ?";

		REMOVE = "delete from ROUTE where route_id = ?";
		
		// Returns the last writer and timestamp while holding a FOR UPDATE row lock; these are the
		// two values create and store stamp on every write.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Binds STORE's 43 parameters in column order and runs the update itself. Plant, driving day,
	 * delivery scheme and district plant are dereferenced without null checks, so they must be
	 * set; depot, driver, truck, packing day, sort batch and route manager become SQL NULL when
	 * absent. Booleans are written as "Y" or "N".
	 */
	@Override
	public void store( PreparedStatement stmt, Route route, long sysUserID ) throws Exception
	{
		int idx = 1;
		
		stmt.setLong( idx++, route.getPlant().getID());
		stmt.setLong( idx++, route.getDrivingDay().getID() );
		stmt.setInt( idx++, route.getRouteNumber());
		stmt.setString( idx++, route.getRouteCode());
		stmt.setString( idx++, route.getDescription());

		if( route.getDepot() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, route.getDepot().getID());

		stmt.setString( idx++, route.getCodeOnLabel());

		if( route.getDriver() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, route.getDriver().getID());

		if( route.getTruck() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, route.getTruck().getID()); 

		stmt.setTime( idx++, route.getStartTime());
		stmt.setTime( idx++, route.getEndTime());

		if( route.getPackingDay() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, route.getPackingDay().getID());

		stmt.setTime( idx++, route.getPackingDeadLine());
		stmt.setString( idx++, route.getLoadingDock());
		// The writer passed in and the current time are stamped on every update, independent of
		// what the route object carries.
		stmt.setLong( idx++, sysUserID );
		stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis()));
		stmt.setInt( idx++, route.getPutUpReportPerCustomer());
		stmt.setString( idx++, route.isPutUpReportPerRoute() ? "Y" : "N" );
		stmt.setString( idx++, route.isPutUpReportPerDepot() ? "Y" : "N" );
		stmt.setInt( idx++, route.getPutUpReportPerRouteStop());
		stmt.setString( idx++, route.isPrintSoilTicket() ? "Y" : "N" );
		stmt.setInt( idx++, route.getPrintOrderForm());
		stmt.setInt( idx++, route.getBundleTagsFlatw());
		stmt.setInt( idx++, route.getBundleTagsGarm());
		stmt.setString( idx++, route.isActive() ? "Y" : "N" );		

		if (route.getSortBatchDefinition() != null) 
			stmt.setLong( idx++, route.getSortBatchDefinition().getID() );
		else
			stmt.setNull( idx++, Types.NUMERIC );
		
		stmt.setString( idx++, route.isCommisionPayableDriver() ? "Y" : "N" );
		stmt.setString( idx++, route.isSpareRoute() ? "Y" : "N");
		stmt.setString( idx++, route.isAutoSettle() ? "Y" : "N");
		stmt.setString( idx++, route.isSplitPerPackingDept() ? "Y" : "N" );
		stmt.setLong( idx++, route.getDeliveryScheme().getID());
		stmt.setString( idx++, route.isPrintPickListRSC() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintMoutingOrders() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintDismountingOrders() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintSalesNotes() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintTransportLabels() ? "Y" : "N");
		// The DistrictPlant's ID fills district_id; readDataIntoObject and getCollection rebuild
		// the DistrictPlant from that same column.
		stmt.setLong( idx++, route.getDistrictPlant().getID());
		
		if( route.getRouteManager() != null )
			stmt.setLong( idx++, route.getRouteManager().getID() );
		else
			stmt.setNull( idx++, Types.NUMERIC );
		
		stmt.setString( idx++, route.getColor() );
		stmt.setInt( idx++, route.getTextColor() );
		stmt.setInt( idx++, route.getRouteHandling() );
		stmt.setInt( idx++, route.getDaysBeforeToGenerateGarmDelN() );
		
		// route_id is the 43rd parameter, after the 42 SET values, matching STORE's WHERE clause.
		stmt.setLong( idx, route.getID() );

		int rows = stmt.executeUpdate();
		// Zero updated rows means the route row is gone; this is raised as an SQLException
		// carrying the NO_DATA_FOUND code instead of passing silently.
		if( rows == 0 )
			throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
	}
	
	/**
	 * Runs after the route row is inserted, so the route already holds the ID that create
	 * assigned.
	 */
	@Override
	protected void actionsAfterCreatePO( Route route ) throws ServerArchipelException
	{
		// The extra-info branch runs only when the route carries extra info, whichever of these
		// modules is enabled.
		if( route.getRouteExtraInfo() != null
		&& ( ( systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) )
		|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) && systemSettingsAndModulesMgr.isSettlementActive(getSession()) ) 
		|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) ) ) )
		{
			// Extra info is keyed by the route's own ID, so the ID is copied before the insert;
			// otherwise the extra-info row would not point at this route.
			route.getRouteExtraInfo().setID( route.getID() );
			genericCreate( route.getRouteExtraInfo() );
		}

		// Flex fields are stored for every new route, whatever modules are present.
		dialogFlexFieldPDHelper.storeFlexFields( route, "Route" );
	}
	
	/**
	 * Runs after the update. Unlike the create hook, the module test comes first and the extra
	 * info is upserted, because a route saved earlier may or may not already have an extra-info
	 * row.
	 */
	@Override
	protected void actionsAfterStorePO( Route route ) throws ServerArchipelException
	{
		if( systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)
				|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) && systemSettingsAndModulesMgr.isSettlementActive(getSession()) ) 
				|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) ) )
		{
			if( route.getRouteExtraInfo() != null )
			{
				route.getRouteExtraInfo().setID( route.getID() );
				
				// existsRouteExtraInfo chooses update or insert, so a second store updates the row
				// the first one inserted.
				if( pdRouteExtraInfo.existsRouteExtraInfo( route.getID() ) )
					genericStore( route.getRouteExtraInfo() );
				else
					genericCreate( route.getRouteExtraInfo() );
			}
			else if( !route.isMainRoute() )
				pdRouteExtraInfo.unlinkFromMainRoute( route.getID() );
		}
		
		dialogFlexFieldPDHelper.storeFlexFields( route, "Route" );
	}

	@Override
	public List<Route> getCollectionForSearchField( SelectionCriteria sc ) throws ServerArchipelException
	{
		// The search field uses the same query and column mapping as the full collection read.
		return getCollection( sc );
	}


	/**
	 * Builds one query over ROUTE with depot, driver, truck, day descriptions, sort batch, scheme,
	 * district, district employee and route manager, then reads each row by position. Optional
	 * column blocks are added when visible column 44 is requested and when combined route
	 * logistics or UNFCUSTOM is present; the reader tests the same conditions, so selected and
	 * read columns agree. The three language placeholders precede any generic WHERE placeholders.
	 */
	@Override
	public ArrayList<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
        // The module flags are read once and reused both to build the SQL and to read the rows, so
        // the columns selected and the columns read cannot drift apart within one call.
        boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		try {
			// The select list order is the read order used below. The comma joins to DAY,
			// DISTRICT, DISTRICTPLANT and EMPLOYEE are inner joins in the WHERE clause, so a route
			// appears only if its district has a DISTRICTPLANT row for the route's plant with an
			// employee; every other lookup is an outer join and may be null.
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

			// orderByRouteId and DEPOT are pseudo-conditions: they are removed from the criteria
			// before getSQLWhere runs, so they never reach getDBColumnByProperty. Removing them
			// changes the SelectionCriteria object the caller passed in.
			boolean orderByRouteId = false;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("orderByRouteId");
			if (co != null) {
				orderByRouteId = true;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("DEPOT");
			if (co != null) {
				// The depot ID is appended as a literal rather than a placeholder, so the
				// parameter count for doBindVariables does not change; the cast requires the
				// condition's value to be a Long.
				sqlStatement += " and A.DEPOT_ID = "+((Long) co.value).longValue() + "\n";
				sc.removeCondition(co);
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// An ORDER BY is added only together with generic conditions: by driving-day
				// number by default, by route ID when orderByRouteId was given. Without conditions
				// the rows come in database order.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere + (!orderByRouteId ? " order by DAY.DAYNUMBER" : " order by A.ROUTE_ID"));
			}
			stmt = con.prepareStatement(sqlStatement);
			// All three placeholders take the session language: driving-day description,
			// packing-day description and scheme description, in the order they appear in the FROM
			// clause.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				// Generic condition values start at parameter 4, after the three language IDs.
				doBindVariables(4, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<Route>();
			while (rs.next()) {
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
				// For each optional reference the ID is read first and wasNull tells whether the
				// outer join found nothing; in that case the index still moves past the companion
				// columns, so the next field is read from its own column.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setDepot(new Depot(id));
					r.getDepot().setCode(rs.getString(idx++));
					r.getDepot().setDescription(rs.getString(idx++));
				} else {
					// Skips DEPOT.CODE and DEPOT.DESCRIPTION so the next read is CODEONLABEL.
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
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					r.setPackingDay(new Day(id));
					r.getPackingDay().setDescription(rs.getString(idx++));
				} else {
					// The packing day has a single companion column, its description, so only one
					// column is skipped.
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
				
				// The scheme comes from an outer join and is read without a null test, so a route
				// without scheme gets a DeliveryScheme with ID 0, since getLong returns 0 for
				// NULL.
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
				// The district ID becomes the DistrictPlant's ID, mirroring how store writes
				// district_id from it.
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

				// The district-plant employee comes from the inner join, so it is present on every
				// row and is read without a null test.
				r.getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
				r.getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
				r.getDistrictPlant().getEmployee().setName(rs.getString(idx++));
				
				if (sc.getVisibleColumns().contains(44)) {
					// Reads the count of extra-info rows naming this route as their main route;
					// any count above zero marks it a main route.
					r.setMainRoute(rs.getInt(idx++) > 0);
				}
				if (combinedRouteLogistics || hasUNFCUSTOM) {
					// Every route gets an extra-info object under these modules, even with no main
					// route, so the automatic-finalization flag read at the end has a holder.
					r.setRouteExtraInfo(new RouteExtraInfo(r.getID()));
					// B.ROUTE_ID is null when the route has no extra-info row or its row names no
					// main route.
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						r.getRouteExtraInfo().setMainRoute(new Route(id));
						// The main-route start date is read only when a main route exists;
						// otherwise it is part of the skipped block.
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
					// When the main route is absent, the skipped block is MAINROUTESTARTDATE, five
					// groups of ID plus two text columns, and B.COMMISSIONPAYABLEDRIVER: 1 + 15 +
					// 1 = 17. AUTOMATICFINALIZATION is the final column, so idx is not advanced
					// after it.
					r.getRouteExtraInfo().setAutomaticFinalization("Y".equals(rs.getString(idx)));	
				}
				// Each route row also gets its flex fields loaded, under the same "Route" key that
				// create and store use.
				dialogFlexFieldPDHelper.loadFlexFields(r, "Route");

				al.add(r);
			}
		} catch (Exception e) {
			// Failures go to the central handler; if it returns instead of throwing, the method
			// returns the list built so far, or null when the failure came before the list was
			// created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Binds the route ID into LOAD, reports a missing row as NO_DATA_FOUND, reads the columns
	 * after route_id, then loads the driver's own record so callers get the driver's number and
	 * name without another call.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Route r) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, r.getID());

			rs = stmt.executeQuery();
			if (!rs.next())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, r, 2);
			if (r.getDriver() != null){
				genericLoadInfo(r.getDriver());
			}
	} finally {
		DbUtils.close(rs);
	}
	}
	
	/**
	 * Reads LOAD's columns from position idx onward into the route and returns the index after the
	 * last one, so a caller that selects more columns can continue from there. Foreign keys go
	 * through getLong, which returns 0 for SQL NULL, so NULL and an ID of 0 both leave the
	 * reference null; each branch advances idx by exactly one.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Route route, int idx) throws SQLException{
		Route r = route;
		r.setPlant(new Plant(rs.getLong(idx++)));
		r.setDrivingDay(new Day(rs.getLong(idx++)));
		r.setRouteNumber(rs.getInt(idx++));
		r.setRouteCode(rs.getString(idx++));
		r.setDescription(rs.getString(idx++));
		// The column is read twice, once to test and once to keep; only the read inside the branch
		// advances idx.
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
			// The district plant receives a new Plant carrying the route's plant ID, read at the
			// start of this method, rather than sharing the route's Plant object.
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
		r.setRouteHandling(rs.getInt(idx++));
		r.setDaysBeforeToGenerateGarmDelN(rs.getInt(idx++));
		// Forty-two columns are read, so a call starting at 2, as from loadInfo, returns 44.
		return idx;
	}


  /**
   * Fills in the full records behind the bare IDs that readDataIntoObject leaves on the route, one
   * genericLoadInfo per non-null reference, then reads extra info and flex fields.
   */
  @Override
  public void loadDetails(final Route r) throws ServerArchipelException  {

    if (r.getPlant() != null) {
      genericLoadInfo(r.getPlant());
    }

    if (r.getDriver() != null) {
      genericLoadInfo(r.getDriver());
    }

    if (r.getDrivingDay() != null) {
      genericLoadInfo(r.getDrivingDay());
    }

    if (r.getPackingDay() != null) {
      genericLoadInfo(r.getPackingDay());
    }

    if (r.getTruck() != null) {
      genericLoadInfo(r.getTruck());
    }

    if (r.getDepot() != null) {
      genericLoadInfo(r.getDepot());
    }

    if (r.getSortBatchDefinition() != null) {
      genericLoadInfo(r.getSortBatchDefinition());
    }

    if (r.getDeliveryScheme() != null) {
      genericLoadInfo(r.getDeliveryScheme());
    }

    if (r.getDistrictPlant() != null) {
      genericLoadInfo(r.getDistrictPlant());
    }

    if (r.getRouteManager() != null) {
      genericLoadInfo(r.getRouteManager());
    }

    // Extra info is read under the same module rule that governs writing it after a store, so what
    // was saved is read back under the same settings.
    if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)
        || (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
            && systemSettingsAndModulesMgr.isSettlementActive(getSession()))
        || systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
      r.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(r.getID()));
    }

    if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)) {
      // Only combined route logistics asks for the information about routes linked to this one.
      pdRouteExtraInfo.populateInfoAboutLinkToRoute(r);
    }

    // Route.class.getSimpleName() is "Route", the same key the other flex-field calls pass as a
    // literal.
    dialogFlexFieldPDHelper.loadFlexFields(r, Route.class.getSimpleName());
  }

  /**
   * Takes the next ROUTE key, binds it first and sets it on the route before binding the rest, so
   * the after-create hook sees the new ID. Binding follows CREATE's 43 columns, with the same
   * required and nullable references as store.
   */
  @Override
  public long create(PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
    final Route r = obj;
    long id = 0;
    int idx = 1;

    // The key comes from getTableNextID on the transaction's connection, not from the insert,
    // which is why the ID is known before execute runs.
    id = getTableNextID(Transaction.getConnection(), "ROUTE");
    stmt.setLong(idx++, id);
    // From here on the route carries the new ID, even if a later bind or the insert itself fails.
    obj.setID(id);
    stmt.setLong(idx++, r.getPlant().getID());
    stmt.setLong(idx++, r.getDrivingDay().getID());
    stmt.setInt(idx++, r.getRouteNumber());
    stmt.setString(idx++, r.getRouteCode());
    stmt.setString(idx++, r.getDescription());
    if (r.getDepot() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, r.getDepot().getID());
    }
    stmt.setString(idx++, r.getCodeOnLabel());
    if (r.getDriver() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else{
      stmt.setLong(idx++, r.getDriver().getID());
    }
    if (r.getTruck() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else{
      stmt.setLong(idx++, r.getTruck().getID());
    }
    stmt.setTime(idx++, r.getStartTime());
    stmt.setTime(idx++, r.getEndTime());
    if (r.getPackingDay() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, r.getPackingDay().getID());
    }
    stmt.setTime(idx++, r.getPackingDeadLine());
    stmt.setString(idx++, r.getLoadingDock());


    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(idx++, r.getPutUpReportPerCustomer());
    stmt.setString(idx++, r.isPutUpReportPerRoute()?"Y":"N");
    stmt.setString(idx++, r.isPutUpReportPerDepot()?"Y":"N");
    stmt.setInt(idx++, r.getPutUpReportPerRouteStop());
    stmt.setString(idx++, r.isPrintSoilTicket()?"Y":"N");
    stmt.setInt(idx++, r.getPrintOrderForm());
    stmt.setInt(idx++, r.getBundleTagsFlatw());
    stmt.setInt(idx++, r.getBundleTagsGarm());
    stmt.setString(idx++, r.isActive()?"Y":"N");

    if (r.getSortBatchDefinition() != null) {
      stmt.setLong(idx++, r.getSortBatchDefinition().getID());
    }
    else {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    stmt.setString(idx++, r.isCommisionPayableDriver()?"Y":"N");
    stmt.setString(idx++, r.isSpareRoute()?"Y":"N");
    stmt.setString(idx++, r.isAutoSettle() ? "Y" : "N");
    stmt.setString(idx++, r.isSplitPerPackingDept() ? "Y" : "N");
    stmt.setLong(idx++, r.getDeliveryScheme().getID());
    stmt.setString(idx++, r.isPrintPickListRSC()?"Y":"N");
    stmt.setString(idx++, r.isPrintMoutingOrders()?"Y":"N");
    stmt.setString(idx++, r.isPrintDismountingOrders()?"Y":"N");
    stmt.setString(idx++, r.isPrintSalesNotes() ? "Y" : "N");

    stmt.setString(idx++, r.isPrintTransportLabels() ? "Y" : "N");
    stmt.setLong(idx++, r.getDistrictPlant().getID());
    
    if (r.getRouteManager() != null) {
      stmt.setLong(idx++, r.getRouteManager().getID());
    }
    else {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    stmt.setString(idx++, r.getColor());
    stmt.setInt(idx++, r.getTextColor());
    stmt.setInt(idx++, r.getRouteHandling());
    stmt.setInt(idx++,r.getDaysBeforeToGenerateGarmDelN());
    stmt.execute();

    // The same ID is handed back to the base class.
    return id;
  }

 

  @Override
  public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION FROM ROUTE ";

      if (dayID != -1) {
        sqlStatement += "WHERE ROUTE.DRIVINGDAY_ID = ? ";
      }

      if ( (activeRoute != null) && (!"".equals(activeRoute))) {
        if (dayID != -1) {
          sqlStatement += " AND ROUTE.ACTIVE = ?";
        }
        else {
          sqlStatement += " WHERE ROUTE.ACTIVE = ?";
        }
      }

      int cnt = 1;
      stmt = con.prepareStatement(sqlStatement);
      if (dayID != -1) {
        stmt.setLong(cnt++, dayID);
      }

      if ( (activeRoute != null) && (!"".equals(activeRoute))) {

        stmt.setString(cnt++, activeRoute);
      }
      rs = stmt.executeQuery();

      Route route = null;
      // One Day object is shared by every returned route; with dayID -1 it carries ID -1 rather
      // than each route's real driving day.
      final Day day = new Day(dayID);

      // The fetch size only sets the list's starting capacity; the list still grows to hold every
      // row.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDrivingDay(day);
        al.add(route);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }


  /**
   * getRouteIDForSimulateInscan
   * 
   * Finds a route of the plant, driven on the given day, that has a stop for the customer.
   *
   * @param dayID long
   * @param customerID long
   * @param plantID long
   * @return long the route id, or -1 if none is found
   * @throws ServerArchipelException
   */
  @Override
  public long getRouteIDForSimulateInscan(long dayID, long customerID, long plantID)
      throws ServerArchipelException {
    // ROWNUM = 1 stops at the first matching row, so when several routes match only one route ID
    // comes back, with no ordering to decide which.
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement =
          "select distinct R.ROUTE_ID\n" +
          "  from ROUTE R, ROUTESTOP S, DAY D\n" +
          " where R.ROUTE_ID = S.ROUTE_ID\n" +
          "   and R.PLANT_ID = ?\n" +
          "   and S.CUSTOMER_ID = ?\n" +
          "   and R.DRIVINGDAY_ID = D.DAY_ID\r\n" +
          "   and D.DAY_ID = ?\n" +
          "   and ROWNUM = 1";
     
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx,   dayID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // -1 signals that no route of the plant has a stop for the customer on that day.
        return -1;
      }
      return rs.getLong(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute)
      throws ServerArchipelException {
    // Passes a null date, so no delivery-week check is made.
    return getAllRoutesForDay(dayID, plantID, activeRoute, null);
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay, long invoicingBuID)
      throws ServerArchipelException {
    // Packing-day variant: no district or route-manager range, and isPackingDay switches the day
    // filter from DRIVINGDAY_ID to PACKINGDAY_ID.
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, null, null, null, -1, -1, isPackingDay, invoicingBuID);
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException {
    // No district or route-manager range; the -1 bounds switch those filters off.
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, null, null, -1, -1);
  }


  @Override
  public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode,
      String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
    // Adds the defaults of driving day (isPackingDay false) and no invoicing business unit (-1).
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, minDistrictCode, maxDistrictCode, minRouteMgrNo,
        maxRouteMgrNo, false, -1);
  }


  /**
   * Returns a plant's routes with depot and scheme ID, narrowed by optional day, active flag,
   * district-code range, route-manager number range, invoicing business unit and delivery week.
   * Each optional filter adds SQL text and parameters in one fixed order, and binding repeats that
   * order. The delivery-week test needs scheme frequency and offset, so it runs per route in Java
   * with a second prepared statement.
   */
  public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode,
      String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo, boolean isPackingDay, long invoicingBuID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    List<Route> al = null;
    Route route;
    boolean addRoute;

    final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    try {
      con = Transaction.getConnection();
      String active = activeRoute;
      int year = 0;
      int week = 0;

      // With a date, only active routes are returned and year and week are taken from the date;
      // the second statement lists the distinct frequency and offset pairs of the schemes on the
      // route's stops for the day, smallest frequency first.
      if (onlyDrivenRoutesAtDate != null) {
        year = ABSDateUtils.getYearNumberOfWeek(onlyDrivenRoutesAtDate);
        week = ABSDateUtils.getWeekNumber(onlyDrivenRoutesAtDate);
        active = "Y";
        final String sql2 = " select distinct ds.frequency, ds.offsetweek \n" +
            " from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
            " where dss.routestop_id = rs.routestop_id \n" +
            "       and rs.route_id = ? \n" +
            "       and dss.day_id = ? \n" +
            "       and dss.deliveryscheme_id = ds.deliveryscheme_id \n" +
            " order by ds.frequency ";
        stmt2 = con.prepareStatement(sql2);
      }

      // A range applies only when both ends are given; one missing end switches that whole range
      // off. Bounds are inclusive.
      final boolean districtSelection = minDistrictCode != null && maxDistrictCode != null;
      final boolean employeeSelection = minRouteMgrNo >= 0 && maxRouteMgrNo >= 0;
      // The WHERE always ends with the plant condition, so the optional day clause can end in AND
      // and every later filter can start with AND.
      String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID, ROUTE.ROUTECODE FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
          (districtSelection ? ", DISTRICT D " : "") +
          (employeeSelection ? ", EMPLOYEE EMP " : "") +
          "WHERE ";

      if (dayID != -1) {
        if (!isPackingDay) {
          sqlStatement += "\tROUTE.DRIVINGDAY_ID = ? AND ";
        }
        else {
          sqlStatement += "  ROUTE.PACKINGDAY_ID = ? AND ";
        }
      }

      sqlStatement += " ROUTE.PLANT_ID = ?";

      if ( (active != null) && (!"".equals(active))) {
        sqlStatement += " AND ACTIVE = ?";
      }

      // This SQL test keeps only routes with at least one stop scheme on their own driving day;
      // the Java week check below then decides which of them drive in the date's week.
      if (onlyDrivenRoutesAtDate != null) {
        sqlStatement += "  and exists \n" +
            "           (select 1 \n" +
            "           from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
            "           where dss.routestop_id = rs.routestop_id \n" +
            "                 and rs.route_id = route.route_id \n" +
            "                 and dss.day_id = route.drivingday_id \n" +
            "                 and dss.deliveryscheme_id = ds.deliveryscheme_id) \n ";
      }

      if (districtSelection) {
        sqlStatement += " AND (D.DISTRICT_ID = ROUTE.DISTRICT_ID) AND (D.CODE >= ?) AND (D.CODE <= ?) ";
      }

      if (employeeSelection) {
        sqlStatement += " AND (ROUTE.ROUTEMANAGER_ID = EMP.EMPLOYEE_ID) AND (EMP.EMPLOYEENUMBER >= ?) AND (EMP.EMPLOYEENUMBER <= ?) ";
      }

      // With an invoicing business unit, a route qualifies if a stop active today belongs to a
      // customer whose default invoice business unit is that unit, or if it has no stop active
      // today at all; active means TRUNC(DATEACTIVE) ≤ today ≤ TRUNC(DATEINACTIVE).
      if (invoicingBuID > 0) {
        sqlStatement += "     and (exists (select 1" +
                        "                    from ROUTESTOP rs" +
                        "                    join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID and c.DEFAULTINVOICEBUSINESSUNIT_ID = ?" +
                        "                   where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE))" +
                        "          or not exists (select 1" +
                        "                            from ROUTESTOP rs" +
                        "                           where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE)))";
        
      }
      
      int idx = 1;

      stmt = con.prepareStatement(sqlStatement);
      if (dayID != -1) {
        stmt.setLong(idx++, dayID);
      }
      stmt.setLong(idx++, plantID);
      if ( (active != null) && (!"".equals(active))) {
        stmt.setString(idx++, active);
      }
      if (districtSelection) {
        stmt.setString(idx++, minDistrictCode);
        stmt.setString(idx++, maxDistrictCode);
      }
      if (employeeSelection) {
        stmt.setLong(idx++, minRouteMgrNo);
        stmt.setLong(idx++, maxRouteMgrNo);
      }
      if (invoicingBuID > 0) {
        stmt.setLong(idx++, invoicingBuID);
        // Today's date fills both date placeholders; LocalDate.now() uses the server's default
        // time zone.
        final Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(idx++, today);
        stmt.setDate(idx++, today);
      }
      rs = stmt.executeQuery();

      route = null;

      al = new ArrayList<Route>(rs.getFetchSize());
      
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
       
        route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
        final long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          route.setDepot(null);
        }
        else {
          route.setDepot(new Depot(id4));
          route.getDepot().setCode(rs.getString(5));
          route.getDepot().setDescription(rs.getString(6));
        }
        route.setRouteCode(rs.getString(8));
        addRoute = true;
        // The route is kept as soon as one frequency and offset pair makes the week a delivery
        // week, which also ends the loop. Executing stmt2 again closes the previous rs2, as JDBC
        // does for a statement's open result set.
        if (onlyDrivenRoutesAtDate != null) {
          addRoute = false;
          stmt2.setLong(1, route.getID());
          // The day bound for the scheme lookup is the dayID argument, not the route's own driving
          // day.
          stmt2.setLong(2, dayID);
          rs2 = stmt2.executeQuery();
          while (!addRoute && rs2.next()) {
            addRoute = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, rs2.getInt(1), rs2.getInt(2));
          }
        }
        if (addRoute) {
          al.add(route);
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
        // rs2 and stmt2 exist only when a date was given, so they are closed separately.
        if (rs2 != null) {
          rs2.close();
        }
        if (stmt2 != null) {
          stmt2.close();
        }
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }

    return al;
  }





  @Override
  public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute,
      Date drivingDay) throws ServerArchipelException {
    // Returns the plant's routes for a driving day that have no route control yet for drivingDay
    // and whose delivery scheme is active on that date. The scheme is joined with an inner join,
    // so a route without one never appears.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    Route route = null;

    final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    
    try {
      con = Transaction.getConnection();
      String active = activeRoute;
     

      String sqlStatement =
          "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID, DS.OFFSETWEEK, DS.FREQUENCY " +
          "FROM DELIVERYSCHEME DS, ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID WHERE " +
          "ROUTE.DRIVINGDAY_ID = ? AND ROUTE.PLANT_ID = ? AND " +
          "DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";



      if ( (active != null) && (!"".equals(active))) {
        sqlStatement += " AND ACTIVE = ?";
      }

      // Routes that already have a ROUTECONTROL with this original driving date at this plant are
      // left out.
      sqlStatement += "   and not ROUTE.ROUTE_ID in (" +
          "             select A.ROUTE_ID from ROUTECONTROL A where A.ORIGINALDRIVINGDATE = ? and A.PLANT_ID = ?" +
           "    ) ";


      int idx = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx++, dayID);
      stmt.setLong(idx++, plantID);
      if ( (active != null) && (!"".equals(active))) {
        stmt.setString(idx++, active);
      }
      // The date and plant for the subquery are bound after the optional active flag, matching
      // their place at the end of the SQL.
      stmt.setDate(idx++, drivingDay);
      stmt.setLong(idx++, plantID);
      rs = stmt.executeQuery();

      route = null;

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
        final long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          route.setDepot(null);
        }
        else {
          route.setDepot(new Depot(id4));
          route.getDepot().setCode(rs.getString(5));
          route.getDepot().setDescription(rs.getString(6));
        }
        route.getDeliveryScheme().setOffsetWeek(rs.getInt(8));
        route.getDeliveryScheme().setFrequency(rs.getInt(9));
        route.setPlant(new Plant(plantID));
        // The frequency and offset read from the join let isDeliverySchemeActive decide in Java
        // whether the route drives on drivingDay; the other routes are dropped.
        if (DeliverySchemeProcedures.isDeliverySchemeActive(route.getDeliveryScheme(), drivingDay)) {
          al.add(route);
        }
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }


	/**
	 * Loads all routes within the plants of the SystemUser's business units, filtered with dayID
	 * 
	 * @param dayID
	 *            dayID, -1 for all days
	 * @param sysUserID
	 *            primary key (systemuser_id)
	 * @param activeRoute
	 *            active flag filter, ignored when null or empty
	 * @return list of all routes
	 */
	@Override
	public ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException
	{
		// A route qualifies when its plant is the plant of a business unit of the user's user
		// group; DISTINCT keeps one row per route when several of those units share a plant. As in
		// the other day listing, every route gets one shared Day built from dayID.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DISTINCT " + "ROUTE.ROUTE_ID, " + "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION " + "FROM SYSTEMUSER, " + "BUSINESSUNITSPERUSERGROUP, "
					+ "BUSINESSUNIT, " + "ROUTE " + "WHERE SYSTEMUSER.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID " + "AND "
					+ "BUSINESSUNIT.BUSINESSUNIT_ID = BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID " + "AND "
					+ "ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID " + "AND " + "SYSTEMUSER.SYSTEMUSER_ID = ? ";
			if (dayID != -1)
			{
				sqlStatement += "AND ROUTE.DRIVINGDAY_ID = ? ";
			}
			if (activeRoute != null && !"".equals(activeRoute))
			{
				sqlStatement += " AND ROUTE.ACTIVE = ?";
			}
			int cnt = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(cnt++, sysUserID);
			if (dayID != -1)
			{
				stmt.setLong(cnt++, dayID);
			}
			if (activeRoute != null && !"".equals(activeRoute))
			{
				stmt.setString(cnt++, activeRoute);
			}
			rs = stmt.executeQuery();
			Day day = new Day(dayID);
			al = new ArrayList(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				// route key, routenumber, description
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(day);
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Gets all Routes where a Customer makes up a part.
	 * <p>
	 * The route should be active with a correct plant ID. Also the customer must not already be in a delivery <br>
	 * with status 1 or 2 for the requested driving date, unless the route is the one of such a delivery.
	 * 
	 * @param customerID
	 *            ID of the customer.
	 * @param dayID
	 *            the ID of the day.
	 * @param plantID
	 *            ID of the current plant.
	 * @param deliveryPointID
	 *            ID of the delivery point.
	 * @param isOrderByDayNo
	 *            whether to order the routes by day, starting from today.
	 * @param pnDrivingDate
	 *            the driving date.
	 * @return - ArrayList collection containing Route objects
	 */
	@Override
	public ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate)
			throws ServerArchipelException
	{
		// Placeholders run select list first, then WHERE: three day numbers when ordering by day,
		// customer and delivery point for selectInCombo, driving date, customer and delivery point
		// for selectInCombo2, then the filters. The binding below follows that exact order, so a
		// clause moved in the SQL must be moved in the binding too.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			// orderbydayno is the driving day ID minus today's day number, plus 100 when negative.
			// With today at 5, a route on day 6 scores 1 and one on day 3 scores 98, so routes
			// from today onwards sort first.
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.DRIVINGDAY_ID "
					+ (isOrderByDayNo ? " ,decode(sign(ROUTE.DRIVINGDAY_ID - ? ),\n" + "              -1,\n" + "              (ROUTE.DRIVINGDAY_ID - ? + 100),\n"
							+ "              (ROUTE.DRIVINGDAY_ID - ? )) as orderbydayno "
							: " ")
					+ ", nvl((select rs.deliverypoint_id\n" + "             from routestop rs\n" + "            where rs.route_id = ROUTE.route_id\n"
							+ "              and RS.CUSTOMER_ID = ?\n" + "              and RS.DELIVERYPOINT_ID = ?\n" + "              and rownum = 1),\n"
							+ "           (select 0\n" + "              from routestop rs\n" + "             where rs.route_id = ROUTE.route_id\n"
							+ "               and RS.CUSTOMER_ID = ?\n" + "               and nvl(RS.DELIVERYPOINT_ID, 0) = 0\n"
							+ "               and rownum = 1)) selectInCombo, nvl((select s.deliverypoint_id\n" + "             from stop s\n"
							+ "             join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + "            where rc.route_id = route.route_id\n"
							+ "              and rc.drivingdate = ?\n" + "              and s.customer_link_id = ?\n"
							+ "              and s.deliverypoint_id = ?\n" + "              and rownum = 1),\n" + "           (select 0\n" + "              from stop s\n"
							+ "              join routecontrol rc on rc.routecontrol_id = s.routecontrol_id\n" + "             where rc.route_id = route.route_id\n"
							+ "               and rc.drivingdate = ?\n" + "               and s.customer_link_id = ?\n"
							+ "               and nvl(s.deliverypoint_id, 0) = 0\n" + "               and rownum = 1)) selectInCombo2 "
							+ "\nFROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID \n" + "WHERE ";
			// Inside the parentheses AND binds tighter than OR, so the test is (stop exists AND no
			// stop with status 1 or 2 on the date) OR the route is one where the customer already
			// has a stop on the date. The route stop must end after the driving date.
			sqlStatement += "ROUTE.PLANT_ID = ? "
					+ "AND ROUTE.ACTIVE = 'Y' AND "
					+ "("
					// the customer has a route stop on the route (for the given day, if any)
					+ "(EXISTS (select 1 from ROUTESTOP RS LEFT OUTER JOIN STOP S ON S.ROUTESTOP_ID=RS.ROUTESTOP_ID where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID "
					+ (dayID > 0 ? "and ROUTE.DRIVINGDAY_ID = ? " : "")
					+ "and rs.dateinactive > ? "
					// with a chosen delivery point, only route stops for that delivery point or without one
					+ (deliveryPointID > 0 ? " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) " : "")
					+ ")) "
					// and the customer has no stop with status 1 or 2 on the driving date
					+ "and not exists (select 1 "
					+ "                  from STOP s, ROUTECONTROL rc "
					+ "                 where s.routecontrol_id = rc.routecontrol_id "
					+ "                   and s.customer_link_id = ? "
					+ "                  and s.status in (?, ?) "
					+ (deliveryPointID > 0 ? "                   and (s.deliverypoint_id = ? or nvl(s.deliverypoint_id, 0) = 0) " : "")
					+ "                   and rc.drivingdate = ?) "
					// or the route is one where the customer has a stop on the driving date
					+ (pnDrivingDate != null ? 
							"OR        ROUTE.ROUTE_ID in        (SELECT RC.ROUTE_ID            FROM STOP A, ROUTECONTROL RC           WHERE A.CUSTOMER_LINK_ID = ? "
							+ "            AND RC.DRIVINGDATE = ? "
							+ "            AND A.STATUS in (?, ?, ?) "
							+ (deliveryPointID > 0 ? "            AND (A.DELIVERYPOINT_ID = ? OR NVL(A.DELIVERYPOINT_ID, 0) = 0) " : "")
							+ "            AND A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
						: "")
					+ ")"
					// order by if needed
					+ (isOrderByDayNo ? " ORDER BY orderbydayno " : " ");
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			if (isOrderByDayNo)
			{
				// The day number is today's, not the driving date's, so the order is relative to
				// the day the call is made.
				Date today = new Date(System.currentTimeMillis());
				int dayNo = ABSDateUtils.getABSDayOfWeek(today);
				stmt.setInt(i++, dayNo);
				stmt.setInt(i++, dayNo);
				stmt.setInt(i++, dayNo);
			}
			stmt.setLong(i++, customerID);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			else
			{
				// Binding NULL when no delivery point is given makes the equality never true, so
				// the first subquery finds nothing and the value comes from a stop without
				// delivery point, as 0, or is null.
				stmt.setNull(i++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, pnDrivingDate);
			stmt.setLong(i++, customerID);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			else
			{
				stmt.setNull(i++, java.sql.Types.NUMERIC);
			}
			stmt.setDate(i++, pnDrivingDate);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, plantID);
			stmt.setLong(i++, customerID);
			if (dayID > 0)
			{
				stmt.setLong(i++, dayID);
			}
			stmt.setDate(i++, pnDrivingDate);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			stmt.setLong(i++, customerID);
			// Literal statuses are bound as parameters: 1 and 2 for the exclusion, then 3, 0 and 4
			// for the branch of routes the customer is already on.
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			if (deliveryPointID > 0)
			{
				stmt.setLong(i++, deliveryPointID);
			}
			stmt.setDate(i++, pnDrivingDate);
			// The OR branch exists in the SQL only with a driving date, so its parameters are
			// bound only then.
			if (pnDrivingDate != null)
			{
				stmt.setLong(i++, customerID);
				stmt.setDate(i++, pnDrivingDate);
				stmt.setInt(i++, 3);
				stmt.setInt(i++, 0);
				stmt.setInt(i++, 4);
				if (deliveryPointID > 0)
				{
					stmt.setLong(i++, deliveryPointID);
				}
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				// route key, routenumber, description
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				long depotID = rs.getLong(4);
				if (rs.wasNull())
				{
					route.setDepot(null);
				}
				else
				{
					route.setDepot(new Depot(depotID));
					route.getDepot().setCode(rs.getString(5));
					route.getDepot().setDescription(rs.getString(6));
				}
				route.setDrivingDay(new Day(rs.getLong(7)));
				// selectInCombo follows the optional orderbydayno column, selectInCombo2 comes after it
				short dpStmtIdx = 8;
				if (isOrderByDayNo)
				{
					dpStmtIdx++;
				}
				short dpIndex = dpStmtIdx;
				dpStmtIdx++;

				// The combo value prefers the planned route stop's delivery point and falls back
				// to the value from the driving date's stops; it is kept in the route's dummy
				// field as a string.
				String dp = rs.getString(dpIndex);

				if (rs.wasNull())
				{
					dp = rs.getString(dpStmtIdx);
				}
				route.setDummy(dp);
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads all active customers for route
	 * 
	 * @param routeID
	 *            - key of current route
	 * @param businessUnitID
	 *            - key of current processbusinessunit
	 * @param deliveryDay
	 *            - delivery date, to exclude customer if he has a non-business day on it
	 * @return - ArrayList collection containing customers for given route
	 */
	@Override
	public ArrayList getAllActiveCustomersForRoute(long routeID, long businessUnitID, Date deliveryDay) throws ServerArchipelException
	{
		// DISTINCT gives each customer once even with several stops on the route. Each customer is
		// then loaded in full with genericLoadInfo, one lookup per customer.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "select distinct " + "ROUTESTOP.CUSTOMER_ID " + "from ROUTESTOP, CUSTOMER " + "where " + "ROUTESTOP.ROUTE_ID = ? "
					+ "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ "and CUSTOMER.ACTIVE = 'Y' "
					+ "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) "
					+ "and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and NONBUSINESSDAY = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, businessUnitID);
			// A customer with a NONBUSINESSDAY row equal to deliveryDay is excluded; a null date
			// matches no row, so then nobody is excluded.
			stmt.setDate(3, deliveryDay);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Customer cust;
			while (rs.next())
			{
				cust = new Customer(rs.getLong(1));
				genericLoadInfo(cust);
				al.add(cust);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads all routes within current plant for combo
	 * 
	 * @param plantID
	 *            ID of the plant
	 * @param activeRoute
	 *            active flag filter, ignored when null or empty
	 * @return list of all routes
	 */
	@Override
	public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException
	{
		// Each route's depot and driving day are loaded in full with genericLoadInfo, so every row
		// costs up to two more lookups.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		int index = 1;
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT ROUTE.ROUTE_ID, " + "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION, " + "ROUTE.DEPOT_ID, "
					+ "ROUTE.DRIVINGDAY_ID, ROUTE.ROUTECODE FROM ROUTE WHERE ROUTE.PLANT_ID = ? ";
			if (activeRoute != null && !"".equals(activeRoute))
			{
				sqlStatement += " AND ACTIVE = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plantID);
			if (activeRoute != null && !"".equals(activeRoute))
			{
				stmt.setString(index++, activeRoute);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Route route;
			Depot depot;
			Day day;
			while (rs.next())
			{
				index = 1;
				// route key, routenumber, description
				route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				// depot
				depot = null;
				// getLong yields 0 for a NULL depot, so 0 means no depot and the route keeps a
				// null depot.
				long depotID = rs.getLong(index++);
				if (depotID != 0)
				{
					depot = new Depot(depotID);
					genericLoadInfo(depot);
				}
				route.setDepot(depot);
				day = new Day(rs.getLong(index++));
				genericLoadInfo(day);
				route.setDrivingDay(day);
				// Column 6 is read by fixed position; index would also be 6 at this point.
				route.setRouteCode(rs.getString(6));
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException
	{

		// Returns ID, number and depot of each active route of the plant. The depot ID is read
		// with getInt and no null test, so a route without depot gets a Depot with ID 0 rather
		// than null.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = null;
		int index = 1;
		try
		{

			con = Transaction.getConnection();
			String sqlStatement = "select distinct R.ROUTE_ID, R.ROUTENUMBER, R.DEPOT_ID " + "from ROUTE R " + "where R.PLANT_ID = ? " + "and R.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			Route route;
			while (rs.next())
			{
				index = 1;
				// route key, routenumber, depot
				route = new Route(rs.getLong(index++));
				route.setRouteNumber(rs.getInt(index++));
				route.setDepot(new Depot(rs.getInt(index++)));
				al.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		// Routes carry only a route number, with the number also set as ID so combo entries can be
		// told apart.
		return getAllDistinctRouteNumbersForCombo(plantID, activeRoute, true);
	}

	/**
	 * Returns the first route for the customer delivery point and delivery day
	 * 
	 * @param plantID
	 * @param customerID
	 * @param deliveryPointID
	 * @param dayNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException
	{
		// Collects the plant's routes that have a stop for the customer's delivery point, keyed by
		// day number. When two routes share a day number the later row replaces the earlier one in
		// the map, and the query orders only by day number.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route route = new Route();
		try
		{
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DISTINCT R.ROUTE_ID, " + "D.DAYNUMBER FROM ROUTE R, ROUTESTOP S, DAY D WHERE R.ROUTE_ID = "
					+ "S.ROUTE_ID AND R.PLANT_ID = ? " + "AND S.CUSTOMER_ID = ? AND S.DELIVERYPOINT_ID = ? AND R.DRIVINGDAY_ID = D.DAY_ID "
					+ "ORDER BY D.DAYNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			HashMap routeDayMap = new HashMap();
			while (rs.next())
			{
				routeDayMap.put(rs.getByte(2), rs.getLong(1));
			}
			if (!routeDayMap.isEmpty())
			{
				Long id = 0L;
				Byte day;
				boolean found = false;
				// search forward from the requested day, then backward
				day = dayNumber;
				// Searches forward from dayNumber to 7, then backward from dayNumber−1 to 1. With
				// dayNumber 5 and routes on days 2 and 3 it checks 5, 6, 7, then 4, then finds 3
				// and loads that route. A dayNumber outside 1 to 7 skips the forward search.
				while (!found && day < 8 && day > 0)
				{
					// Keys were boxed from getByte, so the lookup must use a Byte, not an int, to
					// find them.
					id = (Long) routeDayMap.get(day);
					if (id != null)
					{
						// load fills the whole route, and the found flag ends both loops.
						route.setID(id);
						load(route);
						found = true;
					}
					if (!found && day < 8)
					{
						day = Byte.valueOf(Byte.toString((byte) (day + 1)));
					}
				}
				if (!found)
				{
					day = Byte.valueOf(Byte.toString((byte) (dayNumber - 1)));
					while (!found && day > 0)
					{
						id = (Long) routeDayMap.get(day);
						if (id != null)
						{
							route.setID(id);
							load(route);
							found = true;
						}
						if (!found && day > 0)
						{
							day = Byte.valueOf(Byte.toString((byte) (day - 1)));
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			// Only SQLException is caught here; a ServerArchipelException thrown by load
			// propagates to the caller.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// With no match the route is returned without ID or data rather than null.
		return route;
	}
	
	/**
	 * Loads complete data tree representing customers for which a delivery needs
	 * to be made on the supplied date. This depends on customer's delivery days
	 * and customer's current route stop, as compared to supplied date.
	 * <p>
	 * Result consists of only the data needed for a delivery generation process.
	 * 
	 * @param dDeliveryDate
	 *            Date of delivery to be made.
	 * @param nPlantID
	 *            ID of the plant.
	 * @param nBusinessUnitID
	 *            The ID of the business unit for which the delivery is to be
	 *            made.
	 * @return List containing RouteStop objects.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date dDeliveryDate, long nPlantID, long nBusinessUnitID, String minDepotCode, String maxDepotCode,
			int minRouteNumber, int maxRouteNumber) throws ServerArchipelException
	{
		// Selects route stops of active customers on active routes driving on the delivery date's
		// weekday at the plant, where the customer has activities in the business unit and a
		// non-'P' delivery day on that weekday. The weekday number is compared with both
		// DRIVINGDAY_ID and CUSTOMERDELIVERYDAY.DAY_ID, so day IDs serve as weekday numbers. Rows
		// then pass the shared reader and the scheme filter.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection con = Transaction.getConnection();
			String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, " + "ROUTESTOP.STOPNUMBER, " + "ROUTESTOP.DELIVERYPOINT_ID, " + "ROUTESTOP.ROUTE_ID, "
					+ "ROUTE.ROUTENUMBER, " + "ROUTE.DESCRIPTION, " + "ROUTE.DEPOT_ID,  "
					+ "ROUTE.DRIVER_ID, " + "EMPLOYEE.EMPLOYEENUMBER, " + "ROUTE.TRUCK_ID, "
					+ "(select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), "
					+ " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) + " from ROUTESTOP, CUSTOMER C,  "
					+ "ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " 
					+ "left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID " + "and C.ACTIVE = 'Y' "
					+ "and ROUTE.DRIVINGDAY_ID = ? " + "and ROUTE.PLANT_ID = ? " + "and ROUTE.ACTIVE='Y' "
					// selection criteria is dependent on current process business unit.
					+ "and exists (select CUSTOMERACTIVITIES.CUSTOMER_ID " + "from CUSTOMERACTIVITIES " + "where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					+ "and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) " + "and exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "from CUSTOMERDELIVERYDAY " + "where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "
					// delivery day must match current day in week, as per delivery date
					+ "and CUSTOMERDELIVERYDAY.DAY_ID = ? " + "and CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ";

			// Equal depot codes select that depot and a route-number range; different codes select
			// a depot-code range and ignore route numbers; no depot code with a route number other
			// than -1 selects depot-less routes in the number range; otherwise there is no range.
			// For codes A and A with 10 to 20, routes 10 to 20 of depot A are kept.
			if (minDepotCode != null)
			{
				if (minDepotCode.equals(maxDepotCode))
				{
					sqlStatement += " and DEPOT.CODE = ?" + " and ROUTE.ROUTENUMBER >= ?" + " and ROUTE.ROUTENUMBER <= ?";
				}
				else
				{
					sqlStatement += " and DEPOT.CODE >= ?" + " and DEPOT.CODE <= ?";
				}
			}
			else if (minRouteNumber != -1)
			{
				// routes without a depot
				sqlStatement += " and nvl(ROUTE.DEPOT_ID, 0) = 0" + " and ROUTE.ROUTENUMBER >= ?" + " and ROUTE.ROUTENUMBER <= ?";
			}

			// Both the customer's and the route stop's active windows include the delivery date at
			// either end in this variant.
			sqlStatement += " and "
				// the customer must be active for delivery date
				+ "C.DATEACTIVE <= ? and "
				+ "C.DATEINACTIVE >= ? ";
			
			sqlStatement += " and "
				// the plan of customer for the route is valid for
				// delivery date
				+ "ROUTESTOP.DATEACTIVE <= ? and " 
				+ "ROUTESTOP.DATEINACTIVE >= ? ";

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The weekday number is bound twice: as driving day with setLong and as delivery day
			// with setInt.
			stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dDeliveryDate));
			stmt.setLong(idx++, nPlantID);
			stmt.setLong(idx++, nBusinessUnitID);
			stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(dDeliveryDate));
			if (minDepotCode != null)
			{
				if (minDepotCode.equals(maxDepotCode))
				{
					stmt.setString(idx++, minDepotCode);
					stmt.setInt(idx++, minRouteNumber);
					stmt.setInt(idx++, maxRouteNumber);
				}
				else
				{
					stmt.setString(idx++, minDepotCode);
					stmt.setString(idx++, maxDepotCode);
				}
			}
			else if (minRouteNumber != -1)
			{
				stmt.setInt(idx++, minRouteNumber);
				stmt.setInt(idx++, maxRouteNumber);
			}
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);
			stmt.setDate(idx++, dDeliveryDate);

			rs = stmt.executeQuery();
			// -1 for all four range bounds tells the reader to keep stops of every delivery point.
			return getCustomerRouteStopsRS(dDeliveryDate, rs, -1, -1, -1, -1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// An empty list, not null, is returned after a handled SQLException.
		return new ArrayList<RouteStop>();
	}


    /**
     * Selects by customer-number range instead of depot and route number. Unlike the other variant
     * it does not test ROUTE.ACTIVE, and the route stop's end date must be after the delivery date
     * rather than on or after it. The distribution-point and department ranges are applied
     * afterwards by the reader.
     */
    @Override
    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, long plantID, long businessUnitID, long minCustomerNumber, long maxCustomerNumber, long minDistributionPointNo, long maxDistributionPointNo, long minDepartmentCode, long maxDepartmentCode) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, " +
                    "ROUTESTOP.STOPNUMBER, " +
                    "ROUTESTOP.DELIVERYPOINT_ID, " +
                    "ROUTESTOP.ROUTE_ID, " +
                    "ROUTE.ROUTENUMBER, " +
                    "ROUTE.DESCRIPTION, " +
                    "ROUTE.DEPOT_ID,  " +
                    "ROUTE.DRIVER_ID, " +
                    "EMPLOYEE.EMPLOYEENUMBER, " +
                    "ROUTE.TRUCK_ID, " +
                    "(select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), " +
                    " " +
                    "ROUTE.PACKINGDAY_ID, " +
                    "ROUTE.LOADINGDOCK, " +
                    "ROUTE.PACKINGDEADLINE, " +
                    "ROUTESTOP.CUSTOMER_ID, " +
                    "ROUTESTOP.STOPTYPE," +
                    getGenericTableFields(false, Customer.class) +
                    " from ROUTESTOP,  ROUTE " +
                    "left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID , " +
                    "CUSTOMER C " +
                    "where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID " +
                    "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "and C.CUSTOMERNUMBER >= ? " +
                    "and C.CUSTOMERNUMBER <= ? " +
                    "and C.ACTIVE = 'Y' " +
                    "and ROUTE.DRIVINGDAY_ID = ? " +
                    "and ROUTE.PLANT_ID = ? " +
                    "and exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and  CA.PROCESSBUSINESSUNIT_ID = ?) " +
                    "and exists (select CDD.DAY_ID from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CDD.DAY_ID = ?" +
                    " and CDD.DELIVERYTYPE != 'P') " +
                    "and  C.DATEACTIVE <= ? " +
                    "and  C.DATEINACTIVE >= ? " +
                    " and ROUTESTOP.DATEACTIVE <=? " +
                    " and ROUTESTOP.DATEINACTIVE >? ";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters follow the SQL: customer-number range, weekday, plant, business unit,
            // weekday again, then the delivery date four times for the two active windows.
            stmt.setLong(1, minCustomerNumber);
            stmt.setLong(2, maxCustomerNumber);
            stmt.setLong(3, ABSDateUtils.getABSDayOfWeek(deliveryDate));
            stmt.setLong(4, plantID);
            stmt.setLong(5, businessUnitID);
            stmt.setInt(6, ABSDateUtils.getABSDayOfWeek(deliveryDate));
            stmt.setDate(7, deliveryDate);
            stmt.setDate(8, deliveryDate);
            stmt.setDate(9, deliveryDate);
            stmt.setDate(10, deliveryDate);

            rs = stmt.executeQuery();

            return getCustomerRouteStopsRS(deliveryDate, rs, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<>();
    }

    /**
     * Turns each row into a RouteStop with a partly filled Route and Customer, keeps those that
     * pass the delivery-point range, then filters by delivery scheme. The column order is shared
     * by both query variants; the customer's generic columns start after STOPTYPE and are read by
     * pdCustomer.
     */
    private List<RouteStop> getCustomerRouteStopsRS(Date deliveryDate, ResultSet rs, long minDistributionPointNo, long maxDistributionPointNo, long minDepartmentCode, long maxDepartmentCode) throws SQLException, ServerArchipelException {
        Connection con = Transaction.getConnection();
        int index;
        List<RouteStop> customerRouteStopList = new ArrayList<>();
        while (rs.next()) {
            index = 1;
            RouteStop routeStop = new RouteStop(rs.getLong(index++));
            routeStop.setStopNumber(rs.getInt(index++));

            long id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }
            routeStop.setRoute(new Route(rs.getLong(index++)));
            routeStop.getRoute().setRouteNumber(rs.getInt(index++));
            routeStop.getRoute().setDescription(rs.getString(index++));
            // The depot ID is read without a null test, so a route without depot gets a Depot with
            // ID 0.
            routeStop.getRoute().setDepot(new Depot(rs.getLong(index++)));

            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setDriver(new Employee(id));
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
            } else {
                // A missing driver skips EMPLOYEENUMBER, and a missing truck below skips the truck
                // code, keeping later columns aligned.
                index++;
            }

            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setTruck(new Truck(id));
                routeStop.getRoute().getTruck().setCode(rs.getString(index++));
            } else {
                index++;
            }

            // The packing day has no companion column, so nothing is skipped when it is null.
            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setPackingDay(new Day(id));
            }
            routeStop.getRoute().setLoadingDock(rs.getString(index++));
            routeStop.getRoute().setPackingDeadLine(rs.getTime(index++));

            routeStop.setCustomer(new Customer(rs.getLong(index++)));
            routeStop.setStopType(rs.getInt(index++));
            // index points at the first generic customer column; false is the same flag that was
            // passed to getGenericTableFields when the columns were selected.
            pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
            // All four bounds at -1 means no range. Otherwise a stop whose delivery point lies
            // outside the range is dropped, while a stop without delivery point is kept; the range
            // lookup runs once per stop.
            if (minDistributionPointNo == -1L && maxDistributionPointNo == -1L && minDepartmentCode == -1L && maxDepartmentCode == -1L) {
                customerRouteStopList.add(routeStop);
            } else {
                List<Long> deliveryPointsIdList = pdDeliveryPoint.getDeliveryPointsInRange(routeStop.getCustomer().getID(), minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
                if (routeStop.getDeliveryPoint() != null && !deliveryPointsIdList.contains(routeStop.getDeliveryPoint().getID())) {
                    continue;
                }
                customerRouteStopList.add(routeStop);
            }
        }

        // Returns early so the scheme query is never built with an empty ID list.
        if (customerRouteStopList.isEmpty()) {
            return new ArrayList<>();
        }

        return getFilteredCustomerRouteStopList(deliveryDate, con, customerRouteStopList);
    }

    /**
     * Keeps route stops that have at least one delivery scheme active on the delivery date. One
     * query fetches the schemes of all candidates, with one placeholder per stop; stops without
     * scheme rows are dropped. The result follows the order of the scheme rows, not the input
     * order.
     */
    private List<RouteStop> getFilteredCustomerRouteStopList(Date deliveryDate, Connection con, List<RouteStop> customerRouteStopList) throws SQLException {
        PreparedStatement stmtDS = null;
        ResultSet rsDS = null;
        int index;
        List<RouteStop> filteredCustomerRouteStopList = new ArrayList<>();
        try {
            String sqlStatement = "select DSPS.ROUTESTOP_ID," +
                    " DS.DELIVERYSCHEME_ID," +
                    " DS.CODE, DS.FREQUENCY," +
                    " DS.OFFSETWEEK\n" +
                    "  from DELIVERYSCHEMESPERSTOP DSPS," +
                    " DELIVERYSCHEME DS\n" +
                    " where DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
                    " and " +
                    prepareConditionsForSqlInSplitted("DSPS.ROUTESTOP_ID", customerRouteStopList.size());
            stmtDS = con.prepareStatement(sqlStatement);
            index = 1;
            for (RouteStop customerRouteStop : customerRouteStopList) {
                stmtDS.setLong(index++, customerRouteStop.getID());
            }
            rsDS = stmtDS.executeQuery();
            while (rsDS.next()) {
                index = 1;
                //find the matching route stop among the candidates
                int routeStopIDIdx = customerRouteStopList.indexOf(new RouteStop(rsDS.getLong(index++)));
                // indexOf compares against a new RouteStop holding only the ID, so a candidate is
                // found only when RouteStop equality compares IDs; a row whose stop is not a
                // candidate is ignored.
                if (routeStopIDIdx >= 0) {
                    RouteStop foundRouteStop = customerRouteStopList.get(routeStopIDIdx);
                    DeliveryScheme delScheme = new DeliveryScheme(rsDS.getLong(index++), rsDS.getString(index++), rsDS.getInt(index++), rsDS.getInt(index++));
                    // A stop with several active schemes is added once; the contains test stops
                    // duplicates.
                    if (DeliverySchemeProcedures.isDeliverySchemeActive(delScheme, deliveryDate) && !filteredCustomerRouteStopList.contains(foundRouteStop)) {
                        filteredCustomerRouteStopList.add(foundRouteStop);
                    }
                }

            }
        } finally {
            DbUtils.close(rsDS, stmtDS);
        }
        return filteredCustomerRouteStopList;
    }

    @Override
    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        // Loads each route's depot record in full.
        return getAllRoutesFromRouteControls(sc, true);
    }

    /***
     * Get possible routes from RouteControl
     */
    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc, boolean load) throws ServerArchipelException {

        // Lists distinct routes having at least one ROUTECONTROL that matches the criteria, with
        // depot and the scheme's frequency and offset. The criteria use the ROUTECONTROL property
        // names mapped in getDBColumnByProperty, and 0 = 0 lets the generic WHERE be appended with
        // AND. load decides whether the depot record is fetched in full or left as a bare ID.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            con = Transaction.getConnection();

            stmt = null;
            rs = null;

            String sqlStatement =
                    "select distinct A.ROUTE_ID," +
                            "                 A.ROUTENUMBER," +
                            "                 A.DESCRIPTION," +
                            "                 A.DEPOT_ID," +
                            "                 A.DELIVERYSCHEME_ID," +
                            "                 DS.FREQUENCY," +
                            "                 DS.OFFSETWEEK" +
                            "   from ROUTE A" +
                            "   join ROUTECONTROL" +
                            "     on ROUTECONTROL.ROUTE_ID = A.ROUTE_ID" +
                            "   join DELIVERYSCHEME DS" +
                            "     on A.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID" +
                            "  where 0 = 0 ";


            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                // No other placeholders precede the criteria, so binding starts at the first
                // parameter.
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                Route route = new Route(rs.getLong(idx++));
                route.setRouteNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                Depot depot = null;
                long depotId = rs.getLong(idx++);
                if (depotId != 0) {
                    depot = new Depot(depotId);
                    if (load) {
                        genericLoadInfo(depot);
                    }
                }
                route.setDepot(depot);

                DeliveryScheme ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));
                route.setDeliveryScheme(ds);

                al.add(route);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Lists routes whose route control has a stop for the customer, either on the exact driving
     * date or, with checkOnlyWeek, anywhere in the same week and week-year. DISTINCT covers route
     * plus route control, so one route can appear once per route control.
     */
    @Override
    public ArrayList getAllRoutesForCustomerAndDrivingDate(
            long customerID, Date drivingDate, boolean checkOnlyWeek)
            throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            con = Transaction.getConnection();

            stmt = null;
            rs = null;

            String sqlStatement =
                    "select distinct r.route_id, r.routenumber, r.description, rc.routecontrol_id " +
                            "  from routecontrol rc, stop s, route r " +
                            " where rc.routecontrol_id = s.routecontrol_id " +
                            "   and rc.route_id = r.route_id " +
                            "   and s.customer_link_id = ? ";

            if (!checkOnlyWeek) {
                sqlStatement += "   and rc.drivingdate = ? ";
            } else {
                // The database functions getweeknumber and getyearofweek must count weeks the same
                // way as ABSDateUtils.getWeekNumber and getYearNumberOfWeek, which supply the
                // bound values.
                sqlStatement += "   and getweeknumber(rc.drivingdate) = ? " +
                        "   and getyearofweek(rc.drivingdate) = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, customerID);

            if (!checkOnlyWeek) {
                stmt.setDate(index++, drivingDate);
            } else {
                stmt.setInt(index++, ABSDateUtils.getWeekNumber(drivingDate));
                stmt.setInt(index++, ABSDateUtils
                        .getYearNumberOfWeek(drivingDate));
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                // The route control ID from column 4 is carried in the route's system-user ID
                // field, so callers read it from there.
                route.setSystemUserID(rs.getLong(4));
                al.add(route);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns distinct routes with a route control on the date at the plant where soil tickets are
     * flagged as printed; each depot is loaded in full, one lookup per route with a depot.
     */
    @Override
    public ArrayList getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            con = Transaction.getConnection();

            stmt = null;
            rs = null;

            String sqlStatement =
                    "SELECT DISTINCT ROUTE.ROUTE_ID, " +
                            "ROUTE.ROUTENUMBER, " +
                            "ROUTE.DESCRIPTION, " +
                            "ROUTE.DEPOT_ID " +

                            "FROM " +
                            "ROUTE, " +
                            "ROUTECONTROL " +

                            "WHERE " +
                            "ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID " +
                            "AND ROUTECONTROL.DRIVINGDATE = ? " +
                            "AND ROUTECONTROL.PLANT_ID = ?  " +
                            "AND SOILTICKETSPRINTED = 'Y' ";

            if (activeRoute != null && !"".equals(activeRoute)) {
                sqlStatement += " AND ACTIVE = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, plantID);
            if (activeRoute != null && !"".equals(activeRoute))
                stmt.setString(3, activeRoute);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                Depot depot = null;
                if (rs.getLong(4) != 0) {
                    depot = new Depot(rs.getLong(4));
                    genericLoadInfo(depot);
                }
                route.setDepot(depot);
                al.add(route);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, long routeID) throws ServerArchipelException {
        // Passes no active date, so no active-window filter is added.
        return getRouteStopForCustomerAndDeliveryScheme(plantID, customerID, deliverySchemeID, dayID, deliveryPointID, routeID, null);
    }

    /**
     * Finds one route stop of the customer for the scheme and weekday at the plant and returns it
     * with a partly filled Route. A routeID above 0 limits the search to that route, inlined as a
     * literal. deliveryPointID 0 or above accepts stops for that point or without point, -2 only
     * stops without point, and other negatives any stop.
     */
    @Override
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, long routeID, Date routeStopActiveDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // stop_id picks, for this route stop on the active date, the smallest stop ID among
            // the stops with the lowest status. With no active date both TRUNC placeholders are
            // NULL, so stop_id is null and reads back as 0.
            String sqlStatement = "select r.route_id, " +
                    "r.plant_id, " +
                    "r.drivingday_id, " +
                    "r.routenumber, " +
                    "r.description, " +
                    "r.depot_id, " +
                    "r.systemuser_id, " +
                    "r.codeonlabel, " +
                    "r.timestamp, " +
                    "r.driver_id, " +
                    "e.employeenumber, " +
                    "r.truck_id, " +
                    "t.code, " +
                    "r.starttime, " +
                    "r.endtime, " +

                    "r.packingday_id, " +
                    "r.packingdeadline, " +
                    "r.loadingdock, " +

                    "rs.routestop_id, " +

                    "(select min(S.STOP_ID) " +
                    "     from STOP S, ROUTECONTROL RC " +
                    "    where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                    "      and S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
                    "      and RC.ROUTE_ID = R.ROUTE_ID " +
                    "      and RC.DRIVINGDATE = TRUNC(?) " +
                    "      and S.STATUS = " +
                    "             (select min(S.STATUS) " +
                    "               from STOP S, ROUTECONTROL RC " +
                    "              where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                    "                and S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
                    "                and RC.ROUTE_ID = R.ROUTE_ID " +
                    "                and RC.DRIVINGDATE = TRUNC(?))) stop_id, " +

                    "rs.stopnumber, " +
                    "rs.dateactive, " +
                    "rs.dateinactive, " +

                    "r.sortbatchdefinition_id, " +
                    "rs.specificsortbatchdefinition_id, " +
                    "rs.chargedeliveryfee, r.active, " +
                    "rs.routelistinstructions, " +
                    "rs.deliverypoint_id, " +
                    "rs.contactperson_id, " +
                    "rs.soiltickets " +
                    "from route r, routestop rs, employee e, truck t " +

                    "where " +
                    "r.route_id = rs.route_id " +
                    "and e.employee_id(+) = r.driver_id " +
                    "and t.truck_id(+) = r.truck_id " +
                    "and r.plant_id = ? " +
                    "and r.drivingday_id = ? " +
                    "and " +
                    (routeID > 0 ? "r.route_id = " + routeID + " and " : "") +  /* restrict to the given route when one is passed */
                    " exists (select d.routestop_id " +
                    "from deliveryschemesperstop d " +
                    "where d.customer_id = ? " +
                    "and d.deliveryscheme_id = ? " +
                    "and d.day_id = ? " +
                    "and d.routestop_id = rs.routestop_id) ";

            if (deliveryPointID >= 0) {
                sqlStatement += " and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) ";
            } else if (deliveryPointID == -2) {
                sqlStatement += " and nvl(rs.deliverypoint_id, 0) = 0 ";
            }

            if (routeStopActiveDate != null) {
                // The stop must be active on the date: DATEACTIVE on or before it and DATEINACTIVE
                // after it.
                sqlStatement += " and rs.Dateactive <=? and rs.Dateinactive >?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // These two dates serve the stop_id subselect in the select list, whose placeholders
            // come before those of the WHERE clause.
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);

            stmt.setLong(idx++, plantID);

            stmt.setLong(idx++, dayID);

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            // dayID is bound twice: as the route's driving day and as the scheme-per-stop day.
            stmt.setLong(idx++, dayID);

            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }

            if (routeStopActiveDate != null) {
                stmt.setDate(idx++, routeStopActiveDate);
                stmt.setDate(idx++, routeStopActiveDate);
            }

            rs = stmt.executeQuery();

            // Only the first row is used; the query has no ORDER BY, so with several matches any
            // one of them may come back.
            if (!rs.next()) {
                return null;
            }

            idx = 1;
            Route route = new Route(rs.getLong(idx++));
            route.setPlant(new Plant(rs.getLong(idx++)));
            route.setDrivingDay(new Day(rs.getLong(idx++)));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            // The depot is read without a null test, so no depot gives a Depot with ID 0.
            route.setDepot(new Depot(rs.getLong(idx++)));

            route.setSystemUserID(rs.getLong(idx++));
            route.setCodeOnLabel(rs.getString(idx++));
            route.setTimestamp(rs.getTimestamp(idx++));

            long id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                route.setDriver(new Employee(id));
                route.getDriver().setEmployeeNumber(rs.getLong(idx++));
            } else {
                idx++;
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                route.setTruck(new Truck(id));
                route.getTruck().setCode(rs.getString(idx++));
            } else {
                idx++;
            }

            route.setStartTime(rs.getTime(idx++));
            route.setEndTime(rs.getTime(idx++));

            long packingDayID = rs.getLong(idx++);
            // A packing day read as 0, which is how NULL reads, leaves the packing day unset.
            if (packingDayID > 0) {
                route.setPackingDay(new Day(packingDayID));
            }
            route.setPackingDeadLine(rs.getTime(idx++));
            route.setLoadingDock(rs.getString(idx++));

            RouteStop routeStop = new RouteStop(rs.getLong(idx++));
            routeStop.setStopID(rs.getLong(idx++));
            routeStop.setStopNumber(rs.getInt(idx++));
            routeStop.setActiveDate(rs.getDate(idx++));
            routeStop.setInactiveDate(rs.getDate(idx++));

            // Sort batch IDs are read with getInt and widened to long; wasNull decides whether the
            // reference is set.
            long idSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));
            }

            long idSpecificSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));
            }

            routeStop.setDeliveryFee(rs.getInt(idx++));
            route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
            // Route list instructions are read as a character stream and turned into a string by
            // getStrFromReader.
            routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(id));
            }

            routeStop.setSoilTickets(rs.getInt(idx++));

            routeStop.setRoute(route);
            return routeStop;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return the route found, or null
     * @throws ServerArchipelException
     */
    @Override
    public Route getLastInRouteOfCustomer(long customerID, Date date, final int typeOfMerchandise) throws ServerArchipelException {
        // Takes the first element, the route, which is null when no route was found.
        ArrayList al = getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, -1);
        return (Route) al.get(0);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist with the route, the date and the routestop
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        // Uses the defaults activeRouteStops false and specificPlantID -1, which leaves the
        // session's plant in force.
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, false, -1);
    }

    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, activeRouteStops, specificPlantID, false);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist where the first element is the route this customer appears on, the second element is a Date and the third element is the routestop. <br>
     * If onlySpecifiPlant is set then the route must belong to the plant. <br>
     * Once it has the active deliveryschemes it needs to check on which route is driven on the driving day of the field <b>date</b> and if the customer is active on that route
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID, boolean onlySpecifiPlant) throws ServerArchipelException {
        // Adds -1 for the specific delivery scheme, so every scheme of the customer takes part.
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, activeRouteStops, specificPlantID,
                onlySpecifiPlant, -1);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist where the first element is the route this customer appears on, the second element is a Date and the third element is the routestop. <br>
     * If onlySpecifiPlant is set then the route must belong to the plant. <br>
     * If specificDeliverySchemeId is set then only that deliveryscheme is used. <br>
     * Once it has the active deliveryschemes it needs to check on which route is driven on the driving day of the field <b>date</b> and if the customer is active on that route
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID, boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException {

        // Searches backwards, one date at a time, from date for the latest delivery the customer
        // had on a route. Every return path yields three elements, route, date and route stop;
        // when nothing is found, route and stop are null and the date is the input date or the
        // customer's activation date.
        ArrayList al = new ArrayList(3);

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        long plantID = -1;
        if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
            // A specificPlantID above 0 overrides the session plant; without a session business
            // unit and plant, -1 is passed on.
            plantID = specificPlantID <= 0 ? getSession().getCurrentBusinessUnit().getPlant().getID() : specificPlantID;
        } else {
            plantID = -1;
        }

        //first check if this customer has been on a route before
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID);
        // A customer without route stops cannot have been on a route, so the date search is
        // skipped.
        boolean hasStops = noOfRouteStops != 0;
        if (!hasStops) {
            al.add(null);
            al.add(date);
            al.add(null);
            return al;
        }

        //get all the deliveryschemes
        ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAll(customerID, false);
        if (deliverySchemes != null && !deliverySchemes.isEmpty()) {

            //if necessary filter out all the other deliveryschemes
            if (specificDeliverySchemeId > 0) {
                // Keeps only the requested scheme; when the customer lacks it, nothing can be
                // found and the empty result is returned.
                Iterator itds = deliverySchemes.iterator();
                while (itds.hasNext()) {
                    if (((DeliveryScheme) itds.next()).getID() != specificDeliverySchemeId) {
                        itds.remove();
                    }
                }

                //we did not find the specific delivery scheme
                if (deliverySchemes.isEmpty()) {
                    al.add(null);
                    al.add(date);
                    al.add(null);
                    return al;
                }
            }

            //get the deliverydays
            ArrayList deliveryDays = pdCustomer.getAllDeliveryDays(customerID, typeOfMerchandise);
            if (deliveryDays != null && !deliveryDays.isEmpty()) {

                Customer cust = new Customer(customerID);
                genericLoadInfo(cust);

                //we will start searching for a route with a deliveryscheme but maximum 2 years back
                //get the year
                int startYear = ABSDateUtils.getYearNumber(date);
                int currentYear = -1;
                int currentWeek = -1;
                DeliveryScheme ds2 = null;
                ArrayList currentDelSchemes = new ArrayList();
                Date startDate = date;
                while (true) {

                    //more than 2 years back: stop searching
                    if (ABSDateUtils.getYearNumber(date) < startYear - 2) {
                        al.add(null);
                        // The returned date is the later of the activation date and the start
                        // date.
                        al.add(cust.getDateActive().after(startDate) ? cust.getDateActive() : startDate);
                        al.add(null);
                        return al;
                    }

                    //get the day number
                    int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);

                    //check if this is a driving day for the customer
                    if (!Day.containsDay(deliveryDays, dayOfWeek)) {
                        // Days that are not delivery days for the customer are skipped one at a
                        // time.
                        date = ABSDateUtils.getDatePlusDays(date, -1);
                        continue;
                    }

                    //get the year and week
                    int year = ABSDateUtils.getYearNumberOfWeek(date);
                    int week = ABSDateUtils.getWeekNumber(date);

                    //get all the active deliveryschemes for that date
                    if (year != currentYear || week != currentWeek) {
                        //clear the list
                        ds2 = null;
                        // Rebuilds the list of the customer's schemes whose frequency and offset
                        // make the date's week a delivery week; new DeliveryScheme objects holding
                        // only the ID are collected, and the contains test keeps each scheme once.
                        currentDelSchemes.clear();
                        Iterator it = deliverySchemes.iterator();
                        while (it.hasNext()) {
                            DeliveryScheme ds = (DeliveryScheme) it.next();
                            ds2 = new DeliveryScheme(ds.getID());
                            if (!currentDelSchemes.contains(ds2) && DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                                currentDelSchemes.add(ds2);
                            }
                        }
                    }

                    //if we found at least one delivery scheme...  then we can continue searching...
                    //else we need to continue a week
                    if (currentDelSchemes.isEmpty()) {
                        // When no scheme delivers in this week, the search jumps to the day before
                        // the week's first day, skipping the rest of the week at once.
                        date = ABSDateUtils.getDateFirstDayOfWeek(date);
                        date = ABSDateUtils.getDatePlusDays(date, -1);
                        continue;
                    }


                    //now get the routestops for this driving day and each deliveryscheme
                    RouteStop rs = null;
                    Iterator it = currentDelSchemes.iterator();
                    while (it.hasNext()) {
                        DeliveryScheme ds = (DeliveryScheme) it.next();

                        //get the route stops for this deliveryscheme and this drivingday
                        ArrayList rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, deliveryPointID, date);
                        //if we did not find any route stops for this delivery point
                        //then let's see if we found one for a null delivery point
                        if (rStops == null || rStops.isEmpty()) {
                            // No stop for the delivery point falls back to stops without delivery
                            // point, requested with -2.
                            rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, -2, date);
                        }
                        if (rStops != null && !rStops.isEmpty()) {


                            // With onlySpecifiPlant the first stop on a route of the chosen plant
                            // is taken; if none qualifies, the loop ends on the last stop, the
                            // check after the loop fails and the next scheme is tried.
                            if (onlySpecifiPlant) {
                                //we need to check which routestops we found to see if one of them belongs to the specific plant
                                //the first one that we find takes over
                                for (int j = 0; j < rStops.size(); j++) {
                                    rs = (RouteStop) rStops.get(j);

                                    if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID) {
                                        continue;
                                    }

                                    break;
                                }

                                if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID) {
                                    continue;
                                }
                            } else {
                                rs = (RouteStop) rStops.get(0);
                            }


                            // If the customer was activated after the found date, route and stop
                            // are withheld and the activation date is returned; otherwise the
                            // route, the date and the stop.
                            al.add(cust.getDateActive().after(date) ? null : rs.getRoute());
                            al.add(cust.getDateActive().after(date) ? cust.getDateActive() : date);
                            al.add(cust.getDateActive().after(date) ? null : rs);



                            return al;
                        }
                    }

                    //we found a delivery scheme but no route stop
                    date = ABSDateUtils.getDatePlusDays(date, -1);

                }
            }

            al.add(null);
            al.add(date);
            al.add(null);
            return al;

        } else {
            al.add(null);
            al.add(date);
            al.add(null);
            return al;
        }
    }

    @Override
    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        // Active routes only, without fake IDs.
        return getAllDistinctRouteNumbersForCombo(plantID, "Y", false);
    }

    /**
     * Returns one Route per distinct route number, ordered by number. plantID 0 or below drops the
     * plant filter and a null or empty activeRoute drops the active filter. With addFakeID the
     * route number is also used as ID so combo entries can be told apart; otherwise every ID is
     * the Route default.
     */
    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID, String activeRoute, boolean addFakeID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String sqlStatement = "SELECT DISTINCT ROUTE.ROUTENUMBER FROM ROUTE";
        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;

            //specific plant
            if (plantID > 0) {
                sqlStatement += " WHERE ROUTE.PLANT_ID = ? ";
            }

            //active
            if (activeRoute != null && !"".equals(activeRoute)) {
                if (plantID > 0) {
                    sqlStatement += " and ROUTE.ACTIVE = ? ";
                } else {
                    sqlStatement += " WHERE ROUTE.ACTIVE = ? ";
                }
            }
            sqlStatement += " order by ROUTE.ROUTENUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (plantID > 0) {
                stmt.setLong(index++, plantID);
            }

            if (activeRoute != null && !"".equals(activeRoute)) {
                // The active flag is always the last parameter, so the index is not advanced after
                // it.
                stmt.setString(index, activeRoute);
            }


            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route();
                if (addFakeID) {
                    route.setID(rs.getLong(1));
                }
                route.setRouteNumber(rs.getInt(1));
                al.add(route);
            }



        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Maps criteria property names, compared case-sensitively, to column expressions of the
     * queries built here: A, DAY_DESC, DI, E, RM, D, DES and REI are aliases from getCollection,
     * and the ROUTECONTROL names serve getAllRoutesFromRouteControls. An unknown name throws
     * IllegalArgumentException, so every new search field needs an entry here.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("DEPOT.code")) {
            return "DEPOT.CODE";
        }
        if (property.equals("DEPOT.description")) {
            return "DEPOT.DESCRIPTION";
        }
        if ("drivingday_id".equals(property)) {
            return "A.DRIVINGDAY_ID";
        }
        if (property.equals("DRIVINGDAY")) {
            return "DAY_DESC.CODE";
        }
        if ("language_id".equals(property)) {
            return "DAY_DESC.LANGUAGE_ID";
        }
        if (property.equals("PACKINGDAY")) {
            return "DAY_DESC2.CODE";
        }
        if ("language_id2".equals(property)) {
            return "DAY_DESC2.LANGUAGE_ID";
        }
        if (property.equals("ROUTENUMBER")) {
            return "A.ROUTENUMBER";
        }
        if (property.equals("DRIVER")) {
            return "EMPLOYEE.NAME";
        }
        if (property.equals("TRUCK")) {
            return "TRUCK.DESCRIPTION";
        }
        if (property.equals("TRUCKCODE")) {
            return "TRUCK.CODE";
        }
        if (property.equals("CODEONLABEL")) {
            return "A.CODEONLABEL";
        }
        if (property.equals("DESCRIPTION")) {
            return "A.DESCRIPTION";
        }
        if (property.equals("SCHEDULEDSTARTTIME")) {
            return "A.STARTTIME";
        }
        if (property.equals("SCHEDULEDENDTIME")) {
            return "A.ENDTIME";
        }
        if (property.equals("PACKINGDEADLINE")) {
            return "A.PACKINGDEADLINE";
        }
        if (property.equals("LOADINGDOCK")) {
            return "A.LOADINGDOCK";
        }
        if (property.equals("PUTUPREPORTPERCUSTOMER")) {
            return "A.PUTUPREPORTPERCUSTOMER";
        }
        if (property.equals("PUTUPREPORTPERROUTE")) {
            return "A.PUTUPREPORTPERROUTE";
        }
        if (property.equals("PUTUPREPORTPERDEPOT")) {
            return "A.PUTUPREPORTPERDEPOT";
        }
        if (property.equals("PUTUPREPORTROUTESTOP")) {
            return "A.PUTUPREPORTROUTESTOP";
        }
        if (property.equals("PRINTSOILTICKET")) {
            return "A.PRINTSOILTICKET";
        }
        if (property.equals("PRINTORDERFORM")) {
            return "A.PRINTORDERFORM";
        }
        if (property.equals("BUNDLETAGSFLATW")) {
            return "A.BUNDLETAGSFLATW";
        }
        if (property.equals("BUNDLETAGSGARM")) {
            return "A.BUNDLETAGSGARM";
        }
        if (property.equals("ACTIVE")) {
            return "A.ACTIVE";
        }
        if (property.equals("DELIVERYSCHEMECODE")) {
            return "D.CODE";
        }
        if (property.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        if (property.equals("routeListPrinted")) {
            return "ROUTECONTROL.ROUTELISTPRINTED";
        }
        if (property.equals("drivingDate")) {
            return "ROUTECONTROL.DRIVINGDATE";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("settlementstatus")) {
            return "ROUTECONTROL.SETTLEMENTSTATUS";
        }
        if (property.equals("route")) {
            return "ROUTECONTROL.ROUTE_ID";
        }
        if (property.equals("packingstatus")) {
            return "ROUTECONTROL.PACKINGSTATUS";
        }
        if (property.equals("invoicesGenerated")) {
            return "ROUTECONTROL.INVOICESGENERATED";
        }
        if (property.equals("routesettlementprinted")) {
            return "ROUTECONTROL.ROUTESETTLEMENTPRINTED";
        }
        if (property.equals("SORTBATCHDEFINITION")) {
            return "A.SORTBATCHDEFINITION_ID";
        }
        if (property.equals("COMMISSIONPAYABLEDRIVER")) {
            return "A.COMMISSIONPAYABLEDRIVER";
        }
        if (property.equals("SPAREROUTE")) {
            return "A.SPAREROUTE";
        }
        if (property.equals("AUTOSETTLE")) {
            return "A.AUTOMATICSETTLEMENT";
        }
        if (property.equals("SPLITPERPACKINGDEPT")) {
            return "A.SPLITPERPACKINGDEPT";
        }
        if (property.equals("DISTRICTCODE")) {
            return "DI.CODE";
        }
        if (property.equals("DISTRICTDESCRIPTION")) {
            return "DI.DESCRIPTION";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENUMBER")) {
            return "E.EMPLOYEENUMBER";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENAME")) {
            return "E.NAME";
        }
        if (property.equals("ACCOUNTMANAGERNUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ACCOUNTMANAGERNAME")) {
            return "RM.NAME";
        }
        if (property.equals("sortBatchDefinitionNr")) {
            return "S.BATCHNUMBER";
        }
        if (property.equals("daynr")) {
            return "D.DAYNUMBER";
        }
        if (property.equals("sortbatchnr")) {
            return "S.BATCHNUMBER";
        }
        if (property.equals("PRINTTRANSPORTLABELS")) {
            return "A.PRINTTRANSPORTLABELS";
        }
        if (property.equals("COLOR")) {
            return "A.COLOR";
        }
        if (property.equals("TEXTCOLOR")) {
            return "A.TEXTCOLOR";
        }
        // REI exists only in getCollection's module-dependent join, so this property can be used
        // only when combined route logistics or UNFCUSTOM is present.
        if (property.equals("AUTOMATIC_FINALIZATION")) {
            return "REI.AUTOMATICFINALIZATION";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * FOR UPDATE holds a lock on the route row until the surrounding transaction ends, while
     * returning the writer and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from ROUTE  where route_id = ? for update";
    }

    /**
     * This method returns the active routes of a plant, optionally restricted to a driving day and to the routes on which
     * the customer has a routestop that is active on the given date.
     *
     * @return Returns an ArrayList of routes with their depot, driver, truck and driving day, or null on error.
     */
    @Override
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, Date date) throws ServerArchipelException {

        // Only active routes are returned, with 'Y' bound rather than taken from a parameter.
        // dayID -1 drops the day filter and customerID -1 the customer filter; otherwise the
        // customer must have a stop on the route whose window contains date.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        //if date is null then we take today
        if (date == null) {
            // A null date becomes the current moment; TRUNC on DATEACTIVE lets a stop starting
            // today qualify at any time of the day.
            date = new Date(System.currentTimeMillis());
        }

        try {
            con = Transaction.getConnection();

            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.Driver_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.Name, ROUTE.Truck_Id, TRUCK.CODE, TRUCK.Description, ROUTE.Drivingday_Id "
                    + "FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID left outer join TRUCK on ROUTE.Truck_Id = TRUCK.Truck_Id left outer join EMPLOYEE on ROUTE.Driver_Id = EMPLOYEE.Employee_Id "
                    + "WHERE ROUTE.PLANT_ID = ? and ROUTE.ACTIVE = ? ";


            //is the driving day specified?
            if (dayID != -1) {
                sqlStatement += " and ROUTE.Drivingday_Id = ? ";
            }

            //is the customer specified
            if (customerID != -1) {
                sqlStatement += " and EXISTS (select * from ROUTESTOP RS where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID and TRUNC(RS.Dateactive) <=? and RS.Dateinactive >? )";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);
            stmt.setString(2, "Y");

            int index = 3;

            //is the driving day specified?
            if (dayID != -1) {
                stmt.setLong(index++, dayID);
            }

            if (customerID != -1) {
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);

            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));

                //depot
                long id = rs.getLong(4);
                if (rs.wasNull()) {
                    route.setDepot(null);
                } else {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(5));
                    route.getDepot().setDescription(rs.getString(6));
                }

                //driver
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    route.setDriver(null);
                } else {
                    // Driver and truck are created without IDs; only number and name, or code and
                    // description, are filled.
                    route.setDriver(new Employee());
                    route.getDriver().setEmployeeNumber(rs.getLong(8));
                    route.getDriver().setName(rs.getString(9));
                }

                //truck
                id = rs.getLong(10);
                if (rs.wasNull()) {
                    route.setTruck(null);
                } else {
                    route.setTruck(new Truck());
                    route.getTruck().setCode(rs.getString(11));
                    route.getTruck().setDescription(rs.getString(12));
                }

                route.setDrivingDay(new Day(rs.getLong(13)));
                // The day number is the driving day ID cast to a byte, which holds only while day
                // IDs equal weekday numbers.
                route.getDrivingDay().setDayNumber((byte) route.getDrivingDay().getID());

                al.add(route);
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Unlike most finders here, a handled error returns null explicitly.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void setPlantID(long plantID) throws ServerArchipelException {
        // Stores the plant ID in the session variable named plantID.
        setSessionVariable("plantID", plantID);
    }

    /**
     * This method returns the default business unit (BU) of the customers that appear on the route, together with the
     * plant this business unit belongs to. Only the first one found is returned.
     *
     * @param routeID
     * @return Returns the business unit, or null if none was found.
     */
    @Override
    public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {

        // Gives the business unit, with its plant, that is the default unit of a customer with a
        // stop on the route. There is no ORDER BY, so with several units the one returned is
        // whichever row comes first.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {

            String sqlStatement = "select distinct bu.businessunit_id, p.plant_id, p.code, p.name \n"
                    + " from route r, routestop rs, customer c, businessunit bu, plant p \n"
                    + " where r.route_id = ? \n"
                    + "       and r.route_id = rs.route_id \n"
                    + "       and rs.customer_id = c.customer_id \n"
                    + "       and c.defaultbusinessunit_id = bu.businessunit_id \n"
                    + "       and bu.plant_id = p.plant_id ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);


            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setCode(rs.getString(3));
                bu.getPlant().setName(rs.getString(4));
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    /**
     * This method returns the business unit (BU) to which the merchandise will be billed (invoice business unit) for a route/customer. This method
     * searches for all the customers that appear on the route. Only the first one found is returned.
     *
     * @param routeID
     * @return Returns the business unit with the plant it belongs to, or null if none was found.
     */
    @Override
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {

        // Like getBusinessUnitForRoute, but follows the customers' invoice business unit from
        // CUSTOMERACTIVITIES and also fills the unit's code and description.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {

            String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description, p.plant_id, p.code, p.name \n"
                    + "from route r, routestop rs, customeractivities ca, businessunit bu, plant p \n"
                    + "where r.route_id = ? \n"
                    + "      and r.route_id = rs.route_id \n"
                    + "      and rs.customer_id = ca.customer_id \n"
                    + "      and ca.invoicebusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.plant_id = p.plant_id ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));

                bu.setPlant(new Plant(rs.getLong(4)));
                bu.getPlant().setCode(rs.getString(5));
                bu.getPlant().setName(rs.getString(6));
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }



	/**
	 * Finds the route with this number at the plant, on the driving day when drivingDayID is above
	 * 0, loads it fully and adds plant code and name. With a day, its description in the session
	 * language is read too; that placeholder sits in the select list, so the language ID is bound
	 * first.
	 */
	@Override
	public Route getRouteByNumberDayAndPlant(
			int routeNumber, long drivingDayID, long plantID) 	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        
        try 
        {
            String sqlStatement = "select r.route_id, p.code, p.name " + 
              (drivingDayID > 0 ? " , (select dd.description from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " : " ") +
            "from route r, plant p where r.routenumber = ? " +
              (drivingDayID > 0 ? "      and r.drivingday_id = ? " : " ") +
            "      and r.plant_id = ? and r.plant_id = p.plant_id ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if(drivingDayID > 0)
              stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setInt(idx++, routeNumber);
            if(drivingDayID > 0)
              stmt.setLong(idx++, drivingDayID);              
            stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            if (rs.next())  {
                r = new Route(rs.getLong(1));
                // loadInfo sets the Plant from the route row, so it must run before plant code and
                // name are copied onto it.
                loadInfo(r);
                r.getPlant().setCode( rs.getString(2) ); 
                r.getPlant().setName( rs.getString(3) ); 
                if(drivingDayID > 0)
                {
                  // The description is attached to the driving day set by loadInfo, for the
                  // session's current language.
                  r.getDrivingDay().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(4)));
                }
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return r;
	}	
	

	/**
	 * Returns the first route whose route control on the date matches the route of one of the
	 * customer's stops, fully loaded, or null; there is no ORDER BY.
	 */
	@Override
	public Route getRouteByCustomerAndDeliveryDate(
			long customerID, Date deliveryDate) 	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;

		try {
			String sqlStatement = "select rc.route_id\n" +
					"  from routecontrol rc, routestop rs, stop s\n" +
					" where rc.route_id = rs.route_id\n" +
					"   and rs.routestop_id = s.routestop_id\n" +
					"   and s.customer_link_id = ?\n" +
					"   and rc.drivingdate = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, deliveryDate);
			rs = stmt.executeQuery();
			if (rs.next())  {
				r = new Route(rs.getLong(1));
				loadInfo(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return r;
	}	

	/**
	 * Returns routes with a route control on the delivery date that have a route stop for the
	 * customer; if there are none, the routes planned for the date's weekday with a stop for the
	 * customer at the delivery point or without point. The first query ignores the delivery point.
	 */
	@Override
	public ArrayList getRoutesForPendingDeliveries(Date deliveryDate, 
	                                      long customer_ID,
	                                      long deliveryPoint_ID) 
		                                  		      throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allRoutes = null;
		Route route = null;
		
		try 
		{
		  String sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
						"    from routecontrol rc, route r, routestop rs\n" +
						"      where rc.drivingdate = ?  \n" +
						"       and rc.route_id = r.route_id \n" +
						"       and rs.route_id = r.route_id and rs.customer_id = ? ";

		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setDate(1, deliveryDate);
		  stmt.setLong(2, customer_ID);
		  rs = stmt.executeQuery();
		  allRoutes = new ArrayList();
		  while(rs.next())
		  { 
		    route = new Route(rs.getLong(1));
		    route.setRouteNumber(rs.getInt(2));
		    route.setDescription(rs.getString(3));
		    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
		    allRoutes.add(route);
		  }

		  // no route control for that date: fall back to the routes planned for that weekday
		  if(allRoutes.isEmpty())
		  {
			  DbUtils.close(stmt); // a nu se deschide duble
			  
		     // The fallback uses the weekday number as DRIVINGDAY_ID. Closing the first statement
		     // also closes its result set, as JDBC requires, before both variables are reused.
		     sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
 			                "  from routestop rs, route r\n" +
 			                "    where rs.route_id = r.route_id\n" +
 			                "      and r.drivingday_id = ?\n" +
 			                "      and rs.customer_id = ? \n" +

 			                "      and ((nvl(rs.deliverypoint_id, 0) = 0) or (rs.deliverypoint_id = ?))  ";
			 

		     stmt = con.prepareStatement(sqlStatement);
			 stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(deliveryDate));
			 stmt.setLong(2, customer_ID);
			 stmt.setLong(3, deliveryPoint_ID);

			 rs = stmt.executeQuery();
			 allRoutes = new ArrayList();
			  while(rs.next())
			  { 
			    route = new Route(rs.getLong(1));
			    route.setRouteNumber(rs.getInt(2));
			    route.setDescription(rs.getString(3));
			    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
			    allRoutes.add(route);
			  }

		  }
		  
		}catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
		
		return allRoutes;
	}
	




	/*
	 * 	(non-Javadoc)
	 * @see obvatia.dal.delivery.IPDRoute#getAllScansByRoute(obvatia.util.SelectionCriteria)
	 */

	@Override
	public ArrayList getAllScansByRoute(final SelectionCriteria sc) throws ServerArchipelException {
		// Reads scan counts per route from one of two views. Four pseudo-conditions are first
		// removed from the criteria: date, DRIVINGDAY, selectionOnLastInRoute and
		// selectionOnPlannedOutRoute. The last-in flag picks the pickup view filtered on
		// LASTINDATE, the planned-out flag the delivery view filtered on PLANNEDOUTDATE; with
		// neither flag, or with no criteria at all, null is returned.
		if ( sc == null || sc.getNoConditions() == 0) 
			return null;
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, descstmt = null;
		ResultSet rs = null, rsDesc = null;
		ArrayList result = null;
		java.sql.Date date = null;
		int day = 0;
		
		
		
		boolean selectOnLastInRoute = false;
		boolean selectOnPlannedOutRoute = false;

		try{
			SelectionCriteria.ConditionObject co;
			co = sc.getConditionForField("date");
			if (co != null){
				date = (java.sql.Date)co.value;
				sc.removeCondition(co);	
			}
			co = sc.getConditionForField("DRIVINGDAY");
			if (co != null){
				// The day must be an Integer; it is the day number for the view and for the
				// description query.
				day = ((Integer)co.value).intValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnLastInRoute");
			if (co != null){
			  selectOnLastInRoute = true;
			  sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnPlannedOutRoute");
			if (co != null){
			  selectOnPlannedOutRoute = true;
			  sc.removeCondition(co);
			}
			
			String sqlStatement = "select ROUTENUMBER, BATCHNUMBER, DAYNUMBER, \n\t\t\t\t               DESCRIPTION, CODE, GARMENTSOILSCANNED, DEPOTDESC, SORTBATCHDESC \n";
			
			if(selectOnLastInRoute)
			{
			  sqlStatement += "                     from V_SCANSBYROUTE_PICKUP A \n"+
			                    "                      where DAYNUMBER = ? \n"   +
			                  "                     AND LASTINDATE = ? \n";
			}
			else if(selectOnPlannedOutRoute)
			{
			  sqlStatement += "                     from V_SCANSPERROUTE_DELIVERY A \n"+
			                    "                      where DAYNUMBER = ? \n"   +
			                  "                     AND PLANNEDOUTDATE =? \n";

			}
			else
			{
			  // Returning here still runs the finally block, which finds nothing open.
			  return null; 
			}
			
            String sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null)
		    {
               sqlStatement += "AND" + sqlWhere + "\n";
		    } 
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			
			if(selectOnLastInRoute)
			{
			  // Both views take the day number and date first; generic criteria bind after them
			  // starting from idx.
			  stmt.setInt(idx++, day);
			  stmt.setDate(idx++, date);
			} 
			else if (selectOnPlannedOutRoute)
			{
			  stmt.setInt(idx++, day);
			  stmt.setDate(idx++, date);
			}
		    if ( sqlWhere != null ) 
					doBindVariables(idx,stmt,sc);
			
		    rs = stmt.executeQuery();
			result = new ArrayList();
			  
		    // One description statement for the requested day number is prepared and re-executed
		    // for every row with the same parameter.
		    String descStatement = "SELECT " + 
				getCFsDescriptionSubSelect("d.day_id", "day", "" + getSession().getCurrentLanguage().getID()) +
		        "FROM DAY D \n" +
		        "WHERE D.DAYNUMBER = ?" ;
		   
		    descstmt = conn.prepareStatement(descStatement);
			descstmt.setInt(1, day);
			while(rs.next())
		    { int indx = 1;
			  Route r = new Route();
			  r.setRouteNumber(rs.getInt(indx++));
			  r.setSortBatchDefinition(new SortBatchDefinition());
			  r.getSortBatchDefinition().setBatchNumber(rs.getInt(indx++));
			  r.setDrivingDay(new Day());
			  r.getDrivingDay().setDayNumber(rs.getByte(indx++));
			  r.setDescription(rs.getString(indx++));
			  r.setDepot(new Depot());
			  r.getDepot().setCode(rs.getString(indx++));
			  // GARMENTSOILSCANNED, the sixth column, is carried in printOrderForm; CODE goes to
			  // the depot code and DEPOTDESC to the depot description.
			  r.setPrintOrderForm(rs.getInt(indx++));
			  r.getDepot().setDescription(rs.getString(indx++));
			  r.getSortBatchDefinition().setDescription(rs.getString(indx++));
			  try{
			    rsDesc = descstmt.executeQuery();
			    if(rsDesc.next())
				{
				  r.getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rsDesc.getString(1));
				}
				result.add(r);
			  }finally
			  { 
				  // The description result set is closed after each row, before the statement runs
				  // again.
				  if(rsDesc!=null){
					  rsDesc.close();
				  }
			  }
		    }
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally { 
			try {
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
				if(descstmt!=null){
					descstmt.close();
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	
	/**
	 * Concatenates the day numbers of the plant's routes with a stop for the customer in ascending
	 * order without separators, so days 1, 3 and 5 give "135". Each pair of day ID and number
	 * appears once.
	 */
	@Override
	public String getAllDrivingsDaysForCustAndPlant(long custID, long plantID)
	throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer allDays = new StringBuffer("");
        
        try 
        {
            String sqlStatement = "select distinct r.drivingday_id, d.daynumber   \n" +
                "   from route r, routestop rs , day d  \n" +
                "   where  r.plant_id = ?  and rs.route_id = r.route_id and rs.customer_id = ?  and   d.day_id = r.drivingday_id order by 2";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, custID);
            rs = stmt.executeQuery();
            while (rs.next()) 
            {
            	allDays.append(rs.getInt(2));
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return allDays.toString();
	}
		
	
	/**
	 * Lists the driving day IDs of all routes with this number at the plant, as Integer values, in
	 * database order.
	 */
	@Override
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID)
	throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allDays = new ArrayList();
        
        try 
        {
            String sqlStatement = "select r.drivingday_id   from route r  where r.plant_id = ?    and r.routenumber = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, routeNumber);
            rs = stmt.executeQuery();
            while (rs.next()) 
            {
            	allDays.add(Integer.valueOf(rs.getInt(1)));
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return allDays;
	}
	
	/**
	 * Loads the route row, then the driver and truck details; errors are passed to the exception
	 * handler.
	 */
	@Override
	public void loadInfoForCreateRouteControl(Route obj) throws ServerArchipelException {
		try {
			loadInfo(obj);
			Route r = (Route)obj;
			if (r.getDriver() != null) {
				genericLoadInfo(r.getDriver());
			}
			if (r.getTruck() != null) {
				genericLoadInfo(r.getTruck());
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}		
	
	/*
	 * (non-Javadoc)
	 * @see obvatia.dal.delivery.IPDRoute#getRouteIDForOutscanSortBatch(int, long, java.sql.Date)
	 */
	
	@Override
	public Route getRouteIDForOutscanSortBatch(int driveDay,
											   long custId, 
											   Date plannedDate) throws ServerArchipelException{
		// Returns the first route driving on driveDay where the customer has a stop active on
		// plannedDate (starting on or before it, ending after it), with only its ID set, or null.
		// No plant filter is applied.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        Route result = null;
        String sql = "select r.route_id\n" +
        		"  from route r\n"+
        		" where r.drivingday_id = ?\n"+
        		"   and exists (select 1\n"+
                "          from routestop rs\n"+
                "         where rs.customer_id = ?\n"+
                "           and rs.dateactive <= ?\n"+
                "           and ? < rs.dateinactive\n"+
                "           and r.route_id = rs.route_id)";
        try 
        {
           stmt = con.prepareStatement(sql);
           stmt.setInt(1, driveDay);
           stmt.setLong(2, custId);
           stmt.setDate(3, plannedDate);
           stmt.setDate(4, plannedDate);
           rs = stmt.executeQuery();
           if (rs.next()) {
        	   result = new Route(rs.getLong(1));
           } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e); 
        } finally {
        	DbUtils.close(rs, stmt);
       }
        return result;
    }


	/**
	 * @param customerID	the ID of the customer
	 * @param pickUpDate	the date to pick up bags
	 * @param pickUpRoute	the route to pick up bags
	 * @param deliveryPointID
	 * @return	a list with the pick up stop and the return stop
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long customerID, 
			Date pickUpDate, Route pickUpRoute, long deliveryPointID) throws ServerArchipelException {
		// Returns two entries: index 0 the pick-up stop, index 1 the return stop, either possibly
		// null. Step one finds the customer's stop on the pick-up date and the return route named
		// by its route stop to get a first return date; step two looks for the route control and
		// stop on the return route at that date, moving forward when needed.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList(2);
		RouteControl pickUpRouteControl = null, returnRouteControl = null;
		Route returnRoute = null;
		Date returnDate = null;
		RouteStop returnRouteStop = null;
		Stop pickUpStop = null, returnStop = null;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		try {
			con = Transaction.getConnection();
			String sqlStatement;
	
			//1. Retrieves the pick up routeControl
			stmt = null;
			rs = null;
			sqlStatement = "";
			int index = 1;
			if (pickUpDate != null) {
				// Each return-route column uses the route stop's RETURNROUTE_ID or, when that is
				// null, the one on the customer's first route stop of the same route with the same
				// delivery point; ROWNUM <= 1 keeps each fallback to one row.
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID,\n                " +
								"R.ROUTE_ID,\n                " +
								"R.ROUTENUMBER,\n                " + 
								"R.DESCRIPTION,\n                " + 
								"S.STOP_ID,\n                " + 
								"S.ROUTESTOP_ID,\n                " + 
								"nvl(RS.RETURNROUTE_ID, \n                " + 
								"(SELECT rs1.returnroute_id\n                   " + 
								"FROM  routestop rs1\n                  " + 
								"WHERE rs1.customer_id = s.customer_link_id\n                  " +
								"and rs1.route_id = r.route_id " + 
								"                 " + 
								"and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " 
								+ "             and rownum <= 1)),\n   " + 
								"            nvl((SELECT RR.ROUTENUMBER\n          " +  
								"            FROM ROUTE RR\n                     " + 
								"WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID),\n       "
								+ "             (SELECT RR.ROUTENUMBER\n       " + 
								"                FROM ROUTE RR, routestop rs1\n" + 
								"                     WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n  " + 
								"                       and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n        " + 
								"                and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n       "
								+ " and rownum <= 1)),\n                nvl" + 
								"((SELECT RR.DESCRIPTION\n                      FROM ROUTE RR" + 
								"\n                     WHERE RR.ROUTE_ID = RS.RETURNROUTE_ID)," + 
								"\n           " + 
								"         (SELECT RR.Description\n                  " + 
								"     FROM ROUTE RR, routestop rs1\n                   " + 
								"   WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n          " + 
								"              and rs1.customer_id = s.customer_link_id\n     " + 
								"                   and rs1.route_id = r.route_id\n         " + 
								"               and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " + 
								"                   and rownum <= 1)),\n       " + 
								"         nvl((SELECT RR.DRIVINGDAY_ID\n                   " + 
								"         FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n  " + 
								"                  (SELECT RR.Drivingday_Id\n              " + 
								"         FROM ROUTE RR, routestop rs1\n               " + 
								"        WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n     " + 
								"                      and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n    " + 
								"                    and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n "  + 
								"                       and rownum <= 1)),\n    " + 
								"            nvl((SELECT RR.PACKINGDEADLINE\n           " + 
								"           FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n " + 
								"                    (SELECT RR.PACKINGDEADLINE\n          " + 
								"              FROM ROUTE RR, routestop rs1\n              " + 
								"     WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n            " + 
								"          and rs1.customer_id = s.customer_link_id\n     " + 
								"                   and rs1.route_id = r.route_id\n         " + 
								"               and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n     " + 
								"                   and rownum <= 1)),\n     " + 
								"           nvl((SELECT RR.DELIVERYSCHEME_ID\n            " + 
								"          FROM ROUTE RR\n                     WHERE RR.ROUTE_ID" + 
								" = RS.RETURNROUTE_ID),\n " + 
								"                    (SELECT RR.DELIVERYSCHEME_ID\n        " + 
								"                FROM ROUTE RR, routestop rs1\n           " + 
								"             WHERE RR.ROUTE_ID = RS1.RETURNROUTE_ID\n     " + 
								"                       and rs1.customer_id = s.customer_link_id\n" + 
								"                        and rs1.route_id = r.route_id\n    " + 
								"                    and (NVL(S.DELIVERYPOINT_ID, 0) = NVL(rs1.DELIVERYPOINT_ID, 0) OR S.DELIVERYPOINT_ID = rs1.deliverypoint_id)\n " + 
								"                       and rownum <= 1)) \n" + 
								"FROM ROUTECONTROL RC, ROUTE R, STOP S " +
								"LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
								"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
								"AND RC.ROUTE_ID = R.ROUTE_ID " +
								"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?)" +
								"AND S.STATUS <> ? " +
								"AND S.STATUS <> ? " +
								"AND S.STATUS <> ? " +
								"AND S.CUSTOMER_LINK_ID = ? " +
								"AND RC.DRIVINGDATE = ? ";
				if (pickUpRoute != null) sqlStatement += " AND R.ROUTE_ID = ? ";
				// Ordering by ROUTESTOP_ID decides which stop is taken when several match.
				sqlStatement += "ORDER BY  S.ROUTESTOP_ID ";
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				// Statuses 1, 2 and 4 are bound as exclusions, so only stops with another status
				// can be the pick-up stop.
				stmt.setLong(index++, deliveryPointID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, pickUpDate);
				if (pickUpRoute != null) 
					stmt.setLong(index++, pickUpRoute.getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					int i = 1;
					pickUpRouteControl = new RouteControl(rs.getLong(i++));
					pickUpRouteControl.setRoute(new Route(rs.getLong(i++)));
					pickUpRouteControl.getRoute().setRouteNumber(rs.getInt(i++));
					pickUpRouteControl.getRoute().setDescription(rs.getString(i++));
					//pick up stop
					pickUpStop = new Stop(rs.getLong(i++));
					pickUpStop.setRouteControl(pickUpRouteControl);
					long routeStopID= rs.getLong(i++);
					//find out the return route:
					if (!rs.wasNull()) {
						returnRoute = new Route(rs.getLong(i++));
						// With a return route, the return date is its next driving day after today
						// under the customer's schemes for that route stop.
						if (!rs.wasNull()) {
							returnRoute.setRouteNumber(rs.getInt(i++));
							returnRoute.setDescription(rs.getString(i++));
							returnRoute.setDrivingDay(new Day(rs.getLong(i++)));
							returnRoute.setPackingDeadLine(rs.getTime(i++));
							returnRoute.setDeliveryScheme(new DeliveryScheme(rs.getLong(i++)));
							// The return route's driving day ID is converted from ABS weekday
							// numbering to Java's Calendar day of week, which getNextDateforRoute
							// expects.
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRoute.getDrivingDay().getID());					
							Date today = new Date(System.currentTimeMillis());

							returnDate = getNextDateforRoute(customerID, dayNo,	routeStopID, today);
						}
					}else{   //retrieve next date
						try {
							returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
					}
				} else {
					// No pick-up stop on that date: the search also starts two days after pick-up.
					returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(pickUpDate, 2), customerID, 0L, 0, true, 0L, false);
				}
			} else {
				// No pick-up date: the next delivery date from tomorrow.
				returnDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), 1), customerID, 0L, 0, true, 0L, false);
			}
			
			// Step one never sets returnRouteStop, so the return route stop comes from the
			// customer's delivery schemes for the return date at the session's plant.
			if (returnRouteStop == null) {
				returnRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(returnDate, customerID, deliveryPointID,
					getSession().getCurrentBusinessUnit().getPlant(), 0L);
			}


			//2. Retrieve info return date
			if (returnRouteStop != null) {
				// A placeholder stop holding only the date and route is prepared first, so the
				// caller still gets a date when no route control exists yet.
				returnStop = new Stop();
				returnStop.setRouteControl(new RouteControl());
				returnStop.getRouteControl().setDrivingDate(returnDate);
				returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
				sqlStatement = "SELECT DISTINCT RC.ROUTECONTROL_ID, RC.DRIVINGDATE, " +
								"R.DRIVINGDAY_ID, R.DELIVERYSCHEME_ID, R.COLOR, R.TEXTCOLOR, R.DESCRIPTION, " +
								"R.PACKINGDEADLINE, S.STOP_ID, S.STATUS, S.MOVEDTOSTOP_ID " +
								"FROM ROUTECONTROL RC, ROUTE R, STOP S " +
								"LEFT OUTER JOIN ROUTESTOP RS ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
								"WHERE RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
								"AND RC.ROUTE_ID = R.ROUTE_ID " +
								"AND (NVL(S.DELIVERYPOINT_ID, 0) = 0 OR S.DELIVERYPOINT_ID = ?) " +
								"AND S.CUSTOMER_LINK_ID = ? " +
								"AND R.ROUTE_ID = ?  " +
								"AND RC.ORIGINALDRIVINGDATE = ? " +
								"ORDER BY S.STATUS ";
				DbUtils.close(rs ,stmt);
				// search routecontrol and stop for route and customer
				
				stmt = con.prepareStatement(sqlStatement);
				boolean dateFound = false;
				int i = 0;
				// At most 14 lookups; each asks for the route control whose original driving date
				// is returnDate, lowest stop status first.
				while (!dateFound && i < 14) {
					++i;
					DbUtils.close(rs);
					index = 1;
					stmt.setLong(index++, deliveryPointID);
					stmt.setLong(index++, customerID);
					stmt.setLong(index++, returnRouteStop.getRoute().getID());
					stmt.setDate(index++, returnDate);
					rs = stmt.executeQuery();
					if (rs.next()) {
						index = 1;
						returnRouteControl = new RouteControl(rs.getLong(index++));
						// The route control's actual driving date replaces returnDate, since it
						// may differ from the original date.
						returnDate = rs.getDate(index++);
						returnRouteControl.setDrivingDate(returnDate);
						returnRouteStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
						returnRouteStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
						returnRouteStop.getRoute().setColor(rs.getString(index++));
						returnRouteStop.getRoute().setTextColor(rs.getInt(index++));
						returnRouteStop.getRoute().setDescription(rs.getString(index++));
						returnRouteStop.getRoute().setPackingDeadLine(rs.getTime(index++));
						
						long stopID = rs.getLong(index++);
						returnStop = new Stop(stopID);
						returnStop.setRouteControl(returnRouteControl);
						returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
						returnStop.setCustomer(new Customer(customerID));
						returnStop.setStopNumber(0);
						int status = rs.getInt(index++);
						returnStop.setStatus(status);
						// Status 1 moves returnDate to the next driving date and tries again with
						// a fresh placeholder stop.
						if ( status == 1) {
							int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRouteStop.getRoute().getDrivingDay().getID());					
							returnDate = getNextDateforRoute(customerID, dayNo, returnRouteStop.getID(), returnDate);
							returnStop = new Stop();
							returnStop.setRouteControl(new RouteControl());
							returnStop.getRouteControl().setDrivingDate(returnDate);
							returnStop.getRouteControl().setRoute(returnRouteStop.getRoute());
							returnStop.getRouteControl().setDrivingDate(returnDate);
						} else if ( status == 2) {
							// the stop was moved: take the stop it was moved to
							stopID = rs.getLong(index++);
							// MOVEDTOSTOP_ID, column 11, is read only in this branch, and the
							// target stop is loaded with its route control.
							returnStop = getStopInfo(stopID);
							dateFound = true;
						} else {
							// Any other status ends the search, with status 0 set on the returned
							// stop.
							returnStop.setStatus(0);
							dateFound = true;
						}
					} else {
						// No route control yet: the placeholder stop with the computed date is
						// returned.
						dateFound = true;
					}
				}
			}
			
			// Positions are given explicitly so the pick-up stop is first and the return stop
			// second.
			al.add(0, pickUpStop);
			al.add(1, returnStop);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
			
	
	/**
	 * Loads a stop with its number, status, route control and route (number, description,
	 * deadline, colours); null when the stop ID is unknown.
	 */
	private Stop getStopInfo(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop = null;
		RouteControl rc;
		try {
			String sqlStatement = "SELECT A.ROUTECONTROL_ID, B.ROUTE_ID, B.ROUTENUMBER, B.DESCRIPTION, "
				+ "B.PACKINGDEADLINE, A.DRIVINGDATE, C.STOPNUMBER, C.STATUS, B.COLOR, B.TEXTCOLOR, "
				+ "B.DESCRIPTION "
				+ "FROM ROUTECONTROL A, ROUTE B, STOP C "
				+ "WHERE A.ROUTECONTROL_ID = C.ROUTECONTROL_ID AND A.ROUTE_ID = B.ROUTE_ID AND C.STOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = 1;
				rc = new RouteControl(rs.getLong(i++));
				rc.setRoute(new Route(rs.getLong(i++)));
				rc.getRoute().setRouteNumber(rs.getInt(i++));
				rc.getRoute().setDescription(rs.getString(i++));
				rc.getRoute().setPackingDeadLine(rs.getTime(i++));
				rc.setDrivingDate(rs.getDate(i++));
				stop = new Stop(stopID);
				stop.setStopNumber(rs.getInt(i++));
				stop.setStatus(rs.getInt(i++));
				stop.setRouteControl(rc);
				rc.getRoute().setColor(rs.getString(i++));
				rc.getRoute().setTextColor(rs.getInt(i++));
				rc.getRoute().setDescription(rs.getString(i++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stop;
	}

	
	/**
	 * Searches the next delivery date based on a customer and a driving day
	 * 
	 * @param customerID	ID of the customer
	 * @param dayNo			the Java day of week of the driving day
	 * @param routeStopID	RouteStopID to search other deliveryschemes (return route)
	 * @param startDate		the date after which to search
	 * @return				the next delivery date based on the customer delivery scheme
	 * @throws ServerArchipelException 
	 */
	private Date getNextDateforRoute(long customerID, int dayNo, long routeStopID, Date startDate) throws ServerArchipelException {
		// Finds the first date after startDate on weekday dayNo that falls in a delivery week of
		// one of the customer's schemes for the route stop. Each scheme is tried over the seven
		// days after startDate; if nothing matches, startDate plus one week is returned. A date on
		// a customer non-business day is replaced by the next delivery date from
		// DeliverySchemeProcedures.
		boolean dateFound = false;
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		int ii = 0;
		Date returnDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
		
		try {
			//search first week (must take into account deliveryscheme)
			ArrayList deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemeForCustomerAndRoute(customerID, routeStopID);
			Iterator dsIt = deliverySchemes.iterator();
			// Non-business dates are fetched once, for the start date's week-year from startDate
			// on.
			ArrayList nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSDateUtils.getYearNumberOfWeek(startDate), startDate);
			//search in the deliveryschemes
			while (dsIt.hasNext() && !dateFound) {
				DeliveryScheme ds = (DeliveryScheme) dsIt.next();
				ii = 0;
				
				//search in the days of the driving week
				while (!dateFound && ii < 7) {
					++ii;
					returnDate = ABSDateUtils.getDatePlusDays(startDate, ii);
					int year = ABSDateUtils.getYearNumberOfWeek(returnDate);
					int week = ABSDateUtils.getWeekNumber(returnDate);
					//Code for delivery week
					if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
						// The calendar is set to the candidate's week and year and to weekday
						// dayNo, with week numbering as ABSCalendar configures it. With startDate
						// on a Wednesday and dayNo Monday, days in the same week yield that week's
						// Monday, which is not after startDate and is rejected; the first day of
						// the next delivery week yields its Monday.
						Calendar cal = ABSCalendar.getInstance();
						cal.set(java.util.Calendar.YEAR, year);
						cal.set(java.util.Calendar.WEEK_OF_YEAR, week);
						cal.set(java.util.Calendar.DAY_OF_WEEK, dayNo);
						//Don't took a date from the same RouteControl
						if (ABSDateUtils.compareSQLDates(cal.getTime(), startDate)>0){
							returnDate = new Date(cal.getTime().getTime());
							int j=1;
							while (!dateFound && j<5){
								// a non-business day moves the date to the next delivery date
								if (nonBusinessDaysForCustomer != null && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, returnDate)) {
									// A non-business day ends the search with the next delivery
									// date computed from that day.
									return deliverySchemeProcedures.getNextDeliveryDate(returnDate, customerID, 0L, 0, true, 0L, false);
								}
								dateFound = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return returnDate;
	}

	/**
	 * Looks for moved stops with status 2. A specific delivery point is tried first; if nothing is
	 * found, stops without delivery point (-1), then stops of any delivery point (-2). Passing -1
	 * or -2 runs only that query; 0 counts as specific and gets no delivery-point filter in
	 * getNextDateFromMovedStops.
	 */
	@Override
	public Stop getNextDateFromMovedOutStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID) throws ServerArchipelException {
		Stop stop = null;
		boolean dpID = deliveryPointID != -1 && deliveryPointID != -2;
		if (dpID)
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, deliveryPointID);
		if (deliveryPointID == -1 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -1L);
		if (deliveryPointID == -2 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -2L);
		return stop;
	}
	
	@Override
	public Stop getNextDateFromMovedInStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID) throws ServerArchipelException {
		// The same search for stops with status 3.
		return getNextDateFromMovedInOrManualStops(date, nextDeliveryDate, customerID, deliveryPointID, 3);
	}
	
	/**
	 * The same cascade as for moved-out stops, for any given status.
	 */
	@Override
	public Stop getNextDateFromMovedInOrManualStops(Date date, Date nextDeliveryDate, long customerID, 
			long deliveryPointID, int stopStatus) throws ServerArchipelException {
		Stop stop = null;
		boolean dpID = deliveryPointID != -1 && deliveryPointID != -2;
		if (dpID)
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, deliveryPointID);
		if (deliveryPointID == -1 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -1L);
		if (deliveryPointID == -2 || (dpID && stop == null))
			stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -2L);
		return stop;
	}


	/**
	 * Returns the customer's earliest stop on date, or between date and nextDeliveryDate
	 * inclusive, with its route control and fully loaded route. With DELIVERYDETERMINATION at 0,
	 * or unreadable, it returns null without querying.
	 */
	@Override
	public Stop getNextDateFromMovedStops(java.sql.Date date, java.sql.Date nextDeliveryDate, long customerID, int statusID, long deliveryPointID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop s = null;
		int ssDetermination = 0;
		try
		{
			ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch(Exception ex)
		{
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}
		if(ssDetermination == 0)
		{
			return null;
		}
		try
		{
			// A statusID other than 0 is inlined as a literal and also requires a route stop; 0
			// means any status. The range binds the upper bound first, because drivingdate <= ?
			// comes before >= ? in the SQL.
			String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, rc.pocketpcstatus, RC.INVOICESGENERATED, s.routestop_id, rc.route_id, s.deliverypoint_id " + "\n"
								  + "from stop s, customer cu, routecontrol rc " + "\n" + "where s.customer_link_id = cu.customer_id" + "\n" + "and s.routecontrol_id = rc.routecontrol_id" + "\n"
								  + "and cu.customer_id = ?" + "\n" + (nextDeliveryDate != null ? "and rc.drivingdate <= ?  \nand rc.drivingdate >= ? \n" : "and rc.drivingdate = ? \n")
								  + (statusID != 0 ? "and s.status = " + statusID + "\nand s.routestop_id is not null\n" : "");
			if(deliveryPointID > 0)
			{
				sqlStatement += "and (s.deliverypoint_id = ?)\n";
			}
			else if(deliveryPointID == -1)
			{
				sqlStatement += "and (nvl(s.deliverypoint_id, 0) = 0)\n"; // -1: only stops without a delivery point
			}
			else if(deliveryPointID == -2)
			{
				sqlStatement += ""; // -2: stops of all delivery points are accepted
			}
			sqlStatement += "order by rc.drivingdate";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if(nextDeliveryDate != null)
			{
				stmt.setDate(idx++, nextDeliveryDate);
			}
			// date is either the lower bound of the range or the exact date.
			stmt.setDate(idx++, date);
			if(deliveryPointID > 0)
			{
				stmt.setLong(idx++, deliveryPointID);
			}
			rs = stmt.executeQuery();
			if(rs.next())
			{
				idx = 1;
				s = new Stop(rs.getLong(idx++));
				s.setStopNumber(rs.getInt(idx++));
				s.setRouteControl(new RouteControl(rs.getLong(idx++)));
				s.getRouteControl().setDrivingDate(rs.getDate(idx++));
				s.getRouteControl().setPocketPCStatus(rs.getInt(idx++));
				s.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++));
				s.setRouteStop(new RouteStop(rs.getLong(idx++)));
				s.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
				long dpID = rs.getLong(idx++);
				// A NULL delivery point leaves the stop without one.
				s.setDeliveryPoint((!rs.wasNull()) ? (new DeliveryPoint(dpID)) : null);
				loadInfo(s.getRouteControl().getRoute());
			}
		}
		catch(Exception ex)
		{
			s = null;
			ExceptionHandlerServer.handle(ex);
			return s;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return s;
	}

	/**
	 * Builds "number description/// stop number": route 12 "North" with stop 7 gives "12 North///
	 * 7". A part is left out when its row is missing, and both missing give an empty string.
	 */
	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		String routeAndStopnumber = "";
		String sql1 = "select  r.routenumber, r.description \n" + "   from  route r \n" + "  where  r.route_id = ? \n ";
		String sql2 = "select  st.stopnumber n " + "  from  stop st \n" + "  where  st.stop_id = ? \n ";
		try
		{
			stmt1 = con.prepareStatement(sql1);
			stmt1.setLong(1, routeID);
			rs1 = stmt1.executeQuery();
			if(rs1.next())
			{
				routeAndStopnumber = rs1.getInt(1) + " " + rs1.getString(2);
			}
			stmt2 = con.prepareStatement(sql2);
			stmt2.setLong(1, stopID);
			rs2 = stmt2.executeQuery();
			if(rs2.next())
			{
				routeAndStopnumber = routeAndStopnumber + "/// " + rs2.getInt(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return routeAndStopnumber;
		}
		finally
		{
			try
			{
				if(rs1 != null)
				{
					rs1.close();
				}
				if(rs2 != null)
				{
					rs2.close();
				}
				if(stmt1 != null)
				{
					stmt1.close();
				}
				if(stmt2 != null)
				{
					stmt2.close();
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return routeAndStopnumber;
	}

	/**
	 * With DELIVERYDETERMINATION at 0, or unreadable, every stop counts as visited and true is
	 * returned without a query. Otherwise the answer comes from the stop query below, and errors
	 * give false.
	 */
	@Override
	public boolean isRouteStopVisited(java.sql.Date date, long customerID, long routeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop s = null;
		int ssDetermination = 0;
		try
		{
			ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch(Exception ex)
		{
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}
		if(ssDetermination == 0)
		{
			return true;
		}

		// Only stops whose status is not 1, 4 or 2 count as visited
		
		try
		{
			String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id " 
							+ "\n"
								  + "from stop s, customer cu, routecontrol rc " 
							+ "\n" 
							+ "where s.customer_link_id = cu.customer_id" 
							+ "\n"
								  + "and s.routecontrol_id = rc.routecontrol_id" 
							+ "\n" 
							+ "and cu.customer_id = ?" 
							+ "\n"
							          + "and s.status not in ( 1, 4, 2 ) "
							+ "\n"
							          + "and rc.drivingdate = ?" 
							+ "\n"
							          + "and rc.route_id = ?" 
							+ "\n"
							          + "order by rc.drivingdate ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, routeID);
			
			rs = stmt.executeQuery();
			if(rs.next())
			{
				return true;
			}
			else
			{
				// There is no route stop for the route, date and customer AND this isn't visited
				return false;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	
	
	/**
	 * Returns the route owning the route stop, fully loaded, or null.
	 */
	@Override
	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;
		try
		{
			String sqlStatement = "select rs.route_id\n" + "  from routestop rs\n" + " where rs.routestop_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				r = new Route(rs.getLong(1));
				loadInfo(r);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return r;
	}

	
	
	/**
	 * Finds the route with this number driving on the weekday of drivingDate; plantID -1 allows
	 * any plant. The weekday becomes a day ID through DAY.DAYNUMBER. Returns -1 when nothing
	 * matches or on error; with several matches the first row is taken.
	 */
	@Override
	public long getRouteIDByDateAndPlant(int routeNumber, java.sql.Date drivingDate, long plantID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;
		try
		{
			int dayNr = ABSDateUtils.getABSDayOfWeek(drivingDate);
			String sqlStatement = "select r.route_id\n"
								    + "from route r \n" 
								    + "where r.routenumber = ?\n" 
								   		+ (plantID != -1 ? "and r.plant_id = ?\n" : "") 
								   + "and r.drivingday_id = (select d.day_id from day d where d.daynumber = ? )";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, routeNumber);
			if(plantID != -1)
				stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, dayNr);
			rs = stmt.executeQuery();
			if(!rs.next())
				return -1;
			else
				return rs.getLong(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	
	
	/**
	 * Moves the route to another plant and depot without touching the writer and timestamp columns
	 * that store sets; a depot ID of -1 or lower clears the depot.
	 */
	@Override
	public void updatePlantIDAndDepotID(long routeID, long toPlantID, long toDepotID) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = Transaction.getConnection();
			String sqlStatement = "UPDATE ROUTE SET PLANT_ID = ?, DEPOT_ID = ? WHERE ROUTE_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, toPlantID);
			if(toDepotID > -1)
				stmt.setLong(2, toDepotID);
			else
				stmt.setNull(2, java.sql.Types.NUMERIC);
			stmt.setLong(3, routeID);
			stmt.executeUpdate();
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
	 * Returns the latest driving date before this route control's, among route controls of the
	 * same route at the same plant, or null. The inner query sorts newest first, so the outer
	 * ROWNUM < 2 keeps the latest.
	 */
	@Override
	public java.sql.Date getPreviousDrivingDateOfCurrentRouteID(long routeControlID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date previousDrivingDate = null;
		try
		{
			String sqlStatement =
				  "select DRIVINGDATE\r\n"
				+ "  from (select RC2.DRIVINGDATE\r\n"
				+ "          from ROUTECONTROL RC, ROUTECONTROL RC2\r\n"
				+ "         where RC2.ROUTE_ID = RC.ROUTE_ID\r\n"
				+ "           and RC2.PLANT_ID = RC.PLANT_ID\r\n"
				+ "           and RC.ROUTECONTROL_ID = ?\r\n"
				+ "           and RC2.ROUTECONTROL_ID <> RC.ROUTECONTROL_ID\r\n"
				+ "           and RC2.DRIVINGDATE < RC.DRIVINGDATE\r\n"
				+ "         order by RC2.DRIVINGDATE desc)\r\n"
				+ " where ROWNUM < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next())
				previousDrivingDate = rs.getDate(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return previousDrivingDate;
	}
	
	/**
	 * Loads the route controls' routes without depot details, then drops every route whose scheme
	 * fails matchDeliveryScheme against any one of the given schemes, so a route stays only if it
	 * matches them all. An empty scheme list keeps every route.
	 */
	@Override
	public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException
	{
		ArrayList<Route> routes = getAllRoutesFromRouteControls(sc, false);
		if(routes == null)
			return null;
		Route r = null;
		DeliveryScheme ds = null;
		DeliveryScheme ds2 = null;
		Iterator it = routes.iterator();
		while(it.hasNext())
		{
			r = (Route)it.next();
			ds = r.getDeliveryScheme();
			Iterator it2 = dSchemes.iterator();
			while(it2.hasNext())
			{
				ds2 = (DeliveryScheme)it2.next();
				if(!pdDeliveryScheme.matchDeliveryScheme(ds, ds2))
				{
					it.remove();
					break;
				}
			}
		}
		return routes;
	}

	/**
	 * Retrieve all master codes for a route.
	 */
	@Override
	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		// Returns every ROUTECODEMASTER pair of route number and code, in database order.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<DTOCode> al = new ArrayList<DTOCode>();
		try
		{
			final String sqlStatement = 
					  "select R.ROUTENUMBER, "
					+ "       R.ROUTECODE "
					+ "  from ROUTECODEMASTER R ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				DTOCode dto = new DTOCode(rs.getLong(1), rs.getString(2));  
				al.add(dto);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Retrieve the routenumber and driving day for a route.
	 */
	@Override
	public DTONumber getRouteNumberAndDay(long routeControlID) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		// Returns the route number and driving day ID of the route behind the route control, or
		// null.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTONumber result = null;
		try
		{
			final String sqlStatement = 
					  "select R.ROUTENUMBER, "
					+ "       R.DRIVINGDAY_ID "
					+ "  from ROUTE R "
					+ "\t join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
					+ " where RC.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				result = new DTONumber(rs.getInt(1), rs.getInt(2));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Retrieve routestop customer id's and driving day for a routenumber and sort sequence at the current plant.
	 */
	@Override
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSequence) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		// Lists customer and driving-day ID pairs for the stops with this sort sequence on routes
		// of this number at the session's current plant; both values are read as int.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();
		try
		{
			final String sqlStatement = 
					  "select RS.CUSTOMER_ID, R.DRIVINGDAY_ID "
					+ "  from ROUTE R "
					+ "  join ROUTESTOP RS "
					+ "    on RS.ROUTE_ID = R.ROUTE_ID "
					+ " where R.ROUTENUMBER = ? "
					+ "   and R.PLANT_ID = ? "
					+ "   and RS.SORTSEQUENCE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeNumber);
			stmt.setLong(2, getSession().getCurrentPlantID());
			stmt.setString(3, sortSequence);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				result.add(new DTONumber(rs.getInt(1), rs.getInt(2)));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Retrieves route numbers, description and further information for the routes with packing notes on the selected date.
	 */
	@Override
	public List<DTOTSRouteInfo> getRoutesForSelection(Date date, boolean pendingNotes) throws ServerArchipelException
	{
		// initialize
		final Connection con = Transaction.getConnection();
		// Lists routes whose route control has packing notes for the current business unit on the
		// date. The production date is matched when PACKINGNOTEOVERVIEWDATE is 0, the delivery
		// date otherwise. pendingNotes limits notes to the statuses for codes 10 and 20, and
		// otherwise code 30 is included too; status IDs are looked up per locale before the query.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		List<DTOTSRouteInfo> routeList = new ArrayList<DTOTSRouteInfo>();
		try
		{
			final String sqlStatement = 
					  "select distinct R.ROUTE_ID, "
					+ "                R.ROUTENUMBER, "
					+ "                R.DESCRIPTION, "
					+ getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ ", "
					+ "                (select DEP.DESCRIPTION "
					+ " from DEPOT DEP "
					+ " where DEP.DEPOT_ID = R.DEPOT_ID "
					+ " ) DEPOT, "
					+ "                RC.PACKINGDEADLINE, "
					+ "                RC.ROUTECONTROL_ID "
					+ "  from PACKINGNOTE PN "
					+ "  join ROUTECONTROL RC "
					+ "    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "  join ROUTE R "
					+ "    on RC.ROUTE_ID = R.ROUTE_ID "
					+ " where PN.PROCESSBUSINESSUNIT_ID = ? "
					+ (getSSPackingNoteOverviewDate() == 0 ? "   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")
					+ (pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?) ")
					+ " order by RC.PACKINGDEADLINE, R.ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);
			// The third status is bound only when its placeholder is in the SQL.
			if(!pendingNotes)
				stmt.setLong(index, statusPrinted);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				index = 1;
				DTOTSRouteInfo route = new DTOTSRouteInfo(rs.getInt(index++));
				route.setNumber(rs.getInt(index++));
				route.setDescription(rs.getString(index++));
				route.setDrivingDay(rs.getString(index++));
				route.setDepot(rs.getString(index++));
				// Column 6 is the packing deadline; the pre-increment then reads the route control
				// ID from column 7.
				route.setDeadline(rs.getTime(index));
				route.setRouteControlId(rs.getLong(++index));
				routeList.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routeList;
	}
	
	/**
	 * Reads the setting for the plant of the session's current business unit; any failure is
	 * logged and treated as 0, the production date.
	 */
	private int getSSPackingNoteOverviewDate()
	{
		try
		{
			return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOVERVIEWDATE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PACKINGNOTEOVERVIEWDATE");
		}
		return 0;
	}

	/**
	 * Returns one Route per route control of the plant on the driving date, ordered by route
	 * number.
	 */
	@Override
	public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId, Date drivingDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt =
            null;
        ResultSet rs = null;
        ArrayList<Route> objectList = null;
        int idx = 1;
		try
		{
			String sqlStmt = 
					"select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION " + " from ROUTE R, ROUTECONTROL RC"
					+ " where R.PLANT_ID = ?"
					+ "   and RC.ROUTE_ID = R.ROUTE_ID"
					+ "   and RC.DRIVINGDATE = ?"
					+ " order by R.ROUTENUMBER";
			
			stmt =
					con.prepareStatement(sqlStmt);
			stmt.setLong(idx++, plantId);
			stmt.setDate(idx, drivingDate);
			
			rs = stmt.executeQuery();
			objectList =
					new ArrayList<Route>();

			while (rs.next())
			{
				idx = 1;
				Route route = new Route(rs.getLong(idx++));
				route.setRouteNumber(rs.getInt(idx++));
				route.setDescription(rs.getString(idx));
				objectList.add(route);
			}
		}
		catch (Exception sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
        return objectList;
	}


    /**
     * Finds the route a stock count belongs to on a weekday. Stops for the distribution point's
     * delivery point rank first, stops without a delivery point second; within each, lower
     * frequency and then lower route number come first. The first row whose scheme is active on
     * refDate supplies the route number and description; null when no row qualifies.
     */
    @Override
    public DTORouteInfo getScheduledRouteInfoForStockCount(StockCountOrder sco, int stockCountWeekday,
        Date refDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                "select FREQUENCY, OFFSETWEEK, ROUTENUMBER, ROUTEDESC\r\n"
                    + "  from ((select 1             PRIORITY,\r\n"
                    + "                DS.FREQUENCY  FREQUENCY,\r\n"
                    + "                DS.OFFSETWEEK OFFSETWEEK,\r\n"
                    + "                R.ROUTENUMBER ROUTENUMBER,\r\n"
                    + "                R.DESCRIPTION ROUTEDESC\r\n"
                    + "           from ROUTESTOP RS\r\n"
                    + "           join ROUTE R\r\n"
                    + "             on R.ROUTE_ID = RS.ROUTE_ID\r\n"
                    + "           join DELIVERYSCHEMESPERSTOP DSPS\r\n"
                    + "             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n"
                    + "                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n"
                    + "                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n"
                    + "           join DELIVERYSCHEME DS\r\n"
                    + "             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n"
                    + "          where RS.CUSTOMER_ID = ?\r\n"
                    + "            and R.DRIVINGDAY_ID = ?\r\n"
                    + "            and RS.DATEACTIVE <= ?\r\n"
                    + "            and RS.DELIVERYPOINT_ID = ?)\r\n"
                    + "        union all\r\n"
                    + "        (select 2             PRIORITY,\r\n"
                    + "                DS.FREQUENCY  FREQUENCY,\r\n"
                    + "                DS.OFFSETWEEK OFFSETWEEK,\r\n"
                    + "                R.ROUTENUMBER ROUTENUMBER,\r\n"
                    + "                R.DESCRIPTION ROUTEDESC\r\n"
                    + "           from ROUTESTOP RS\r\n"
                    + "           join ROUTE R\r\n"
                    + "             on R.ROUTE_ID = RS.ROUTE_ID\r\n"
                    + "           join DELIVERYSCHEMESPERSTOP DSPS\r\n"
                    + "             on (DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n"
                    + "                DSPS.CUSTOMER_ID = RS.CUSTOMER_ID and\r\n"
                    + "                DSPS.DAY_ID = R.DRIVINGDAY_ID)\r\n"
                    + "           join DELIVERYSCHEME DS\r\n"
                    + "             on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID\r\n"
                    + "          where RS.CUSTOMER_ID = ?\r\n"
                    + "            and R.DRIVINGDAY_ID = ?\r\n"
                    + "            and RS.DATEACTIVE <= ?\r\n"
                    + "            and RS.DELIVERYPOINT_ID is null))\r\n"
                    + " order by PRIORITY, FREQUENCY, ROUTENUMBER asc";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The stock count's distribution point is turned into a delivery point before binding.
            long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(sco.getDpointID());

            stmt.setLong(idx++, sco.getCustomerID());
            stmt.setInt(idx++, stockCountWeekday);
            // Only the start of the stop's active period is checked, against the stock count's
            // delivery date.
            stmt.setDate(idx++, sco.getDeliveryDate());
            stmt.setLong(idx++, deliveryPointID);
            stmt.setLong(idx++, sco.getCustomerID());
            stmt.setInt(idx++, stockCountWeekday);
            stmt.setDate(idx, sco.getDeliveryDate());

            rs = stmt.executeQuery();
            DeliveryScheme ds;
            // Each pass reads the next row; the loop ends at the first row whose frequency and
            // offset are active on refDate, or returns null when rows run out.
            do {
                if (!rs.next()) {
                    return null;
                }
                idx = 1;
                ds = new DeliveryScheme();
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

            } while (!DeliverySchemeProcedures.isDeliverySchemeActive(ds, refDate));

            DTORouteInfo routeInfo = new DTORouteInfo();
            // After frequency and offset idx is 3, so number and description come from columns 3
            // and 4.
            routeInfo.setRouteNumber(rs.getLong(idx++));
            routeInfo.setRouteDescription(rs.getString(idx));

            return routeInfo;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the route's code, or null when the route does not exist.
     */
    @Override
    public String getRouteCode(long routeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        try {

            String sqlStmt =
                "select R.ROUTECODE " + "  from ROUTE R " + " where R.ROUTE_ID = ? ";

            stmt = con.prepareStatement(sqlStmt);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getString(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Finds the stop that was moved to the given stop and returns its route's ID, or -1.
     */
    @Override
    public long getOriginalRouteIDOfMovedInStop(long movedInStopID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select R.ROUTE_ID\r\n"
                    + "  from STOP S, ROUTECONTROL RC, ROUTE R\r\n"
                    + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                    + "   and RC.ROUTE_ID = R.ROUTE_ID\r\n"
                    + "   and S.MOVEDTOSTOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, movedInStopID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            else {
                return rs.getLong(1);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the current plant has at least one route flagged SPAREROUTE = 'Y'; errors give
     * false. The plant comes from the session's business unit.
     */
    @Override
    public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
        try {
            try {
                String sqlStatement =
                    "select * "
                        + "  from ROUTE R where R.SPAREROUTE = 'Y' "
                        + "   and R.PLANT_ID = ?";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, plantID);
                rs = stmt.executeQuery();

                if (!rs.next()) {
                    return false;
                }

                return true;

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return false;
            }
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists routes that can be linked: same driving day and plant, not the current route, and not
     * already linked to a main route through ROUTEEXTRAINFO. Scheme and district are inner joins,
     * so routes without them are left out; the other references are outer joins read with the
     * wasNull-and-skip pattern.
     */
    @Override
    public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID)
        throws ServerArchipelException {
        List<Route> routes = new ArrayList<Route>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Route route = null;
        int index = 1;

        try {
            String sqlStatement =
                "select R.ROUTE_ID,\r\n"
                    + "       R.ROUTENUMBER,\r\n"
                    + "       R.DESCRIPTION,\r\n"
                    + "       R.PLANT_ID,\r\n"
                    + "       DS.DELIVERYSCHEME_ID,\r\n"
                    + "       DS.CODE,\r\n"
                    + "       DD.DESCRIPTION,\r\n"
                    + "       DS.FREQUENCY,\r\n"
                    + "       DS.OFFSETWEEK,\r\n"
                    + "       R.DISTRICT_ID,\r\n"
                    + "       D.CODE,\r\n"
                    + "       D.DESCRIPTION,\r\n"
                    + "       R.DEPOT_ID,\r\n"
                    + "       DP.CODE,\r\n"
                    + "       DP.DESCRIPTION,\r\n"
                    + "       R.DRIVER_ID,\r\n"
                    + "       DRV.EMPLOYEENUMBER,\r\n"
                    + "       DRV.NAME,\r\n"
                    + "       R.ROUTEMANAGER_ID,\r\n"
                    + "       RM.EMPLOYEENUMBER,\r\n"
                    + "       RM.NAME,\r\n"
                    + "       R.TRUCK_ID,\r\n"
                    + "       T.CODE,\r\n"
                    + "       T.DESCRIPTION\r\n"
                    + "  from ROUTE R\r\n"
                    + "  join DELIVERYSCHEME DS\r\n"
                    + "    on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID\r\n"
                    + "  join DISTRICT D\r\n"
                    + "    on D.DISTRICT_ID = R.DISTRICT_ID\r\n"
                    + "  left outer join DELIVERYSCHEME_DESC DD\r\n"
                    + "    on DD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n"
                    + "   and DD.LANGUAGE_ID = ?\r\n"
                    + "  left outer join DEPOT DP\r\n"
                    + "    on DP.DEPOT_ID = R.DEPOT_ID\r\n"
                    + "  left outer join EMPLOYEE DRV\r\n"
                    + "    on DRV.EMPLOYEE_ID = R.DRIVER_ID\r\n"
                    + "  left outer join EMPLOYEE RM\r\n"
                    + "    on RM.EMPLOYEE_ID = R.ROUTEMANAGER_ID\r\n"
                    + "  left outer join TRUCK T\r\n"
                    + "    on T.TRUCK_ID = R.TRUCK_ID\r\n"
                    + " where R.DRIVINGDAY_ID = ?\r\n"
                    + "   and R.PLANT_ID = ?\r\n"
                    + "   and R.ROUTE_ID <> ?\r\n"
                    + "   and not exists (select 1\r\n"
                    + "          from ROUTEEXTRAINFO REI\r\n"
                    + "         where REI.ROUTE_ID = R.ROUTE_ID\r\n"
                    + "           and REI.MAINROUTE_ID is not null)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, drivingDayID);
            stmt.setLong(index++, plantID);
            stmt.setLong(index, currentRouteID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                route = new Route(rs.getLong(index++));
                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setPlant(new Plant(rs.getLong(index++)));
                route.setDeliveryScheme(new DeliveryScheme(rs.getLong(index++)));
                route.getDeliveryScheme().setCode(rs.getString(index++));
                route.getDeliveryScheme().setDescription(rs.getString(index++));
                route.getDeliveryScheme().setFrequency(rs.getInt(index++));
                route.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                route.setDistrictPlant(new DistrictPlant(rs.getLong(index++)));
                // The district plant receives a new Plant with the route's plant ID.
                route.getDistrictPlant().setPlant(new Plant(route.getPlant().getID()));
                route.getDistrictPlant().setCode(rs.getString(index++));
                route.getDistrictPlant().setDescription(rs.getString(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(index++));
                    route.getDepot().setDescription(rs.getString(index++));
                } else {
                    index += 2;
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    route.setDriver(new Employee(id));
                    route.getDriver().setEmployeeNumber(rs.getLong(index++));
                    route.getDriver().setName(rs.getString(index++));
                } else {
                    index += 2;
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    route.setRouteManager(new Employee(id));
                    route.getRouteManager().setEmployeeNumber(rs.getLong(index++));
                    route.getRouteManager().setName(rs.getString(index++));
                } else {
                    index += 2;
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    route.setTruck(new Truck(id));
                    route.getTruck().setCode(rs.getString(index++));
                    // The truck columns are the last ones, so nothing needs skipping when the
                    // truck is null.
                    route.getTruck().setDescription(rs.getString(index));
                }

                routes.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return routes;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routes;
    }

    /**
     * Reads one route stop with a partly filled route by IDs rather than by search. ROUTESTOP and
     * ROUTE are each filtered by their own ID with no join condition between them, so the pair
     * comes back as given. The two dates serve the stop_id subselect as in
     * getRouteStopForCustomerAndDeliveryScheme.
     */
    @Override
    public RouteStop getRouteStopInfo(long routeStopId, long routeId, Date routeStopActiveDate)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select R.ROUTE_ID,\n"
                    + "       R.PLANT_ID,\n"
                    + "       R.DRIVINGDAY_ID,\n"
                    + "       R.ROUTENUMBER,\n"
                    + "       R.DESCRIPTION,\n"
                    + "       R.DEPOT_ID,\n"
                    + "       R.SYSTEMUSER_ID,\n"
                    + "       R.CODEONLABEL,\n"
                    + "       R.TIMESTAMP,\n"
                    + "       R.DRIVER_ID,\n"
                    + "       E.EMPLOYEENUMBER,\n"
                    + "       R.TRUCK_ID,\n"
                    + "       T.CODE,\n"
                    + "       R.STARTTIME,\n"
                    + "       R.ENDTIME,\n"
                    + "       R.PACKINGDAY_ID,\n"
                    + "       R.PACKINGDEADLINE,\n"
                    + "       R.LOADINGDOCK,\n"
                    + "       RS.ROUTESTOP_ID,\n"
                    + "       (select min(S.STOP_ID)\n"
                    + "          from STOP S, ROUTECONTROL RC\n"
                    + "         where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
                    + "           and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
                    + "           and RC.ROUTE_ID = R.ROUTE_ID\n"
                    + "           and RC.DRIVINGDATE = TRUNC(?)\n"
                    + "           and S.STATUS = (select min(S.STATUS)\n"
                    + "                             from STOP S, ROUTECONTROL RC\n"
                    + "                            where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
                    + "                              and S.ROUTESTOP_ID = RS.ROUTESTOP_ID\n"
                    + "                              and RC.ROUTE_ID = R.ROUTE_ID\n"
                    + "                              and RC.DRIVINGDATE = TRUNC(?))) STOP_ID,\n"
                    + "       RS.STOPNUMBER,\n"
                    + "       RS.DATEACTIVE,\n"
                    + "       RS.DATEINACTIVE,\n"
                    + "       R.SORTBATCHDEFINITION_ID,\n"
                    + "       RS.SPECIFICSORTBATCHDEFINITION_ID,\n"
                    + "       RS.CHARGEDELIVERYFEE,\n"
                    + "       R.ACTIVE,\n"
                    + "       RS.ROUTELISTINSTRUCTIONS,\n"
                    + "       RS.DELIVERYPOINT_ID,\n"
                    + "       RS.CONTACTPERSON_ID,\n"
                    + "       RS.SOILTICKETS\n"
                    + "  from ROUTE R left outer join  EMPLOYEE E on  E.EMPLOYEE_ID = R.DRIVER_ID \n"
                    + "  left outer join  TRUCK T on T.TRUCK_ID = R.TRUCK_ID, ROUTESTOP RS\n" + " where  RS.ROUTESTOP_ID = ?\n"
                    + "   and R.ROUTE_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setLong(idx++, routeStopId);
            stmt.setLong(idx++, routeId);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            RouteStop routeStop;

            idx = 1;
            Route route = new Route(rs.getLong(idx++));
            route.setPlant(new Plant(rs.getLong(idx++)));
            route.setDrivingDay(new Day(rs.getLong(idx++)));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            // The depot is read without a null test, so no depot reads as a Depot with ID 0.
            route.setDepot(new Depot(rs.getLong(idx++)));
            route.setSystemUserID(rs.getLong(idx++));
            route.setCodeOnLabel(rs.getString(idx++));
            route.setTimestamp(rs.getTimestamp(idx++));

            long id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                route.setDriver(new Employee(id));
                route.getDriver().setEmployeeNumber(rs.getLong(idx++));
            } else {
                idx++;
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                route.setTruck(new Truck(id));
                route.getTruck().setCode(rs.getString(idx++));
            }else{
                idx++;
            }
            route.setStartTime(rs.getTime(idx++));
            route.setEndTime(rs.getTime(idx++));
            long packingDayID = rs.getLong(idx++);
            if (packingDayID > 0) {
                route.setPackingDay(new Day(packingDayID));
            }
            route.setPackingDeadLine(rs.getTime(idx++));
            route.setLoadingDock(rs.getString(idx++));
            routeStop = new RouteStop(rs.getLong(idx++));
            routeStop.setStopID(rs.getLong(idx++));
            routeStop.setStopNumber(rs.getInt(idx++));
            routeStop.setActiveDate(rs.getDate(idx++));
            routeStop.setInactiveDate(rs.getDate(idx++));

            long idSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));
            }

            long idSpecificSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));
            }
            routeStop.setDeliveryFee(rs.getInt(idx++));
            route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
            routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(id));
            }
            routeStop.setSoilTickets(rs.getInt(idx++));
            // The route built from the same row is attached to the stop before it is returned.
            routeStop.setRoute(route);

            return routeStop;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }

    }
}
