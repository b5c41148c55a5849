package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDDistribPointBgProtection;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import org.springframework.stereotype.Repository;

/**
 * Repository for WEARERINVENTORY rows; the insert, update, delete, load and lock statements passed
 * to PDPOChild must list the same columns in the same order as the bind code that fills them.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    /**
     * Ranking constants; higher values mean a closer match between a product and the product list
     * per customer, from finishing method (1) up to product missing (4).
     */
    private static final int PRODUCT_INEXISTENT_IN_PLPC = 4;
    private static final int PRODUCT_EXISTS_IN_PLPC = 3;
    private static final int SIZE_EXISTS_IN_PLPC = 2;
    private static final int FM_EXISTS_IN_PLPC = 1;
    public static final String EMPTY_STRING = "";

    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWearerEmpPrice pdWearerEmpPrice;
    private IPDSeason pdSeason;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductConversion pdProductConversion;
    private IPDSupplierProduct pdSupplierProduct;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItem pdUniqueItem;
    private IPDDistribPointBgProtection pdDistribPointBgProtection;
    private IPDCustomer  pdCustomer;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDWorkOrderLine pdWorkOrderLine;

    private static final String ADD_MODIFICATION = "insert into WEARERINVENTORYMODIFICATION( WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values ("
            + getParams(5) + ")";
    private static final String DELETE_MODIFICATION = "delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?";

    // stay numbers that count as "at the customer"
    public static final String STAYSATCUSTOMER = "20, 22, 23, 24, 25, 26, 29";

    /**
     * Shared FROM/WHERE tail for counting circulating unique items: not customer owned, not
     * charged for loss, no loss charge invoice line, not a free extra garment, and in a stay type
     * 1 whose number is in STAYSATCUSTOMER. The caller binds status_id and must supply its own
     * select list.
     */
    public static final String SQL_CIRCINV_UI_EXCEPT_COG = "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
            + "     and u1.chargedforloss = 'N'\n"
            + "     and u2.stay_id = s.stay_id\n"
            + "     and s.staytype = 1\n"
            + "     and s.staynr in ( " + STAYSATCUSTOMER + " )\n"
            + "     and u1.freeextragarment = 'N' \n";
    /**
     * Same filter as SQL_CIRCINV_UI_EXCEPT_COG but without the stay number restriction; stay is
     * still joined, so items without a stay row are excluded.
     */
    public static final String SQL_CIRCINV_UI_EXCEPT_COG_NO_STAY = "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
            + "     and u1.chargedforloss = 'N'\n"
            + "     and u2.stay_id = s.stay_id\n"
            + "     and u1.freeextragarment = 'N' \n";
    /**
     * Replaced items: binds status, flag id and a date; only flags started on or before that date
     * count. The tail has no trailing newline, so appended clauses need a leading space.
     */
    public static final String SQL_CIRCINV_UI_REPLACED = " FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID AND UI.STAY_ID = S.STAY_ID AND S.STAYTYPE = 1\n"
            + "AND S.STAYNR IN ( " + STAYSATCUSTOMER + " )\n"
            + "AND UI.STATUS_ID = ? AND UI.customerowned = 'N' AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UNP.CHARGEDFORLOSS = 'N'";
    public static final String SQL_CIRCINV_UI_REPLACED_NO_STAY = " FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID AND UI.STATUS_ID = ? AND UI.customerowned = 'N' AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UNP.CHARGEDFORLOSS = 'N'";
    public static final String SQL_CIRCINV_NUI_EXCEPT_COG = "    FROM NONUNIQUEITEM A\n"
            + "   WHERE A.chargedforloss = 'N'\n"
            + "   AND A.freeitem = 'N' ";
    /**
     * Counterpart for items already charged for loss; the loss charge invoice line is bound, and 0
     * matches a null line. The line before "and u1.freeextragarment" lacks a newline, so the
     * spaces in the literal are what keep the SQL valid.
     */
    public static final String SQL_CIRCINV_UI_EXCEPT_COG_AND_CHARGEDFORLOSS = "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and u1.chargedforloss = 'Y'\n"
            + "     and u2.stay_id = s.stay_id\n"
            + "     and s.staytype = 1\n"
            + "     and s.staynr in ( " + STAYSATCUSTOMER + " )\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?"
            + "     and u1.freeextragarment = 'N' \n";
    /**
     * No-stay variant of the charged-for-loss tail; it binds status first, then the invoice line
     * id.
     */
    public static final String SQL_CIRCINV_UI_EXCEPT_COG_AND_CHARGEDFORLOSS_NO_STAY = "    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi \n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and u1.chargedforloss = 'Y'\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?"
            + "     and u1.freeextragarment = 'N' \n";
    public static final String SQL_CIRCINV_NUI_EXCEPT_COG_AND_CHARGEDFORLOSS = "    FROM NONUNIQUEITEM A\n"
            + "   WHERE A.chargedforloss = 'Y'\n"
            + "   AND A.freeitem = 'N' ";

    /**
     * The insert has 39 placeholders and the update 38 set columns plus the id; adding a column
     * means changing insert, update, LOAD and the bind code together.
     */
    public PDWearerInventory() {

        super(
            "insert into WEARERINVENTORY (wearerinventory_id, weareremployment_id, product_id, sizedefinition_id, finishingmethod_id, emblemtemplate_id "
                + "\t, specialgrade_id, maxinventory, freeofchargeqty, circinventory, changesperweek, systemuser_id "
                + "\t, timestamp, maxfreeofcharge, dateactive, dateinactive, swingsuitstatus, season_id "
                + "\t, returnedqty, qtytobereturnedreplacement, qtytobereturneddecreasemax, temporaryrentstopstartdate, temporaryrentstopenddate "
                + "\t, remark, dispensecredit, personalizedgarment, losschargedate, losschargeinvoiceline_id "
                + " , issuedquit, selectflagreturn, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID"
                + ", wearerinvoicecategory_id"
                + ", old_maxinventory, old_changesperweek, repl_stilltobecharged, qtytobereturneddecreasefree "
                + " , RENTSTOPDEACTIVATEDBYITEM_ID" +
                        ", temporaryMaxInventory" +
                ") values (" + getParams(39) + ")"
            , "update WEARERINVENTORY set weareremployment_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, "
                +  " \temblemtemplate_id = ?, specialgrade_id = ?, maxinventory = ?, freeofchargeqty = ?, circinventory = ?, changesperweek = ?, "
                +  " \tsystemuser_id = ?, timestamp = ?, maxfreeofcharge = ?, dateactive = ?, dateinactive = ?, swingsuitstatus = ?, "
                +  " \tseason_id = ?, returnedqty = ?, qtytobereturnedreplacement = ?, qtytobereturneddecreasemax = ?, temporaryrentstopstartdate = ?, "
                +  " \ttemporaryrentstopenddate = ?, remark = ?, dispensecredit = ?, personalizedgarment = ?,  "
                +  " losschargedate = ?, losschargeinvoiceline_id = ?, issuedquit = ?, selectflagreturn = ?, " +
                 " CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, wearerinvoicecategory_id = ?, old_maxinventory = ?, old_changesperweek = ?, " +
                 " repl_stilltobecharged = ?, qtytobereturneddecreasefree = ?, RENTSTOPDEACTIVATEDBYITEM_ID = ?, " +
                 " temporaryMaxInventory = ? " +
                 " where wearerinventory_id = ? "

            , "delete from WEARERINVENTORY where wearerinventory_id = ? ");

        LOAD = "select wearerinventory_id, weareremployment_id, product_id, sizedefinition_id, finishingmethod_id, emblemtemplate_id "
                + "\t, specialgrade_id, maxinventory, freeofchargeqty, circinventory, changesperweek, systemuser_id "
                + "\t, timestamp, maxfreeofcharge, dateactive, dateinactive, swingsuitstatus, season_id "
                + "\t, returnedqty, qtytobereturnedreplacement, qtytobereturneddecreasemax, temporaryrentstopstartdate, temporaryrentstopenddate "
                + "\t, remark, dispensecredit, personalizedgarment, losschargedate, losschargeinvoiceline_id, issuedquit, selectflagreturn, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID"
                + " , wearerinvoicecategory_id "
                + "      , old_maxinventory, old_changesperweek, repl_stilltobecharged, qtytobereturneddecreasefree"
                + ", RENTSTOPDEACTIVATEDBYITEM_ID"
                 + ", temporaryMaxInventory" +
                " from WEARERINVENTORY where wearerinventory_id = ? ";
        // locks the row and returns its update info
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEARERINVENTORY where wearerinventory_id = ?  for update";
    }

    /**
     * Returns null when the status lookup fails; the error is only logged, so callers must handle
     * null.
     */
    private Status getStatusNewGD() {
        Status statusNewGD = null;
        try {
            statusNewGD = new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale()));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusNewGD;
    }

    private boolean hasMerchandiseBuyoutCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
    }

    /**
     * The status and stay getters below return 0 when the lookup fails, after only logging the
     * error. A 0 id then matches nothing in queries instead of aborting them.
     */
    private long getStatusWOCancelled() {
        long statusWOCanceled = 0;
        try {
            statusWOCanceled = appServerCache.getStatusID("WO", "40", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusWOCanceled;
    }

    private long getStatusWOCompleted() {
        long statusWOCompleted = 0;
        try {
            statusWOCompleted = appServerCache.getStatusID("WO", "30", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusWOCompleted;
    }

    /**
     * Stay type 1, number 20: the first entry in STAYSATCUSTOMER.
     */
    private long getStayAtCustomerID() {
        long stayAtCustomerID = 0;
        try {
            stayAtCustomerID = appServerCache.getStayID(1, 20, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return stayAtCustomerID;
    }

    private long getStatusInCircID() {
        long statusInCircID = 0;
        try {
            statusInCircID = appServerCache.getStatusID("UI", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusInCircID;
    }

    private long getStatusWONew() {
        long statusWONew = 0;
        try {
            statusWONew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusWONew;
    }
    
    private long getStatusWOWaitingForApproval() {
        long statusWOWaitingForApproval = 0;
        try {
            statusWOWaitingForApproval = appServerCache.getStatusID("WO", "05", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusWOWaitingForApproval;
    }

    private long getStatusWOPicked() {
        long statusWOPicked = 0;
        try {
            statusWOPicked = appServerCache.getStatusID("WO", "15", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return statusWOPicked;
    }

    @Override
    protected void actionsBeforeRemove(long parentID, WearerInventory po) throws ServerArchipelException {
        actionsBeforeRemovePO(po.getID());
    }

    /**
     * Garment dispenser transactions are written before the row is removed, while the inventory
     * can still be read.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

        if (hasEmploymentGarmentDispenser(id)) {
            createGDTransactionAddDeleteProduct(id, false);
        }

        try{
            // If this inventory is a phase-out whose phase-in has no circulating inventory, the
            // phase-in is removed too. NoDataFoundException means it is not a phase-out and is
            // ignored; other errors go to the handler instead of stopping the remove.
            PhaseOutWearerInventory powi = new PhaseOutWearerInventory(id);
            genericLoad(powi, false);
            if (powi.getPhaseInWearerInventory().getCircInventory() == 0) {
                long phaseinID = powi.getPhaseInWearerInventory().getID();
                removeAllOtherSimilarPhaseout(phaseinID, id);
                // delete the phase-in only after all other similar phase-outs are removed
                remove(phaseinID, false);
            }
        }catch(Exception e){
            if(!(e instanceof NoDataFoundException)){
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Actions performed before storing a wearer inventory: garment dispenser transactions,
     * clamping negative quantities to zero, unique item flags and merchandise buyout processing.
     *
     * @param po the wearer inventory to store.
     */
    @Override
    protected void actionsBeforeStore(WearerInventory po) throws ServerArchipelException {

        WearerInventory wi = (WearerInventory)po;
        // Read before any change so the stored state can be compared with the new one; null for a
        // new record.
        WearerInventory prevWi = getPreviousWearerInventory(wi.getID());
        //GARMENT DISPENSER
        if (wi.getWearerEmployment().getGarmentDispenser() != null) {
            if (prevWi != null) {
                if (prevWi.getProduct().getID() != wi.getProduct().getID() ||
                        prevWi.getSizeDefinition().getID() != wi.getSizeDefinition().getID()) {
                    createGDTransactionChangeProductSize(prevWi, wi);
                }
                // For customer dispensers of kind 5 or 6, only a change in dispense credit creates
                // a transaction. Otherwise changes per week and personalized garment also count.
                if (pdCustomerGarmentDispenser.existsCGDForCustomer(wi.getWearerEmployment().getWearer().getCustomer().getID(),
                                             5) ||
                        pdCustomerGarmentDispenser.existsCGDForCustomer(wi.getWearerEmployment().getWearer().getCustomer().getID(),
                                             6)){
                    if (prevWi.getDispenseCredit() != wi.getDispenseCredit()) {
                        createGDTransactionChangeWearerInventory(wi);
                    }
                }else{
                    if (prevWi.getDispenseCredit() != wi.getDispenseCredit() ||
                        prevWi.getChangesPerWeek() != wi.getChangesPerWeek() ||
                        prevWi.isPersonalizedGarment() != wi.isPersonalizedGarment()) {
                        createGDTransactionChangeWearerInventory(wi);
                    }
                }
            }
        }

        // A reactivated inventory starts again with nothing returned.
        if (wi.isReactivate()) {
            wi.setReturnedQty(0);
        }

        // The quantities are clamped to zero here and again in actionsBeforeCreate, so negative
        // values are never persisted on either path.
        if (wi.getMaxInventory() < 0) {
            wi.setMaxInventory(0);
        }

        if (wi.getMaxFreeOfCharge() < 0) {
            wi.setMaxFreeOfCharge(0);
        }

        if (wi.getReturnedQty() < 0) {
            wi.setReturnedQty(0);
        }

        if (wi.getCircInventory() < 0) {
            wi.setCircInventory(0);
        }

        if (wi.getFreeOfChargeQty() < 0) {
            wi.setFreeOfChargeQty(0);
        }

        Wearer currWearer = wi.getWearerEmployment().getWearer();
        // getRemove() > 0 marks an inventory that is part of a phase-in or phase-out in this list;
        // 2 means attach flags, other positive values remove them. A select-flag-return of 1 skips
        // the flag handling.
        if (wi.getSelectFlagReturn() != 1 && wi.getRemove() > 0 && currWearer != null) { //is WearerInventory processed in this list (phase in, out)
            if (currWearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
                // With maximum 0 the wearer is passed so the flag handling can use the wearer
                // context; each call runs twice, once with true and once with false.
                if (wi.getMaxInventory() == 0) {
                    attachOrRemoveFlagUniqueItem(wi, wi.getRemove() == 2, true, currWearer);
                    attachOrRemoveFlagUniqueItem(wi, wi.getRemove() == 2, false, currWearer);
                } else {
                    attachOrRemoveFlagUniqueItem(wi, wi.getRemove() == 2, true);
                    attachOrRemoveFlagUniqueItem(wi, wi.getRemove() == 2, false);
                }
            }
        }
      
        // Remove the next-action auto flag when the inactive date is cleared
        if (prevWi != null && prevWi.getDateInActive() != null &&
               !ABSServerUtils.isABSMaxDate(prevWi.getDateInActive())) {
            if (wi.getDateInActive() == null || ABSServerUtils.isABSMaxDate(wi.getDateInActive())) {
                try {
                    Flag flag = appServerCache.getAutoFlag(24);
                    if (flag != null) {
                        pdUniqueItemFlag.removeUniqueItemFlagsForWearerInv(wi.getID(), flag.getID());
                        pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1L, null, wi.getID(), true, false);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
        }
        
        // Merchandise buyout runs only when the module is on, the inactive date changed, and the
        // wearer and customer are known. It receives the previous inactive date so it can compare
        // with the new one.
        if (hasMerchandiseBuyoutCharge() && prevWi != null && ABSDateUtils.compareSQLDates(
                prevWi.getDateInActive(), wi.getDateInActive()) != 0
                && wi.getWearerEmployment().getWearer()!=null
                && wi.getWearerEmployment().getWearer().getCustomer()!=null) {
            IPDCustomerExtraInfo pdCustomerExtraInfo = (IPDCustomerExtraInfo) Main.getBean(IPDCustomerExtraInfo.class);
            if (pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(wi.getWearerEmployment().getWearer().getCustomer().getID())){
                MBYOProcessing mbyoProcessing = (MBYOProcessing) Main.getBean(MBYOProcessing.class);
                mbyoProcessing.processingForWI(wi, prevWi.getDateInActive());
            }
        }
    }

    /**
     * Actions performed before creating a wearer inventory record:
     * negative quantities are set to zero.
     *
     * @param po the wearer inventory to create.
     */
    @Override
    protected void actionsBeforeCreate(WearerInventory po) throws ServerArchipelException{
        // A new record has no previous state, so only the clamping applies; dispenser and flag
        // handling happen in actionsBeforeStore.
        WearerInventory wi = po;

        if(wi.getMaxInventory() < 0){
            wi.setMaxInventory(0);
        }

        if(wi.getMaxFreeOfCharge() < 0){
            wi.setMaxFreeOfCharge(0);
        }

        if(wi.getReturnedQty() < 0){
            wi.setReturnedQty(0);
        }

        if(wi.getCircInventory() < 0){
            wi.setCircInventory(0);
        }

        if(wi.getFreeOfChargeQty() < 0){
            wi.setFreeOfChargeQty(0);
        }
    }


}
