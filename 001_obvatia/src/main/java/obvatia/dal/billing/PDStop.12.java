package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for stops: queries for stops by route control and customer, deletion of stops for a customer,
 * and the hooks that update the route control scrutiny status after stops are created, changed or removed.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getMovedInStopsPerRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
            throws ServerArchipelException {
        // The connection belongs to the current transaction and is not closed here; only the
        // result set and statement are.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber, routestop_id  "
                    + "from STOP where STOP.status = ? and ROUTECONTROL_ID = ? and "
                    + "CUSTOMER_LINK_ID = ? ";
            // With no positive delivery point ID the query is not limited by delivery point. With
            // one, stops whose delivery point is null or 0 are also returned.
            if (deliveryPointID > 0) {
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound by position, so this order must follow the placeholders, and
            // the delivery point is bound only when its clause was appended.
            int index = 1;
            stmt.setInt(index++, 3);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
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
    public ArrayList getNormalOrMovedInStopsPerRouteControl(final long routeControlID, final long customerID, final long deliveryPointID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        ArrayList al = new ArrayList();
        try {
            final String sqlStatement = "SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID  "
                    + "FROM STOP WHERE (STATUS = ? OR STATUS = ?) AND ROUTECONTROL_ID = ? AND "
                    + "CUSTOMER_LINK_ID = ? "
                    + (deliveryPointID > 0 ? "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))"
                            : "") + " ORDER BY STATUS DESC ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));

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
    public boolean existsMovedStopsForRouteControl(final long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean retval = false;
        try {

            String sqlStatement = "select STOP_ID from STOP "
                    + "where STATUS in (3,2) and ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            // Only the existence of one matching row is tested. True means the route control has
            // at least one stop with status 2 or 3.
            if (rs.next()) {
                retval = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return retval;

    }

    @Override
    public ArrayList<Stop> getInactiveStopsForInactiveCustomers(final RouteControl routeControl,
            final long processingBusinessUnitID, final boolean filterOnInternalBu)
            throws ServerArchipelException {

        Connection connection = Transaction.getConnection();
        PreparedStatement statement = null;
        ResultSet rset = null;
        ArrayList<Stop> al = new ArrayList<Stop>();
        // optional filter on the internal processing business unit of the current session
        String selectInternalBusinessUnit = filterOnInternalBu ? " and CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?\n" : "";


        try {
            String sqlStatement = "select STOP.STOP_ID,\n"
                    + "       STOP.DELIVERYPOINT_ID,\n"
                    + "       STOP.CUSTOMER_LINK_ID\n"
                    + "  from STOP, CUSTOMER C\n"
                    + " where STOP.ROUTECONTROL_ID = ?\n"
                    + "   and ((C.DATEINACTIVE <= ?) or\n"
                    + "       (C.DATEACTIVE > ?) or (C.ACTIVE = 'N'))\n"
                    + "   and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
                    + "   and exists\n"
                    + " (select CUSTOMERACTIVITIES.CUSTOMER_ID\n"
                    + "          from CUSTOMERACTIVITIES\n"
                    + "         where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID\n"
                    + "           and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " + selectInternalBusinessUnit
                    + ")\n"
                    + "   and STOP.STATUS = ?\n"
                    + "   and exists\n"
                    + " (select 1\n"
                    + "          from STRAIGHTEVENRETURN SR,\n"
                    + "               STATUS             ST,\n"
                    + "               DISTRIBUTIONPOINT  DP,\n"
                    + "               DEPARTMENT         DT\n"
                    + "         where SR.STATUS_ID = ST.STATUS_ID\n"
                    + "           and ST.CODE = ?\n"
                    + "           and SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                    + "           and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                    + "           and DT.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "           and NVL(SR.STOP_ID, 0) = 0\n"
                    + "           and SR.PICKUPDATE <= ?)";

            statement = connection.prepareStatement(sqlStatement);
            // This order must match the placeholders. The driving date is bound three times, once
            // each for the inactive date, the active date and the pickup date.
            int index = 1;
            statement.setLong(index++, routeControl.getID());
            statement.setDate(index++, routeControl.getDrivingDate());
            statement.setDate(index++, routeControl.getDrivingDate());
            statement.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                // This value is bound only when the extra clause was added to the subquery, so the
                // later indexes shift by one.
                statement.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            statement.setInt(index++, 4);
            statement.setString(index++, "10");
            statement.setDate(index++, routeControl.getDrivingDate());

            rset = statement.executeQuery();
            while (rset.next()) {
                Stop stop = null;
                int idx = 1;
                stop = new Stop(rset.getLong(idx++));
                long id = rset.getLong(idx++);
                // wasNull tells a null DELIVERYPOINT_ID apart from 0. A route stop holding the
                // delivery point is attached only when the column has a value.
                if (!rset.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.setRouteStop(routeStop);
                }
                stop.setCustomer(new Customer(rset.getLong(idx++)));
                al.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rset, statement);
        }
        return al;
    }

    /**
     * Delete the stops of a customer on the routes of the given route stops, for route controls after the given date.
     *
     * @param date
     * @param customerid
     * @param routeIds route stops whose routes' stops will be deleted
     * @throws ServerArchipelException
     */
    @Override
    public void deleteStopsForCustomer(final Date date, final long customerid, final ArrayList routeIds)
            throws ServerArchipelException {
        // A null or empty list returns before any connection is taken or any statement is run.
        if (routeIds == null || routeIds.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            Iterator it = routeIds.iterator();
            while (it.hasNext()) {
                // Each element must be a RouteStop. Elements without a route are skipped.
                Route route = ((RouteStop) it.next()).getRoute();
                if (route == null) continue;
                String sqlStatement = "delete from STOP s \n" +
                        "where s.routecontrol_id in (select rc.routecontrol_id\n" +
                        "                         from routecontrol rc\n" +
                        "                         where rc.route_id = ? \n" +
                        "                         and rc.drivingdate > ?)\n" +
                        "and s.customer_link_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, route.getID());
                stmt.setDate(2, date);
                stmt.setLong(3, customerid);

                stmt.executeUpdate();
                // The statement is closed on every pass because the variable is reassigned. The
                // finally block covers the one still open if an exception interrupts the loop.
                stmt.close();
            }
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


    @Override
    protected void actionsAfterStorePO(final Stop obj) throws ServerArchipelException {
        final Stop stop = obj;
        // Scrutiny status is only kept up to date when the SCRUTINY module is enabled.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY)) {
            updateRouteControlScrutinyStatus(stop.getID());
        }
    }

    @Override
    protected void actionsAfterCreatePO(final Stop obj) throws ServerArchipelException {
        final Stop stop = obj;
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY)) {
            updateRouteControlScrutinyStatus(stop.getID());
        }

        // Internal calculation rows are only created when the stop carries both a route control
        // and a customer, because both IDs are needed.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                && stop.getRouteControl() != null && stop.getCustomer() != null) {
            this.createRouteControlInternalBUForNewStop(stop.getRouteControl().getID(), stop.getCustomer().getID());
        }
    }

    /**
     * Unlike the store and create hooks, this runs the scrutiny update without checking the
     * SCRUTINY module.
     */
    protected void actionsAfterRemovePO(PersistentObject obj) throws ServerArchipelException {
        Stop stop = (Stop) obj;
        updateRouteControlScrutinyStatus(stop.getID());
    }

    private void updateRouteControlScrutinyStatus(final long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try {
            // Self-join on ROUTECONTROL_ID finds the route control of the given stop, then looks
            // on it for any stop (the given one included) whose scrutiny status is neither 30 nor
            // 10 and whose status is neither 1 nor 4.
            String sqlStatement = "select distinct s1.routecontrol_id from stop s1, stop s2 "
                    + " where s1.routecontrol_id = s2.routecontrol_id "
                    + " and s2.stop_id = ? and s1.scrutinystatus != ? and s1.scrutinystatus != ?"
                    + " and s1.status not in (?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stopID);
            stmt.setInt(idx++, 30);
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 4);
            rs = stmt.executeQuery();
            // Rows from the first query decide which of the two scrutiny values the route control
            // gets: 30 when none match, 20 when at least one does.
            if (!rs.next()) {
                // no open stops left on the route control of this stop
                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 30);
                stmt2.setLong(2, stopID);
                stmt2.execute();
            } else {
                // open stops remain on the route control
                long rcId = rs.getLong(1);
                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 20);
                stmt2.setLong(2, rcId);
                stmt2.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The result set is closed before its statement, and both update statements are
                // closed as well.
                DbUtils.close(rs);
                if (stmt2 != null) {
                    stmt2.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

}
