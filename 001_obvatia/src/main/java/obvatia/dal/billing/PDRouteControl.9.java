package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
public final class PDRouteControl extends PersistenceDelegate<RouteControl>  implements IPDRouteControl  {

    @Override
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custID, long routeID,
            boolean assignRoute, boolean manualInvoice) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> al = new ArrayList<RouteControl>();

        try {
            con = Transaction.getConnection();
            rs = null;

            // DISTINCT keeps one row per route control, since the joined tables can yield the same
            // route control more than once.
            String sqlStatement = " SELECT DISTINCT R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.ROUTECONTROL_ID, A.DRIVINGDATE "
                    + "  FROM ROUTE R, ROUTECONTROL A "
                    + " WHERE A.ROUTE_ID = R.ROUTE_ID "
                    + (!assignRoute
                    ? "   AND NOT EXISTS (SELECT 1 "
                    + "          FROM STOP S "
                    + "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "           AND S.Customer_Link_Id = ? "
                    + "           AND S.Status in (?, ?, ?)) " : "")
                    + (manualInvoice
                    ? " AND EXISTS (SELECT 1 "
                    + "          FROM STOP S "
                    + "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
                    + "           AND S.Customer_Link_Id = ? "
                    + "           AND S.Status in (?, ?, ?)) " : "")
                    + "   AND A.PLANT_ID = ? "
                    + "   AND A.SETTLEMENTSTATUS = ? "
                    + "   AND A.POCKETPCSTATUS <> ? ";
            // A routeID of -1 or lower means "any route"; only then is the extra ROUTE_ID
            // placeholder left out of the SQL and out of the binds.
            if (routeID > -1) {
                sqlStatement += " AND R.ROUTE_ID = ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound strictly in the order they occur in the SQL text: the NOT
            // EXISTS block, then the EXISTS block, then plant, settlement status, pocket PC
            // status, the optional route, and finally the criteria clause. Moving any fragment of
            // the query means moving its binds the same way.
            int index = 1;
            // Status values 1, 2 and 4 fill the NOT EXISTS subquery, so route controls where this
            // customer already has a stop in one of those states are excluded.
            if (!assignRoute) {
                stmt.setLong(index++, custID);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
                stmt.setInt(index++, 4);

            }
            // Status values 0, 3 and 4 fill the EXISTS subquery, so when manualInvoice is set only
            // route controls where this customer has a stop in one of those states are kept.
            if (manualInvoice) {
                stmt.setLong(index++, custID);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);

            }
            // The plant comes from the session's current business unit rather than from a
            // parameter, so the query follows whoever is calling.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 1);
            if (routeID > -1) {
                stmt.setLong(index++, routeID);
            }
            if (sqlWhere != null) {
                // The criteria binds start at the next free position, so when both stop
                // subqueries, the route filter and the criteria are present, the criteria values
                // begin at position 15 (4 + 4 + 3 + 1 + 1).
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a starting capacity for the list, not a row count; the list
            // still grows with each row read.
            al = new ArrayList<RouteControl>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;
                Route r = new Route(rs.getLong(index++));
                r.setRouteNumber(rs.getInt(index++));
                r.setDescription(rs.getString(index++));
                RouteControl rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(r);

                al.add(rc);
            }
        } catch (SQLException e) {
            // On SQL failure the error is handed to the handler and whatever rows were read so far
            // are returned, which may be an empty list.
            ExceptionHandlerServer.handle(e);
            return al;

        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantId, long customerId, Date date,
            boolean spareRoute) throws ServerArchipelException {
        ArrayList<RouteControl> result = null;

        ArrayList<RouteControl> resultNewRouteControl = null;

        // With spareRoute set, the result is the existing unsettled spare-route controls for the
        // date followed by spare routes that have no route control yet on that date; those new
        // entries carry id -1.
        if (spareRoute) {
            result = getAllRouteControlsUnsettledForCreditInvoiceAutomaticHouseRouteChecked(date);
            int drivingDay = ABSDateUtils.getABSDayOfWeek(date);

            resultNewRouteControl = getNewRouteControlForRouteSelected(plantId, drivingDay, date);

            // This appends in place to the list returned by the first query, so the existing route
            // controls always come before the not-yet-created ones.
            result.addAll(resultNewRouteControl);
        } else {
            result = getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(plantId, customerId, date);

        }
        return result;

    }

    /**
     * Builds unsaved route controls (id -1) for active spare routes of this plant and driving day
     * that have no route control on the given date; both the driving date and the original driving
     * date are set to that date.
     */
    private ArrayList<RouteControl> getNewRouteControlForRouteSelected(long plantId, int drivingDay, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<RouteControl> result = new ArrayList<>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.SPAREROUTE "
                    + "  from ROUTE R "
                    + " where R.DRIVINGDAY_ID = ? "
                    + "   and R.SPAREROUTE = 'Y' "
                    + "   and R.ACTIVE = 'Y' "
                    + "   and R.PLANT_ID = ? "
                    + "   and R.ROUTE_ID not in "
                    + "       (select RC.ROUTE_ID " //SOTTOQUERY P REPERIRE I ROUTE DISPONIBILI CHE NO HANNO GGAI ROUTECONTROL
                    + "          from ROUTECONTROL RC "
                    + "         where RC.DRIVINGDATE = ? ) "
                    + " order by R.ROUTE_ID desc ";

            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The driving day is the ABS day-of-week number derived from the date by the caller,
            // matched against ROUTE.DRIVINGDAY_ID.
            stmt.setInt(index++, drivingDay);
            stmt.setLong(index++, plantId);
            stmt.setDate(index++, date);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                Route route = new Route(rs.getLong(index++));

                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);

                // not yet persisted: the route has no route control on this date
                RouteControl routeControl = new RouteControl(-1);
                routeControl.setDrivingDate(date);

                routeControl.setOriginalDrivingDate(date);

                routeControl.setRoute(route);
                Plant plant = new Plant(plantId);
                routeControl.setPlant(plant);
                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reads spare-route controls on the date whose settlement status is below 3 and whose pocket
     * PC status is 0 or 3, with the newest route control id first. Unlike the other queries, this
     * one applies no plant filter.
     */
    private ArrayList<RouteControl> getAllRouteControlsUnsettledForCreditInvoiceAutomaticHouseRouteChecked(Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> result = new ArrayList<RouteControl>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, "
                    + "      R.ROUTENUMBER, "
                    + "      R.DESCRIPTION, "
                    + "      R.SPAREROUTE, "
                    + "      RC.ROUTECONTROL_ID "
                    + " from ROUTECONTROL RC "
                    + " join ROUTE R "
                    + "   on R.ROUTE_ID = RC.ROUTE_ID"
                    + " where RC.DRIVINGDATE = ? "
                    + "   and R.SPAREROUTE = 'Y' "
                    + "  and RC.SETTLEMENTSTATUS < ? "
                    + "  and RC.POCKETPCSTATUS in (?, ?) "
                    + "order by RC.ROUTECONTROL_ID desc ";
            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Route route = new Route(rs.getLong(index++));
                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);

                RouteControl routeControl = new RouteControl(rs.getLong(index++));
                routeControl.setDrivingDate(date);
                routeControl.setRoute(route);
                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The left outer join keeps route controls where the customer has no stop, so sorting by stop
     * status, then by descending route number, puts rows with and without a stop for this customer
     * in one list.
     */
    @Override
    public ArrayList<RouteControl> getAllRouteControlsForCreditInvoiceAutomaticHouseRouteNotChecked(long plantId, long customerId, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> result = new ArrayList<RouteControl>();
        try {

            String sqlStatement =
                    "select R.ROUTE_ID, "
                    + "       R.ROUTENUMBER, "
                    + "       R.DESCRIPTION, "
                    + "       R.SPAREROUTE, "
                    + "      RC.ROUTECONTROL_ID "
                    + "  from ROUTECONTROL RC "
                    + "  join ROUTE R "
                    + "    on R.ROUTE_ID = RC.ROUTE_ID "
                    + " left outer join STOP S "
                    + " on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ? "
                    + " where RC.DRIVINGDATE = ? "
                    + "   and RC.SETTLEMENTSTATUS < ? "
                    + "   and RC.POCKETPCSTATUS in (?, ?) "
                    + "\t\tand R.PLANT_ID = ? "
                    + " order by S.STATUS, R.ROUTENUMBER DESC ";

            //CONSIDERO I PARAMETRI
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerId);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            // This is the last placeholder, so the index is not advanced here.
            stmt.setLong(index, plantId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Route route = new Route(rs.getLong(index++));

                route.setRouteNumber(rs.getInt(index++));
                route.setDescription(rs.getString(index++));
                route.setSpareRoute("Y".equals(rs.getString(index++)) ? true : false);
                // The last column is read without advancing the index because nothing follows it.
                RouteControl routeControl = new RouteControl(rs.getLong(index));
                routeControl.setDrivingDate(date);

                routeControl.setRoute(route);

                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        VStockRoomPerRoute vStockRoomPerRoute = null;
        try {
            String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
                    + " V.TRUCKCODE, V.TRUCK_ID,  "
                    + " V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
                    + " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC "
                    + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
                    + " AND RC.ROUTE_ID = ? "
                    + " AND RC.DRIVINGDATE = ? ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                // STOCKROOMID
                long idStockRoom = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }

                //STOCKROOMLOCATIONID
                long idStockRoomLocation = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
                }

                //dentro il camion sull'oggetto Stockroom reperisco la bu sottostante, codice e nome
                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                    vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return vStockRoomPerRoute;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return vStockRoomPerRoute;
    }

    @Override
    public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        VStockRoomPerRoute vStockRoomPerRoute = null;
        try {
            String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
                    + " V.TRUCKCODE, V.TRUCK_ID,  "
                    + " V.STOCKROOM_ID, V.STOCKROOM_CODE "
                    + " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC "
                    + "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
                    + " AND RC.ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                // STOCKROOMID
                long idStockRoom = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }

                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return vStockRoomPerRoute;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return vStockRoomPerRoute;
    }
}
