package obvatia.dal.delivery;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {
    private IPDCustomer pdCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;

    /**
     * Returns the active customer stops driven on the weekday of deliveryDate for one plant and
     * business unit. On any exception it returns an empty list, never null.
     */
    @Override
    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, long plantID, long businessUnitID, long minCustomerNumber, long maxCustomerNumber, long minDistributionPointNo, long maxDistributionPointNo, long minDepartmentCode, long maxDepartmentCode) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // The empty-string line adds no column, so position 12 is PACKINGDAY_ID. Customer
            // fields start right after STOPTYPE at position 18, where getCustomerRouteStopsRS
            // hands off to the customer reader.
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

            stmt.setLong(1, minCustomerNumber);
            stmt.setLong(2, maxCustomerNumber);
            // The weekday number is bound twice: once here as the route's driving day and again at
            // 6 as the customer delivery day.
            stmt.setLong(3, ABSDateUtils.getABSDayOfWeek(deliveryDate));
            stmt.setLong(4, plantID);
            stmt.setLong(5, businessUnitID);
            stmt.setInt(6, ABSDateUtils.getABSDayOfWeek(deliveryDate));
            // The customer dates at 7 and 8 are inclusive at both ends. The route stop range at 9
            // and 10 excludes the inactive date, so a stop that goes inactive on deliveryDate is
            // left out.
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
     * Maps the rows to RouteStops, applies the distribution point and department range, and then
     * keeps only stops with an active delivery scheme.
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
            routeStop.getRoute().setDepot(new Depot(rs.getLong(index++)));

            // When the driver is null, the employee number column is skipped, not read, so later
            // positions stay aligned. The truck block below does the same for the truck code.
            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setDriver(new Employee(id));
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
            } else {
                index++;
            }

            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setTruck(new Truck(id));
                routeStop.getRoute().getTruck().setCode(rs.getString(index++));
            } else {
                index++;
            }

            id = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setPackingDay(new Day(id));
            }
            routeStop.getRoute().setLoadingDock(rs.getString(index++));
            routeStop.getRoute().setPackingDeadLine(rs.getTime(index++));

            routeStop.setCustomer(new Customer(rs.getLong(index++)));
            routeStop.setStopType(rs.getInt(index++));
            // Customer columns begin at the current index, right after STOPTYPE.
            pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
            // All four bounds at -1 means no range filter. Any other combination looks up the
            // customer's delivery points in range, with one query per row.
            if (minDistributionPointNo == -1L && maxDistributionPointNo == -1L && minDepartmentCode == -1L && maxDepartmentCode == -1L) {
                customerRouteStopList.add(routeStop);
            } else {
                List<Long> deliveryPointsIdList = pdDeliveryPoint.getDeliveryPointsInRange(routeStop.getCustomer().getID(), minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
                // Stops without a delivery point are always kept. Stops with one are kept only if
                // that point is in range.
                if (routeStop.getDeliveryPoint() != null && !deliveryPointsIdList.contains(routeStop.getDeliveryPoint().getID())) {
                    continue;
                }
                customerRouteStopList.add(routeStop);
            }
        }

        // Returns early so the scheme query is never built with an empty list of stop ids.
        if (customerRouteStopList.isEmpty()) {
            return new ArrayList<>();
        }

        return getFilteredCustomerRouteStopList(deliveryDate, con, customerRouteStopList);
    }

    /**
     * Keeps a stop only if at least one of its delivery schemes is active on deliveryDate. Stops
     * with no scheme rows are dropped. Order follows the scheme query rows, not the input list.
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
                // Binds one placeholder per stop id, in list order, matching the condition built
                // from the list size.
                stmtDS.setLong(index++, customerRouteStop.getID());
            }
            rsDS = stmtDS.executeQuery();
            while (rsDS.next()) {
                index = 1;
                //find the matching route stop among the candidates
                int routeStopIDIdx = customerRouteStopList.indexOf(new RouteStop(rsDS.getLong(index++)));
                if (routeStopIDIdx >= 0) {
                    RouteStop foundRouteStop = customerRouteStopList.get(routeStopIDIdx);
                    DeliveryScheme delScheme = new DeliveryScheme(rsDS.getLong(index++), rsDS.getString(index++), rsDS.getInt(index++), rsDS.getInt(index++));
                    // A stop can have several active schemes. The contains check adds each stop
                    // only once.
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
        return getAllRoutesFromRouteControls(sc, true);
    }

    /***
     * Get possible routes from RouteControl
     */
    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc, boolean load) throws ServerArchipelException {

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

            // Variables are bound only when a criteria condition was added, so the placeholder
            // count matches.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only the initial capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                Route route = new Route(rs.getLong(idx++));
                route.setRouteNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                Depot depot = null;
                long depotId = rs.getLong(idx++);
                // A depot id of 0, which is also what a SQL null reads as, leaves the route
                // without a depot.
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
                // Column 4 is routecontrol_id.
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

            // A null or empty activeRoute adds no ACTIVE filter, and placeholder 3 is then neither
            // added nor bound.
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
        return getRouteStopForCustomerAndDeliveryScheme(plantID, customerID, deliverySchemeID, dayID, deliveryPointID, routeID, null);
    }

    @Override
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, long routeID, Date routeStopActiveDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Placeholder order follows the text: the two TRUNC dates in the stop_id subquery come
            // first, then plant, day, customer, scheme and day, then the optional delivery point
            // and active dates.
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

            // deliveryPointID >= 0 matches that point or stops without one. -2 matches only stops
            // without one. Any other value adds no delivery point condition.
            if (deliveryPointID >= 0) {
                sqlStatement += " and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) ";
            } else if (deliveryPointID == -2) {
                sqlStatement += " and nvl(rs.deliverypoint_id, 0) = 0 ";
            }

            if (routeStopActiveDate != null) {
                sqlStatement += " and rs.Dateactive <=? and rs.Dateinactive >?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // These two binds fill the TRUNC placeholders and are always set, even when
            // routeStopActiveDate is null.
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);

            stmt.setLong(idx++, plantID);

            // The day is bound twice: as the route's driving day here and as the scheme day at
            // 517.
            stmt.setLong(idx++, dayID);

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            stmt.setLong(idx++, dayID);

            // Binds only in the >= 0 case, because the -2 condition has no placeholder.
            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }

            if (routeStopActiveDate != null) {
                stmt.setDate(idx++, routeStopActiveDate);
                stmt.setDate(idx++, routeStopActiveDate);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            idx = 1;
            Route route = new Route(rs.getLong(idx++));
            route.setPlant(new Plant(rs.getLong(idx++)));
            route.setDrivingDay(new Day(rs.getLong(idx++)));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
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
            // Unlike the other optional references, packing day is kept only for a positive id,
            // not just a non-null one.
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

            // Sort batch ids are read with getInt and stored in a long. wasNull distinguishes a
            // null column from 0.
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

            routeStop.setRoute(route);
            return routeStop;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

}
