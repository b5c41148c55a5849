package obvatia.dal.garment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Data-access class for wearer inventory records.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
    private IPDSizeDefinition pdSizeDefinition;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * find unique wearerInventory. Only needs the three fields wearerEemployment, product and sizeDefinition
     *
     * @param wearerInventory wearerInventory info to look for
     * @return id of found wearerInventory
     * @throws ServerArchipelException
     */
    @Override
    public long getUnique(WearerInventory wearerInventory) throws ServerArchipelException {
        // Any missing key part yields -1, the same value as "not found", without touching the
        // database.
        if ((wearerInventory == null) || (wearerInventory.getWearerEmployment() == null)
                || (wearerInventory.getProduct() == null) || (wearerInventory.getSizeDefinition() == null)) {
            return -1;
        }

        long id = -1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The three columns identify at most one row; only the first row is read if more
            // exist.
            String sqlStatement = ("SELECT WI.WEARERINVENTORY_ID \n" + "FROM WEARERINVENTORY WI \n"
                    + "WHERE WI.WEAREREMPLOYMENT_ID = ? \n" + "      AND WI.PRODUCT_ID = ? \n"
                    + "      AND WI.SIZEDEFINITION_ID = ? ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // set wearerEmployment
            stmt.setLong(idx++, wearerInventory.getWearerEmployment().getID());
            // set product id
            stmt.setLong(idx++, wearerInventory.getProduct().getID());
            // set sizeDefinition id
            stmt.setLong(idx++, wearerInventory.getSizeDefinition().getID());

            rs = stmt.executeQuery();

            // -1 stays when no row matches or the id column is null.
            if (rs.next()) {
                id = rs.getLong(1);
                if (rs.wasNull()) {
                    id = -1;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;

    }

    @Override
    public void updateWearerInventoryForSwingSuitInvoicing(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = ("update wearerinventory \n" + "   set swingsuitstatus =  ? \n"
                    + " where wearerinventory_id in \n" + "       (select wi.wearerinventory_id \n"
                    + "          from wearerinventory wi, invoiceline il, invoicelineproduct ilp \n"
                    + "         where il.invoiceline_id = ilp.invoiceline_id \n"
                    + "           and ilp.product_link_id = wi.product_id \n"
                    + "           and ilp.sizedefinition_link_id = wi.sizedefinition_id  \n"
                    + "           and ilp.finishingmethod_id = wi.finishingmethod_id \n"
                    + "           and wi.swingsuitstatus = ? \n"
                    + "           and ilp.swingsuitbilledqty = 1 \n" + "           and il.invoiceheader_id = ? "
                    + "and ilp.weareremployment_link_id=wi.weareremployment_id)");

            // Only rows in status 2 that are billed as swing suit on this invoice header move to
            // status 1; rows already at 1 are not touched, so a second run changes nothing.
            stmt = con.prepareStatement(sqlStatement);
            // new swing suit status
            stmt.setInt(1, 1);
            // current swing suit status
            stmt.setInt(2, 2);
            stmt.setLong(3, invoiceHeaderID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getWearerInventoryInfoForDefaultGrade(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select qgwi.qualitygrade_id, qgwi.code, qgwi.priority,\n" + "       qgwf.qualitygrade_id, "
                            + "qgwf.code, qgwf.priority\n" + "  from wearerinventory wi\n"
                            + "  left outer join qualitygrade qgwi on wi.specialgrade_id = qgwi.qualitygrade_id\n"
                            + "  join weareremployment we on we.weareremployment_id = wi.weareremployment_id\n"
                            + "  left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n"
                            + "  left outer join qualitygrade qgwf on wf.specialminimumgrade_id = qgwf.qualitygrade_id\n"
                            + " where wi.wearerinventory_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            // Returns null when the query fails and the handler does not rethrow.
            ArrayList<QualityGrade> result = new ArrayList<QualityGrade>(2);
            // Each row adds exactly two entries, the wearer inventory special grade then the
            // wearer function minimum grade, either of which may be null. An unknown id gives an
            // empty list.
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                QualityGrade qg = null;
                if (!rs.wasNull()) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else {
                    // Skip the code and priority columns of the missing grade so idx stays aligned
                    // with the next group; the second group starts at column 4 only when idx is 4
                    // here.
                    idx += 2;
                }
                result.add(qg);
                id = rs.getLong(idx++);
                qg = null;
                if (!rs.wasNull()) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else {
                    idx += 2;
                }
                result.add(qg);

            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWIMaxInventory(long wearerInventoryID, int maxInventory) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = ("update wearerinventory wi \n" + "   set wi.maxinventory = ? \n"
                    + " where wi.wearerinventory_id = ? ");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, maxInventory);
            stmt.setLong(2, wearerInventoryID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getReplacementWearerInventoryID(long oldWearerInventoryID, boolean notCancelled)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The replacement is the inventory named as target by a work order line whose old
            // inventory is the given id; the id itself and rows with both max and circulating
            // inventory at zero are excluded.
            String sqlStatement =
                    "SELECT WI.WEARERINVENTORY_ID FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI WHERE "
                            + "WO.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID AND "
                            + "WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID AND WOL.FINISHINGMETHOD_ID = "
                            + "WI.FINISHINGMETHOD_ID AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID AND "
                            + "WI.WEARERINVENTORY_ID <> ? "
                            + " and (wi.maxinventory != 0 or wi.circinventory != 0) "
                            + (notCancelled ? "AND WO.STATUS_ID <> ? " : "")
                            + "AND WOL.OLDWEARERINVENTORY_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            // Both the exclusion and the OLDWEARERINVENTORY_ID filter bind the same id; the
            // cancelled status sits between them only when notCancelled is set.
            stmt.setLong(i++, oldWearerInventoryID);
            if (notCancelled) {
                stmt.setLong(i++, getStatusWOCancelled());
            }
            stmt.setLong(i++, oldWearerInventoryID);
            rs = stmt.executeQuery();
            // Only the first matching row is returned; the order among several replacements is not
            // defined by the query.
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateReplStillToBeCharged(List<WearerInventory> wearerInventories) throws ServerArchipelException {
        if ((wearerInventories == null) || (wearerInventories.isEmpty())) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WEARERINVENTORY set REPL_STILLTOBECHARGED = ?, SYSTEMUSER_ID = ?, "
                    + "TIMESTAMP = ? where WEARERINVENTORY_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // One timestamp is shared by every row updated in this call.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            Iterator it = wearerInventories.iterator();

            while (it.hasNext()) {
                WearerInventory wInv = (WearerInventory) it.next();
                // Only items marked for storing are written; others in the list are left unchanged
                // in the database.
                if (wInv.isStoreReplStillToBeCharged()) {
                    // The statement is reused per row, so old bindings are cleared first.
                    stmt.clearParameters();
                    // A null value is written as SQL NULL rather than passed to setString.
                    if (wInv.getReplStillToBeCharged() == null) {
                        stmt.setNull(1, Types.VARCHAR);
                    } else {
                        stmt.setString(1, wInv.getReplStillToBeCharged());
                    }
                    stmt.setLong(2, getSysUserID());
                    stmt.setTimestamp(3, timestamp);
                    stmt.setLong(4, wInv.getID());

                    stmt.executeUpdate();
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Get inventory for customer, product, size, FM
     *
     * @param customerID  customerID
     * @param productID   productID
     * @param sizeID      sizeID
     * @param fmID        fmID
     * @param invoiceDate date of invoice
     * @return list of wearerinventories
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<WearerInventory> getInventoryForCustomerProductSizeFM(long customerID, long productID,
                                                                           long sizeID, long fmID, Date invoiceDate,
                                                                           boolean returnMaxInventory)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY), winv.wearerinventory_id, winv.weareremployment_id from WEARERINVENTORY WINV " + ", WEAREREMPLOYMENT WEMP, WEARER where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.CUSTOMER_ID = ? and " + "WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ? and " + "WINV.CIRCINVENTORY != 0 " + "and WINV.PRODUCT_ID = ? and WINV.FINISHINGMETHOD_ID = ? and " + (sizeID
                            != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " :
                            "  not exists( select 1                 from PRODUCTLISTPERCUSTOMER PLPC                where PLPC.PRODUCT_ID = WINV.PRODUCT_ID                  and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID                  and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID                  and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID                  and PLPC.DATEACTIVE <= ?                  and PLPC.DATEINACTIVE >= ?                  and PLPC.IMAGECARE is not null                  and PLPC.IMAGECARE <> 0             ) and ") + "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV" +
                            ".TEMPORARYRENTSTOPENDDATE < ? or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date" +
                            "('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) " + "group by " +
                            "winv.wearerinventory_id, winv.weareremployment_id";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, fmID);

            // Must test the same condition as the SQL text above, or the number of bound
            // parameters will not match the placeholders.
            if (sizeID != pdProductListPerCustomer.getSpecialSizeID()) {
                stmt.setLong(index++, sizeID);
            } else {
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
            }
            // These two dates bind the temporary rent stop window: a row counts when the stop
            // starts after the invoice date, ended before it, or has no start date (null or the
            // 01/01/0001 sentinel).
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);

            rs = stmt.executeQuery();
            ArrayList<WearerInventory> arResult = new ArrayList<>();
            while (rs.next()) {
                // With returnMaxInventory the summed MAXINVENTORY (column 2) goes into the
                // circInventory field, not CIRCINVENTORY minus RETURNEDQTY (column 1); callers
                // read the same setter either way.
                if (!returnMaxInventory) {
                    WearerInventory winv = new WearerInventory(rs.getLong(3));
                    winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                    winv.setCircInventory(rs.getInt(1));
                    arResult.add(winv);
                } else {
                    WearerInventory winv = new WearerInventory(rs.getLong(3));
                    winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                    winv.setCircInventory(rs.getInt(2));
                    arResult.add(winv);
                }
            }
            return arResult;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Returns only the lines that match the product list entry's product, finishing method and
     * size (or the star size); each gets loss-percentage maps filled, with failures leaving the
     * result as built so far.
     */
    @Override
    public List<WearerInventory> getWearerInventoryToInvoiceDepreciationLoss(
            List<WearerInventory> wInvLines, Date invoiceEndDate, long depreciationSchemeID, ProductListPerCustomer
            plpc)
            throws ServerArchipelException {
        ArrayList<WearerInventory> result = new ArrayList<>();
        // A null input gives an empty list, never null.
        if (wInvLines == null) {
            return result;
        }

        ResidualValueScheme depreciationScheme = null;

        depreciationScheme = new ResidualValueScheme(depreciationSchemeID);


        String sqlCircInvExceptCog = " select UIFI.DAYSINCIRCPREVISSUE," +
                "UIFI.LASTISSUEDATE, U2.WASHESTOTAL     " +
                "from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" + "   where u1" +
                ".uniqueitem_id = u2.uniqueitem_id\n" + "     and u2.status_id = ?\n" +
                "     and u2.customerowned = 'N'\n" + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
                "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" + "     and u1.chargedforloss = 'N'\n" +
                "     and u2.stay_id = s.stay_id\n" + "     and s.staytype = 1\n" +
                "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" + "     and u1.freeextragarment = 'N' \n" +
                "and U1.WEARERINVENTORY_ID = ? ";

        String sqlCircInvExceptCogNui = "select A.ISSUEDATE    FROM NONUNIQUEITEM A\n" +
                "   WHERE A.chargedforloss = 'N'\n" + "   AND A.freeitem = 'N' and A.WEARERINVENTORY_ID = ? ";

        String sqlSubSelectUI = "from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, UNIQUEITEMFIXEDINFO UIFI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UI.STAY_ID = S.STAY_ID and S.STAYTYPE = 1 and S.STAYNR in (20, 22, 23, 24, 25, 26, 29) \n" +
                "and UI.STATUS_ID = ? and UI.CUSTOMEROWNED = 'N' and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID and UIF" +
                ".FLAG_ID = ? and UIF.STARTDATE <= ? and UINP.CHARGEDFORLOSS = 'N' and UIFI.UNIQUEITEM_ID = UI" +
                ".UNIQUEITEM_ID and nvl (UIFI.LOSSCHARGEINVOICELINE_ID, 0) = 0 and UINP.WEARERINVENTORY_ID = ?";

        String sqlSubSelectUINoReplacement =
                "from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, " +
                        "UNIQUEITEMFIXEDINFO uifi where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UI.STAY_ID = S" +
                        ".STAY_ID and S.STAYTYPE = 1 and S.STAYNR in ( 20, 22, 23, 24, 25, 26, 29) \n" +
                        "and UI.STATUS_ID = ? and UI.CUSTOMEROWNED = 'N' and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
                        "and UIF.FLAG_ID = ? " +
                        "and UIF.STARTDATE <= ? and (UIF.FLAG_ID != ? or (UIF.FLAG_ID = ? and UIF.STARTDATE > ?))" +
                        "and UINP.CHARGEDFORLOSS = 'N' " +
                        "and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                        "and nvl (UIFI.LOSSCHARGEINVOICELINE_ID, 0) = 0 and UINP.WEARERINVENTORY_ID = ?";

        String sqlReplacement = "select UIFI.DAYSINCIRCPREVISSUE," +
                "UIFI.LASTISSUEDATE, UI.WASHESTOTAL " + sqlSubSelectUINoReplacement;
        String sqlDecrease = "select UIFI.DAYSINCIRCPREVISSUE, UIFI.LASTISSUEDATE," +
                " UI.WASHESTOTAL " + sqlSubSelectUI;
        String sqlReplacementNui = "select A.ISSUEDATE from NONUNIQUEITEM A where A.FLAG_ID = ? and A.FLAGSTARTDATE <= " +
                "? and A.CHARGEDFORLOSS = 'N' and A.WEARERINVENTORY_ID = ? ";


        try {
            // automatic replacement flag
            Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
            // automatic decrease of max inventory flag
            Flag autoDecreaseMaxInventoryFlag = appServerCache.getAutoFlag(7);
            for (WearerInventory wInv : wInvLines) {
                // Fresh maps per line so percentages from one inventory never leak into another.
                Map<Double, Integer> hashInactiveW = new HashMap<Double, Integer>();
                Map<Double, Integer> hashReplacement = new HashMap<Double, Integer>();
                Map<Double, Integer> hashDecrease = new HashMap<Double, Integer>();
                // A star size on the product list entry matches any size of the inventory line.
                if (wInv.getProduct().getID() == plpc.getProduct().getID()
                        && (wInv.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
                        || plpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID())
                        && wInv.getFinishingMethod().getID() == plpc.getFinishingMethod().getID()) {
                    // Still active at invoice end, both the inventory and its wearer (a missing
                    // employment or wearer counts as active): charge decrease or replacement
                    // losses. Otherwise all circulating items count as lost through an inactive
                    // wearer.
                    if (ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceEndDate) >= 0
                            && (wInv.getWearerEmployment() == null || wInv.getWearerEmployment().getWearer() == null
                            || ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
                            invoiceEndDate) >= 0)) {

                        // The decrease path is taken only when a decrease flag start date is set;
                        // unique items use the decrease query, non-unique items the flag-based
                        // query.
                        if (wInv.getDummyFlagDecreaseStartDate() != null) {
                            calculatePercentage(hashDecrease, sqlDecrease, wInv.getID(), depreciationScheme,
                                    invoiceEndDate, true, -1, autoDecreaseMaxInventoryFlag.getID());
                            calculatePercentage(hashDecrease, sqlReplacementNui, wInv.getID(), depreciationScheme,
                                    invoiceEndDate, false, -1, autoDecreaseMaxInventoryFlag.getID());

                            // The map is set only when non-empty, so a line with nothing to charge
                            // keeps its earlier value.
                            if (!hashDecrease.isEmpty()) {
                                wInv.setHashLossDecreaseInv(hashDecrease);
                            }
                        }

                        if (wInv.getDummyFlagStartDate() != null) {
                            // For unique items the decrease flag id is passed as well, so items
                            // also carrying a decrease flag at or before the invoice end are not
                            // charged twice as replacements.
                            calculatePercentage(hashReplacement, sqlReplacement, wInv.getID(), depreciationScheme,
                                    invoiceEndDate, true, autoReplacementFlag.getID(), autoDecreaseMaxInventoryFlag
                                            .getID());
                            calculatePercentage(hashReplacement, sqlReplacementNui, wInv.getID(), depreciationScheme,
                                    invoiceEndDate, false, autoReplacementFlag.getID(), -1);
                            if (!hashReplacement.isEmpty()) {
                                wInv.setHashLossReplacement(hashReplacement);
                            }
                        }
                    } else {
                        // Both unique and non-unique items of an inactive wearer feed the same
                        // map.
                        calculatePercentage(hashInactiveW, sqlCircInvExceptCog, wInv.getID(), depreciationScheme,
                                invoiceEndDate, true, -1, -1);
                        calculatePercentage(hashInactiveW, sqlCircInvExceptCogNui, wInv.getID(), depreciationScheme,
                                invoiceEndDate, false, -1, -1);
                        if (!hashInactiveW.isEmpty()) {
                            wInv.setHashLossInactiveWearer(hashInactiveW);
                        }
                    }
                    // Matching lines are added whether or not any loss map was set.
                    result.add(wInv);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return result;
    }
}
