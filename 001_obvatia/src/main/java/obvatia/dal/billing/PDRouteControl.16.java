package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    private IPDEmployee pdEmployee;

    private IPDStop pdStop;

    private DatabaseSettingsCache databaseSettingsCache;

    @Override
    public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routeControl)
            throws ServerArchipelException {
        // Connections come from the current transaction and are not closed here; only the result
        // set and statement are.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            // Only stops with status 0 or 3 count; DISTINCT returns each customer once. The
            // customers carry only their id.
            sqlStatement =
                    "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();
            list = new ArrayList<Customer>();
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);

        }

        // Reached only after a handled SQL error; an empty result from the query returns the empty
        // list above instead.
        return Collections.emptyList();
    }

    @Override
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                    "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            // Unlocking clears both the workstation and the lock time; locking stamps the
            // session's workstation and the current time.
            if (unlock) {
                // unlock = null. null workstation and null time
                stmt.setNull(1, java.sql.Types.NUMERIC);
                stmt.setNull(2, java.sql.Types.TIMESTAMP);
            } else {
                stmt.setLong(1, getSession().getWorkstation().getID());
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;

        double totalCodPreBilled = 0;
        double totalCodPayThisAmnt = 0;
        double totalCodPlusAdj = 0;
        double totalCodMinusAdj = 0;

        double totalChargePreBilled = 0;
        double totalChargePayThisAmnt = 0;
        double totalChargePlusAdj = 0;
        double totalChargeMinusAdj = 0;

        try {
            String sqlStatement =
                    "SELECT IH.INVOICEHEADER_ID\n" +
                            "  FROM INVOICEHEADER IH\n" +
                            " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                            "   AND IH.DOCUMENTTYPE = ?\n" +
                            "   AND IH.INVOICETYPE = ?\n" +
                            "   AND IH.INVOICEDATE <= ?\n" +
                            "   AND IH.ROUTE_ID = ?\n" +
                            "   AND IH.STOP_ID IS NULL\n" +
                            "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";

            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setDate(idx++, routeControl.getDrivingDate());
            stmt.setLong(idx++, routeControl.getRoute().getID());
            stmt.setString(idx++, "1");
            rs = stmt.executeQuery();
            // Each matching invoice is attached to the stop loaded by routeStop.getSystemUserID()
            // and to this route control, then stored before its amounts are summed. Storing inside
            // the loop means a failure partway leaves earlier invoices updated.
            while (rs.next()) {
                found = true;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
                genericLoad(ih);
                Stop stop = new Stop(routeStop.getSystemUserID());
                genericLoad(stop);
                ih.setStop(stop);
                ih.setRouteControl(routeControl);
                genericStore(ih);
                // Only payment methods 1 and 2 accumulate totals; any other method still moves the
                // invoice but adds nothing. Pre-billed amount feeds both the pre-billed and the
                // pay-this-amount totals.
                if (routeStop.getCustomer().getPaymentMethod() == 1) {
                    totalCodPreBilled += ih.getPreBilledAmount();
                    totalCodPayThisAmnt += ih.getPreBilledAmount();
                    totalCodPlusAdj += ih.getTotalPlusAdjustment();
                    totalCodMinusAdj += ih.getTotalMinusAdjustment();
                }
                if (routeStop.getCustomer().getPaymentMethod() == 2) {
                    totalChargePreBilled += ih.getPreBilledAmount();
                    totalChargePayThisAmnt += ih.getPreBilledAmount();
                    totalChargePlusAdj += ih.getTotalPlusAdjustment();
                    totalChargeMinusAdj += ih.getTotalMinusAdjustment();
                }
            }
            // The route control is reloaded before adding, so totals build on stored values rather
            // than on a possibly stale in-memory copy; nothing is reloaded or changed when no
            // invoice matched. For example, a stored COD pre-billed total of 100 plus invoices of
            // 20 and 30 gives 150. The new totals are only set on the object here, not stored.
            if (found) {
                load(routeControl);
                routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
                routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
                routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
                routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);

                routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
                routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
                routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
                routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            List<Long> ids = new ArrayList<Long>();
            // The ids arrive as one comma-separated string; any empty or non-numeric part throws
            // NumberFormatException, which is handled like a database error and leaves nothing
            // updated.
            for (String part : routeControlIDs.split(",")) {
                ids.add(Long.parseLong(part.trim()));
            }
            sqlStatement =
                    "UPDATE ROUTECONTROL SET POCKETPCSTATUS = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                            " WHERE " + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", ids.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, pocketPCStatus);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            for (Long id : ids) {
                stmt.setLong(index++, id);
            }

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            sqlStatement =
                    "select distinct bu.businessunit_id \n" +
                            "from routecontrol rc, customer c, businessunit bu, plant p \n" +
                            "where rc.route_id = ? \n" +
                            "and rc.plant_id = p.plant_id \n" +
                            "and bu.plant_id = p.plant_id \n" +
                            "and c.customer_id = ? \n" +
                            (drivingDate != null ? "and rc.drivingdate = ? \n" : "");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            if (drivingDate != null) {
                stmt.setDate(3, drivingDate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 signals both "not found" and a handled failure.
                return -1; // not found
            } else {
                return rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement =
                    "UPDATE routecontrol rc\n" +
                            "   set rc.emailstatuscntusagerpt = ?, \n" +
                            "       rc.systemuser_id = ?, \n" +
                            "       rc.timestamp =?  \n" +
                            " WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasBDE() {
        return CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }

    @Override
    public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement =
                    "UPDATE routecontrol rc\r\n" +
                            "   SET rc.emailstatuscntusagerpt =\r\n" +
                            (checkForStatusNotApplicable ? "       (case when\r\n" +
                                    "        ? = (select sum(s.emailstatuscntusagerpt)\r\n" +
                                    "               from stop s\r\n" +
                                    "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n" +
                                    "        else\r\n"
                                    : ""
                            ) +
                            // take the min status of the stops that is greater than the given status
                            "        (select min(s.emailstatuscntusagerpt)\r\n" +
                            "           from stop s\r\n" +
                            "          where s.routecontrol_id = rc.routecontrol_id\r\n" +
                            "            and s.emailstatuscntusagerpt > ?) " + (checkForStatusNotApplicable
                                    ? " end ), "
                                    : ", ") +
                            "       rc.systemuser_id = ?,\r\n" +
                            "       rc.timestamp =? \r\n" +
                            " WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Binding count depends on checkForStatusNotApplicable: three status values with the
            // CASE expression, one without, before the user, timestamp and id.
            if (checkForStatusNotApplicable) {
                stmt.setInt(idx++, 0);
                stmt.setInt(idx++, 0);
            }
            stmt.setInt(idx++, 0);

            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
        // Without a driver set, take the route's driver, if it has one.
        Employee driver = obj.getDriver();
        if (driver == null) {
            Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
            if (routeDriver != null) {
                obj.setDriver(routeDriver);
            }
        }
    }

    @Override
    public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID)
            throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // picked up containers of the distribution point on stops of route controls driven on collectionDate
        try {
            sqlStatement =
                    "SELECT COUNT(1)\r\n" +
                            "  FROM PICKEDUPCONTAINERS PC\r\n" +
                            "  JOIN STOP S\r\n" +
                            "    ON PC.STOP_ID = S.STOP_ID\r\n" +
                            "  JOIN ROUTECONTROL RC\r\n" +
                            "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                            " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n" +
                            "   AND RC.DRIVINGDATE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distrPointID);
            stmt.setDate(2, collectionDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // COUNT always yields one row, so the result is true when at least one picked-up
            // container exists for that point and date.
            return rs.getLong(1) > 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updatePackingStatusAfterPNReduce(ArrayList<Long> pnIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            long statusPN =
                    appServerCache.getStatusID("PN", "10", getSession().getLocale());
            String sqlStatement =
                    "update ROUTECONTROL A\n" +
                            "   set A.PACKINGSTATUS = ?, A.SYSTEMUSER_ID = ?, A.TIMESTAMP = ?\n" +
                            " where A.ROUTECONTROL_ID in (select distinct PN.ROUTECONTROL_ID\n" +
                            "                               from PACKINGNOTE PN\n" +
                            "                              where PN.STATUS_ID = ? and\n" +
                            prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) +
                            ")";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The value 2 is written as the new packing status for every route control owning a
            // matching packing note in the looked-up status.
            stmt.setLong(index++, 2L);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, statusPN);
            for (int i = 0; i < pnIDs.size(); i++) {
                stmt.setLong(index++, pnIDs.get(i));
            }

            long rows = stmt.executeUpdate();
            logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
        } catch (Exception e) {
            // Failures are only logged here, unlike the other methods, so a caller is not told the
            // packing status update failed.
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param deliveryDateDate : if this is the maximum date, selects route controls with original driving date
     *                         from today on, else selects route controls with exactly this original driving date
     */
    @Override
    public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber,
                                                                  long chainID, long masterAccountID,
                                                                  Date deliveryDateDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // use Set to avoid duplicate route controls
        Set<RouteControl> al = new HashSet<RouteControl>();
        long customerID = -1;
        long previousCustomerID = -1;

        try {
            // A date equal to the maximum date means "from today on": the query then uses >= with
            // the current date instead of = with the given date.
            boolean selectionByDeliveryDate =
                    ABSDateUtils.compareSQLDates(deliveryDateDate, ABSDateUtils.getABSMaxDate()) != 0;

            String sqlStatement =
                    " select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n" +
                            "  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n" +
                            " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n" +
                            "   and RC.ROUTE_ID = R.ROUTE_ID \n" +
                            "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
            if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
                // The upper bound is bound first and the lower second, matching the order of the
                // two placeholders; the range filter applies only when both numbers are positive.
                sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n" + "   and C.CUSTOMERNUMBER >= ? \n";
            }
            if (chainID > 0) {
                sqlStatement += "   and C.CHAIN_ID = ? \n";
            }
            if (masterAccountID > 0) {
                sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n";
            }
            sqlStatement +=
                    "   and S.STATUS not in (?, ?) \n" +
                            "   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n" +
                            "   and RC.INVOICESGENERATED = ? \n" + " order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameters are bound in the same order and under the same conditions as the optional
            // clauses were appended. Adding a clause above needs a matching bind here at the same
            // position.
            if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
                stmt.setLong(index++, maxCustomerNumber);
                stmt.setLong(index++, minCustomerNumber);
            }
            if (chainID > 0) {
                stmt.setLong(index++, chainID);
            }
            if (masterAccountID > 0) {
                stmt.setLong(index++, masterAccountID);
            }
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            if (selectionByDeliveryDate) {
                stmt.setDate(index++, deliveryDateDate);
            } else {
                // The current time is truncated to a day only by the database comparison on the
                // DATE column, so this acts as "today".
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            }
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;

                customerID = rs.getLong(index++);
                // Rows are ordered by customer, then original driving date, so skipping repeats of
                // the previous customer keeps only the earliest route control per customer. The
                // check depends on that ORDER BY; without it a customer could contribute several
                // route controls.
                if (previousCustomerID != -1 && customerID == previousCustomerID) {
                    continue;
                }

                RouteControl rc = new RouteControl(rs.getLong(index++));
                load(rc);
                rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));
                al.add(rc);
                previousCustomerID = customerID;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // The cast holds only while Collectors.toList() returns an ArrayList. The HashSet gives
        // the result no defined order, so the customer ordering of the query is lost here.
        return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
    }

    @Override
    public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            stmt = con.prepareStatement("select RC.POCKETPCSTATUS " +
                    "  from ROUTECONTROL RC, STOP S " +
                    " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
                    "   and S.STOP_ID = ? "                           // 1
            );
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            // 0 is returned both when the stop has no route control and after a handled failure.
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select max(rc.drivingdate) " +
                        " from routecontrol rc\r\n" +
                        " where rc.routecontrol_id in " +
                        "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();
            // max() yields one row even with no moved stop, so null comes back through getDate
            // rather than from this branch.
            if (!rs.next()) {
                return null;
            }

            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select count(*)\r\n" +
                        "  from ROUTECONTROL RC\r\n" +
                        " where RC.ROUTECONTROL_ID = ?\r\n" +
                        "   and RC.SETTLEMENTSTATUS = ?\r\n";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, routeControlID);
            // Settled means settlement status 3 only; the WebX check below also accepts 4.
            stmt.setInt(2, 3);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            return rs.getInt(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql =
                "select 1 \n" +
                        "  from ROUTECONTROL RC \n" +
                        " where RC.ROUTECONTROL_ID = ? \n" +
                        "   and RC.SETTLEMENTSTATUS in (?, ?)\n";
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, routeControlID);
            stmt.setInt(2, 3);
            stmt.setInt(3, 4);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
