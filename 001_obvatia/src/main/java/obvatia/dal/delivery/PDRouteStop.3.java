package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop
{

    private IPDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;

    @Override
    protected void actionsAfterCreate(RouteStop po) throws ServerArchipelException {
        RouteStop rs = (RouteStop) po;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        RouteControl rc = null;

        try {

        	DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            // now create the STOPs for all affected RouteControls
            stmt = con.prepareStatement("select rc.routecontrol_id, rc.drivingdate \n" +
                                        "  from routecontrol rc\n" +
                                        " where rc.route_id = ?\n" +
                                        "   and rc.packingstatus < 3\n" +
                                        "   and rc.drivingdate >= ?");

            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, rs.getActiveDate());

            ArrayList routeControls = new ArrayList();

            rst = stmt.executeQuery();

            // Stops are only added to route controls on which the customer is visited
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));

                // The third argument is passed as true in this method and in addRouteStops alike.
                if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }

            }

            addStops(rs, routeControls);

        } catch (Exception ex) {
            // Errors while collecting or adding stops are only logged, so the visits, open hours
            // and flex fields below are still written.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
        
        //load and create all VISITS for days CustomerDeliveryScheme
	    	createDeliverySchemesPerStop(rs);

        // store the open hours for the delivery point
        if (rs.getDPOpenHours() != null) {
        	ArrayList hours = new ArrayList();
        	hours.add(rs.getDPOpenHours());

        	try {
        		// Open hours are stored only when a delivery point exists, keyed by its ID.
        		if(rs.getDeliveryPoint()!=null)
        			genericStoreAll(rs.getDeliveryPoint().getID(), hours);
        	} catch (RecordChangedException rec) {
        		ExceptionHandlerServer.handleWithLogOnly(rec, "");
        	}
        }
        
        //persist all flex fields
        this.dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    @Override
    public RouteStop getMovedRouteStopForInscan(long customerID, Date date) throws ServerArchipelException{
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = null;

        try {

            // Get the RouteStop of the customer activated on the given date, with its route
            // and return route
            stmt = con.prepareStatement("select RS.ROUTESTOP_ID,\n"+
            							"       R.ROUTE_ID,\n"+
            							"       R.ROUTENUMBER,\n"+
										"       R.DESCRIPTION,\n"+
										"       R.DRIVINGDAY_ID,\n"+
										"       RETR.ROUTE_ID,\n"+
										"       RETR.ROUTENUMBER,\n"+
										"       RETR.DESCRIPTION,\n"+
										"       RETR.DRIVINGDAY_ID,    \n"+
										"       RS.STOPTYPE\n"+
										"  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n"+
										" where RS.CUSTOMER_ID = ? \n"+
										"   and RS.ROUTE_ID = R.ROUTE_ID\n" +
										"   and R.ROUTE_ID = RETR.ROUTE_ID\n" +
										"   and trunc(RS.Dateactive) = ? ");

            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            
            int index = 1;
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	routeStop = new RouteStop(rs.getLong(index++));
            	routeStop.setRoute(new Route(rs.getLong(index++)));
            	routeStop.getRoute().setRouteNumber(rs.getInt(index++));
            	routeStop.getRoute().setDescription(rs.getString(index++));
            	routeStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
            	routeStop.setReturnRoute(new Route(rs.getLong(index++)));
            	routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
            	routeStop.getReturnRoute().setDescription(rs.getString(index++));
            	routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
            	routeStop.setStopType(rs.getInt(index++));
            	
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            // A failed query is logged and yields null, which is indistinguishable from no
            // RouteStop activated on that date.
            return null;
        } finally {
        	DbUtils.close(stmt);
        	DbUtils.close(rs);
        }
        return routeStop;
    }

    /**
     * Adds Stops to RoutControls when RouteStops are changed
     * @param rs the RotStop
     * @param previousDate the Date the route was active before it was changed
     * @param actualDate the actual Date
     * @throws ServerArchipelException
     */
    @Override
    public void addRouteStops(RouteStop rs,Date previousDate,Date actualDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        RouteControl rc = null;

        try {

        	// a failed lookup is only logged
        	DeliverySchemeProcedures deliverySchemeProcedures = null;
        	try {
        		deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        	}


            // Only route controls with packingstatus below 3 get new stops. The window is
            // half-open: a driving date equal to previousDate is included, one equal to actualDate
            // is not, and trunc drops any time part before comparing.
            stmt = con.prepareStatement("select rc.routecontrol_id, rc.drivingdate\n" +
                                        "  from routecontrol rc\n" +
                                        " where rc.route_id = ?\n" +
                                        "   and rc.packingstatus < 3\n" +
                                        "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?");

            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);

            ArrayList routeControls = new ArrayList();

            rst = stmt.executeQuery();

            // Stops are only added to route controls on which the customer is visited
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));

                // deliverySchemeProcedures stays null when the bean lookup failed above; the
                // NullPointerException raised here is caught by the outer handler, so no stops are
                // added and the call returns normally.
                if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }

            }

            addStops(rs, routeControls);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
    }

    /** Gets all Stops that should be cancelled because the RouteStop was changed or deleted
     * @param rs the RouteStop which was changed
     * @return A list of the Stops describing all the Stops that have to be cancelled
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getStopsToBeCancelled(RouteStop rs) throws ServerArchipelException{
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        ArrayList stops = new ArrayList();

        String sqlStatement = null;
        try {

            sqlStatement = "select s.stop_id\n" +
            "  from stop s, routecontrol rc\n" +
            " where s.routecontrol_id = rc.routecontrol_id\n" +
            "   and s.routestop_id = ?\n" +
            "   and rc.route_id = ?\n" +
            "   and rc.packingstatus < 3";
            // An active date selects stops on driving dates before it; without one, the inactive
            // date is used and stops on or after it are selected. The parameter bound at index 3
            // follows the same branch.
            if (rs.getActiveDate() != null)
                sqlStatement += "   and rc.drivingdate < ?";
            else
                sqlStatement += "   and rc.drivingdate >= ?";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, rs.getID());
            stmt.setLong(2, rs.getRoute().getID());
            if (rs.getActiveDate() != null)
                stmt.setDate(3, rs.getActiveDate());
            else
                stmt.setDate(3, rs.getInactiveDate());

            stops = new ArrayList();

            rst = stmt.executeQuery();

            while (rst.next()) {
                stops.add(new Stop(rst.getLong(1)));
            }


            return stops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }

        // Reached only after an exception was logged; callers then get null rather than an empty
        // list.
        return null;
}

    /**
     * Each route control gets one Stop copied from the route stop's current values, with status 0
     * and no times, reason code or move target. The first exception is logged and ends the loop,
     * leaving stops already created in place.
     */
    private void addStops(RouteStop rs, ArrayList routeControls) {
        RouteControl rc = null;
        Stop stop = null;

        Iterator it = routeControls.iterator();

        try {
            while (it.hasNext()) {
                rc = (RouteControl) it.next();

                stop = new Stop();

                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(rs.getCustomer());
                stop.setStopNumber(rs.getStopNumber());
                stop.setArrivalTime(null);
                stop.setDepartureTime(null);
                stop.setTravelMinutes(rs.getTravelMinutes());
                stop.setVisitMinutes(rs.getServiceMinutes());
                stop.setRouteListInstructions(rs.getRoutListInstructions());
                stop.setSystemUserID(getSysUserID());
                stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                stop.setMoveToStop(null);
                stop.setStatus(0);
                stop.setDeliveryFee(rs.getDeliveryFee());
                stop.setReasonCode(null);
                stop.setContainerNumber(rs.getContainerNumber());
                stop.setSoilCountStartDate(null);
                stop.setInscanStartDate(null);
                stop.setDeliveryPoint(rs.getDeliveryPoint());
                stop.setContactPerson(rs.getContactPerson());
                stop.setStopType(rs.getStopType());
                stop.setDeliveryFee(rs.getDeliveryFee());

                this.genericCreate(stop);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

    }

    /** This Method checks if the stopnumber of the routeStop is used by another RouteStop of the same Route in the same period of time.
     * @param routeStop The RouteStop which is checked for the right stopnumber
     * @param dataActive The Dateactive which is set for the RouteStop
     * @param dateInactive The Dateinactive which is set for the RouteStop
     * @param checkCustomer If the Field <code>checkCustomer</code> is true the stpnumber is also checked to be used in the time-period by a stop for the same customer
     * @return If the Stopnumber is used by another RouteStop in the same time-period the value of the return-field is false, otherwise there is no other RouteStop found that has the same StpNumber
     * @throws ServerArchipelException
     */
    @Override
    public boolean isAllowedStopNumber(RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date today = new Date(System.currentTimeMillis());

        try {
            sqlStatement = " select 1\n" +
            " from routestop rs\n" +
            " where rs.stopnumber = ? and rs.route_id = ? "+
            (checkCustomer?" and rs.customer_id =  ? " : "")+



            " and rs.routestop_id  <> ? and rs.dateinactive > ? "+
            " and not ((rs.dateactive < ? and  rs.dateinactive <= ?) "+
            " or (rs.dateactive >= ? and  rs.dateinactive > ?))";

            stmt = con.prepareStatement(sqlStatement);


            // Placeholders are numbered in order, so the customer parameter shifts every later
            // index by one when checkCustomer is true; the bind order must match the order of the
            // clauses in the SQL text.
            int idx = 1;
            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer)
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getID());
            // today carries the current wall-clock time, so the comparison with dateinactive is
            // against the moment of the call, not midnight.
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);


            rs = stmt.executeQuery();

            if (!rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
        	DbUtils.close(stmt);
        	DbUtils.close(rs);
        }

        // Reached only after an exception was logged, so a failed check reports the stop number as
        // allowed.
        return true;
    }

    @Override
    protected void actionsAfterStore(RouteStop po) throws ServerArchipelException {

        RouteStop rs = (RouteStop) po;

        if (rs.getDPOpenHours() != null) {

            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    this.genericStoreInfo(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {

                    try {
                        this.genericCreate(rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle( e );
                    }

                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }

            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    this.genericCreate(rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }

            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                try {
                    this.genericRemoveChild(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }
            }

        }
        
        //persist all flex fields
        this.dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");

    }
    
    private void createDeliverySchemesPerStop (RouteStop rs) throws ServerArchipelException{
    		DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
    		// Loads the route so its driving day is available for matching below.
    		this.genericLoad(rs.getRoute());
    		
    		dsp.setRouteStop(rs);
    		dsp.setCustomer(rs.getCustomer().getID());
    		dsp.setDay(rs.getRoute().getDrivingDay());
    		
    		List custDelivSchemes = this.genericLoadAll(dsp.getCustomer(), CustomerDeliveryScheme.class);
    		Iterator it = custDelivSchemes.iterator();
    		while(it.hasNext()){
    			CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
    			// One DeliverySchemesPerStop record is created for every customer delivery scheme
    			// on the route's driving day; the same dsp object is reused, with only its scheme
    			// changed between creates.
    			if (cds.getDay().getID() == dsp.getDay().getID()){
    				dsp.setDeliveryscheme(cds);
    				this.genericCreate(dsp);
    			}
    		}
    }
    
    @Override
    protected long getParentID (PersistentObject po) {
     	RouteStop  routeStop = (RouteStop)po;
     	// Route stops are children of their route, so the route ID serves as parent key.
     	return routeStop.getRoute().getID();
    }


}
