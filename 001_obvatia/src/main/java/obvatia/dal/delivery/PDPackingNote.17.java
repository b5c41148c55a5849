package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
    private IPDPackingNoteContainer pdPackingNoteContainer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public int getRemainingPNNotesForNotConsignment(long customerID, long departmentID, long pnID, Date toDate,
                                                    boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint,
                                                    String maxDelPoint, int consNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        // settings fall back to defaults when they cannot be read
        int consNotePerBU;
        try {
            consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            consNotePerBU = 0;
        }
        int bulkOnConsNote;
        try {
            bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bulkOnConsNote = 0;
        }
        int consNoteProcedure;
        try {
            consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            consNoteProcedure = 1;
        }

        try {
            sqlStatement = "select count(PN.PACKINGNOTE_ID) "
                    + "from PACKINGNOTE PN , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP "
                    + "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
                    + "AND DEP.CUSTOMER_ID = ? "
                    + "and PN.STATUS_ID NOT IN (?, ?)  "
                    + "and DIP.DEPARTMENT_ID = ? "
                    + "and pn.packingnote_id != ? and ";
            // The "and " already appended above expects a condition here; when onDeliveryDateOnly
            // is false and the procedure is neither 1 nor 2, the statement continues directly with
            // the next optional clause and the resulting SQL is malformed.
            if (onDeliveryDateOnly || consNoteProcedure == 2) {
                sqlStatement += "PN.DELIVERYDATE = ? ";
            } else if (consNoteProcedure == 1) {
                sqlStatement += "PN.DELIVERYDATE <= ? ";
            }
            sqlStatement += (excludeCorrections ? " AND PN.ORIGIN <> 3" : "");
            if (minDepartmentNr != -1) {
                sqlStatement += " AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
            }
            if (minDelPoint != null) {
                sqlStatement += " AND DP.CODE >= ? AND DP.CODE <= ? ";
            }
            // Values 1 and 2 both restrict the count to the session's current business unit; any
            // other value leaves business units unfiltered.
            if (consNotePerBU == 1 || consNotePerBU == 2) {
                sqlStatement += " AND PN.PROCESSBUSINESSUNIT_ID = ? ";
            }
            if (deliveryPointID != -1) {
                sqlStatement += " AND PN.DELIVERYPOINT_ID = ? ";
            }
            // With bulk not allowed on consignment notes, only packing notes without a bulk
            // packing note (null or 0) are counted.
            if (bulkOnConsNote == 0) {
                sqlStatement += "AND nvl(PN.BULKPACKINGNOTE_ID, 0) = 0 ";
            }
            // The ORDER BY does not affect a count(*) result; it is kept in the same shape as the
            // listing queries, with level 3 sorting by delivery point code first.
            sqlStatement += " order by " + (consNoteLevel == 3 ? " DP.CODE, " : "")
                    + " DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in exactly the order their placeholders were appended; any new
            // optional clause must be added at the same relative position in both the SQL building
            // and the binding.
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // The two excluded status IDs are resolved per locale from the cache for the "PN"
            // codes "30" and "40".
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            stmt.setLong(idx++, departmentID);
            stmt.setLong(idx++, pnID);
            // The bind condition must match the SQL branches above: a date placeholder exists only
            // when onDeliveryDateOnly is set or the procedure is 1 or 2, so for any other
            // procedure value no date is bound and toDate is ignored.
            if (onDeliveryDateOnly || consNoteProcedure == 2 || consNoteProcedure == 1) {
                stmt.setDate(idx++, toDate);
            }
            if (minDepartmentNr != -1) {
                stmt.setLong(idx++, minDepartmentNr);
                stmt.setLong(idx++, maxDepartmentNr);
            }
            if (minDelPoint != null) {
                stmt.setString(idx++, minDelPoint);
                stmt.setString(idx++, maxDelPoint);
            }
            if (consNotePerBU == 1 || consNotePerBU == 2) {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if (deliveryPointID != -1) {
                stmt.setLong(idx++, deliveryPointID);
            }

            // Stays -1 if the query returns no row; a count query normally returns exactly one
            // row, so -1 here and in the catch block both signal that no count was obtained.
            int noOfRowsFound = -1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                noOfRowsFound = rs.getInt(1);
            }
            return noOfRowsFound;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void setNotesForConsignment(List<PackingNote> notes, long consignmentNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        // One timestamp is taken before the update, so every note updated in this call receives
        // the same value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            // An empty list would produce an IN condition without any values, so the update is
            // skipped entirely.
            if ((notes == null) || notes.isEmpty()) {
                return;
            }
            sqlStatement = "update PACKINGNOTE PN\n"
                    + "   set PN.CONSIGNMENTNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n"
                    + " where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", notes.size());

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, consignmentNoteID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            // The note IDs occupy placeholders 4 to size + 3; for example, 3 notes bind to
            // positions 4, 5 and 6 after the three SET values.
            for (int k = index; k < notes.size() + index; k++) {
                stmt.setLong(k, notes.get(k - index).getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The short form checks both packing notes and delivery variations, using delivery point 0,
     * which the nvl in the query also uses for variations without a delivery point.
     */
    @Override
    public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, java.sql.Date deliveryDate) throws ServerArchipelException {
        return arePackingNotesForCustomerRouteDate(customerID, routeID, deliveryDate, false, 0);
    }

    /**
     * Checks if there are packing notes that have certain status or, unless only packing notes are checked,
     * unprocessed delivery variations for the debtor up to the same date
     *
     * @param customerID
     * @param routeID
     * @param deliveryDate
     * @return boolean
     * @throws ServerArchipelException
     */
    @Override
    public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, boolean checkOnlyPackingNote, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select count(*) "
                    + "from PACKINGNOTE A, DISTRIBUTIONPOINT B,DEPARTMENT C, STATUS S "
                    + "where A.DELIVERYDATE = ? and "
                    + "A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID "
                    + "and B.DEPARTMENT_ID = C.DEPARTMENT_ID "
                    + "and C.CUSTOMER_ID = ? "
                    + "and A.STATUS_ID = S.STATUS_ID "
                    + "and A.ROUTE_ID = ? "
                    + "and (S.CODE = ? or S.CODE = ? or S.CODE = ? or S.CODE = ?) "
                    + (checkOnlyPackingNote ? "" :
                    	("and nvl(A.STOP_ID, 0) = 0 "
                    		+ "union all "
                    		+ "select count(*) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEPT "
                    		+ "where DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N' and DV.AMOUNT > 0 "
                    		+ "and DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID and DEPT.CUSTOMER_ID = ? "
                                + "and nvl ( dip.deliverypoint_id, 0) = ? "));

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, routeID);
            stmt.setString(i++, "10");
            stmt.setString(i++, "20");
            stmt.setString(i++, "30");
            stmt.setString(i++, "60");
            // These three binds belong to the UNION ALL branch and must be present exactly when
            // that branch is in the SQL.
            if (!checkOnlyPackingNote) {
            	stmt.setDate(i++, deliveryDate);
            	stmt.setLong(i++, customerID);
            	stmt.setLong(i++, deliveryPointID);
            }

            rs = stmt.executeQuery();
            int counter = 0;

            // UNION ALL can return two rows, one count per branch; a positive count in either
            // branch makes the result true.
            while (rs.next()) {
                counter = rs.getInt(1);
                if (counter > 0) {
                    return true;
                }
            }
            return false;
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Assigns the stop, route control and stop number to matching packing notes of the customer,
     * route and date that have status code 10, 20, 30 or 60 and no stop yet. Returns the updated
     * row count, or 0 if the update fails.
     */
    @Override
    public int updatePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, long stopID,
                                                      long routeControlID, int stopnr, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        int result = 0;

        try {
            sqlStatement = "update packingnote set stop_id = ?,"
                    + "systemuser_id = ?,"
                    + "timestamp = ?,"
                    + "routecontrol_id = ?,"
                    + "stopnumber = ? "
                    + "where packingnote_id in (select a.packingnote_id "
                    + "from packingnote a, distributionpoint b,department c, status s "
                    + "where a.deliverydate = ? and a.distributionpoint_id = b.distributionpoint_id "
                    + "and b.department_id = c.department_id "
                    + "and c.customer_id = ? "
                    + "and a.status_id = s.status_id "
                    + "and a.route_id = ? "
                    + "and (s.code = ? or s.code = ? or s.code = ? or s.code = ?) "
                    + "and nvl(a.stop_id, 0) = 0 "
                    + ((deliveryPointID != -1) ? "and a.deliverypoint_id = ?)" : ")");

            stmt = con.prepareStatement(sqlStatement);


            int idx = 1;
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopnr);
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, routeID);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "60");
            if (deliveryPointID != -1) {
                stmt.setLong(idx++, deliveryPointID);
            }

            result = stmt.executeUpdate();

        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return getDetailsCollection("", sc, bulk);
    }

    @Override
    public ArrayList getDetailsCollection(String visibleColumnsSpecification, SelectionCriteria c, boolean bulk) throws ServerArchipelException {
        return new PackingNotePDHelper().getDetailsCollection(visibleColumnsSpecification, c, bulk, getSession(), this, pdPackingNoteContainer);
    }

    @Override
    public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            // A line matches when its putup type is at most 2 for customers with
            // DELNOTEFORBULKPUTUPITEMS greater than 0, at most 1 when that value is 0, or exactly
            // 3 in either case. Only the existence of a row matters.
            String sqlStatement =
                    "select PACKINGNOTELINE_ID\n"
                            + "  from PACKINGNOTELINE PNL\n"
                            + "  join PACKINGNOTE PN\n"
                            + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                            + "  join DISTRIBUTIONPOINT DP\n"
                            + "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n"
                            + "  join DEPARTMENT D\n"
                            + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                            + "  join CUSTOMER C\n"
                            + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\n"
                            + " where PNL.PACKINGNOTE_ID = ?\n"
                            + "   and (((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n"
                            + "       (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?)) or\n"
                            + "       PNL.PUTUPTYPE = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean hasAnyLinesNotBulk(long idPackingNote) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            // True when at least one line has a putup type other than 2 or 4; a line with a null
            // PUTUPTYPE does not match NOT(...) in SQL and is therefore not counted.
            sqlStatement = "SELECT PACKINGNOTELINE_ID FROM PACKINGNOTELINE WHERE PACKINGNOTE_ID = ? AND NOT(PUTUPTYPE = 2 OR PUTUPTYPE = 4)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, idPackingNote);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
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
     * Get the invoice number for the given invoice header
     *
     * @param invoiceHeaderID long
     * @return long
     */
    public long getInvoiceNumber(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            con = Transaction.getConnection();
            sqlStatement = "SELECT INVOICENUMBER FROM INVOICEHEADER WHERE INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // Returns 0 both for an unknown header and after a handled error, so callers cannot
            // tell these cases from invoice number 0.
            if (!rs.next()) {
                return 0;
            }
            return (rs.getLong(1));
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Getting Consignment Note number and email status by given ID
     *
     * @param consignmentNoteID long
     * @return ConsignmentNote
     * @throws obvatia.exceptions.ServerArchipelException
     *
     */
    public ConsignmentNote getConsignmentNoteNumberAndEmailStatus(long consignmentNoteID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ConsignmentNote cn = null;
        try {
            con = Transaction.getConnection();
            sqlStatement = "SELECT CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS FROM CONSIGNMENTNOTE WHERE CONSIGNMENTNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, consignmentNoteID);
            rs = stmt.executeQuery();
            // Returns null when the consignment note does not exist or the read fails.
            if (!rs.next()) {
                return cn;
            }
            int idx = 1;
            cn = new ConsignmentNote(rs.getLong(idx++));
            cn.setNoteNumber(rs.getLong(idx++));
            cn.setEmailStatus(rs.getInt(idx++));
            return cn;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return cn;
    }

    /**
     * update packingnotes for given stopid
     *
     * @param oldStopID old stop id
     * @param newStopID new stop id
     * @param rc        RouteControl
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr) throws ServerArchipelException {
        // Passing a null date leaves DELIVERYDATE unchanged.
        updatePackingNotesForMoveStop(oldStopID, newStopID, rc, stopnr, null);
    }

    /**
     * update packingnotes for given stopid
     *
     * @param oldStopID old stop id
     * @param newStopID new stop id
     * @param rc        RouteControl
     * @param newDate   the delivery date to update for delnote
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, Date newDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update PACKINGNOTE\r\n" +
                    "   set STOP_ID         = ?,\r\n" +
                    "       ROUTECONTROL_ID = ?,\r\n" +
                    "       STOPNUMBER      = ?,\r\n" +
                    "       ROUTE_ID        = ?,\r\n" +
                    "       DEADLINE        = ?,\r\n" +
                    "       SYSTEMUSER_ID   = ?,\r\n" +
                    "       TIMESTAMP       = ? ";
            // DELIVERYDATE is set only when a new date is given; its placeholder comes before the
            // WHERE parameter, so the bind order below follows the same condition.
            if (newDate != null) {
                sqlStatement += ", DELIVERYDATE = ? ";
            }
            // Every packing note on the old stop is moved, whatever its status.
            sqlStatement += " where STOP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, rc.getID());
            stmt.setLong(idx++, stopnr);
            stmt.setLong(idx++, rc.getRoute().getID());
            // DEADLINE is taken from the route control's packing deadline; when there is none, it
            // is explicitly set to null.
            if (rc.getPackingDeadline() == null) {
                stmt.setNull(idx++, Types.TIME);
            } else {
                stmt.setTime(idx++, rc.getPackingDeadline());
            }
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (newDate != null) {
                stmt.setDate(idx++, newDate);
            }
            stmt.setLong(idx++, oldStopID);

            stmt.executeUpdate();
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update packingnotes for given stopid
     *
     * @param stopID stop id
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
        // Delegates to the list form so that a single stop and several stops are cleared the same
        // way.
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updatePackingNotesForCancelStop(stopList);
    }

    /**
     * update packingnotes for given array of stopids
     *
     * @param stopList stop id
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForCancelStop(ArrayList stopList) throws ServerArchipelException {
        // An empty list would make the IN list empty, so nothing is done.
        if (stopList == null || stopList.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // Detaches the notes from stop, route control and route; the stop number becomes 0
            // instead of null.
            sqlStatement = "update packingnote set " +
                    "stop_id = null," +
                    "routecontrol_id = null," +
                    "stopnumber = 0," +
                    "route_id = null," +
                    "systemuser_id = ?," +
                    "timestamp = ? " +
                    "where stop_id in (" + getParams(stopList.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Stop IDs start at placeholder 3, after the user ID and timestamp. Each list element
            // must be a Stop, or the cast fails.
            for (int i = 0; i < stopList.size(); i++) {
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            }

            stmt.executeUpdate();
        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update packingnotes for given stopid
     *
     * @param stopID stop id
     * @param stopnr stopnumber
     * @throws ServerArchipelException
     */
    @Override
    public void updatePackingNotesForStopNumber(long stopID, int stopnr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update packingnote set " +
                    "stopnumber = ?," +
                    "systemuser_id = ?," +
                    "timestamp = ? " +
                    "where stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, stopnr);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, stopID);

            stmt.executeUpdate();

        }
        catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
        // Delegates with the third argument set to false.
        return getNotAssignedDelNotes(routeControl, tabNumber, false);
    }

}
