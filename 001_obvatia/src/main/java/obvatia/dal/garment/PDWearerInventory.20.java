package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer inventory records: lookups and updates, including loading
 * employment details and computing ordered and replacement quantities.
 */
@Repository()
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{

    /**
     * This collaborator supplies the unique non-pool item counts for the replacement flag, keyed
     * by wearer inventory ID.
     */
    private IPDUniqueItemFlag pdUniqueItemFlag;

    /**
     * This collaborator supplies the non-unique item counts for the replacement flag, keyed by
     * wearer inventory ID.
     */
    private IPDNonUniqueItem pdNonUniqueItem;

    @Override
    public WearerInventory getWearerInventoryAndEmployment(long winvID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory wi = null;
        try
        {
            String sqlStatement;
            int i;
            sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID," +
                    "\t\t\t\tW.WEARER_ID," +
                    "\n       " +
                    "W.WEARERNUMBER," +
                    "\n       W.FULLNAME," +
                    "\n       " +
                    "W.DATEACTIVE," +
                    "\n       W.DATEINACTIVE," +
                    "\n       W.SEARCHNAME," +
                    "\n       " +
                    "W.DUMMYFORPOOL," +
                    "\n\t\t\t\t" +
                    "W.CUSTOMER_ID," +
                    "        " +
                    "WEMP.SEQUENCENUMBER," +
                    "\n       " +
                    "WEMP.DELIVERYPOINT_ID," +
                    "\n       " +
                    "WEMP.DISTRIBUTIONPOINT_ID," +
                    "\n       " +
                    "DELP.CODE," +
                    "\n       " +
                    "DELP.DESCRIPTION," +
                    "\n       " +
                    "DIP.DISTRIBUTIONPOINTNUMBER," +
                    "\n       " +
                    "DIP.DESCRIPTION," +
                    "\n       " +
                    "DIP.DEPARTMENT_ID," +
                    "\n       " +
                    "DIP.COSTCENTER_ID," +
                    "\n       " +
                    "DEP.DEPARTMENTNUMBER, DEP.ONLYRENTORSALESITEMS, " +
                    "\n       DEP.DESCRIPTION," +
                    "\n       " +
                    "(select CC.CODE from COSTCENTER CC where CC.COSTCENTER_ID = DIP.COSTCENTER_ID)," +
                    "\n       " +
                    "(select CC.DESCRIPTION from COSTCENTER CC where CC.COSTCENTER_ID = DIP.COSTCENTER_ID)," +
                    "\n\t\t\t\t" +
                    "C.QUALITYGRADE_ID," +
                    " \t\t\t\t" +
                    "(select QG.PRIORITY from QUALITYGRADE QG where C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID)" +
                    ", " +
                    "       C.FIRSTISSUEGRADE_ID," +
                    "        " +
                    "(select QGFIRST.PRIORITY from QUALITYGRADE QGFIRST where C.FIRSTISSUEGRADE_ID = QGFIRST" +
                    ".QUALITYGRADE_ID)," +
                    "        " +
                    "WEMP.LOCKER_ID," +
                    "\n       DP2.CODE," +
                    "        " +
                    "DP2.DESCRIPTION," +
                    "        " +
                    "WEMP.GARMENTDISPENSER_ID," +
                    "\n       " +
                    "DP3.CODE," +
                    "        " +
                    "DP3.DESCRIPTION" +
                    "" +
                    "   from " +
                    "WEARER" +
                    " " +
                    "\t\t\t\t\t\t" +
                    "W,\n       DISTRIBUTIONPOINT DIP,\n       " +
                    "DEPARTMENT        DEP,\n       WEARERINVENTORY WI,\n\t\t\t\t" +
                    "CUSTOMER C,\n \t\t\t" +
                    "WEAREREMPLOYMENT  WEMP\n" +
                    " left outer join (LOCKER join DELIVERYPOINT DP2 on " +
                    "LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEMP.LOCKER_ID" +
                    " " +
                    "left outer join (GARMENTDISPENSER join DELIVERYPOINT DP3 on GARMENTDISPENSER" +
                    ".DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP" +
                    ".GARMENTDISPENSER_ID" +
                    " " +
                    "left outer join DELIVERYPOINT DELP on WEMP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " +
                    " " +
                    "where " +
                    "WEMP.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n   " +
                    "and WEMP.WEARER_ID = W.WEARER_ID\n   " +
                    "and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n   " +
                    "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n\t\tand W.CUSTOMER_ID = C" +
                    ".CUSTOMER_ID    " +
                    "and WI.WEARERINVENTORY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, winvID);
            rs = stmt.executeQuery();
            // No matching row means the wearer inventory ID does not exist or one of the inner
            // joins (wearer, distribution point, department or customer) found no partner.
            if (!rs.next())
            {
                // Empty resultset
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            }
            // Columns are read strictly in SELECT-list order through a running index, so adding,
            // removing or reordering a column in the query means changing the reads below in the
            // same place.
            i = 1;
            WearerEmployment wemp = new WearerEmployment(rs.getLong(i++));
            wemp.setWearer(new Wearer(rs.getLong(i++)));
            wemp.getWearer().setWearerNumber(rs.getLong(i++));
            wemp.getWearer().setFullName(rs.getString(i++));
            wemp.getWearer().setDateActive(rs.getDate(i++));
            wemp.getWearer().setDateInactive(rs.getDate(i++));
            wemp.getWearer().setSearchName(rs.getString(i++));
            wemp.getWearer().setDummyForPool("Y".equals(rs.getString(i++)));
            // The customer ID is kept separately because it is passed on to
            // getInfoCollectionExtended at the end of the method.
            long custID = rs.getLong(i++);
            wemp.getWearer().setCustomer(new Customer(custID));
            wemp.setSequenceNumber(rs.getShort(i++));
            long delPointID = rs.getLong(i++);
            // wasNull reports on the most recent getLong, so this check must come straight after
            // reading DELIVERYPOINT_ID and before any other column is read.
            if (!rs.wasNull())
            {
                wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
            }
            wemp.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
            // The delivery point code and description come from a left outer join, so they are
            // read only when the delivery point ID was not null; otherwise both columns are
            // skipped to keep the index aligned.
            if (wemp.getDeliveryPoint() != null)
            {
                wemp.getDeliveryPoint().setCode(rs.getString(i++));
                wemp.getDeliveryPoint().setDescription(rs.getString(i++));
            }
            else
            {
                // Both skips are required: the column index must advance past DELP.CODE and
                // DELP.DESCRIPTION even when they are not read, or every later column would be
                // read from the wrong position.
                ++i; // DELP.CODE
                ++i; // DELP.DESCRIPTION
            }
            wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
            wemp.getDistributionPoint().setDescription(rs.getString(i++));
            wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
            // The cost center is created here but its code and description are filled in later,
            // because those two subquery columns come after the department columns in the SELECT
            // list.
            CostCenter cc = new CostCenter(rs.getLong(i++));
            wemp.getDistributionPoint().setCostCenter(cc);
            wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
            wemp.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(i++));
            wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
            cc.setCode(rs.getString(i++));
            cc.setDescription(rs.getString(i++));
            // The quality grade ID and its priority subquery come in pairs; when the ID is null,
            // the grade is cleared and the priority column is skipped so the next pair lines up.
            long idQG = rs.getLong(i++);
            if (!rs.wasNull())
            {
                wemp.getWearer().getCustomer().setQualityGrade(new QualityGrade(idQG));
                wemp.getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt(i++));
            }
            else
            {
                wemp.getWearer().getCustomer().setQualityGrade(null);
                ++i;
            }
            // The first issue grade follows the same rule as the quality grade: one ID column
            // followed by one priority column, with the priority skipped when the ID is null.
            idQG = rs.getLong(i++);
            if (!rs.wasNull())
            {
                wemp.getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
                wemp.getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt(i++));
            }
            else
            {
                wemp.getWearer().getCustomer().setFirstIssueGrade(null);
                ++i;
            }

            // The locker and its delivery point come from a left outer join; a null LOCKER_ID
            // means no locker, so the DP2 code and description are skipped.
            long lockerID = rs.getLong(i++);
            if (!rs.wasNull())
            {
                Locker locker = new Locker(lockerID);
                // The delivery point built here holds only the code and description of the
                // locker's delivery point, and its ID is left unset.
                DeliveryPoint deliveryPoint = new DeliveryPoint();
                deliveryPoint.setCode(rs.getString(i++));
                deliveryPoint.setDescription(rs.getString(i++));
                locker.setDeliveryPoint(deliveryPoint);
                wemp.setLocker(locker);
            }
            else
            {
                wemp.setLocker(null);
                ++i; // DP2.CODE
                ++i; // DP2.DESCRIPTION
            }

            // The garment dispenser is handled in the same way as the locker, with the DP3 columns
            // read only when GARMENTDISPENSER_ID is not null.
            long garmDispID = rs.getLong(i++);
            if (!rs.wasNull())
            {
                GarmentDispenser garmentDispenser = new GarmentDispenser(garmDispID);
                DeliveryPoint deliveryPoint = new DeliveryPoint();
                deliveryPoint.setCode(rs.getString(i++));
                deliveryPoint.setDescription(rs.getString(i++));
                garmentDispenser.setDeliveryPoint(deliveryPoint);
                wemp.setGarmentDispenser(garmentDispenser);
            }
            else
            {
                wemp.setGarmentDispenser(null);
                ++i; // DP3.CODE
                ++i; // DP3.DESCRIPTION
            }
            // The inventory fields come from a second lookup scoped to this customer, and the
            // employment built above is then attached to its first result.
            ArrayList wiL = getInfoCollectionExtended(winvID, custID, true);
            wi = (WearerInventory) wiL.get(0);
            wi.setWearerEmployment(wemp);
        }
        catch (SQLException e)
        {
            // SQL errors are passed to the shared handler, and the method then returns whatever
            // value wi holds at that point.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return wi;
    }

    @Override
    public WearerInventory hasAlreadyWearerInventory(long productID, long sizeDefinitionID, long wearerEmploymentID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory wi = null;
        try
        {
            // At most the first matching row is used; the result is null when the employment has
            // no inventory line for this product and size.
            String sqlStatement = "select wi.wearerinventory_id from wearerinventory wi where wi" +
                    ".weareremployment_id = ?      and wi.product_id = ?      " +
                    "and wi.sizedefinition_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, wearerEmploymentID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                wi = new WearerInventory(rs.getLong(1));
                // loadInfo fills in the remaining fields of the inventory record, since this query
                // selects only the ID.
                loadInfo(wi);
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
        return wi;
    }


    @Override
    public List<WearerInventory> fillInfoForWearerInv(List<Long> wearerInv) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerInventory> wearerInventory = null;
        try
        {
            String sqlStatement = " SELECT winv.wearerinventory_id, winv.losschargeinvoiceline_id " +
                    " FROM wearerinventory winv " +
                    " WHERE winv.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // A null or empty input list skips the query loop, so the method returns null rather
            // than an empty list.
            if (wearerInv != null && !wearerInv.isEmpty())
            {
                Iterator<Long> it = wearerInv.iterator();

                while (it.hasNext())
                {
                    WearerInventory wInv;
                    long wearerInvIt = it.next();
                    stmt.setLong(1, wearerInvIt);
                    rs = stmt.executeQuery();
                    // The result list is created lazily on the first query, so it stays null if
                    // the input list is empty.
                    if (wearerInventory == null)
                    {
                        wearerInventory = new ArrayList<WearerInventory>(rs.getFetchSize());
                    }
                    int index = 1;
                    // IDs with no matching row are left out of the result, so it can be shorter
                    // than the input list and its positions need not match the input.
                    if (rs.next())
                    {
                        wInv = new WearerInventory(rs.getLong(index++));
                        long lossChargeInvoiceLineID = rs.getLong(index++);
                        // A null loss charge invoice line column becomes a null reference on the
                        // record, not an invoice line with ID 0.
                        if (rs.wasNull())
                        {
                            wInv.setLossChargeInvoiceLine(null);

                        }
                        else
                        {
                            wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(lossChargeInvoiceLineID));
                        }
                        wearerInventory.add(wInv);

                    }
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

        return wearerInventory;
    }

    @Override
    public void updateQtyToBeReturnedDecreaseMaxForOldWI(long wearerInventoryID, WorkOrderLine workOrderLine, int quantity)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = null;

            // The update only takes effect while circulating inventory exceeds the maximum;
            // otherwise no row changes and no error is raised. The quantity is added to the
            // existing value, so repeated calls add up.
            sqlStatement = "update WEARERINVENTORY\n" +
                    "set QTYTOBERETURNEDDECREASEMAX = QTYTOBERETURNEDDECREASEMAX + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                    "where WEARERINVENTORY_ID = ? and CIRCINVENTORY > MAXINVENTORY";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setInt(i++, quantity);
            stmt.setLong(i++, getSysUserID());
            // The row is stamped with the current user and the current server time on every
            // update.
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(i++, wearerInventoryID);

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

    @Override
    public HashMap<WearerInventory, QuantityOrderedDTO> getOrderedQtyForWearerInventory(List<WearerInventory>
                                                                                                allWearerInventories) throws ServerArchipelException
    {
        // The result map comes from the amounts lookup; the loop below only adds further figures
        // to the entries that already exist in it.
        HashMap<WearerInventory, QuantityOrderedDTO> amountsForWIList = getAmountsCollectionWearerInventory
                (allWearerInventories);

        Flag autoReplacementFlag = null;

        try
        {
            // Auto flag 4 is the flag whose items count as marked for replacement. If reading it
            // fails, the amounts are returned without the maximum, circulation or replacement
            // figures.
            autoReplacementFlag = this.appServerCache.getAutoFlag(4);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return amountsForWIList;
        }

        Map<Long, ArrayList<Integer>> nonPoolQuantitiesRepl = new HashMap<Long, ArrayList<Integer>>();
        Map<Long, ArrayList<Integer>> nonUniqueQuantitiesRepl = new HashMap<Long, ArrayList<Integer>>();
        // The replacement counts are loaded for all inventories in one pass, and only when the
        // flag exists and the list is not empty.
        if (autoReplacementFlag != null && !allWearerInventories.isEmpty())
        {
            nonPoolQuantitiesRepl = pdUniqueItemFlag.getNoOfUniqueItemNonPoolForReplacementFlag
                    (allWearerInventories, autoReplacementFlag.getID());
            nonUniqueQuantitiesRepl = pdNonUniqueItem.getNoOfNonUniqueItemForReplacementFlag
                    (allWearerInventories, autoReplacementFlag.getID());
        }

        for (WearerInventory wearerInventory : allWearerInventories)
        {
            QuantityOrderedDTO quantityOrderedDTO = amountsForWIList.get(wearerInventory);
            // Entries missing the employment, product, size or finishing method are only logged,
            // and their map value is left as the amounts lookup returned it.
            if (wearerInventory != null && wearerInventory.getWearerEmployment() != null &&
                    wearerInventory.getProduct() != null && wearerInventory.getSizeDefinition() != null &&
                    wearerInventory.getFinishingMethod() != null)
            {
                // An unsaved inventory (ID -1) with a saved employment takes the ID of the
                // existing record for the same employment, product and size, so the replacement
                // maps can be matched by ID. It stays -1 if there is none.
                if (wearerInventory.getID() == -1L && wearerInventory.getWearerEmployment().getID()
                        != -1L)
                {
                    WearerInventory wiTemp = getWearerInventory(wearerInventory.getWearerEmployment().getID(),
                            wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());
                    wearerInventory.setID(wiTemp != null ? wiTemp.getID() : -1L);
                }

                if (quantityOrderedDTO != null)
                {
                    quantityOrderedDTO.setQuantityMax(wearerInventory.getMaxInventory());
                    quantityOrderedDTO.setQuantityMaxFree(wearerInventory.getMaxFreeOfCharge());
                    quantityOrderedDTO.setQuantityCirc(wearerInventory.getCircInventory());
                    quantityOrderedDTO.setQuantityCircFree(wearerInventory.getFreeOfChargeQty());
                    quantityOrderedDTO.setQuantitySubstitute(wearerInventory.getNumberOfSubstitutes());
                    if (autoReplacementFlag != null)
                    {
                        quantityOrderedDTO.setQuantityMarkedForReplacement(calculateQuantityMarkedForReplacement
                                (nonPoolQuantitiesRepl, nonUniqueQuantitiesRepl, wearerInventory));
                        quantityOrderedDTO.setQuantityMarkedForReplacementFree(calculateQuantityMarkedForReplacementFree
                                (nonPoolQuantitiesRepl, nonUniqueQuantitiesRepl, wearerInventory));
                    }
                    // A temporary maximum already set by the amounts lookup is kept; the
                    // inventory's value is used only when that value is zero or negative.
                    if (quantityOrderedDTO.getQuantityMaxTemp() <= 0)
                    {
                        quantityOrderedDTO.setQuantityMaxTemp(wearerInventory.getTemporaryMaxInventory());
                    }
                }
            }
            else
            {
                ExceptionHandlerServer.addToLog("Could not read quantityOrdered for WearerInventory: " +
                        wearerInventory);
            }
        }
        return amountsForWIList;
    }

    /**
     * Calculates the quantity marked for replacement based on non pool quantities and non unique quantities
     *
     * @param nonPoolQuantitiesRepl     Map<Long, ArrayList<Integer>> Non Pool Quantities Replacement
     * @param nonUniqueQuantitiesRepl   Map<Long, ArrayList<Integer>> Non Unique Quantities Replacement
     * @param wearerInventory WearerInventory
     * @return  The quantity marked for replacement, also with respect to NULL values
     */
    private int calculateQuantityMarkedForReplacement(Map<Long, ArrayList<Integer>> nonPoolQuantitiesRepl,
                                                      Map<Long, java.util.ArrayList<Integer>> nonUniqueQuantitiesRepl,
                                                      WearerInventory wearerInventory)
    {
        // Each map holds, per inventory ID, a list whose position 0 is the quantity marked for
        // replacement and position 1 the free-of-charge part. Only lists with more than one entry
        // count. For example, lists [3, 1] and [2, 0] give 5 here.
        int markedForReplacement = 0;

        // A missing map, a missing ID or a short list each add 0, so an inventory without flagged
        // items yields 0 rather than an error.
        markedForReplacement += (nonPoolQuantitiesRepl != null && nonPoolQuantitiesRepl.get(wearerInventory.getID()) != null &&
                nonPoolQuantitiesRepl.get(wearerInventory.getID()).size() > 1) ? nonPoolQuantitiesRepl.get(wearerInventory
                .getID()).get(0) : 0;
        markedForReplacement += (nonUniqueQuantitiesRepl != null && nonUniqueQuantitiesRepl.get(wearerInventory.getID()) != null &&
                nonUniqueQuantitiesRepl.get(wearerInventory.getID()).size() > 1) ? nonUniqueQuantitiesRepl.get
                (wearerInventory
                        .getID()).get(0) : 0;

        return markedForReplacement;
    }

    /**
     * Calculates the quantity marked for replacement (free) based on non pool quantities and non unique quantities
     *
     * @param nonPoolQuantitiesRepl     Map<Long, ArrayList<Integer>> Non Pool Quantities Replacement
     * @param nonUniqueQuantitiesRepl   Map<Long, ArrayList<Integer>> Non Unique Quantities Replacement
     * @param wearerInventory           WearerInventory
     * @return  The quantity marked for replacement free, also with respect to NULL values
     */
    private int calculateQuantityMarkedForReplacementFree(Map<Long, ArrayList<Integer>> nonPoolQuantitiesRepl,
                                                          Map<Long, java.util.ArrayList<Integer>> nonUniqueQuantitiesRepl,
                                                          WearerInventory wearerInventory)
    {
        // This is the same sum as calculateQuantityMarkedForReplacement, but taken from position
        // 1. With lists [3, 1] and [2, 0], the free quantity is 1.
        int markedForReplacementFree = 0;

        markedForReplacementFree += (nonPoolQuantitiesRepl != null && nonPoolQuantitiesRepl
                .get(wearerInventory.getID()) != null && nonPoolQuantitiesRepl.get(wearerInventory.getID()).size() > 1)
                ? nonPoolQuantitiesRepl.get(wearerInventory.getID()).get(1) : 0;
        markedForReplacementFree += (nonUniqueQuantitiesRepl != null && nonUniqueQuantitiesRepl
                .get(wearerInventory.getID()) != null && nonUniqueQuantitiesRepl.get(wearerInventory.getID()).size()
                > 1) ? nonUniqueQuantitiesRepl.get(wearerInventory.getID()).get(1) : 0;

        return markedForReplacementFree;
    }

}
