package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for Stop entity
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Finds the active stop (status not 1 or 2) of a customer on a route for one driving date, or
     * null when there is none.
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, java.sql.Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        try {

            String sqlStatement = "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services"
                    + "             from STOP S,"
                    + "             routeControl RC,"
                    + "             Route R"
                    + "            where S.Customer_Link_Id = ?"
                    + "            and R.route_id=RC.route_ID"
                    + "              and R.ROUTE_ID = ?"
                    + "              and S.ROUTECONTROL_ID = RC.Routecontrol_ID"
                    + "              and rc.drivingdate = ?"
                    + "              and S.STATUS <> 1"
                    + "             and S.STATUS <> 2";
            // With a delivery point given, stops with no delivery point also match. The fourth
            // parameter exists only in that case, so the SQL clause and its setLong must stay
            // together.
            if (deliveryPointID > 0) {
                sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
            }
            sqlStatement += " order by S.STOPNUMBER asc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeID);
            stmt.setDate(3, drivingDate);
            if (deliveryPointID > 0) {
                stmt.setLong(4, deliveryPointID);
            }

            rs = stmt.executeQuery();
            // Only the first row is read, which is the lowest stop number because of the order by.
            // With no rows the method returns null.
            if (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.setServices(rs.getInt(4));
            }

            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds consignment-note stops for one route on one date. Only customers with a consignment
     * note level above 0 are included, and only if they have activities in the current business
     * unit or it is their default one.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, java.sql.Date deldate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n"
                    + "       c.consignmentnotetoemail, dp.deliverypoint_id\n"
                    + "  from routecontrol rc, stop s\n"
                    + "  left outer join deliverypoint dp\n"
                    + "    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n"
                    + " where rc.route_id = ?\n"
                    + "   and rc.drivingdate = ?\n"
                    + "   and rc.routecontrol_id = s.routecontrol_id\n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   and s.customer_link_id = c.customer_id\n"
                    + "   and c.consignmentnotelevel > ?\n"
                    + "   and (exists (select 1\n"
                    + "                  from customeractivities ca\n"
                    + "                 where ca.customer_id = c.customer_id\n"
                    + "                   and ca.processbusinessunit_id = ?) or\n"
                    + "        c.defaultbusinessunit_id = ?)\n"
                    + " order by s.stopnumber\n";

            stmt = con.prepareStatement(sqlStatement);
            // The parameter order follows the placeholders in the SQL. Adding or moving a
            // condition means moving the matching set call too.
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setDate(index++, deldate);
            // stop statuses 1 and 2 are excluded
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list. It does not limit the number of
            // rows.
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                // Only an exact "Y" turns on e-mailing; null or any other value means false.
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                // The delivery point column comes from an outer join, so it is null when the stop
                // has none. wasNull tells that apart from a real ID, and only then are a delivery
                // point and an empty RouteStop attached.
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }

                allStops.add(stop);
            }

            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On any error the failure goes to the handler and null is returned instead of a list,
            // so callers must check for null.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same as the single-route version, but covers every route whose route number lies between
     * fromRoute and toRoute, inclusive at both ends. Rows are ordered by route number, then stop
     * number, then customer number.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int fromRoute, int toRoute, java.sql.Date deldate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n"
                    + "       c.consignmentnotetoemail, dp.deliverypoint_id\n"
                    + "  from routecontrol rc, stop s\n"
                    + "  left outer join deliverypoint dp\n"
                    + "    on s.deliverypoint_id = dp.deliverypoint_id , customer c, route r \n"
                    + " where rc.drivingdate = ?\n"
                    + "   and rc.routecontrol_id = s.routecontrol_id\n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   and s.customer_link_id = c.customer_id\n"
                    + "   and c.consignmentnotelevel > ?\n"
                    + "   and (exists (select 1\n"
                    + "                  from customeractivities ca\n"
                    + "                 where ca.customer_id = c.customer_id\n"
                    + "                   and ca.processbusinessunit_id = ?) or\n"
                    + "        c.defaultbusinessunit_id = ?)\n"
                    + "   and r.route_id = rc.route_id"
                    + "   and r.routenumber between ? and ?"
                    + " order by r.routenumber, s.stopnumber, c.customernumber\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, deldate);
            // stop statuses 1 and 2 are excluded
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The route-number bounds are the last two placeholders, after the business-unit ones.
            stmt.setInt(index++, fromRoute);
            stmt.setInt(index++, toRoute);
            rs = stmt.executeQuery();
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }

                allStops.add(stop);
            }

            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void processScanBagTag(long bagTagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement = "update stop s\n"
                    + "   set s.sortingstatus      = ?,\n"
                    + "       s.soilcountstartdate =\n"
                    + "       (nvl(s.soilcountstartdate, ?)),\n"
                    + "       s.timestamp = ?,\n"
                    + "       s.systemuser_id = ?\n"
                    + " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 2);
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            // The bag tag ID is bound as the stop_id, so the value passed must be a stop ID.
            stmt.setLong(index++, bagTagID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            // Errors are passed to the handler and not rethrown, so a failed update or one that
            // matches no row gives the caller no sign.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public void quitScanBagTag(java.sql.Date pickUpDate, long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            // Sets unloading status 3 on every stop that has a bag tag scanned at this workstation
            // on the pickup date.
            String sqlStatement = "UPDATE STOP S"
                    + "    SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?"
                    + "  WHERE S.STOP_ID IN (SELECT BT.STOP_ID"
                    + "                        FROM BAGTAG BT"
                    + "                       WHERE BT.WORKSTATION_ID = ?"
                    + "                         AND BT.PICKUPDATE = ?)";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // TIMESTAMP is bound here as a date, not as a full timestamp.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    public boolean hasBagTag() {

        // Reports whether the bag tag module is enabled.
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
    }

    @Override
    public Stop getNextAvailableStopForCustomerForDate(long customerID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Matches stops with no route stop, or a route stop with no delivery point, or one for
            // the given delivery point. Stops on or after the driving date qualify. There is no
            // order by, so which matching stop comes first is up to the database.
            final String sqlStatement = "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate"
                    + "   from stop s, routecontrol rc"
                    + "  where s.routecontrol_id = rc.routecontrol_id"
                    + "    and s.customer_link_id = ?"
                    + "    and s.status <> ?"
                    + "    and s.status <> ?"
                    + "    and rc.drivingdate >= ?"
                    + "    and (nvl(s.routestop_id, 0) = 0 or"
                    + "        (select nvl(rs.deliverypoint_id, 0)"
                    + "            from routestop rs"
                    + "           where rs.routestop_id = s.routestop_id) = 0 or"
                    + "        (select nvl(rs.deliverypoint_id, 0)"
                    + "            from routestop rs"
                    + "           where rs.routestop_id = s.routestop_id) = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                // no stop found: an empty stop with ID 0
                return new Stop(0);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows the chain of moved stops back to the stop the given one was originally moved out of.
     */
    @Override
    public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The constant 1 and the original driving date are selected but not read. Only the
            // stop_id in column 2 is used.
            final String sqlStatement = " select rc.originaldrivingdate, st.stop_id, 1 \n"
                    + "  from stop st, routecontrol rc \n"
                    + " where rc.routecontrol_id = st.routecontrol_id \n"
                    + "   and st.status = 2 \n"
                    + "   and st.movedtostop_id = ? \n"
                    + " ";

            stmt = con.prepareStatement(sqlStatement);

            int movedStop = 1;
            long nextStopID = 0;
            long actualizedStopID = stopID;

            // Walks back one hop per query: if stop 30 was moved into 40 and 40 into 50, calling
            // with 50 finds 40, then 30, and returns 30. A stop that was never moved in returns
            // its own ID.
            while (movedStop == 1) {
                // Reset before each query so the loop ends on the first stop that no status-2 stop
                // points to via movedtostop_id. A cycle of moved stops in the data would never end
                // this loop.
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    nextStopID = rs.getLong(2);
                    actualizedStopID = nextStopID;
                    movedStop = 1;
                }
                DbUtils.close(rs);
                rs = null;
            }
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // -1 is returned on any failure, so callers can tell it apart from a real stop ID.
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows the chain of moved stops forward to the last stop the given one was moved into.
     */
    @Override
    public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            final String sqlStatement = " select st.movedtostop_id \n"
                    + "   from stop st, routecontrol rc \n"
                    + "  where rc.routecontrol_id = st.routecontrol_id \n"
                    + "    and st.stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int movedStop = 1;
            long nextStopID = 0;
            long actualizedStopID = stopID;

            // Each pass runs the same prepared statement with a new ID. The result set is closed
            // inside the loop so only one is open at a time. A cycle in movedtostop_id would loop
            // forever.
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    nextStopID = rs.getLong(1);
                    // A null or 0 movedtostop_id reads as 0 and ends the chain, so the last stop
                    // with no onward move is returned. With 30 moved to 40 and 40 moved to 50,
                    // calling with 30 returns 50.
                    if (nextStopID > 0) {
                        actualizedStopID = nextStopID;
                        movedStop = 1;
                    }
                } else {
                    // An ID with no matching stop also ends the walk, so an unknown ID is returned
                    // unchanged.
                    movedStop = 0;
                }
                DbUtils.close(rs);
                rs = null;
            }
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;

        try {

            final String sqlStatement = " select st.stopnumber, rc.drivingdate, r.routenumber \n"
                    + "   from route r, routecontrol rc, stop st \n"
                    + "  where st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and r.route_id = rc.route_id \n"
                    + "    and st.stop_id = ? \n"
                    + " ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The text is the stop number, the driving date and the route number, separated by
                // six spaces each. With no stop found it is null.
                result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
            }

            return result;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopsForMoveStopLogging(Date startDate, long customerNumber, String deliveryPointCode,
            int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();

        try {

            final String sqlStatement = " select st.stop_id \n"
                    + "   from routecontrol rc, route r, stop st \n"
                    + "  where rc.route_id = r.route_id \n"
                    + "    and rc.routecontrol_id = st.routecontrol_id \n"
                    + "    and rc.drivingdate " + (isMovedInOrOut ? " = " : ">") + " ? \n"
                    + "    and st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and st.status = ? \n"
                    + "    and st.customer_link_id = \n"
                    + "        (select c.customer_id from customer c where c.customernumber = ?) \n"
                    + "    and st.deliverypoint_id = \n"
                    + "        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, startDate);
            stmt.setInt(2, stopStatus);
            stmt.setLong(3, customerNumber);
            stmt.setString(4, deliveryPointCode);
            stmt.setLong(5, customerNumber);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }

            return result;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(Date deliveryDate,
            long customerID, long delpID, boolean active) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        ArrayList result = new ArrayList();

        try {

            String sqlStatement = " select st.stopnumber, rc.route_id \n"
                    + "   from stop st, routecontrol rc, routestop rs \n"
                    + "  where st.routestop_id = rs.routestop_id \n"
                    + "    and st.routecontrol_id = rc.routecontrol_id \n"
                    + "    and rc.drivingdate = ? \n"
                    + "    and rs.deliverypoint_id = ?\n"
                    + "    and rs.customer_id = ? \n"
                    + " ";
            // When active, the route stop must be valid today: active from on or before today and
            // inactive only after today. The same current date fills both placeholders.
            if (active) {
                sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, deliveryDate);
            stmt.setLong(2, delpID);
            stmt.setLong(3, customerID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }

            rs = stmt.executeQuery();
            int stopnumber = -1;
            long routeid = -1;
            // The result holds at most one pair: index 0 is the stop number (Integer) and index 1
            // is the route ID (Long). It stays empty when nothing matches or on error, since
            // errors are handled and the list is still returned.
            if (rs.next()) {
                stopnumber = rs.getInt(1);
                result.add(stopnumber);
                routeid = rs.getLong(2);
                result.add(routeid);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean isStopMovedOutForDrivingDate(long routeStopID, int stopNumber, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            final String sqlStatement = " select 1 \n"
                    + "  from stop st, routecontrol rc \n"
                    + " where st.routestop_id = ? \n"
                    + "   and st.stopnumber = ? \n"
                    + "   and st.routecontrol_id = rc.routecontrol_id \n"
                    + "   and rc.drivingdate = ? \n"
                    + "   and st.status = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);
            stmt.setInt(2, stopNumber);
            stmt.setDate(3, drivingDate);
            // Status 2 is the moved-out status, matching the status used in the moved-stop chain
            // lookups.
            stmt.setInt(4, 2);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Errors report false, the same as "not moved out".
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
