package obvatia.dal.delivery;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {

    private IPDDistributionPoint pdDistributionPoint;

    /**
     * Finds the route that serves the stock count order's customer on the given weekday, using the
     * first stop whose delivery scheme is active on refDate. Stops only count once their
     * DATEACTIVE is on or before the order's delivery date.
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

            // The stock count order holds a distribution point, but route stops are keyed by
            // delivery point, so it is translated before binding.
            long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(sco.getDpointID());

            stmt.setLong(idx++, sco.getCustomerID());
            stmt.setInt(idx++, stockCountWeekday);
            stmt.setDate(idx++, sco.getDeliveryDate());
            // Only the first select binds a delivery point; the second matches stops with no
            // delivery point, so it takes one parameter fewer (7 in all, not 8). Keep this order
            // in step with the placeholders in the SQL text.
            stmt.setLong(idx++, deliveryPointID);
            stmt.setLong(idx++, sco.getCustomerID());
            stmt.setInt(idx++, stockCountWeekday);
            stmt.setDate(idx, sco.getDeliveryDate());

            rs = stmt.executeQuery();
            DeliveryScheme ds;
            // Rows arrive ordered by PRIORITY, then FREQUENCY, then ROUTENUMBER, so stops tied to
            // the exact delivery point are tried before customer-wide stops. The loop skips every
            // row whose delivery scheme is not active on refDate and returns null once the rows
            // run out.
            do {
                if (!rs.next()) {
                    return null;
                }
                idx = 1;
                ds = new DeliveryScheme();
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

            } while (!DeliverySchemeProcedures.isDeliverySchemeActive(ds, refDate));

            // idx is 3 here after the two scheme columns, so route number and description come
            // from columns 3 and 4. Reading these inside the loop would need the index reset
            // first.
            DTORouteInfo routeInfo = new DTORouteInfo();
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
     * Returns the route code for the given route, or null when no route matches or the query
     * fails.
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
     * Returns the ID of the route whose stop was moved to the given stop, or -1 when none exists
     * or the query fails; callers must treat -1 as "not found".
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
     * True when the current session's plant has at least one route marked SPAREROUTE = 'Y'. A
     * query failure also yields false, so it cannot be told apart from "no such route".
     */
    @Override
    public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Read before the try block, so a session without a current business unit fails here and
        // is not caught by the handler below.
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
     * Lists the routes of a plant on one driving day that a route can be linked to, leaving out
     * the current route and every route that already has a main route in ROUTEEXTRAINFO. On
     * failure the routes read so far are returned.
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

            // The language parameter comes first because the description join appears before the
            // where clause in the SQL text.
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
                // The district gets its own Plant instance with the same ID rather than sharing
                // the route's plant object.
                route.getDistrictPlant().setPlant(new Plant(route.getPlant().getID()));
                route.getDistrictPlant().setCode(rs.getString(index++));
                route.getDistrictPlant().setDescription(rs.getString(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(index++));
                    route.getDepot().setDescription(rs.getString(index++));
                } else {
                    // When the depot ID is null its two detail columns are skipped so the next
                    // read lands on DRIVER_ID. The same applies to driver and route manager below.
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
                // Truck is the last group, so no skip is needed when its ID is null.
                if (!rs.wasNull()) {
                    route.setTruck(new Truck(id));
                    route.getTruck().setCode(rs.getString(index++));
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
     * Loads one route stop together with its route for the given IDs, or null when either ID does
     * not match. The stop ID resolved is the lowest STOP_ID among stops with the lowest status on
     * that route for the given driving date.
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
            // The same date is bound twice, once for the outer and once for the inner sub-select,
            // both truncated to the day in SQL.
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
            // DEPOT_ID is read without a null check, so a route with no depot gets a Depot with ID
            // 0.
            route.setDepot(new Depot(rs.getLong(idx++)));
            route.setSystemUserID(rs.getLong(idx++));
            route.setCodeOnLabel(rs.getString(idx++));
            route.setTimestamp(rs.getTimestamp(idx++));

            long id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                route.setDriver(new Employee(id));
                route.getDriver().setEmployeeNumber(rs.getLong(idx++));
            } else {
                // Skips the employee number column when there is no driver so that TRUCK_ID is
                // read next.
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
            // A null packing day is read as 0, so only positive IDs create a Day.
            if (packingDayID > 0) {
                route.setPackingDay(new Day(packingDayID));
            }
            route.setPackingDeadLine(rs.getTime(idx++));
            route.setLoadingDock(rs.getString(idx++));
            routeStop = new RouteStop(rs.getLong(idx++));
            // With no matching stop on that date the sub-select yields null, which reads as 0.
            routeStop.setStopID(rs.getLong(idx++));
            routeStop.setStopNumber(rs.getInt(idx++));
            routeStop.setActiveDate(rs.getDate(idx++));
            routeStop.setInactiveDate(rs.getDate(idx++));

            // Read as int and widened to long, so IDs beyond the int range would not survive here.
            long idSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));
            }

            long idSpecificSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));
            }
            routeStop.setDeliveryFee(rs.getInt(idx++));
            // Only "Y", in any case, marks the route active; null or any other value means
            // inactive.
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
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }

    }

}
