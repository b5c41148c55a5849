package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Moves one unit between the unique and unique-with-modifications columns of the matching
     * stock quantity row when the item's modification state changes. Nothing is written when the
     * fixed info lacks a stockroom location or quality grade, or when the state is unchanged.
     * Errors are passed to the server exception handler rather than rethrown here.
     */
    @Override
    public void storeAllModificationsUpdateStock(UniqueItem uniqueitem, List allModifications, long noOfExistingModifications) throws ServerArchipelException {

        final Connection con = Transaction.getConnection();

        PreparedStatement stmtAdjustSQ = null;

        // The statement is assembled in pieces: the customer filter and the closing parenthesis of
        // the subquery are appended below, so placeholder order is amount, amount, user, time,
        // product, size, stockroom, customer-owned flag, grade, optional customer, location.
        String STOCK_QUANTITY = "update stockquantity set qtyunique = qtyunique + ?, " +
                " qtyuniquewithmodifications = qtyuniquewithmodifications + ?, " +
                " systemuser_id = ?, timestamp = ? " +
                " where stockreservationpergrade_id = " +
                "(select srpg.stockreservationpergrade_id\n" +
                "  from stockreservationpergrade srpg, stockdefinitionperitem sdi\n" +
                " where srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n" +
                "   and sdi.product_id = ?\n" +
                "   and sdi.sizedefinition_id = ?\n" +
                "   and sdi.stockroom_id = ?\n" +
                "   and sdi.customerowned = ?\n" +
                "   and srpg.qualitygrade_id = ? ";

        try {

            if (uniqueitem.getRelatedCustomer() != null) {
                // When a customer is related, one extra placeholder is added here; every binding
                // block below must bind the customer ID right after the quality grade, or all
                // later indexes shift by one.
                STOCK_QUANTITY += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                // Without a related customer, rows with a null or zero customer ID both match, so
                // no placeholder is added in this branch.
                STOCK_QUANTITY += " and nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }

            // Closes the subquery; the subquery must yield at most one stock reservation row,
            // otherwise the database rejects the comparison.
            STOCK_QUANTITY += ") and stockroomlocation_id = ? ";

            stmtAdjustSQ = con.prepareStatement(STOCK_QUANTITY);

            //Indicates if an 'item with modification' record already exists or not.
            final boolean qtyReflectedOnWithModifications = noOfExistingModifications > 0;

            //Indicates wether this record should reflect on the 'item with modification' column,
            //after the state changes.
            boolean qtyShoulReflectOnWithModifications = false;

            // Any single non-standard-size modification is enough to count the item under
            // modifications; the loop stops at the first one.
            if (allModifications != null) {
                for (Object modification : allModifications) {
                    final UniqueItemModification uniqueitemmodification = (UniqueItemModification) modification;

                    //Modification which does not keep the standard size
                    if (!uniqueitemmodification.isStockWithStandardSize()) {
                        qtyShoulReflectOnWithModifications = true;
                        break;
                    }
                }
            }


            // With no modifications the item can only leave the with-modifications column, so only
            // the +1/-1 move is possible here, and only when it was counted there before.
            if (allModifications == null || allModifications.size() < 1) {
                //Definitively not reflect on the 'item with modifications' column.

                //Only update when the fixed info holds a stockroom location and a quality grade.
                if (qtyReflectedOnWithModifications &&
                        uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null &&
                        uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    //Item previously reflected on with modifications and is now modified to without modification(s).
                    //+1 on unique and -1 on unique with modifications.
                    //store the generic data
                    int index = 1;

                    // The first two values are added to qtyunique and qtyuniquewithmodifications,
                    // so each call keeps their sum unchanged: +1 and -1 here.
                    stmtAdjustSQ.setLong(index++, 1);
                    stmtAdjustSQ.setLong(index++, -1);
                    stmtAdjustSQ.setLong(index++, getSession().getSysUserProfile().getID());
                    stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

                    //store the specific data
                    stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                    stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                    stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                    stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                    stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());

                    if (uniqueitem.getRelatedCustomer() != null) {
                        stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                    }

                    stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                    stmtAdjustSQ.executeUpdate();
                }

            } else {
                //Modifications exist on the unique item.
                //Hence, the question is if they destroy the standard configuration or not.

                //Only update when the fixed info holds a stockroom location and a quality grade.
                if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null &&
                        uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    //Non-standard configuration check.
                    if (qtyShoulReflectOnWithModifications && !qtyReflectedOnWithModifications) {
                        //Modifications exist and the unique item does not reflect on self yet.
                        //-1 on unique and +1 on unique with modifications.
                        //store the generic data
                        int index = 1;

                        // -1 on unique and +1 on unique with modifications, again keeping the
                        // total the same.
                        stmtAdjustSQ.setLong(index++, -1);
                        stmtAdjustSQ.setLong(index++, 1);
                        stmtAdjustSQ.setLong(index++, getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

                        //store the specific data
                        stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());

                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                        }

                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                        stmtAdjustSQ.executeUpdate();
                    }

                    // The two conditions are mutually exclusive, so at most one update runs per
                    // call.
                    if ((!qtyShoulReflectOnWithModifications && qtyReflectedOnWithModifications)) {
                        //Item previously reflected on with modifications and is now modified to without modification(s).
                        //+1 on unique and -1 on unique with modifications.
                        //store the generic data
                        int index = 1;

                        stmtAdjustSQ.setLong(index++, 1);
                        stmtAdjustSQ.setLong(index++, -1);
                        stmtAdjustSQ.setLong(index++, getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

                        //store the specific data
                        stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());

                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                        }

                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                        stmtAdjustSQ.executeUpdate();
                    }

                }

            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtAdjustSQ != null) {
                    stmtAdjustSQ.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces the stored modification list of the item: all existing rows are deleted first, then
     * the current ones are inserted with one shared user and timestamp.
     */
    @Override
    public void storeAllModifications(UniqueItem uniqueitem) throws ServerArchipelException {
        final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        final Connection con = Transaction.getConnection();
        final long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;

        try {
            stmtCreate = con.prepareStatement("insert into UNIQUEITEMMODIFICATION (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
            //remove old modifications
            stmtRemove = con.prepareStatement("delete from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?");
            stmtRemove.setLong(1, uniqueitem.getID());
            // The delete runs even when the item now has no modifications, which leaves it with
            // none stored.
            stmtRemove.executeUpdate();

            if (uniqueitem.getAllUniqueItemModifications() != null && uniqueitem.getAllUniqueItemModifications().size() >= 1) {
                Iterator it = uniqueitem.getAllUniqueItemModifications().iterator();
                while (it.hasNext()) {
                    final UniqueItemModification uim = (UniqueItemModification) it.next();
                    // Null entries and entries whose ID is -1 are skipped and not stored.
                    if ((uim != null) && (uim.getID() != -1L)) {
                        stmtCreate.setLong(1, uniqueitem.getID());
                        stmtCreate.setLong(2, uim.getID());
                        stmtCreate.setShort(3, uim.getSequenceNumber());
                        stmtCreate.setLong(4, sysUserID);
                        stmtCreate.setTimestamp(5, sysDate);
                        stmtCreate.executeUpdate();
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
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, false);
    }

    /**
     * Looks up the business unit of an ID code in both primary and secondary unique item IDs.
     * Returns -1 when nothing matches or a SQL error occurs, 0 when more than one distinct
     * business unit matches, otherwise the single business unit ID.
     */
    @Override
    public long getUniqueItemBUByIDCode(String IDCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // DISTINCT collapses a code found with the same business unit in both tables into one row,
        // so only genuinely different business units count as ambiguous.
        String strSQL =
                "SELECT DISTINCT K.A, K.B FROM \n" +
                        "(\n" +
                        "SELECT t1.primaryid as A, t1.businessunit_id as B\n" +
                        "FROM uniqueitem t1\n" +
                        "WHERE t1.primaryid=?\n" +
                        "\n" +
                        "UNION ALL\n" +
                        "\n" +
                        "SELECT t2.secondaryid as A, t2.businessunit_id as B\n" +
                        "FROM secondaryuniqueitem t2\n" +
                        "WHERE t2.secondaryid=?\n" +
                        ") K";

        try {

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(strSQL);
            stmt.setString(1, IDCode);
            stmt.setString(2, IDCode);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1L;
            }

            final long buID = rs.getLong(2);

            //More than one business unit matches the code
            if(rs.next())return 0;
            return buID;

        } catch (final SQLException e) {
            // The error is only logged, so callers cannot tell a database failure from a code that
            // was not found.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

            return -1L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU) throws ServerArchipelException {
        // -1 stands for no customer.
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, -1);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID) throws ServerArchipelException {

        // Not from the indaut process and with no plant for it.
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, pnCustomerID, false, null);
    }

    /**
     * Resolves session-dependent settings before delegating: the internal processing business unit
     * applies only when the current plant is configured for it, otherwise -1 is passed.
     */
    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut) throws ServerArchipelException {

        final String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
        // -1 means no internal processing business unit is used.
        final long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
        final boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);

        //The current business unit is not checked for overall unique garment ID searches
        //or when central stock is enabled
        boolean checkForCurrentBU = true;
        if (isOverAllUniqueGarmentID || hasCentralStock) {
            checkForCurrentBU = false;
        }

        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID,
                loadAlsoStatusCode, checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut,
                internalBusinessUnitID, hasCentralStock, checkForCurrentBU);
    }

    /**
     * Passes fixed values for the three trailing flags, true, true and false, so every overload in
     * this chain ends up with the same defaults for them.
     */
    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut,
                                                        long internalBusinessUnitID, boolean hasCentralStock, boolean checkForCurrentBU) throws ServerArchipelException {

        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut,
                internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true, true, false);
    }

}
