package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDDepot;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
    private IPDDepot pdDepot;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Inserts the stop-vo classes in the database using a PreparedStatement's
     * batch functionality
     *
     * @param stops the stops that will be inserted
     * @throws ServerArchipelException when one occured
     */

    public void batchInsertStops(ArrayList<Stop> stops) throws ServerArchipelException {
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Only the first stop's route control is read; the id read-back below assumes the whole
        // list belongs to it.
        long rc_id = stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1;
        int count = 0;
        int batchSize = 100;
        // Parameter order must match the column list: 14 placeholders after the sequence value,
        // bound strictly in the order of the idx++ calls below.
        String sql = "insert into STOP(STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, ROUTELISTINSTRUCTIONS, DELIVERYPOINT_ID,\n                          CONTACTPERSON_ID, STOPNUMBER, STATUS, CHARGEDELIVERYFEE, STOPTYPE, TRAVELMINUTES, VISITMINUTES, SYSTEMUSER_ID, TIMESTAMP)\n"
                + "\t\t\t\t  values(seq_STOP.nextval, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            stmt = con.prepareStatement(sql);
            for (Stop stop : stops) {
                int idx = 1;
                if (stop.getRouteControl() != null) {
                    stmt.setLong(idx++, stop.getRouteControl().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getRouteStop() != null) {
                    stmt.setLong(idx++, stop.getRouteStop().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getCustomer() != null) {
                    stmt.setLong(idx++, stop.getCustomer().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getRouteListInstructions() != null) {
                    // Instructions go to a CLOB column, so they are streamed with their length
                    // instead of bound as a plain string.
                    stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()),
                            stop.getRouteListInstructions().length());
                } else {
                    stmt.setNull(idx++, java.sql.Types.CLOB);
                }
                if (stop.getDeliveryPoint() != null) {
                    stmt.setLong(idx++, stop.getDeliveryPoint().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }
                if (stop.getContactPerson() != null) {
                    stmt.setLong(idx++, stop.getContactPerson().getID());
                } else {
                    stmt.setNull(idx++, java.sql.Types.NUMERIC);
                }

                stmt.setInt(idx++, stop.getStopNumber());
                stmt.setInt(idx++, stop.getStatus());
                stmt.setInt(idx++, stop.getDeliveryFee());
                stmt.setInt(idx++, stop.getStopType());
                stmt.setInt(idx++, stop.getTravelMinutes());
                stmt.setInt(idx++, stop.getVisitMinutes());
                stmt.setLong(idx++, getSysUserID());
                // Every row of the batch gets its own insert time, taken when it is bound.
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
                stmt.addBatch();
                count++;
                // Flushes every 100 rows to bound the driver's pending batch; the final
                // executeBatch after the loop sends the remainder, e.g. 250 stops run as 100, 100
                // and 50.
                if (count % batchSize == 0) {
                    stmt.executeBatch();
                }
            }
            stmt.executeBatch();

            // Ids are read back by selecting every STOP row of the first stop's route control in
            // ascending STOP_ID order and handing them out in list order. This only lines up when
            // every stop in the list shares that route control, no earlier stops exist for it, and
            // seq_STOP hands out rising values within the batch. Otherwise stops receive ids of
            // other rows. When the first stop has no route control, rc_id is -1 and no ids are
            // assigned at all.
            if (rc_id > 0) {
                // Closes the insert statement before reusing the variable for the select, so the
                // finally block only has to close the last one.
                DbUtils.close(rs, stmt);
                // assign the id to the newly created objects
                sql = "select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ? order by S.STOP_ID asc";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, rc_id);
                rs = stmt.executeQuery();
                for (Stop stop : stops) {
                    if (rs.next()) {
                        stop.setID(rs.getLong(1));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stopList) throws ServerArchipelException {
        // Returns null rather than an empty list for empty or null input; callers must handle
        // both.
        if (stopList == null || stopList.isEmpty()) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        try {
            String sqlStatement
                    = " SELECT s.stop_id, "
                    + "       s.stopnumber, "
                    + "       s.reasoncode_id, "
                    + "       s.arrivaltime, "
                    + "       c.customer_id, "
                    + "       c.customernumber, "
                    + "       c.name, "
                    + "       c.visitaddress_id, "
                    + "       dp.deliverypoint_id, "
                    + "       dp.description, "
                    + "       dp.gpslatitude, "
                    + "       dp.gpslongitude, "
                    + "       dp.deliveryaddress_id "
                    + "  FROM stop s "
                    + "  left outer join(deliverypoint dp "
                    + "  left outer join address a "
                    + "    on dp.deliveryaddress_id = a.address_id) on s.deliverypoint_id = dp.deliverypoint_id "
                    + "  join customer c "
                    + "    on c.customer_id = s.customer_link_id "
                    + "  join address cda "
                    + "    on cda.address_id = c.visitaddress_id "
                    + "  left outer join reasoncode RC "
                    + "    on rc.reasoncode_id = s.reasoncode_id "
                    + " where "
                    + prepareConditionsForSqlInSplitted("STOP_ID", stopList.stream().map(item -> item.getID()).collect(Collectors.toList()), stopList.size());

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint here; the list grows as rows are added.
            al = new ArrayList<Stop>(rs.getFetchSize());
            int index = 1;
            long id = -1;
            while (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                stop.setStopNumber(rs.getInt(index++));
                id = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reason code
                // from id 0. The same pattern is used for the addresses and the delivery point.
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(id));
                }
                stop.setArrivalTime(rs.getTime(index++));
                stop.setCustomer(new Customer(rs.getLong(index++)));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stop.getCustomer().setVisitAddress(new Address(id));
                }

                if (stop.getCustomer().getVisitAddress() != null) {
                    genericLoad(stop.getCustomer().getVisitAddress());
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setDescription(rs.getString(index++));
                    stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
                    stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
                    }

                    if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
                        genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
                    }

                    // Opening hours are loaded with one extra query per stop that has a delivery
                    // point.
                    stop.getDeliveryPoint().setOpeningHours(genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
                } else {
                    // Skips the four delivery point columns that were not read, keeping index
                    // aligned with the select list. Nothing is read after this, so it only matters
                    // if columns are appended later.
                    index += 4;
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
    public boolean existsStopForCustomer(long customerID, long stopID, Date dateActive, Date dateInactive) throws ServerArchipelException {
        Connection connection = Transaction.getConnection();
        PreparedStatement statement = null;
        String sqlStatement = null;
        ResultSet resultSet = null;

        try {
            sqlStatement = "select 1 "
                    + "  from STOP S "
                    + "  join ROUTESTOP RS "
                    + "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + "  join CUSTOMER C "
                    + "    on RS.CUSTOMER_ID = C.CUSTOMER_ID "
                    + " where C.CUSTOMER_ID = ? "
                    + "   and S.STOP_ID = ? "
                    + "   and RS.DATEACTIVE <= ? "
                    + "   and RS.DATEINACTIVE >= ?";

            statement = connection.prepareStatement(sqlStatement);
            int index = 1;
            statement.setLong(index++, customerID);
            statement.setLong(index++, stopID);
            statement.setDate(index++, dateActive);
            statement.setDate(index++, dateInactive);

            resultSet = statement.executeQuery();
            return resultSet.next();
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(resultSet, statement);
        }
        // Reached only after a handled SQLException; the result then reads as "no stop".
        return false;
    }

    @Override
    public String getRouteStopCode(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        try {
            sqlStatement = "select GETROUTESTOPCODE(?) "
                    + " from DUAL";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }
            // A NULL function result becomes an empty string, while a missing row or a handled
            // error gives null.
            return rs.getString(1) != null ? rs.getString(1) : "";
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public List<Long> getCustomerBySortSequence(long routeControlID, String sortSequence) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> foundCustomers = new ArrayList<>();

        try {
            String sqlStatement = "select C.CUSTOMER_ID "
                    + "  from STOP S "
                    + "  join ROUTESTOP RS "
                    + "    on RS.ROUTESTOP_ID = S.ROUTESTOP_ID "
                    + "  join CUSTOMER C "
                    + "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
                    + " where S.ROUTECONTROL_ID = ? "
                    + "   and RS.SORTSEQUENCE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setString(2, sortSequence);

            rs = stmt.executeQuery();

            while (rs.next()) {
                foundCustomers.add(rs.getLong(1));
            }
        } catch (SQLException exception) {
            ExceptionHandlerServer.handle(exception);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return foundCustomers;
    }

    /**
     * Returns null when the stop has no signature or when loading fails. Only the first row is
     * used if several exist.
     */
    public DeliverySignature getDeliverySignatureByStopID(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select DS.PERSONIDENTIFICATION,\r\n"
                    + "       DS.GPSTIME,\r\n"
                    + "       DS.GPSWIDTH,\r\n"
                    + "       DS.GPSLENGTH,\r\n"
                    + "       DS.BARCODE,\r\n"
                    + "       DS.SCANNEDYN,\r\n"
                    + "       DS.SCANTIMESTAMP,\r\n"
                    + "       DS.SYSTEMUSER_ID,\r\n"
                    + "       DS.TIMESTAMP\r\n"
                    + "  from DELIVERYSIGNATURE DS\r\n"
                    + " where DS.STOP_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            int index = 1;
            DeliverySignature deliverySignature = new DeliverySignature();
            deliverySignature.setStop(new Stop(stopID));
            deliverySignature.setPersonIdentification(rs.getString(index++));
            deliverySignature.setGpsTime(rs.getString(index++));
            deliverySignature.setGpsWidth(rs.getString(index++));
            deliverySignature.setGpsLength(rs.getString(index++));
            deliverySignature.setBarcode(rs.getString(index++));
            // SCANNEDYN is a Y/N flag; anything other than "Y" in any case, including NULL, reads
            // as false.
            deliverySignature.setScannedYN("Y".equalsIgnoreCase(rs.getString(index++)));
            deliverySignature.setScanTimestamp(rs.getTimestamp(index++));
            // getLong gives 0 for a NULL SYSTEMUSER_ID.
            deliverySignature.setSystemUserID(rs.getLong(index++));
            deliverySignature.setTimestamp(rs.getTimestamp(index++));

            return deliverySignature;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsPackingnoteForStopID(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select pn.packingnote_id "
                    + "from packingnote pn "
                    + "where pn.stop_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, Date routeDate) throws ServerArchipelException {
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTORoute> routes = new ArrayList<>();

        // The stop and its route control are loaded outside the try, so failures there are not
        // turned into an empty list.
        Stop stop = new Stop(stopID);
        loadInfo(stop);
        RouteControl rc = new RouteControl(stop.getRouteControl().getID());
        genericLoadInfo(rc);

        long depotID = pdDepot.getDepotIDForRouteID(rc.getRoute().getID());
        String routeCode = getRouteCode(stop.getRouteControl().getID());
        // The upper bound for candidate driving dates; routes are searched after routeDate up to
        // and including this date.
        LocalDate maxDate = getMaxDateToMoveInvoice(stop, routeCode, rc.getPlant().getID());

        try {
            String sqlStatement = "select R.ROUTE_ID, R.ROUTECODE, R.DESCRIPTION, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER "
                    + "  from ROUTE R "
                    + " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
                    + "where RC.DRIVINGDATE > ? "
                    + "and RC.DRIVINGDATE <= ? "
                    + "and RC.SETTLEMENTSTATUS = ? "
                    + "and R.PLANT_ID = ? "
                    + "and (RC.POCKETPCSTATUS = ? or RC.POCKETPCSTATUS = ? "
                    + "and not exists " + buildSqlCheckExistRecord() + ")";

            // The depot filter is appended last, so its parameter is bound last, after the six
            // fixed ones.
            if (depotID > 0) {
                sqlStatement += " and R.DEPOT_ID = ?";
            }

            // With the UNFCUSTOM module, route controls are excluded when their latest
            // finalization has started but not ended.
            if (hasUNFCUSTOM) {
                sqlStatement += " and not exists (select 1 "
                        + "         from ROUTECONTROLFINALIZATION RCF "
                        + "        where RCF.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                        + "          and RCF.STARTFINALIZATIONTIMESTAMP = "
                        + "              (select max(RCF1.STARTFINALIZATIONTIMESTAMP) "
                        + "                 from ROUTECONTROLFINALIZATION RCF1 "
                        + "                where RCF1.ROUTECONTROL_ID = RCF.ROUTECONTROL_ID) "
                        + "          and RCF.ENDFINALIZATIONTIMESTAMP is null)";
            }

            sqlStatement += " order by RC.DRIVINGDATE, R.ROUTE_ID, R.ROUTECODE, R.DESCRIPTION";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, Date.valueOf(maxDate));
            // Binding order: routeDate, maxDate, settlement status 1, current plant, pocket PC
            // statuses 0 and 3, then the optional depot.
            stmt.setInt(index++, 1);
            // The plant filter uses the session's current plant, while maxDate was computed with
            // the route control's plant.
            stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentPlantID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            if (depotID > 0) {
                stmt.setLong(index, depotID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                routes.add(extractRouteFromResultSet(rs));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // On a database error the caller gets an empty list, the same result as finding no
            // routes.
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routes;
    }

    private static String buildSqlCheckExistRecord() {
        return "(SELECT 1 FROM ROUTECONTROLRADOWNLOAD RCD\r\n"
                + "\t\t\t\t         where RCD.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t\t\t\t         fetch first 1 row only)";
    }

    private DTORoute extractRouteFromResultSet(ResultSet rs) throws SQLException {
        int index = 1;
        DTORoute route = new DTORoute(rs.getLong(index++));
        String routeCode = rs.getString(index++);
        route.setRouteCode(routeCode != null ? routeCode : "");
        String description = rs.getString(index++);
        route.setDescription(description != null ? description : "");
        route.setRouteControlId(rs.getLong(index++));
        Date drivingDate = rs.getDate(index++);
        if (drivingDate != null) {
            String dayOfTheWeek = ABSDateUtils.getDayOfTheWeek(ABSDateUtils.getABSDayOfWeek(drivingDate));
            // Capitalizes only the first letter of the day name, e.g. "MONDAY" becomes "Monday".
            dayOfTheWeek = dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1).toLowerCase();
            route.setDrivingDateDayOfWeek(dayOfTheWeek);
        } else {
            route.setDrivingDateDayOfWeek("");
        }
        // index is not incremented here because ROUTENUMBER is the last selected column.
        route.setNumber(rs.getInt(index));
        return route;
    }

    private Date getMinInvoiceDate(long stopID, long customerID) throws ServerArchipelException {
        int invoiceDateAssignment = systemSettingsAndModulesMgr.getIntSettingValue("INVOICEDATEASSIGNMENT");

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // With INVOICEDATEASSIGNMENT = 1, the original invoice date takes precedence when
            // present, otherwise the invoice date is used.
            String field = invoiceDateAssignment == 1 ? "NVL(IH.ORIGINALINVOICEDATE, IH.INVOICEDATE)" : "IH.INVOICEDATE";
            String sqlStatement = "select " + field + "  from INVOICEHEADER IH\n"
                    + " where IH.STOP_ID = ?\n"
                    + "   and IH.DELTOCUSTOMER_LINK_ID = ?\n"
                    + "   order by IH.INVOICEDATE\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            // Takes the first row ordered by INVOICEDATE, which is the earliest one. Without a
            // row, or after a handled error, the result is ABS's maximum date.
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ABSDateUtils.getABSMaxDate();
    }

    private List<LocalDate> getNextDatesForSameRouteDefinedInRouteControl(String routeCode, LocalDate invoiceDate, long plantId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LocalDate> nextPossibleMaxDateList = new ArrayList<>();
        try {
            String sqlStatement = "select RC.DRIVINGDATE "
                    + "  from ROUTE R "
                    + " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID "
                    + " where RC.DRIVINGDATE >= ? "
                    + "   and RC.DRIVINGDATE <= ? + 9 "
                    + "   and R.ROUTECODE = ? "
                    + "   and RC.PLANT_ID = ? "
                    + " order by RC.DRIVINGDATE";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, Date.valueOf(invoiceDate));
            stmt.setDate(index++, Date.valueOf(invoiceDate));
            stmt.setString(index++, routeCode);
            stmt.setLong(index, plantId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Assumes DRIVINGDATE is never NULL; otherwise toLocalDate would fail and the
                // handler below would return an empty list.
                LocalDate date = rs.getDate(1).toLocalDate();
                nextPossibleMaxDateList.add(date);
            }
            return nextPossibleMaxDateList;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return Collections.emptyList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
