package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.Route;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute
{
	private IPDCustomer pdCustomer;
	private IPDRouteStop pdRouteStop;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDDeliverySchemesPerStop pdDeliverySchemePerStop;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDRouteExtraInfo pdRouteExtraInfo;
	private IPDDialogFlexFields pdDialogFlexFields;
	private IPDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public PDRoute()
	{
		// Column list and placeholders must stay in the same count and order; this insert has 43
		// columns and 43 placeholders.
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
		
		// Built after the statement strings are set in this constructor.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@Override
	public void store( PreparedStatement stmt, Route route, long sysUserID ) throws Exception
	{
		// Binds follow the column order of STORE exactly, one idx per placeholder; reordering a
		// line shifts every later value into the wrong column.
		int idx = 1;
		
		stmt.setLong( idx++, route.getPlant().getID());
		stmt.setLong( idx++, route.getDrivingDay().getID() );
		stmt.setInt( idx++, route.getRouteNumber());
		stmt.setString( idx++, route.getRouteCode());
		stmt.setString( idx++, route.getDescription());

		// Optional references (depot, driver, truck, packing day, sort batch definition, route
		// manager) are written as NULL when absent, keeping every later index in place.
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
		// The acting user and the current time are written on every store, whatever the route
		// object holds.
		stmt.setLong( idx++, sysUserID );
		stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis()));
		stmt.setInt( idx++, route.getPutUpReportPerCustomer());
		// Flags are stored as the strings "Y" or "N", not as booleans.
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
		// Delivery scheme, plant, driving day and district plant are read without a null check, so
		// a route must always have them set.
		stmt.setLong( idx++, route.getDeliveryScheme().getID());
		stmt.setString( idx++, route.isPrintPickListRSC() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintMoutingOrders() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintDismountingOrders() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintSalesNotes() ? "Y" : "N");
		stmt.setString( idx++, route.isPrintTransportLabels() ? "Y" : "N");
		stmt.setLong( idx++, route.getDistrictPlant().getID());
		
		if( route.getRouteManager() != null )
			stmt.setLong( idx++, route.getRouteManager().getID() );
		else
			stmt.setNull( idx++, Types.NUMERIC );
		
		stmt.setString( idx++, route.getColor() );
		stmt.setInt( idx++, route.getTextColor() );
		stmt.setInt( idx++, route.getRouteHandling() );
		stmt.setInt( idx++, route.getDaysBeforeToGenerateGarmDelN() );
		
		// The WHERE key takes the last placeholder, after the 42 SET columns, so idx here is 43;
		// adding a column to STORE means adding its bind before this line.
		stmt.setLong( idx, route.getID() );

		int rows = stmt.executeUpdate();
		// Zero rows means no ROUTE row has this route_id, so the update is reported as no data
		// found instead of passing silently.
		if( rows == 0 )
			throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
	}
	
	@Override
	protected void actionsAfterCreatePO( Route route ) throws ServerArchipelException
	{
		// Under UNFCUSTOM, or ROUTEASSISTANT with active settlement, the extra-info branch runs
		// even when getRouteExtraInfo() is null, so those setups rely on the route carrying extra
		// info before creation.
		if( ( systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS) && route.getRouteExtraInfo() != null )
		|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) && systemSettingsAndModulesMgr.isSettlementActive(getSession()) ) 
		|| ( systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) ) )
		{
			// The extra-info record shares the route's ID, so it can only be created after the
			// route row exists and has its ID.
			route.getRouteExtraInfo().setID( route.getID() );
			genericCreate( route.getRouteExtraInfo() );
		}

		// Flex fields are stored under the "Route" dialog key after the route row exists, whatever
		// modules are present.
		dialogFlexFieldPDHelper.storeFlexFields( route, "Route" );
	}
	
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
				
				// A route saved before the module was enabled may have no extra-info row yet, so
				// it is created here rather than updated.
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
		return getCollection( sc );
	}
}
