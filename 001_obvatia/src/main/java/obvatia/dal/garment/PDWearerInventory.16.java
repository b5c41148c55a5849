package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer inventory lines. Every method runs on the connection of the current
 * Transaction, and statements are closed here rather than the connection. Errors are passed to
 * ExceptionHandlerServer, and the method then falls through to its default return value.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItem pdUniqueItem;

    /**
     * Counts the products in the standard inventory of a wearer function that have no inventory
     * line yet for the given wearer and employment sequence number. Returns 0 if the handler does
     * not rethrow.
     */
    @Override
    public int getNoOfNotAddedProducts(long wFunctionID, long wearerID, int seq) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;
        ResultSet rsUI         = null;

        try
        {
            stmt =  conn.prepareStatement("select count(*) "                                                      +
                                          "from standardinventory std "                                           +
                                          "where std.wearerfunction_id = ? "                                      +
                                          "and not exists (select * "                                             +
                                          "from wearerinventory wi, weareremployment we "                         +
                                          "where wi.weareremployment_id = we.weareremployment_id "                +
                                          "and we.wearer_id = ? "                                                 +
                                          "and we.sequencenumber = ? "                                            +
                                          "and wi.product_id = std.product_id)");

            stmt.setLong(1, wFunctionID);
            stmt.setLong(2, wearerID);
            stmt.setInt(3, seq);

            rs = stmt.executeQuery();

            // A count(*) query always returns exactly one row, so the result of next() is not
            // checked.
            rs.next();

            return rs.getInt(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }


    /**
     * Finds the business unit that processes the activities of the products in a wearer's
     * inventory. Returns null when nothing matches, and a unit with ID -1 when several different
     * units match.
     */
    @Override
    public BusinessUnit getBUOfFirstInventoryLine(long wearerID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        try
        {
            String sqlStatement =
                "select distinct pg.activity_id, w.customer_id " + "from wearerinventory i, weareremployment we, wearer w, product p, productgroup pg "
                + "where i.weareremployment_id = we.weareremployment_id " + "      and we.wearer_id = w.wearer_id " + "      and w.wearer_id = ? "
                + "      and i.product_id = p.product_id " + "      and p.productgroup_id = pg.productgroup_id ";

            stmt = conn.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            BusinessUnit bu = null;

            long customerID = -1;
            String activityIDs       = "";
            StringBuilder result = new StringBuilder();

            while (rs.next())
            {
                // One entry is appended per distinct activity. customerID keeps the value of the
                // last row read, which is the same in every row here because the query filters on
                // a single wearer.
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String []{ rs.getLong(1) + "," });
                customerID = rs.getLong(2);
            }

            activityIDs = result.toString();

            DbUtils.close(rs, stmt);

            // Each row appended "<id>," so one trailing comma is dropped: rows 3 and 7 give "3,7,"
            // which becomes "3,7". With no rows the list stays empty and the activity filter is
            // left out below.
            activityIDs = activityIDs.isEmpty() ? "" : activityIDs.substring(0, activityIDs.length() - 1);    // strip last ","

            // When the first query returns no rows, customerID is still -1 and no activity filter
            // is added, so this looks up customer -1 with no activity restriction.
            sqlStatement = " select ca.processbusinessunit_id " + "from customeractivities ca " + " where ca.customer_id = " + customerID +
                           (activityIDs.isEmpty() ? "" : " and ca.activity_id in ( " + activityIDs + " )");

            stmt = conn.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            // several different business units give a business unit with ID -1
            while (rs.next())
            {
                long bu_id = rs.getLong(1);

                // The first row sets the unit. Any later row with a different ID replaces it with
                // the ID -1 marker and ends the loop, so callers must treat -1 as "not unique"
                // rather than as a real unit.
                if ((bu != null) && (bu.getID() != bu_id))
                {
                    bu = new BusinessUnit(-1);

                    break;
                }

                bu = new BusinessUnit(bu_id);
            }

            // Only a real, single unit is loaded. A null result (no rows) and the -1 marker are
            // returned without loading info.
            if ((bu != null) && (bu.getID() > 0))
            {
                genericLoadInfo(bu);
            }

            return bu;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * Returns the inventory line for this exact employment, product and size, loaded in full, or
     * null if there is none. If more than one row matches, only the first one returned is used.
     */
    @Override
    public WearerInventory getWearerInventory(long wempID, long productID, long sizeDefinitionID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        try
        {
            String sqlStatement = "select WINV.WEARERINVENTORY_ID " + "from WEARERINVENTORY WINV " + "where WINV.WEAREREMPLOYMENT_ID = ? " +
                                  "and WINV.PRODUCT_ID = ? " + "and WINV.SIZEDEFINITION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);

            rs = stmt.executeQuery();

            if (!rs.next())
            {
                return null;
            }

            WearerInventory winv = new WearerInventory(rs.getLong(1));

            loadInfo(winv);

            return winv;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * Same lookup as getWearerInventory, but it returns only the ID. -1 means no line was found or
     * an error was handled.
     */
    @Override
    public long getWearerInventoryID(long wempID, long productID, long sizeDefinitionID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        try
        {
            String sqlStatement = "select WINV.WEARERINVENTORY_ID " + "from WEARERINVENTORY WINV " + "where WINV.WEAREREMPLOYMENT_ID = ? " +
                                  "and WINV.PRODUCT_ID = ? " + "and WINV.SIZEDEFINITION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);

            rs = stmt.executeQuery();

            if (!rs.next())
            {
                return -1;
            }

            return rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    /**
     * Matches across all employments of the wearer and keeps only lines active today, with both
     * bounds inclusive. The first row in database order wins, because the query has no ORDER BY.
     */
    @Override
    public WearerInventory getFirstWearerInventory(long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        try
        {
            String sqlStatement = "select a.wearerinventory_id " + "from wearerinventory a, weareremployment b " +
                                  "where a.weareremployment_id = b.weareremployment_id " + "and b.wearer_id = ? " + "and a.product_id = ? " +
                                  "and a.sizedefinition_id = ? " + "and a.dateactive <= ? " + "and a.dateinactive >= ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            // Both bounds use the current date, so a line whose active period starts or ends today
            // is included.
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setDate(5, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            if (!rs.next())
            {
                return null;
            }

            WearerInventory winv =
                new WearerInventory(rs.getLong(1));

            loadInfo(winv);

            return winv;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    /**
     * Resets returnedqty to 0 on the customer's lines that still have garments in circulation and
     * a returned quantity. A sizeID of -1 or below leaves out the size filter, so all sizes of the
     * product are reset.
     */
    @Override
    public void updateWearerInventoryReturnedQty(long customerID, long productID, long sizeID, long sizeStarID, long finishingMethodID)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = "update wearerinventory "     +
                "set returnedqty = 0, " + "systemuser_id = ?, " + "timestamp = ? " + "where wearerinventory_id in ("    +
                "select wi.wearerinventory_id "         +
                "from wearer w, weareremployment we, wearerinventory wi "         + "where w.customer_id = ? "          +
                "and w.wearer_id = we.wearer_id "         + "and we.weareremployment_id = wi.weareremployment_id "          +
                "and wi.circinventory > 0 "         + "and wi.returnedqty > 0 "          + "and wi.product_id = ? "          +
                                                 "and " +
                                                 (sizeID > -1 ? "wi.sizedefinition_id = ? " + "and "  : " ") +
                                                 "wi.finishingmethod_id = ?" + ") ";

            stmt = con.prepareStatement(sqlStatement);

            // The parameter index is counted up one at a time, so the optional size parameter
            // shifts finishingMethodID to position 5 or 6.
            int i = 1;

            stmt.setLong((i++), getSysUserID());
            stmt.setTimestamp((i++), new Timestamp(System.currentTimeMillis()));
            stmt.setLong((i++), customerID);
            stmt.setLong((i++), productID);
            if (sizeID > -1)
            {
                stmt.setLong((i++), sizeID);
            }
            stmt.setLong((i++), finishingMethodID);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets the loss charge date on every inventory line linked to the given invoice line. If no
     * line is linked, nothing is changed.
     */
    @Override
    public void updateLossChargeDate(long lossChargeInvoiceLineID, Date date) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement("update WEARERINVENTORY " + "set LOSSCHARGEDATE = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + "where LOSSCHARGEINVOICELINE_ID = ? ");

            stmt.setDate(1, date);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, lossChargeInvoiceLineID);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Flags the garments of an inventory line with automatic flag 24 for the given date. If the
     * cache has no such flag, nothing happens. Unique items are updated first and then given the
     * flag; non-unique items follow.
     */
    @Override
    public void putAutomaticFlagQuitWearerInventory(Date date, long wInventoryID, boolean updateOnlyFutureDate) throws ServerArchipelException
    {
        Flag flag = appServerCache.getAutoFlag(24);

        if (flag == null)
        {
            return;
        }

        long statusID = appServerCache.getStatusID("UI", "20", getSession().getLocale());

        pdUniqueItem.updateFlagForWInvInCirculationGarments(wInventoryID, statusID, flag.getID(), date, updateOnlyFutureDate);
        pdUniqueItem.putFlagForWInvInCirculationGarments(wInventoryID, statusID, flag.getID(), date);
        pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1, date, wInventoryID, false, updateOnlyFutureDate);
    }

    @Override
    public void updateWearerInventoriesDateInactive(List<Long> inventories, Date date) throws ServerArchipelException
    {
        // A null or empty list is a no-op, which also keeps an empty IN condition out of the SQL.
        if (ABSSystemUtils.isEmpty(inventories))
        {
            return;
        }

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try
        {
            // flag the garments before the inventory is updated
            for (long wInventoryID : inventories)
            {
                putAutomaticFlagQuitWearerInventory(date, wInventoryID, true);
            }

            String sqlStatement = " update WEARERINVENTORY " + "                      set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                                  "                   where WEARERINVENTORY.DATEINACTIVE > ? " + "                     and " +
                                  prepareConditionsForSqlInSplitted("WEARERINVENTORY.WEARERINVENTORY_ID", inventories, inventories.size());

            stmt  = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate((i++), date);
            stmt.setLong((i++), getSysUserID());
            stmt.setTimestamp((i++), new Timestamp(System.currentTimeMillis()));
            stmt.setDate((i++), date);

            stmt.executeUpdate();
        }
        catch (ServerArchipelException | SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * True if the line has paid, in-circulation unique items, or paid non-unique items whose rent
     * started on or before the date.
     */
    @Override
    public boolean hasInvoicableItemsInCirculation(long wearerInventoryID, Date date) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        int count = 0;

        try
        {
            String sqlStatement = "select count(A.UNIQUEITEM_ID) \r\n" +
                "  from UNIQUEITEM A, UNIQUEITEMNONPOOL B \r\n" +
                " where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID \r\n" + "   and B.WEARERINVENTORY_ID = ? \r\n" +
                "   and B.FREEEXTRAGARMENT <> 'Y' \r\n" +                                 // not free submits
                "   and A.STATUS_ID = ? \r\n" +                                                  // in circulation only
                " ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong((idx++), wearerInventoryID);
            stmt.setLong((idx++), getStatusInCircID());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                count = rs.getInt(1);
            }

            // Returns early when unique items are found, so the non-unique query runs only when
            // the count is 0.
            if (count > 0)
            {
                return true;
            }

            // These are closed by hand before being reused. The finally block then closes only the
            // second statement.
            rs.close();
            stmt.close();

            // check the non unique items
            sqlStatement = "select count(NONUNIQUEITEM_ID)\r\n" + "  from NONUNIQUEITEM NU\r\n" + " where WEARERINVENTORY_ID = ?\r\n" +
                           "   and STARTRENTDATE <= ?\r\n" + "   and FREEITEM <> 'Y'\r\n" +                  // do not process free items
                           " ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerInventoryID);
            stmt.setDate(2, date);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                count += rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return count > 0;
    }

    /**
     * Total count of garments charged for loss, unique plus non-unique. With updateBasedOnStay,
     * unique items must also be staying at the customer. Both counts require chargedforloss = 'Y',
     * but only unique items are limited to the in-circulation status.
     */
    @Override
    public int loadLossChargedQty(long wearerInventoryID, boolean updateBasedOnStay) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        int cntLossUnique    = 0;
        int cntLossNonUnique = 0;

        try
        {
            String sqlStatement =
                "select count(1) " + "from uniqueitem u, uniqueitemnonpool un " + "where un.wearerinventory_id = ? " + " and un.chargedforloss = 'Y' " +
                " and u.uniqueitem_id = un.uniqueitem_id \n" + (updateBasedOnStay ? " and U.STAY_ID = ? " : " ") + " and U.STATUS_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong((idx++), wearerInventoryID);

            if (updateBasedOnStay)
            {
                stmt.setLong((idx++), getStayAtCustomerID());
            }

            stmt.setLong((idx++), getStatusInCircID());

            rs = stmt.executeQuery();

            if (rs.next())
            {
                cntLossUnique = rs.getInt(1);
            }

            DbUtils.close(rs, stmt);

            sqlStatement = "select count(1) " + "from nonuniqueitem nu " + "where nu.wearerinventory_id = ? " + "and nu.chargedforloss = 'Y'";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerInventoryID);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                cntLossNonUnique = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return cntLossUnique + cntLossNonUnique;
    }

    /**
     * Fills in the code and the description in the session language for the product, size and
     * finishing method of the line. If the row is not found, the objects are left unchanged.
     */
    @Override
    public void loadAdditionalInfoForMoveUniqueItems(PersistentObject obj) throws ServerArchipelException
    {
        WearerInventory wi = (WearerInventory) obj;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        int count = 0;

        try
        {
            String sqlStatement = "SELECT P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ",        S.CODE, " +
                                  getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ",        F.CODE, " +
                                  getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " from wearerinventory wi, product p, sizedefinition s, finishingmethod f \n"
                                  + "  where wi.product_id = p.product_id \n" + "       and wi.sizedefinition_id = s.sizedefinition_id \n"
                                  + "       and wi.finishingmethod_id = f.finishingmethod_id" + "       and wi.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The three description sub-selects each take the language ID as a parameter, before
            // the inventory ID, so these three set calls must stay in this order.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, wi.getID());

            rs = stmt.executeQuery();

            if (rs.next())
            {
                idx = 1;
                wi.getProduct().setCode(rs.getString(idx++));
                wi.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                wi.getSizeDefinition().setCode(rs.getString(idx++));
                wi.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                wi.getFinishingMethod().setCode(rs.getString(idx++));
                wi.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True if the customer's product list marks the line's product, size and finishing as
     * automatic sales today. Otherwise, true only if the reason code's inventory trigger equals 9.
     * A handled error returns false.
     */
    @Override
    public boolean isSales(long reasonCodeID, long wolID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        String sqlStatement = null;

        boolean resultOk = false;

        Date today = new Date(System.currentTimeMillis());

        try
        {
            try
            {
                sqlStatement = " select plpc.automaticsales " + "  from productlistpercustomer plpc , wearerinventory winv, weareremployment wemp , wearer w " +
                               " where plpc.product_id = winv.product_id" +
                               " and plpc.sizedefinition_id = winv.sizedefinition_id" + " and  plpc.finishingmethod_id = winv.finishingmethod_id" +
                               " and  wemp.weareremployment_id = winv.weareremployment_id" + " and  wemp.wearer_id = w.wearer_id" +
                               " and w.customer_id = plpc.customer_id" + " and  plpc.dateactive <= ?" + " and plpc.dateinactive >= ?" +
                               " and  plpc.automaticsales = 'Y'" + " and winv.wearerinventory_id = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1, today);
                stmt.setDate(2, today);
                stmt.setLong(3, wolID);

                rs = stmt.executeQuery();

                if (rs.next())
                {
                    // The query already filters on 'Y', so any row found counts as sales. The
                    // check also guards against null.
                    resultOk = rs.getString(1) != null && "Y".equals(rs.getString(1));
                }

                if (!resultOk)
                {
                    DbUtils.close(rs, stmt);

                    stmt = con.prepareStatement(" select rc.inventorytrigger" + " from reasoncode rc " + "where rc.reasoncode_id = ? ");

                    stmt.setLong(1, reasonCodeID);

                    rs = stmt.executeQuery();

                    if (rs.next())
                    {
                        resultOk = rs.getInt(1) == 9;
                    }
                }

                return resultOk;
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);

                return false;
            }
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sums the in-circulation and free-of-charge quantities over all lines of the employment. If
     * no lines exist, sum is SQL NULL, which getLong returns as 0.
     */
    @Override
    public long getInventoryQtyPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        try
        {
            String sqlStatement = "select sum(WINV.CIRCINVENTORY + WINV.FREEOFCHARGEQTY) " + "from WEARERINVENTORY WINV " +
                                  "where WINV.WEAREREMPLOYMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);

            rs = stmt.executeQuery();

            if (!rs.next())
            {
                return 0;
            }

            return rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * Defaults to the deeper search of the customer's product list by size and finishing.
     */
    @Override
    public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(long customerId, long productId, long wearerFunctionId, long sizeId, long finishingId)
        throws ServerArchipelException
    {
        return getEmblemTemplateFromWearerFunctionOrPLPC(customerId, productId, wearerFunctionId, sizeId, finishingId, true);
    }

    /**
     * First looks up the emblem template in the standard inventory of the wearer function. That
     * step is skipped when wearerFunctionId is -1 or below. If no template ID is found there, the
     * product list lookup is used instead, either deep by size and finishing, or by product only.
     */
    public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(long customerId, long productId, long wearerFunctionId, long sizeId, long finishingId,
        boolean lookDeeperInPLPC) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs           = null;

        EmblemTemplate emblemTemplate = null;

        boolean lookInPLPC = true;

        try
        {
            if (wearerFunctionId > -1)
            {
                String sqlStatement = "select S.EMBLEMTEMPLATE_ID, " + "       E.CODE, " + "       E.DESCRIPTION  " + " from WEARERFUNCTION F, " +
                                      "      STANDARDINVENTORY S, " + "       EMBLEMTEMPLATE E " + " where F.CUSTOMER_ID = ? " +
                                      "   and F.WEARERFUNCTION_ID = S.WEARERFUNCTION_ID " + "   and S.PRODUCT_ID = ? " +
                                      "   and S.WEARERFUNCTION_ID = ? " + "   and S.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1,                              customerId);
                stmt.setLong(2,                              productId);
                stmt.setLong(3,                              wearerFunctionId);

                rs = stmt.executeQuery();

                if (rs.next())
                {
                    long id = rs.getLong(1);

                    // The template ID column is checked for SQL NULL, because getLong would return
                    // 0 for it. A null ID still falls through to the product list.
                    if (!rs.wasNull())
                    {
                        lookInPLPC = false;

                        emblemTemplate = new EmblemTemplate(id);

                        emblemTemplate.setCode(rs.getString(2));
                        emblemTemplate.setDescription(rs.getString(3));
                    }
                }

                DbUtils.close(rs, stmt);
            }

            if (lookInPLPC)
            {
                if (lookDeeperInPLPC)
                {
                    emblemTemplate = getEmblemTemplateFromWearerFunctionLookDeeperInPlpc(customerId, productId, sizeId, finishingId, emblemTemplate);
                }
                else
                {
                    emblemTemplate = getEmblemTemplateFromWearerFunctionLookInPlpc(customerId, productId, emblemTemplate);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return emblemTemplate;
    }

}
