package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for wearer inventory lines. It covers the counter updates when a unique item returns
 * to stock and the lookups of inventory to issue for a wearer employment.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * @see IPDWearerInventory#updateWearerInventoryForReturnToStock(long, boolean, boolean, boolean, boolean)
     */
    @Override
    public void updateWearerInventoryForReturnToStock(long uniqueitemID, boolean decreaseReplaced,
        boolean returnDecreaseMax, boolean returnAutoDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Flag flagReplacement = null;
        // The replacement flag is needed only to bind the extra join. A lookup failure is only
        // logged.
        if (decreaseReplaced) {
            try {
                flagReplacement = appServerCache.getAutoFlag(4);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        try {
            appServerCache.getAutoFlag(7);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // These settings drive the loss-charge rules applied while the update statement is being
        // filled.
        int weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue("WEEKSWARNLOSSCHARGE");
        int sslossChargeInventoryType = systemSettingsAndModulesMgr.getIntSettingValue("LOSSCHARGEINVENTORYTYPE");
        try {
            String sqlStatement = null;
            // ophalen gegevens
            sqlStatement = "select wi.wearerinventory_id," // 1
                    + "uinp.freeextragarment,"
                    + "wi.circinventory,"
                    + "wi.freeofchargeqty, "
                    + "wi.qtytobereturnedreplacement, "
                    + "wi.returnedqty, "
                    + "wi.qtytobereturneddecreasemax, " // 7
                    + "wi.maxinventory, "
                    + "wi.maxfreeofcharge, "
                    + "wi.DATEINACTIVE, "
                    + "w.DATEINACTIVE, "
                    + "w.customer_id, "
                    + "wi.product_id, "
                    + "wi.sizedefinition_id, "
                    + "wi.finishingmethod_id, "
                    + "uifi.losschargeinvoiceline_id, "
                    + "uinp.chargedforloss, " // 17
                    + "wi.old_maxinventory "
                    + (decreaseReplaced ? ",uif.STARTDATE " : "")
                    + "from wearerinventory wi ,"
                    + "uniqueitem ui, uniqueitemnonpool uinp, uniqueitemfixedinfo uifi, "
                    + "wearer w, weareremployment we "
                    + (decreaseReplaced ? ",uniqueitemflag uif " : "")
                    + "where ui.uniqueitem_id = ? "
                    + "and uinp.uniqueitem_id = ui.uniqueitem_id "
                    + "and uifi.uniqueitem_id = ui.uniqueitem_id and "
                    + (decreaseReplaced ? "ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? and " : "")
                    + "uinp.weareremployment_id = wi.weareremployment_id "
                    + "and wi.weareremployment_id = we.weareremployment_id "
                    + "and we.wearer_id = w.wearer_id "
                    + "and wi.wearerinventory_id = uinp.wearerinventory_id  "
                    + "for update of wi.wearerinventory_id ";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 2 exists only when decreaseReplaced added the uniqueitemflag join, so the
            // bind order must follow the conditional SQL fragments.
            stmt.setLong(1, uniqueitemID);
            if (decreaseReplaced) {
                stmt.setLong(2, flagReplacement.getID());
            }
            rs = stmt.executeQuery();
            boolean freeExtraGarment = false;
            long id = 0;
            int circInventory = 0;
            int freeOfCharge = 0;
            int qtyReplaced = 0;
            int qtyReturned = 0;
            int qtytobereturneddecreasemax = 0;
            int maxinventory = 0;
            int maxfreeofcharge = 0;
            Date wiDate = null;
            Date wDate = null;
            long idCust = 0;
            long idProd = 0;
            long idSize = 0;
            long idFinMeth = 0;
            boolean chargedForLoss = false;
            int old_maxinventory = -1;
            Date startDateFlagRepl = null;
            if (rs.next()) {
                id = rs.getLong(1);
                freeExtraGarment = "Y".equals(rs.getString(2));
                circInventory = rs.getInt(3);
                freeOfCharge = rs.getInt(4);
                qtyReplaced = rs.getInt(5);
                qtyReturned = rs.getInt(6);
                qtytobereturneddecreasemax = rs.getInt(7);
                maxinventory = rs.getInt(8);
                maxfreeofcharge = rs.getInt(9);
                wiDate = rs.getDate(10);
                wDate = rs.getDate(11);
                idCust = rs.getLong(12);
                idProd = rs.getLong(13);
                idSize = rs.getLong(14);
                idFinMeth = rs.getLong(15);
                rs.getLong(16);
                chargedForLoss = "Y".equals(rs.getString(17));
                // A NULL OLD_MAXINVENTORY is kept as -1, which makes it fail the "> 0" test
                // further down.
                old_maxinventory = rs.getInt(18);
                if (rs.wasNull()) {
                    old_maxinventory = -1;
                }
                // Column 19 is present only when decreaseReplaced added uif.STARTDATE to the
                // select list.
                if (decreaseReplaced) {
                    startDateFlagRepl = rs.getDate(19);
                }
            }
            // Nothing is updated when the unique item has no matching inventory row. With
            // decreaseReplaced, that includes items that lack the replacement flag.
            if (id > 0) {
                //gegevens aanvullen en opslaan

                sqlStatement = "update WEARERINVENTORY\r\n" 
                        + "   set CIRCINVENTORY              = ?,\r\n" 
                        + "       FREEOFCHARGEQTY            = ?,\r\n" 
                        + "       SYSTEMUSER_ID              = ?,\r\n" 
                        + "       timestamp                  = ?,\r\n" 
                        + "       QTYTOBERETURNEDREPLACEMENT = ?,\r\n" 
                        + "       RETURNEDQTY                = ?,\r\n" 
                        + "       QTYTOBERETURNEDDECREASEMAX = ?,\r\n" 
                        + "       MAXINVENTORY               = ?,\r\n" 
                        + "       MAXFREEOFCHARGE            = ?,\r\n" 
                        + "       OLD_MAXINVENTORY           = ?\r\n" 
                        + " where WEARERINVENTORY_ID = ?\r\n";

                // The select statement is closed before the statement variable is reused. The
                // finally block only closes the last one.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                // A free extra garment leaves circulation untouched and takes one from the
                // free-of-charge quantity. Any other garment takes one from circulation. Both
                // results are floored at zero, so a negative or zero stored value becomes 0.
                if (freeExtraGarment) {
                    stmt.setInt(1, circInventory > 0 ? circInventory : 0);
                    stmt.setInt(2, freeOfCharge < 1 ? 0 : freeOfCharge - 1);
                } else {
                    stmt.setInt(1, circInventory < 1 ? 0 : circInventory - 1);
                    stmt.setInt(2, freeOfCharge > 0 ? freeOfCharge : 0);
                }
                stmt.setLong(3, getSysUserID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                // The replacement quantity drops only when the caller returns a replaced item. In
                // that case the select also joined on the replacement flag.
                if (decreaseReplaced) {
                    qtyReplaced--;
                }
                // Every counter written here is clamped to zero, so repeated returns can never
                // store a negative quantity.
                stmt.setInt(5, qtyReplaced > 0 ? qtyReplaced : 0);
                Date currentDate = new Date(System.currentTimeMillis());
                //Soms wordt het artikel weer ingenomen terwijl de wearer al inactief is of de wearerinventory
                if (chargedForLoss && (wiDate.before(currentDate) || wDate.before(currentDate))) {
                    qtyReturned--;
                } else {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(currentDate, idCust,
                            idProd, idSize, idFinMeth);
                    // No product list entry for the customer, product, size and finishing method
                    // on today's date also lowers the returned quantity.
                    if (plpc == null) {
                        qtyReturned--;
                    } else if (chargedForLoss && decreaseReplaced && qtyReturned > 0 && 
                    		startDateFlagRepl.before(ABSDateUtils.getDatePlusDays(currentDate, - 1 * weeksWarnLossCharge * 7))) {
                        qtyReturned--;
                    } 
                }
                stmt.setInt(6, qtyReturned > 0 ? qtyReturned : 0);
                // The pending decrease-max quantity counts down by one on an ordinary return. It
                // is left alone when the return itself is a max decrease, because that case is
                // handled through maxinventory below.
                if (qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory) {
                    qtytobereturneddecreasemax--;
                }
                stmt.setInt(7, qtytobereturneddecreasemax > 0 ? qtytobereturneddecreasemax : 0);
                
                // Max inventory and max free-of-charge drop by one only for the kind of garment
                // being returned, and only when positive. Otherwise they are rewritten floored at
                // zero.
                if ((decreaseMaxInventory || returnAutoDecreaseMax) && !freeExtraGarment && maxinventory > 0) {
                    stmt.setInt(8, maxinventory - 1);
                } else {
                    stmt.setInt(8, maxinventory > 0 ? maxinventory : 0);
                }
                if ((decreaseMaxInventory || returnAutoDecreaseMax) && freeExtraGarment && maxfreeofcharge > 0) {
                    stmt.setInt(9, maxfreeofcharge - 1);
                } else {
                    stmt.setInt(9, maxfreeofcharge > 0 ? maxfreeofcharge : 0);
                }

                // Only under loss-charge inventory type 2, when the max inventory is already at
                // zero, does the lower bound move down. For example, maxinventory 0 and
                // old_maxinventory 3 store 2. In every other case the stored value, including -1
                // for "no old value", is written back unchanged.
                if (sslossChargeInventoryType == 2 && 
                    decreaseMaxInventory && !freeExtraGarment && maxinventory == 0 && old_maxinventory > 0) {
                    stmt.setInt(10, old_maxinventory - 1);
                } else {
                	stmt.setInt(10, old_maxinventory);
                }

                stmt.setLong(11, id);
                stmt.executeUpdate();
            }

        } catch (Exception e) {
            // Any SQL or lookup failure is passed to the server exception handler. The update may
            // then not have run.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @see IPDWearerInventory#getWearerInvToIssue(long, Date)
     */
    @Override
    public ArrayList getWearerInvToIssue(long wEmpID, Date deliveryDate) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, "
                    + "WINV.FREEOFCHARGEQTY, WINV.MAXINVENTORY, WINV.MAXFREEOFCHARGE, "
                    + "WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.SWINGSUITSTATUS, "
                    + "WINV.SYSTEMUSER_ID, WINV.TIMESTAMP, "
                    + "WINV.PRODUCT_ID, PROD.CODE, "
                    + getCFsDescriptionSubSelect("WINV.PRODUCT_ID" , "PRODUCT") + ", "
                    + "WINV.SIZEDEFINITION_ID, SDEF.CODE, "
                    + getCFsDescriptionSubSelect("WINV.SIZEDEFINITION_ID" , "SIZEDEFINITION") + ", "
                    + "SDEF.UNFINISHEDLENGTH, SDEF.WIDTH, SDEF.LENGTH, "
                    + "WINV.FINISHINGMETHOD_ID, FINMETH.CODE, "
                    + getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID" , "FINISHINGMETHOD") + ", "
                    + "WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, "
                    + "WINV.SPECIALGRADE_ID, QG.CODE, "
                    + getCFsDescriptionSubSelect("WINV.SPECIALGRADE_ID" , "QUALITYGRADE") + ", QG.PRIORITY, "
                    + "WINV.SEASON_ID, SEASON.CODE, "
                    + "PROD.RECORDPASSIVESTOCK, SDEF.UNFINISHEDSIZEDEFINITION_ID, USDEF.CODE, "
                    + "WINV.WEAREREMPLOYMENT_ID, "
                    + "WE.Garmentdispenser_Id "
                    + " from WEARERINVENTORY WINV "
                    + "        left outer join EMBLEMTEMPLATE ET on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID "
                    + "        left outer join QUALITYGRADE QG on WINV.SPECIALGRADE_ID = QG.QUALITYGRADE_ID "
                    + "        left outer join SEASON on WINV.SEASON_ID = SEASON.SEASON_ID ,"
                    + " PRODUCT PROD, "
                    + "SIZEDEFINITION SDEF "
                    + "left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) , "
                    + "FINISHINGMETHOD FINMETH, "
                    + "WEAREREMPLOYMENT WE where "
                    + "WINV.WEAREREMPLOYMENT_ID = ? and  "
                    + "WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND "
                    + "WINV.PRODUCT_ID = PROD.PRODUCT_ID and "
                    + "WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and "
                    + "WINV.FINISHINGMETHOD_ID = FINMETH.FINISHINGMETHOD_ID "
                    + "and WINV.DATEACTIVE <= ? and "
                    + "WINV.DATEINACTIVE >= ? ";

                stmt = con.prepareStatement(sqlStatement);
                // Each description sub-select takes the current language as a parameter. Their
                // four placeholders come before the employment id and the two dates, so the bind
                // order must match the select list.
                stmt.setLong(1, getSession().getCurrentLanguage().getID());
                stmt.setLong(2, getSession().getCurrentLanguage().getID());
                stmt.setLong(3, getSession().getCurrentLanguage().getID());
                stmt.setLong(4, getSession().getCurrentLanguage().getID());
                stmt.setLong(5, wEmpID);
                // The same delivery date is bound twice: the inventory line must already be active
                // on that date and not yet inactive. Both bounds are inclusive.
                stmt.setDate(6, deliveryDate);
                stmt.setDate(7, deliveryDate);
                rs = stmt.executeQuery();

                // The fetch size is only a capacity hint for the list, not the row count.
                final ArrayList result = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    WearerInventory wInv;
                    wInv = new WearerInventory(rs.getLong(1));
                    wInv.setChangesPerWeek(rs.getInt(2));
                    wInv.setCircInventory(rs.getInt(3));
                    wInv.setFreeOfChargeQty(rs.getInt(4));
                    wInv.setMaxInventory(rs.getInt(5));
                    wInv.setMaxFreeOfCharge(rs.getInt(6));
                    wInv.setDateActive(rs.getDate(7));
                    wInv.setDateInActive(rs.getDate(8));
                    wInv.setSwingSuitStatus(rs.getShort(9));
                    wInv.setSystemUserID(rs.getLong(10));
                    wInv.setTimestamp(rs.getTimestamp(11));
                    wInv.setProduct(new Product(rs.getLong(12)));
                    wInv.getProduct().setCode(rs.getString(13));
                    // Descriptions are added in the session's current language, matching the
                    // language bound into the sub-selects.
                    wInv.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(14)));
                    wInv.setSizeDefinition(new SizeDefinition(rs.getLong(15)));
                    wInv.getSizeDefinition().setCode(rs.getString(16));
                    wInv.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(17)));
                    wInv.getSizeDefinition().setUnfinishedLength("Y".equals(rs.getString(18)));
                    wInv.getSizeDefinition().setWidth(rs.getString(19));
                    wInv.getSizeDefinition().setLength(rs.getString(20));
                    wInv.setFinishingMethod(new FinishingMethod(rs.getLong(21)));
                    wInv.getFinishingMethod().setCode(rs.getString(22));
                    wInv.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                            rs.getString(23)));
                    // The emblem template, special grade, season, unfinished size and garment
                    // dispenser come from outer joins or nullable columns. Each one is attached
                    // only when its id is not NULL, and left null otherwise.
                    long emblemTemplateID = rs.getLong(24);
                    if (rs.wasNull()) {
                        wInv.setEmblemTemplate(null);
                    } else {
                        wInv.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                        wInv.getEmblemTemplate().setCode(rs.getString(25));
                        wInv.getEmblemTemplate().setDescription(rs.getString(26));
                    }
                    long qualityGradeID = rs.getLong(27);
                    if (rs.wasNull()) {
                        wInv.setSpecialGrade(null);
                    } else {
                        wInv.setSpecialGrade(new QualityGrade(qualityGradeID));
                        wInv.getSpecialGrade().setCode(rs.getString(28));
                        wInv.getSpecialGrade().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                                rs.getString(29)));
                        wInv.getSpecialGrade().setPriority(rs.getInt(30));
                    }
                    long seasonID = rs.getLong(31);
                    if (rs.wasNull()) {
                        wInv.setSeason(null);
                    } else {
                        wInv.setSeason(new Season(seasonID));
                        wInv.getSeason().setCode(rs.getString(32));
                    }
                    wInv.getProduct().setRecordPassiveStock("Y".equals(rs.getString(33)));
                    long unfinishedSizeDefID = rs.getLong(34);
                    if (!rs.wasNull()) {
                        wInv.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
                        wInv.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(35));
                    }
                    wInv.setWearerEmployment(new WearerEmployment(rs.getLong(36)));
                    long gdID = rs.getLong(37);
                    if (!rs.wasNull()) {
                        wInv.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));
                    }
                    result.add(wInv);
                }
                // The result may be empty but is not null when the query succeeds. Null is
                // returned only when the exception handler does not throw.
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * @see IPDWearerInventory#getWearerInvInfoToIssue(long)
     */
    @Override
    public WearerInventory getWearerInvInfoToIssue(long wInvID) throws ServerArchipelException {
        WearerInventory wInv = new WearerInventory(wInvID);
        // The inventory is loaded by id first. The emblem template is then fully loaded only when
        // one is set, since load leaves it as a reference.
        this.load(wInv);
        if (wInv.getEmblemTemplate() != null) {
            genericLoad(wInv.getEmblemTemplate());
        }
        return wInv;
    }

}
