package obvatia.dal.garment;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory{


    private IPDSizeDefinition pdSizeDefinition;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Returns, per matching wearer inventory, the quantity used for budget protection on the
     * invoice date. On failure the handler is called and whatever was collected so far is
     * returned.
     */
    @Override
    public Map<WearerInventory, Integer> getWearerInventoryForBudgetProtection(long customerID, long productID, long sizeID, long fmID,
                                                                                                                                              Date invoiceDate, int budgetProtectionType,
                                                                                                                                              boolean useMaxInventory, boolean sampleInvoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<WearerInventory, Integer> result = new HashMap<>();
        try {
            // When the requested size is the special size, the query matches inventory whose
            // product, finishing method and size have no active price-list row for the customer,
            // rather than one exact size.
            long specialSizeID = pdProductListPerCustomer.getSpecialSizeID();
            String sqlStatement = "select WINV.WEARERINVENTORY_ID, \n" +
                    "       WINV.SIZEDEFINITION_ID, \n" +
                    "       SD.CODE, \n" +
                    "       WEMP.WEAREREMPLOYMENT_ID, \n" +
                    "       WEMP.LOCKER_ID, \n" +
                    "       L.BANK, \n" +
                    "       L.LOCKER, \n" +
                    "       W.WEARER_ID, \n" +
                    "       W.WEARERNUMBER, \n" +
                    "       W.FULLNAME, " +
                    "       W.CUSTOMEREMPLOYEENUMBER, \n" +
                    "       sum(WINV.MAXINVENTORY), \n" +
                    "       sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) , " +
                    "       (select  count (distinct  U2.UNIQUEITEM_ID)\r\n" +
                    "\t\t\t\t\t\tfrom  UNIQUEITEMNONPOOL U1, UNIQUEITEM U2\r\n" +
                    " \t\t\t\t\twhere  U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID\r\n" +
                    " \t\t\t\t\tand  U2.CUSTOMEROWNED = 'Y'\r\n" +
                    " \t\t\t\t\tand  U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID), " +
                    "       sum(WINV.CIRCINVENTORY) " +
                    "  from WEARERINVENTORY          WINV, \n" +
                    "       WEAREREMPLOYMENT         WEMP \n" +
                    "  left outer join LOCKER L \n" +
                    "    on WEMP.LOCKER_ID = L.LOCKER_ID, \n" +
                    "       WEARER                   W, \n" +
                    "       DISTRIBPOINTBGPROTECTION DIPBP, \n" +
                    "       SIZEDEFINITION           SD \n" +
                    " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
                    "   and WEMP.WEARER_ID = W.WEARER_ID \n" +
                    "   and WINV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" +
                    "   and W.CUSTOMER_ID = ? \n" +
                    "   and W.DATEACTIVE <= ? \n" +
                    "   and W.DATEINACTIVE >= ? \n" +
                    "   and WINV.DATEACTIVE <= ? \n" +
                    "   and WINV.DATEINACTIVE >= ? \n" +
                    (!sampleInvoice ? "   and WINV.CIRCINVENTORY != ? \n" : "") +
                    "   and WINV.PRODUCT_ID = ? \n" +
                    "   and WINV.FINISHINGMETHOD_ID = ? \n    and " +
                    (sizeID != specialSizeID ? " \tWINV.SIZEDEFINITION_ID = ? \n" : "  " +
                            "\tnot exists( select 1                 from PRODUCTLISTPERCUSTOMER PLPC \n" +
                            "               where PLPC.PRODUCT_ID = WINV.PRODUCT_ID \n" +
                            "                 and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
                            "                 and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
                            "                 and PLPC.CUSTOMER_ID = W.CUSTOMER_ID \n" +
                            "                 and PLPC.DATEACTIVE <= ? \n" +
                            "                 and PLPC.DATEINACTIVE >= ? \n" +
                            "                 ) \n") +
                    "  and (WINV.TEMPORARYRENTSTOPSTARTDATE > ? \n  " +
                    "or WINV.TEMPORARYRENTSTOPENDDATE < ? \n  " +
                    "or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, ?) = ?) \n" +
                    "  and DIPBP.DISTRIBUTIONPOINT_ID = WEMP.DISTRIBUTIONPOINT_ID " +
                    (budgetProtectionType == 6 ? getConditionForBudgetProtectionEmblem() : " ")
                    + selectForBgProtection(budgetProtectionType) +
                    " group by WINV.WEARERINVENTORY_ID, \n" +
                    "          WINV.SIZEDEFINITION_ID, \n" +
                    "          SD.CODE, \n" +
                    "          WEMP.WEAREREMPLOYMENT_ID, \n" +
                    "          WEMP.LOCKER_ID, \n" +
                    "          L.BANK, \n" +
                    "          L.LOCKER, \n" +
                    "          W.WEARER_ID, \n" +
                    "          W.WEARERNUMBER, \n" +
                    "          W.FULLNAME, " +
                    "          W.CUSTOMEREMPLOYEENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID); //W.CUSTOMER_ID
            stmt.setDate(index++, invoiceDate); // W.DATEACTIVE
            stmt.setDate(index++, invoiceDate); // W.DATEINACTIVE
            stmt.setDate(index++, invoiceDate); // WINV.DATEACTIVE
            stmt.setDate(index++, invoiceDate); // WINV.DATEINACTIVE
            // The CIRCINVENTORY filter exists in the SQL only for non-sample invoices. Skipping it
            // here keeps every later placeholder index aligned.
            if (!sampleInvoice) {
                stmt.setInt(index++, 0); //WINV.CIRCINVENTORY
            }
            stmt.setLong(index++, productID); // WINV.PRODUCT_ID
            stmt.setLong(index++, fmID); // WINV.FINISHINGMETHOD_ID
            // The bindings here mirror the SQL branch built above. A specific size binds one size
            // ID. The special size binds two invoice dates for the not-exists check instead. The
            // two sides must be kept in step.
            if (sizeID != specialSizeID) {
                stmt.setLong(index++, sizeID); // WINV.SIZEDEFINITION_ID
            } else {
                stmt.setDate(index++, invoiceDate);//PLPC.DATEACTIVE
                stmt.setDate(index++, invoiceDate);//PLPC.DATEINACTIVE
            }
            stmt.setDate(index++, invoiceDate); // WINV.TEMPORARYRENTSTOPSTARTDATE
            stmt.setDate(index++, invoiceDate); // WINV.TEMPORARYRENTSTOPENDDATE
            // These two placeholders get the same value. The nvl comparison therefore passes for
            // any row whose temporary rent stop start date is null, so inventory with no rent stop
            // is never filtered out by the date range checks before it.
            stmt.setDate(index++, new Date(LocalDate.of(1, Month.JANUARY, 1).toEpochDay())); // nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, ? )
            stmt.setDate(index++, new Date(LocalDate.of(1, Month.JANUARY, 1).toEpochDay())); // = ?
            // The emblem condition adds three placeholders only when GEPCHARGELEVEL is 1. They
            // come after the rent stop dates in the SQL text, so they must be bound last and in
            // this order: the size, then the two PLPC dates.
            if (budgetProtectionType == 6 && systemSettingsAndModulesMgr.getIntSettingValue("GEPCHARGELEVEL") == 1) {
                stmt.setLong(index++, sizeID); //EB size condition
                stmt.setDate(index++, invoiceDate);//PLPC date ACTIVE
                stmt.setDate(index, invoiceDate);  //PLPC date INACTIVE
            }

            rs = stmt.executeQuery();
            // Each row is keyed by its own WearerInventory object. The map therefore holds one
            // entry per inventory row, and the value is the quantity that counts for budget
            // protection.
            while (rs.next()) {
                index = 1;
                // The columns are read in select order. Changing the select list requires changing
                // this sequence too.
                WearerInventory wearerInv = new WearerInventory(rs.getLong(index++));
                wearerInv.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                wearerInv.getSizeDefinition().setCode(rs.getString(index++));
                // Descriptions are fetched for every row, one call per row.
                wearerInv.getSizeDefinition().setAllDescriptions(pdSizeDefinition.getAllDescriptions(wearerInv.getSizeDefinition().getID()));
                WearerEmployment wearerEmp = new WearerEmployment(rs.getLong(index++));
                wearerInv.setWearerEmployment(wearerEmp);
                wearerEmp.setLocker(new Locker(rs.getLong(index++)));
                wearerEmp.getLocker().setBank(rs.getString(index++));
                wearerEmp.getLocker().setLocker(rs.getString(index++));
                Wearer wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFullName(rs.getString(index++));
                wearer.setCustomerEmployeeNumber(rs.getString(index++));
                wearerInv.getWearerEmployment().setWearer(wearer);
                int maxInv = rs.getInt(index++);
                int circInvWithouReturned = rs.getInt(index++);
                int qtyCOG = rs.getInt(index++);
                int circInv = rs.getInt(index++);
                int inventory;

                // Customer-owned items (qtyCOG) are always subtracted. The maximum inventory is
                // used when asked for, or for a sample invoice whose items have nothing in
                // circulation. Otherwise the circulating quantity minus returned items is used.
                // For example, maxInv 5, circulation 4, returned 1 and qtyCOG 2 gives 3 with the
                // maximum and 1 without it.
                if (useMaxInventory || (sampleInvoice && circInv == 0)) {
                    inventory = maxInv - qtyCOG;
                } else {
                    inventory = circInvWithouReturned - qtyCOG;

                }
                result.put(wearerInv, inventory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Obtaining condition for budget protection of type 6 i.e. emblem. If the setting for emblem charge is 1, then
     * the emblem will be charged for any PLPC or WI for which the emblem template is not null.
     * If the setting for emblem is 0 then the emblem will be charged only for WI with not null emblem template.
     */
    private String getConditionForBudgetProtectionEmblem() throws ServerArchipelException {
        // Any GEPCHARGELEVEL value other than 0 or 1 adds no emblem restriction at all.
        int gepChargeLevel = systemSettingsAndModulesMgr.getIntSettingValue("GEPCHARGELEVEL");
        if (gepChargeLevel == 1) {
            // At level 1 this fragment carries three placeholders, which the caller binds after
            // the rent stop dates.
            return "        and ( exists( select  1 \n" +
                    "                                  from PRODUCTLISTPERCUSTOMER PLPC  \n" +
                    "                                 where PLPC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
                    "                                   and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  \n" +
                    "                                   and (PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID  \n" +
                    "                                       or PLPC.SIZEDEFINITION_ID = ?) \n" +
                    "                                   and PLPC.CUSTOMER_ID = W.CUSTOMER_ID  \n" +
                    "                                   and PLPC.DATEACTIVE <= ?  \n" +
                    "                                   and PLPC.DATEINACTIVE >= ?  \n" +
                    "                                   and PLPC.EMBLEMTEMPLATE_ID is not null) or (WINV.EMBLEMTEMPLATE_ID is not null)) ";
        } else if (gepChargeLevel == 0) {
            return "  and WINV.EMBLEMTEMPLATE_ID is not null ";
        } else {
            return "";
        }
    }

    @Override
    public ArrayList getWearerInventoriesForPriceUpdate(long customerID, long wearerFunctionID, long productID,
                                                        long fmID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            // Only wearers and inventories still active after the current database time are
            // included. The finishing method filter applies only for a positive fmID, and its
            // placeholder is bound only in that case.
            String sqlStatement = "select wi.wearerinventory_id from weareremployment we, wearerinventory wi, wearer wr " +
                    "                  where wr.customer_id = ? and wr.dateinactive > sysdate and we.wearer_id = wr.wearer_id " +
                    "                  and wi.weareremployment_id = we.weareremployment_id and we.wearerfunction_id = ? " +
                    "and wi.dateinactive > sysdate and wi.product_id = ? "
                    + (fmID > 0 ? "                  and wi.finishingmethod_id = ?" : "");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerFunctionID);
            stmt.setLong(3, productID);
            if (fmID > 0) {
                stmt.setLong(4, fmID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WearerInventory wi = new WearerInventory(rs.getLong(1));
                // Each inventory is fully loaded before being added, so this costs one extra load
                // per row.
                load(wi);
                all.add(wi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    private void setWearerInventoryPrices(Map<Long, WearerInventory> wearerInventories) throws ServerArchipelException {
        Collection wearerInventoryForPrices = wearerInventories.keySet();
        // An empty key set returns early, since the ID list clause would otherwise hold no
        // placeholders.
        if (wearerInventoryForPrices == null || wearerInventoryForPrices.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmtA = null;
        PreparedStatement stmtD = null;
        ResultSet rsA = null;
        ResultSet rsD = null;
        try {
            // Only prices that have already started are read, in ascending start date order. The
            // last row seen per inventory therefore wins as the actual price, which is the one
            // with the latest start date on or before today.
            String sqlStatement = " SELECT WEARERINVENTORY_ID, WEARERINVPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP \n" +
                    "   FROM WEARERINVPRICE \n" +
                    "   where " + getMupltipleIDsClause(wearerInventoryForPrices.size(), "WEARERINVENTORY_ID") +
                    "\n    and STARTDATE <= ? \n" + /* get only actual price, not future prices */
                    "  ORDER BY STARTDATE ASC";
            stmtA = con.prepareStatement(sqlStatement);
            int index = 1;
            Iterator<Long> it = wearerInventoryForPrices.iterator();
            // The IDs are bound in key-set iteration order, followed by today's date for the
            // STARTDATE placeholder.
            while (it.hasNext()) {
                stmtA.setLong(index++, (it.next()));
            }
            stmtA.setDate(index++, new Date(System.currentTimeMillis())); // STARTDATE
            rsA = stmtA.executeQuery();
            while (rsA.next()) {
                index = 1;
                long id = rsA.getLong(index++);
                // Every returned ID comes from the map's own keys, so the lookup finds the
                // inventory the row belongs to.
                WearerInventory wi = wearerInventories.get(id);
                WearerInvPrice wearerInvPrice = new WearerInvPrice(rsA.getLong(index++));
                wearerInvPrice.setWearerInventory(wi);
                wearerInvPrice.setStartDate(rsA.getDate(index++));
                wearerInvPrice.setPrice(rsA.getDouble(index++));
                wearerInvPrice.setSystemUserID(rsA.getLong(index++));
                wearerInvPrice.setTimestamp(rsA.getTimestamp(index++));
                wi.setActualPrice(wearerInvPrice);
            }
            // fetching of default prices
            sqlStatement = " select wearerinventory_id, wearerinvprice_id, startdate, price, systemuser_id, timestamp \n" +
                    "   from wearerinvprice \n" +
                    "  where " + getMupltipleIDsClause(wearerInventoryForPrices.size(), "wearerinventory_id") +
                    "  order by startdate desc";

            stmtD = con.prepareStatement(sqlStatement);
            index = 1;
            it = wearerInventoryForPrices.iterator();
            while (it.hasNext()) {
                stmtD.setLong(index++, (it.next()));
            }
            rsD = stmtD.executeQuery();
            while (rsD.next()) {
                index = 1;
                long id = rsD.getLong(index++);
                WearerInventory wi = wearerInventories.get(id);
                WearerInvPrice wearerInvPrice = new WearerInvPrice(rsD.getLong(index++));
                wearerInvPrice.setWearerInventory(wi);
                wearerInvPrice.setStartDate(rsD.getDate(index++));
                wearerInvPrice.setPrice(rsD.getDouble(index++));
                wearerInvPrice.setSystemUserID(rsD.getLong(index++));
                wearerInvPrice.setTimestamp(rsD.getTimestamp(index++));
                wearerInvPrice.setDbFlag('X');
                wi.getDefaultPrices().add(wearerInvPrice);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rsA, stmtA);
            DbUtils.close(rsD, stmtD);
        }
    }

    @Override
    public List<Long> getWearerInventoriesForWearerEmployment(long wempID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> wiIds = new ArrayList<>();
        try {
            String sqlStatement = "select WINV.WEARERINVENTORY_ID " +
                    "\t from WEARERINVENTORY WINV " +
                    "\twhere WINV.WEAREREMPLOYMENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                wiIds.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the handler is called and an empty list is returned instead of partial
            // results.
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wiIds;
    }

    /**
     * Method returns list of all IDs of wearer inventory that belongs to plpc given by plpcID (param).
     */
    @Override
    public List<Long> getWearerInventoriesForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> wiIds = new ArrayList<>();
        try {
            // An inventory belongs to the PLPC either by exact size or, when the PLPC has the size
            // whose code is bound below, only if no other PLPC of the same customer covers the
            // inventory's exact product, size and finishing method.
            String sqlStatement =
                    "select WI.WEARERINVENTORY_ID  " +
                            " from WEARERINVENTORY WI  " +
                            " join WEAREREMPLOYMENT WE  " +
                            "   on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID  " +
                            " join WEARER W  " +
                            "   on W.WEARER_ID = WE.WEARER_ID  " +
                            " join PRODUCTLISTPERCUSTOMER PLPC  " +
                            "   on PLPC.CUSTOMER_ID = W.CUSTOMER_ID  " +
                            "  and WI.PRODUCT_ID = PLPC.PRODUCT_ID  " +
                            "  and WI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID  " +
                            "   and (WI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
                            "       or (PLPC.SIZEDEFINITION_ID = (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?) " +
                            "\t\t\t\t\t\tand not exists (select 1                    " +
                            "\t\t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC2                            " +
                            " where PLPC2.CUSTOMER_ID = W.CUSTOMER_ID                              " +
                            " and PLPC2.PRODUCTLISTPERCUSTOMER_ID <> PLPC.PRODUCTLISTPERCUSTOMER_ID                              " +
                            " and PLPC2.PRODUCT_ID = WI.PRODUCT_ID                              " +
                            " and PLPC2.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID                              " +
                            " and PLPC2.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID                           " +
                            " ))) " +
                            " \twhere PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // This is the size code that marks a price-list row as valid for any size.
            stmt.setString(1, "*");
            stmt.setLong(2, plpcID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                wiIds.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure an empty list is returned after the handler has run.
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wiIds;
    }

    /**
     * Method returns inventory items for decrease.
     * The inventory is loaded by the corresponding wi, or for the wearer if a wearer is given.
     */
    @Override
    public List<UniqueItemNonPool> getAllInventoriesForDecreaseWithMBYO(WearerInventory wi, Wearer wearer, Boolean forFree) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemNonPool> result = new ArrayList<UniqueItemNonPool>();
        try {
            Flag flagManualReturnToStock = getAutomaticFlag(7);
            Flag flagAutomaticReturnToStock = getAutomaticFlag(16);
            Flag flagAutomaticReplace = getAutomaticFlag(2);
            String sqlStatement = getWiStatementForDecrease(wi, false, forFree, wearer, flagManualReturnToStock, true, true);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The placeholder order depends on which of wearer and wi are given. It has to match
            // the statement built by getWiStatementForDecrease with the same arguments.
            if (wearer == null) {
                stmt.setLong(idx++, wi.getID());
            } else {
                stmt.setLong(idx++, wearer.getID());
                if (wi != null) {
                    stmt.setLong(idx++, wi.getID());
                }
            }
            // A missing automatic flag is bound as -1, so that condition simply matches no flag
            // instead of failing.
            stmt.setLong(idx++, flagManualReturnToStock != null ? flagManualReturnToStock.getID() : -1);
            stmt.setLong(idx++, flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1);
            stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
            stmt.setString(idx++, "N");
            rs = stmt.executeQuery();
            int index = 1;
            int qtyToBeReturned = -1;
            if (wi != null) {
                // The free quantity replaces the maximum decrease quantity only when forFree is
                // explicitly true. A null forFree counts as false.
                qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
                if (forFree != null && forFree) {
                    qtyToBeReturned = wi.getQtyToBeReturnedDecreaseFree();
                }
            }
            // When a wearer is given, every returned item is taken. With only an inventory, at
            // most qtyToBeReturned items are taken. For example, a limit of 3 keeps the first 3
            // IDs. If the inventory is null and no wearer is given, nothing is collected.
            while (rs.next() && (wi != null && index <= qtyToBeReturned || wearer != null)) {
                result.add(new UniqueItemNonPool(rs.getLong(1)));
                index++;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    /**
     * Automatic flags come from the application server cache by their number.
     */
    private Flag getAutomaticFlag(int automaticFlag) throws ServerArchipelException {
        return appServerCache.getAutoFlag(automaticFlag);
    }

    @Override
    public List<DTOCodeDouble> getWearerInventoryProductsForProductSortGroup(long wearerEmploymentId, String productSortGroupCode, Date routeDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
        try {
            // One row per product in the sort group. The smallest inventory ID stands for all of
            // the employment's inventories of that product. The description is taken in the
            // session's current language, and is null when no description exists in that language.
            String sqlStatement =
                    "select min(WI.WEARERINVENTORY_ID), " +
                            "\t\t\t\tP.PRODUCT_ID, " +
                            "\t\t\t\tP.CODE, " +
                            "\t\t\t\t(select PD.DESCRIPTION\r\n" + 
                            "          from PRODUCT_DESC PD\r\n" + 
                            "         where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
                            "           and PD.LANGUAGE_ID = ?) " +
                            " from WEAREREMPLOYMENT WE " +
                            "  join WEARERINVENTORY WI " +
                            "    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
                            "  join PRODUCT P " +
                            "    on WI.PRODUCT_ID = P.PRODUCT_ID " +
                            "  join PRODUCTSORTGROUP PS " +
                            "    on PS.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID " +
                            " where WE.WEAREREMPLOYMENT_ID = ? " +
                            "   and PS.CODE = ? " +
                            " group by P.PRODUCT_ID, P.CODE order by P.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, wearerEmploymentId);
            stmt.setString(index++, productSortGroupCode);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The smallest inventory ID from the first column is passed last to the DTO, after
                // the product ID, code and description.
                DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(2), rs.getString(3), rs.getString(4), rs.getLong(1));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
