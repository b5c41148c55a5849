package obvatia.dal.billing;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for RouteControl rows. Both readers fetch columns by position, so every
 * read sequence must match the order of its SELECT list exactly.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    /**
     * Attaches RouteControlExtraInfo only when asked. A failed load is logged only, and the route
     * control is left with null extra info instead of failing the caller.
     */
    private void loadExtraInfo(final boolean loadExtraInfo, final RouteControl routecontrol) {
        if (!loadExtraInfo) {
            return;
        }
        try {
            final RouteControlExtraInfo rcExtraInfo = new RouteControlExtraInfo(routecontrol.getID());
            genericLoad(rcExtraInfo, false, RouteControlExtraInfo.class);
            routecontrol.setRouteControlExtraInfo(rcExtraInfo);
        } catch (Exception e) {
            // extra info is optional; log and continue without it
            routecontrol.setRouteControlExtraInfo(null);
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    @Override
    public List<RouteControl> getAvailableRouteControl(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction, so only the statement and result set
        // are closed here, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> al = null;
        try {
            String sqlStatement = "select A.ROUTECONTROL_ID," +
                    "        A.ROUTE_ID," +
                    "        A.DRIVINGDATE," +
                    "        ROUTE.ROUTENUMBER," +
                    "        A.PLANT_ID," +
                    "        ROUTE.DESCRIPTION," +
                    "        A.DRIVERNUMBER," +
                    "        A.RETURNSTATUS," +
                    "        A.SETTLEMENTSTATUS," +
                    "        (select E.NAME" +
                    "           from EMPLOYEE E" +
                    "          where E.EMPLOYEENUMBER = A.DRIVERNUMBER" +
                    "            and E.PLANT_ID = A.PLANT_ID) as name" +
                    "   from ROUTECONTROL A, ROUTE " +
                    "  where A.ROUTE_ID = ROUTE.ROUTE_ID ";
            // The caller's criteria are appended after the fixed route join. Binding happens only
            // when a where clause was produced, because without one there are no placeholders to
            // fill.
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>();
            while (rs.next()) {
                // Positions follow the SELECT list: id, route, date, route number, plant,
                // description, driver number, return status, settlement status, name.
                int index = 1;
                final RouteControl routecontrol = new RouteControl(rs.getLong(index++));
                routecontrol.setRoute(new Route(rs.getLong(index++)));
                routecontrol.setDrivingDate(rs.getDate(index++));
                routecontrol.getRoute().setRouteNumber(rs.getInt(index++));
                routecontrol.setPlant(new Plant(rs.getLong(index++)));
                routecontrol.getRoute().setDescription(rs.getString(index++));

                final Employee driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(index++));
                routecontrol.setDriver(driver);
                routecontrol.setReturnStatus(rs.getInt(index++));
                routecontrol.setSettlementstatus(rs.getInt(index++));

                // The name comes from a scalar subquery matched on driver number and plant. It is
                // null when no such employee exists, and it must be the only match or the query
                // fails.
                routecontrol.getDriver().setName(rs.getString(index++));
                al.add(routecontrol);
            }
        } catch (Exception e) {
            // After the handler runs, the result is null if the failure came before the list was
            // created, or a partial list if it came during iteration.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(final PreparedStatement stmtPD, final RouteControl routecontrol) throws Exception {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final List<Long> ids = new ArrayList<>();

        // Status lookups that fail are logged only, and loading continues with whatever IDs were
        // resolved.
        try {
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "10", ServerSessionMgr.getCurrentSession()
                            .getLocale())));
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "20", ServerSessionMgr.getCurrentSession()
                            .getLocale())));

            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "50", ServerSessionMgr.getCurrentSession()
                            .getLocale())));
            ids.add(Long.valueOf(appServerCache
                    .getStatusID("PN", "60", ServerSessionMgr
                            .getCurrentSession().getLocale())));

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        }

        try {
            // TABLE_FIELDS opens the column list. Everything read up to the truck fields below
            // depends on its order.
            String statement = " select " + TABLE_FIELDS;
            statement += ", RCT.TRUCK_ID,   RCT.MAXCONTAINERS " + getSQLNumberOfContainers()
                    + getSQLNumberOfNotProcessedPackingNotes();
            if (hasBagTag()) {
                // Each derived stop status is 1 when every stop of this route control has status
                // 1, 3 when every stop has 3, and 2 otherwise. A route control with no stops
                // yields 1, because the first count is already 0.
                statement += ", (select case\n"
                        + "         when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.unloadingstatus <> 1\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          1\n"
                        + "          when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.unloadingstatus <> 3\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          3\n"
                        + "          else\n"
                        + "          2\n"
                        + "       end from dual) " // unloading status
                        + " ,(select case\n"
                        + "         when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.sortingstatus <> 1\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          1\n"
                        + "          when (select count(*)\n"
                        + "                  from stop s\n"
                        + "                 where s.sortingstatus <> 3\n"
                        + "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n"
                        + "          3\n"
                        + "          else\n" + "          2\n" + "       end from dual) " // sorting status
                        + " ,(select count(bt.bagtag_id)\n"
                        + "  from bagtag bt, packingnote pn\n"
                        + " where bt.packingnote_id = pn.packingnote_id\n"
                        + "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') " // number of bags generated
                        + " ,(select count(bt.bagtag_id)\n"
                        + "  from bagtag bt, packingnote pn\n"
                        + " where bt.packingnote_id = pn.packingnote_id\n"
                        + "   and pn.routecontrol_id = A.routecontrol_id\n"
                        + "   and pn.status_id = (select status_id\n"
                        + "                         from status\n"
                        + "                        where statustype = 'PN'\n"
                        + "                          and code = '30') and bt.extrabag = 'N') " // number of bags processed
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.pickupstop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id) " // number of bags received
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.pickupstop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id\n"
                        + "   and bt.status = 1) " // number of bags sorted
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.stop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id) " // number of bags to be returned
                        + " ,(select count(*)\n"
                        + "  from bagtag bt, stop s\n"
                        + " where bt.stop_id = s.stop_id\n"
                        + "   and s.routecontrol_id = A.routecontrol_id\n"
                        + "   and bt.status = 1)"; // number of bags to be returned sorted
            }
            // These columns describe the main route, reached either through the route control
            // extra info or through the route's extra info. MAINROUTE is 'Y' when another route
            // control points to this one as its main route, or when this route is a main route
            // whose start date is before the driving date.
            if (hasCombinedRouteLogistics()) {
                statement += ",\t RCEI.MAINROUTECONTROL_ID RCEIMR,"
                        + "    MRC.DRIVINGDATE, "
                        + "\t MRC.PLANT_ID MRCPLANTID,"
                        + "    MRCP.CODE MRPC, "
                        + " \t RRCEI.ROUTE_ID RRCEIROUTEID,"
                        + "    RRCEI.STARTTIME RRCEISTARTTIME,"
                        + "    RRCEI.ENDTIME RRCEIENDTIME,"
                        + "    TMRC.TRUCK_ID TMRCTRUCKID,"
                        + "    TMRC.CODE TMRTRUCKCODE, "
                        + "  MRD.EMPLOYEE_ID MRDE,"
                        + "    MRD.EMPLOYEENUMBER MRDENR,"
                        + "    MRD.NAME MRDEN, "
                        + "  MRDM.MOBILEDEVICE_ID MRDMM,"
                        + "    MRDM.CODE MRDMC,"
                        + "    MRDM.DESCRIPTION MRDMD,"
                        + " \t REI.ROUTE_ID REIROUTEID,"
                        + " \t REI.MAINROUTE_ID REIMAINROUTEID,"
                        + " \t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, "
                        + "   RREI.PLANT_ID RREIPLANTID, "
                        + "  MRP.CODE MPC,"
                        + " \t RREI.STARTTIME RREISTARTTIME,"
                        + "    RREI.ENDTIME RREIENDTIME, "
                        + " \t TREI.TRUCK_ID TREITRUCKID, "
                        + " \t TREI.CODE TREICODE, "
                        + " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, "
                        + " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, "
                        + " \t EREI.NAME EREINAME, "
                        + " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID,"
                        + "    MDREI.CODE MDREICODE, "
                        + " \t MDREI.DESCRIPTION MDREIDESCRIPTION, "
                        + "   (case when exists"
                        + "           (select 1"
                        + "              from ROUTECONTROLEXTRAINFO RCEI"
                        + "             where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y'"
                        + "          else "
                        + "          case when exists (select 1"
                        + "                     \t\t\t\t \tfrom ROUTEEXTRAINFO REI"
                        + "                    \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N'"
                        + "           end"
                        + "     end) as MAINROUTE ";
            }

            if (hasROUTEASSISTANT()) {
                // These values come from the latest download attempt, found by the maximum start
                // timestamp. The grouped count returns no row, and so null, when there were no
                // downloads; getByte then reads that null as 0.
                statement +=
                        ",(select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID)"
                                +
                                ", (select ENDDOWNLOADTIMESTAMP from ROUTECONTROLRADOWNLOAD" +
                                "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID" +
                                "         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID = A.ROUTECONTROL_ID))" +
                                ", (select count(ROUTECONTROLRADOWNLOAD_ID) from ROUTECONTROLRADOWNLOAD" +
                                " where ROUTECONTROL_ID = A.ROUTECONTROL_ID group by ROUTECONTROL_ID) ";
            }

            // The driver join accepts an employee of the same plant, or one with WORKSPOT = 1 from
            // any plant. The truck is matched by code within the plant.
            statement +=
                    "  from ROUTECONTROL A " +
                            "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "
                            +
                            "  left outer join EMPLOYEE E on A.DRIVERNUMBER = E.EMPLOYEENUMBER and (A.PLANT_ID = E.PLANT_ID or E.WORKSPOT = 1) "
                            +
                            "\t left outer join TRUCK RCT on A.TRUCKCODE = RCT.CODE AND A.PLANT_ID = RCT.PLANT_ID ";

            if (hasCombinedRouteLogistics()) {
                statement +=
                        "left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" +
                                "    on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID\r\n" +
                                "  left outer join ROUTECONTROL MRC\r\n" +
                                "    on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" +
                                "\t left outer join ROUTE RRCEI\r\n" +
                                "  \ton RRCEI.ROUTE_ID = MRC.ROUTE_ID"
                                + "\t left outer join TRUCK TMRC\r\n" +
                                "  \ton MRC.TRUCKCODE = TMRC.CODE "
                                +
                                " left outer join EMPLOYEE MRD\r\n" +
                                "    on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" +
                                "  left outer join MOBILEDEVICE MRDM\r\n" +
                                "    on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" +
                                "  left outer join ROUTEEXTRAINFO REI\r\n" +
                                "    on A.ROUTE_ID = REI.ROUTE_ID\r\n" +
                                "  left outer join ROUTE RREI\r\n" +
                                "    on REI.MAINROUTE_ID = RREI.ROUTE_ID\r\n" +
                                "  left outer join TRUCK TREI\r\n" +
                                "    on RREI.TRUCK_ID = TREI.TRUCK_ID\r\n" +
                                "  left outer join EMPLOYEE EREI\r\n" +
                                "    on RREI.DRIVER_ID = EREI.EMPLOYEE_ID\r\n" +
                                "  left outer join MOBILEDEVICE MDREI\r\n" +
                                "    on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID\r\n" +
                                "  left outer join PLANT MRCP\r\n" +
                                "    on MRCP.PLANT_ID = RRCEI.PLANT_ID\r\n" +
                                "  left outer join PLANT MRP\r\n" + "    on MRP.PLANT_ID = RREI.PLANT_ID\r\n";
            }

            // The only placeholder in the statement, bound to this route control's ID.
            statement += " where A.ROUTECONTROL_ID = ? ";

            stmt = Transaction.getConnection().prepareStatement(statement);
            stmt.setLong(1, routecontrol.getID());

            rs = stmt.executeQuery();
            // When no row is found, the first result set is closed before the one from reload
            // replaces it, so the reads below use the reloaded rows.
            if (!rs.next()) {
                rs.close();
                rs = reload(stmt, routecontrol);
            }

            int idx = 1;

            final long id2 = rs.getLong(idx++);
            routecontrol.setRoute(new Route(id2));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));

            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));

            final Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++));
            routecontrol.setDriver(driver);

            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing packing day apart
            // from ID 0. The same pattern applies to the AR balance below.
            final long id12 = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setPackingDay(null);
            } else {
                routecontrol.setPackingDay(new Day(id12));
            }

            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));

            final Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));
            routecontrol.setTruck(truck);

            routecontrol.setPlant(new Plant(rs.getLong(idx++)));
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));
            final long id37 = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setARBalance(null);
            } else {
                routecontrol.setARBalance(new ARBalance(id37));
            }
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            routecontrol.setStartMileage(rs.getDouble(idx++));
            routecontrol.setEndMileage(rs.getDouble(idx++));
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setActiveStockCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(idx++)));
            routecontrol.setSafetyRemarks(rs.getString(idx++));
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
            // A null export date stays null instead of becoming a default value.
            final Date exportDate = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));

            routecontrol.setExpenseparking(rs.getDouble(idx++));
            routecontrol.setExpensetolls(rs.getDouble(idx++));
            routecontrol.setExpensefuel(rs.getDouble(idx++));
            routecontrol.setExpenserepair(rs.getDouble(idx++));
            routecontrol.setExpensefood(rs.getDouble(idx++));
            routecontrol.setExpenselodging(rs.getDouble(idx++));
            routecontrol.setRaandroidversion(rs.getInt(idx++));
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
            // This flag is compared without regard to case, unlike the other Y/N columns.
            routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));

            routecontrol.setReturnStatus(rs.getInt(idx++));
            routecontrol.getRoute().setStartTime(rs.getTime(idx++));
            routecontrol.getRoute().setEndTime(rs.getTime(idx++));

            // When no employee row was joined, the employee number and name columns are skipped.
            // This keeps idx aligned with the SELECT list, and the driver built earlier from the
            // driver number is kept.
            final long employeeID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routecontrol.setDriver(new Employee(employeeID));
                routecontrol.getDriver().setEmployeeNumber(rs.getLong(idx++));
                routecontrol.getDriver().setName(rs.getString(idx++));
            } else {
                // skip employee number and name
                idx += 2;
            }

            routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpLastTimestamp(rs.getTimestamp(idx++));
            routecontrol.setBulkPutUpUserID(rs.getLong(idx++));
            // These are the RCT.TRUCK_ID and MAXCONTAINERS columns, then the container and
            // packing-note counts. They are selected directly after TABLE_FIELDS and must stay in
            // this position.
            routecontrol.getTruck().setID(rs.getLong(idx++));
            routecontrol.getTruck().setMaxContainers(rs.getInt(idx++));
            routecontrol.setNumberOfContainers(rs.getLong(idx++));
            routecontrol.setNoOfProcessedPn(rs.getLong(idx++));

            if (hasBagTag()) {
                routecontrol.setUnloadingStatus(rs.getInt(idx++));
                routecontrol.setSortingStatusBag(rs.getInt(idx++));
                routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
                routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
                // Not processed is derived, not selected. For example, 12 bags generated and 9
                // processed give 3. Only non-extra bags enter either count.
                routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated()
                        - routecontrol.getNoOfBagsProcessed());
                routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
                routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
                // To sort = received minus sorted. For example, 10 received and 4 sorted give 6.
                routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
                // To return and sort = to return minus to return sorted. For example, 5 minus 2
                // gives 3.
                routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned()
                        - routecontrol.getNoOfBagsToBeReturnedSorted());
            }

            if (hasROUTEASSISTANT()) {
                // A fresh download record is created on every load, even when the route control
                // has no downloads and all three values are null or 0.
                routecontrol.setRouteControlRADownload(new RouteControlRADownload());
                routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(idx++));
                routecontrol.getRouteControlRADownload().setAttemptsDownload(rs.getByte(idx++));
            }

            if (hasCombinedRouteLogistics()) {
                // The mapper continues from the current position and returns the next unread
                // index.
                idx = mapResultSetForCombineRouteLogistics(routecontrol, rs, idx);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
}
