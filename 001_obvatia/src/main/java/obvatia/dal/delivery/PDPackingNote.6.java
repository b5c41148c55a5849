package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for packing notes.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    @Override
    public ArrayList getCollectionForCleanUp(boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate, boolean deleteBulk, boolean deleteBin)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtBulk = null;
        ResultSet rs = null;
        ResultSet rsBulk = null;
        ArrayList al = null;
        PackingNote lookForPN = new PackingNote();
        
        try  {
            if (deleteBulk || deleteBin) {
                stmtBulk = con.prepareStatement(
                        "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.ORIGIN " +
                        " FROM PACKINGNOTE A " +
                        " WHERE A.BULKPACKINGNOTE_ID = ? AND A.ORIGIN = ?");
            }
            // Both date placeholders take the same deliveryDate, once for the outer note and once
            // for the child rows checked in NOT EXISTS.
            String sqlStatement =
            "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.ORIGIN, A.BULKPACKINGNOTE_ID " +
            "FROM PACKINGNOTE A , STATUS S " +
            "WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? " +
            "AND NOT EXISTS (SELECT B.PACKINGNOTE_ID FROM PACKINGNOTE B, STATUS SB " +
               "               WHERE B.BULKPACKINGNOTE_ID = A.PACKINGNOTE_ID " +
               "               AND DELIVERYDATE <= ? " +
               "               AND SB.CODE IN  ('5', '10', '20' ))";
            String additWhere = "";
            sqlStatement = buildAdditionalWhereForCleanUpGetCollection(processed, inProgress, 
                    cancelled, sqlStatement, additWhere);
            sqlStatement += " ORDER BY A.ORIGIN, A.NOTENUMBER ";
            // FOR UPDATE locks the selected rows until the transaction ends, so this must run on
            // the transaction's connection.
            sqlStatement += " FOR UPDATE OF A.NOTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, deliveryDate);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            // Rows are added only in the loop below, so the fetch size is merely an initial
            // capacity hint, and a fetch size of 0 is still valid here.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote packingNote = new PackingNote(id);
                packingNote.setNoteNumber(rs.getLong(2));
                packingNote.setDeliveryDate(rs.getDate(3));
                packingNote.setOrigin(rs.getInt(4));
                long idBulk = rs.getLong(5);
                setBulkPackingNoteIdAndAddToResult(rs, al, packingNote, idBulk);
                // For an origin 6 note, its children with origin 7 and then origin 0 are added
                // first, with this note's id as their bulk id, and the note itself is added after
                // them.
                if (packingNote.getOrigin() == 6 &&
                        deleteBulk) {
                    stmtBulk.setLong(1, packingNote.getID());
                    stmtBulk.setInt(2, 7);
                    rsBulk = stmtBulk.executeQuery();
                    setPackingNoteInfoForOriginBulkDeliveryNote(rsBulk, al, packingNote);
                    stmtBulk.setLong(1, packingNote.getID());
                    stmtBulk.setInt(2, 0);
                    rsBulk = stmtBulk.executeQuery();
                    setPackingNoteInfoForGeneratedOrder(rsBulk, al, packingNote);
                    al.add(packingNote);
                }
                if (packingNote.getOrigin() == 7 &&
                        deleteBin) {
                    // An origin 7 note's parent is handled here only when no origin 6 note under
                    // that same parent matches the clean-up filter.
                    if (!isAnyBulkOrBinForCleanUp(6, processed, inProgress, 
                            cancelled, deliveryDate, packingNote.getBulkPackingNoteID())) {
                        // The shared probe object reuses one instance across all rows; contains
                        // relies on PackingNote equality by id, so a parent already gathered is
                        // not expanded twice.
                        lookForPN.setID(packingNote.getBulkPackingNoteID());
                        if (!al.contains(lookForPN)) {
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 7);
                            rsBulk = stmtBulk.executeQuery();
                            // Siblings are loaded in origin order 7, 0, 6 under the shared parent
                            // id; origin 7 and 0 rows copy the parent's id as their bulk id, while
                            // origin 6 rows are added without one.
                            setPackingNoteInfoForBinDelNoteOrigin(rsBulk, al, packingNote);
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 0);
                            rsBulk = stmtBulk.executeQuery();
                            setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
                            stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
                            stmtBulk.setInt(2, 6);
                            rsBulk = stmtBulk.executeQuery();
                            while (rsBulk.next()) {
                                long idB = rsBulk.getLong(1);
                                PackingNote pn = new PackingNote(idB);
                                pn.setNoteNumber(rsBulk.getLong(2));
                                pn.setDeliveryDate(rsBulk.getDate(3));
                                pn.setOrigin(rsBulk.getInt(4));
                                al.add(pn);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                // rsBulk only holds the last result set; earlier ones were replaced when stmtBulk
                // ran again, which closes the previous result set of that statement under JDBC.
                if (rsBulk != null) {
                    rsBulk.close();
                }
                DbUtils.close(stmt);
                if (stmtBulk != null) {
                    stmtBulk.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    public void setPackingNoteInfoForGeneratedOrderOrigin(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getBulkPackingNoteID());
            al.add(pn);
        }
    }

    public void setPackingNoteInfoForBinDelNoteOrigin(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
    }

    public void setPackingNoteInfoForGeneratedOrder(ResultSet rsBulk, ArrayList al,
            PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getID());
            al.add(pn);
        }
    }

    public void setPackingNoteInfoForOriginBulkDeliveryNote(ResultSet rsBulk, 
            ArrayList al, PackingNote packingNote) throws SQLException {
        while (rsBulk.next()) {
            long idB = rsBulk.getLong(1);
            PackingNote pn = new PackingNote(idB);
            pn.setNoteNumber(rsBulk.getLong(2));
            pn.setDeliveryDate(rsBulk.getDate(3));
            pn.setOrigin(rsBulk.getInt(4));
            pn.setBulkPackingNoteID(packingNote.getID());
            al.add(pn);
        }
    }

    public void setBulkPackingNoteIdAndAddToResult(ResultSet rs, ArrayList al, PackingNote packingNote,
            long idBulk) throws SQLException {
        // wasNull refers to the last column read from rs, so this must run straight after
        // getLong(5); reading another column first would change the answer.
        if (rs.wasNull() == false) {
            packingNote.setBulkPackingNoteID(idBulk);
        } else {
            // -999L marks "no bulk packing note", because getLong returns 0 for a SQL NULL and 0
            // could not be told apart from a real id.
            packingNote.setBulkPackingNoteID(-999L);
        }
        // Notes with origin 6 or 7 are not added here; the caller adds them only when deleteBulk
        // or deleteBin applies, so with both flags false they never reach the result.
        if (packingNote.getOrigin() != 6
                && packingNote.getOrigin() != 7) {
            al.add(packingNote);
        }
    }

    /**
     * Builds an OR group from the chosen status codes, 30 for processed, 20 for in progress and 40
     * for cancelled, and adds it with AND. With all three false, no status filter is added. For
     * example, processed and cancelled give "and ( S.CODE = '30'  or  S.CODE = '40' )".
     */
    public String buildAdditionalWhereForCleanUpGetCollection(boolean processed, boolean inProgress,
            boolean cancelled, String sqlStatement, String additWhere) {
        if (processed) {
            additWhere += " S.CODE = '30' ";
        }
        if (inProgress) {
            if (!"".equals(additWhere)) {
                additWhere += " or ";
            }
            additWhere += " S.CODE = '20' ";
        }
        if (cancelled) {
            if (!"".equals(additWhere)) {
                additWhere += " or ";
            }
            additWhere += " S.CODE = '40' ";
        }
        if (!"".equals(additWhere)) {
            // The parentheses keep the ORs from binding against the earlier AND conditions.
            sqlStatement += "and (" + additWhere + ")";
        }
        return sqlStatement;
    }

    @Override
    public void setToNullBulkPackingNote(PersistentObject obj) throws ServerArchipelException {
        PackingNote pn = (PackingNote) obj;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " set bulkpackingnote_id = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = ?");
            stmt.setLong(1, pn.getBulkPackingNoteID());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, pn.getID());
            stmt.executeUpdate();
        } catch (SQLException se) {
            // A parent integrity violation is ignored without any log entry, so the update has no
            // effect when the referenced bulk note is missing.
            if (se.getErrorCode() != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
               ExceptionHandlerServer.handle(se);
            } 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateNumberOfColli(PackingNote pn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " \tset numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = ?");
        stmt.setLong(1, pn.getNumberOfColli());
        // The note's own user id is used when it is positive; otherwise the session user is
        // recorded.
        stmt.setLong(2, pn.getSystemUserID()>0?pn.getSystemUserID():getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, pn.getID());
        stmt.executeUpdate();
        } catch (SQLException se) {
            // Parent-key violations are only logged here, unlike setToNullBulkPackingNote, which
            // ignores them silently.
            if (se.getErrorCode() == ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) {
                ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
            } else {
                ExceptionHandlerServer.handle(se);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void storeNumberOfColliGivenPNL(int noOfColli, long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(
                    "update packingnote " +
                    " set numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
                    " where packingnote_id = (select pnl.packingnote_id from packingnoteline pnl " +
                    "where pnl.packingnoteline_id = ?)");
            stmt.setLong(1, noOfColli);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, pnlID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
       } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate) throws ServerArchipelException {
        // -999L means no bulk id filter, which is the same marker used for a missing bulk id.
        return isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate, -999L);
    }

    private boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
            boolean cancelled, java.sql.Date deliveryDate, long bulkPackingNoteID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement =
                "SELECT count(*) FROM PACKINGNOTE A, STATUS S " +
                "WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? " +
                "AND A.ORIGIN = ? ";
            // The placeholder order below must match the order in which these clauses are
            // appended: date, origin, optional bulk id, then date and origin 6 for the origin 7
            // subquery.
            if (bulkPackingNoteID != -999L) {
                sqlStatement += "and A.BULKPACKINGNOTE_ID = ? ";
            }
            String additWhere = "";
            if (processed) {
                additWhere += " S.CODE = '30' ";
            }
            if (inProgress) {
                if (!"".equals(additWhere)) {
                    additWhere += " or ";
                }
                additWhere += " S.CODE = '20' ";
            }
            if (cancelled) {
                if (!"".equals(additWhere)) {
                    additWhere += " or ";
                }
                additWhere += " S.CODE = '40' ";
            }
            if (!"".equals(additWhere)) {
                sqlStatement += "and (" + additWhere + ")";
            }
            // For origin 7, only notes whose bulk parent is not an origin 6 note due by the same
            // date are counted.
            if (origin == 7) {
                sqlStatement += " and not exists (select b.packingnote_id from packingnote b " +
                    "                 where a.bulkpackingnote_id = b.packingnote_id and " +
                    "                       DELIVERYDATE <= ? and origin = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setInt(i++, origin);
            if (bulkPackingNoteID != -999L) {
                stmt.setLong(i++, bulkPackingNoteID);
            }
            if (origin == 7) {
                stmt.setDate(i++, deliveryDate);
                stmt.setInt(i++, 6);
            }
            rs = stmt.executeQuery();
            // count(*) always returns one row, so the else branch is a guard only.
            if (rs.next()) {
                result = rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean hasLines(long idPackingNote) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                "SELECT PACKINGNOTELINE_ID FROM PACKINGNOTELINE WHERE PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, idPackingNote);
            rs = stmt.executeQuery();
            result = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
           try {
               DbUtils.close(rs, stmt);
           } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
           }
        }
        return result;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PackingNote po) throws Exception {
        // Index 2 is passed to the row loader because column 1 holds the id, which the caller
        // already set.
        int index = 2;
        ResultSet rs = null;
        try{
            PackingNote packingNote = po;
            stmt.setLong(1, packingNote.getID());
            rs = stmt.executeQuery();
            if(!rs.next()){
                // When the first query finds no row, reload supplies the result set; its rows are
                // then read without a further next check.
                rs = reload(stmt, po);
            }
            index = 2;
            loadPackingNoteFromRS(index, rs, packingNote);
            loadPackingNoteBatchNumbers(Transaction.getConnection(), packingNote);
        } finally {
            if(rs != null){
                rs.close();
            }
        }
    }

    @Override
    public List<PackingNote> getPackingNotes(Collection<Long> pnIdsSet) throws ServerArchipelException {
        // Null or empty input returns an empty list without touching the database.
        if(ABSCollectionsUtils.isEmpty(pnIdsSet)){
            return new ArrayList<PackingNote>();
        }
        List<PackingNote> pnList = new ArrayList<PackingNote>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement =
                "select " + TABLE_FIELDS + " from PACKINGNOTE where " 
                + prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnIdsSet.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The ids are bound in the collection's iteration order, matching the placeholders
            // from prepareConditionsForSqlInSplitted, which must be sized by the same count.
            for (Long l : pnIdsSet) {
                long pnId = l;
                stmt.setLong(index++, pnId);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Column 1 is the id; the loader continues from column 2.
                PackingNote packingNote = new PackingNote(rs.getLong(index++));
                loadPackingNoteFromRS(index, rs, packingNote);
                pnList.add(packingNote);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnList;
    }
}
