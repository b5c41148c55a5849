package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Detaches a packing note from its bulk packing note and records the current user and time.
     */
    @Override
    public void updatePackingNoteWithBulkPackingNoteNull(final PackingNote pn) throws ServerArchipelException {

        String sql =
            "update PACKINGNOTE PN\n"
            + "   set PN.BULKPACKINGNOTE_ID = ?,\n"
            + "       PN.SYSTEMUSER_ID      = ?,\n"
            + "       PN.TIMESTAMP          = ?\n"
            + " where PN.PACKINGNOTE_ID = ?";

        Connection con = Transaction.getConnection();

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            // NUMERIC null clears the link to the bulk packing note.
            stmt.setNull(1, Types.NUMERIC);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, pn.getID());

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public PackingNote getBulkPackingNoteForChild(final long childPackingNoteNumber) throws ServerArchipelException {
        String sql = ""
            + "SELECT BPN.PACKINGNOTE_ID \r\n"
            + "  FROM PACKINGNOTE BPN, STATUS S\r\n"
            + " WHERE BPN.PACKINGNOTE_ID =\r\n"
            + "       (SELECT PN.BULKPACKINGNOTE_ID\r\n"
            + "          FROM PACKINGNOTE PN\r\n"
            + "         WHERE PN.NOTENUMBER = ?)\r\n"
            + "         AND S.STATUS_ID = BPN.STATUS_ID\r\n"
            + "         AND S.CODE <> 40\r\n"
            + "         AND S.STATUSTYPE = 'PN'";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The object is filled only when a row is found. Otherwise null is returned.
        PackingNote bulkPackingNote = new PackingNote();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, childPackingNoteNumber);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            bulkPackingNote.setID(rs.getLong(1));
            load(bulkPackingNote);

            return bulkPackingNote;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is reached only when the exception handler returns instead of throwing.
        return null;
    }

    @Override
    public void updatePackingNoteSignatureForDelNotes(long stopID, String dnNumbers) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update packingnote pn set pn.signed = ?, pn.systemuser_id = ?, pn.timestamp = ?, pn.deliverysignature_id = ? where pn.stop_id = ?";
            // each delivery note number of the comma separated list gets its own bind parameter
            List<String> noteNumbers = new ArrayList<>();
            if (dnNumbers != null) {
                for (String noteNumber : dnNumbers.split(",")) {
                    // Quotes are stripped because each number is bound as a parameter value rather
                    // than as a SQL literal. Blank entries, as in "1,,2", are dropped so they add
                    // no placeholder.
                    String trimmed = noteNumber.replace("'", "").trim();
                    if (!trimmed.isEmpty()) {
                        noteNumbers.add(trimmed);
                    }
                }
            }
            // An empty or null list yields "in (null)", which no row matches, so nothing is
            // updated while the SQL stays valid.
            sqlStatement += " and pn.notenumber in ("
                + (noteNumbers.isEmpty() ? "null" : String.join(",", Collections.nCopies(noteNumbers.size(), "?"))) + ")";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, "Y"); // packing note signed 'Y'
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            // The stop ID fills both the signature column and the stop filter.
            stmt.setLong(4, stopID); // use stopID as delivery note
                    // signature
            stmt.setLong(5, stopID);
            // The note numbers start at parameter 6 because the five fixed parameters come first.
            // For three numbers they use 6, 7 and 8.
            for (int i = 0; i < noteNumbers.size(); i++) {
                stmt.setString(6 + i, noteNumbers.get(i));
            }

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean hasDeliveryScansForPackingNote(long packingNoteNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT 1 FROM SCAN S WHERE S.DELIVERYNOTENUMBER = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, packingNoteNumber);
            rs = stmt.executeQuery();

            // Any single scan row for the note number is enough to return true.
            if (rs.next()) {
                return true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // With no scan, false is returned, and also after a handled exception.
        return false;
    }

    @Override
    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select count(1)\n"
                + "  from PACKINGNOTE PN\n"
                + "  join PACKINGNOTELINE PNL\n"
                + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                + "  join DISTRIBUTIONPOINT DP\n"
                + "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                + "  join DEPARTMENT D\n"
                + "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"
                + "  join CUSTOMER C\n"
                + "   on D.CUSTOMER_ID = C.CUSTOMER_ID\n"
                + "where PN.PACKINGNOTE_ID = ?\n"
                + "  and ((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n"
                + "      (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?))";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            // Customers with DELNOTEFORBULKPUTUPITEMS above 0 count lines with put-up type up to
            // 2. All other customers count only lines up to 1.
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

            // if can print
            if (rs.getLong(1) > 0) {
                return true;
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate) throws ServerArchipelException {
        // This overload always applies the cleanroom batch filter.
        return existsPackingNoteForDistributionPoint(distributionPointId, deliveryPointId, deliveryDate, true);
    }

    @Override
    public PackingNote existsPackingNoteForDistributionPoint(long distributionPointId, long deliveryPointId, Date deliveryDate, boolean forCleanroomBatch)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        PackingNote pn = null;

        try {
            conn = Transaction.getConnection();

            String sqlStatement = "   SELECT PN.PACKINGNOTE_ID\n   FROM PACKINGNOTE PN\n   WHERE    PN.STATUS_ID = ?\n   "
                + "AND PN.DISTRIBUTIONPOINT_ID = ?\n   "
                + "AND PN.DELIVERYPOINT_ID = ? \n   "
                + "AND PN.ORIGINALDELIVERYDATE >= ?\n"
                + (forCleanroomBatch ? "   AND PN.CLEANROOMBATCH = 'Y'\n" : "")
                + "   AND PN.DELIVERYDATE = ?\n";

            stmt = conn.prepareStatement(sqlStatement);
            // Only notes with status code 20 of type PN qualify.
            stmt.setLong(1, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(2, distributionPointId);
            stmt.setLong(3, deliveryPointId);
            // The same date is bound twice: original delivery date at or after it, and delivery
            // date equal to it.
            stmt.setDate(4, deliveryDate);
            stmt.setDate(5, deliveryDate);

            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteID = rs.getLong(1);
                pn = new PackingNote(packingNoteID);
                loadInfo(pn);      // basic info
                // The distribution point, department and customer are each loaded in order,
                // because each lookup reads the object loaded in the step before.
                genericLoadInfo(pn.getDistributionPoint());
                genericLoadInfo(pn.getDistributionPoint().getDepartment());
                genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer());
                pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Uses the connection passed in and closes only its own statement and result set.
     */
    private void loadPackingNoteBatchNumbers(Connection con, PackingNote packingNote) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> allBatchesConnectedToPN = new ArrayList<>();

        String sqlStatement =
            " select distinct CB.CLEANROOMBATCHNUMBER"
            + "  from CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCH CB"
            + "  where CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID"
            + "   and CBC.PACKINGNOTE_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNote.getID());

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Batch numbers are read as numbers and stored as their decimal strings.
                allBatchesConnectedToPN.add(String.valueOf(rs.getLong(1)));

            }
            // The list is set even when empty, so a note with no batches gets an empty list.
            packingNote.setCleanroomBatchNumbersList(allBatchesConnectedToPN);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
        // A null or empty list returns before any connection or statement is used.
        if ( (stops == null) || stops.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int count = 0;
        final int batchSize = 100;

        String sql = "update packingnote ";
        sql += "set stop_id = ?,";
        sql += "systemuser_id = ?,";
        sql += "timestamp = ?,";
        sql += "routecontrol_id = ?,";
        sql += "stopnumber = ? ";

        sql += "where packingnote_id in (select a.packingnote_id from packingnote a, distributionpoint b,";
        sql += "department c, status s where a.deliverydate = ? and a.distributionpoint_id = ";
        sql += "b.distributionpoint_id and b.department_id = c.department_id and c.customer_id = ? ";
        sql += "and a.status_id = s.status_id and a.route_id = ? ";
        sql += "and (s.code = ? or s.code = ? or s.code = ? or s.code = ?) ";
        // The second parameter switches the delivery point filter. With 2, "1 = ?" is false, so
        // deliverypoint_id must match. With 1 it is true, so any delivery point passes. Only notes
        // without a stop (null or 0) and in one of the four status codes are assigned.
        sql += "and nvl(a.stop_id, 0) = 0 and (a.deliverypoint_id = ? OR 1 = ?) )";

        try {
            stmt = con.prepareStatement(sql);

            for (Stop stop : stops) {
                long deliveryPointID = -1;
                // -1 stays in place when the route stop or its delivery point is missing. In that
                // case the flag below disables the delivery point filter.
                if ( (stop.getRouteStop() != null) && (stop.getRouteStop().getDeliveryPoint() != null)) {
                    deliveryPointID = stop.getRouteStop().getDeliveryPoint().getID();
                }

                int idx = 1;
                stmt.setLong(idx++, stop.getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, stop.getRouteControl().getID());
                stmt.setInt(idx++, stop.getStopNumber());

                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
                stmt.setLong(idx++, stop.getCustomer().getID());
                stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());
                stmt.setString(idx++, "10");
                stmt.setString(idx++, "20");
                stmt.setString(idx++, "30");
                stmt.setString(idx++, "60");
                stmt.setLong(idx++, deliveryPointID);

                // This value has to agree with the "1 = ?" term in the SQL. 2 turns the delivery
                // point filter on and 1 turns it off.
                if (deliveryPointID > 0) {
                    stmt.setLong(idx++, 2);
                } else {
                    stmt.setLong(idx++, 1);
                }

                stmt.addBatch();

                count++;
                // The batch is sent every 100 stops. The final executeBatch sends the remainder,
                // so 250 stops go out as 100, 100 and 50.
                if (count % batchSize == 0) { // flush
                    stmt.executeBatch();
                }
            }

            stmt.executeBatch(); // flush rest of statements
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public PackingNote getPackingNoteForExchangeCart(ExchangeCart exchangeCart, Date deliveryDate) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement =
                " select PN.PACKINGNOTE_ID"
                + "   from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? AND PN.ORIGIN = ?"
                + "  and PN.STATUS_ID in (?,?, ?) and PN.DELIVERYDATE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // Notes with status 10, 20 or 30 qualify for the exchange cart.
            long statusPackingNote = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

            stmt.setLong(1, exchangeCart.getDistributionPoint().getID());
            // Only notes whose origin is 0 are matched.
            stmt.setLong(2, 0L);
            stmt.setLong(3, statusPackingNote);
            stmt.setLong(4, statusInProgress);
            stmt.setLong(5, statusCompleted);
            stmt.setDate(6, deliveryDate);

            rs = stmt.executeQuery();
            // Only the first matching row is loaded, and no order is specified.
            if (rs.next()) {
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNote;
    }

    @Override
    public void updatePackingNoteForExchangeCart(long packingNoteID, String referenceNumber) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update packingnote pn set pn.referencenumber = ?, pn.status_id = ?, pn.systemuser_id = ?, pn.timestamp = ? where pn.packingnote_id = ?";
            // Setting the reference number also moves the note to status 20.
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, referenceNumber);
            stmt.setLong(2, statusInProgress);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, packingNoteID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void loadDetailsForContainerScan(PackingNote packingNote) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();

            String sqlStatement =
                "select R.ROUTE_ID,"
                + "        R.ROUTENUMBER,"
                + "        R.DESCRIPTION,"
                + "        DP.DISTRIBUTIONPOINT_ID,"
                + "        DP.DISTRIBUTIONPOINTNUMBER,"
                + "        DP.DESCRIPTION,"
                + "        DEP.DEPARTMENT_ID,"
                + "        DEP.DEPARTMENTNUMBER,"
                + "        DEP.DESCRIPTION,"
                + "        C.CUSTOMER_ID,"
                + "        C.CUSTOMERNUMBER,"
                + "        C.NAME,"
                + "        C.OWNEDCONTAINER,"
                + "        C.DEBTOR_ID,"
                + "        C.MASTERACCOUNT_ID"
                + "   from PACKINGNOTE PN"
                + "   join DISTRIBUTIONPOINT DP"
                + "     on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
                + "   join DEPARTMENT DEP"
                + "     on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID"
                + "   join CUSTOMER C"
                + "     on C.CUSTOMER_ID = DEP.CUSTOMER_ID"
                + "   left outer join ROUTE R"
                + "     on R.ROUTE_ID = PN.ROUTE_ID"
                + "  where PN.PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNote.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;

                long id = rs.getLong(idx++);
                // wasNull is checked because getLong returns 0 for a null route ID.
                if (!rs.wasNull()) {
                    packingNote.setRoute(new Route(id));
                    packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
                    packingNote.getRoute().setDescription(rs.getString(idx++));
                } else {
                    // The route is a left outer join, so its ID can be null. Skipping its number
                    // and description keeps idx aligned with the select order.
                    idx += 2;
                }

                // The distribution point, department and customer columns come from inner joins,
                // so they are read unconditionally.
                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().setDescription(rs.getString(idx++));

                packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                customer.setOwnedContainer(rs.getInt(idx++));
                // Debtor and master account are created with their IDs only.
                customer.setDebtor(new Debtor(rs.getLong(idx++)));
                customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                packingNote.getDistributionPoint().getDepartment().setCustomer(customer);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        try {
            long sizeStartID = pdSizeDefinition.getSizeStarID();

            con = Transaction.getConnection();
            String sqlStatement = "select pn.packingnote_id\r\n"
                + "  from packingnote       pn,\r\n"
                + "       packingnoteline   pl,\r\n"
                + "       department        d,\r\n"
                + "       distributionpoint dp\r\n"
                + " where d.customer_id = ?\r\n"
                + "   and dp.department_id = d.department_id\r\n"
                + "   and pn.distributionpoint_id = dp.distributionpoint_id\r\n"
                + "   and pn.deliverydate >= ?\r\n"
                + "   and pn.status_id in\r\n"
                + "       (select s.status_id\r\n"
                + "          from STATUS s\r\n"
                + "         where s.statustype = 'PN'\r\n"
                + "           and s.code in ('10', '20', '50'))\r\n"
                + "   and pl.packingnote_id = pn.packingnote_id\r\n"
                + "   and pl.product_id = ?\r\n"
                + ( (sizeID != sizeStartID) ? "   and pl.sizedefinition_id = ? " : "")
                + "   and pl.finishingmethod_id = ? order by pn.packingnote_id desc";

            stmt = con.prepareStatement(sqlStatement);
            int indx = 1;

            stmt.setLong(indx++, customerID);
            stmt.setDate(indx++, deliveryDate);
            stmt.setLong(indx++, productID);

            if (sizeID != sizeStartID) {
                stmt.setLong(indx++, sizeID);
            }

            stmt.setLong(indx++, fmID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNote = new PackingNote(rs.getLong(1));
                load(packingNote);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNote;
    }

    @Override
    public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException {
        long statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        // Headers are limited to status 30 notes on the customer's last two delivery dates.
        List<Date> lastTwoDeliveryDates = getLastTwoDeliveryDaysForCustomer(customerID, statusID);
        List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(customerID, statusID, lastTwoDeliveryDates);
        // Items are attached after the headers are built and matched by note number.
        fillPackingNoteItemsForPackingNotes(customerID, packingNoteHeaderDTOs);
        return packingNoteHeaderDTOs;
    }

    private void fillPackingNoteItemsForPackingNotes(long customerID, List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs) throws ServerArchipelException {
        // A null or empty header list skips the item query.
        if ( (packingNoteHeaderDTOs == null) || packingNoteHeaderDTOs.isEmpty()) {
            return;
        }
        List<Long> noteNumbers = packingNoteHeaderDTOs.stream().map(LAPackingNoteHeaderDTO::getNoteNumber).collect(Collectors.toList());
        List<LAPackingNoteItemDTO> packingNoteItemDTOs = getPackingNotesItemsForCustomerAndDeliveryNotes(customerID, (ArrayList) noteNumbers);
        Map<Long, List<LAPackingNoteItemDTO>> packingNoteItemsGroupedByNoteNumber = packingNoteItemDTOs.stream()
                                                                                                      .collect(Collectors.groupingBy(
                                                                                                                  LAPackingNoteItemDTO::getNoteNumber));
        packingNoteHeaderDTOs.stream()
                             .forEach(packingNote -> packingNote.setPackingNoteItems(packingNoteItemsGroupedByNoteNumber.get(packingNote.getNoteNumber())));
    }

}
