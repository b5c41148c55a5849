package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Wearer inventory data access. Loads wearer inventory records with their
 * products, sizes, finishing methods, grades, seasons, prices and
 * modifications for a wearer employment.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDSizeDefinition pdSizeDefinition;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDProductConversion pdProductConversion;

    /**
     * Loads all wearer inventories of a wearer employment with their related objects resolved one
     * by one, the price, modifications, replacement work order, PLPC definition state and product
     * conversion. The result list is built row by row in query order.
     */
    public ArrayList getInfoCollection(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // One date is taken for the whole call so that every PLPC condition is evaluated against
        // the same day.
        final java.sql.Date now = new Date(System.currentTimeMillis());
        final long sizeStarID = pdSizeDefinition.getSizeStarID();
        // If the wearer employment or wearer row is missing, customerID stays -1 and is still
        // bound into the PLPC conditions below.
        long customerID = -1;
        String sqlStatement = "  select w.customer_id "
                + "    from weareremployment we, wearer w"
                + "    where we.wearer_id = w.wearer_id "
                + "     and we.weareremployment_id = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerID = rs.getLong(1);
            }

            // The first statement is closed before the variables are reused for the main query, so
            // only one statement is open at a time.
            DbUtils.close(rs, stmt);

            sqlStatement = "SELECT A.WEARERINVENTORY_ID, A.WEAREREMPLOYMENT_ID, "
                    + "A.PRODUCT_ID, A.SIZEDEFINITION_ID,  "
                    + " A.FINISHINGMETHOD_ID, A.EMBLEMTEMPLATE_ID, "
                    + " A.SPECIALGRADE_ID, A.MAXINVENTORY, A.FREEOFCHARGEQTY, A.CIRCINVENTORY, A.CHANGESPERWEEK, "
                    + " A.SYSTEMUSER_ID, A.TIMESTAMP, A.MAXFREEOFCHARGE, A.DATEACTIVE, A.DATEINACTIVE, "
                    + "A.SWINGSUITSTATUS, A.SEASON_ID, A.QTYTOBERETURNEDREPLACEMENT,A.QTYTOBERETURNEDDECREASEMAX"
                    + ", A.TEMPORARYRENTSTOPSTARTDATE,A.TEMPORARYRENTSTOPENDDATE "
                    + ", A.REMARK,  A.DISPENSECREDIT, A.PERSONALIZEDGARMENT, a.returnedqty"
                    + ", A.ISSUEDQUIT, A.QTYTOBERETURNEDDECREASEFREE  "
                    + ", case "
                    + getPLPCStatusForWI("A", true, true) + "then 1"
                    + getPLPCStatusForWI("A", true, false) + "then 2"
                    + getPLPCStatusForWI("A", false, false) + "then 3 else 4 end PLPC"
                    + " FROM WEARERINVENTORY A  WHERE A.WEAREREMPLOYMENT_ID = ?  ";

            // The bind order must follow the placeholders that the three getPLPCStatusForWI
            // fragments put into the CASE, in branch order, followed by the WHERE clause. The
            // first two fragments take customer, date, date and size star; the third takes
            // customer, date, date. That makes 11 values before the wearer employment ID goes in
            // as the 12th. Changing a fragment's flags or the order of the branches shifts every
            // later index.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, sizeStarID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, sizeStarID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, wearerEmploymentID);
            rs = stmt.executeQuery();
            // The fetch size is only used as a starting capacity, and the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                final long id = rs.getLong(1);
                final WearerInventory wearerinventory = new WearerInventory(id);
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                // getLong returns 0 for SQL NULL, so an ID of 0 is treated as "no emblem
                // template". The grade and season columns follow the same rule.
                if (rs.getLong(6) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }
                if (rs.getLong(7) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));
                }
                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargeQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getInt(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp(rs.getTimestamp(13));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                }
                // load by Product
                genericLoadInfo(wearerinventory.getProduct());
                // load by SizeDefinition
                genericLoadInfo(wearerinventory.getSizeDefinition());
                // load by FinishingMethod
                genericLoadInfo(wearerinventory.getFinishingMethod());
                // Only references that are present are loaded. The mandatory product, size and
                // finishing method were loaded unconditionally above.
                if (wearerinventory.getSpecialGrade() != null) {
                    genericLoadInfo(wearerinventory.getSpecialGrade());
                }
                if (wearerinventory.getEmblemTemplate() != null) {
                    genericLoadInfo(wearerinventory.getEmblemTemplate());
                }
                if (wearerinventory.getSeason() != null) {
                    genericLoadInfo(wearerinventory.getSeason());
                    // The season type is taken from the season after the season itself has been
                    // loaded.
                    genericLoadInfo(wearerinventory.getSeason().getSeasonType());
                }
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(20));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(21));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(22));
                wearerinventory.setRemark(rs.getString(23));
                wearerinventory.setDispenseCredit(rs.getInt(24));
                // Only the exact value "Y" counts as true, so NULL or any other value gives false.
                wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(25)));
                wearerinventory.setReturnedQty(rs.getInt(26));
                wearerinventory.setIssuedQuit(rs.getInt(27));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(28));
                // load the prices
                if (takePriceFromWearerFunction(wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
                } else {
                    // load the WearerInvPrices
                    wearerinventory.setDefaultPrices(genericLoadAll(wearerinventory.getID(), WearerInvPrice.class));
                    // set the actual price
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(wearerinventory.getID()));
                }
                // load the modifications
                wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
                // load the replacement work order
                wearerinventory.setWorkOrder(getReplacementWorkOrder(wearerinventory.getID()));
                // now get the state of the product in PLPC
                idx = 29;
                // The CASE returns the first matching level. Finishing method counts as defined
                // only at level 1, size at 1 or 2, and product at 1 to 3. With plpcExist = 2, for
                // example, the size is defined, the finishing method is not, and the product is
                // defined if it is active. With 4, nothing is defined.
                final int plpcExist = rs.getInt(idx);
                // 1: product, size and finishing method defined, 2: product and size, 3: product only, 4: none
                wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(1 == plpcExist && wearerinventory.getFinishingMethod().isActive());
                wearerinventory.getSizeDefinition().setProductSizeDefined(2 >= plpcExist);
                wearerinventory.getProduct().setProductDefined(3 >= plpcExist && wearerinventory.getProduct().isActive());
                // set the product conversion
                final ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(id, sizeStarID);
                if (pc != null) {
                    // A conversion without a destination product stores a null destination code
                    // but still stores its start date.
                    final String destinationProductConversion = pc.getDestinationProduct() != null ? pc.getDestinationProduct().getCode() : null;
                    wearerinventory.setDestinationProductConversion(destinationProductConversion);
                    wearerinventory.setStartDateProductConversion(pc.getStartDate());
                }
                al.add(wearerinventory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fast load of the wearer inventories of a wearer employment together with
     * the product, size, finishing method, grade and season information, the
     * actual price and the modifications.
     */
    @Override
    public List<WearerInventory> getInfoWearerInventory(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The language ID is read once and passed as text into the long-description sub-select.
        final long languageID = getSession().getCurrentLanguage().getID();
        try {
            String sqlStatement = "SELECT W.WEARERINVENTORY_ID, W.WEAREREMPLOYMENT_ID, W.PRODUCT_ID,"
                    + " W.SIZEDEFINITION_ID, W.FINISHINGMETHOD_ID, W.EMBLEMTEMPLATE_ID, W.SPECIALGRADE_ID,"
                    + " W.MAXINVENTORY, W.FREEOFCHARGEQTY, W.CIRCINVENTORY, W.CHANGESPERWEEK, W.SYSTEMUSER_ID, "
                    + "W.TIMESTAMP, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
                    + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",";
            sqlStatement = sqlStatement + " FA.FABRIC_ID, FA.CODE, "
                    + getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC") + ", FA.DISPLAYBGCOLOR, S.CODE, "
                    + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", F.CODE, "
                    + getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", q.code, "
                    + getCFsDescriptionSubSelect("q.qualitygrade_id", "qualitygrade");
            // The column order from here on must match the reads below: grade priority, emblem
            // code and description, then the free-of-charge and date columns, and then the season
            // ID.
            sqlStatement += ", q.priority, e.code, e.description, W.MAXFREEOFCHARGE, "
                    + " W.FREEOFCHARGEQTY, W.DATEACTIVE, W.DATEINACTIVE, W.SWINGSUITSTATUS, W.SEASON_ID";
            // This sub-select returns the season-type description for the current language. It is
            // NULL when there is no season.
            sqlStatement += ", a.code, " + getCFsDescriptionSubSelect("a.seasontype_id", "seasontype",
                    "" + getSession().getCurrentLanguage().getID());
            sqlStatement += ", p.recordpassivestock , w.dispensecredit, w.personalizedgarment, w.returnedqty, "
                    + "w.qtytobereturnedreplacement ,w.qtytobereturneddecreasemax , w.qtytobereturneddecreasefree, "
                    + "w.temporaryrentstopstartdate , w.temporaryrentstopenddate , w.remark , P.USEGRADECATEGORYDEFECT,"
                    + " P.DEFAULTRETURNGRADE_ID "
                    + " ,(SELECT CODE FROM QUALITYGRADE QG WHERE QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID) "
                    + ", (select DESCRIPTION from QUALITYGRADE_DESC where QUALITYGRADE_DESC.QUALITYGRADE_ID=P.DEFAULTRETURNGRADE_ID "
                    + "and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") "
                    + " , P.MINAPPROVALQTY, W.OLD_MAXINVENTORY, W.TEMPORARYMAXINVENTORY ";
            // Grade, emblem and season are optional, so they use outer joins and their columns
            // come back as NULL when absent. Product, fabric, size and finishing method are inner
            // joins, so an inventory without any of them is not returned at all.
            sqlStatement = sqlStatement + " FROM WEARERINVENTORY W "
                    + "       left outer join qualitygrade q on w.specialgrade_id = q.qualitygrade_id "
                    + "        left outer join emblemtemplate e on w.emblemtemplate_id = e.emblemtemplate_id "
                    + "        left outer join season a on w.season_id = a.season_id , "
                    + "\t\tPRODUCT P, FABRIC FA, SIZEDEFINITION S, FINISHINGMETHOD F " + " WHERE W.WEAREREMPLOYMENT_ID = ?" + " \t\tAND\tW.PRODUCT_ID = P.PRODUCT_ID" + " \t\tAND\tW.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
                    + " \t\tAND\tW.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID" + " \t\tAND\tP.FABRIC_ID = FA.FABRIC_ID ";
            // Each of the five two-argument description sub-selects (product, fabric, size
            // definition, finishing method, quality grade) takes the language as a bind parameter,
            // in SELECT order. The long-description and season-type sub-selects and the
            // default-grade description embed the language ID as literal text, so they take no
            // parameter. The wearer employment ID comes last.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, wearerEmploymentID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                final long id = rs.getLong(idx++);
                final WearerInventory wearerinventory = new WearerInventory(id);
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                final Product product = new Product(rs.getLong(idx++));
                wearerinventory.setProduct(product);
                final SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                wearerinventory.setSizeDefinition(size);
                final FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                wearerinventory.setFinishingMethod(fm);
                EmblemTemplate et = null;
                // idx is advanced after the if/else instead of inside it, so the emblem column is
                // skipped the same way whether or not an emblem is set. The same pattern is used
                // for the special grade.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    et = new EmblemTemplate(rs.getLong(idx));
                    wearerinventory.setEmblemTemplate(et);
                }
                idx++;
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(idx)));
                }
                idx++;
                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setFreeOfChargeQty(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));
                wearerinventory.setSystemUserID(rs.getLong(idx++));
                wearerinventory.setTimestamp(rs.getTimestamp(idx++));
                // product informations
                product.setCode(rs.getString(idx++));
                // The description and long description are stored only for the session's current
                // language.
                product.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                // LongDescription
                final DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(getSession().getCurrentLanguage());
                product.addLongDescription(dobj);
                // fabric informations
                product.setFabric(new Fabric(rs.getLong(idx++)));
                product.getFabric().setCode(rs.getString(idx++));
                product.getFabric().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                product.getFabric().setDisplayBackground(rs.getString(idx++));
                // sizedefinition
                size.setCode(rs.getString(idx++));
                size.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                // finishingMethod
                fm.setCode(rs.getString(idx++));
                fm.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                // special grade
                if (wearerinventory.getSpecialGrade() != null) {
                    wearerinventory.getSpecialGrade().setCode(rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setPriority(rs.getInt(idx++));
                } else {
                    // Without a special grade, its code, description and priority columns are
                    // skipped so that the following reads stay aligned.
                    idx += 3;
                }
                // emblem template
                if (wearerinventory.getEmblemTemplate() != null) {
                    wearerinventory.getEmblemTemplate().setCode(rs.getString(idx++));
                    wearerinventory.getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    // Without an emblem template, its code and description columns are skipped.
                    idx += 2;
                }
                // freeOfCharge
                wearerinventory.setMaxFreeOfCharge(rs.getInt(idx++));
                // FREEOFCHARGEQTY is selected twice. This second read overwrites the value set
                // earlier with the same column.
                wearerinventory.setFreeOfChargeQty(rs.getInt(idx++));
                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));
                wearerinventory.setSwingSuitStatus(rs.getShort(idx++));
                // season data
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSeason(null);
                    idx += 3;
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(idx++)));
                    wearerinventory.getSeason().setCode(rs.getString(idx++));
                    wearerinventory.getSeason().setSeasonType(new SeasonType());
                    wearerinventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }
                // RECORDPASSIVESTOCK, PERSONALIZEDGARMENT and USEGRADECATEGORYDEFECT are true only
                // for the exact value "Y".
                wearerinventory.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                wearerinventory.setDispenseCredit(rs.getInt(idx++));
                wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
                wearerinventory.setReturnedQty(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(idx++));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
                wearerinventory.setRemark(rs.getString(idx++));
                wearerinventory.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                // Quality Grade
                wearerinventory.getProduct().setDefaultQualityGrade(new QualityGrade(rs.getLong(idx++)));
                wearerinventory.getProduct().getDefaultQualityGrade().setCode(rs.getString(idx++));
                wearerinventory.getProduct().getDefaultQualityGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                wearerinventory.getProduct().setMinApprovalQty(rs.getInt(idx++));
                wearerinventory.setOldMaxInventory(rs.getInt(idx++));
                // This is the last selected column, so idx is not advanced here.
                wearerinventory.setTemporaryMaxInventory(rs.getInt(idx));
                // load the prices
                if (takePriceFromWearerFunction(wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
                } else {
                    // now load the WearerInvPrices
                    wearerinventory.setDefaultPrices(genericLoadAll(wearerinventory.getID(), WearerInvPrice.class));
                    // set the actual price
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(wearerinventory.getID()));
                }
                // load the modifications
                wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
                al.add(wearerinventory);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList loadAll(long wearerEmploymentID) throws ServerArchipelException {
        // loadAll returns the full getInfoCollection load, including the PLPC state and product
        // conversions.
        return getInfoCollection(wearerEmploymentID);
    }
}
