package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.Modification;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSServerUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private static final String ADD_MODIFICATION = "insert into WEARERINVENTORYMODIFICATION"
            + "( WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values ("
            + getParams(5) + ")";

    /**
     * Binds one WEARERINVENTORY row into a statement prepared by the caller. On create the first
     * parameter is a freshly drawn ID, and on store the last parameter is the ID for the WHERE
     * clause. Every other parameter is bound in a fixed order that must match the column list of
     * the caller's SQL, so adding a field means inserting a set call at the same position in both.
     * Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID,
            boolean createOperation) throws SQLException {
        long id = 0;
        int i = 1;
        WearerInventory wearerinventory = po;
        if (createOperation) {
            try {
                // The new ID is drawn before any column is bound and is written back into po. The
                // caller therefore sees the ID even if executeUpdate later fails.
                id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            stmt.setLong(i++, id);
            po.setID(id);
            if (wearerinventory.getWearerEmployment() != null) {
                wearerinventory.getWearerEmployment().setID(wearerEmploymentID);
            }
        }
        stmt.setLong(i++, wearerEmploymentID);
        stmt.setLong(i++, wearerinventory.getProduct().getID());
        stmt.setLong(i++, wearerinventory.getSizeDefinition().getID());
        stmt.setLong(i++, wearerinventory.getFinishingMethod().getID());
        if (wearerinventory.getEmblemTemplate() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getEmblemTemplate().getID());
        }
        if (wearerinventory.getSpecialGrade() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getSpecialGrade().getID());
        }
        stmt.setInt(i++, wearerinventory.getMaxInventory());
        stmt.setInt(i++, wearerinventory.getFreeOfChargeQty());
        stmt.setInt(i++, wearerinventory.getCircInventory());
        stmt.setInt(i++, wearerinventory.getChangesPerWeek());
        stmt.setLong(i++, sysUserID);
        stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setInt(i++, wearerinventory.getMaxFreeOfCharge());
        stmt.setDate(i++, wearerinventory.getDateActive());
        stmt.setDate(i++, wearerinventory.getDateInActive());
        stmt.setShort(i++, wearerinventory.getSwingSuitStatus());
        if (wearerinventory.getSeason() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getSeason().getID());
        }
        stmt.setInt(i++, wearerinventory.getReturnedQty());
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedReplacement());
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedDecreaseMax());
        stmt.setDate(i++, wearerinventory.getTemporaryRentStopStartDate());
        stmt.setDate(i++, wearerinventory.getTemporaryRentStopEndDate());
        stmt.setString(i++, wearerinventory.getRemark());
        stmt.setInt(i++, wearerinventory.getDispenseCredit());
        stmt.setString(i++, wearerinventory.isPersonalizedGarment() ? "Y" : "N");
        stmt.setDate(i++, wearerinventory.getLossChargeDate());
        // A missing loss charge invoice line is stored as 0, not as NULL, unlike the other
        // optional references.
        stmt.setLong(i++, wearerinventory.getLossChargeInvoiceLine() == null ? 0
                : wearerinventory.getLossChargeInvoiceLine().getID());
        stmt.setLong(i++, wearerinventory.getIssuedQuit());
        // Zero and negative values are stored as NULL, so only positive flags reach the column.
        if (wearerinventory.getSelectFlagReturn() > 0) {
            stmt.setInt(i++, wearerinventory.getSelectFlagReturn());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getContractPurchaseOrder() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getContractPurchaseOrder().getID());
        }
        if (wearerinventory.getContractPurchaseOrderLine() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getContractPurchaseOrderLine().getID());
        }
        if (wearerinventory.getWearerInvoiceCategory() != null) {
            stmt.setLong(i++, wearerinventory.getWearerInvoiceCategory().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        // Negative values are stored as NULL, while 0 is kept as a real value. The same rule
        // applies to the old changes per week.
        if (wearerinventory.getOldMaxInventory() >= 0) {
            stmt.setInt(i++, wearerinventory.getOldMaxInventory());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getOldChangesPerWeek() >= 0) {
            stmt.setInt(i++, wearerinventory.getOldChangesPerWeek());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getReplStillToBeCharged() != null) {
            stmt.setString(i++, wearerinventory.getReplStillToBeCharged());
        } else {
            stmt.setNull(i++, Types.VARCHAR);
        }
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedDecreaseFree());
        // Any value of -1 or below is stored as NULL.
        if (wearerinventory.getRentStopDeactivatedByItemID() > -1) {
            stmt.setLong(i++, wearerinventory.getRentStopDeactivatedByItemID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setInt(i++, wearerinventory.getTemporaryMaxInventory());
        //for WHERE
        if (!createOperation) {
            stmt.setLong(i++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // On store, zero affected rows means the ID no longer exists, and this is reported as
        // NO_DATA_FOUND. A create never checks the count.
        if (!createOperation) {
            if (rows == 0) {
                throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID) throws SQLException {
        return createOrStore(stmt, wearerEmploymentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID)
            throws SQLException {
        createOrStore(stmt, wearerEmploymentID, po, sysUserID, false);
    }

    @Override
    protected void actionsAfterCreate(WearerInventory obj) throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) obj;
        // The modification rows are fully rewritten here. The garment dispenser transaction runs
        // only on create and only when the employment has a dispenser. Here getWearerEmployment()
        // must not be null.
        genericStoreAll(wearerinventory.getID(), wearerinventory.getDefaultPrices());
        storeAllModifications(wearerinventory.getID(), wearerinventory.getAllModifications());
        if (wearerinventory.getWearerEmployment().getGarmentDispenser() != null) {
            createGDTransactionAddDeleteProduct(wearerinventory.getID(), true);
        }
        if (obj.getMovement() != null) {
            // The movement only receives the inventory ID on create. After a store it is created
            // with whatever ID it already carries.
            obj.getMovement().setWearerInventoryID(wearerinventory.getID());
            genericCreate(obj.getMovement());
        }
    }

    @Override
    protected void actionsAfterStore(WearerInventory obj) throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) obj;
        genericStoreAll(wearerinventory.getID(), wearerinventory.getDefaultPrices());
        storeAllModifications(wearerinventory.getID(), wearerinventory.getAllModifications());
        //check if a real date inactive exists
        if (wearerinventory.getDateInActive() != null && !ABSServerUtils.isABSMaxDate(wearerinventory.getDateInActive())) {
            putAutomaticFlagQuitWearerInventory(wearerinventory.getDateInActive(), wearerinventory.getID(), false);
        }
        if (obj.getMovement() != null) {
            genericCreate(obj.getMovement());
        }
    }

    @Override
    public void deleteWearerInventoryModification(long wearerInventoryId, short sequenceNumber)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "DELETE wearerinventorymodification wim"
                    + " WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            stmt.execute();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void createWearerInventoryModification(long wearerInventoryId, short sequenceNumber, long modificationId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = ADD_MODIFICATION;
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setLong(idx++, modificationId);
            stmt.setShort(idx++, sequenceNumber);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.execute();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateWearerInventoryModification(long wearerInventoryId, short sequenceNumber, long modificationId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "UPDATE wearerinventorymodification wim \n"
                    + "SET wim.modification_id = ?, wim.systemuser_id = ?, wim.timestamp = ? \n"
                    + "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, modificationId);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));

            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            stmt.executeUpdate();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryId,
            short sequenceNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WearerInventoryModification wearerInventoryModification = null;
        try {
            String sqlStatement = "SELECT wim.modification_id, wim.systemuser_id, wim.timestamp \n"
                    + "FROM wearerinventorymodification wim \n"
                    + "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {

                idx = 1;
                wearerInventoryModification = new WearerInventoryModification(rs.getLong(idx++));

                wearerInventoryModification.setSequenceNumber(sequenceNumber);

                wearerInventoryModification.setSystemUserID(rs.getLong(idx++));
                wearerInventoryModification.setTimestamp(rs.getTimestamp(idx++));
                // Returns null when no row matches the inventory ID and sequence number.
                wearerInventoryModification.setDbFlag('X');
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerInventoryModification;
    }

    // ********************************************************************************>
    // LOAD *****************************************
    // ********************************************************************************>
    @Override
    public ArrayList loadAllModifications(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        // Cache 4 is keyed by "#" plus the inventory ID. A cache failure is only logged, and the
        // query then runs against the database.
        Object cacheKey = null;
        try {
            cacheKey = "#" + wearerInventoryID;
            if (Transaction.isCaching() && ((ServerSessionMgr.getCurrentTransaction().getCacheManager()).
                    getCache(4).isCached(cacheKey))) {
                return (ArrayList) (ServerSessionMgr.getCurrentTransaction().getCacheManager()).
                        getCache(4).get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        try {
            // The language parameter comes first because the description subquery sits in the
            // select list before the WHERE clause.
            final String LOAD_MODIFICATION =
                    "select WM.WEARERINVENTORY_ID, WM.MODIFICATION_ID, WM.SEQUENCENUMBER, WM.SYSTEMUSER_ID, WM.TIMESTAMP, "
                    + getGenericTableFields("M", Modification.class)
                    + " \t\t\t,(select md.description from modification_desc md where md.modification_id = wm.modification_id and md.language_id = ?) "
                    + "  from WEARERINVENTORYMODIFICATION WM, MODIFICATION M "
                    + " where WM.WEARERINVENTORY_ID = ? "
                    + "   and M.MODIFICATION_ID = WM.MODIFICATION_ID "
                    + " order by WM.SEQUENCENUMBER ";

            stmtLoadAll = con.prepareStatement(LOAD_MODIFICATION);

            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, wearerInventoryID);

            rs = stmtLoadAll.executeQuery();
            int idx;
            ArrayList wearerInventoryModif = new ArrayList();
            while (rs.next()) {
                // Reading starts at column 2 because column 1 repeats the inventory ID that is
                // already known.
                idx = 2;
                WearerInventoryModification pmg = new WearerInventoryModification(rs.getLong(idx++)); //MODIFICATION_ID
                short realSequence = rs.getShort(idx++);
                pmg.setSequenceNumber(realSequence); //SEQUENCENUMBER
                pmg.setSystemUserID(rs.getLong(idx++)); //SYSTEMUSER_ID
                pmg.setTimestamp(rs.getTimestamp(idx++)); //TIMESTAMP

                // the first column of the generic fields is skipped
                idx++;
                try {
                    idx = genericReadDataIntoObject(rs, pmg, idx, Modification.class);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // The description column follows the generic fields, so idx must be the value
                // returned by genericReadDataIntoObject. It is null when no description exists in
                // the current language.
                pmg.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                wearerInventoryModif.add(pmg);
            }
            try {
                if (Transaction.isCaching()) {
                    ((ServerSessionMgr.getCurrentTransaction().getCacheManager()).getCache(4)).addToCache(cacheKey, wearerInventoryModif);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return wearerInventoryModif;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    /**
     * Deletes every modification row of the inventory and inserts the given list again. An empty
     * or null list therefore leaves no rows. Null entries are skipped, and all inserted rows share
     * one user and one timestamp.
     */
    private void storeAllModifications(long wearerInventoryID, ArrayList allModifications) throws ServerArchipelException {
        final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();

        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            stmtCreate = con.prepareStatement(ADD_MODIFICATION);
            // instead of keeping track of each record and decide whether to delete or create
            // we delete all lines and store all lines again
            stmtRemove = con.prepareStatement(
                    "delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?");
            stmtRemove.setLong(1, wearerInventoryID);
            // The delete must run before the inserts, otherwise re-inserting an existing sequence
            // number could clash with the old row.
            stmtRemove.execute();

            if (allModifications != null && allModifications.size() >= 1) {
                Iterator it = allModifications.iterator();

                while (it.hasNext()) {
                    WearerInventoryModification pmg = (WearerInventoryModification) it.next();
                    if (pmg != null) {
                        stmtCreate.setLong(1, wearerInventoryID);
                        stmtCreate.setLong(2, pmg.getID());
                        stmtCreate.setShort(3, pmg.getSequenceNumber());
                        stmtCreate.setLong(4, sysUserID);
                        stmtCreate.setTimestamp(5, sysDate);
                        stmtCreate.execute();
                    }
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns a CASE expression that yields 'Y' when the customer product list holds a matching
     * active row, else 'N'. With tableName null, product, size and finishing method become bind
     * placeholders instead of column references. The order of "?" is customer, product, size, the
     * size alternative, finishing method, the date-inactive bound, then the date-active bound.
     * With withSize, the extra "?" after OR is always a placeholder, even when tableName is given.
     */
    public static String getExistPLPCForWearerInventory(String tableName, boolean withSize, boolean withFinMethod) {
        return "  case when exists( "
                + "  select 1  "
                + "   from PRODUCTLISTPERCUSTOMER PLPC "
                + "   where PLPC.CUSTOMER_ID = ? "
                + "\t\t\tand\tPLPC.PRODUCT_ID = " + (tableName != null ? tableName + ".PRODUCT_ID " : "?")
                + (withSize ? "     and (PLPC.SIZEDEFINITION_ID = "
                        + (tableName != null ? tableName + ".SIZEDEFINITION_ID" : "?") + " OR PLPC.SIZEDEFINITION_ID = ?) "
                                : "")
                + (withFinMethod ? "     and PLPC.FINISHINGMETHOD_ID = "
                        + (tableName != null ? tableName + ".FINISHINGMETHOD_ID " : "?") : "")
                + "     and PLPC.DATEINACTIVE > ? "
                + "     and PLPC.DATEACTIVE <= ? "
                + "  ) THEN 'Y' ELSE 'N' END ";
    }

    /**
     * Builds only the "when exists(...)" arm, so the caller supplies the surrounding CASE and
     * THEN. Placeholders come in a different order than in getExistPLPCForWearerInventory:
     * customer, product (only when tableName is null), date-inactive bound, date-active bound,
     * then the size placeholders and finishing method. Callers binding both fragments cannot reuse
     * one binding sequence.
     */
    public static String getPLPCStatusForWI(String tableName, boolean withSize, boolean withFinMethod) {
        return "  when exists( "
                + "  select 1  "
                + "   from PRODUCTLISTPERCUSTOMER PLPC "
                + "   where PLPC.CUSTOMER_ID = ? "
                + "\t\t\tand\tPLPC.PRODUCT_ID = " + (tableName != null ? tableName + ".PRODUCT_ID " : "?")
                + "     and PLPC.DATEINACTIVE > ? "
                + "     and PLPC.DATEACTIVE <= ? "
                + (withSize ? "     and (PLPC.SIZEDEFINITION_ID = "
                        + (tableName != null ? tableName + ".SIZEDEFINITION_ID" : "?") + " or PLPC.SIZEDEFINITION_ID = ?) " : "")
                + (withFinMethod ? "     and PLPC.FINISHINGMETHOD_ID = "
                        + (tableName != null ? tableName + ".FINISHINGMETHOD_ID " : "?") : "")
                + "  )";
    }

}
