package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    private IPDRouteStop pdRouteStop;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDPackingNote pdPackingNote;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDDeliveryScan pdDeliveryScan;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    @Override
    public void createStopsForRouteControl(RouteControl rc) throws ServerArchipelException {
        try {
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(rc.getRoute().getID());
            DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
            int intPICKUPSTREVENATTEMPSTOP = systemSettingsAndModulesMgr.getIntSettingValue(
                    "PICKUPSTREVENATTEMPSTOP");
            boolean hasScrutiny = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
            ArrayList<Stop> stops = new ArrayList<>();
            // This caches the visit result per customer, so a customer with several route stops is
            // only looked up once per call. A failed lookup is not cached and is tried again for
            // the next route stop.
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<>();
            // This map is passed to the packing note check so that its results can be reused
            // across route stops of the same customer.
            HashMap<String, Boolean> customersHavePackingNotes = new HashMap<>();
            // A null result from the route stop lookup creates nothing and leaves all notes and
            // scans unchanged.
            if (routestops != null) {
                Iterator<RouteStop> it = routestops.iterator();
                RouteStop rs = null;
                while (it.hasNext()) {
                    rs = it.next();
                    boolean isCustomerVisited = false;
                    boolean isCustomerActive = rs.getCustomer().isActive();
                    // This is true when the driving date is on or before the customer's inactive
                    // date. Those stops get status 0, later ones get status 4.
                    boolean isCustomerActiveForDrivingDate = ABSDateUtils.compareSQLDates(rc.getDrivingDate(),
                            rs.getCustomer().getDateInactive()) <= 0;
                    long customerID = rs.getCustomer().getID();
                    if (isCustomerActive) {
                        if (listCustomersVisited.containsKey(customerID)) {
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        } else {
                            try {
                                isCustomerVisited = dsProcedures.isCustomerVisited(rc.getDrivingDate(), customerID, true);
                                listCustomersVisited.put(customerID, isCustomerVisited);
                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }
                    // isCustomerVisited stays false if the visit lookup threw an exception. In
                    // that case the customer is treated as not visited and may fall into the
                    // yearly-stop branch.
                    if (isCustomerActive && isCustomerVisited) {
                        // A route stop takes part when its active date is on or before the driving
                        // date, and the driving date is strictly before its inactive date. The
                        // driving date must also be in its delivery scheme. Stop type 4 also needs
                        // packing notes for the customer, route and date.
                        if (ABSDateUtils.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0 &&
                                ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0 &&
                                dsProcedures.isDateInDelSchemeList(rc.getDrivingDate(), pdRouteStop.getDeliverySchemePerStop(
                                rs.getID())) && (rs.getStopType() != 4 ||
                                arePackingNotesForCustomerRouteDate(customerID, rc.getRoute().getID(), rc.getDrivingDate(),
                                customersHavePackingNotes, rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : 0))) {
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                            stop.setDeliveryFee(rs.getDeliveryFee());
                            //routeListInstructions
                            if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0 &&
                                    ABSDateUtils.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                                stop.setRouteListInstructions(rs.getRoutListInstructions());
                            }
                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            
                            // With SCRUTINY each stop is inserted at once, because the packing
                            // note and client delivery note updates need the new stop ID. A
                            // missing delivery point is passed as -1 here, while the stop type 4
                            // check above passes 0.
                            if (hasScrutiny) { //SCRUTINY -> create one by one
                                stop.setID(create(stop));
                                pdPackingNote.updatePackingNotesForCustomerRouteDate(customerID, rs.getRoute().getID(),
                                        rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),
                                        rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                                pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(customerID, rs.getRoute().getID(),
                                        rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),
                                        rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            } else { 
                                // Only stops flagged with contact get their packing notes, client
                                // delivery notes and delivery scans updated after the batch
                                // insert. Stops from the yearly-stop branch below never set this
                                // flag.
                                stop.setHasContact(true);//not processed updating of delivery scan & packing notes in case of scrutiny
                                stops.add(stop);
                            }
                        }
                    } else if ((intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3) &&
                            (!isCustomerActive || !isCustomerVisited)) { //not active customer or not visited customer
                        if (pdStraightEvenReturn.existsRecordsInYearlyStop(customerID, rc.getDrivingDate(), rs.getDeliveryPoint())) {
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            stop.setDeliveryFee(rs.getDeliveryFee());
                            
                            if (hasScrutiny) { //SCRUTINY
                                stop.setID(create(stop));
                            } else {
                                stops.add(stop);
                            }
                        }
                    }
                }
                
                // Without SCRUTINY, stops are collected during the loop and written in one batch
                // here. With SCRUTINY, each stop was already created inside the loop and its notes
                // updated there, so nothing is left to do.
                if (!hasScrutiny) {
                    batchInsertStops(stops);
                    
                    //only stops with contact get their packing notes and client delivery notes updated
                    stops.removeIf( p -> !p.isHasContact());
                    
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(stops);
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(stops);
                    
                    // The route control is written to delivery scans only when
                    // ROUTECONTROLCREATION is 1, and only for stops with contact.
                    boolean toUpdateRouteControlOnDeliveryScan = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECONTROLCREATION") == 1;
                    if (toUpdateRouteControlOnDeliveryScan) {
                        pdDeliveryScan.updateRouteControlOnlyForStops(stops);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public boolean existsActiveStop(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                    + "S.ROUTESTOP_ID = ? and RC.DRIVINGDATE >= ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            // count(*) always returns a row, so this branch is only a guard.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return (rs.getInt(1) != 0);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when the handler does not rethrow.
        return false;
    }

    @Override
    public Stop getMoveOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            loadInfo(stop);
            return stop;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<Stop> getAllMoveInStops(long customerID, java.sql.Date drivingDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> result = new ArrayList<Stop>();
        try {
            String sqlStatement = "select S.STOP_ID from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                    + "S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? and S.STATUS = 3";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, drivingDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                loadInfo(stop);
                result.add(stop);
            }
            

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The route control is left unchanged when its ID has no row.
     */
    public void getRouteControlInfo(RouteControl rc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE from ROUTECONTROL A, ROUTE B where A.ROUTECONTROL_ID = ? and A.ROUTE_ID = B.ROUTE_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc.setRoute(new Route(rs.getLong(1)));
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.getRoute().setDescription(rs.getString(3));
                rc.setDrivingDate(rs.getDate(4));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    
    @Override
    public ArrayList<Stop> getCollectionToAutoOrder(long routeControlID, boolean orderByStopNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        try {
            String sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, "
                    + "A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS,"
                    + "A.SYSTEMUSER_ID, A.TIMESTAMP,"
                    + "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, C.CUSTOMERNUMBER, NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), DP.DESCRIPTION FROM STOP A "
                    + "  left outer join "
                    + "    ( ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ) "
                    + "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + ", CUSTOMER C "
                    + "WHERE A.ROUTECONTROL_ID = ? "
                    + "AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
            if (orderByStopNumber) {
                sqlStatement += " ORDER BY A.STOPNUMBER ";
            } else {
                sqlStatement += " ORDER BY C.CUSTOMERNUMBER ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, not a row count, so here it sizes the list's
            // starting capacity and nothing more.
            al = new ArrayList<Stop>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is read into id just above, so index has to start at 2 here. Every read
                // after this moves it on by exactly one, in the order of the SELECT list.
                int index = 1; index++;
                Stop stop = new Stop(id);
                long id1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteControl(null);
                } else {
                    stop.setRouteControl(new RouteControl(id1));
                }
                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id2));
                }
                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setCustomer(null);
                } else {
                    stop.setCustomer(new Customer(id3));
                }
                stop.setStopNumber(rs.getInt(index++));
                stop.setArrivalTime(rs.getTime(index++));
                stop.setDepartureTime(rs.getTime(index++));
                stop.setTravelMinutes(rs.getInt(index++));
                stop.setVisitMinutes(rs.getInt(index++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
                stop.setSystemUserID(rs.getLong(index++));
                stop.setTimestamp(rs.getTimestamp(index++));
                long id4 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setMoveToStop(null);
                } else {
                    stop.setMoveToStop(new Stop(id4));
                }
                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                // getCustomer() is only non-null when CUSTOMER_LINK_ID was not null. The inner
                // join on CUSTOMER requires that column to match, so every row has it.
                stop.getCustomer().setNumber(rs.getLong(index++));
                // This reads NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), so the route stop's
                // delivery point wins over the one stored on the stop. The same value is copied
                // onto the route stop so that the two agree.
                long id5 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(null);
                    }                    
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(id5));
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id5));
                    }
                }
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID)
            throws ServerArchipelException {
        return getStopsPerRouteStop(routeStopID, routeControlID, customerID, -1);
    }

    @Override
    public ArrayList getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID,
            long deliveryPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<>();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? "
                    + "and CUSTOMER_LINK_ID = ? ";
            // A route stop ID of 0 or less matches stops whose ROUTESTOP_ID is null or 0.
            if (routeStopID > 0) {
                sqlStatement += "and ROUTESTOP_ID = ? ";
            } else {
                sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0 ";
            }
            if (deliveryPointID > 0) {
                // This also matches stops with no delivery point, so a stop without one fits any
                // requested point.
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Binding order must follow the order in which the conditions were appended above.
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (routeStopID > 0) {
                stmt.setLong(index++, routeStopID);
            }
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate) throws ServerArchipelException {
        // This defaults to checkRouteStop true. Note that true keeps only stops with no route
        // stop.
        return getStopForCustomerForDate(customerID, drivingDate, true);
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop)
            throws ServerArchipelException {
        return getStopForCustomerForDate(customerID, drivingDate, checkRouteStop, -1, -1);
    }

    @Override
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop,
            long deliveryPointID, long processBuID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long processPlantID = -1;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.STOPNUMBER, STOP.SERVICES, "
                    + "STOP.STATUS, STOP.ROUTESTOP_ID, ROUTESTOP.SOILTICKETS, STOP.ROUTECONTROL_ID, "
                    + "ROUTECONTROL.POCKETPCSTATUS, ROUTECONTROL.INVOICESGENERATED, ROUTE.ROUTE_ID, "
                    + "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.PACKINGDEADLINE "
                    + "from STOP left outer join ROUTESTOP on ROUTESTOP.ROUTESTOP_ID = STOP.ROUTESTOP_ID, "
                    + "ROUTECONTROL, ROUTE where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and "
                    + "ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID and ROUTECONTROL.DRIVINGDATE = ? and STOP.CUSTOMER_LINK_ID = ? "
                    + (checkRouteStop ? "and nvl(STOP.ROUTESTOP_ID, 0) = 0 " : "") + "and ((STOP.STATUS = 0) or (STOP.STATUS = 3))";

            if (deliveryPointID > 0) {
                sqlStatement += " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
            }
            if (processBuID > 0) {
                // The plant filter applies only when the business unit maps to a plant ID above 0.
                processPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processBuID);
            }
            if (processPlantID > 0) {
                sqlStatement += " and route.plant_id = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;//columnIndex
            stmt.setDate(idx++, drivingDate);
            stmt.setLong(idx++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(idx++, deliveryPointID);
            }
            if (processPlantID > 0) {
                stmt.setLong(idx++, processPlantID);
            }
            rs = stmt.executeQuery();
            // Only the first matching row is returned, and the query has no order.
            if (!rs.next()) {
                return null;
            }
            idx = 1;//STOP.STOP_ID
            Stop stop = new Stop(rs.getLong(idx++));
            stop.setStopNumber(rs.getInt(idx++));		//STOP.STOPNUMBER
            stop.setServices(rs.getInt(idx++));	//STOP.SERVICES
            stop.setStatus(rs.getInt(idx++));		//STOP.STATUS
            //ROUTESTOP
            long rtsId = rs.getLong(idx++);	//STOP.ROUTESTOP_ID
            RouteStop rts;
            // A null ROUTESTOP_ID becomes a RouteStop with ID -1, so callers never get a null
            // route stop here.
            if (rs.wasNull()) {
                rts = new RouteStop(-1);
            } else {
                rts = new RouteStop(rtsId);
            }
            rts.setSoilTickets(rs.getInt(idx++));//ROUTESTOP.SOILTICKETS
            stop.setRouteStop(rts);
            //ROUTECONTROL
            stop.setRouteControl(new RouteControl(rs.getLong(idx++)));	//STOP.ROUTECONTROL_ID
            stop.getRouteControl().setPocketPCStatus(rs.getInt(idx++)); //ROUTECONTROL.POCKETPCSTATUS
            stop.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++)); //ROUTECONTROL.INVOICESGENERATED
            //ROUTECONTROL.ROUTE
            Route route = new Route(rs.getLong(idx++));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            route.setPackingDeadLine(rs.getTime(idx++));
            stop.getRouteControl().setRoute(route);

            return stop;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
