package obvatia.dal.delivery;
import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    /**
     * Prepares the query that retrieves the route stops of a customer on a
     * certain day. The stops are ordered by the frequency of their delivery
     * scheme first, then by route number and stop number, so the first row
     * holds the first delivery scheme for that customer on that day.
     *
     * @return the prepared statement
     * @throws Exception
     */
    @Override
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception {
        Connection con = Transaction.getConnection();
        String sqlStatement = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n"
                + "rs.stopnumber, r.drivingday_id, rs.stoptype \n"
                + "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n"
                + "where dsr.customer_id = ? \n"
                + "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n"
                + "      and dsr.routestop_id = rs.routestop_id \n"
                + "      and rs.route_id = r.route_id \n"
                + "      and r.drivingday_id = ? \n"
                + "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return con.prepareStatement(sqlStatement);
    }

    @Override
    public RouteStop getRouteStopForRouteInfoExport(long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {

            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport();
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);
            rs = stmtRouteStopsForRouteInfoExport.executeQuery();
            // Only the first row is read; later rows for other schemes or routes are ignored. If
            // there is no row, null is returned.
            if (rs.next()) {

                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                // Route list instructions are read as a character stream, so the column may hold
                // large text.
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        } catch (Exception e) {
            // On an error the handler is called and whatever has been built so far is returned,
            // which may be null.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (null != stmtRouteStopsForRouteInfoExport) {
                    stmtRouteStopsForRouteInfoExport.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rst;
    }

    @Override
    public ArrayList getCustomersForRoute(long routeID) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The list is created only when the first row is found, so a route without customers gives
        // null, not an empty list.
        ArrayList all = null;
        try {
            // Distinct returns each customer once, even when they have several stops on the route.
            String sqlStatement = "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n"
                    + " from routestop r, customer c \n"
                    + " where r.route_id = ? \n"
                    + "       and r.customer_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            Customer cust = null;
            int idx = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                if (all == null) {
                    all = new ArrayList();
                }
                (all).add(cust);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * This method retrieves all delivery schemes associated to a certain route
     * stop
     *
     * @param routeStopID
     * @return
     */
    @Override
    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopID) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This list starts out empty, so a stop without schemes gives an empty list rather than
        // null.
        ArrayList<DeliveryScheme> all = new ArrayList<DeliveryScheme>();
        try {
            String sqlStatement = "select ds.deliveryscheme_id,\n"
                    + "       ds.code,\n"
                    + "       ds.defaultdeliveryscheme,\n"
                    + "       ds.systemuser_id,\n"
                    + "       ds.timestamp,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek\n"
                    + "  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n"
                    + " where rs.routestop_id = dsps.routestop_id\n"
                    + "   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n"
                    + "   and rs.routestop_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            DeliveryScheme ds = null;
            while (rs.next()) {
                int idx = 1;
                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                // Only the exact value "Y" counts as default. Null or any other value gives false.
                ds.setDefault("Y".equals(rs.getString(idx++)) ? true : false);
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

                all.add(ds);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * This method loads the standard delivery lines of the route stop that
     * also have amounts on other weekdays, and prepares in memory a copy
     * without the amount on the driving day and an inactive date for the
     * original line
     *
     * @param routeStop
     */
    @Override
    public void endStandardDeliveries(RouteStop routeStop) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /**
         * select all standard deliveries for this route stop where there are
         * amounts on another weekday than the destination weekday
         */
        try {
            String sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       (select count(1)\n"
                    + "          from standarddeliveryamount sdam\n"
                    + "         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sdam.day_id <> r.drivingday_id)\n"
                    + "  from (standarddeliveryline sdl\n"
                    + "        join(standarddelivery sd join(distributionpoint dp join department d on\n"
                    + "                  dp.department_id = d.department_id) on\n"
                    + "             sd.distributionpoint_id = dp.distributionpoint_id) on\n"
                    + "        sdl.standarddelivery_id = sd.standarddelivery_id),\n"
                    + "       routestop rs\n"
                    + "  join route r on rs.route_id = r.route_id\n"
                    + " where d.customer_id = rs.customer_id\n"
                    + "   and (rs.deliverypoint_id is null or\n"
                    + "       rs.deliverypoint_id = dp.deliverypoint_id)\n"
                    + "   and sdl.dateinactive > ?\n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and exists\n"
                    + " (select sda.day_id\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = r.drivingday_id)";
            stmt = con.prepareStatement(sqlStatement);
            // The stop's inactive date is used as the cut-off: only lines that are still active
            // after that date are selected.
            stmt.setDate(1, routeStop.getInactiveDate());
            stmt.setLong(2, routeStop.getID());
            long amount = 0;
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl = null;
            StandardDeliveryLine sdl2 = null;
            AmountPerDay amountPerDay = null;
            Iterator it = null;
            while (rs.next()) {
                amount = rs.getLong(2);
                // Only lines that also carry amounts on a weekday other than the driving day are
                // split. A line whose only amount falls on the driving day has a count of 0 and is
                // left untouched.
                if (amount > 0) {
                    sdl = new StandardDeliveryLine(rs.getLong(1));
                    genericLoad(sdl);
                    // The copy gets ID -1 so that it reads as a new line and is not taken for the
                    // loaded one. Both objects are only changed in memory here and nothing is
                    // written back.
                    sdl2 = (StandardDeliveryLine) sdl.makeCopy();
                    sdl2.setID(-1);
                    // The copy starts on the later of the line's own active date and the route
                    // stop's active date, so it never starts before the original line did.
                    sdl2.setDateActive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                    it = sdl2.getAllAmounts().iterator();
                    while (it.hasNext()) {
                        amountPerDay = (AmountPerDay) it.next();
                        if (amountPerDay.getDayNumber() == routeStop.getRoute().getDrivingDay().getDayNumber()) {
                            // Removing from the list while iterating is only allowed here because
                            // the loop breaks straight away. Without the break the next call to
                            // next() would throw a ConcurrentModificationException. At most one
                            // amount per driving day is removed.
                            sdl2.getAllAmounts().remove(amountPerDay);
                            break;
                        }
                    }
                    // The original line ends on the same date the copy starts, so the two lines
                    // join without a gap or an overlap, given that inactive dates are exclusive as
                    // in the other queries here.
                    sdl.setDateInactive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException {
        return getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, false);
    }

    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER "
                    + " FROM ROUTESTOP RS "
                    + " WHERE RS.ROUTE_ID = ? AND "
                    + " RS.CUSTOMER_ID = ? AND "
                    + " (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
            if (active) {
                // The active filter uses the current date, not a date passed in: active from today
                // or earlier and inactive strictly after today.
                sqlStatement = sqlStatement + " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, delpID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                // Only the first matching row is returned; with several stops for this customer
                // and route, which one comes first depends on the database's row order, since the
                // query has no order by.
                routeStop.setStopNumber(rs.getInt(2));
                return routeStop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    //TODO Deze creatie moet via create(ten gebruike van create) zodat we geen updates in database.
    public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());

        try {
            /**
             * First we load the routestop as it currently exists
             */
            load(routeStop);

            /**
             * we inactivate the current route stop
             *
             */
            String sqlStatement = " update routestop set dateinactive = ?,"
                    + " systemuser_id = ?, timestamp = ? where routestop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // The old route stop becomes inactive on the same date the new one becomes active, so
            // exactly one of them is valid on any given day.
            stmt.setDate(1, rat.getDateActive());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeStop.getID());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;

            /**
             * We create a new route Stop by taking the old one and changing its
             * stopnumber
             *
             */
            long oldRouteStopID = routeStop.getID();
            routeStop.setStopNumber(rat.getNewStopNumber());
            routeStop.setActiveDate(rat.getDateActive());
            // The new route stop runs until the customer becomes inactive, not until the old
            // stop's inactive date.
            routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive()); // The route stop becomes inactive when the customer becomes inactive.

            long newRouteStopID = this.create(routeStop);
            routeStop.setID(newRouteStopID);

            /**
             * we update the routestopid and the stopnumber of the stops that
             * are expected to be selected, and for which their driving date is
             * equal or greater than the activedate of the route stop (the
             * routestopid must set)
             *
             */
            sqlStatement = "update stop \n"
                    + "   set routestop_id = ?, stopnumber = ?,\n"
                    + " systemuser_id = ?, timestamp = ? \n"
                    + " where routestop_id = ? \n"
                    + " and status = ? \n"
                    + " and (select trunc(rc.drivingdate)\n"
                    + "           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newRouteStopID);
            stmt.setInt(2, rat.getNewStopNumber());
            stmt.setLong(3, this.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, oldRouteStopID);
            // Only stops with status 0 whose route control driving date is on or after the
            // activation date are moved. Earlier or other-status stops stay linked to the old
            // route stop.
            stmt.setInt(6, 0);
            stmt.setDate(7, rat.getDateActive());

            stmt.executeUpdate();
            DbUtils.close(stmt);

            /**
             * We also update the stopnumber of all packingnotes for that stop
             * which are waiting to be processed
             *
             */
            stmt = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, "
                    + "timestamp = ?   "
                    + "where pn.stop_id = ? \n"
                    + "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            stmt.setInt(1, routeStop.getStopNumber());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt(5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;
            stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?, "
                    + " systemuser_id = ?, timestamp = ? "
                    + " where ih.stop_id = ? \n"
                    + "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
            stmt.setInt(1, routeStop.getStopNumber());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt(5, 0);
            stmt.executeUpdate();

            DbUtils.close(stmt);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<Stop> getStopsSatusBring(List<RouteControl> routeList, boolean allreadyCancel) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (routeList == null || routeList.isEmpty()) {
            // An empty or null route list returns null rather than an empty list, because an empty
            // "in ()" clause would not be valid SQL.
            return null;
        }

        ArrayList all = new ArrayList();
        try {
            String sqlStatement = "select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n"
                    + "from STOP s, routestop rs, routecontrol rc , customer_link c \n"
                    + "where s.routecontrol_id in (" + getParams(routeList.size()) + ") and s.routestop_id is not null\n"
                    + "and rs.routestop_id = s.routestop_id\n"
                    + "and rs.stoptype = ?\n"
                    + "and rc.routecontrol_id = s.routecontrol_id and c.customer_link_id = rs.customer_id "
                    + (allreadyCancel ? "and s.status <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            Iterator it = routeList.iterator();
            int i = 1;
            while (it.hasNext()) {
                RouteControl rc = (RouteControl) it.next();
                stmt.setLong(i++, rc.getID());
            }
            // stop type
            stmt.setInt(i++, 1);

            if (allreadyCancel) {
                // stop status
                stmt.setInt(i++, 1);
            }
            rs = stmt.executeQuery();
            Stop stop;
            int idx = 1;

            while (rs.next()) {

                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));

                all.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    //TODO Unittest tegen aanroepen en werken
    @Override
    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n"
                    + "from routestop rs , route r \n"
                    + "where rs.returnroute_id = ?\n"
                    + "and rs.customer_id = ? \n"
                    + "and r.route_id = rs.route_id "
                    + "and not exists\n"
                    + "(select 1\n"
                    + "from routestop rst\n"
                    + "where rst.customer_id = ?\n"
                    + "and rst.route_id = ? \n"
                    + "and rst.stopnumber <> ?) \n"
                    + "and rs.route_id <> rs.returnroute_id";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The route ID is bound twice, once as the return route and once for the not-exists
            // check. The customer ID is also bound twice, and the order must match the
            // placeholders.
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getStopNumber());
            rs = stmt.executeQuery();

            RouteStop rStop = null;
            idx = 1;

            if (rs.next()) {
                rStop = new RouteStop(rs.getLong(idx++));
                rStop.setStopNumber(rs.getInt(idx++));
                rStop.setRoute(new Route(rs.getLong(idx++)));
                rStop.getRoute().setRouteNumber(rs.getInt(idx++));
                loadInfo(rStop);

                return rStop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Errors here are only logged and give null, unlike the other lookups, which pass
            // errors to the general handler.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    @Override
    public boolean checkIfExistsRouteStop(int stopNumber, Date dateActive, long routeID) throws ServerArchipelException {
        // Passing -1 for the customer and the day leaves both filters out of the query.
        return checkIfExistsRouteStop(stopNumber, dateActive, routeID, -1, -1);
    }

    /**
     * A value of -1, or any negative value, leaves its filter out. Placeholders are added in the
     * order stopnumber, route, customer, day, and callers must bind in that same order. The dummy
     * "1 = 1" lets every optional filter start with "and".
     */
    public String getExistingRouteStopQuery(int stopNumber, long routeID, long customerID, int dayno) {
        String sqlStatement = "select rs.stopnumber\n"
                + "  from routestop rs \n"
                + (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" : " ")
                + " where 1 = 1 "
                + (stopNumber > -1 ? " and rs.stopnumber = ?  \n" : "")
                + (routeID > -1 ? " and  rs.route_id = ?   \n" : "")
                + (customerID > -1 ? " and rs.customer_id = ?   \n " : " ")
                + (dayno > -1
                        ? " and rs.route_id = r.route_id \n   and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n"
                        + "   and cds.active = 'Y' \n"
                        + "   and cds.day_id = r.drivingday_id    and dss.routestop_id = rs.routestop_id    and dss.customer_id=rs.customer_id    and dss.deliveryscheme_id = cds.deliveryscheme_id    and dss.day_id = r.drivingday_id "
                        : " ");

        return sqlStatement;

    }

    @Override
    public boolean checkIfExistsRouteStop(int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try {
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno)
                    + (dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (stopNumber > -1) {
                stmt.setInt(idx++, stopNumber);
            }
            if (routeID > -1) {
                stmt.setLong(idx++, routeID);
            }
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }
            if (dayno > -1) {
                stmt.setInt(idx++, dayno);
            }
            if (dateActive != null) {
                // dateActive is bound three times to match the three placeholders of the date
                // filter.
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                existsRS = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    @Override
    public boolean checkIfExistsActiveRouteStop(int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno)
                    + (dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?)) " : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (stopNumber > -1) {
                stmt.setInt(idx++, stopNumber);
            }
            if (routeID > -1) {
                stmt.setLong(idx++, routeID);
            }
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }
            if (dayno > -1) {
                stmt.setInt(idx++, dayno);
            }
            if (dateActive != null) {
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

//<editor-fold defaultstate="collapsed" desc="Customer inactive">
    @Override
    public void inactivateRouteStop(long routeStopID) throws ServerArchipelException {
        // Passing null as the second argument hands the date choice to the two-argument overload.
        inactivateRouteStop(routeStopID, null);
    }

//</editor-fold>
}
