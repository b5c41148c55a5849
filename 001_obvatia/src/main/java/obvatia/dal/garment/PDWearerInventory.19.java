package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
    private IPDSizeDefinition pdSizeDefinition;
    private IPDSeason pdSeason;
    private IPDCustomer pdCustomer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getInfoCollectionExtended(long wearerEmploymentID, long customerID, boolean forInventory) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WearerInventory> al = null;
        Date now;
        WearerInventory wearerinventory;

        con = Transaction.getConnection();
        now = new Date(System.currentTimeMillis());
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        long languageID = getSession().getCurrentLanguage().getID();
        Map<Long, WearerInventory> wearerInventories = new HashMap<>();

        boolean takePriceFromWearerFunction = pdCustomer.getCustomerGarmentRentSpecification(customerID)
                == (byte) 6;
        boolean hasContractPo = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
        try {
            String sqlStatement = " SELECT A.WEARERINVENTORY_ID, \n"
                    + "        A.WEAREREMPLOYMENT_ID,  \n"
                    + "        A.PRODUCT_ID, A.SIZEDEFINITION_ID,  \n"
                    + "        A.FINISHINGMETHOD_ID, \n"
                    + "        A.EMBLEMTEMPLATE_ID, \n"
                    + "        A.SPECIALGRADE_ID,  \n"
                    + "        A.MAXINVENTORY, \n"
                    + "        A.FREEOFCHARGEQTY,  \n"
                    + "        A.CIRCINVENTORY,  \n"
                    + "        A.CHANGESPERWEEK, \n"
                    + "        A.SYSTEMUSER_ID, \n"
                    + "        A.TIMESTAMP, \n"
                    + "        A.MAXFREEOFCHARGE, \n"
                    + "        A.DATEACTIVE, \n"
                    + "        A.DATEINACTIVE, \n"
                    + "        A.SWINGSUITSTATUS, \n"
                    + "        A.SEASON_ID, \n"
                    + "        A.QTYTOBERETURNEDREPLACEMENT, A.QTYTOBERETURNEDDECREASEMAX, \n "
                    + "         A.TEMPORARYRENTSTOPSTARTDATE,A.TEMPORARYRENTSTOPENDDATE , A.REMARK, \n"
                    + "        A.DISPENSECREDIT, A.PERSONALIZEDGARMENT, A.RETURNEDQTY, A.ISSUEDQUIT, a.losschargedate,  \n"
                    + "        A.Losschargeinvoiceline_Id, A.QTYTOBERETURNEDDECREASEFREE, \n "
                    + "        A.LOSSCHARGEDATE,\n " 
                    //Mark if on this product + size + finishing method a product list per customer is defined
                    //4 steps: no customer specific, if exists product, check exists size and finishing method or size start
                    //if exists product, check exists size or size start
                    //if exists product
                    + "        A.LOSSCHARGEINVOICELINE_ID, \n"
                    + "    case\n"
                    + "         when exists (select 1\n"
                    + "                 from PRODUCTLISTPERCUSTOMER PLPC\n"
                    + "                where PLPC.CUSTOMER_ID = ?\n"
                    + "                  and PLPC.PRODUCT_ID = A.PRODUCT_ID\n"
                    + "                  and (PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID or\n"
                    + "                      PLPC.SIZEDEFINITION_ID = ?)\n"
                    + "                  and PLPC.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\n"
                    + "                  and PLPC.DATEINACTIVE > ?\n"
                    + "                  and PLPC.DATEACTIVE <= ?) then 'F'\n"
                    + "         when exists (select 1\n"
                    + "                 from PRODUCTLISTPERCUSTOMER PLPC\n"
                    + "                where PLPC.CUSTOMER_ID = ?\n"
                    + "                  and PLPC.PRODUCT_ID = A.PRODUCT_ID\n"
                    + "                  and (PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID or\n"
                    + "                      PLPC.SIZEDEFINITION_ID = ?)\n"
                    + "                  and PLPC.DATEINACTIVE > ?\n"
                    + "                  and PLPC.DATEACTIVE <= ?) then 'S'\n"
                    + "         when exists (select 1\n"
                    + "                 from PRODUCTLISTPERCUSTOMER PLPC\n"
                    + "                where PLPC.CUSTOMER_ID = ?\n"
                    + "                  and PLPC.PRODUCT_ID = A.PRODUCT_ID\n"
                    + "                  and PLPC.DATEINACTIVE > ?\n"
                    + "                  and PLPC.DATEACTIVE <= ?) then 'Y'\n"
                    + "         else 'N'\n"
                    + "       end\n"
                    //P: Product
                    + ",P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", "
                    + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", P.RECORDPASSIVESTOCK, P.USEGRADECATEGORYDEFECT,  P.ACTIVE, P.DEFAULTRETURNGRADE_ID \n"
                    + " ,(SELECT CODE FROM QUALITYGRADE QG WHERE QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID) , "
                    + getCFsDescriptionSubSelect("P.DEFAULTRETURNGRADE_ID", "QUALITYGRADE", String.valueOf(languageID)) + ", "
                    //SD: Size Definition
                    + "S.CODE, "
                    + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", "
                    //F: Finishing Method
                    + "F.CODE, "
                    + getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) + ", F.ACTIVE, "
                    //Q: Quality Grade
                    + "Q.CODE, "
                    + getCFsDescriptionSubSelect("Q.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID)) + ", "
                    + "Q.PRIORITY, "
                    //E: Emblem Template
                    + "E.CODE, E.DESCRIPTION,"
                    + "PIO.PIOPID, (SELECT MIN(PC.STARTDATE) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("A", false) + ") , "
                    + "(SELECT count(*)  "
                    + " FROM NONUNIQUEITEM NONUI "
                    + " WHERE NONUI.WEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n"
                    + " and nonui.replacementworkorderline_id is null  ) "
                    + "      +      ("
                    + "  select count(*)  "
                    + "         from uniqueitemnonpool uinp "
                    + "         where  uinp.wearerinventory_id = a.wearerinventory_id "
                    + "                 and uinp.replacementworkorderline_id is null "
                    + "       ) "
                    + ", WIC.WEARERINVOICECATEGORY_ID, WIC.CODE, WIC.DESCRIPTION "
                    // Phase In info
                    + ", " + " (SELECT P.CODE FROM PRODUCT P WHERE P.PRODUCT_ID = PIO.PIOPID) PIOPCODE, "
                    + getCFsDescriptionSubSelect("PIOPID", "PRODUCT", String.valueOf(languageID)) + ", "
                    + " (SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PIO.PIOSID)PIOSCODE, "
                    + getCFsDescriptionSubSelect("PIOSID", "SIZEDEFINITION", String.valueOf(languageID)) + ", "
                    + " \n A.SELECTFLAGRETURN, A.OLD_MAXINVENTORY,  \n"
                    + " A.TEMPORARYMAXINVENTORY, \n"
                    + " A.REPL_STILLTOBECHARGED \n"
                    + (hasContractPo ? ", A.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE, \n"
                            + "  CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, A.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER " : " ")
                    + " FROM WEARERINVENTORY A \n"
                    + "   JOIN PRODUCT P ON P.PRODUCT_ID = A.PRODUCT_ID \n"
                    + "  JOIN SIZEDEFINITION S ON S.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID \n"
                    + "  JOIN FINISHINGMETHOD F ON F.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID \n"
                    + "  LEFT OUTER JOIN QUALITYGRADE Q ON A.SPECIALGRADE_ID = Q.QUALITYGRADE_ID \n "
                    + "  LEFT OUTER JOIN EMBLEMTEMPLATE E ON A.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID \n "
                    + "  LEFT OUTER JOIN WEARERINVOICECATEGORY WIC ON WIC.WEARERINVOICECATEGORY_ID = A.WEARERINVOICECATEGORY_ID  \n"
                    + "  LEFT OUTER JOIN "
                    + "(SELECT PIOOUT.PHASEOUTWEARERINVENTORY_ID, "
                    + "PIOIN.PRODUCT_ID                   PIOPID, "
                    + "PIOIN.SIZEDEFINITION_ID            PIOSID "
                    + "FROM PHASEOUTWEARERINVENTORY PIOOUT "
                    + " JOIN WEARERINVENTORY PIOIN ON PIOOUT.PHASEINWEARERINVENTORY_ID = PIOIN.WEARERINVENTORY_ID) PIO \n"
                    + "    ON PIO.PHASEOUTWEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n "
                    + (hasContractPo ? "       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = A.CONTRACTPURCHASEORDER_ID "
                            + "       left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = A.CONTRACTPURCHASEORDERLINE_ID " : "")
                    + " WHERE "
                    + (forInventory ? " A.WEARERINVENTORY_ID = ? " : " A.WEAREREMPLOYMENT_ID = ? ");
            // Placeholders are bound strictly by position, so the set calls below must follow the
            // order of the ? marks in the text above: three product-list checks, then whatever the
            // product-conversion subselect adds, and finally the single id in the WHERE clause.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first product-list check binds customer, size-star id, now and now: the row's
            // own size or the size-star entry both count, and a row counts only if it is active on
            // today's date.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            // The second check uses the same four values but leaves out the finishing method, so
            // it matches more rows than the first.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            // The third check takes no size, so it binds only customer, now and now.
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            // These two values feed the product-conversion subselect and must stay directly before
            // the final id.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            // This binds either a wearer inventory id or a wearer employment id, depending on
            // forInventory; the column read back as the ID is the same either way.
            stmt.setLong(idx++, wearerEmploymentID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // Every column is read by a running index, so every optional group must still step idx
            // past its columns when it is skipped. Otherwise every later value shifts into the
            // wrong field.
            while (rs.next()) {
                idx = 1;
                wearerinventory = new WearerInventory(rs.getLong(idx++));
                // Marks the row as loaded from the database, as opposed to created in memory.
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                wearerinventory.setProduct(new Product(rs.getLong(idx++)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                long id;
                id = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // emblem, grade or season from id 0.
                if (!rs.wasNull()) {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setSpecialGrade(new QualityGrade(id));
                }
                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setFreeOfChargeQty(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));
                wearerinventory.setSystemUserID(rs.getLong(idx++));
                wearerinventory.setTimestamp(rs.getTimestamp(idx++));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(idx++));
                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));
                wearerinventory.setSwingSuitStatus(rs.getShort(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setSeason(new Season(id));
                    // Only seasons that are actually referenced get their minimal info loaded, at
                    // one extra lookup per row.
                    pdSeason.loadSeasonMinInfo(wearerinventory.getSeason());
                }
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
                wearerinventory.setRemark(rs.getString(idx++));
                wearerinventory.setDispenseCredit(rs.getInt(idx++));
                wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
                wearerinventory.setReturnedQty(rs.getInt(idx++));
                wearerinventory.setIssuedQuit(rs.getInt(idx++));
                wearerinventory.setLossChargeDate(rs.getDate(idx++));
                // This takes the first loss-charge line id even when it is NULL, producing an id
                // of 0. Further down, a later column replaces it only when that column is not
                // null.
                wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(rs.getLong(idx++)));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(idx++));
                wearerinventory.setLossChargeDate(rs.getDate(idx++));
                long lossID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(lossID));
                }
                // These child loads run once per row while the result set is still open, so a
                // large employment costs several extra queries per inventory line.
                wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
                wearerinventory.setWorkOrder(getReplacementWorkOrder(wearerinventory.getID(), true));
                // The CASE column gives the most specific match: F means product, size and
                // finishing method; S means product and size; Y means product only; N means no
                // match. Each flag below is true for its own letter and for every more specific
                // one.
                String existsPLPC = rs.getString(idx++);
                wearerinventory.getProduct().setProductDefined(!"N".equals(existsPLPC));
                wearerinventory.getSizeDefinition().setProductSizeDefined("S".equals(existsPLPC) || "F".equals(existsPLPC));
                wearerinventory.getFinishingMethod().setProductFinishingMethodDefined("F".equals(existsPLPC));
                wearerinventory.getProduct().setCode(rs.getString(idx++));
                wearerinventory.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(getSession().getCurrentLanguage());
                wearerinventory.getProduct().addLongDescription(dobj);
                wearerinventory.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                wearerinventory.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                wearerinventory.getProduct().setActive("Y".equals(rs.getString(idx++)));
                // The default return grade is always created, even when the product has none, in
                // which case its id is 0.
                wearerinventory.getProduct().setDefaultQualityGrade(new QualityGrade(rs.getLong(idx++)));
                wearerinventory.getProduct().getDefaultQualityGrade().setCode(rs.getString(idx++));
                wearerinventory.getProduct().getDefaultQualityGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                // A product listed for the customer still counts as undefined once the product
                // itself is inactive. This relies on the active flag having been read just above.
                wearerinventory.getProduct().setProductDefined(wearerinventory.getProduct().isProductDefined() && wearerinventory.getProduct().isActive());
                wearerinventory.getSizeDefinition().setCode(rs.getString(idx++));
                wearerinventory.getSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                wearerinventory.getFinishingMethod().setCode(rs.getString(idx++));
                wearerinventory.getFinishingMethod().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                wearerinventory.getFinishingMethod().setActive("Y".equals(rs.getString(idx++)));
                // The same rule applies to finishing methods: defined only while the method is
                // also active.
                wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(wearerinventory.getFinishingMethod().isProductFinishingMethodDefined() && wearerinventory.getFinishingMethod().isActive());

                // The grade and emblem columns are read only if their id was not null earlier.
                // When skipped, the index still moves past them: three grade columns and two
                // emblem columns.
                if (wearerinventory.getSpecialGrade() != null) {
                    wearerinventory.getSpecialGrade().setCode(rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setPriority(rs.getInt(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }
                if (wearerinventory.getEmblemTemplate() != null) {
                    wearerinventory.getEmblemTemplate().setCode(rs.getString(idx++));
                    wearerinventory.getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                // The phase-in product id is read only to test for NULL. The conversion start date
                // is kept only when a phase-in link exists.
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setStartDateProductConversion(rs.getDate(idx++));
                } else {
                    idx++;
                }
                // This count comes from a separate query, not from the pending-order column read
                // next.
                wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(wearerinventory.getID()));
                // Pending orders are the sum of non-unique and unique non-pool items that have no
                // replacement work order line yet.
                wearerinventory.setPendingOrder(rs.getInt(idx++));
                // When the invoice category id is null, its code and description columns are
                // skipped together.
                long invoiceCategoryID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setWearerInvoiceCategory(new WearerInvoiceCategory(invoiceCategoryID));
                    wearerinventory.getWearerInvoiceCategory().setCode(rs.getString(idx++));
                    wearerinventory.getWearerInvoiceCategory().setDescription(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                wearerinventory.setPhaseInProductCode(rs.getString(idx++));
                // The phase-in product code also serves as the product-conversion destination.
                wearerinventory.setDestinationProductConversion(wearerinventory.getPhaseInProductCode());
                // Phase-in descriptions are wrapped as a single entry in the session language,
                // even when the value is null because no phase-in row exists.
                DescriptionObject dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                wearerinventory.setPhaseInProductDescriptions(descr);
                wearerinventory.setPhaseInSizeCode(rs.getString(idx++));
                dob = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                wearerinventory.setPhaseInSizeDescriptions(descr);

                wearerinventory.setSelectFlagReturn(rs.getInt(idx++));
                //check value
                int oldMaxInventory = rs.getInt(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setOldMaxInventory(oldMaxInventory);
                } else {
                    // -1 stands for "no value stored", so that NULL stays distinct from a real 0.
                    wearerinventory.setOldMaxInventory(-1);
                }
                //check value
                int tempMaxInv = rs.getInt(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setTemporaryMaxInventory(tempMaxInv);
                } else {
                    wearerinventory.setTemporaryMaxInventory(-1);
                }
                wearerinventory.setReplStillToBeCharged(rs.getString(idx++));
                al.add(wearerinventory);
                // These columns exist in the select only when the contract PO module is on. This
                // check must use the same flag that built the SQL, or the index runs past the end
                // of the row.
                if (hasContractPo) {
                    long idContractPo = rs.getLong(idx++);
                    // A missing purchase order still skips its four detail columns, so the line id
                    // that follows is read from the right position.
                    if (rs.wasNull()) {
                        wearerinventory.setContractPurchaseOrder(null);
                        idx++;
                        idx++;
                        idx++;
                        idx++;
                    } else {
                        wearerinventory.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
                        wearerinventory.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(idx++));
                        wearerinventory.getContractPurchaseOrder().setExpirationDate(rs.getDate(idx++));
                        wearerinventory.getContractPurchaseOrder().setValue(rs.getDouble(idx++));
                        wearerinventory.getContractPurchaseOrder().setInvoicedAmount(rs.getDouble(idx++));
                    }
                    long idContractPoLine = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        wearerinventory.setContractPurchaseOrderLine(null);
                        idx++;
                    } else {
                        wearerinventory.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPoLine));
                        wearerinventory.getContractPurchaseOrderLine().setLineNumber(rs.getInt(idx++));
                    }
                }

                // When the customer's rent specification is 6, the price comes from the product
                // list row by row. Otherwise rows are collected by id so their prices can be set
                // together after the loop.
                if (takePriceFromWearerFunction) { //price from list
                    wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
                } else {
                    wearerInventories.put(wearerinventory.getID(), wearerinventory);
                    wearerinventory.setDefaultPrices(new ArrayList<>());
                }
                wearerinventory.setAllWearerInventoryCredits(loadAllWearerInventoryCredits(wearerinventory.getID()));
            }
            // This runs once with every collected row; when the price comes from the product list,
            // the map is empty.
            setWearerInventoryPrices(wearerInventories);
        } catch (SQLException e) {
            // SQL errors are passed to the handler instead of being thrown here, so the caller may
            // receive null or a partly filled list.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection belongs to the
            // Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
