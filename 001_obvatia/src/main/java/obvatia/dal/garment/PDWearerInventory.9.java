package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistribPointBgProtection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWearerEmpPrice pdWearerEmpPrice;
    private IPDDistribPointBgProtection pdDistribPointBgProtection;

    /**
     * Builds wearer inventories from a result set whose first two columns are the inventory id and the
     * wearer employment id; the other columns follow from index 3 depending on the given flags.
     * Rows of the same wearer employment are expected to be consecutive.
     */
    private List<WearerInventory> getWInvFromRS(ResultSet rs, Date invoiceDate, boolean selectAlsoReplacedItems,
            boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop,
            boolean replacementInfo, boolean selectDecreaseInventory) throws SQLException, ServerArchipelException {
        // Columns are read by position, so the order of the reads below must match the select list
        // exactly. Every optional block either reads its columns or moves idx past them, keeping
        // later columns aligned.
        List<WearerInventory> wearerInventoryList = new ArrayList<WearerInventory>();
        // Columns 1 and 2 are read directly by index, so the positional reads start at 3.
        int idx = 3;
        long lastWEmpID = -1L;
        WearerEmployment wEmp = null;
        WearerInventory wInv = null;
        // This is looked up once per call instead of once per row.
        boolean hasBudgetProtection = hasBudgetProtection();
        while (rs.next()) {
            // idx is reset for every row because each row carries the full column set.
            idx = 3;
            wInv = new WearerInventory(rs.getLong(1));
            wInv.setProduct(new Product(rs.getLong(idx++)));
            wInv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            wInv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            wInv.setChangesPerWeek(rs.getInt(idx++));
            long invLineID = rs.getLong(idx++);
            // A NULL invoice line leaves the loss-charge invoice line unset rather than pointing
            // at id 0.
            if (!rs.wasNull()) {
                wInv.setLossChargeMaxInvoiceLine(new InvoiceLineProduct(invLineID));
            }
            wInv.setCircInventory(rs.getInt(idx++));
            wInv.setLossChargedQty(rs.getInt(idx++));
            // This column exists only when the flag is set, so the positions of everything after
            // it shift by one.
            if (selectDecreaseInventory) {
                wInv.setDecreaseInventory(rs.getInt(idx++));
            }
            wInv.setReplStillToBeCharged(rs.getString(idx++));
            long wEmpID = rs.getLong(2);
            // Only the first row of each wearer employment builds a new object and fetches its
            // price. Later rows with the same id share that instance, which is why rows of one
            // employment must be consecutive. If they were not, duplicate employment objects would
            // be created.
            if (lastWEmpID != wEmpID) {
                lastWEmpID = wEmpID;
                wEmp = new WearerEmployment(wEmpID);
                wEmp.setLocker(new Locker(rs.getLong(idx++)));
                wEmp.getLocker().setBank(rs.getString(idx++));
                wEmp.getLocker().setLocker(rs.getString(idx++));
                wEmp.setWearer(new Wearer(rs.getLong(idx++)));
                wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
                wEmp.getWearer().setFullName(rs.getString(idx++));
                wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                wEmp.getWearer().setDateActive(rs.getDate(idx++));
                wEmp.getWearer().setDateInactive(rs.getDate(idx++));
                wEmp.setSequenceNumber(rs.getShort(idx++));
                // The price is fetched once per employment, not once per inventory row.
                wEmp.setActualPrice(pdWearerEmpPrice.getActualPrice(wEmp.getID(), invoiceDate));
            } else {
                // same wearer employment as the previous row: skip its columns
                idx += 10;
            }
            wInv.setSwingSuitStatus(rs.getShort(idx++));
            wInv.setDateActive(rs.getDate(idx++));
            wInv.setDateInActive(rs.getDate(idx++));
            int oldValue = rs.getInt(idx++);
            // A NULL old maximum is stored as -1 so that it stays distinct from a real 0. The
            // replacement-info block further down may overwrite this value.
            if (!rs.wasNull()) {
                wInv.setOldMaxInventory(oldValue);
            } else {
                wInv.setOldMaxInventory(-1);
            }
            wInv.setReturnedQty(rs.getInt(idx++));
            wInv.setMaxInventory(rs.getInt(idx++));
            wInv.setQtyToBeReturnedReplacement(rs.getInt(idx++));
            wInv.setWearerEmployment(wEmp);
            // This is one price lookup per inventory row, using the same invoice date as the
            // employment price.
            wInv.setActualPrice(pdWearerInvPrice.getActualPrice(wInv.getID(), invoiceDate));
            if (selectAlsoReplacedItems) {
                // The replaced-items layout differs from the other branch. It has two or four flag
                // dates, then the distribution point columns, then one unread column, then the
                // optional COG column.
                Date minFlagU = rs.getDate(idx++);
                if (rs.wasNull()) {
                    minFlagU = null;
                }
                Date minFlagNU = rs.getDate(idx++);
                if (rs.wasNull()) {
                    minFlagNU = null;
                }
                // The earlier of the two dates is taken, and a NULL on either side falls back to
                // the other date. When both are NULL, the start date becomes the ABS max date
                // rather than null.
                Date minDate = null;
                if (minFlagU == null) {
                    minDate = minFlagNU;
                } else if (minFlagNU == null) {
                    minDate = minFlagU;
                } else {
                    minDate = ABSDateUtils.compareSQLDates(minFlagU, minFlagNU) <= 0 ? minFlagU : minFlagNU;
                }
                // Callers can therefore rely on a non-null start date in this branch.
                wInv.setDummyFlagStartDate(minDate != null ? minDate : ABSDateUtils.getABSMaxDate());
                if (selectDecreaseInventory) {
                    // This uses the same earliest-of-two rule as above, applied to the decrease
                    // flags.
                    Date minDecreaseFlagU = rs.getDate(idx++);
                    if (rs.wasNull()) {
                        minDecreaseFlagU = null;
                    }
                    Date minDecreaseFlagNU = rs.getDate(idx++);
                    if (rs.wasNull()) {
                        minDecreaseFlagNU = null;
                    }
                    Date minDecreaseDate = null;
                    if (minDecreaseFlagU == null) {
                        minDecreaseDate = minDecreaseFlagNU;
                    } else if (minDecreaseFlagNU == null) {
                        minDecreaseDate = minDecreaseFlagU;
                    } else {
                        minDecreaseDate = ABSDateUtils.compareSQLDates(minDecreaseFlagU, minDecreaseFlagNU) <= 0
                                ? minDecreaseFlagU : minDecreaseFlagNU;
                    }
                    wInv.setDummyFlagDecreaseStartDate(minDecreaseDate != null ? minDecreaseDate
                            : ABSDateUtils.getABSMaxDate());
                }
                wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
                wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
                // This column is part of the select list but is not used in this layout, so it is
                // skipped.
                idx++;
                // No skip is needed when the flag is false, because nothing is read after this
                // column in this branch.
                if (selectCOGUniqueItems) {
                    wInv.setCircInvCOG(rs.getInt(idx++));
                }
            } else {
                wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
                wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
                // In this branch every optional column is always present in the result set. When
                // its flag is off, it is stepped over instead of read, so the later positions stay
                // fixed.
                if (selectDeliveredQtyPerInventory) {
                    wInv.setDeliveredQtyPerInventory(rs.getInt(idx++));
                } else {
                    idx++;
                }
                if (selectCOGUniqueItems) {
                    wInv.setCircInvCOG(rs.getInt(idx++));
                } else {
                    idx++;
                }
                if (selectTempRentStop) {
                    wInv.setTemporaryRentStopStartDate(rs.getDate(idx++));
                    wInv.setTemporaryRentStopEndDate(rs.getDate(idx++));
                    // The same local variable is reused for both ids. The first id becomes a
                    // purchase order and the second becomes a purchase order line, and each is set
                    // only when its column is not NULL.
                    long contractPOLineID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        wInv.setContractPurchaseOrder(new ContractPurchaseOrder(contractPOLineID));
                    }
                    contractPOLineID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        wInv.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(contractPOLineID));
                    }
                } else {
                    // This skips the four temporary rent stop columns read in the branch above.
                    idx += 4;
                }
                if (replacementInfo) {
                    // This overwrites the old maximum set earlier from the same row. With
                    // replacement info, a NULL here becomes 0, not -1.
                    wInv.setOldMaxInventory(rs.getInt(idx++));
                    wInv.setOldChangesPerWeek(rs.getInt(idx++));
                    long etID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        wInv.setEmblemTemplate(new EmblemTemplate(etID));
                        // The embroidery column is read only when an emblem template exists.
                        // Otherwise it is skipped so the count stays at four.
                        wInv.getEmblemTemplate().setEmbroidery("Y".equals(rs.getString(idx++)));
                    } else {
                        idx++;
                    }
                } else {
                    idx += 4;
                }
            }
            // Budget protection is attached only when the setting is on and a distribution point
            // was read. A new protection object is built for every row, even when rows share a
            // distribution point.
            if (hasBudgetProtection && wInv.getWearerEmployment().getDistributionPoint() != null) {
                DistribPointBgProtection bgProtection = new DistribPointBgProtection(wInv.getWearerEmployment()
                        .getDistributionPoint().getID());
                bgProtection.setGarmentLoss(pdDistribPointBgProtection.isDistribPointProtectedForGarmentLoss(wInv
                        .getWearerEmployment().getDistributionPoint().getID()));
                wInv.getWearerEmployment().getDistributionPoint().setDistributionPointBgProtection(bgProtection);
            }
            wearerInventoryList.add(wInv);
        }
        return wearerInventoryList;
    }

    public PersistentObject getDefaultEmblemTemplate(long customer_id, long product_id, long wearerFunction_id)
            throws ServerArchipelException {
        // Passing -1, -1 and false resolves the template from the wearer function or the product
        // list alone.
        return getEmblemTemplateFromWearerFunctionOrPLPC(customer_id, product_id, wearerFunction_id, -1, -1, false);
    }

    public long existNotCompletedWorkOrderForWearerInventory(long wearerEmploymentId, long productId, long sizeId,
            long finishingMethodId) throws ServerArchipelException {

        // With allItems false, the query stops after the first matching row. The result is
        // therefore any one open work order, since no ordering is applied in that case.
        List<Long> items = getNotCompletedWorkOrderForWearerInventory(wearerEmploymentId, productId, sizeId, finishingMethodId, false);
        if (!items.isEmpty())
            return items.get(0);
        // A return of 0 means no open work order was found.
        return 0;
    }

    public List<Long> getNotCompletedWorkOrderForWearerInventory(long wearerEmploymentId, long productId, long sizeId, long finishingMethodId,
            boolean allItems) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        // Work orders whose status code is 30 or 40 are excluded. Only lines that are still partly
        // open count, meaning the filled plus cancelled quantity is below the ordered quantity.
        String sqlStatement = "select  w.workordernumber from workorder w, status s, workorderline l "
                + "where w.weareremployment_link_id = ? "
                + "and w.status_id = s.status_id " + "and s.statustype = 'WO' " + "and s.code not in ('30', '40') "
                + "and w.workorder_id = l.workorder_id "
                + "and l.product_link_id = ? "
                + "and l.sizedefinition_link_id = ? "
                + "and l.finishingmethod_id = ? "
                + "and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";
        // Ordering is added only when all rows are wanted. This keeps the list ascending by work
        // order number.
        if (allItems)
            sqlStatement += " order by w.workordernumber asc";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> all = new ArrayList<Long>();
        int index = 1;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, wearerEmploymentId);
            stmt.setLong(index++, productId);
            stmt.setLong(index++, sizeId);
            stmt.setLong(index, finishingMethodId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                all.add(rs.getLong(1));
                if (!allItems)
                    break;
            }
        } catch (Exception e) {
            // Errors are passed to the handler, and the list gathered so far, possibly empty, is
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }

    public ArrayList getAllNotCompletedWorkOrderLinesForWearerInventory(long wearerEmploymentId, long productId, long sizeId,
            long finishingMethodId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            String sqlStatement = null;
            // These are the same open-line criteria as the work order query above, but here line
            // ids are returned and the status values are bound as parameters.
            sqlStatement = "select  l.workorderline_id from workorder w, status s, workorderline l "
                    + "where w.weareremployment_link_id = ? "
                    + "and w.status_id = s.status_id "
                    + "and s.statustype = ? "
                    + "and s.code != ? "
                    + "and s.code != ? "
                    + "and w.workorder_id = l.workorder_id "
                    + "and l.product_link_id = ? "
                    + "and l.sizedefinition_link_id = ? "
                    + "and l.finishingmethod_id = ? "
                    + "and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentId);
            stmt.setString(2, "WO");
            stmt.setString(3, "30");
            stmt.setString(4, "40");
            stmt.setLong(5, productId);
            stmt.setLong(6, sizeId);
            stmt.setLong(7, finishingMethodId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is raw and holds Long line ids.
        return all;
    }

    public void loadInfoForPrintQueue(WearerInventory wearerInventory, Language language) throws ServerArchipelException {

        // The identifying fields fill the given object in place. When no finishing method is set,
        // the first matching row supplies one.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // The description sub-select takes the first placeholder, which is the language id.
            // That is why the other parameters start at index 2.
            String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.FINISHINGMETHOD_ID, FM.CODE, "
                    + getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                    + ", WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, WINV.REMARK "
                    + "from WEARERINVENTORY WINV left outer join EMBLEMTEMPLATE ET " +
                    "        on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
                    "  , FINISHINGMETHOD FM "
                    + "where WINV.WEAREREMPLOYMENT_ID = ? "
                    + "and WINV.PRODUCT_ID = ? "
                    + "and WINV.SIZEDEFINITION_ID = ? "
                    + "and WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ";
            // The finishing method filter is added only when one is already known. The optional
            // placeholder is then index 5.
            if (wearerInventory.getFinishingMethod() != null)
                sqlStatement += " and WINV.FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, language.getID());
            stmt.setLong(2, wearerInventory.getWearerEmployment().getID());
            stmt.setLong(3, wearerInventory.getProduct().getID());
            stmt.setLong(4, wearerInventory.getSizeDefinition().getID());
            if (wearerInventory.getFinishingMethod() != null) {
                stmt.setLong(5, wearerInventory.getFinishingMethod().getID());
            }
            rs = stmt.executeQuery();
            // Only the first row is used. Without a finishing method filter, several rows may
            // match.
            if (rs.next()) {
                wearerInventory.setID(rs.getLong(1));
                if (wearerInventory.getFinishingMethod() == null) {
                    wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(2)));
                    wearerInventory.getFinishingMethod().setCode(rs.getString(3));
                    // The description is stored only for the language passed in.
                    wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(4)));
                }
                long emblemTemplateID = rs.getLong(5);
                // A NULL template explicitly clears any template already on the object.
                if (rs.wasNull()) {
                    wearerInventory.setEmblemTemplate(null);
                } else {
                    wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                    wearerInventory.getEmblemTemplate().setCode(rs.getString(6));
                    wearerInventory.getEmblemTemplate().setDescription(rs.getString(7));
                }
                wearerInventory.setRemark(rs.getString(8));
            } else {
                // When no row matches, this throws ExhaustedResultSetException. That exception is
                // not caught by the SQLException handler below.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This maps a property name to a qualified column for dynamic queries. Some keys are
     * lower-case dotted names and others are camelCase, so callers must pass the exact spelling.
     * Unknown names throw IllegalArgumentException, and a null property also fails here.
     */
    public String getDBColumnByProperty(String property) {
        // This first check is null-tolerant, but the later property.equals calls are not.
        if ("weareremployment_id".equals(property)) {
            return "WEARERINVENTORY.WEAREREMPLOYMENT_ID";
        } else if (property.equals("wearerNumber")) {
            return "WEARER.WEARERNUMBER";
        } else if (property.equals("fullName")) {
            return "WEARER.FULLNAME";
        } else if (property.equals("sequenceNumber")) {
            return "WEAREREMPLOYMENT.SEQUENCENUMBER";
        } else if ("product.code".equals(property)) {
            return "PRODUCT.CODE";
        } else if ("sizedefinition.code".equals(property)) {
            return "SIZEDEFINITION.CODE";
        } else if (property.equals("circInventory")) {
            return "WEARERINVENTORY.CIRCINVENTORY";
        } else if (property.equals("changesPerWeek")) {
            return "WEARERINVENTORY.CHANGESPERWEEK";
        } else if ("finishingmethod.code".equals(property)) {
            return "FINISHINGMETHOD.CODE";
        } else if (property.equals("maxInventory")) {
            return "WEARERINVENTORY.MAXINVENTORY";
        } else if (property.equals("freeOfChargeQty")) {
            return "WEARERINVENTORY.FREEOFCHARGEQTY";
        } else if ("qualitygrade.code".equals(property)) {
            return "QUALITYGRADE.CODE";
        } else if ("emblemtemplate.code".equals(property)) {
            return "EMBLEMTEMPLATE.CODE";
        } else if ("wearer.dateactive".equals(property)) {
            return "WEARER.DATEACTIVE";
        } else if ("wearer.dateinactive".equals(property)) {
            return "WEARER.DATEINACTIVE";
        } else if (property.equals("dateActive")) {
            return "WEARERINVENTORY.DATEACTIVE";
        } else if (property.equals("dateInactive")) {
            return "WEARERINVENTORY.DATEINACTIVE";
        } else if (property.equals("emblemTemplate")) {
            return "WEARERINVENTORY.EMBLEMTEMPLATE_ID";
        } else if (property.equals("product")) {
            return "WEARERINVENTORY.PRODUCT_ID";
        } else if (property.equals("sizeDefinition")) {
            return "WEARERINVENTORY.SIZEDEFINITION_ID";
        } else if (property.equals("finishingMethod")) {
            return "WEARERINVENTORY.FINISHINGMETHOD_ID";
        } else if (property.equals("issuedQuit")) {
            return "WEARERINVENTORY.ISSUEDQUIT";
        } else if (property.equals("distributionPoint")) {
            return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";
        } else if (property.equals("wearerFunction")) {
            return "WEAREREMPLOYMENT.WEARERFUNCTION_ID";
        } else if (property.equals("wearer_ID")) {
            return "WEARER.WEARER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        WearerInventory wearerinventory = (WearerInventory) po;
        // The sequence number is appended without a separator.
        return "WearerInventory" + wearerinventory.getWearerEmployment().getSequenceNumber();
    }

    @Override
    protected long getParentID(PersistentObject po) {
        WearerInventory wearerinventory = (WearerInventory) po;
        // The parent of an inventory row is its wearer employment.
        return wearerinventory.getWearerEmployment().getID();
    }

    public void updateWearerInventoryForReturnToStock(long uniqueitemID, boolean decreaseReplaced,
            boolean returnDecreaseMax, boolean returnAutoDecreaseMax) throws ServerArchipelException {
        // This overload always passes false for the extra final flag.
        updateWearerInventoryForReturnToStock(uniqueitemID, decreaseReplaced, returnDecreaseMax, returnAutoDecreaseMax,
                false);
    }

}
