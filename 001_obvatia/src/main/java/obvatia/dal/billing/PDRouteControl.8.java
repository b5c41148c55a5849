package obvatia.dal.billing;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    private IPDStop pdStop;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds the UPDATE that sets POCKETPCSTATUS to 3 for route controls still at POCKETPCSTATUS
     * 0. Bind order is user id, timestamp, then the route control id; the combined form takes the
     * same route control id a second time as MAINROUTECONTROL_ID.
     */
    private static String getMarkReadyForTransferQuery(boolean packingNoteObligated, boolean hasOnlyPickStops, boolean combinedRouteLogistics) {
        // The PACKINGSTATUS >= 2 condition is added only when a packing note is obligated and the
        // route has more than pick stops. When it is empty, status 0 alone decides.
        String packigStatusCheck = !hasOnlyPickStops && packingNoteObligated ? "and PACKINGSTATUS >= 2 " : "";
        return  "UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3, " +
                " RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ? " +
                (combinedRouteLogistics ?
                                    " where (RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" +
                                    "    or (RC.ROUTECONTROL_ID in\r\n" +
                                    "       (select RCEI.ROUTECONTROL_ID\r\n" +
                                    "           from ROUTECONTROLEXTRAINFO RCEI\r\n" +
                                    "          where RCEI.MAINROUTECONTROL_ID = ?) and\r\n" +
                                    "       RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" :
                                    " WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck);
    }

    @Override
    public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtRC = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtSDL = null;
        PreparedStatement stmtPLPC = null;

        ResultSet rsRC = null;
        ResultSet rs = null;
        ResultSet rsSDL = null;
        ResultSet rsPLPC = null;
        try {

            // A setting of 0 turns off every deletion below, but the queries still run.
            int deleteNotVisitedStops =
                systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
            long sizeStarID = -1;
            // When the "*" size definition cannot be looked up, -1 marks it as absent. The SDL
            // query then drops the wildcard size branch and binds one parameter less.
            try {
                sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            } catch (Exception e1) {
                sizeStarID = -1;
            }
            Date drivingDate = null;
            String sqlStatementRC =
                "SELECT  DRIVINGDATE  FROM ROUTECONTROL " +
                " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " +
                "and PACKINGSTATUS >=2 ";
            stmtRC = con.prepareStatement(sqlStatementRC);
            stmtRC.setLong(1, routeControlID);
            rsRC = stmtRC.executeQuery();
            // No row means the route control is not in the required state, and the drivingDate
            // null check skips all work.
            if (rsRC.next()) {
                drivingDate = rsRC.getDate(1);
            }
            if (drivingDate != null) {
                // stops of this route control without packing note, even return or invoice
                String sqlStatement = " select stop_id from stop s " +
                                      " where s.routestop_id is not null and s.status not in ( 1, 3) " +
                                      " and s.routecontrol_id = ? and \n" +
                                      " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n" +
                                      " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id )" +
                                      " and not exists (select ih.stop_id\n" +
                                      " from invoiceheader ih\n" +
                                      " where ih.stop_id = s.stop_id)";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);
                stmt.setLong(2, routeControlID);
                rs = stmt.executeQuery();
                String sqlStatementPLPC =
                    "select plpc.productlistpercustomer_id  from  \n                 " +
                    "productlistpercustomer plpc, stop s  where \n                 " +
                    "s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n                 " +
                    " plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n                 " +
                    " plpc.dateactive <= ? and plpc.dateinactive > ?   ";
                stmtPLPC = con.prepareStatement(sqlStatementPLPC);
                // delete only if there is no product which use Straight exchange
                String sqlStatementSDL =
                    "select sdl.standarddeliveryline_id  from " +
                    "    productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
                    "    standarddeliveryline sdl, stop s  where \n" +
                    "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
                    "    plpc.dateactive <= ? and plpc.dateinactive > ? and " +
                    "    plpc.soilcountmethod <> 0  and " +
                    " plpc.product_id = plpd.product_id and \n" +
                    "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n" +
                    ((sizeStarID != -1) ?
                     " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
                     "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n") +
                    "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
                    "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
                    "    sdl.dateactive <= ? and sdl.dateinactive > ? ";
                stmtSDL = con.prepareStatement(sqlStatementSDL);

                // For each candidate stop, the first check is whether the customer has any delayed
                // even exchange product active on the driving date. With none, the stop is deleted
                // outright when the setting allows, and the SDL check is skipped.
                while (rs.next()) {
                    long stopid = rs.getLong(1);
                    stmtPLPC.setLong(1, stopid);
                    stmtPLPC.setDate(2, drivingDate);
                    stmtPLPC.setDate(3, drivingDate);
                    // The previous iteration's result set is closed before the statement is
                    // reused, so only one cursor per statement stays open.
                    if (rsPLPC != null) {
                        rsPLPC.close();
                    }
                    rsPLPC = stmtPLPC.executeQuery();
                    if (!rsPLPC.next() && deleteNotVisitedStops != 0) {
                        deleteStop(stopid);
                        continue;
                    }
                    // Bind positions shift with sizeStarID. Example: with the wildcard present the
                    // SDL dates land at 2, 3, 5, 6; without it at 2, 3, 4, 5.
                    int idx = 1;
                    stmtSDL.setLong(idx++, stopid);
                    stmtSDL.setDate(idx++, drivingDate);
                    stmtSDL.setDate(idx++, drivingDate);
                    if (sizeStarID != -1)
                        stmtSDL.setLong(idx++, sizeStarID);
                    stmtSDL.setDate(idx++, drivingDate);
                    stmtSDL.setDate(idx++, drivingDate);
                    if (rsSDL != null) {
                        rsSDL.close();
                    }
                    rsSDL = stmtSDL.executeQuery();
                    // plpcValid is never reset inside the loop. Once any line has a temporary stop
                    // on the driving date, no later line can keep the stop. The loop ends at the
                    // first line that does keep it.
                    boolean plpcValid = true;
                    boolean deleteStop = true;
                    while (rsSDL.next() && deleteStop) {
                        StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
                        // Temporary delivery stops are loaded per line, so the year-week, week and
                        // date checks see that line's own exceptions.
                        sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
                        if (sdl.hasYearWeekStop(drivingDate) ||
                            sdl.hasWeekStop(drivingDate) ||
                            sdl.hasDateStop(drivingDate)) {
                            plpcValid = false;
                        }
                        if (plpcValid) {
                            // there is one product line which is active and without straight exe
                            deleteStop = false;
                        }
                    }
                    // A stop is deleted when no standard delivery line qualifies, including when
                    // the SDL query returns no rows at all.
                    if (deleteStop && deleteNotVisitedStops != 0) {
                        deleteStop(stopid);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rsSDL, stmtSDL);
            DbUtils.close(rsPLPC, stmtPLPC);
            DbUtils.close(rs, stmt);
            DbUtils.close(rsRC, stmtRC);
        }
    }

    /**
     * Exceptions from the removal go to the server exception handler, not straight to the caller,
     * so a failure on one stop depends on that handler for whether the loop in
     * updateMarkTransferForBDE continues.
     */
    public void deleteStop(long stopId) throws ServerArchipelException {
        try {
            pdStop.remove(stopId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    @Override
    public ArrayList getNotCompletePackingRouteControls(long routeID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            String sqlStmt =
                "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and rc.packingstatus <> 4 ";
            stmt = con.prepareStatement(sqlStmt);
            RouteControl rc = null;
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        try {
            String sqlStmt =
                "select rc.routecontrol_id \n" +
                " from routecontrol rc, route r \n" +
                " where rc.route_id = r.route_id \n" +
                "       and rc.drivingdate >= ? \n" +
                "       and r.route_id = ? \n" +
                " order by rc.drivingdate asc ";
            stmt = con.prepareStatement(sqlStmt);
            stmt.setDate(1, minDrivingDate);
            stmt.setLong(2, routeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rc;
    }

    @Override
    public void updateExportDate(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            // EXPORTDATE takes today's date while TIMESTAMP takes the full current time. Both come
            // from separate clock reads.
            sqlStatement =
                "UPDATE ROUTECONTROL " + "SET EXPORTDATE = ?, " +
                " SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " WHERE ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Counts stops with status 0, 3 or 4. A stop with no route stop is counted; otherwise its
     * route stop type must not be 1. Stays 0 if the query fails.
     */
    public int getNumberOfStops(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        int result = 0;
        try {
            sqlStatement =
                "select count(*) from stop st " +
                "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where " +
                "st.RouteControl_ID = ? " +
                // filter stops included
                "and st.status in (0, 3, 4) " +
                "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Same stop set as getNumberOfStops, narrowed to stops where soil count or inscan has started.
     */
    public int getStopsInProgress(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;
        try {


            sqlStatement =
                "(select count(*) " + "from stop st " + "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
                "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " + ") ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();

            result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Integer percentage of started stops among counted stops, rounded down. Example: 7 of 9 gives
     * 700 / 9 = 77. Zero stops gives 0 rather than a division by zero.
     */
    public int getPercentage(long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int nos = 0;
        int sip = 0;
        int result = 0;

        try {
            sqlStatement =
                "select count(*)" +
                "from stop st " +
                "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? " +
                // filter stops included
                "and st.status in (0, 3, 4) " +
                "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            nos = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Each count runs in its own try, so a failed first count leaves nos at 0 and the result
        // becomes 0.
        try {
            sqlStatement =
                "(select count(*) " + "from stop st " + "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
                "where st.RouteControl_ID = ? and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
                "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " + ") ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            rs.next();
            sip = rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        if (nos == 0) {
            result = 0;
        } else {
            result = (100 * sip) / nos;
        }

        return result;
    }

    @Override
    public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlString =
                " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,   STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME  FROM V_STOCKROOMPERROUTE  ";

            if (!routeControlIds.isEmpty()) {
                sqlString =
                    sqlString + " WHERE " + prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
            }

            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            int idx = 0;
            // The fetch size is only an initial capacity hint for the list; it does not limit the
            // rows.
            al = new ArrayList(rs.getFetchSize());
            VStockRoomPerRoute vStockRoomPerRoute = null;
            while (rs.next()) {
                idx = 1;
                vStockRoomPerRoute = new VStockRoomPerRoute();
                vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
                vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
                vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
                vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
                vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
                vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
                long idStockRoom = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoom(null);
                }
                long idStockRoomLocation = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
                } else {
                    vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
                }
                // The stock room columns are read only when STOCKROOM_ID is not null. Otherwise
                // the three columns are skipped so the index stays aligned with the select list.
                if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
                    vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
                    vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
                    vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }

                al.add(vStockRoomPerRoute);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void updateRouteControlSortingStatus(ArrayList routes, int action) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        if (routes == null || routes.isEmpty()) {
            return;
        }
        Iterator it = routes.iterator();
        // The ids come from Long values, so only digits and separators enter the IN list. The
        // trailing ", " is cut off below.
        StringBuilder result = new StringBuilder("");
        while (it.hasNext()) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { ((Long) it.next()).longValue() + ", " });
        }

        String routeControlIDs = result.toString();
        routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);

        try {

            sqlStatement =
                "UPDATE ROUTECONTROL " + "SET SORTINGSTATUS = ?, " + " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

            stmt = con.prepareStatement(sqlStatement);

            switch (action) {
            case 0:
                stmt.setLong(1, 1);
                stmt.setLong(4, 0);
                break;
            case 1:
                stmt.setLong(1, 0);
                stmt.setLong(4, 1);
                break;
            case 2:
                stmt.setLong(1, 1);
                stmt.setLong(4, 2);
                break;
            // Any other action leaves parameters 1 and 4 unbound, so executing the statement fails
            // and goes to rollback.
            default:
                break;
            }
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } catch (Exception ex) {
            // Rolls back the whole current transaction, not only this update.
            Transaction.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate,
                                               long routeNumber) throws ServerArchipelException {
        String sqlStatement = null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;

        try {
            sqlStatement =
                "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r where r.ROUTE_ID=rc.ROUTE_ID and rc.SETTLEMENTSTATUS = 1 " +
                "and rc.PLANT_ID = ? and rc.DRIVINGDATE > ? and r.ROUTENUMBER = ? and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) " +
                "order by rc.DRIVINGDATE asc";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);
            stmt.setDate(2, drivingDate);
            stmt.setLong(3, routeNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(rc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rc;

    }

    @Override
    public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = " SELECT A.ROUTECONTROL_ID  FROM ROUTECONTROL A, ROUTE  WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";
            String sqlWhere = getSQLWhere(sc);
            // Bind variables are applied only when criteria produced a WHERE part, matching the
            // placeholders it added.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            Long id = null;
            while (rs.next()) {
                id = rs.getLong(1);
                al.add(id);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custID, long routeID) throws ServerArchipelException {
        // Delegates with both extra flags set to false.
        return this.getAllRouteControlsForSpecialOrders(sc, custID, routeID, false, false);
    }
}
