package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.rentbm1cpwmax.PLPCTempRentStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.wof.InfoDataForScanUniqueItemDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDDistribPointBgProtection;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.garment.DTOContractPurchaseOrder;
import obvatia.dto.garment.DTOContractPurchaseOrderLine;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.dto.ra.WearerInventoryModDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
     * @param wi the wearer inventory to create.
     */
    @Override
    protected void actionsBeforeCreate(WearerInventory wi) throws ServerArchipelException{
        // A new record has no previous state, so only the clamping applies; dispenser and flag
        // handling happen in actionsBeforeStore.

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

	@Override
	public ArrayList<WearerInventory> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerInventory> al = null;
		long customerID = - 1;
		long depID = - 1;
		boolean loadDepartmentInfoInWearerEmployment = false;
		try {
			if (sc != null) {
				// The flag is removed from the criteria so that getSQLWhere below does not turn it
				// into a column condition. It also adds two trailing columns to the select list.
				if (sc.getAndRemoveCondition("loadDepartmentInfo") != null) {
					loadDepartmentInfoInWearerEmployment = true;
				}
			}
			String sqlSelect = "select WEARERINVENTORY.WEARERINVENTORY_ID, WEARERINVENTORY.WEAREREMPLOYMENT_ID, WEARERINVENTORY.PRODUCT_ID, WEARERINVENTORY.SIZEDEFINITION_ID,   " + 
			"WEARERINVENTORY.FINISHINGMETHOD_ID, WEARERINVENTORY.EMBLEMTEMPLATE_ID,  " + 
			"WEARERINVENTORY.SPECIALGRADE_ID, WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, WEARERINVENTORY.CIRCINVENTORY, WEARERINVENTORY.CHANGESPERWEEK,  " + 
			"WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, WEARERINVENTORY.MAXFREEOFCHARGE, WEARERINVENTORY.DATEACTIVE, WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS, WEARERINVENTORY.SEASON_ID,  " + 
			"WEARERINVENTORY.RETURNEDQTY, WEARERINVENTORY.QTYTOBERETURNEDREPLACEMENT,WEARERINVENTORY.QTYTOBERETURNEDDECREASEMAX, WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE," +
			"WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE , " +
			"WEARERINVENTORY.REMARK,  " + 
			"WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, WEARERINVENTORY.ISSUEDQUIT, WEARERINVENTORY.QTYTOBERETURNEDDECREASEFREE, " +
			"WEARERINVENTORY.RENTSTOPDEACTIVATEDBYITEM_ID,  " +
			"WEARERINVENTORY.TEMPORARYMAXINVENTORY " +
			(loadDepartmentInfoInWearerEmployment ? ", WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DEPARTMENT_ID " : "");
			String sqlFrom = " from WEARERINVENTORY ";
			String sqlWhere = null;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("customer");
				if (co != null) {
					customerID = ((Long)co.value).longValue();
					sqlFrom += " join WEAREREMPLOYMENT on WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID  join WEARER on WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";
					sqlWhere = " where WEARER.CUSTOMER_ID = ? ";
				}
				co = sc.getAndRemoveCondition("department");
				if (co != null) {
					depID = ((Long)co.value).longValue();
					// This appends to sqlWhere without checking for null. Its " and ..." only
					// forms valid SQL when the customer condition already opened the WHERE clause.
					sqlWhere = sqlWhere + " and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
				}
				// The department filter and the extra selected columns both refer to
				// DISTRIBUTIONPOINT, so the join is added when either is requested. The join goes
				// through WEAREREMPLOYMENT, which is only joined by the customer condition.
				if (depID > -1  || loadDepartmentInfoInWearerEmployment) {
					sqlFrom += " join DISTRIBUTIONPOINT on DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID ";
				}
				// These flags only add SQL text and bind no parameter. Like the department filter,
				// they assume the WHERE clause is already open.
				if (sc.getAndRemoveCondition("totalcircInventory") != null) sqlWhere = sqlWhere + " and WEARERINVENTORY.CIRCINVENTORY + WEARERINVENTORY.FREEOFCHARGEQTY > 0 ";
				if (sc.getAndRemoveCondition("totalmaxInventory") != null) sqlWhere = sqlWhere + " and WEARERINVENTORY.MAXINVENTORY + WEARERINVENTORY.MAXFREEOFCHARGE > 0 ";
			}
			String sqlFromSelectionCriteria = getSQLWhere(sc);
			if (sqlFromSelectionCriteria != null) {
				if (sqlWhere != null) sqlWhere = sqlWhere + " and " + sqlFromSelectionCriteria;
					else sqlWhere = " where " + sqlFromSelectionCriteria;
			}
			// Parameters are bound by position in the order their placeholders were appended:
			// customer first, then department, then whatever getSQLWhere produced. Adding a new
			// condition means keeping both this bind order and the SQL text order in step.
			stmt = con.prepareStatement(sqlSelect + sqlFrom + (sqlWhere != null ? sqlWhere : ""));
			int idx = 1;	
			if (customerID > -1) {
				stmt.setLong(idx++, customerID);
			}
			if (depID > -1) {
				stmt.setLong(idx++, depID);
			}
			if (sqlFromSelectionCriteria != null) doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint. The list still grows to hold every row.
			al = new ArrayList<WearerInventory>(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read strictly by position in the select order. The two optional
				// department columns come last, so they are read only when loadDepartmentInfo was
				// requested.
				int index = 1;
				long id = rs.getLong(index ++);
				WearerInventory wearerinventory = new WearerInventory(id);
				wearerinventory.setDbFlag('X');
				wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
				wearerinventory.setProduct(new Product(rs.getLong(index++)));
				wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				id = rs.getLong(index ++);
				// A zero id stands for no emblem template. getLong returns 0 for SQL NULL, so NULL
				// and an explicit 0 are treated alike.
				if (id == 0) {
					wearerinventory.setEmblemTemplate(null);
				} else {
					wearerinventory.setEmblemTemplate(new EmblemTemplate(id));
				}
				id = rs.getLong(index ++);
				if (id == 0) {
					wearerinventory.setSpecialGrade(null);
				} else {
					wearerinventory.setSpecialGrade(new QualityGrade(id));
				}				
				wearerinventory.setMaxInventory(rs.getInt(index ++));
				wearerinventory.setFreeOfChargeQty(rs.getInt(index ++));
				wearerinventory.setCircInventory(rs.getInt(index ++));
				wearerinventory.setChangesPerWeek(rs.getShort(index ++));
				wearerinventory.setSystemUserID(rs.getLong(index ++));
				wearerinventory.setTimestamp(rs.getTimestamp(index ++));
				wearerinventory.setMaxFreeOfCharge(rs.getInt(index ++));
				wearerinventory.setDateActive(rs.getDate(index ++));
				wearerinventory.setDateInActive(rs.getDate(index ++));
				wearerinventory.setSwingSuitStatus(rs.getShort(index ++));
				id = rs.getLong(index ++);
				if (id == 0) {
					wearerinventory.setSeason(null);
				} else {
					wearerinventory.setSeason(new Season(id));
				}
				wearerinventory.setReturnedQty(rs.getInt(index ++));
				wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(index ++));
				wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(index ++));
				wearerinventory.setTemporaryRentStopStartDate(rs.getDate(index ++));
				wearerinventory.setTemporaryRentStopEndDate(rs.getDate(index ++));
				wearerinventory.setRemark(rs.getString(index ++));
				wearerinventory.setDispenseCredit(rs.getInt(index ++));
				wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(index ++)));
				wearerinventory.setIssuedQuit(rs.getLong(index ++));
				wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(index ++));
				wearerinventory.setRentStopDeactivatedByItemID(rs.getInt(index ++));
				wearerinventory.setTemporaryMaxInventory(rs.getInt(index ++));
				
				// The employment was built above from its id only. Here it gets a distribution
				// point and department holding ids alone, e.g. point 17 in department 4.
				if (loadDepartmentInfoInWearerEmployment) {
					wearerinventory.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index ++)));
					wearerinventory.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(index ++)));
				}
			    genericLoadInfo(wearerinventory.getProduct());
			    genericLoadInfo(wearerinventory.getSizeDefinition());
			    genericLoadInfo(wearerinventory.getFinishingMethod());
			    if (wearerinventory.getSpecialGrade() != null) genericLoadInfo(wearerinventory.getSpecialGrade());
			    if (wearerinventory.getEmblemTemplate() != null) genericLoadInfo(wearerinventory.getEmblemTemplate());
			    if (wearerinventory.getSeason() != null) {
				    genericLoadInfo(wearerinventory.getSeason());
				    genericLoadInfo(wearerinventory.getSeason().getSeasonType());
			    }
		    	// The price comes either from the customer's product price list or from the
		    	// inventory's own price rows. Only the second path fills the default prices.
		    	if (takePriceFromWearerFunction(wearerinventory)) {
			    	wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
		    	} else {
			    	wearerinventory.setDefaultPrices(genericLoadAll(wearerinventory.getID(), WearerInvPrice.class));
			    	wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(wearerinventory.getID()));
		    	}
			    wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
			    wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(wearerinventory.getID()));
			    al.add(wearerinventory);
			}
		}
		catch (SQLException e) { 
			ExceptionHandlerServer.handle(e); 
		}
		finally { 
			DbUtils.close(rs,stmt);	
		}
		// Stays null if the statement failed and ExceptionHandlerServer.handle returned without
		// throwing. Callers then get null, not an empty list.
		return al;
	}
	@Override
	public void load (WearerInventory po) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			WearerInventory wearerinventory = (WearerInventory) po;
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, wearerinventory.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as a SQLException carrying the NO_DATA_FOUND code, so it
			// goes through the same handler as database errors.
			if (! rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read by fixed position from LOAD. Reordering that statement shifts every
			// index below.
			wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
			wearerinventory.setProduct(new Product(rs.getLong(3)));
			wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
			wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
			if (rs.getLong(6) == 0) {
				wearerinventory.setEmblemTemplate(null);
			} else wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
			long id = rs.getLong(7);
			// Unlike the emblem and season columns, this uses wasNull. A stored 0 therefore still
			// yields a QualityGrade with id 0.
			if (rs.wasNull()) wearerinventory.setSpecialGrade(null);
				else wearerinventory.setSpecialGrade(new QualityGrade(id));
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
			if (rs.getLong(18) == 0) wearerinventory.setSeason(null);
				else wearerinventory.setSeason(new Season(rs.getLong(18)));
			wearerinventory.setReturnedQty(rs.getInt(19));
			wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
			wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));
			wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
			wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
			wearerinventory.setRemark(rs.getString(24));
			wearerinventory.setDispenseCredit(rs.getInt(25));
			wearerinventory.setPersonalizedGarment("Y".equals(rs.getString(26)));
			wearerinventory.setLossChargeDate(rs.getDate(27));
			id = rs.getLong(28);
			// Only positive ids link an invoice line. Zero and NULL both clear it.
			if (id > 0) wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(id));
				else wearerinventory.setLossChargeInvoiceLine(null);
			wearerinventory.setIssuedQuit(rs.getLong(29));
			wearerinventory.setSelectFlagReturn(rs.getInt(30));

			long idContractPurchaseOrder = rs.getLong(31);
			if (rs.wasNull()) wearerinventory.setContractPurchaseOrder(null);
				else wearerinventory.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPurchaseOrder));
			long idContractPurchaseOrderLine = rs.getLong(32);
			if (rs.wasNull()) wearerinventory.setContractPurchaseOrderLine(null);
				else wearerinventory.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
			id = rs.getLong(33);
			if (!rs.wasNull()) wearerinventory.setWearerInvoiceCategory(new WearerInvoiceCategory(id));
			else wearerinventory.setWearerInvoiceCategory(null);
			int oldValue = rs.getInt(34);
			// -1 marks that no earlier maximum was recorded, as distinct from a real previous
			// value of 0.
			if (!rs.wasNull()) wearerinventory.setOldMaxInventory(oldValue);
			else wearerinventory.setOldMaxInventory(-1);
			oldValue = rs.getInt(35);
			if (!rs.wasNull()) wearerinventory.setOldChangesPerWeek(oldValue);
			else wearerinventory.setOldChangesPerWeek(-1);
			wearerinventory.setReplStillToBeCharged(rs.getString(36));
			wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(37));
			wearerinventory.setRentStopDeactivatedByItemID(rs.getInt(38));
			wearerinventory.setTemporaryMaxInventory(rs.getInt(39));
			// Modifications and the replacement work order are loaded before loadDetails, which
			// adds the referenced product, price and credit data.
			wearerinventory.setAllModifications(loadAllModifications(wearerinventory.getID()));
			wearerinventory.setWorkOrder(getReplacementWorkOrder(wearerinventory.getID()));
			loadDetails (wearerinventory); 
		}
		catch (SQLException sqle) { 
			ExceptionHandlerServer.handle(sqle); 
		}
		finally { 
			DbUtils.close(rs, stmt);	
		}
	}
	@Override
	public long getCustomerIDFromWearerInventory(long wiID) throws ServerArchipelException {
		// Returns -1 when no row matches the id, or when the handler swallows an error.
		long customerID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"  select w.customer_id"
				+"     from weareremployment we, wearer w, wearerinventory wi"
				+"    where we.wearer_id = w.wearer_id"
				+"      and wi.weareremployment_id = we.weareremployment_id"
				+"      and wi.wearerinventory_id = ? ";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerID = rs.getLong(1);
			}
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return customerID;
	}
	/**
	 * Loads whether the product, size and finishing method are defined for the customer.
	 * @param po the wearer inventory
	 * @param custID the customer
	 */
	@Override
	public void loadDetailForPLPCDefined(PersistentObject po, long custID) throws ServerArchipelException {
		// Each check depends on the previous one. A size counts as defined only if the product is,
		// and a finishing method only if the size is. Once a step fails, the next is marked
		// undefined without querying.
		WearerInventory wearerinventory = (WearerInventory)po;
		pdProduct.loadProductDefined(wearerinventory.getProduct(), custID);
		if (! wearerinventory.getProduct().isProductDefined()) {
			wearerinventory.getSizeDefinition().setProductSizeDefined(false);
		} else {
			pdSizeDefinition.loadProductSizeDefined(wearerinventory.getSizeDefinition(), custID, wearerinventory.getProduct().getID());
		}
		if (! wearerinventory.getSizeDefinition().isProductSizeDefined()) {
			wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(false);
		} else {
			pdFinishingMethod.loadProductSizeFMDefined(wearerinventory.getFinishingMethod(), custID, wearerinventory.getProduct().getID(),
					wearerinventory.getSizeDefinition().getID());
		}
	}	
	@Override
	public void loadDetails(WearerInventory po) throws ServerArchipelException {
		WearerInventory wearerinventory = (WearerInventory)po;
		genericLoadInfo(wearerinventory.getProduct());
		genericLoadInfo(wearerinventory.getSizeDefinition());
		genericLoadInfo(wearerinventory.getFinishingMethod());
		if (wearerinventory.getWearerInvoiceCategory() != null) {
			genericLoad(wearerinventory.getWearerInvoiceCategory());	
		}

	    // Only the price-list path sets a price here. Otherwise the actual price is left as it
	    // was.
	    if (takePriceFromWearerFunction(wearerinventory)) {
	    	wearerinventory.setActualPrice(getPriceFromPLPC(wearerinventory));
	    }     
		wearerinventory.setAllWearerInventoryCredits(loadAllWearerInventoryCredits(wearerinventory.getID()));
		wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(wearerinventory.getID()));
		if (wearerinventory.getContractPurchaseOrder() != null) {
			genericLoadInfo(wearerinventory.getContractPurchaseOrder());
		}
		if (wearerinventory.getContractPurchaseOrderLine() != null) {
			genericLoadInfo(wearerinventory.getContractPurchaseOrderLine());
		}
	}
	/**
	 * create and store share one routine and differ only in the flag. The wearer employment id is
	 * passed as the parent key, so the employment must already be set.
	 */
	@Override
	public long create (PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		return createOrStore(stmt, po.getWearerEmployment().getID(), po, sysUserID, true);
	}
	@Override
	public void store (PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		createOrStore(stmt, po.getWearerEmployment().getID(), po, sysUserID, false);
	}


    /**
     * Binds one WEARERINVENTORY row into a statement prepared by the caller. On create the first
     * parameter is a freshly drawn ID, and on store the last parameter is the ID for the WHERE
     * clause. Every other parameter is bound in a fixed order that must match the column list of
     * the caller's SQL, so adding a field means inserting a set call at the same position in both.
     * Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID,
            boolean createOperation) throws SQLException {
        long id = 0;
        int i = 1;
        WearerInventory wearerinventory = po;
        if (createOperation) {
            try {
                // The new ID is drawn before any column is bound and is written back into po. The
                // caller therefore sees the ID even if executeUpdate later fails.
                id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            stmt.setLong(i++, id);
            po.setID(id);
            if (wearerinventory.getWearerEmployment() != null) {
                wearerinventory.getWearerEmployment().setID(wearerEmploymentID);
            }
        }
        stmt.setLong(i++, wearerEmploymentID);
        stmt.setLong(i++, wearerinventory.getProduct().getID());
        stmt.setLong(i++, wearerinventory.getSizeDefinition().getID());
        stmt.setLong(i++, wearerinventory.getFinishingMethod().getID());
        if (wearerinventory.getEmblemTemplate() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getEmblemTemplate().getID());
        }
        if (wearerinventory.getSpecialGrade() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getSpecialGrade().getID());
        }
        stmt.setInt(i++, wearerinventory.getMaxInventory());
        stmt.setInt(i++, wearerinventory.getFreeOfChargeQty());
        stmt.setInt(i++, wearerinventory.getCircInventory());
        stmt.setInt(i++, wearerinventory.getChangesPerWeek());
        stmt.setLong(i++, sysUserID);
        stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setInt(i++, wearerinventory.getMaxFreeOfCharge());
        stmt.setDate(i++, wearerinventory.getDateActive());
        stmt.setDate(i++, wearerinventory.getDateInActive());
        stmt.setShort(i++, wearerinventory.getSwingSuitStatus());
        if (wearerinventory.getSeason() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getSeason().getID());
        }
        stmt.setInt(i++, wearerinventory.getReturnedQty());
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedReplacement());
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedDecreaseMax());
        stmt.setDate(i++, wearerinventory.getTemporaryRentStopStartDate());
        stmt.setDate(i++, wearerinventory.getTemporaryRentStopEndDate());
        stmt.setString(i++, wearerinventory.getRemark());
        stmt.setInt(i++, wearerinventory.getDispenseCredit());
        stmt.setString(i++, wearerinventory.isPersonalizedGarment() ? "Y" : "N");
        stmt.setDate(i++, wearerinventory.getLossChargeDate());
        // A missing loss charge invoice line is stored as 0, not as NULL, unlike the other
        // optional references.
        stmt.setLong(i++, wearerinventory.getLossChargeInvoiceLine() == null ? 0
                : wearerinventory.getLossChargeInvoiceLine().getID());
        stmt.setLong(i++, wearerinventory.getIssuedQuit());
        // Zero and negative values are stored as NULL, so only positive flags reach the column.
        if (wearerinventory.getSelectFlagReturn() > 0) {
            stmt.setInt(i++, wearerinventory.getSelectFlagReturn());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getContractPurchaseOrder() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getContractPurchaseOrder().getID());
        }
        if (wearerinventory.getContractPurchaseOrderLine() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearerinventory.getContractPurchaseOrderLine().getID());
        }
        if (wearerinventory.getWearerInvoiceCategory() != null) {
            stmt.setLong(i++, wearerinventory.getWearerInvoiceCategory().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        // Negative values are stored as NULL, while 0 is kept as a real value. The same rule
        // applies to the old changes per week.
        if (wearerinventory.getOldMaxInventory() >= 0) {
            stmt.setInt(i++, wearerinventory.getOldMaxInventory());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getOldChangesPerWeek() >= 0) {
            stmt.setInt(i++, wearerinventory.getOldChangesPerWeek());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (wearerinventory.getReplStillToBeCharged() != null) {
            stmt.setString(i++, wearerinventory.getReplStillToBeCharged());
        } else {
            stmt.setNull(i++, Types.VARCHAR);
        }
        stmt.setInt(i++, wearerinventory.getQtyToBeReturnedDecreaseFree());
        // Any value of -1 or below is stored as NULL.
        if (wearerinventory.getRentStopDeactivatedByItemID() > -1) {
            stmt.setLong(i++, wearerinventory.getRentStopDeactivatedByItemID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setInt(i++, wearerinventory.getTemporaryMaxInventory());
        //for WHERE
        if (!createOperation) {
            stmt.setLong(i++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // On store, zero affected rows means the ID no longer exists, and this is reported as
        // NO_DATA_FOUND. A create never checks the count.
        if (!createOperation) {
            if (rows == 0) {
                throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID) throws SQLException {
        return createOrStore(stmt, wearerEmploymentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID)
            throws SQLException {
        createOrStore(stmt, wearerEmploymentID, po, sysUserID, false);
    }

    @Override
    protected void actionsAfterCreate(WearerInventory obj) throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) obj;
        // The modification rows are fully rewritten here. The garment dispenser transaction runs
        // only on create and only when the employment has a dispenser. Here getWearerEmployment()
        // must not be null.
        genericStoreAll(wearerinventory.getID(), wearerinventory.getDefaultPrices());
        storeAllModifications(wearerinventory.getID(), wearerinventory.getAllModifications());
        if (wearerinventory.getWearerEmployment().getGarmentDispenser() != null) {
            createGDTransactionAddDeleteProduct(wearerinventory.getID(), true);
        }
        if (obj.getMovement() != null) {
            // The movement only receives the inventory ID on create. After a store it is created
            // with whatever ID it already carries.
            obj.getMovement().setWearerInventoryID(wearerinventory.getID());
            genericCreate(obj.getMovement());
        }
    }

    @Override
    protected void actionsAfterStore(WearerInventory obj) throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) obj;
        genericStoreAll(wearerinventory.getID(), wearerinventory.getDefaultPrices());
        storeAllModifications(wearerinventory.getID(), wearerinventory.getAllModifications());
        //check if a real date inactive exists
        if (wearerinventory.getDateInActive() != null && !ABSServerUtils.isABSMaxDate(wearerinventory.getDateInActive())) {
            putAutomaticFlagQuitWearerInventory(wearerinventory.getDateInActive(), wearerinventory.getID(), false);
        }
        if (obj.getMovement() != null) {
            genericCreate(obj.getMovement());
        }
    }

    @Override
    public void deleteWearerInventoryModification(long wearerInventoryId, short sequenceNumber)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "DELETE wearerinventorymodification wim"
                    + " WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            stmt.execute();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void createWearerInventoryModification(long wearerInventoryId, short sequenceNumber, long modificationId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = ADD_MODIFICATION;
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setLong(idx++, modificationId);
            stmt.setShort(idx++, sequenceNumber);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.execute();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateWearerInventoryModification(long wearerInventoryId, short sequenceNumber, long modificationId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "UPDATE wearerinventorymodification wim \n"
                    + "SET wim.modification_id = ?, wim.systemuser_id = ?, wim.timestamp = ? \n"
                    + "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, modificationId);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));

            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            stmt.executeUpdate();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryId,
            short sequenceNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WearerInventoryModification wearerInventoryModification = null;
        try {
            String sqlStatement = "SELECT wim.modification_id, wim.systemuser_id, wim.timestamp \n"
                    + "FROM wearerinventorymodification wim \n"
                    + "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, wearerInventoryId);
            stmt.setShort(idx++, sequenceNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {

                idx = 1;
                wearerInventoryModification = new WearerInventoryModification(rs.getLong(idx++));

                wearerInventoryModification.setSequenceNumber(sequenceNumber);

                wearerInventoryModification.setSystemUserID(rs.getLong(idx++));
                wearerInventoryModification.setTimestamp(rs.getTimestamp(idx++));
                // Returns null when no row matches the inventory ID and sequence number.
                wearerInventoryModification.setDbFlag('X');
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerInventoryModification;
    }

    // ********************************************************************************>
    // LOAD *****************************************
    // ********************************************************************************>
    @Override
    public ArrayList loadAllModifications(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        // Cache 4 is keyed by "#" plus the inventory ID. A cache failure is only logged, and the
        // query then runs against the database.
        Object cacheKey = null;
        try {
            cacheKey = "#" + wearerInventoryID;
            if (Transaction.isCaching() && ((ServerSessionMgr.getCurrentTransaction().getCacheManager()).
                    getCache(4).isCached(cacheKey))) {
                return (ArrayList) (ServerSessionMgr.getCurrentTransaction().getCacheManager()).
                        getCache(4).get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        try {
            // The language parameter comes first because the description subquery sits in the
            // select list before the WHERE clause.
            final String LOAD_MODIFICATION =
                    "select WM.WEARERINVENTORY_ID, WM.MODIFICATION_ID, WM.SEQUENCENUMBER, WM.SYSTEMUSER_ID, WM.TIMESTAMP, "
                    + getGenericTableFields("M", Modification.class)
                    + " \t\t\t,(select md.description from modification_desc md where md.modification_id = wm.modification_id and md.language_id = ?) "
                    + "  from WEARERINVENTORYMODIFICATION WM, MODIFICATION M "
                    + " where WM.WEARERINVENTORY_ID = ? "
                    + "   and M.MODIFICATION_ID = WM.MODIFICATION_ID "
                    + " order by WM.SEQUENCENUMBER ";

            stmtLoadAll = con.prepareStatement(LOAD_MODIFICATION);

            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, wearerInventoryID);

            rs = stmtLoadAll.executeQuery();
            int idx;
            ArrayList wearerInventoryModif = new ArrayList();
            while (rs.next()) {
                // Reading starts at column 2 because column 1 repeats the inventory ID that is
                // already known.
                idx = 2;
                WearerInventoryModification pmg = new WearerInventoryModification(rs.getLong(idx++)); //MODIFICATION_ID
                short realSequence = rs.getShort(idx++);
                pmg.setSequenceNumber(realSequence); //SEQUENCENUMBER
                pmg.setSystemUserID(rs.getLong(idx++)); //SYSTEMUSER_ID
                pmg.setTimestamp(rs.getTimestamp(idx++)); //TIMESTAMP

                // the first column of the generic fields is skipped
                idx++;
                try {
                    idx = genericReadDataIntoObject(rs, pmg, idx, Modification.class);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // The description column follows the generic fields, so idx must be the value
                // returned by genericReadDataIntoObject. It is null when no description exists in
                // the current language.
                pmg.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                wearerInventoryModif.add(pmg);
            }
            try {
                if (Transaction.isCaching()) {
                    ((ServerSessionMgr.getCurrentTransaction().getCacheManager()).getCache(4)).addToCache(cacheKey, wearerInventoryModif);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return wearerInventoryModif;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    /**
     * Deletes every modification row of the inventory and inserts the given list again. An empty
     * or null list therefore leaves no rows. Null entries are skipped, and all inserted rows share
     * one user and one timestamp.
     */
    private void storeAllModifications(long wearerInventoryID, ArrayList allModifications) throws ServerArchipelException {
        final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();

        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            stmtCreate = con.prepareStatement(ADD_MODIFICATION);
            // instead of keeping track of each record and decide whether to delete or create
            // we delete all lines and store all lines again
            stmtRemove = con.prepareStatement(
                    "delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?");
            stmtRemove.setLong(1, wearerInventoryID);
            // The delete must run before the inserts, otherwise re-inserting an existing sequence
            // number could clash with the old row.
            stmtRemove.execute();

            if (allModifications != null && allModifications.size() >= 1) {
                Iterator it = allModifications.iterator();

                while (it.hasNext()) {
                    WearerInventoryModification pmg = (WearerInventoryModification) it.next();
                    if (pmg != null) {
                        stmtCreate.setLong(1, wearerInventoryID);
                        stmtCreate.setLong(2, pmg.getID());
                        stmtCreate.setShort(3, pmg.getSequenceNumber());
                        stmtCreate.setLong(4, sysUserID);
                        stmtCreate.setTimestamp(5, sysDate);
                        stmtCreate.execute();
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
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns a CASE expression that yields 'Y' when the customer product list holds a matching
     * active row, else 'N'. With tableName null, product, size and finishing method become bind
     * placeholders instead of column references. The order of "?" is customer, product, size, the
     * size alternative, finishing method, the date-inactive bound, then the date-active bound.
     * With withSize, the extra "?" after OR is always a placeholder, even when tableName is given.
     */
    public static String getExistPLPCForWearerInventory(String tableName, boolean withSize, boolean withFinMethod) {
        return "  case when exists( "
                + "  select 1  "
                + "   from PRODUCTLISTPERCUSTOMER PLPC "
                + "   where PLPC.CUSTOMER_ID = ? "
                + "\t\t\tand\tPLPC.PRODUCT_ID = " + (tableName != null ? tableName + ".PRODUCT_ID " : "?")
                + (withSize ? "     and (PLPC.SIZEDEFINITION_ID = "
                        + (tableName != null ? tableName + ".SIZEDEFINITION_ID" : "?") + " OR PLPC.SIZEDEFINITION_ID = ?) "
                                : "")
                + (withFinMethod ? "     and PLPC.FINISHINGMETHOD_ID = "
                        + (tableName != null ? tableName + ".FINISHINGMETHOD_ID " : "?") : "")
                + "     and PLPC.DATEINACTIVE > ? "
                + "     and PLPC.DATEACTIVE <= ? "
                + "  ) THEN 'Y' ELSE 'N' END ";
    }

    /**
     * Builds only the "when exists(...)" arm, so the caller supplies the surrounding CASE and
     * THEN. Placeholders come in a different order than in getExistPLPCForWearerInventory:
     * customer, product (only when tableName is null), date-inactive bound, date-active bound,
     * then the size placeholders and finishing method. Callers binding both fragments cannot reuse
     * one binding sequence.
     */
    public static String getPLPCStatusForWI(String tableName, boolean withSize, boolean withFinMethod) {
        return "  when exists( "
                + "  select 1  "
                + "   from PRODUCTLISTPERCUSTOMER PLPC "
                + "   where PLPC.CUSTOMER_ID = ? "
                + "\t\t\tand\tPLPC.PRODUCT_ID = " + (tableName != null ? tableName + ".PRODUCT_ID " : "?")
                + "     and PLPC.DATEINACTIVE > ? "
                + "     and PLPC.DATEACTIVE <= ? "
                + (withSize ? "     and (PLPC.SIZEDEFINITION_ID = "
                        + (tableName != null ? tableName + ".SIZEDEFINITION_ID" : "?") + " or PLPC.SIZEDEFINITION_ID = ?) " : "")
                + (withFinMethod ? "     and PLPC.FINISHINGMETHOD_ID = "
                        + (tableName != null ? tableName + ".FINISHINGMETHOD_ID " : "?") : "")
                + "  )";
    }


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



    /**
     * Returns one small DTO per wearer inventory row of the customer. Optional filters come from
     * flags, the selection criteria and system settings. On SQLException the handler is called and
     * the list built so far is returned. If the failure happens before the query runs, that list
     * is still null.
     */
    @Override
    public List<DTOWearerInventorySmall> getShortWearerInventoryForCustomer(long customerID,
            boolean onlyActiveInventory, SelectionCriteria sc,
            boolean showPrice)
            throws ServerArchipelException
    {
        Connection con =
                Transaction.getConnection();
        PreparedStatement stmt =
                null;
        ResultSet rs =
                null;
        List<DTOWearerInventorySmall> al =
                null;
        // Bound into the select-list placeholders. Active and charge filters use the separately
        // created today value instead.
        Date now =
                new Date(System.currentTimeMillis());
        long sizeStarID =
                pdSizeDefinition.getSizeStarID();
        // This decides both the extra select columns and the extra joins. The reading loop checks
        // the same flag, so the column positions after the modification columns shift only when
        // the module is present.
        boolean hasContractPo = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);

        try
        {
            // Column positions in this select list are hard-coded in the reading loop. Adding,
            // removing or reordering a column here means renumbering every rs.getXxx index after
            // it.
            String sqlStatement =
                    "select DISTINCT "
                            + "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.DATEACTIVE, WEARER.DATEINACTIVE, "
                            + " PRODUCT.PRODUCT_ID, "
                            + " SIZEDEFINITION.SIZEDEFINITION_ID, "
                            + "  FINISHINGMETHOD.FINISHINGMETHOD_ID, "
                            + "  WEARERINVENTORY.WEARERINVENTORY_ID, "
                            + "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, "
                            + " WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, "
                            + " WEARERINVENTORY.SPECIALGRADE_ID, "
                            + " WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, WEARERINVENTORY.CIRCINVENTORY, "
                            + " WEARERINVENTORY.CHANGESPERWEEK, WEARERINVENTORY.EMBLEMTEMPLATE_ID, WEARERINVENTORY.MAXFREEOFCHARGE, WEARERINVENTORY.DATEACTIVE, "
                            + " WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS, WEARERINVENTORY.SEASON_ID, SEASON.CODE, "
                            + " WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE, WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE, WEARER.SEARCHNAME, WEARERINVENTORY.REMARK, "
                            + " WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, "
                            + " PRODUCT.CODE, "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))+ ","
                            +"SIZEDEFINITION.CODE,"
                            + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +"FINISHINGMETHOD.CODE,"
                            + getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +  "QUALITYGRADE.CODE,"
                            +  getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()))+","
                            +  "EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, "
                            + getCFsDescriptionSubSelect("SEASONTYPE.SEASONTYPE_ID","SEASONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
                            + (showPrice ? ", (select t.price from wearerinvprice t where t.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\n" +
                            "        and t.startdate = (select max(w.startdate) from wearerinvprice w\n" +
                            "                       where w.wearerinventory_id = t.wearerinventory_id and w.startdate <= ?)) "
                            : ", null") +
                            ", "
                            +" DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, "
                            +" DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, "
                            +" DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION, "
                            +" CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, "
                            +" CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, "
                            +" WEARERINVENTORY.ISSUEDQUIT, case "  +
                            getPLPCStatusForWI("WEARERINVENTORY", true, true) + "then 1" +
                            getPLPCStatusForWI("WEARERINVENTORY", true, false) + "then 2" +
                            getPLPCStatusForWI("WEARERINVENTORY", false, false) + "then 3 else 4 end PLPC, PRODUCT.ACTIVE, FINISHINGMETHOD.ACTIVE, " +
                            " WEAREREMPLOYMENT.Locker_ID, DP2.CODE, DP2.description, " +
                            " WEAREREMPLOYMENT.GarmentDispenser_ID, " +
                            " DP3.CODE, DP3.description, " +
                            " WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID, WEARERINVOICECATEGORY.CODE, WEARERINVOICECATEGORY.DESCRIPTION, " +
                            " LOCKER.LOCKER_ID,  LOCKER.BANK,  LOCKER.LOCKER, " +
                            " WEARERINVENTORY.REPL_STILLTOBECHARGED, WEARERINVENTORY.OLD_MAXINVENTORY, " +
                            "X1.MODIFICATION_ID MODIFICATION1_ID, X1.M1CODE, x1.M1DESC," +
                            "X2.MODIFICATION_ID MODIFICATION2_ID, X2.M2CODE, x2.M2DESC," +
                            "X3.MODIFICATION_ID MODIFICATION3_ID, X3.M3CODE, x3.M3DESC" +
                            (hasContractPo ? ", WEARERINVENTORY.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE " +
                    ", CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID, " +
                    "CONTRACTPURCHASEORDERLINE.LINENUMBER " :
                    " ");

            // WEAREREMPLOYMENT and WEARERINVENTORY carry their outer joins directly after their
            // names. Any other table added to the comma list must come after the join it takes
            // part in.
            sqlStatement = sqlStatement +
                    " from WEARER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEAREREMPLOYMENT " +
                    "            left outer join DELIVERYPOINT DP on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                    "  left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                    " left outer join (garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on garmentdispenser.garmentdispenser_ID = WEAREREMPLOYMENT.garmentdispenser_ID, " +
                    "     DEPARTMENT, DISTRIBUTIONPOINT, COSTCENTER CC, COSTCENTER CC2, WEARERINVENTORY " +
                    "left outer join (select WIM1.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M1CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M1DESC,\r\n" +
                    "                          WIM1.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM1, MODIFICATION M\r\n" +
                    "                    where WIM1.SEQUENCENUMBER = 1\r\n" +
                    "                      and WIM1.MODIFICATION_ID = M.MODIFICATION_ID) X1\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X1.WEARERINVENTORY_ID\r\n" +
                    "  left outer join (select WIM2.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M2CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M2DESC,\r\n" +
                    "                          WIM2.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM2, MODIFICATION M\r\n" +
                    "                    where WIM2.SEQUENCENUMBER = 2\r\n" +
                    "                      and WIM2.MODIFICATION_ID = M.MODIFICATION_ID) X2\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X2.WEARERINVENTORY_ID\r\n" +
                    "  left outer join (select WIM3.WEARERINVENTORY_ID,\r\n" +
                    "                          M.CODE M3CODE,\r\n" +
                    "                          (select MD.DESCRIPTION\r\n" +
                    "                             from MODIFICATION_DESC MD\r\n"+
                    "                            where MD.MODIFICATION_ID = M.MODIFICATION_ID\r\n" +
                    "                              and MD.LANGUAGE_ID = ?) M3DESC,\r\n" +
                    "                          WIM3.MODIFICATION_ID\r\n" +
                    "                     from WEARERINVENTORYMODIFICATION WIM3, MODIFICATION M\r\n" +
                    "                    where WIM3.SEQUENCENUMBER = 3\r\n" +
                    "                      and WIM3.MODIFICATION_ID = M.MODIFICATION_ID) X3\r\n" +
                    "    on WEARERINVENTORY.WEARERINVENTORY_ID = X3.WEARERINVENTORY_ID" +
                    "            left outer join (SEASON left outer join SEASONTYPE on SEASON.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID) on SEASON.SEASON_ID = WEARERINVENTORY.SEASON_ID " +
                    "            left outer join EMBLEMTEMPLATE on EMBLEMTEMPLATE.EMBLEMTEMPLATE_id = WEARERINVENTORY.EMBLEMTEMPLATE_ID " +
                    "            left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_ID =  WEARERINVENTORY.SPECIALGRADE_ID " +
                    "            left outer join WEARERINVOICECATEGORY on WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID =  WEARERINVENTORY.WEARERINVOICECATEGORY_ID "+
                    (hasContractPo ?
                    "       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = WEARERINVENTORY.CONTRACTPURCHASEORDER_ID " +
                        "       left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = " +
                            "WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID " : "") +
                    " where WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and " +
                    " WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                    " WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID and  " +
                    " WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and " +
                    " WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID  AND" +
                    " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID  AND" +
                    " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID  AND" +
                    " CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID  AND" +
                    " CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";

            // Special selections taken out of the selection criteria
            boolean onlyNotCompletedChargeable =
                    false;
            boolean onlyNotCompletedFreeExtra =
                    false;
            boolean onlyTooHigh =
                    false;
            boolean onlyDivergentChgPerWeek =
                    false;
            boolean onlyDivergentChgPerWeek1 =
                    false;

            // The special fields are handled here and then removed from the criteria, so
            // getSQLWhere and doBindVariables never see them. A criterion left in place would be
            // turned into a generic condition as well.
            if (sc != null) {
                SelectionCriteria.ConditionObject co;

                co = sc.getConditionForField("totalcircInventory");
                if (co != null) {
                    // Keeps only rows with something in circulation, counting chargeable and
                    // free-of-charge quantities together.
                    sqlStatement +=
                            "AND ((WEARERINVENTORY.Circinventory + " +
                                    "WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
                    sc.removeCondition(co);
                }
                co =
                        sc.getConditionForField("totalmaxInventory");
                if (co != null) {
                    // Keeps only rows with a nonzero combined maximum, counting chargeable and
                    // free maxima together.
                    sqlStatement +=
                            "AND ((WEARERINVENTORY.Maxinventory + " +
                                    "WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
                    sc.removeCondition(co);
                }

                int selection =
                        0;
                co =
                        sc.getConditionForField("SELECTION");
                if (co != null) {
                    // The SELECTION value must be an Integer, or this cast fails. When the field
                    // is missing, selection stays 0 and no special filter applies.
                    selection =
                            (Integer) co.value;
                    sc.removeCondition(co);
                }
                switch (selection) {
                    case 1 :
                        onlyNotCompletedChargeable =
                                true;
                        break;
                    case 2 :
                        onlyNotCompletedFreeExtra =
                                true;
                        break;
                    case 3 :
                        onlyTooHigh =
                                true;
                        break;
                    case 4 :
                        // Setting 1 compares changes per week against the formula (max-1)/2. Any
                        // other value uses a plain max-versus-changes comparison. For example,
                        // with max 5 the first form expects 2 changes per week.
                        int ss =
                                systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
                        onlyDivergentChgPerWeek1 =
                                (ss == 1);
                        onlyDivergentChgPerWeek =
                                (ss != 1);
                    // Case 4 falls through to here, which adds nothing.
                    default :
                        // Do Not Care selection >> nothing to add to the select and where clause
                }
            }

            String sqlWhere =
                    getSQLWhere(sc);
            // The generic criteria go before the active and customer filters. The bind code below
            // depends on exactly this order.
            if (sqlWhere != null) {
                sqlStatement =
                        sqlStatement.concat(" AND " + sqlWhere);
            }
            // Active means the wearer's inactive date lies after today. A wearer ending today is
            // excluded.
            if (onlyActiveInventory) {
                sqlStatement +=
                        " and WEARER.DATEINACTIVE > ?";
            }

            sqlStatement =
                    sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");

            // The setting is read only for these two selections. A value above 0 also requires
            // room between the maximum and the temporary maximum.
            if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {
                boolean canBeOrdered =
                        systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX") > 0;
                // Adds a second active check on the inventory line itself. Its bind comes right
                // after the customer ID.
                if (onlyActiveInventory) {
                    sqlStatement +=
                            " and WEARERINVENTORY.DATEINACTIVE > ? ";
                }
                // Pool dummies always qualify. Real wearers qualify only for personalized
                // garments.
                sqlStatement +=
                        "AND (WEARER.DUMMYFORPOOL = 'Y' OR (WEARER.DUMMYFORPOOL = 'N' AND WEARERINVENTORY.PERSONALIZEDGARMENT = 'Y')) " +
                                (canBeOrdered ? " and WEARERINVENTORY.MAXINVENTORY -\r\n" +
                                        "       WEARERINVENTORY.TEMPORARYMAXINVENTORY > 0 \n" : "");
            }
            // A missing product-conversion start date falls back to the maximum date, so the row
            // passes the date test. The outstanding quantity is the maximum minus circulation,
            // with substituted unique and non-unique items counted back in. It must exceed the
            // open work-order quantity, leaving out work orders with either excluded status code
            // and reason codes with inventory trigger 5. For example, max 10 and circ 8 with 1
            // substituted item gives 10 - (8 - 1) = 3, which must exceed the open ordered
            // quantity.
            if (onlyNotCompletedChargeable) {
                sqlStatement +=
                        " and (nvl((SELECT MIN(PC.STARTDATE) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("WEARERINVENTORY",
                                false) + "),?) > ?) ";
                sqlStatement +=
                        "    and (WEARERINVENTORY.Maxinventory -\r\n" +
                                "       (WEARERINVENTORY.Circinventory -\r\n" +
                                "       (select count(1)\r\n" +
                                "            from uniqueItem ui, Uniqueitemnonpool uinp\r\n" +
                                "           where ui.uniqueitem_id = uinp.uniqueitem_id\r\n" +
                                "             and uinp.wearerinventory_id =\r\n" +
                                "                 WEARERINVENTORY.wearerinventory_id\r\n" +
                                "             and coalesce(ui.substituteforproduct_id, ui.substituteforsizedefinition_id, 0) > 0) -\r\n" +
                                "       (select count(1)\r\n" +
                                "            from nonuniqueitem nui\r\n" +
                                "           where nui.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\r\n" +
                                "             and coalesce(nui.substituteforproduct_id, nui.substituteforsizedefinition_id, 0) > 0))) >\r\n" +
                                "(select  /*+ index(WORKORDERLINE XIE2WORKORDERLINE) */ coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED),0) " +
                                "from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
                                "where WORKORDER.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                                " AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                                " AND WORKORDER.STATUS_ID = STATUS.STATUS_ID AND REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                                " AND REASONCODE.INVENTORYTRIGGER <>  5" +
                                " AND STATUS.CODE <> ? " +
                                " AND STATUS.CODE <> ? " +
                                " AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
                                " AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = WEARERINVENTORY.SIZEDEFINITION_ID " +
                                " AND WORKORDERLINE.FINISHINGMETHOD_ID = WEARERINVENTORY.FINISHINGMETHOD_ID) ";
            }
            if (onlyNotCompletedFreeExtra) {
                // The free-extra shortfall is maximum free minus the free quantity already issued.
                // It must exceed the open quantity on garment-reason work orders, restricted to
                // one inventory trigger and leaving out one invoice-adjustment value. Those come
                // from the last two binds.
                sqlStatement +=
                        "AND (WEARERINVENTORY.MAXFREEOFCHARGE - WEARERINVENTORY.FREEOFCHARGEQTY) > " +
                                "(SELECT coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED),0) " +
                                "from WORKORDERLINE, WORKORDER, STATUS, REASONCODE where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
                                "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                                "AND WORKORDER.STATUS_ID = STATUS.STATUS_ID AND STATUS.CODE <> ? " +
                                "AND STATUS.CODE <> ? " +
                                "AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
                                "AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = WEARERINVENTORY.SIZEDEFINITION_ID " +
                                "AND WORKORDERLINE.FINISHINGMETHOD_ID = WEARERINVENTORY.FINISHINGMETHOD_ID " +
                                "AND WORKORDERLINE.REASONCODE_ID = REASONCODE.REASONCODE_ID AND REASONCODE.GARMENTREASON = 'Y' " + 
                                "AND REASONCODE.INVENTORYTRIGGER = ? AND REASONCODE.INVOICEADJUSTMENT <> ? ) ";
            }
            // Selects rows where more is in circulation than the maximum allows.
            if (onlyTooHigh) {
                sqlStatement +=
                        "    and WEARERINVENTORY.MAXINVENTORY < WEARERINVENTORY.CIRCINVENTORY ";
            }
            // Rows with a maximum of 0 are left out, so unlimited or empty lines never show up as
            // divergent.
            if (onlyDivergentChgPerWeek) {
                sqlStatement +=
                        "    and WEARERINVENTORY.MAXINVENTORY < WEARERINVENTORY.CHANGESPERWEEK and WEARERINVENTORY.MAXINVENTORY > 0 ";
            }
            if (onlyDivergentChgPerWeek1) {
                // The division follows the database's numeric rules. For example, with max 4,
                // (4-1)/2 gives 1.5, which never equals an integer changes value.
                sqlStatement +=
                        "    and (WEARERINVENTORY.MAXINVENTORY-1)/2 <> WEARERINVENTORY.CHANGESPERWEEK and WEARERINVENTORY.MAXINVENTORY > 0 ";
            }

            stmt =
                    con.prepareStatement(sqlStatement);
            Date today =
                    new Date(System.currentTimeMillis());
            int idx =
                    1;

            // The price subquery's date is the first placeholder in the text, so it must be bound
            // before anything else when prices are shown.
            if(showPrice) {
                stmt.setDate(idx++, today);
            }
            // These groups are bound between the price date and the modification language IDs, in
            // the order their placeholders appear in the select list. Changing the select list's
            // embedded SQL means revisiting this sequence.
            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            stmt.setLong(idx++,
                    sizeStarID);

            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            stmt.setLong(idx++,
                    sizeStarID);

            stmt.setLong(idx++,
                    customerID);
            stmt.setDate(idx++,
                    now);
            stmt.setDate(idx++,
                    now);
            // These are one language ID each for the X1, X2 and X3 modification subqueries, in
            // that order.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

            // doBindVariables does not return the next index, so the binding conditions are
            // counted here to move idx past them. Operators 13 and 14 bind nothing and are not
            // counted. If this count ever differs from what doBindVariables binds, every later
            // parameter shifts.
            if (sqlWhere != null) {
                int condNo = 0;
                if (sc != null && sc.getNoConditions() > 0) {
                    // relational operators 13 and 14 bind no variable
                    for (int i = 0; i < sc.getNoConditions(); i++)
                        if (sc.getRelOperator(i) != 14 &&
                                sc.getRelOperator(i) != 13)
                            condNo++;
                }
                doBindVariables(idx,
                        stmt,
                        sc);
                idx += condNo;
            }
            if (onlyActiveInventory) {
                stmt.setDate(idx++,
                        today);
            }
            // This matches the WEARER.CUSTOMER_ID filter. It is always present, after the generic
            // criteria and the optional active date.
            stmt.setLong(idx++,
                    customerID);

            // This must mirror the condition under which the inventory active check was appended.
            if ((onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) && onlyActiveInventory) {
                stmt.setDate(idx++,
                        today);
            }

            // The order is customer and size for the product-conversion subquery, then the
            // fallback maximum date and the comparison date, then the two excluded status codes.
            if (onlyNotCompletedChargeable) {
                stmt.setLong(idx++,
                        customerID);
                stmt.setLong(idx++,
                        sizeStarID);
                stmt.setDate(idx++,
                        ABSDateUtils.getABSMaxDate());
                stmt.setDate(idx++,
                        today);
                stmt.setString(idx++,
                        "40");
                stmt.setString(idx++,
                        "30");
            }

            // The order is the two excluded status codes, then the inventory trigger and the
            // invoice-adjustment value.
            if (onlyNotCompletedFreeExtra) {
                stmt.setString(idx++,
                        "40");
                stmt.setString(idx++,
                        "30");
                stmt.setInt(idx++,
                        5);
                stmt.setInt(idx++,
                        1);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getShortWearerInventoryForCustomer, SQL: "
                        + sqlStatement);
            }
            rs =
                    stmt.executeQuery();
            al =
                    new ArrayList<DTOWearerInventorySmall>();

            long id =
                    -1;
            DTOWearer dtoWearer =
                    null;
            DTOCode dtoSpecialGrade =
                    null;
            DTOCode dtoEmblemTemplate =
                    null;
            DTOWearerEmploymentSmall dtoWearerEmployment =
                    null;
            DTOWearerInventorySmall dtoWearerInventory =
                    null;

            DTOContractPurchaseOrder dtoContractPurchaseOrder = null;
            DTOContractPurchaseOrderLine dtoContractPurchaseOrderLine = null;
            Double actualPrice = null;
            DTOCode dtoDeliveryPoint =
                    null;
            DTOCode[] wearerInventoryModification = new DTOCode[3];
            // The loop ends only through the break. al.add on an ArrayList returns true, so the
            // while condition never stops it. Every row read is added exactly once.
            do {
                boolean noRes =
                        rs.next();
                if (!noRes) {
                    break;
                }
                dtoWearer =
                        new DTOWearer(rs.
                                getLong(1),
                                null,
                                rs.getDate(5),
                                rs.getLong(2),
                                rs.getString(3),
                                rs.getString(28),
                                rs.
                                        getDate(4));
                dtoDeliveryPoint =
                        null;
                // A delivery point is built only for a positive, non-null ID. Because of the outer
                // join, a missing point leaves the DTO null.
                id =
                        rs.getLong(44);
                if (id > 0 && !rs.wasNull()) {
                    dtoDeliveryPoint =
                            new DTOCode(id,
                                    rs.getString(45),
                                    rs.getString(46));
                }
                // Columns 63 to 65 are the employment's locker ID with the locker's delivery point
                // code and description. Unlike the delivery point, a zero ID still produces a DTO
                // here, because only null is checked.
                long lockerID =
                        rs.getLong(63);
                DTOCode lockerDelPoint = null;
                if (!rs.wasNull())
                    lockerDelPoint =
                            new DTOCode(lockerID,
                                    rs.getString(64),
                                    rs.getString(65));

                // This follows the same null-only rule as the locker, for the garment dispenser
                // and its delivery point.
                long garmDispenserID =
                        rs.getLong(66);
                DTOCode garmDispenserDelPoint = null;
                if (!rs.wasNull())
                    garmDispenserDelPoint =
                            new DTOCode(garmDispenserID,
                                    rs.getString(67),
                                    rs.getString(68));

                dtoWearerEmployment =
                        new DTOWearerEmploymentSmall(rs.
                                getLong(10),
                                dtoWearer,
                                new DTONumber(rs.getLong(47),
                                        rs.getLong(48),
                                        rs.getString(49)),
                                rs.
                                        getShort(11),
                                null,
                                dtoDeliveryPoint,
                                new DTONumber(rs.getLong(50),
                                        rs.getLong(51),
                                        rs.getString(52)),
                                new DTOCode(rs.getLong(56),
                                        rs.getString(57),
                                        rs.getString(58)),
                                null,
                                lockerDelPoint,
                                null,
                                garmDispenserDelPoint,
                                0,
                                null,
                                null,
                        'X');

                // A special grade or emblem is built only when its ID is positive and non-null.
                // The values from the previous row are reset first, so they never carry over.
                dtoSpecialGrade =
                        null;
                id =
                        rs.getLong(14);
                if (id > 0 && !rs.wasNull()) {
                    dtoSpecialGrade =
                            new DTOCode(id,
                                    rs.getString(38),
                                    rs.getString(39));
                }
                dtoEmblemTemplate =
                        null;
                id =
                        rs.getLong(19);
                if (id > 0 && !rs.wasNull()) {
                    dtoEmblemTemplate =
                            new DTOCode(id,
                                    rs.getString(40),
                                    rs.getString(41));
                }

                // getDouble returns 0 for SQL null, so wasNull separates "no price" (null) from a
                // real zero price. Without prices the column is a literal null and actualPrice
                // stays null.
                actualPrice = null;
                double price = rs.getDouble(43);
                if(!rs.wasNull())
                    actualPrice = price;

                long wiID = rs.getLong(9);

                // Column 77 is the first modification column. Each of the three modifications
                // takes three columns, ID then code then description, which ends at 85. The
                // contract PO columns follow directly after that.
                int indexWI = 77;
                // A null modification ID leaves its slot null. The array is reused across rows, so
                // every slot is set on every row.
                Long modif1_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif1_id = null;
                String m1code = rs.getString(indexWI++);
                String m1desc  = rs.getString(indexWI++);
                if(modif1_id == null)
                    wearerInventoryModification[0] = null;
                else
                    wearerInventoryModification[0] = new DTOCode(modif1_id, m1code, m1desc);

                Long modif2_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif2_id = null;
                String m2code = rs.getString(indexWI++);
                String m2desc = rs.getString(indexWI++);
                if(modif2_id == null)
                    wearerInventoryModification[1] = null;
                else
                    wearerInventoryModification[1] = new DTOCode(modif2_id, m2code, m2desc);

                Long modif3_id = rs.getLong(indexWI++);
                if (rs.wasNull())
                    modif3_id = null;
                String m3code = rs.getString(indexWI++);
                String m3desc = rs.getString(indexWI++);
                if(modif3_id == null)
                    wearerInventoryModification[2] = null;
                else
                    wearerInventoryModification[2] = new DTOCode(modif3_id, m3code, m3desc);

                // These columns exist only when the module is present. Without it, both contract
                // DTOs keep whatever they held before, which is null for every row because they
                // are never set.
                if (hasContractPo) {
                    dtoContractPurchaseOrder = new DTOContractPurchaseOrder(rs.getLong(indexWI++), rs.getString(indexWI++),
                            rs.getDate(indexWI++), rs.getDouble(indexWI++), rs.getDouble(indexWI++));
                    dtoContractPurchaseOrderLine = new DTOContractPurchaseOrderLine(rs.getLong(indexWI++), rs.getInt(indexWI++));
                }

                dtoWearerInventory =
                        new DTOWearerInventorySmall(wiID,
                                dtoWearerEmployment,
                                rs.getInt(17),
                                rs.getInt(18),
                                new DTOCode(rs.getLong(6),
                                        rs.getString(32),
                                        rs.getString(33)),
                                new DTOCode(rs.getLong(7),
                                        rs.getString(34),
                                        rs.getString(35)),
                                new DTOCode(rs.getLong(8),
                                        rs.getString(36),
                                        rs.getString(37)),
                                wearerInventoryModification[0],
                                wearerInventoryModification[1],
                                wearerInventoryModification[2],
                                rs.getInt(15),
                                rs.getInt(16),
                                rs.getInt(20),
                                dtoSpecialGrade,
                                dtoEmblemTemplate,
                                rs.getDate(21),
                                rs.getDate(22),
                                rs.getString(25),
                                rs.getString(42),
                                rs.getDate(26),
                                rs.getDate(27),
                                rs.getString(29),
                                rs.getInt(30),
                                "Y".equals(rs.getString(31)),
                                actualPrice,
                                dtoContractPurchaseOrder,
                                dtoContractPurchaseOrderLine);

                dtoWearerInventory.setSystemUserID(rs.getLong(12));

                dtoWearerInventory.setTimestamp(rs.getTimestamp(13));

                dtoWearerInventory.setIssuedQuit(rs.getInt(59));

                // PLPC runs from 1 to 4. 1 means product, size and finishing method are all
                // defined, 2 means product and size, 3 means product only, and 4 means none. For
                // example, a value of 2 marks product and size as defined but not the full
                // combination. The product and full-combination flags also require the product's
                // or finishing method's own active flag.
                int pLPCExists = rs.getInt(60);
                dtoWearerInventory.setProductDefined("Y".equals(rs.getString(61)) && pLPCExists <= 3);
                dtoWearerInventory.setProductSizeDefined(pLPCExists <= 2);
                dtoWearerInventory.setProductSizeFmDefined(pLPCExists == 1 && "Y".equals(rs.getString(62)));

                // The invoice category comes from an outer join. It is set only when its ID is not
                // null, and a zero ID still counts.
                id =
                        rs.getLong(69);
                if (!rs.wasNull()) {
                    dtoWearerInventory.setWearerInvoiceCategory(new DTOCode(id,
                            rs.
                                    getString(70),
                            rs.getString(71)));
                }
                // read LOCKER_ID only to test it for null
                rs.getLong(72);
                if (!rs.wasNull()) {
                    dtoWearerInventory.setLockerBank(rs.getString(73));
                    dtoWearerInventory.setLockerLocker(rs.getString(74));
                }
                // getLong gives 0 when the old maximum is null, so "no old maximum" and 0 look the
                // same here.
                dtoWearerInventory.setReplStillToBeCharged(rs.getString(75));
                dtoWearerInventory.setOldMaxInventory(rs.getLong(76));
            } while (al.add(dtoWearerInventory));
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }



	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getMaxInventory(long, java.sql.Date)
	 */
	@Override
	public int getMaxInventory(long customerID, Date invoiceDate)
			throws ServerArchipelException {
		// Column 2 of the shared query is sum(MAXINVENTORY); column 1 is circulating minus
		// returned quantity.
		return getInfoFromInventory(customerID, invoiceDate,2);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getInCircInventory(long, java.sql.Date)
	 */
	@Override
	public int getInCircInventory(long customerID, Date invoiceDate)
			throws ServerArchipelException {
		return getInfoFromInventory(customerID, invoiceDate, 1);
	}

	/**
	 * Sums inventory over all wearers of the customer active on invoiceDate; columnNo picks 1
	 * (circulating minus returned) or 2 (maximum) from the same row. Lines with zero circulating
	 * inventory are left out of both sums.
	 */
	private int getInfoFromInventory(long customerID, Date invoiceDate,int columnNo)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				 "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) " +
				 "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER " +
				 "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
				 "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
				 "and WEARER.CUSTOMER_ID = ? " +
				 "and WINV.DATEACTIVE <= ? " +
				 "and WINV.DATEINACTIVE >= ? " +
				 "and WINV.CIRCINVENTORY != 0 " +
   				 "and (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";											
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			// The same invoice date fills all four remaining placeholders: the inventory must be
			// active on that date and not inside a temporary rent stop covering it.
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);
			rs = stmt.executeQuery();
			// An aggregate without group by always yields one row, so rs.next() is true even when
			// no lines match; the sums are then SQL null and getInt returns 0.
			if (rs.next()) {
				return rs.getInt(columnNo);
			}
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		} catch (Exception e) {
			// Any failure, including an exhausted result set, is passed to the handler; if the
			// handler returns, the caller receives 0.
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getInCircInventoryPerPSFM(long, java.sql.Date)
      */
     @Override
     public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date invoiceDate)
             throws ServerArchipelException {
         return getInfoInventoryPerPSFM(customerID, invoiceDate,1);
     }

     /* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getMaxInventoryPerPSFM(long, java.sql.Date)
      */
     @Override
     public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date invoiceDate)
             throws ServerArchipelException {
         return getInfoInventoryPerPSFM(customerID, invoiceDate, 2);
     }

		/**
		 * Groups the customer's inventory by product, size and finishing method. Unlike
		 * getInfoFromInventory, the active-date filter here is on the wearer, not on the inventory
		 * line.
		 */
		private ArrayList<CustomerProdSizeFM> getInfoInventoryPerPSFM(long customerID, Date invoiceDate, int columnNo)
         throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerProdSizeFM> arrayList = new ArrayList<CustomerProdSizeFM>(); 
		try {
		    String sqlStatement = 
		     "select WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, " +
		     (columnNo == 1 ? "sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) " : "sum(WINV.MAXINVENTORY) ") +
		     "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER " +
		     "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
		     "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
		     "and WEARER.CUSTOMER_ID = ? " +
		     "and WEARER.DATEACTIVE <= ? " +
		     "and WEARER.DATEINACTIVE >= ? " +
  			 "and (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";											
		    // Circulating totals skip lines with nothing in circulation; maximum totals keep
		    // zero-circulation lines only when the exists subquery finds a work order line that
		    // matches them.
		    if (columnNo == 1) {
		        sqlStatement = sqlStatement + " and WINV.CIRCINVENTORY != 0 ";
		    } else {
		        sqlStatement = sqlStatement + " and (WINV.CIRCINVENTORY != 0 or " +  
		               "       (WINV.CIRCINVENTORY = 0 and exists " + 
		               "        (select wol.workorderline_id " + 
		               "            from wearerinventory newWinv, " + 
		               "                 workorderline   wol, " + 
		               "                 wearerinventory oldWinv " + 
		               "           where newWinv.wearerinventory_id = winv.wearerinventory_id " + 
		               "             and wol.product_link_id = newWinv.product_id " + 
		               "             and wol.sizedefinition_link_id = newWinv.sizedefinition_id " + 
		               "             and wol.finishingmethod_id = newWinv.finishingmethod_id " + 
		               "             and wol.oldwearerinventory_id = oldWinv.wearerinventory_id " + 
		               "             and newWinv.weareremployment_id = oldWinv.wearerinventory_id)))"
		                ;
		    }
		    // Each appended fragment starts with a space except this one, so the preceding
		    // fragment must end in a space or closing parenthesis for the SQL to stay valid.
		    sqlStatement = sqlStatement +   "group by WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID ";
				
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order follows the text: customer, wearer active and inactive bounds,
			// then rent-stop start and end.
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
			    // Column 4 holds whichever sum columnNo selected, so the CustomerProdSizeFM
			    // quantity means circulating or maximum depending on the caller.
			    CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(new Customer (customerID),
			            new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), 
			            new FinishingMethod(rs.getLong(3)), rs.getInt(4));
			    arrayList.add(custProdSizeFM);
			}
			return arrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure, a handler that returns leaves the caller with null rather than an empty
			// list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


    /* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvForLeaseWashToInvoice(long, java.sql.Date)
	 */
	@Override
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate) throws ServerArchipelException {
		return getWearerInvForLeaseWashToInvoice(customerID, invoiceDate, false);
	}

   /* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvForLeaseWashToInvoice(long, java.sql.Date, boolean)
	 */
	@Override
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate, boolean hasDeliveredQtyPerInventory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"select WINV.WEARERINVENTORY_ID,\n" +
				"       WINV.WEAREREMPLOYMENT_ID,\n" + 
				"       WINV.PRODUCT_ID,\n" + 
				"       WINV.SIZEDEFINITION_ID,\n" +
				"       WINV.FINISHINGMETHOD_ID,\n" + 
				"       WINV.CHANGESPERWEEK, \n"+
				"\t\t\t\tWINV.LOSSCHARGEMAXINVOICELINE_ID, \n" +
				"       WINV.CIRCINVENTORY, 0,\n" +
				"\t\t\t\tWINV.REPL_STILLTOBECHARGED, \n" +
				"       WEMP.LOCKER_ID,\n" + 
				"       LOCKER.BANK,\n" + 
				"       LOCKER.LOCKER,\n" + 
				"       WEARER.WEARER_ID,\n" + 
				"       WEARER.WEARERNUMBER,\n" + 
				"       WEARER.FULLNAME,\n" + 
				"       WEARER.CUSTOMEREMPLOYEENUMBER,\n" + 
				"       WEARER.DATEACTIVE,\n" + 
				"       WEARER.DATEINACTIVE,\n" + 
				"       WEMP.SEQUENCENUMBER,\n" + 
				"       WINV.SWINGSUITSTATUS,\n" + 
				"       WINV.DATEACTIVE,\n" + 
				"       WINV.DATEINACTIVE,\n" +
				" \t\t\tWINV.OLD_MAXINVENTORY,\n" + 
				"       WINV.RETURNEDQTY,\n" +
				"       WINV.MAXINVENTORY,\n" +
				"       WEMP.DISTRIBUTIONPOINT_ID,\n" + 
				"       DIP.COSTCENTER_ID,\n" + 
				"       CC.CODE,\n" + 
				"       FM.PRICEFACTOR\n" +
			(hasDeliveredQtyPerInventory? ", (select \n" +
					"          sum(DQI.QUANTITY)\n" +
					"          from DELIVEREDQTYPERINVENTORY DQI\n" +
					"         where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID\n" +
					"           and NVL(DQI.INVOICEHEADER_ID, 0) = 0\n" +
					"           and DQI.DELIVERYDATE <= ?) DELIVQTYPERINV " : ", null") +					
				"  from WEARERINVENTORY   WINV,\n" + 
				"       WEARER,\n" + 
				"       DISTRIBUTIONPOINT DIP,\n" + 
				"       COSTCENTER        CC,\n" + 
				"       WEAREREMPLOYMENT  WEMP\n" + 
				"  left outer join LOCKER\n" + 
				"    on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, FINISHINGMETHOD FM\n" + 
				" where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
				"   and WEMP.WEARER_ID = WEARER.WEARER_ID\n" + 
				"   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" + 
				"   and DIP.COSTCENTER_ID = CC.COSTCENTER_ID\n" + 
				"   and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" +
				"   and WEARER.CUSTOMER_ID = CC.CUSTOMER_ID\n" + 
				"   and NVL(LOCKER.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
				"   and WEARER.CUSTOMER_ID = ?\n" + 
				"   and WEARER.DATEACTIVE <= ?\n" + 
				"   and WEARER.DATEINACTIVE >= ?\n" + 
				"   and WINV.DATEACTIVE <= ?\n" + 
				"   and WINV.DATEINACTIVE >= ?\n" + 
				" order by WINV.WEAREREMPLOYMENT_ID\n" + 
				"   for update of WINV.WEARERINVENTORY_ID";
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The delivered-quantity subquery sits in the select list, before the where clause, so
			// its date placeholder comes first when present; without it the customer id is
			// parameter 1.
			if (hasDeliveredQtyPerInventory) {
				stmt.setDate(index++, invoiceDate);
			}
			// The next four dates bound both the wearer's and the inventory line's active range by
			// the same invoice date.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			rs = stmt.executeQuery();
			// The flag must match the query shape: getWInvFromRS reads the delivered-quantity
			// column either as the subquery sum or as the literal null.
			return getWInvFromRS(rs, invoiceDate, false, hasDeliveredQtyPerInventory, false, false);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean)
	 */
	 @Override
	public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean countItemsInCirculation) throws ServerArchipelException {
		// Overloads without a driving date pass null for it; the overloads here default
		// alsoTemporaryRentStop and zeroInCirculation to false.
		Date drivingDate = null;
		return getWearerInvToInvoice(customerID, invoiceDate, false, drivingDate, countItemsInCirculation);
	 } 
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.util.List, boolean)
	 */
	@Override
	public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, List<CustomerActivities> customerActivities, boolean countItemsInCirculation) throws ServerArchipelException {
		Date drivingDate = null;
		return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, 
   		       customerActivities, false, countItemsInCirculation);
	}

	/* (non-Javadoc)
      * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean)
      */
	 @Override
     public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean countItemsInCirculation) throws ServerArchipelException {
         return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, countItemsInCirculation);
     }	

     /*
      * (non-Javadoc)
      * 
      * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean, boolean)
      */
     @Override
     public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
     		Date drivingDate, boolean alsoTemporaryRentStop, boolean countItemsInCirculation) throws ServerArchipelException {
         return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, drivingDate, alsoTemporaryRentStop, 
         		(List<CustomerActivities>) null, false, countItemsInCirculation);
     }

	
     /*
 	 * (non-Javadoc)
	 * 
 	 * @see obvatia.dal.garment.IPDWearerInventory#getWearerInvToInvoice(long, java.sql.Date, boolean, java.sql.Date, boolean, java.util.List, boolean, boolean)
 	 */
	 @Override
	 public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
			 Date drivingDate, boolean alsoTemporaryRentStop, 
			 List<CustomerActivities> customerActivities, boolean zeroInCirculation, boolean countItemsInCirculation) throws ServerArchipelException {
		 // Every overload ends here, passing null and true for the two extra trailing arguments.
		 return getWearerInvToInvoice(customerID, invoiceDate, onlyForInactvePLPC, 
				 drivingDate, alsoTemporaryRentStop, customerActivities, zeroInCirculation, countItemsInCirculation, null, true);
	 }

   
    @Override
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, 
			boolean alsoTemporaryRentStop, List<CustomerActivities> customerActivities, final boolean zeroInCirculation, 
			final boolean countItemsInCirculation, final InvoiceLineProduct ilp, final boolean needForRent) throws ServerArchipelException {
		    
    	// Activity filtering applies only to a non-empty list. A null or empty list means every
    	// activity is included and no extra tables are joined.
    	boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty ();
    	List<WearerInventory> wearerInvList = null;
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Default: use the stored counter, which has no placeholder. Both subquery variants
            // below add one placeholder for the in-circulation status, and that value is bound
            // first.
            String sqlForCircInv = " WINV.CIRCINVENTORY,\n";
			if (countItemsInCirculation) {				
				// Counts rented unique items at a stay of type 1 with one of the listed stay
				// numbers, plus non-unique items. Items charged for loss and free items are left
				// out.
				sqlForCircInv = " (select count(U1.UNIQUEITEM_ID) " +
						"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
						"   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and u2.status_id = ?\n" +
						"     and u2.customerowned = 'N'\n" +
						"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
						"     and u1.chargedforloss = 'N'\n" +
						"     and u2.stay_id = s.stay_id\n" +
						"     and s.staytype = 1\n" +
						"     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
						"     and u1.freeextragarment = 'N' \n" +
						" and\n         U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) +\n" +
						" (select count(A.NONUNIQUEITEM_ID) " +
						"    FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" and\n         A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV,\n";
    		}else if(!needForRent){
    			// Same count as above but with no stay type or stay number restriction. It is used
    			// when the list is not needed for rent.
    			sqlForCircInv = " (select count(U1.UNIQUEITEM_ID) " +
						"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
						"   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and u2.status_id = ?\n" +
						"     and u2.customerowned = 'N'\n" +
						"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
						"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
						"     and u1.chargedforloss = 'N'\n" +
						"     and u2.stay_id = s.stay_id\n" +
						"     and u1.freeextragarment = 'N' \n" +
						" and\n         U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) +\n" +
						" (select count(A.NONUNIQUEITEM_ID) " +
						"    FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" and\n         A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV,\n";
    		}

            // Ids are concatenated into the SQL text here, so this subselect adds no placeholder.
            String sqlSubSelectLossQty = " (select count(1) \n" +
    			"            from UNIQUEITEM U, UNIQUEITEMNONPOOL UN \n" +
    			"           where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" +
    			"             and UN.CHARGEDFORLOSS = 'Y' \n" +
    			"             and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID " +
    			"and U.STAY_ID = " + getStayAtCustomerID () + 
    			"             and U.STATUS_ID = " + getStatusInCircID () + ") + \n" +
    			
    			"         (select count(1) \n" +
    			"            from NONUNIQUEITEM NU \n" +
    			"           where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" +
    			"             and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, ";
    			
            String sqlStatement = "select \n" +
				" WINV.WEARERINVENTORY_ID,\n" + // 1
				" WINV.WEAREREMPLOYMENT_ID,\n" + 
				" WINV.PRODUCT_ID,\n" + 
				" WINV.SIZEDEFINITION_ID,\n" + // 4
				" WINV.FINISHINGMETHOD_ID,\n" +
				" WINV.CHANGESPERWEEK, WINV.LOSSCHARGEMAXINVOICELINE_ID, " + sqlForCircInv + sqlSubSelectLossQty +
				"	WINV.REPL_STILLTOBECHARGED, \n" +
				" WEMP.LOCKER_ID,\n" +
				" LOCKER.BANK,\n" +
				" LOCKER.LOCKER,\n" +
				" WEARER.WEARER_ID,\n" +
				" WEARER.WEARERNUMBER,\n" +
				" WEARER.FULLNAME,\n" +
				" WEARER.CUSTOMEREMPLOYEENUMBER,\n" +
				" WEARER.DATEACTIVE,\n" +
				" WEARER.DATEINACTIVE,\n" +
				" WEMP.SEQUENCENUMBER,\n" +
				" WINV.SWINGSUITSTATUS,\n" +
				" WINV.DATEACTIVE,\n" +
				" WINV.DATEINACTIVE,\n" +
				" WINV.OLD_MAXINVENTORY,\n" +
				" WINV.RETURNEDQTY,\n" +
				" WINV.MAXINVENTORY,\n" +
				" WINV.QTYTOBERETURNEDREPLACEMENT,\n" +
				" WEMP.DISTRIBUTIONPOINT_ID,\n" +
				" DIP.COSTCENTER_ID,\n" +
				" CC.CODE,\n" +
				" FM.PRICEFACTOR\n" +
				(drivingDate != null
					? ", (select \n   sum(DQI.QUANTITY)\n" + 
					  "    from DELIVEREDQTYPERINVENTORY DQI\n" + 
					  "   where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID\n" +  
					  "     and NVL(DQI.INVOICEHEADER_ID, 0) = 0\n" + 
					  "     and DQI.DELIVERYDATE <= ?) DELIVQTYPERINV "
					: ", null") +
				", (select count(U1.UNIQUEITEM_ID)\n" + 
				"    from UNIQUEITEMNONPOOL U1, UNIQUEITEM U2\n" +
				"   where U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID\n" +   
				"     and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\n" + 
				"     and U1.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
				"     and U2.STATUS_ID = " + getStatusInCircID () + "\n" +  
                "     and U2.CUSTOMEROWNED = 'Y'\n" +                 
	            "     and U2.POOLITEM = 2\n" + 
			    "     and U2.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID),\n" +	
			" WINV.TEMPORARYRENTSTOPSTARTDATE,\n" +
			" WINV.TEMPORARYRENTSTOPENDDATE,\n" +
			" WINV.CONTRACTPURCHASEORDER_ID,\n" + 
			" WINV.CONTRACTPURCHASEORDERLINE_ID,\n" +
			" WINV.OLD_MAXINVENTORY,\n" +
			" WINV.OLD_CHANGESPERWEEK,\n" +
			" WINV.EMBLEMTEMPLATE_ID,\n" +
			" ET.EMBROIDERY\n" +
            "  from WEARERINVENTORY WINV\n" +
            "  left outer join EMBLEMTEMPLATE ET\n" +
            "    on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID, WEARER,\n" + 
            " WEAREREMPLOYMENT WEMP\n" +
            "  left outer join LOCKER\n" +
            "    on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, DISTRIBUTIONPOINT DIP, COSTCENTER CC,\n" +
            " FINISHINGMETHOD FM";
            		
            // P and PG are joined only for activity invoicing. Their join conditions are added
            // after the date filters.
            sqlStatement += (
        		isInvoicedPerActivity
        			? ", PRODUCT P, PRODUCTGROUP PG "
        			: " ");

            // The WHERE clause ends with "and". Every later piece either adds its own trailing
            // "and" or is the circulation filter, which is always appended and closes the chain.
            sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" +
    			"   and WEMP.WEARER_ID = WEARER.WEARER_ID\n" +
    			"   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
    			"   and DIP.COSTCENTER_ID = CC.COSTCENTER_ID\n" +
    			"   and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" +
    			"   and WEARER.CUSTOMER_ID = CC.CUSTOMER_ID\n" +
    			"   and NVL(LOCKER.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
    			"   and NVL(ET.CUSTOMER_ID, CC.CUSTOMER_ID) = CC.CUSTOMER_ID\n" +
    			"   and WEARER.CUSTOMER_ID = ? and ";
            
            // With no invoice date, no date conditions are added and no date parameters are bound.
            if (invoiceDate != null) {
          		// Selects only inventory whose product has no active customer product list entry
          		// on the invoice date. The date filters on wearer and inventory are skipped in
          		// this case.
          		if (onlyForInactvePLPC)
    	    		sqlStatement += getSqlForNotExistingPLPC() + " and ";
          		else {
    	    		sqlStatement += "WEARER.DATEACTIVE <= ?\n" +
    	    			"   and WEARER.DATEINACTIVE >= ?\n" +
    	    			"   and WINV.DATEACTIVE <= ?\n" +
    	    			"   and WINV.DATEINACTIVE >= ? and";
    
                	// Leaves out inventory whose temporary rent stop covers the invoice date. NVL
                	// maps a null start date to the year-0001 literal, so a row with no stop start
                	// passes the filter.
                	if (!alsoTemporaryRentStop)
                		sqlStatement += " (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or\n" + 
                			"       WINV.TEMPORARYRENTSTOPENDDATE < ? or\n" + 
                			"       NVL(WINV.TEMPORARYRENTSTOPSTARTDATE,\n" +
                			"            TO_DATE('01/01/0001', 'dd/mm/yyyy')) =\n" + 
                			"       TO_DATE('01/01/0001', 'dd/mm/yyyy')) and";
            	}
          	}

            //Invoice for activity
	        sqlStatement += (
	    		isInvoicedPerActivity
	    			?	"WINV.PRODUCT_ID = P.PRODUCT_ID\n" +
	    				"   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
	    				"   and PG.ACTIVITY_ID in " +
	    					addMarksInSQLStatement (customerActivities.size ())
	    					+ " and "
	    			: " ");
				
	        // Outside AUS, inventory needs items in circulation. With zeroInCirculation, any
	        // non-zero MAXINVENTORY is also enough.
	        if (!CustomerCode.AUS.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {	        		
	        	sqlStatement += " (WINV.CIRCINVENTORY > 0 "
	        			+ (zeroInCirculation ? " OR WINV.MAXINVENTORY != 0) " : ") ");		        	
        	}else{
	        	// garments in circulation, or none in circulation but a MAXINVENTORY with an open work order for it
    			sqlStatement += "(WINV.CIRCINVENTORY > 0 or\n" +
		    			"       (WINV.CIRCINVENTORY = 0 and WINV.MAXINVENTORY != 0 and exists\n" +
		    			"        (select WOL.WORKORDERLINE_ID\n" + 
		    			"            from WORKORDERLINE WOL, WORKORDER WO, REASONCODE RC\n" + 
		    			"           where WOL.PRODUCT_LINK_ID = WINV.PRODUCT_ID\n" + 
		    			"             and WOL.SIZEDEFINITION_LINK_ID = WINV.SIZEDEFINITION_ID\n" + 
		    			"             and WOL.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\n" + 
		    			"             and WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
		    			"             and WO.CUSTOMER_LINK_ID = WEARER.CUSTOMER_ID\n" + 
		    			"             and WO.STATUS_ID in (?, ?, ?)\n" + 
		    			"             and WO.WEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
		    			"             and WO.REASONCODE_ID = RC.REASONCODE_ID\n" + 
		    			"             and RC.INVENTORYTRIGGER = ?)))\n";
    		}
    			
	        // Restricts to one invoice line's product and finishing method. The line's size and
	        // the star size both match. All ids are inlined, so no placeholders are added.
	        if (ilp != null &&
	        	ilp.getProduct () != null &&
	        	ilp.getSizeDefinition () != null &&
	        	ilp.getFinishingMethod () != null)
            	sqlStatement += " and WINV.PRODUCT_ID = " + ilp.getProduct ().getID () + "\n" +
    	    		"   and (WINV.SIZEDEFINITION_ID = " + ilp.getSizeDefinition ().getID () + 
    	    		" or WINV.SIZEDEFINITION_ID = " + pdSizeDefinition.getSizeStarID () + ")\n" +
    	    		"   and WINV.FINISHINGMETHOD_ID = " + ilp.getFinishingMethod ().getID () + "\n";
	        // Appends the product list check, which adds three placeholders: special size id, then
	        // the invoice date twice.
	        if (!needForRent)
            	sqlStatement += "  and " + getSqlForNotExistingPLPC();           		

            // Rows are locked until the transaction on this connection ends. Ordering by
            // employment keeps one employment's rows together in the result.
            sqlStatement += " order by WINV.WEAREREMPLOYMENT_ID\n" +
                "   for update of WINV.WEARERINVENTORY_ID";
            stmt = con.prepareStatement (sqlStatement);      
            int i = 1;

	    	// This condition mirrors the two subquery branches above. It must change together with
	    	// them, or every later index shifts.
	    	if (countItemsInCirculation || !needForRent)
	    		stmt.setLong (i ++, getStatusInCircID ());
            
	    	if (drivingDate != null)
	    		stmt.setDate (i ++, drivingDate);
	    	// Binds the WEARER.CUSTOMER_ID placeholder, which is always present.
	    	stmt.setLong (i ++, customerID);
        	
     		if (invoiceDate != null) {
               	// Binds the three placeholders of the product list check, in its order: size id,
               	// dateactive, dateinactive.
               	if (onlyForInactvePLPC) {
               		stmt.setLong (i ++, pdProductListPerCustomer.getSpecialSizeID ());
            		stmt.setDate (i ++, invoiceDate);
            		stmt.setDate (i ++, invoiceDate);
               	}else {
    	            // Binds wearer DATEACTIVE, wearer DATEINACTIVE, inventory DATEACTIVE and
    	            // inventory DATEINACTIVE, in that order.
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
    	            stmt.setDate (i ++, invoiceDate);
                	// Binds the rent stop start and end comparisons.
                	if (!alsoTemporaryRentStop) {
                		stmt.setDate (i ++, invoiceDate);
                		stmt.setDate (i ++, invoiceDate);
                	}
               	}
     		}

            // Activities
    		if (isInvoicedPerActivity) {
  				// Iteration order must match the placeholder count built from
  				// customerActivities.size().
  				Iterator<CustomerActivities> cua = customerActivities.iterator ();
     				while (cua.hasNext ()) 
	   				stmt.setLong (
	   						i ++, 
	   						cua.next ().getActivity ().getID ());
     		}
        	
 	        // Binds the three work order statuses and the reason code INVENTORYTRIGGER value, used
 	        // only by the AUS branch.
 	        if (CustomerCode.AUS.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
 	        	stmt.setLong (i ++, getStatusWONew ());
 	        	stmt.setLong (i ++, getStatusWOWaitingForApproval ());
 	        	stmt.setLong (i ++, getStatusWOPicked ());
 	        	stmt.setInt (i ++, 6);
 	        }        	
 	        
        	// Binds the product list check appended last. Its placeholders come after all the
        	// others in the text.
        	if (!needForRent)
        		stmt.setLong (i ++, pdProductListPerCustomer.getSpecialSizeID ());
        	if (!needForRent) {
        		stmt.setDate (i ++, invoiceDate);
        		stmt.setDate (i ++, invoiceDate);
        	}
        	
            rs = stmt.executeQuery ();
 	        // The flags passed here are positional, so check the order of getWInvFromRS's
 	        // parameters before changing them.
 	        wearerInvList = getWInvFromRS (rs, invoiceDate, false, true, true, true, true, false);
        } catch (SQLException e) {
            // If handle returns without throwing, null is returned instead of a list.
            ExceptionHandlerServer.handle (e);
        } finally {
			// The statement and result set are closed here. The connection is shared through
			// Transaction and stays open.
			DbUtils.close (rs, stmt);
        }
        return wearerInvList;
    }
    
    /**
     * Has three placeholders. Callers bind the special size id, then the date twice, for the
     * active and inactive bounds.
     */
    private String getSqlForNotExistingPLPC() {
    	return
    		" not exists (select plpc.productlistpercustomer_id from productlistpercustomer plpc " + 
    			" where plpc.customer_id = wearer.customer_id and  plpc.product_id = winv.product_id and " + 
    			" plpc.finishingmethod_id = winv.finishingmethod_id and" + 
    			" (plpc.sizedefinition_id = winv.sizedefinition_id or " + 
    			" plpc.sizedefinition_id = ?) and " + 
    			" plpc.dateactive <= ? and plpc.dateinactive >= ?) ";
    }
    
    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss)
    	throws ServerArchipelException { 
    	// Defaults: no extra circulation condition, no activity filter, and the final flag set to
    	// true.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, false, null, true);
    }

    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss, 
			boolean extraConditionCircInv)
    	throws ServerArchipelException { 
    	// Same as the three-argument form, except extraConditionCircInv is passed on.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, extraConditionCircInv, null, true);
    }

    @Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice (long customerID, Date dateInvoice, int weeksNoWarnLoss,
    		ArrayList customerActivities) throws ServerArchipelException {
    	// Activity-filtered variant. extraConditionCircInv is false and the final flag is true.
    	return getOldWearerInvOrWithReplacedItemsToInvoice (customerID, dateInvoice, weeksNoWarnLoss, false, customerActivities, true);
    }


	@Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date invoiceDate, int weeksNoWarnLoss
			, boolean extraConditionCircInv, ArrayList customerActivities, boolean updateBasedOnStay) throws ServerArchipelException {

		Connection con = Transaction.getConnection();			
		PreparedStatement stmt = null;					
		ResultSet rs = null;

		// A null or empty activity list means the results are not limited to activities.
		boolean isInvoicedPerActivity = (customerActivities!=null && customerActivities.size()>0);

		// If the setting cannot be read, the error is only logged and the value stays 0, so the
		// optional calc columns are left out.
		int chargeLossForDecreaseMax = 0;
		try {
			chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}

		try {

			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);

			Flag autoDecreaseMaxInventoryFlag = appServerCache.getAutoFlag(7);

			String sqlStatementWIColumns = 
					"select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID,  WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, " +
							"WINV.LOSSCHARGEMAXINVOICELINE_ID, "; 

			String sqlStatementWIColumns2 =  
					"WINV.REPL_STILLTOBECHARGED, WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, " +
							" WEARER.DATEACTIVE wearerdtactive, WEARER.DATEINACTIVE wearerdtinactive, WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE winvdtactive, " +
							"WINV.DATEINACTIVE winvdtinactive, WINV.OLD_MAXINVENTORY, ";

			String sqlStatementWISecondColumns2 =  
					" REPL_STILLTOBECHARGED, LOCKER_ID, BANK, LOCKER, WEARER_ID, WEARERNUMBER, FULLNAME, CUSTOMEREMPLOYEENUMBER, " +
							" wearerdtactive,  wearerdtinactive, SEQUENCENUMBER, SWINGSUITSTATUS, winvdtactive, " +
							"winvdtinactive, OLD_MAXINVENTORY, ";

			String sqlStatementWITableAndWhere = "from WEARERINVENTORY WINV ";
			
			// PRODUCT and PRODUCTGROUP are joined only when invoicing per activity, because only
			// the activity filter below uses them.
			sqlStatementWITableAndWhere += (isInvoicedPerActivity) ? " , PRODUCT P, PRODUCTGROUP PG " : " ";  
			sqlStatementWITableAndWhere += ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM ";
			sqlStatementWITableAndWhere += ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID " +
											"where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID " +
											"and  WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
											"and DIP.COSTCENTER_ID = CC.COSTCENTER_ID and WEARER.CUSTOMER_ID = ?  ";
			// One placeholder is added per customer activity. They are bound in iterator order
			// just after the customer id.
			sqlStatementWITableAndWhere += (isInvoicedPerActivity) ?  " "
					+ " and WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n"
					+ " PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ";

			String sqlSubSelectCOGItems = " , 0 calc6 "; 
			
			String sqlSubSelectLossQty = " (select count(1) \n" + 
					"            from UNIQUEITEM U, UNIQUEITEMNONPOOL UN \n" + 
					"           where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" + 
					"             and UN.CHARGEDFORLOSS = 'Y' \n" + 
					"             and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID " + (updateBasedOnStay ? "and U.STAY_ID = " + getStayAtCustomerID() : "")+
					"             and U.STATUS_ID = " + getStatusInCircID() + ") + \n" + 
					"         (select count(1) \n" + 
					"            from NONUNIQUEITEM NU \n" + 
					"           where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" + 
					"             and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, ";
			
			
			String sqlCircInvExceptCog = 
				"( select count(u1.uniqueitem_id) " + (updateBasedOnStay?
					
					 "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
					+"   where u1.uniqueitem_id = u2.uniqueitem_id\n"
					+"     and u2.status_id = ?\n"
					+"     and u2.customerowned = 'N'\n"
					+"     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
					+"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
					+"     and u1.chargedforloss = 'N'\n"
					+"     and u2.stay_id = s.stay_id\n"
					+"     and s.staytype = 1\n"
					+"     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"  
					+"     and u1.freeextragarment = 'N' \n"
				
				: "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
						+"   where u1.uniqueitem_id = u2.uniqueitem_id\n"
						+"     and u2.status_id = ?\n"
						+"     and u2.customerowned = 'N'\n"
						+"     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
						+"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
						+"     and u1.chargedforloss = 'N'\n"
						+"     and u2.stay_id = s.stay_id\n"
						+"     and u1.freeextragarment = 'N' \n")
						+" and u1.wearerinventory_id = winv.wearerinventory_id and u1.weareremployment_id = wemp.weareremployment_id ) + " +
						"( SELECT COUNT(A.NONUNIQUEITEM_ID)  " +
						"  FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv, " +
						(chargeLossForDecreaseMax == 1 ? " 0 calc1," : " ");
			
			String sqlStatement = sqlStatementWIColumns + sqlCircInvExceptCog  +
				
					sqlStatementWIColumns2 + sqlSubSelectLossQty +

					" 0 calc2 /*WINV.RETURNEDQTY*/, WINV.MAXINVENTORY, WINV.QTYTOBERETURNEDREPLACEMENT, " +
					" WINV.DATEACTIVE winvdtactive2, WINV.DATEACTIVE winvdtactive3, "+

					(chargeLossForDecreaseMax == 1 ?
							" null calc3, null calc4, " : "") +
					"WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null calc5" +
					
					sqlSubSelectCOGItems +

					(extraConditionCircInv ? ", WINV.CIRCINVENTORY , WINV.RETURNEDQTY " : "") +
					sqlStatementWITableAndWhere +
					(extraConditionCircInv ? " and WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 " : "");

			

			String withSqlStatement = "WITH vw1_wearerInvEmp as ( " +sqlStatement + ")  ";
				
			////  vw2_unique
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				
				withSqlStatement += ", \r\n vw2_unique as ( select UINP.WEARERINVENTORY_ID,UINP.WEAREREMPLOYMENT_ID,UI.UNIQUEITEM_ID,UIF.FLAG_ID,UIF.STARTDATE " + 
						"FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, vw1_wearerInvEmp vw1, " +
								(updateBasedOnStay ? "STAY S, " : " ") +
								" uniqueitemfixedinfo uifi " +
						"WHERE  UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
						"AND UINP.WEARERINVENTORY_ID = vw1.WEARERINVENTORY_ID and UINP.WEAREREMPLOYMENT_ID = vw1.WEAREREMPLOYMENT_ID " +
						(updateBasedOnStay ? " AND UI.STAY_ID = S.STAY_ID AND S.STAYTYPE = 1\nAND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" : " ") + 
						"AND UI.STATUS_ID = ? " +
						"AND  UI.customerowned = 'N' AND  UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
						"AND UIF.FLAG_ID in ( ?, ? , ?) AND  UIF.STARTDATE <= ? AND UINP.CHARGEDFORLOSS = 'N' " + 
						"and uifi.uniqueitem_id = uif.uniqueitem_id\n"
						+ " and nvl (uifi.losschargeinvoiceline_id, 0) = 0  ), ";

				///// vw3_nonunique
				withSqlStatement += " \r\n  vw3_nonunique as ( select A.WEARERINVENTORY_ID, A.NONUNIQUEITEM_ID,A.FLAG_ID, A.FLAGSTARTDATE  " + 
						"FROM NONUNIQUEITEM A, vw1_wearerInvEmp vw1  " + 
						"WHERE A.WEARERINVENTORY_ID = vw1.WEARERINVENTORY_ID AND A.FLAG_ID in ( ?, ? , ?) AND  A.FLAGSTARTDATE <= ? AND A.CHARGEDFORLOSS = 'N'  )  ";
			}
			
			
			// The outer select reads vw1 by column alias, so every alias in
			// sqlStatementWISecondColumns2 must match the names produced in sqlStatement.
			withSqlStatement += "\r\n " + sqlStatementWIColumns.replace("WINV.", "")+ "CIRINV, LOSSCOUNT, " + (chargeLossForDecreaseMax == 1 ? "calc1," : " ") +   sqlStatementWISecondColumns2 +

					" calc2,  MAXINVENTORY, QTYTOBERETURNEDREPLACEMENT, winvdtactive2, winvdtactive3, "+

					(chargeLossForDecreaseMax == 1 ?
							"  calc3,  calc4, " : "") +
					"DISTRIBUTIONPOINT_ID, COSTCENTER_ID," +
					"CODE, PRICEFACTOR,  calc5" + sqlSubSelectCOGItems + " from vw1_wearerInvEmp where (wearerdtinactive <= ? or winvdtinactive <= ?) ";		

			/////////////  secondary
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				
				String fromViewUI = "  from vw2_unique vw2 \r\n" + 
						" where vw2.WEARERINVENTORY_ID = secondary.WEARERINVENTORY_ID \r\n" + 
						" and vw2.WEAREREMPLOYMENT_ID = secondary.WEAREREMPLOYMENT_ID \r\n" + 
						" and  vw2.FLAG_ID in (?,?) ";
				String fromViewNUI = " from vw3_nonunique vw3 \r\n" + 
						" where vw3.WEARERINVENTORY_ID = secondary.WEARERINVENTORY_ID \r\n" +
						" and  vw3.FLAG_ID in (?, ?) ";
				
				// Both branches of the UNION ALL must give the same number of columns in the same
				// order. The optional calc1, calc3 and calc4 columns are therefore added under the
				// same condition in both. In this branch MAXINVENTORY is returned as -1.
				withSqlStatement += " union all " + 
						sqlStatementWIColumns.replace("WINV.", "")
						+ "(SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI + ") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+
						"), LOSSCOUNT, " + (chargeLossForDecreaseMax == 1 ? "(SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI +
								") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+ "), " : "") +  sqlStatementWISecondColumns2 +

						" 0 calc2 /*WINV.RETURNEDQTY*/, " +
						"-1 MAXINventory, QTYTOBERETURNEDREPLACEMENT, " 

						+ "(SELECT MIN(vw2.STARTDATE) " +  fromViewUI + "), " + 
						"(SELECT MIN(vw3.FLAGSTARTDATE) " + fromViewNUI+ "), " +

						(chargeLossForDecreaseMax == 1 ?
								"(SELECT MIN(vw2.STARTDATE) " +  fromViewUI + ")," + 
										" (SELECT MIN(vw3.FLAGSTARTDATE) " + fromViewNUI+ "), " 
										: "") +
						" DISTRIBUTIONPOINT_ID, COSTCENTER_ID, CODE, PRICEFACTOR, null, 0 ";

				// These conditions use > on the invoice date, where the first select uses <=. A
				// vw1 row is therefore picked by the first branch only if the wearer or the
				// inventory line is inactive by the invoice date, and by this branch only if both
				// are still active and have flagged items.
				withSqlStatement +=  " from vw1_wearerInvEmp SECONDARY  where SECONDARY.wearerdtinactive > ? and SECONDARY.WINVDTINACTIVE > ? and " +
						(extraConditionCircInv ? "secondary.CIRCINVENTORY - secondary.RETURNEDQTY > 0 and " : "") +
					"((SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI + ") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+ ") > 0 ) ";
			}
			
			// Sorts by the second selected column, WEAREREMPLOYMENT_ID.
			withSqlStatement +=  " order by 2 ";
			
			stmt = con.prepareStatement(withSqlStatement);							 								  					  				  

			// parameters are bound in the order their placeholders appear in withSqlStatement
			int index = 1; 
			    
			stmt.setLong(index++, getStatusInCircID()); //u2.status_id = ?
			stmt.setLong(index++, customerID);  
			if (isInvoicedPerActivity) {
				Iterator<CustomerActivities> cua = customerActivities.iterator();
				while (cua.hasNext()) {
					stmt.setLong(index++, cua.next().getActivity().getID());
				}
			}
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				stmt.setLong(index++, getStatusInCircID()); 	
				stmt.setLong(index++, autoReplacementFlag.getID());
				// In each IN list of three, -1 sits in the middle slot.
				stmt.setLong(index++, -1);
				stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				stmt.setDate(index++, invoiceDate); //UIF.STARTDATE <= ?
			
				
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);
				stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				stmt.setDate(index++, invoiceDate); //A.FLAGSTARTDATE <= ?
			}
			
			stmt.setDate(index++, invoiceDate); //wearerdtinactive <= ?
			stmt.setDate(index++, invoiceDate); //winvdtinactive <= ?
			
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {

				// These pairs fill the two subselects that make up the secondary cirInv
				// expression, first the one over vw2 and then the one over vw3. Only the
				// auto-replacement id is passed; -1 fills the second slot of each IN list.
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++,-1);

				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);

				// When calc1 is selected, the secondary row repeats the two counts with the
				// decrease-max flag in place of the auto-replacement flag.
				if (chargeLossForDecreaseMax == 1) {
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
					
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				}
				
				// These pairs fill the MIN(STARTDATE) and MIN(FLAGSTARTDATE) columns that take the
				// place of winvdtactive2 and winvdtactive3 in the secondary row.
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);

				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);
				

				if (chargeLossForDecreaseMax == 1) {
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
					
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				}
				
				stmt.setDate(index++, invoiceDate); //SECONDARY.wearerdtinactive > ?
				stmt.setDate(index++, invoiceDate); //SECONDARY.WINVDTINACTIVE > ?
				
				// These pairs fill the final count test in the secondary where clause. That test
				// uses the decrease-max flag only when the setting is 1.
				stmt.setLong(index++, autoReplacementFlag.getID());
				
				if (chargeLossForDecreaseMax == 1) stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				else stmt.setLong(index++, -1);
							
				stmt.setLong(index++, autoReplacementFlag.getID());
				
				if (chargeLossForDecreaseMax == 1) stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				else stmt.setLong(index++, -1);
			}
			
			rs = stmt.executeQuery();					

			// The last flag tells the row reader whether the optional calc1, calc3 and calc4
			// columns are present, so it must follow the same chargeLossForDecreaseMax == 1 test
			// used when the SQL was built.
			return getWInvFromRS(rs, invoiceDate, true, false, true, false, false, chargeLossForDecreaseMax == 1) ;			

		} catch (SQLException e) {
			// Any SQL failure is handed to the handler, and the method then returns null rather
			// than a list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// The result set and statement are closed. The connection comes from Transaction and
			// is left open.
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Calls the full reader with its last two flags set to false, so the calc columns for charging
	 * loss on a decrease are not expected.
	 */
	private List<WearerInventory> getWInvFromRS(ResultSet rs, Date invoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop) throws SQLException, ServerArchipelException {
		return getWInvFromRS(rs, invoiceDate, selectAlsoReplacedItems, selectDeliveredQtyPerInventory, selectCOGUniqueItems, selectTempRentStop, false ,false);
	}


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

	
	@Override
    public void updateWearerInventoryForReturnToStockNonUnique(long wearerInventoryID, int freeItems, int quantity, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Flag flagReplacement = null;
        Flag flagDecreaseWInventory = null;
        // Flag lookups only log on failure, so the method continues with a null flag rather than
        // aborting the return.
        if (replaced > 0 && !incrementReturn) // replacement when return to stock.
        {
        	try
        	{
        		flagReplacement = appServerCache.getAutoFlag(4);
        	}
        	catch ( Exception e)
        	{ ExceptionHandlerServer.handleWithLogOnly(e, "");}
        }
        try
        {
        	flagDecreaseWInventory = appServerCache.getAutoFlag(7);
        }
        catch ( Exception e)
    	{ 
        	ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
        
        final int weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue("WEEKSWARNLOSSCHARGE");
    	final int ssLossChargeInventoryType = systemSettingsAndModulesMgr.getIntSettingValue("LOSSCHARGEINVENTORYTYPE");
        
        try
        {
            String sqlStatement = null;
            long idCust = 0;
            long idProd = 0;
            long idSize = 0;
            long idFinMeth = 0;
            Date wiDate = null;
            Date  wDate = null;
            sqlStatement = "select W.CUSTOMER_ID,\r\n" + //
            		"       WI.PRODUCT_ID,\r\n" + //
            		"       WI.SIZEDEFINITION_ID,\r\n" + //
            		"       WI.FINISHINGMETHOD_ID,\r\n" + //
            		"       WI.DATEINACTIVE,\r\n" + //
            		"       W.DATEINACTIVE\r\n" + //
            		"  from WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE\r\n" + //
            		" where WI.WEARERINVENTORY_ID = ?\r\n" + //
            		"   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + //
            		"   and WE.WEARER_ID = W.WEARER_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            // The customer, product, size and finishing method from this row select the product
            // list entry checked later; a missing wearer inventory aborts with No_data_found.
            if (rs.next())
            {
            	idCust = rs.getLong(1);
            	idProd = rs.getLong(2);
            	idSize = rs.getLong(3);
            	idFinMeth = rs.getLong(4);
            	wiDate = rs.getDate(5);
                wDate = rs.getDate(6);
            }
            else
            {
	            throw new ExhaustedResultSetException ( getResourceBundle().getString("No_data_found"));
            }
            Date currentDate = new Date(System.currentTimeMillis());
            // A null result here, meaning no current product list entry, is one of the conditions
            // that lets a loss-charged return reduce RETURNEDQTY.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, idCust, idProd, idSize, idFinMeth, -1, false, true);
            
            // if not increment return get info from nonuniqueitem
            boolean chargedForLoss = false;
            Date startDateFlagRepl = null;
            if (!incrementReturn)
            {
            	// The flag columns and the filter are added only for replacements, so the column
            	// count and the bind count change together with replaced > 0. Only the first
            	// matching row is used.
            	sqlStatement = "select nu.chargedforloss " + 
            			       (replaced>0?",nu.FLAGSTARTDATE ":"") + 
                    		   "from wearerinventory wi ,nonuniqueitem nu where wi.wearerinventory_id = ? " +  
                    		   " and nu.wearerinventory_id = wi.wearerinventory_id " + 
                    		   (replaced>0?" and nu.flag_id in ( ?, ?) ":"");
            	DbUtils.close(stmt);
            	DbUtils.close(rs);
        		stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerInventoryID);
                if (replaced>0)
                {
                    // flagReplacement is fetched only when replaced > 0 and incrementReturn is
                    // false, which matches this branch. If that lookup failed it is null here. A
                    // missing decrease flag binds -1 instead.
                    stmt.setLong(2, flagReplacement.getID() );
                    stmt.setLong(3, (flagDecreaseWInventory!=null?flagDecreaseWInventory.getID():-1));
                }
                rs = stmt.executeQuery();
            	if (rs.next() )
            	{
            		String chargeLoss = rs.getString(1);
					if(!rs.wasNull())
						chargedForLoss = "Y".equals(chargeLoss) ? true : false;
            		if (replaced>0)
            		{
                		startDateFlagRepl = rs.getDate(2);
            		}
            	}
            }
            
            
            // FOR UPDATE locks the row between reading the counters and writing them back, so a
            // concurrent return cannot overwrite this arithmetic.
            sqlStatement = "select WI.CIRCINVENTORY,\r\n" + //
            		"       WI.FREEOFCHARGEQTY,\r\n" + //
            		"       WI.QTYTOBERETURNEDREPLACEMENT,\r\n" + //
            		"       WI.RETURNEDQTY,\r\n" + //
            		"       WI.QTYTOBERETURNEDDECREASEMAX,\r\n" + //
            		"       WI.MAXINVENTORY, \r\n" + //
            		"       WI.OLD_MAXINVENTORY\r\n" + //
            		"  from WEARERINVENTORY WI\r\n" + //
            		" where WI.WEARERINVENTORY_ID = ? for update\r\n";
            DbUtils.close(stmt);
            DbUtils.close(rs);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            int circInventory = 0;
            int freeOfCharge = 0;
            int qtytobereturnedreplacement = 0;
            int qtyReturned = 0;
            int qtytobereturneddecreasemax = 0;
            int maxinventory = 0;
            int oldMaxInventory = -1;
            if (rs.next())
            {
            	circInventory = rs.getInt(1);
            	freeOfCharge = rs.getInt(2);
            	qtytobereturnedreplacement = rs.getInt(3);
            	qtyReturned = rs.getInt(4);
            	qtytobereturneddecreasemax = rs.getInt(5);
            	maxinventory = rs.getInt(6);
            	oldMaxInventory = rs.getInt(7);
            	if (rs.wasNull())
            		oldMaxInventory = -1;
            }
            else
            {
	            throw new ExhaustedResultSetException ( getResourceBundle().getString("No_data_found"));
            }
            
            
            // update wearerinventory
            sqlStatement = "update WEARERINVENTORY\r\n" + //
            		"   set CIRCINVENTORY              = ?,\r\n" + //
            		"       FREEOFCHARGEQTY            = ?,\r\n" + //
            		"       SYSTEMUSER_ID              = ?,\r\n" + //
            		"       timestamp                  = ?,\r\n" + //
            		"       QTYTOBERETURNEDREPLACEMENT = ?,\r\n" + //
            		"       RETURNEDQTY                = ?,\r\n" + //
            		"       QTYTOBERETURNEDDECREASEMAX = ?,\r\n" + //
            		"       MAXINVENTORY               = ?,\r\n" + //
            		"       OLD_MAXINVENTORY           = ?\r\n" + //
            		" where WEARERINVENTORY_ID = ?";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            // Only the charged part leaves circulation: circulating 10, quantity 4 of which 1 is
            // free gives 7. The free part reduces FREEOFCHARGEQTY instead, and both values are
            // floored at 0.
            circInventory  = circInventory  - (quantity - freeItems);
            circInventory  = circInventory  < 0 ? 0 : circInventory ;
            stmt.setInt(1, circInventory );
            freeOfCharge = freeOfCharge - freeItems;
            freeOfCharge = freeOfCharge < 0 ? 0 : freeOfCharge;
            stmt.setInt(2, freeOfCharge);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            // The outstanding replacement quantity is reduced by the replaced count and never
            // stored as negative.
            qtytobereturnedreplacement = qtytobereturnedreplacement - replaced < 0 ? 0 : qtytobereturnedreplacement - replaced;
            stmt.setInt(5, qtytobereturnedreplacement );
            // When incrementReturn is true, the chargeable part of the quantity (quantity minus
            // freeItems) is added to RETURNEDQTY; otherwise the loss-charge rules below may
            // subtract it. The stored value is floored at 0.
            if (incrementReturn)
            	qtyReturned += quantity - freeItems;
            else
            if (chargedForLoss)
            {
            	// For an item charged for loss, the returned count is reduced when the wearer
            	// inventory or the wearer is already inactive, or when there is no current product
            	// list entry for the customer. For a replacement it is reduced only when the
            	// replacement flag started more than WEEKSWARNLOSSCHARGE weeks ago; with 2 weeks,
            	// that means before today minus 14 days. These paths read wiDate, wDate and
            	// startDateFlagRepl without a null check.
            	if (wiDate.before(currentDate) || wDate.before(currentDate))
            		qtyReturned -= quantity - freeItems;
            	else
            	if (plpc == null)
            		qtyReturned -= quantity - freeItems;
            	else
            	if (replaced>0)
            	{
            		if (startDateFlagRepl.before(ABSDateUtils.getDatePlusDays(currentDate, (-1)*weeksWarnLossCharge*7)))
            			qtyReturned -= quantity - freeItems;
            	}
            }
            stmt.setInt(6, qtyReturned > 0 ? qtyReturned : 0);
            // A pending decrease-max quantity is consumed by a plain return only; when the return
            // is itself for a decrease-max or the max is being decreased, it is left as it was.
            // Example: pending 3, quantity 5 gives 0, not -2.
            if (qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory)
            {
            	qtytobereturneddecreasemax -= quantity;
            	if (qtytobereturneddecreasemax < 0)
            		qtytobereturneddecreasemax = 0;
            }
            stmt.setInt(7, qtytobereturneddecreasemax > 0 ? qtytobereturneddecreasemax : 0);
            // When decreasing, MAXINVENTORY drops by quantity but never below 0; for instance max
            // 4 and quantity 6 stores 0. When not decreasing, the current value is kept.
            if (decreaseMaxInventory && (maxinventory-quantity>0) )
            	stmt.setInt(8, maxinventory-quantity );
            else
            	stmt.setInt(8, (decreaseMaxInventory?0:maxinventory) );
            // OLD_MAXINVENTORY is reduced by quantity, floored at 0, only when setting
            // LOSSCHARGEINVENTORYTYPE is 2, the max inventory is being decreased, MAXINVENTORY is
            // already 0 and a positive old value exists; otherwise it is written back unchanged,
            // and a NULL read earlier becomes -1 here.
            if ((ssLossChargeInventoryType==2) && decreaseMaxInventory && (maxinventory==0) && (oldMaxInventory>0))
            	stmt.setInt(9, (oldMaxInventory-quantity)>0?oldMaxInventory-quantity:0 );
            else
            	stmt.setInt(9, oldMaxInventory );

            stmt.setLong(10, wearerInventoryID);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
    }

	
	@Override
	public void updateWearerInventoryForIssueWO(long wearerInventoryID, int quantity, boolean itemFreeOfCharge, boolean customerSwingSuitDelivery, long workOrderLineID, Date requestedDate,
												boolean increaseMaxInventory, boolean updateWearerInventoryForReplacementWO, boolean workOrderLineIsCompleted) throws ServerArchipelException {
		
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Date today = new Date(System.currentTimeMillis());
        
        try { 
        	
            String sqlStatement = null;
            int noOfIssued = 0;
            Date dateInactive = null;
            int circInventory = 0;
            int maxInventory = 0;
            int swingsuitstatus = 0;
            
            // A product conversion for this wearer inventory means it replaces a converted
            // product; in that case changes per week are first copied from the replaced items.
            ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(wearerInventoryID, pdSizeDefinition.getSizeStarID(), true);
            int noUpdatedConversion = 0;
            
            // when a booking is done for a replacement, copy the highest changes per week of the related items onto this wearer inventory if it has none
            if(pc != null) {

            	// The highest changes per week among items tied to this work order line (unique,
            	// non-unique, unique via the work order, and the old wearer inventory of the line)
            	// is applied only if the target still has 0, so a value already set is never
            	// overwritten.
            	sqlStatement = "MERGE INTO wearerinventory wi_upd\n" + //
            			"USING (select wearerinventory_id, max(wi.changesperweek) changesperweek\n" + //
            			"         from wearerinventory wi\n" + //
            			"        where wi.wearerinventory_id in\n" + //
            			"              (select uniqueitemnonpool.wearerinventory_id\n" + //
            			"                 from uniqueitemnonpool\n" + //
            			"                where replacementworkorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select nonuniqueitem.wearerinventory_id\n" + //
            			"                 from nonuniqueitem\n" + //
            			"                where replacementworkorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select wi.wearerinventory_id\n" + //
            			"                 from uniqueitem            ui,\n" + //
            			"                      workorderline         wol,\n" + //
            			"                      workorder             wo,\n" + //
            			"                      wearerinventory       wi,\n" + //
            			"                      weareremployment_link wel\n" + //
            			"                where wo.weareremployment_link_id =\n" + //
            			"                      wel.weareremployment_link_id\n" + //
            			"                  and wel.weareremployment_id = wi.weareremployment_id\n" + //
            			"                  and wi.product_id = ui.product_id\n" + //
            			"                  and wi.sizedefinition_id = ui.sizedefinition_id\n" + //
            			"                  and wol.workorder_id = wo.workorder_id\n" + //
            			"                  and ui.replacementworkorder_id = wo.workorder_id\n" + //
            			"\t\t\t\t\t\t\t\t\t and wol.product_link_id = wi.product_id \n"  + //
            			"\t\t\t\t\t\t\t\t\t and wol.sizedefinition_link_id = wi.sizedefinition_id \n"  + //
            			"                  and wol.workorderline_id = ?\n" + //
            			"               union all\n" + //
            			"               select wol_old.oldwearerinventory_id\n" + //
            			"                 from workorderline wol_old\n" + //
            			"                where wol_old.workorderline_id = ?)\n" + //
            			"        group by wi.wearerinventory_id\n" + //
            			"       \n" + //
            			"       ) MERGE_SUBQUERY\n" + //
            			"ON ( wi_upd.wearerinventory_id = ? )\n" + //
            			"\n" + //
            			"WHEN MATCHED THEN\n" + //
            			"  update\n" + //
            			"     set wi_upd.changesperweek = MERGE_SUBQUERY.CHANGESPERWEEK,\n" + //
            			"         wi_upd.SYSTEMUSER_ID  = ?,\n" + //
            			"         wi_upd.TIMESTAMP      = ?\n" +
            			"     WHERE  wi_upd.changesperweek = 0\n";

            	DbUtils.close(stmt);
            	stmt = con.prepareStatement(sqlStatement);

            	int index = 1;
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, wearerInventoryID);
            	stmt.setLong(index++, getSession().getSysUserProfile().getID());
            	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            	noUpdatedConversion = stmt.executeUpdate();
            }

            // if a unique is booked for a replacement , also update the changes per week for all related unique item to 0 .. so it will not be booked on the lines
            if(shouldUpdateWIChangesPerWeekWhenIssueingReplacement(workOrderLineID)
                    && ( ((noUpdatedConversion != 0 && pc != null) || pc == null))) {

            	sqlStatement = "update wearerinventory\n" +
            					"set    changesperweek = ?, systemuser_id = ?, timestamp = ? \n" +
            					"where  wearerinventory_id <> ? and changesperweek > 0 and \n" +
            					"       wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" +
            					"                               from   uniqueitemnonpool \n" +
            					"                               where  replacementworkorderline_id = ?  \n" +
            					"                               union all 				   select nonuniqueitem.wearerinventory_id \n" +
            					"                               from   nonuniqueitem \n" +
            					"                               where  replacementworkorderline_id = ? \n" + 
            					"			                          union all \n" +
            					"			                          select wi.wearerinventory_id \n" +
            					"			                          from uniqueitem ui, workorderline wol, workorder wo, wearerinventory wi, weareremployment_link wel \n" +
            					"			                          where wo.weareremployment_link_id = wel.weareremployment_link_id \n" +
            					"			                          and wel.weareremployment_id = wi.weareremployment_id \n" +
            					"			                          and wi.product_id = ui.product_id \n" +
            					"			                          and wi.sizedefinition_id = ui.sizedefinition_id \n" +
            					"			                          and wol.workorder_id = wo.workorder_id \n" +
            					"			                          and ui.replacementworkorder_id = wo.workorder_id \n" +
					            "										and wol.product_link_id = wi.product_id \n" +
					            "										and wol.sizedefinition_link_id = wi.sizedefinition_id \n" +
            					"			                          and wol.workorderline_id = ? " +
            					"													union all\n" +
            					"					                    select wol_old.oldwearerinventory_id\n" +
            					"					                      from workorderline wol_old\n" +
            					"				                    		where wol_old.workorderline_id = ?)\n";

            	DbUtils.close(stmt);
            	stmt = con.prepareStatement(sqlStatement);

            	int index = 1;            	
            	stmt.setInt(index++, 0);
            	stmt.setLong(index++, getSession().getSysUserProfile().getID());
            	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            	stmt.setLong(index++, wearerInventoryID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);
            	stmt.setLong(index++, workOrderLineID);

            	int rowsUpdated = stmt.executeUpdate();
            	
            	logger.debug("updateWearerInventoryForIssueWO update wearerinventory where wearerinventory_id != " + wearerInventoryID + " , #rows updated:" + rowsUpdated);
            }
            

            // CIRCINVENTORY + FREEOFCHARGEQTY equal to 0 means nothing is issued yet. The row is
            // locked so the conditional updates below see consistent values. If no row is found,
            // dateInactive stays null and the before() calls below fail.
            sqlStatement = "SELECT CIRCINVENTORY + FREEOFCHARGEQTY, DATEINACTIVE,  CIRCINVENTORY, MAXINVENTORY, swingsuitstatus "
                         + " FROM WEARERINVENTORY "
                         + " WHERE WEARERINVENTORY_ID = ? ";
            sqlStatement += " for update ";
            
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
            	noOfIssued = rs.getInt(1);
            	dateInactive = rs.getDate(2);
            	circInventory = rs.getInt(3);
            	maxInventory = rs.getInt(4);
            	swingsuitstatus = rs.getInt(5);
            }
            // Free items go to FREEOFCHARGEQTY and MAXFREEOFCHARGE; charged items go to
            // CIRCINVENTORY and MAXINVENTORY. Each increment is added only when its flag is set,
            // and the bind order must follow the same conditions as the SQL text.
            if (itemFreeOfCharge)
            {
                sqlStatement  = "UPDATE WEARERINVENTORY  SET "
                	+ (updateWearerInventoryForReplacementWO?" FREEOFCHARGEQTY = FREEOFCHARGEQTY + ?, " : " ") 
            		+ (increaseMaxInventory?" MAXFREEOFCHARGE = MAXFREEOFCHARGE + ?, " : " ") 
            		+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
                // A wearer inventory with nothing issued and an inactive date in the past is
                // reactivated by setting DATEINACTIVE to today.
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    sqlStatement += ", DATEINACTIVE = ? ";
                }
                sqlStatement += " WHERE WEARERINVENTORY_ID = ?";
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                int i = 1;
                if (updateWearerInventoryForReplacementWO)
                	stmt.setInt(i++, quantity);
                if (increaseMaxInventory)
                	stmt.setInt(i++, quantity);
                stmt.setLong(i++, getSysUserID());
                stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    stmt.setDate(i++, today);
                }
                stmt.setLong(i++, wearerInventoryID);
                stmt.executeUpdate();
            }
            else
            {
                sqlStatement  = "UPDATE WEARERINVENTORY "
                	+ "  SET "
            		+ (updateWearerInventoryForReplacementWO?" CIRCINVENTORY = CIRCINVENTORY + ?, " : " ") 
            		+ (increaseMaxInventory?" MAXINVENTORY = MAXINVENTORY + ?, " : " ") 
            		+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
                if (noOfIssued == 0 && dateInactive.before(new Date(System.currentTimeMillis())))
                {
                    sqlStatement += ", DATEINACTIVE = ? ";
                }
                // With swing-suit delivery, status 1 is set once circulating stock after this
                // issue exceeds half the maximum: max 10 and 4 + 2 = 6 > 5 qualifies. Integer
                // division means max 5 uses 2 as the threshold. Status 2 is never overwritten.
                if ( customerSwingSuitDelivery && (circInventory + quantity) > (maxInventory / 2) && swingsuitstatus != 2)
                {
                    sqlStatement += " , SWINGSUITSTATUS = ? ";
                }
                sqlStatement  += " WHERE WEARERINVENTORY_ID = ?";
				
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                int i = 1;
                if (updateWearerInventoryForReplacementWO)
                	stmt.setInt(i++, quantity);
                if (increaseMaxInventory)
                	stmt.setInt(i++, quantity);
                stmt.setLong(i++, getSysUserID());
                stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                // This re-checks the condition with today rather than a fresh clock, as the SQL
                // text did. The two can differ only across midnight, which would misalign the
                // binds.
                if (noOfIssued == 0 && dateInactive.before(today))
                {
                    stmt.setDate(i++, today);
                }
                
                if (customerSwingSuitDelivery && (circInventory + quantity)
                        > (maxInventory / 2) && swingsuitstatus != 2)
                {
                    stmt.setShort(i++, (short) 1);
                }           
                stmt.setLong(i++, wearerInventoryID);
                stmt.executeUpdate();
            }
            
            // The deactivation step below runs only for a replacement booking whose work order
            // line is complete.
            if ( !updateWearerInventoryForReplacementWO || !workOrderLineIsCompleted)
            	return;
            //...for completioned replacement, update wearer inventory date inactive only if it is a replacement booking. 
            sqlStatement = "update WEARERINVENTORY WI set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" + 
            		" where CIRCINVENTORY = " + 
                    // to-be returned for replacement item unique & non-unique
                    "(select (select COUNT(UINP.UNIQUEITEM_ID)\n" + 
                    "  from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF\n" + 
                    " where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
                    "   and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"  +
                    "   and UIF.FLAG_ID = (select AF.FLAG_ID\n" + 
                    "                        from AUTOMATICFLAG AF\n" + 
                    "                       where AF.AUTOMATICFLAG_ID = 4)) + \n" + 
                    "  (select count(NUI.NONUNIQUEITEM_ID)\n" + 
                    "  from NONUNIQUEITEM NUI\n" + 
                    " where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
                    "   and NUI.NONUNIQUEITEM_ID IN\n" + 
                    "               (select A.NONUNIQUEITEM_ID\n" + 
                    "                  from NONUNIQUEITEM A\n" + 
                    "                  join FLAG F\n" + 
                    "                    on NUI.FLAG_ID = F.FLAG_ID\n" + 
                    "                  join AUTOMATICFLAG AF\n" + 
                    "                    on F.FLAG_ID = AF.FLAG_ID\n" + 
                    "                 where A.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID\n" + 
                    "                   and AF.AUTOMATICFLAG_ID = 4))\n" + 
                    " from DUAL)\n" + 
            		" and DATEINACTIVE > ?  and WEARERINVENTORY_ID <> ? \n" +             
                    
                    " and wearerinventory_id in (select UNIQUEITEMNONPOOL.WEARERINVENTORY_ID \n" + 
                    "                              from   UNIQUEITEMNONPOOL \n" + 
                    "                              where  REPLACEMENTWORKORDERLINE_ID = ? \n" + 
                    "                              union all \n" + 
                    "                              select NONUNIQUEITEM.WEARERINVENTORY_ID \n" + 
                    "                              from   NONUNIQUEITEM \n" + 
                    "                              where  REPLACEMENTWORKORDERLINE_ID = ?)" ;
            DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;			
        	stmt.setDate(index++, today);
        	stmt.setLong(index++, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        	
        	stmt.setDate(index++, today);
        	stmt.setLong(index++, wearerInventoryID);
        	stmt.setLong(index++, workOrderLineID);
        	stmt.setLong(index++, workOrderLineID);

        	stmt.execute();
        }
        catch (SQLException e)
        {
			ExceptionHandlerServer.handle(e);
		}
        finally
        {
            DbUtils.close(rs,stmt);
        }
		
	}

   
  @Override
  public void updateSwingSuitSetCharged(List<WearerInventory> wearerInventories, short fromStatus, short toStatus)throws ServerArchipelException {
    // A null or empty list returns before a connection is taken.
    if (wearerInventories == null || wearerInventories.isEmpty()) 
      return;
    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      // A single timestamp is shared by every row updated in one call.
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      Iterator it = wearerInventories.iterator();
      while (it.hasNext()) {
        WearerInventory wInv = (WearerInventory) it.next();
        // Only inventories currently in fromStatus are moved, so calling this again with the same
        // statuses does no further updates.
        if (wInv.getSwingSuitStatus() == fromStatus) {
          stmt.clearParameters();
          stmt.setShort(1, toStatus);
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, timestamp);
          stmt.setLong(4, wInv.getID());
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  private WorkOrder getReplacementWorkOrder(long wearerInventoryID) throws ServerArchipelException {
    return getReplacementWorkOrder(wearerInventoryID, false);  
  }
  
  @Override
  public WorkOrder getReplacementWorkOrder(long wearerInventoryID,
                                           boolean filterOnStatus) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrder wo = null;
    try {
      String sqlStatement = null;
      
      // Two UNION ALL branches cover unique and non-unique items that point to a replacement work
      // order line, so a work order found through both kinds of item comes back as two rows.
      sqlStatement =  
          " SELECT B.WORKORDERNUMBER, B.ENTRYDATE\r\n"+
          "  FROM WORKORDER B\r\n"+
          " WHERE EXISTS (SELECT 1\r\n"+
          "          FROM WORKORDERLINE C\r\n"+
          "          JOIN UNIQUEITEMNONPOOL A\r\n"+
          "            ON C.WORKORDERLINE_ID = A.REPLACEMENTWORKORDERLINE_ID\r\n"+
          "         WHERE B.WORKORDER_ID = C.WORKORDER_ID\r\n"+
          "           AND A.WEARERINVENTORY_ID = ? ) \r\n";
      
      //skip cancelled and completed work orders
      if(filterOnStatus)
        sqlStatement +=
          " AND B.STATUS_ID NOT IN ("+getStatusWOCancelled()+","+getStatusWOCompleted()+") ";
                   
      sqlStatement +=            
          " \r\n UNION ALL\r\n"+
          " SELECT B.WORKORDERNUMBER, B.ENTRYDATE\r\n"+
          "  FROM WORKORDER B\r\n"+
          " WHERE EXISTS (SELECT 1\r\n"+ 
          "          FROM WORKORDERLINE C\r\n"+
          "          JOIN NONUNIQUEITEM A\r\n"+
          "            ON A.REPLACEMENTWORKORDERLINE_ID = C.WORKORDERLINE_ID\r\n"+
          "         WHERE B.WORKORDER_ID = C.WORKORDER_ID\r\n"+
          "           AND A.WEARERINVENTORY_ID = ? ) \r\n";
      
      //skip cancelled and completed work orders
      if(filterOnStatus)
        sqlStatement +=
          " AND B.STATUS_ID NOT IN ("+getStatusWOCancelled()+","+getStatusWOCompleted()+") ";
      
      // Both branches take the same wearer inventory id, so parameters 1 and 2 must be bound in
      // that order; the status filter is appended as literals, so it adds no parameters.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, wearerInventoryID);
      rs = stmt.executeQuery();
      // A single matching row yields that work order; a second row sets the number to -1 to signal
      // more than one match, while the entry date keeps the first row's value. No rows returns
      // null.
      while (rs.next()) {
        if(wo == null) {
          wo = new WorkOrder();
          wo.setWorkOrderNumber(rs.getLong(1));
          wo.setEntryDate(rs.getDate(2));
        }else
          //more than one replacement work order found
          wo.setWorkOrderNumber(-1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return wo;
  }
  
  @Override
  public void updateWearerInventoryTemporaryRentStop(List<Long> wearerInventories, Date startDate, Date endDate)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory "+
        "  set temporaryrentstopstartdate = ? , temporaryrentstopenddate = ?, systemuser_id = ?, timestamp = ?, rentstopdeactivatedbyitem_id = ? "+
        "where wearerinventory_id in (";
      // The ids are joined straight into the IN list. An empty list produces "in ()", which the
      // database rejects, and the error goes to the exception handler.
      String sqlWhere = wearerInventories.stream()
          .map(n -> n.toString())
          .collect(Collectors.joining(","));
      sqlStatement += sqlWhere + ")";
      stmt = con.prepareStatement(sqlStatement);
      // A null start date clears both dates regardless of the end date. A start date without an
      // end date uses the maximum date, so the rent stop stays open-ended.
      if (startDate == null){
        stmt.setNull(1, Types.DATE);
        stmt.setNull(2, Types.DATE);
      }else {
        stmt.setDate(1, startDate);
        if (endDate == null) 
          endDate = ABSDateUtils.getABSMaxDate();
        stmt.setDate(2, endDate);
      }
      stmt.setLong(3, getSysUserID());
      stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
      // Any recorded item that deactivated the rent stop is cleared, because this update sets the
      // rent stop directly.
      stmt.setNull(5, Types.NUMERIC);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  @Override
  public WearerInventory loadInfoOutscanWearerInventory(long wearerEmployment_id, long product_id, long size_id,
                                                        long finishingMethod_id)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = null;
      // The row is locked for update with a 6 second wait, so a concurrent outscan of the same
      // inventory waits instead of reading counters that are about to change. The finishing method
      // filter and its fourth parameter are added only when the id is positive.
      sqlStatement = "select a.wearerinventory_id,a.qtytobereturnedreplacement,a.qtytobereturneddecreasemax,a.losschargedate, a.qtytobereturneddecreasefree from wearerinventory a where a.weareremployment_id = ? "+
        "and a.product_id = ? and a.sizedefinition_id = ? "+ (finishingMethod_id > 0 ? " and a.finishingmethod_id = ? " : "")+
        " for update of a.wearerinventory_id wait 6";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmployment_id);
      stmt.setLong(2, product_id);
      stmt.setLong(3, size_id);
      if (finishingMethod_id > 0)
        stmt.setLong(4, finishingMethod_id);
      rs = stmt.executeQuery();
      // No matching inventory returns null. When several rows match, only the first is used.
      if (!rs.next())
        return null;
      WearerInventory wi = new WearerInventory(rs.getLong(1));
      wi.setQtyToBeReturnedReplacement(rs.getInt(2));
      wi.setQtyToBeReturnedDecreaseMax(rs.getInt(3));
      wi.setLossChargeDate(rs.getDate(4));
      wi.setQtyToBeReturnedDecreaseFree(rs.getInt(5));
      return wi;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  @Override
  public void updateWearerInventoryForOutscan(long wearerInventoryID, boolean replacement, Boolean forFree)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory  ";
      // Exactly one counter drops by one. Replacement takes precedence, and forFree is read only
      // when replacement is false; a null forFree counts as not free and decrements the
      // decrease-max counter.
      if (replacement) 
        sqlStatement += "set qtytobereturnedreplacement = qtytobereturnedreplacement -1, ";
      else 
        sqlStatement += (forFree != null && forFree.booleanValue() ? "set qtytobereturneddecreasefree = qtytobereturneddecreasefree - 1," :"set qtytobereturneddecreasemax = qtytobereturneddecreasemax - 1,");
      sqlStatement += "systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSysUserID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, wearerInventoryID);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Fills the wearer, customer and the customer's quality grades on the given inventory, then
   * reports whether the customer's garment rent specification equals 6. A missing row or a failure
   * returns false and leaves the inventory unchanged.
   */
  public boolean takePriceFromWearerFunction(WearerInventory wearerInventory) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long qualityGradeID;
    long firstIssueGradeID;
    try {
      String sqlStatement = null;
      sqlStatement = "select w.wearer_id,c.customer_id,c.garmentrentspecification,  c.qualitygrade_id, q.priority,  c.firstissuegrade_id, QFIRST.priority from wearerinventory wi,weareremployment we, wearer w, customer c "+
        " LEFT OUTER JOIN  QUALITYGRADE Q ON C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID "+
              " LEFT OUTER JOIN  QUALITYGRADE QFIRST ON C.firstissuegrade_id = QFIRST.QUALITYGRADE_ID"+
        " where wi.wearerinventory_id = ? and wi.weareremployment_id = we.weareremployment_id and we.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventory.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        // The inventory must already hold a wearer employment, otherwise this line throws. The
        // wearer and customer objects are replaced by new ones that carry only ids.
        wearerInventory.getWearerEmployment().setWearer(new Wearer(rs.getLong(1)));
        wearerInventory.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(2)));
        int rentSpecif = rs.getInt(3);
        // wasNull is checked right after each id column, because getLong returns 0 for SQL NULL. A
        // grade whose id column is NULL is cleared rather than created with id 0.
        qualityGradeID = rs.getLong(4);
        if (rs.wasNull())
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(null);
        else
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(qualityGradeID));
        if (wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade() != null)
          wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt(5));
        firstIssueGradeID = rs.getLong(6);
        if (rs.wasNull())
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(null);
        else
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(firstIssueGradeID));
        if (wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade() != null)
          wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt(7));
        return (rentSpecif == 6);
      }
      //not found
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Builds an unsaved price from the customer price list when the chain from inventory to customer
   * and the product are present; otherwise returns null.
   */
  public WearerInvPrice getPriceFromPLPC(WearerInventory wearerInventory) throws ServerArchipelException {
    try {
      PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
      if (wearerInventory.getWearerEmployment() == null ||
          wearerInventory.getWearerEmployment().getWearer() == null ||
          wearerInventory.getWearerEmployment().getWearer().getCustomer() == null ||
          wearerInventory.getProduct() == null)
        return null;
      double price = pdPrices.findCustomerProductPrice(wearerInventory.getWearerEmployment().getWearer().getCustomer().getID(), 
                                                       wearerInventory.getProduct().getID(),
                                                       new Date(System.currentTimeMillis()));
      // -999 is the value returned when no price is found, and it is mapped to null.
      if (price == -999)
        return null;
      WearerInvPrice defPrice = new WearerInvPrice();
      // The 'X' flag marks this price as derived rather than read from a stored inventory price
      // row.
      defPrice.setDbFlag('X');
      defPrice.setPrice(price);
      defPrice.setStartDate(new Date(System.currentTimeMillis()));
      return defPrice;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return null;
  }
  
  @Override
  public List<WearerInventory> getWInvForInitialUpload(long wearerEmploymentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<WearerInventory> winv = new ArrayList<WearerInventory>();
    try {
      String sqlStatement = null;
      // Only inventory active today, with both bounds inclusive, is returned. The product and size
      // columns are read by position, so the legacy codes come from columns 9 and 10.
      sqlStatement = "select winv.wearerinventory_id, winv.dispensecredit, winv.changesperweek, "+ 
        " winv.personalizedgarment, winv.product_id, p.code p_code, winv.sizedefinition_id, "+
        " s.code s_code, p.LEGACYPRODUCTCODE, S.LEGACYSIZECODE "+ 
        " from wearerinventory winv, product p, sizedefinition s "+ 
        " where winv.weareremployment_id = ? "+
        "      and winv.product_id = p.product_id "+
        "      and s.sizedefinition_id = winv.sizedefinition_id "+
        "      and winv.dateactive <= ? and winv.dateinactive >= ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      stmt.setDate(2, new Date(System.currentTimeMillis()));
      stmt.setDate(3, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      while (rs.next()) {
        WearerInventory wi = new WearerInventory(rs.getLong(1));
        wi.setDispenseCredit(rs.getInt(2));
        wi.setChangesPerWeek(rs.getInt(3));
        wi.setPersonalizedGarment("Y".equals(rs.getString(4)));
        Product p = new Product(rs.getLong(5));
        p.setCode(rs.getString(6));
        p.setLegacyProductCode(rs.getString(9));
        wi.setProduct(p);
        SizeDefinition s = new SizeDefinition(rs.getLong(7));
        s.setCode(rs.getString(8));
        s.setLegacySizeCode(rs.getString(10));
        wi.setSizeDefinition(s);
        winv.add(wi);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On failure this returns null instead of an empty list, so callers must tell the two apart.
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return winv;
  }
  
  public void createGDTransactionAddDeleteProduct(long wearerInventoryID, boolean add) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Inner joins on dispenser, distribution point and cost center mean that an inventory
      // missing any of them creates no transaction and raises no error.
      String sqlStatement = "select b.customer_id,b.wearernumber,b.searchname,b.dummyforpool,a.dispensecredit,"+
        "a.changesperweek,a.personalizedgarment, p.code, nvl(s.legacysizecode, s.code),d.code, b.customeremployeenumber, cc.code, a.product_id from wearerinventory a,wearer b,weareremployment c, "+
        "product p,sizedefinition s, garmentdispenser d, costcenter cc, distributionpoint dp "+
        " where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id and c.wearer_id = b.wearer_id and a.product_id = p.product_id "+
        "and a.sizedefinition_id = s.sizedefinition_id and c.garmentdispenser_id = d.garmentdispenser_id "+
        "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        GDTransaction gdt = new GDTransaction();
        
        // The business unit is resolved from the customer and the product (column 13), so it can
        // differ per product.
        long buID = pdCustomerActivities.getProcessBUForProduct(rs.getLong(1), rs.getLong(13));
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(new Customer(rs.getLong(1)));
        // Type 50 means add and 52 means delete, matching the pair written by
        // createGDTransactionChangeProductSize.
        gdt.setGdTransactionType((add ? 50 : 52));
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(rs.getString(10));
        gdt.setWearerNumber(rs.getLong(2));
        gdt.setWearerName(rs.getString(3));
        gdt.setProductCode(rs.getString(8));
        gdt.setSizeCode(rs.getString(9));
        gdt.setCredit(rs.getInt(5));
        gdt.setChangesPerWeek(rs.getInt(6));
        gdt.setPersonalizedItem("Y".equals(rs.getString(7)));
        gdt.setDummyForPool("Y".equals(rs.getString(4)));
        gdt.setAdminNr(rs.getString(11));
        gdt.setCostCenterCode(rs.getString(12));
        genericCreate(gdt);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Writes a delete transaction (52) for the previous product and size, followed by an add
   * transaction (50) for the new one. The wearer data is read through the new inventory's id, and
   * both transactions reuse it.
   */
  public void createGDTransactionChangeProductSize(WearerInventory prevWi, WearerInventory wi) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select b.customer_id, b.wearernumber, b.searchname, b.dummyforpool, d.code, cc.code, b.customeremployeenumber from wearerinventory a, wearer b, weareremployment c, "+
        "garmentdispenser d, costcenter cc, distributionpoint dp "+
        " where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id and c.wearer_id = b.wearer_id "+
        "and c.garmentdispenser_id = d.garmentdispenser_id "+
        "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wi.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        long customer_id = rs.getLong(1);
        long wearernr = rs.getLong(2);
        String wearername = rs.getString(3);
        boolean dummyforpool = "Y".equals(rs.getString(4));
        String dispenserCode = rs.getString(5);
        String costCenterCode = rs.getString(6);
        String customerEmployeeNumber = rs.getString(7);
        
        GDTransaction gdt = new GDTransaction();
        // delete of the previous product
        long buID = pdCustomerActivities.getProcessBUForProduct(customer_id, prevWi.getProduct().getID());
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(new Customer(customer_id));
        gdt.setGdTransactionType(52);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(dispenserCode);
        gdt.setWearerNumber(wearernr);
        gdt.setWearerName(wearername);
        // The codes come from prevWi itself, not the database, so its product and size definition
        // must be loaded. Unlike createGDTransactionAddDeleteProduct, the size code here never
        // falls back to the legacy size code.
        gdt.setProductCode(prevWi.getProduct().getCode());
        gdt.setSizeCode(prevWi.getSizeDefinition().getCode());
        gdt.setCredit(prevWi.getDispenseCredit());
        gdt.setChangesPerWeek(prevWi.getChangesPerWeek());
        gdt.setPersonalizedItem(prevWi.isPersonalizedGarment());
        gdt.setDummyForPool(dummyforpool);
        gdt.setCostCenterCode(costCenterCode);
        gdt.setAdminNr(customerEmployeeNumber);
        genericCreate(gdt);
        // add of the new product
        gdt = new GDTransaction();
        // The add transaction takes the session's current business unit, whereas the delete
        // transaction resolved one per product.
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        gdt.setCustomer(new Customer(customer_id));
        gdt.setGdTransactionType(50);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(dispenserCode);
        gdt.setWearerNumber(wearernr);
        gdt.setWearerName(wearername);
        gdt.setProductCode(wi.getProduct().getCode());
        gdt.setSizeCode(wi.getSizeDefinition().getCode());
        gdt.setCredit(wi.getDispenseCredit());
        gdt.setChangesPerWeek(wi.getChangesPerWeek());
        gdt.setPersonalizedItem(wi.isPersonalizedGarment());
        gdt.setDummyForPool(dummyforpool);
        gdt.setCostCenterCode(costCenterCode);
        gdt.setAdminNr(customerEmployeeNumber);
        genericCreate(gdt);
        
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }


    /**
     * Queues a garment-dispenser transaction of type 51 carrying the wearer's current dispenser,
     * cost center and size data. Nothing is created when the inventory has no employment,
     * dispenser, distribution point or cost center row, since the inner joins then return no row.
     */
    public void createGDTransactionChangeWearerInventory(WearerInventory wi) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                "select b.customer_id, b.wearernumber, b.searchname, b.dummyforpool, d.code, cc.code, b.customeremployeenumber "
                    + "from wearerinventory a, wearer b, weareremployment c, "
                    + "garmentdispenser d, costcenter cc, distributionpoint dp "
                    + "where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id "
                    + "and c.wearer_id = b.wearer_id and c.garmentdispenser_id = d.garmentdispenser_id "
                    + "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                long customerId = rs.getLong(1);
                long wearernr = rs.getLong(2);
                String wearername = rs.getString(3);
                // Only "Y" marks the wearer as a pool dummy.
                boolean dummyforpool = ("Y".equals(rs.getString(4)));
                String dispenserCode = rs.getString(5);
                GDTransaction gdt = new GDTransaction();
                // The business unit is chosen per customer and product, so the inventory's product
                // must already be set.
                long buID = pdCustomerActivities.getProcessBUForProduct(customerId, wi.getProduct().getID());

                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(new Customer(customerId));
                gdt.setGdTransactionType(51);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());

                gdt.setGarmentDispenserCode(dispenserCode);
                gdt.setWearerNumber(wearernr);
                gdt.setWearerName(wearername);

                gdt.setProductCode(wi.getProduct().getCode());
                // Uses the product and size held on the passed object, not values reread from the
                // database.
                gdt.setSizeCode(wi.getSizeDefinition().getCode());

                gdt.setCredit(wi.getDispenseCredit());
                gdt.setChangesPerWeek(wi.getChangesPerWeek());
                gdt.setPersonalizedItem(wi.isPersonalizedGarment());

                gdt.setDummyForPool(dummyforpool);
                gdt.setCostCenterCode(rs.getString(6));
                gdt.setAdminNr(rs.getString(7));
                genericCreate(gdt);
            }

        } catch (Exception e) {
            // Errors are handed to the handler and no transaction is created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Counts inventory rows whose employment has a garment dispenser; an unknown ID or an error
     * both give false.
     */
    public boolean hasEmploymentGarmentDispenser(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean result;
            String sqlStatement = "select count(*) from weareremployment a,wearerinventory b where b.wearerinventory_id = ?" +
                " and b.weareremployment_id = a.weareremployment_id and a.garmentdispenser_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                result = false;
            } else {
                result = rs.getInt(1) > 0;
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //Method to retrieve the previous wearer inventory
    public WearerInventory getPreviousWearerInventory(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            WearerInventory wi;
            String sqlStatement =
                "select p.product_id,p.code,s.sizedefinition_id,s.code,a.dispensecredit,a.changesperweek, "
                    + " a.personalizedgarment,a.dateactive,a.dateinactive from wearerinventory a,product p,sizedefinition s "
                    + "where a.wearerinventory_id = ? and a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                wi = null;
            } else {
                wi = new WearerInventory(wearerInventoryID);
                wi.setProduct(new Product(rs.getLong(1)));
                wi.getProduct().setCode(rs.getString(2));
                wi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                wi.getSizeDefinition().setCode(rs.getString(4));
                wi.setDispenseCredit(rs.getInt(5));
                wi.setChangesPerWeek(rs.getInt(6));
                // Only "Y" counts as personalized; null or any other value is false.
                wi.setPersonalizedGarment("Y".equals(rs.getString(7)));
                wi.setDateActive(rs.getDate(8));
                wi.setDateInActive(rs.getDate(9));

            }
            return wi;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsCOGQuantity(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                String sqlStatement =
                    "SELECT 1 FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" +
                        " WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND \n" + " UINP.WEAREREMPLOYMENT_ID = ? and ROWNUM < 2";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerEmploymentID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return false;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * This method ignores the Weareremployment.status.
     *
     * @param wearerEmploymentID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList<WearerInventory> getCollectionForWEB(long wearerEmploymentID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The size-star ID selects the generic-size product-list row used when no exact-size row
        // exists.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());
        int showSupplierProductCode = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSUPPLIERPRODUCTCODE");
        ArrayList<WearerInventory> result = new ArrayList<>();
        int makeCircEqualToMaxOnChangeMax =
            systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
        try {
            try {
                String sqlStatement =
                    "select WINV.WEARERINVENTORY_ID, WINV.PRODUCT_ID, P.CODE, "
                        + getCFsDescriptionSubSelectForWeb("WINV.PRODUCT_ID", "PRODUCT") + ", WINV.SIZEDEFINITION_ID, SDEF.CODE, "
                        + "WINV.FINISHINGMETHOD_ID, FM.CODE, WINV.MAXINVENTORY, WINV.CIRCINVENTORY "
                            // free of charge
                        + ", WINV.TEMPORARYMAXINVENTORY "
                        + ", WINV.DATEACTIVE, WINV.DATEINACTIVE "
                        + ", WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE "
                            // To recalculate the circinvcog for every wearerinventory
                        + ", (SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n"
                        + "          WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n"
                        + "                AND UI.CUSTOMEROWNED = 'N') cogQty "
                            // Order via web by product/size, falling back to the size * definition
                        + ",coalesce((select PLPC.ORDERVIAWEB   "
                        + "from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W  " + "where WEMP.WEARER_ID = W.WEARER_ID  "
                        + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID  " + "and PLPC.CUSTOMER_ID = W.CUSTOMER_ID  "
                        + "and PLPC.PRODUCT_ID = WINV.PRODUCT_ID  " + "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  "
                        + "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID  " + "and PLPC.DATEACTIVE <= ?  "
                        + "and PLPC.DATEINACTIVE >= ?),   "
                        + "(select PLPC.ORDERVIAWEB  from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W  "
                        + "where WEMP.WEARER_ID = W.WEARER_ID  " + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID  "
                        + "and PLPC.CUSTOMER_ID = W.CUSTOMER_ID  " + "and PLPC.PRODUCT_ID = WINV.PRODUCT_ID  "
                        + "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  " + "and PLPC.SIZEDEFINITION_ID = ?  "
                        + "and PLPC.DATEACTIVE <= ?  " + "and PLPC.DATEINACTIVE >= ?)), "
                        + "(select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) from workorder wo, workorderline wol where \n"
                        + "          wol.workorder_id =wo.workorder_id and \n" + "          wo.status_id not in ("
                        + getStatusWOCancelled() + "," + getStatusWOCompleted() + ")\n"
                        + "          and wo.weareremployment_link_id=WINV.weareremployment_id \n"
                        + "          and wol.product_link_id = WINV.product_id\n"
                        + "          and wol.sizedefinition_link_id=WINV.sizedefinition_id\n"
                        + "          and wol.finishingmethod_id = WINV.finishingmethod_id ) as pending,\n" + "   WINV.QTYTOBERETURNEDREPLACEMENT,\n"
                        + getCFsDescriptionSubSelectForWeb("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION") + ",\n"
                        + getCFsDescriptionSubSelectForWeb("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ",\n"
                        + "WINV.CHANGESPERWEEK,WINV.emblemtemplate_id, \n"
                        + "(select emb.code from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n"
                        + "(select emb.description from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n"
                        // pool items currently assigned to the wearer
                        + "(select count(*)\r\n" + "     from WEARERTEMPASSIGNMENT WTA, UNIQUEITEM UI\r\n"
                        + "    where WTA.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\r\n"
                        + "       and WTA.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n" + "       and UI.PRODUCT_ID = WINV.PRODUCT_ID\r\n"
                        + "       and UI.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID\r\n"
                        + "       and UI.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID\r\n"
                        + "       and WTA.RETURNFROMWEARERDATE is null) as ASSIGNEDPOOLITEMSPERWEARERINV \r\n"
                        + "from WEARERINVENTORY WINV, PRODUCT P, SIZEDEFINITION SDEF, FINISHINGMETHOD FM "
                        + "where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = P.PRODUCT_ID and WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and ( (WINV.DATEINACTIVE>=?) "
                        + " or (WINV.CIRCINVENTORY > 0 and WINV.DATEINACTIVE <= ?))";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // Languages for the product description
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setDate(idx++, currentdate);
                stmt.setDate(idx++, currentdate);
                stmt.setLong(idx++, sizeStarID);
                stmt.setDate(idx++, currentdate);
                stmt.setDate(idx++, currentdate);

                // Languages for the size and finishing descriptions
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

                stmt.setLong(idx++, wearerEmploymentID);
                stmt.setDate(idx++, currentdate);
                // Thirteen placeholders, bound in text order: two languages for the product
                // description, the current date twice for the product/size order-via-web lookup,
                // the size-star ID and the date twice for the fallback lookup, four languages for
                // the size and finishing descriptions, then the employment ID and the date twice
                // for the outer where. Adding a subselect with a placeholder shifts every later
                // index.
                stmt.setDate(idx, currentdate);
                rs = stmt.executeQuery();
                int index = 1;
                while (rs.next()) {
                    index = 1;
                    WearerInventory wi = new WearerInventory(rs.getLong(index++));
                    wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));

                    wi.setProduct(new Product(rs.getLong(index++)));
                    // Only a setting of exactly 1 adds the supplier product code, at one lookup
                    // per row.
                    if (showSupplierProductCode == 1) {
                        SupplierProduct supplier = pdSupplierProduct.getSupplierProductForWeb(wi.getProduct().getID());
                        if (supplier != null) {
                            wi.getProduct().setSupplierProductCode(supplier.getSupplierProductCode());
                        }
                    }
                    wi.getProduct().setCode(rs.getString(index++));

                    // product name translated per language
                    String description = rs.getString(index++);
                    // Falls back to the user-language description when the web subselect returns
                    // none.
                    if (description == null) {
                        description =
                            DescriptionObjectPDHelper.getDescription("PRODUCT", wi.getProduct().getID(),
                                                                     webLanguagesDTO.getWebUserLanguageID());
                    }
                    wi.getProduct().addDescription(new DescriptionObject('X', null, description));

                    wi.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    wi.getSizeDefinition().setCode(rs.getString(index++));
                    wi.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    wi.getFinishingMethod().setCode(rs.getString(index++));
                    wi.setMaxInventory(rs.getInt(index++));
                    wi.setCircInventory(rs.getInt(index++));
                    wi.setTemporaryMaxInventory(rs.getInt(index++));
                    wi.setDateActive(rs.getDate(index++));
                    wi.setDateInActive(rs.getDate(index++));
                    wi.setFreeOfChargeQty(rs.getInt(index++));
                    wi.setMaxFreeOfCharge(rs.getInt(index++));

                    // To recalculate the circinvcog for every wearerinventory
                    wi.setCircInvCOG(rs.getInt(index++));
                    // Delivered quantity counts circulating plus free-of-charge items minus
                    // non-customer-owned unique items, e.g. circ 5, free 1, cogQty 2 gives 4.
                    wi.setDeliveredQtyPerInventory(wi.getCircInventory() + wi.getFreeOfChargeQty() - wi.getCircInvCOG());

                    // Order via web by product/size
                    wi.setOrderViaWeb(rs.getInt(index++) == 1);

                    // A null pending sum, when no open work-order lines match, reads as 0.
                    wi.setPendingOrder(rs.getInt(index++));

                    wi.setQtyToBeReturnedReplacement(rs.getInt(index++));
                    // size name translated per language
                    String sizeDesc = rs.getString(index++);
                    DescriptionObject dObjNew = new DescriptionObject('X', null, (sizeDesc == null) ? wi.getSizeDefinition().getCode() : sizeDesc);
                    wi.getSizeDefinition().addDescription(dObjNew);

                    String finishingDesc = rs.getString(index++);
                    // finishing name translated per language
                    dObjNew =
                        new DescriptionObject('X', null,
                                              (finishingDesc == null) ? wi.getFinishingMethod().getCode() : finishingDesc);
                    wi.getFinishingMethod().addDescription(dObjNew);

                    wi.setChangesPerWeek(rs.getInt(index++));

                    // The emblem ID, code and description are always three consecutive columns;
                    // when the ID is SQL null the code and description are skipped so that the
                    // pool-item count still lands on the right column.
                    long emblemTemplateID = rs.getLong(index++);
                    if (! rs.wasNull()) {
                        wi.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                        wi.getEmblemTemplate().setCode(rs.getString(index++));
                        wi.getEmblemTemplate().setDescription(rs.getString(index++));
                    } else {
                        // Skips the emblem code and description columns so index stays aligned
                        // with the select list.
                        index = index + 2;
                    }

                    // Loads modifications per row, so one extra load runs for every inventory
                    // returned.
                    wi.setAllModifications(loadAllModifications(wi.getID()));

                    // pool items assigned to the wearer
                    wi.setAssignedPoolItems(rs.getInt(index));

                    result.add(wi);
                }
                // Quantities are matched back through the map by the WearerInventory key, so each
                // entry is found only if the key lookup matches the objects in result.
                HashMap<WearerInventory, QuantityOrderedDTO> hash = getOrderedQtyForWearerInventory(result);
                for (int i = 0; i < result.size(); i++) {
                    WearerInventory wi = result.get(i);
                    QuantityOrderedDTO qtyToBeOrderedDTO = hash.get(wi);
                    wi.setWorkOrder(getReplacementWorkOrder(wi.getID(), true));
                    // Inventories without ordered-quantity data keep their default toBeOrdered.
                    if (qtyToBeOrderedDTO != null) {
                        // Calculate the ToBeOrdered
                        int amount =
                            qtyToBeOrderedDTO.getQuantityWoNoReplacement() - qtyToBeOrderedDTO.getQuantityMarkedForReplacement() +
                                qtyToBeOrderedDTO.getQuantityWoReplacement();
                        int quantityToUse;
                        //this affects the calculation of TopUp (tobeordered field)
                        if (makeCircEqualToMaxOnChangeMax == 0) {
                            quantityToUse = wi.getCircInventory();
                        } else {
                            quantityToUse = wi.getTemporaryMaxInventory();
                        }

                        // Example: max 10, circ 6, open orders without replacement 3, marked for
                        // replacement 1, orders with replacement 0 gives amount 2 and toBeOrdered
                        // 2. The result can be negative when more is pending than the maximum
                        // allows.
                        int toBeOrdered = wi.getMaxInventory() - quantityToUse - amount;
                        wi.setToBeOrdered(toBeOrdered);
                    }
                }

            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void updateWearerInventoriesEndDate(long wearerID, java.sql.Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            sqlStatement =
                " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
                    + "WEARERINVENTORY.DATEINACTIVE > ? and exists (select * from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP where "
                    + "WINV.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
                    + "WEMP.WEARER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            // The same date is both the new end date and the threshold, so rerunning with the same
            // date changes nothing.
            stmt.setDate(1, date);

            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(4, date);

            stmt.setLong(5, wearerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the IDs of inventories that outlive their wearer's end date for this customer, after
     * cutting each back to the wearer's end date and setting the issued-quit quantity to
     * circulating plus free-of-charge. An empty list means nothing was updated.
     */
    @Override
    public List<Long> updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(
        long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<>();
        try {
            // find all wearer inventory that their dateInActive is greater than wearer end date.
            sqlStatement = "select wi.WEARERINVENTORY_ID " + "            from WEARERINVENTORY wi " +
                "            join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID " +
                "            join WEARER w on w.WEARER_ID = we.WEARER_ID " + "           where w.DATEINACTIVE < wi.DATEINACTIVE " +
                "             and w.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            // Stops before building the update, which needs at least one ID in its in-condition.
            if (result.isEmpty()) {
                return result;
            }
            // Closes the select before the statement variable is reused; the finally block closes
            // the update statement.
            DbUtils.close(rs, stmt);
            int idx = 1;
            // The update runs against a join view, so the set clause can copy the wearer's end
            // date and the computed sum into each inventory row.
            sqlStatement =
                "update " + "             (select wi.DATEINACTIVE, " + "                    w.DATEINACTIVE as WEARER_DATEINACTIVE, " +
                    "                    wi.ISSUEDQUIT, " +
                    "                    wi.CIRCINVENTORY + wi.FREEOFCHARGEQTY QUIT_SUM, " +
                    "                    wi.SYSTEMUSER_ID, " + "                    wi.TIMESTAMP " +
                    "                  from WEARERINVENTORY wi " +
                    "                  join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID " +
                    "                  join WEARER w on w.WEARER_ID = we.WEARER_ID " + "                 where " +
                    prepareConditionsForSqlInSplitted("wi.WEARERINVENTORY_ID", result, result.size()) + ") " +
                    "             set DATEINACTIVE = WEARER_DATEINACTIVE, " + "                 ISSUEDQUIT = QUIT_SUM, " +
                    "                 SYSTEMUSER_ID = ?, " + "                 TIMESTAMP = ? ";
            stmt = con.prepareStatement(sqlStatement);

            // Only the user and timestamp are bound; the inventory IDs are written into the SQL
            // text by the in-condition helper.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            int r = stmt.executeUpdate();
            System.out.println("r =\t" + r);

        } catch (SQLException sqlEx) {
            ExceptionHandlerServer.handle(sqlEx);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }



	/**
	 * Returns false both when products are missing and when the query fails, so callers cannot
	 * tell the two cases apart.
	 */
	@Override
	public boolean isWearerInventoryWFComplete(long wearerEmpID,long wearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// A function counts as complete when every product in its standard inventory already
			// has a wearer inventory row for this employment, so a count of 0 missing products
			// means true.
			String sqlStatement = "select count(*) from STANDARDINVENTORY SI " + 
								  "where SI.WEARERFUNCTION_ID = ? " + 
								  "  and not exists (select WI.WEARERINVENTORY_ID " + 
								  "                    from WEARERINVENTORY WI" +
								  "                   where WI.PRODUCT_ID = SI.PRODUCT_ID " + 
								  "                     and WI.WEAREREMPLOYMENT_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			// The function ID is bound first because the outer query uses it first; this is the
			// reverse of the parameter order in the method signature.
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, wearerEmpID);
			rs = stmt.executeQuery();
			
			// A count query always returns one row, so reaching this branch means the result set
			// itself misbehaved.
			if (!rs.next()) {
				throw  new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
			return rs.getInt(1) == 0;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public boolean isSizeUsedByWearerInventory(long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Any single matching row is enough, so only the first row is read.
			String sqlStatement = "select * from WEARERINVENTORY WI " + 
								  "where WI.SIZEDEFINITION_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeID);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public ArrayList<Product> getAllProducts(ArrayList<Long> customerIDs, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;
		
		try {
			 // The custom code comes from the customer's active product list entry for the same
			 // size or the '*' size and the same finishing method; without one it falls back to
			 // the product code. The description prefers the web user's language and falls back to
			 // the plant language.
			 String sqlStatement = 
			   "select distinct WINV.PRODUCT_ID, "
			  +"                       COALESCE((select PLPC.CUSTOMCODE" + 
			  "                            from PRODUCTLISTPERCUSTOMER PLPC" + 
			  "                           where PLPC.PRODUCT_ID = WINV.PRODUCT_ID" + 
			  "                             and PLPC.SIZEDEFINITION_ID in ( WINV.SIZEDEFINITION_ID, (select SDSTAR.SIZEDEFINITION_ID from SIZEDEFINITION SDSTAR where SDSTAR.CODE = '*') )" + 
			  "                             and PLPC.FINISHINGMETHOD_ID =" + 
			  "                                 WINV.FINISHINGMETHOD_ID" + 
			  "                             and PLPC.CUSTOMER_ID = w.CUSTOMER_ID" + 
			  "                             and PLPC.DATEACTIVE <= sysdate" + 
			  "                             and PLPC.DATEINACTIVE > sysdate)," + 
			  "                          P.CODE) pcode, \n" + 
			  " COALESCE( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) \n" + 
			  "         , (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) \n" + 
			  "         ) \n" + 
			  "from WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n" + 
			  "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" + 
			  "      and WEMP.WEARER_ID = W.WEARER_ID \n" + 
			  "      and W.CUSTOMER_ID IN ("+getParams(customerIDs.size())+") \n" + 
			  "      and WINV.PRODUCT_ID = P.PRODUCT_ID \n" +
			  "order by PCODE ";

			// The placeholders are bound in SQL text order: the two language IDs in the select
			// list come before the customer IDs in the where clause.
			stmt= con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			
			// One placeholder per customer ID; the count built by getParams must match
			// customerIDs.size() or binding fails.
			for (Long l : customerIDs) {
				stmt.setLong(idx++, l);
			}
			rs = stmt.executeQuery();
			
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				idx = 1;
				p = new Product(rs.getLong(idx++));
				p.setCode(rs.getString(idx++));
				// 'X' is passed as the description's language marker because the text may come
				// from either of the two languages.
				p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				// The distinct applies to ID, code and description together, so one product can
				// come back more than once, for example when customers have different custom
				// codes. This check keeps only the first row by Product equality.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
			
		} catch (Exception e) {
			// On failure the caller gets null, not a partly filled list.
			result = null;
			ExceptionHandlerServer.handle(e);
			
			return result;
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return result;
}

	@Override
	public void updateWearerInventoryChangesPerWeek(long wearerID,long productID, int changesPerWeek) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			// Updates the product's row on every employment of the wearer, not on just one.
			String sqlStatement = 
				  "update wearerinventory set changesperweek = ?, systemuser_id = ?, timestamp = ? " + "where weareremployment_id in (select a.weareremployment_id from weareremployment a where a.wearer_id = ?) " +
				  "and product_id = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, changesPerWeek);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, wearerID);
			stmt.setLong(5, productID);	
			
			stmt.executeUpdate();
			
			 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public boolean existsWearerInventoryForWearerFunction(long wearerFunctionID,long productID, int maxInventory) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			// Matches maxinventory exactly, so a row for the same product with a different maximum
			// does not count.
			String sqlStatement =  "select * from weareremployment a, wearerinventory b " +
								   "where a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id " + 
								   "and b.product_id = ? and b.maxinventory = ?";
					
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setInt(3, maxInventory);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return false;
			} else {
				
				return true;
			}			 
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
			return false;
		} finally {
			DbUtils.close(rs , stmt);
		}
		
	}

	@Override
	public ArrayList<?> getAllWearerInventoriesForStandardInventory(long wearerFunctionID, long productID,
			int prevMaxInventory) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<WearerInventory> all = new ArrayList<WearerInventory>();
		
		try {
			
			// Finds the rows that still carry the previous standard maximum, so they can be
			// reloaded and adjusted together.
			String sqlStatement =  "select b.wearerinventory_id from weareremployment a, wearerinventory b " +
					   "where a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id " + 
					   "and b.product_id = ? and b.maxinventory = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setInt(3, prevMaxInventory);
			
			rs = stmt.executeQuery();
			
			 while (rs.next()) {
				 
				WearerInventory wi = new WearerInventory(rs.getLong(1));
				
				// Each row is fully loaded one at a time, which issues an extra lookup per
				// inventory.
				load(wi);
				
				all.add(wi);
			 } 
			 
		} catch (Exception e) {
			// On failure the rows loaded so far are returned, and the list may be incomplete.
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return all;
		
	}
	
	@Override
	public int countWearerInventories(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = null;
			sqlStatement = "select count(1) from wearerinventory wi where wi.weareremployment_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			 
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
			}
			
			return rs.getInt(1);
			 
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs , stmt);
		}		
	}
	
	@Override
	public int countWearerInventoryWithCircInventory(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = null;
			// A row counts if it has items in circulation or free-of-charge quantity, even when
			// the other value is 0.
			sqlStatement = "select count(*) from wearerinventory wi where wi.weareremployment_id = ? and (circinventory > 0 or freeofchargeqty > 0) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			 
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
			}
			
			return rs.getInt(1);
			 
		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs , stmt);
		}		
	}
	
	@Override
	public void updateInventoriesForGDWearer(long wearerID, Date newDateActive, Date newDateInactive, Date oldDateActive, Date oldDateInactive) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Only rows whose dateactive equals the old active date or whose dateinactive equals
			// the old inactive date are changed. Both columns are then set to the new dates, even
			// if only one of them matched.
			String sqlStatement = 
					 "update wearerinventory set dateactive = ?,"
				   + "     dateinactive = ?,"
				   + "     systemuser_id = ?,"
				   + "     timestamp = ?"
				   + " where weareremployment_id in (select distinct weareremployment_id from                                "
				   + "                               weareremployment where wearer_id = ?)      " 
				   + "       and (dateactive = ? or dateinactive = ?) ";

			stmt= con.prepareStatement(sqlStatement);
			// One timestamp is shared by all rows in this update.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			stmt.setDate(1, newDateActive);
			stmt.setDate(2, newDateInactive);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, wearerID);
			stmt.setDate(6, oldDateActive);
			stmt.setDate(7, oldDateInactive);

			
			stmt.executeUpdate();
			
			 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public boolean hasWearerInventorySubstitutes(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		
		try {
			String sqlStatement = "select count(a.uniqueitem_id) from uniqueitem a, uniqueitemnonpool b " +
					"where a.uniqueitem_id = b.uniqueitem_id and b.wearerinventory_id = ? and a.substituteforproduct_id is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);			
			}
			// The first statement is closed here because the same variables are reused for the
			// second query; the finally block closes only the second pair.
			rs.close(); stmt.close();
			
			// Substitutes are counted over both unique items (via the non-pool link) and
			// non-unique items, and the two counts are added.
			sqlStatement = "select count(a.nonuniqueitem_id) from nonuniqueitem a where a.wearerinventory_id = ? and a.substituteforproduct_id is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count += rs.getInt(1);			
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		
		} finally {
			DbUtils.close(rs , stmt);
		}
		
		return count > 0;
	}
	
	@Override
	public ArrayList getAllWInvForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// A customer belongs to the plant either through its default business unit or through
			// an activity whose process business unit handles the inventory's product group. Only
			// rows whose loss charge date is before the cutoff and that still have items in
			// circulation are included.
			String sqlStatement = 
				  "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID, " +
				  "       WEMP.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.DEFAULTBUSINESSUNIT_ID " +
				  "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, BUSINESSUNIT B " +
				  "where WINV.LOSSCHARGEDATE < ? and WINV.CIRCINVENTORY > 0 and " +
				  "      WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = W.WEARER_ID and " +
				  "      W.CUSTOMER_ID = C.CUSTOMER_ID and " +
				  "      ((C.DEFAULTBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and " +
				  "        B.PLANT_ID = ?) or " + 
				  "       exists (select 1 " +
				  "               from CUSTOMERACTIVITIES CUA, PRODUCT PR, PRODUCTGROUP PRG " +
				  "               where CUA.CUSTOMER_ID = C.CUSTOMER_ID and " +
				  "                     CUA.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and " +
				  "                     CUA.ACTIVITY_ID = PRG.ACTIVITY_ID and " +
				  "                     PRG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID and " +
				  "                     PR.PRODUCT_ID = WINV.PRODUCT_ID and " +
				  "                     B.PLANT_ID = ? )) " + 
				  "order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lossChargeDateTill);
			// The plant ID is bound twice because both branches of the or test it.
			stmt.setLong(2, plantID);
			stmt.setLong(3, plantID);
			
			rs = stmt.executeQuery();
			
			// Only the keys and numbers needed for sorting and grouping are filled in; the rest of
			// each object is not loaded.
			ArrayList al = new ArrayList();
			while (rs.next()) {
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
				wInv.getWearerEmployment().setSequenceNumber(rs.getShort(3));
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(4)));
				wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(5)));
				wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(6));
				wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
				wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(8));
				wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(9)));
				al.add(wInv);
			}
			
			// Returns an empty list when nothing matches and null on failure.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs , stmt);
		}
	}
	
	@Override
	public void updateLossInvoiceLine(List wearerInventories) throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories, false);
	}
	
	@Override
	public void updateLossInvoiceLine(List wearerInventories, boolean invoiceAgain) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		// One timestamp is shared by every row in the batch.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			
			// Returns before preparing any statement when there is nothing to update.
			if (wearerInventories == null || wearerInventories.isEmpty()) {
				return;
			}
			
			String sqlStatement = 
					  "update WEARERINVENTORY W\r\n" + 
					  "   set LOSSCHARGEINVOICELINE_ID = ?, LOSSCHARGEMAXINVOICELINE_ID = ?, LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, timestamp = ?\r\n" + 
					  " where WEARERINVENTORY_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			
			Iterator it = wearerInventories.iterator();
			
			while (it.hasNext()) {
				
				WearerInventory wInv = (WearerInventory)it.next();
				
				// Inventories without a loss charge invoice line are skipped, even when
				// invoiceAgain is set.
				if (wInv.getLossChargeInvoiceLine() != null) {
					int idx = 1;
					
					// Normally stores the invoice lines and charge date held by the object. The
					// max invoice line is optional and is written as NULL when absent.
					if (!invoiceAgain) {
						stmt.setLong(idx++, wInv.getLossChargeInvoiceLine().getID());
						if (wInv.getLossChargeMaxInvoiceLine() != null) {
							stmt.setLong(idx++, wInv.getLossChargeMaxInvoiceLine().getID());
						} else {
							stmt.setNull(idx++, Types.INTEGER);
						}
						stmt.setDate(idx++, wInv.getLossChargeDate());
					} else {
						// When invoiceAgain is set, the invoice line is reset to 0 and the max
						// line and charge date are cleared, so the row no longer carries its
						// earlier invoice links.
						stmt.setLong(idx++, 0);
						stmt.setNull(idx++, Types.INTEGER);
						stmt.setDate(idx++, null);
					}
					stmt.setLong(idx++, getSysUserID());
					stmt.setTimestamp(idx++, timestamp);
					stmt.setLong(idx++, wInv.getID());
					
					// Rows are updated one at a time. If one fails, the rows before it stay
					// updated and the rest are not processed.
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
	 * Returns a raw list of WearerInventory for the given customer, or null when an error is
	 * handled instead of thrown.
	 */
	@Override
	public ArrayList getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	
    	try
    	{
    		// Returns only inventories that still have at least one uninvoiced, non-zero credit.
    		// The rows are locked for update, so this must run inside the caller's transaction
    		// until the credits are invoiced.
    		String sqlStatement
						=  "select " 
						+ 		  "WINV.WEARERINVENTORY_ID, "
						+ 		  "WINV.WEAREREMPLOYMENT_ID, "
						+ 		  "WINV.PRODUCT_ID, "
						+ 		  "WINV.SIZEDEFINITION_ID, "
						+ 		  "WINV.FINISHINGMETHOD_ID, "
						+ 		  "WINV.CIRCINVENTORY, "
						+ 		  "WEMP.LOCKER_ID, "
						+ 		  "LOCKER.BANK, "
						+ 		  "LOCKER.LOCKER, "
						+ 		  "WEARER.WEARER_ID, "
						+ 		  "WEARER.WEARERNUMBER, "
						+ 		  "WEARER.FULLNAME, "
						+ 		  "WEARER.CUSTOMEREMPLOYEENUMBER, "
						+ 		  "WEMP.SEQUENCENUMBER, "
								    
						+ 		  "WINV.SWINGSUITSTATUS, "
								  
						+ 		  "WINV.LOSSCHARGEINVOICELINE_ID, "
						+ 		  "IL.PRICE, "
								  
								//Costcenter information
						+ 		  "WEMP.DISTRIBUTIONPOINT_ID, "
						+ 		  "DIP.COSTCENTER_ID, "
						+ 		  "CC.CODE "
								  
						+ "from WEARERINVENTORY WINV "
						+ " left outer join INVOICELINE IL on WINV.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID "
						+ ", WEARER "
						+ ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
						+ ", DISTRIBUTIONPOINT DIP, COSTCENTER CC "
						+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
						+ "and WEMP.WEARER_ID = WEARER.WEARER_ID "
				                + "and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
						+ "and DIP.COSTCENTER_ID = CC.COSTCENTER_ID "
						+ "and WEARER.CUSTOMER_ID = ? "
						+ "and exists "
						        + "(select *"
			                               						+ " from WEARERINVENTORYCREDIT WIC "
			                  							+ "where WIC.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
			                 							+ "and nvl(WIC.INVOICEHEADER_ID, 0) = 0 "
			                 							+ "and WIC.AMOUNT <> 0)"
					+ "order by WINV.WEAREREMPLOYMENT_ID "
					+ " for update of WINV.WEARERINVENTORY_ID ";
			    
	    		stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
			
				rs = stmt.executeQuery();

    		
	    	ArrayList al = new ArrayList();
    		
			//Run through all records
		    	//Check increment
		    long lastWEmpID = -1;
		    
		    WearerEmployment wEmp = null;
    		while (rs.next())
        	{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setProduct(new Product(rs.getLong(3)));
				wInv.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				wInv.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				wInv.setCircInventory(rs.getInt(6));
				
				long wEmpID = rs.getLong(2);
				// Rows are ordered by WEAREREMPLOYMENT_ID, so all inventories of one employment
				// arrive together and share a single WearerEmployment instance. Removing the order
				// by would create duplicate employment objects.
				if (lastWEmpID != wEmpID)
				{
					lastWEmpID = wEmpID;
					wEmp = new WearerEmployment(wEmpID);
					// LOCKER is outer-joined, so a wearer without a locker yields getLong 0 and
					// null bank/locker strings, giving a Locker with ID 0 rather than no locker.
					wEmp.setLocker(new Locker(rs.getLong(7)));
					wEmp.getLocker().setBank(rs.getString(8));
					wEmp.getLocker().setLocker(rs.getString(9));
					wEmp.setWearer(new Wearer(rs.getLong(10)));
					wEmp.getWearer().setWearerNumber(rs.getLong(11));
					wEmp.getWearer().setFullName(rs.getString(12));
					wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(13));
					wEmp.setSequenceNumber(rs.getShort(14));
					
					//Costcenter information
					wEmp.setDistributionPoint(new DistributionPoint(rs.getLong(18)));
					wEmp.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(19)));
					wEmp.getDistributionPoint().getCostCenter().setCode(rs.getString(20));
				}
				wInv.setSwingSuitStatus(rs.getShort(15));
				
				long invLineID = rs.getLong(16);
				// getLong returns 0 for SQL NULL, so wasNull is checked first; an ID of 0 or below
				// is also treated as no loss charge line.
				if (!rs.wasNull() && invLineID > 0)
				{
					wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(invLineID));
					wInv.getLossChargeInvoiceLine().setPrice(rs.getDouble(17));
				}
				else
					wInv.setLossChargeInvoiceLine(null);
				
				wInv.setWearerEmployment(wEmp);
				
				al.add(wInv);
        	}
    		
    		return al;
    	}	
    	catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
    	finally
    	{
		DbUtils.close(rs, stmt);
	}
    	
    	// Reached only after ExceptionHandlerServer.handle returns without throwing; callers then
    	// receive null instead of a list.
    	return null;
	}
	
	/**
	 * Loads the credits of one inventory that are not yet on an invoice and locks them for update,
	 * so updateOpenCredits can mark them in the same transaction.
	 */
	@Override
	public ArrayList loadAllOpenCredits(long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmtLoadAll = null;
    	ResultSet rs = null;
		
        try
        {
        	stmtLoadAll = con.prepareStatement
			("select WEARERINVENTORYCREDIT_ID, "
			+		" RETURNDATE, "
			+		"QUANTITY, "
			+		"AMOUNT, "
			+		"SYSTEMUSER_ID, "
			+		"TIMESTAMP "
			+ "from WEARERINVENTORYCREDIT " 
			+ "where WEARERINVENTORY_ID = ? " 
			+ "and nvl(INVOICEHEADER_ID, 0) = 0 "
				//==> niet creditable als er debetlijn voor bestaat die niet is opgenomen in een factuur (in afwachting van afdruk)
			+ " and (exists ( select 1 from invoiceheader ih, invoiceline il "
			+ "              where ih.invoiceheader_id = il.invoiceheader_id "
			+ "             and WEARERINVENTORYCREDIT.losschargeinvoiceline_id = il.invoiceline_id "
			+ "             and ih.status_id = ? ) OR NVL(WEARERINVENTORYCREDIT.LOSSCHARGEINVOICELINE_ID, 0) = 0) "
			+ " for update of WEARERINVENTORYCREDIT_ID ");
        	
        	
        	
        	// Resolves the invoice status ID for code "IN"/"2" from the application cache in the
        	// session locale; it is bound to the status check in the exists clause.
        	long statusId = appServerCache.getStatusID("IN", "2", getSession().getLocale());
        	stmtLoadAll.setLong(1, wearerInventoryID);
        	stmtLoadAll.setLong(2, statusId);
        	
        	rs = stmtLoadAll.executeQuery();
			ArrayList result = new ArrayList();
			WearerInventoryCredit wic;
			while (rs.next())
			{
				wic = new WearerInventoryCredit(rs.getLong(1));
				wic.setReturnDate(rs.getDate(2));
				wic.setQuantity(rs.getInt(3));
				wic.setAmount(rs.getDouble(4));
				wic.setSystemUserID(rs.getLong(5));
				wic.setTimestamp(rs.getTimestamp(6));
				
				result.add(wic);
			}
			
			return result;
		}
		catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
		    	DbUtils.close(rs, stmtLoadAll);
		}
        
		return null;
	}
	
	/**
	 * Stamps every given credit with the invoice header, current user and one shared timestamp. A
	 * null or empty list does nothing. Each element must be a WearerInventoryCredit or the cast
	 * fails.
	 */
	@Override
	public void updateOpenCredits(List credits, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
		
    	// The timestamp is taken once so all credits updated in this call carry the same value.
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    	
    	try
        {
			if (credits == null || credits.isEmpty())
				return;
			
			String sqlStatement = "update WEARERINVENTORYCREDIT "
					+ "set INVOICEHEADER_ID = ?, "
						+ "SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? "
					+ "where WEARERINVENTORYCREDIT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
        	Iterator it = credits.iterator();
			WearerInventoryCredit wic;
        	while (it.hasNext())
        	{
				wic = (WearerInventoryCredit) it.next();

				stmt.setLong(1, invoiceHeaderID);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				
				stmt.setLong(4, wic.getID());
				
				// One update per credit; an ID with no matching row updates nothing and raises no
				// error.
				stmt.executeUpdate();
        	}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
		    	DbUtils.close(stmt);
		}
		
	}

	/**
	 * Loads every credit of an inventory, invoiced or not, with invoice number and date where an
	 * invoice header is set. Returns null on a handled error before the list is created.
	 */
	@Override
	public ArrayList<WearerInventoryCredit> loadAllWearerInventoryCredits(long wearerInventoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		
    	ArrayList<WearerInventoryCredit> all=null;
        try
        {
        	String sqlStatement = null;
        
			sqlStatement ="select a.wearerinventorycredit_id, "
					+ "a.returndate, a.quantity, a.amount, a.invoiceheader_id, "
					+ "a.systemuser_id, a.timestamp, b.invoicenumber, b.invoicedate "
					+ "from wearerinventorycredit a left outer join invoiceheader b "
					+					"on a.invoiceheader_id = b.invoiceheader_id "
					+ "where a.wearerinventory_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, wearerInventoryID);
        	rs = stmt.executeQuery();
			
        	// getFetchSize is only a driver hint and may be 0; it is used as initial capacity, not
        	// as a row count.
        	all = new ArrayList<WearerInventoryCredit>(rs.getFetchSize());
			WearerInventoryCredit wic;
			long invnr;
			while (rs.next())
			{
				wic = new WearerInventoryCredit(rs.getLong(1));
				wic.setReturnDate(rs.getDate(2));
				wic.setQuantity(rs.getInt(3));
				wic.setAmount(rs.getDouble(4));
				long id5 = rs.getLong(5);
				// An invoice header ID of 0 or below, including SQL NULL read as 0, means the
				// credit is not invoiced.
				if (id5>0) {
					wic.setInvoiceHeader(new InvoiceHeader(id5));
				} else {
					wic.setInvoiceHeader(null);
				}
				wic.setSystemUserID(rs.getLong(6));
				wic.setTimestamp(rs.getTimestamp(7));
				
				
				//Details invoice
				if (id5>0) {
					invnr = rs.getLong(8);
					// The header is outer-joined, so a header ID without a matching INVOICEHEADER
					// row gives a null number; -1 and a null date mark that case.
					if (rs.wasNull()) {
						wic.getInvoiceHeader().setInvoiceNumber(-1);
						wic.getInvoiceHeader().setInvoiceDate(null);
					} else {
						wic.getInvoiceHeader().setInvoiceNumber(invnr);
						wic.getInvoiceHeader().setInvoiceDate(rs.getDate(9));
					}
				}
				
				all.add(wic);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
		    	DbUtils.close(rs, stmt);
		}
        
		return all;
	}
	
	/**
	 * Selects active inventories of a customer, product and finishing method in a department
	 * number range, locked for an emblem update. A size or wearer function ID of -1 means no
	 * filter on it; for size, each row's size code is read instead.
	 */
	@Override
	public ArrayList getAllWearerInventoriesForUpdateEmblem(long customerID,
															long productID,
															long sizedefinitionID,
															long finishingmethodID,
															long wearerfunctionID,
															boolean bOverwriteExistingEmblem,
															long minDepNo,
															long maxDepNo,
															boolean connectYN) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	
    	try
    	{
			String sqlStatement = "";
			
	    		sqlStatement
							=  "select WINV.WEARERINVENTORY_ID, "
							+ 		  "WINV.WEAREREMPLOYMENT_ID, "
							+ 		  "WEARER.WEARER_ID, "
							+ 		  "WEARER.WEARERNUMBER, "
							+ 		  "WEARER.FULLNAME, "
							+ 		  "WINV.EMBLEMTEMPLATE_ID, "
							+ 		  "WEMP.SEQUENCENUMBER "
								  
							+ (sizedefinitionID==-1 ? ", SIZEDEFINITION.CODE " : "")
							
							+ "from WEARERINVENTORY WINV, DISTRIBUTIONPOINT D, DEPARTMENT DEP  "
							+ ", WEARER,    WEAREREMPLOYMENT WEMP   "
							+ (sizedefinitionID==-1 ? ", SIZEDEFINITION " : "")
							+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
							+ "and WEMP.WEARER_ID = WEARER.WEARER_ID "
							+ "AND WEARER.CUSTOMER_ID = ? "
							+ "AND WINV.PRODUCT_ID = ? "
							+ "AND WINV.FINISHINGMETHOD_ID = ? "
							+ "AND WINV.DATEACTIVE <= ? "
							+ "AND WINV.DATEINACTIVE >= ? "
							+ " AND WEMP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID  "
							+ " AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID  "
							+ " AND DEP.DEPARTMENTNUMBER >= ?  "
							+ " AND DEP.DEPARTMENTNUMBER <= ? ";
					
	 			if (sizedefinitionID != -1)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND WINV.SIZEDEFINITION_ID = ? ";
	 			}
	 			else
	 			{
					sqlStatement = sqlStatement
								+ " AND WINV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
	 			}
					
	 			if (wearerfunctionID!= -1)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND WEMP.WEARERFUNCTION_ID = ? ";
	 			}
				
	 			// Existing emblems are kept out of the result only when connecting without
	 			// overwrite; for disconnecting, all matching rows are returned.
	 			if (bOverwriteExistingEmblem == false && connectYN)
	 			{
	 				sqlStatement = sqlStatement
	 							+ " AND nvl(WINV.EMBLEMTEMPLATE_ID, 0) = 0 ";
	 			}
						
	 			sqlStatement = sqlStatement
							+ " order by WEARER.WEARERNUMBER "
							+ " for update of WINV.EMBLEMTEMPLATE_ID ";
	 			
	    		stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, finishingmethodID);
				stmt.setDate(4, ABSDateUtils.getTruncSysdate());
				stmt.setDate(5, ABSDateUtils.getTruncSysdate());
				
				stmt.setLong(6, minDepNo);
				stmt.setLong(7, maxDepNo);
				
				// Optional parameters follow the fixed seven in the same order as their SQL
				// clauses were appended, so both blocks must stay in step.
				int index=8;
	 			if (sizedefinitionID != -1)
	 			{
	 				stmt.setLong(index++, sizedefinitionID);
	 			}
				
	 			if (wearerfunctionID!= -1)
	 			{
	 				stmt.setLong(index++, wearerfunctionID);
	 			}
	 			
				rs = stmt.executeQuery();
    		
	    	ArrayList al = new ArrayList();
    		
			//Run through all records
    		WearerEmployment wEmp = null;
    		
			long wEmpID;
			long wEmbID;
    		while (rs.next())
        	{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				
				wEmpID = rs.getLong(2);
				// Each row gets its own WearerEmployment, unlike
				// getAllWearerInventoriesWithCredits which shares one per employment.
				wEmp = new WearerEmployment(wEmpID);
				wEmp.setWearer(new Wearer(rs.getLong(3)));
				wEmp.getWearer().setWearerNumber(rs.getLong(4));
				wEmp.getWearer().setFullName(rs.getString(5));
				
				wEmbID = rs.getLong(6);
				// wasNull distinguishes a missing emblem from an ID read as 0.
				if(rs.wasNull()) {
					wInv.setEmblemTemplate(null);
				} else {
					wInv.setEmblemTemplate(new EmblemTemplate(wEmbID));
				}
					
				wEmp.setSequenceNumber(rs.getShort(7));
				
				wInv.setWearerEmployment(wEmp);
				
				if (sizedefinitionID==-1)
				{
					wInv.setSizeDefinition(new SizeDefinition());
					wInv.getSizeDefinition().setCode(rs.getString(8));
				}
				
				al.add(wInv);
        	}
    		
    		return al;
    	}
    	catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
    	finally
    	{
			DbUtils.close(rs, stmt);
		}
    	
    	// Reached only when a handled error did not throw.
    	return null;
	}
	
	/**
	 * Update emblemtemplate_id attribute
	 * 
	 * @param winvID winvID
	 * @param emblemID emblemID
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean updateEmblem (long winvID, long emblemID)throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.prepareStatement("update wearerinventory "
						+ "\tset emblemtemplate_id = ?, systemuser_id = ?, timestamp = ? "
						+ "\twhere wearerinventory_id = ? ");					
			
				//bij emblemID = -999, verwijdering van het embleem
				if (emblemID == -999)
					stmt.setNull(1,  java.sql.Types.NUMERIC);
				else
						stmt.setLong(1, emblemID);	
				  
				stmt.setLong(2, getSession().getSysUserProfile().getID());		
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, winvID);		
				
			stmt.executeUpdate();
			// True means the update ran, even if no row had the given ID; false is returned only
			// after a handled error.
			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
    		DbUtils.close(stmt);        
		}

		return false;
	}
	
	/**
	 * Update remark bij wearerinventory, overschrijven
	 */
	@Override
	public void updateRemark(long wearerInventoryID, String newRemark) 
			throws ServerArchipelException {
	
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt =
				conn.prepareStatement(
					"update WEARERINVENTORY "
							+ "\tset REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ "\twhere WEARERINVENTORY_ID = ? "
							+ " and (REMARK != ? or REMARK is null)");

			int index = 1;
			stmt.setString(index++, newRemark);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, wearerInventoryID);
			stmt.setString(index, newRemark);

			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public String getUniqueItemForUpdateEmblem(long wearerInventoryID, long flagID,boolean connectYN) throws ServerArchipelException
	{		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUI = null;
		PreparedStatement stmtUpd = null;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtDelete = null;
		
		ResultSet rs = null;
		ResultSet rsUI = null;
		
		try
		{
			stmtUpd = conn.prepareStatement(" update uniqueitemflag "
											   +"\tset startdate = ?, systemuser_id = ?, timestamp = ? "
											   +"\twhere uniqueitem_id = ? and flag_id = ? ");
											   
			stmt = conn.prepareStatement(" select DISTINCT uinp.uniqueitem_id, ui.primaryid "
										+" from uniqueitemnonpool uinp, uniqueitem ui , wearerinventory wi "
										+" where uinp.wearerinventory_id = ?"
										+" and ui.uniqueitem_id = uinp.uniqueitem_id"
										+" and  wi.emblemtemplate_id is not null"
										+" and wi.wearerinventory_id = uinp.wearerinventory_id "
										+" and exists "
										+" (select etl.emblemtemplateline_id from emblemtemplateline etl " 
										+"     where etl.emblemtemplate_id = wi.emblemtemplate_id and "
										+"    not exists "
										+"      (select uie.uniqueitem_link_id from uniqueitememblem uie where uie.uniqueitem_link_id = ui.uniqueitem_id "
										+"        and (etl.product_id = uie.product_link_id and etl.sizedefinition_id =  uie.sizedefinition_link_id and " 
										+"          etl.emblemtype =  uie.emblemtype and etl.qtypergarment >= uie.quantity))) "
										+"UNION select DISTINCT uinp.uniqueitem_id, ui.primaryid "
										+"from uniqueitemnonpool uinp, uniqueitem ui, wearerinventory wi "
										+" where uinp.wearerinventory_id = ?"
										+" and ui.uniqueitem_id = uinp.uniqueitem_id"
										+" and wi.emblemtemplate_id is not null "
										+" and not exists "
										+" (select uie.uniqueitem_link_id from uniqueitememblem uie where uie.uniqueitem_link_id = ui.uniqueitem_id)");
																				
			stmtUI = conn.prepareStatement("select UIF.UNIQUEITEM_ID , UIF.STARTDATE  "
										+"from   UNIQUEITEMFLAG UIF "
										+" where   UIF.UNIQUEITEM_ID = ? "
										+" AND  UIF.FLAG_ID = ? "
										+"   for update of UIF.STARTDATE ");				
			
			stmtCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
			
			stmtDelete = conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
			
			stmt.setLong(1, wearerInventoryID);
			// The same inventory ID fills both halves of the UNION.
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();

			StringBuilder uniqueItem = new StringBuilder();
			Date currentdate = new Date(System.currentTimeMillis());
		
			while (rs.next())										   
			{
				stmtUI.setLong(1, rs.getLong(1));
				stmtUI.setLong(2, flagID);
				
				// rsUI is reassigned every loop without being closed; only the last one is closed
				// in finally.
				rsUI = stmtUI.executeQuery();
				
				if (connectYN == true)
				{
					if (rsUI.next())
					{
						// An existing flag is only moved to today when it starts in the future; a
						// flag already started is left alone and its item is not reported.
						if (rsUI.getDate(2).compareTo(currentdate) > 0)
						{
							stmtUpd.setDate(1, currentdate);
							stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
							stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
							stmtUpd.setLong(4, rsUI.getLong(1));
							stmtUpd.setLong(5, flagID);	
							stmtUpd.executeUpdate();
							
							ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
						}
					}
					else
					{
						stmtCreate.setLong(1, rs.getLong(1));
						stmtCreate.setLong(2, flagID);
						stmtCreate.setDate(3, currentdate);
						stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
						stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
						
						stmtCreate.execute();
						
						ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
					}
				}
				else {
					stmtDelete.setLong(1, rs.getLong(1));
					stmtDelete.setLong(2, flagID);
					stmtDelete.execute();
					
					ABSStringUtils.concatenateStringsToStringBuilder(uniqueItem, new String[] {rs.getString(2) + "; "});
				}
			}
			
			return uniqueItem.toString();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
				// Statements are closed one by one in a guarded block so a close failure is passed
				// to the handler and does not hide the earlier result.
				try {
					DbUtils.close(rs);					
					  
					if ( rsUI != null ) { 
						rsUI.close();
					}
					DbUtils.close(stmt);
					
					if ( stmtUpd != null ) { 
						stmtUpd.close();
					}
					if ( stmtCreate != null ) { 
						stmtCreate.close();
					}
					if ( stmtUI != null ) { 
						stmtUI.close();
					}
					if ( stmtDelete != null ) { 
						stmtDelete.close();
					}
					
				} catch ( Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		
		return "";
	}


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

    
    /**
     * Looks for the emblem template on the customer's product list row that is active now; the
     * caller's template is the fallback.
     */
    private EmblemTemplate getEmblemTemplateFromWearerFunctionLookInPlpc(long customerId, long productId, EmblemTemplate emblemTemplate) throws SQLException, ServerArchipelException{
        
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	
        	String sqlStatement = "select P.EMBLEMTEMPLATE_ID, " + 
			        		       "       E.CODE, " + 
			        		       "       E.DESCRIPTION " + 
			        		       "  from PRODUCTLISTPERCUSTOMER P, " + 
			        		       "        EMBLEMTEMPLATE E " + 
			        		       " where P.CUSTOMER_ID = ? " + 
			        		       "   and P.PRODUCT_ID = ? " + 
			        		       "   and P.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID " +
			        		       "   and P.DATEACTIVE <= sysdate " + 
			        		       "   and sysdate < P.DATEINACTIVE";
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, customerId);
            stmt.setLong(2, productId);
           
            rs = stmt.executeQuery();
            
            // Only the first active row is used; if there is none, or its template id is null, the
            // passed-in template is returned unchanged.
            if (rs.next()){
            	long id = rs.getLong(1);
            	if (!rs.wasNull()) {
            		emblemTemplate = new EmblemTemplate(id);
            		emblemTemplate.setCode(rs.getString(2));
            		emblemTemplate.setDescription(rs.getString(3));
            	}
            } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        
        return emblemTemplate;
    }
    
    /**
     * Like the plain lookup, but it narrows by size and finishing method and accepts star rows for
     * either.
     */
    private EmblemTemplate getEmblemTemplateFromWearerFunctionLookDeeperInPlpc(long customerId, long productId, long sizeId, long finishingId, EmblemTemplate emblemTemplate) throws SQLException, ServerArchipelException{
        
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	
        	long sizeStarID = pdSizeDefinition.getSizeStarID();
        	long finishingMethodStarID = pdFinishingMethod.getFinishingMethodStarID();
        	
        	// The placeholders of this SQL are filled in a fixed order: customer, product, size
        	// pair, finishing pair, then the order-by values. The binding below must follow the
        	// same conditions.
        	String sqlStatement = getSQLForLookingInPlpcForAllSizesOrAllFm(sizeId,finishingId);
        	stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            // Each filter gets the asked id and the star id, so rows for that exact value or for
            // the star value both match.
            if(sizeId > 0){
            	stmt.setLong(idx++, sizeId); 
                stmt.setLong(idx++, sizeStarID);
            }
            if(finishingId > 0){
            	stmt.setLong(idx++, finishingId); 
                stmt.setLong(idx++, finishingMethodStarID);
            }
            // These feed the abs() ordering, so an exact size or finishing match sorts before the
            // star row.
            if(sizeId > 0){
                stmt.setLong(idx++, sizeId);
            }
            if(finishingId > 0){
                stmt.setLong(idx++, finishingId);
            }
           
            rs = stmt.executeQuery();
            
            if (rs.next()){
            	long id = rs.getLong(1);
            	if (!rs.wasNull()) {
            		emblemTemplate = new EmblemTemplate(id);
            		emblemTemplate.setCode(rs.getString(2));
            		emblemTemplate.setDescription(rs.getString(3));
            	}
            } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        
        return emblemTemplate;
    }
    
    /**
     * A size or finishing id of 0 or less drops both its filter and its ordering term. Only the
     * first row is read by the caller, so the order decides which template wins.
     */
    private String getSQLForLookingInPlpcForAllSizesOrAllFm(long sizeId, long finishingId){
    	String sqlStatement = "select P.EMBLEMTEMPLATE_ID, " + 
        					   "       E.CODE, " + 
        					   "       E.DESCRIPTION " + 
        					   "  from PRODUCTLISTPERCUSTOMER P, " + 
        					   "        EMBLEMTEMPLATE E " + 
        					   " where P.CUSTOMER_ID = ? " + 
        					   "   and P.PRODUCT_ID = ? "  +
        					   "   and P.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID " + 
        					   "   and P.DATEACTIVE <= sysdate " +
        					   "   and sysdate < P.DATEINACTIVE";
    	if(sizeId > 0){
            sqlStatement +=   " and (P.SIZEDEFINITION_ID = ? or P.SIZEDEFINITION_ID = ?) ";
        }
        if(finishingId > 0){
            sqlStatement += " and (P.FINISHINGMETHOD_ID = ? or P.FINISHINGMETHOD_ID = ?) ";
        }
        if(sizeId > 0){
            sqlStatement += " order by abs(P.SIZEDEFINITION_ID - ?) ";
            if(finishingId > 0){
                sqlStatement += " , abs(P.FINISHINGMETHOD_ID - ?) ";
            }
        } else if (finishingId > 0){
            sqlStatement += " order by abs(P.FINISHINGMETHOD_ID - ?) ";
        }
        return sqlStatement;
	}    

	@Override
	public ArrayList<WearerInventory> getAllInventoriesForProductConversion(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long wearerEmploymentID) throws ServerArchipelException {
		
		
		
		
		 final Connection con = Transaction.getConnection();
	     PreparedStatement stmt = null;
	     ResultSet rs = null;
	     // If the handler does not throw, a failure before the list is built returns null rather
	     // than an empty list.
	     ArrayList<WearerInventory> result = null;
         
	     try {
	    	String sqlStatement = "select wi.wearerinventory_id, we.sequencenumber, w.wearer_id, w.wearernumber \n" + 
							      "from wearerinventory wi, weareremployment we, wearer w \n" + 
							      "where wi.weareremployment_id = we.weareremployment_id \n" + 
							      "      and we.wearer_id = w.wearer_id \n" + 
							      "      and w.customer_id = ? \n" + 
							      "      and wi.product_id = ? \n" + 
							      "      and wi.sizedefinition_id = ? \n" + 
						          (finishingMethodID > 0 ? "      and wi.finishingmethod_id = ? \n" : "\n") + 
							      (wearerEmploymentID > 0 ? " and wi.weareremployment_id = ?\n" : "\n") +
							      "order by w.wearernumber, we.sequencenumber ";
	    	
	        stmt = con.prepareStatement(sqlStatement);
	        
	        int index = 1;

	        stmt.setLong(index++, customerID);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, sizeDefinitionID);
	        
	        // A finishing or employment id of 0 or less leaves out its filter, and so also its
	        // placeholder.
	        if (finishingMethodID > 0)
	        	stmt.setLong(index++, finishingMethodID);

	        if (wearerEmploymentID > 0)
	        	stmt.setLong(index++, wearerEmploymentID);
	        
	        rs = stmt.executeQuery();
	        
	        // The fetch size is only used as the first capacity of the list; it does not limit the
	        // result.
	        result = new ArrayList<WearerInventory>(rs.getFetchSize());
	        WearerInventory wi = null;
	        while (rs.next()) {
	            wi = new WearerInventory(rs.getLong(1));

	            // set standard info	            
	            load(wi);
	            
	        	// set employment sequence number
	            wi.getWearerEmployment().setSequenceNumber(rs.getShort(2));
	            
	        	// set Wearer Object
	        	wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(3)));
	        	wi.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(4));
	        	
	            result.add(wi);
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
        
        return result;
	}
    
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getAllInventoriesForInvoiceCategory(
			long wearerInvoiceCategoryID) throws ServerArchipelException {
		
		
		
		
		 final Connection con = Transaction.getConnection(); //get the connection
	     PreparedStatement stmt = null;
	     ResultSet rs = null;
         ArrayList result = new ArrayList();
	     
	     try {
	    	String sqlStatement =
	    	        "select wi.wearerinventory_id,\n" +
	    	        "       wi.dateactive,\n" +
	    	        "       wi.dateinactive,\n" +
	    	        "       w.wearer_id,\n" +
	    	        "       w.wearernumber,\n" +
	    	        "       w.fullname,\n" +
	    	        "       p.product_id,\n" +
	    	        "       p.code,\n" +
	    	        "       (select pd.description\n" +
	    	        "          from product_desc pd\n" +
	    	        "         where pd.product_id = p.product_id\n" +
	    	        "           and pd.language_id = ?),\n" +
	    	        "       sd.code,\n" +
	    	        "       (select sdd.description\n" +
	    	        "          from sizedefinition_desc sdd\n" +
	    	        "         where sdd.sizedefinition_id = sd.sizedefinition_id\n" +
	    	        "           and sdd.language_id = ?),\n" +
	    	        "       fm.code,\n" +
	    	        "       (select fmd.description\n" +
	    	        "          from product_desc fmd\n" +
	    	        "         where fmd.product_id = fm.finishingmethod_id\n" +
	    	        "           and fmd.language_id = ?)\n" +
	    	        "  from wearerinventory  wi,\n" +
	    	        "       weareremployment we,\n" +
	    	        "       wearer           w,\n" +
	    	        "       product          p,\n" +
	    	        "       sizedefinition   sd,\n" +
	    	        "       finishingmethod  fm\n" +
	    	        " where wi.wearerinvoicecategory_id = ?\n" +
	    	        "   and wi.weareremployment_id = we.weareremployment_id\n" +
	    	        "   and we.wearer_id = w.wearer_id\n" +
	    	        "   and wi.product_id = p.product_id\n" +
	    	        "   and wi.sizedefinition_id = sd.sizedefinition_id\n" +
	    	        "   and wi.finishingmethod_id = fm.finishingmethod_id\n" +
	    	        "";
	    	
	        stmt = con.prepareStatement(sqlStatement);
	        
	        int index = 1;
	        //Language_id 3 numbers
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, wearerInvoiceCategoryID);
	        
	        rs = stmt.executeQuery();
	        WearerInventory wi = null;
	        // The read index starts again at 1 for each row and must follow the select list order
	        // exactly.
	        while (rs.next()) {
	        	index = 1;
	        	wi = new WearerInventory(rs.getLong(index++));
	        	wi.setDateActive(rs.getDate(index++));
	        	wi.setDateInActive(rs.getDate(index++));
	        	
	        	WearerEmployment employment = new WearerEmployment();
	        	Wearer wearer = new Wearer(rs.getLong(index++));
	        	wearer.setWearerNumber(rs.getLong(index++));
	        	wearer.setFullName(rs.getString(index++));
	        	Product product = new Product(rs.getLong(index++));
	        	product.setCode(rs.getString(index++));
	        	
	        	product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	
	        	wi.setProduct(product);
	        	
	        	// Size and finishing method are built without ids; only code and description come
	        	// from this query.
	        	SizeDefinition size = new SizeDefinition();
	        	size.setCode(rs.getString(index++));
	        	size.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	wi.setSizeDefinition(size);
	        	
	        	FinishingMethod finMethod = new FinishingMethod();
	        	finMethod.setCode(rs.getString(index++));
	        	// The finishing description is looked up in product_desc by finishing method id,
	        	// as the query is written.
	        	finMethod.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
	        	wi.setFinishingMethod(finMethod);

	        	employment.setWearer(wearer);
	        	wi.setWearerEmployment(employment);
	        	
	        	
	            result.add(wi);
	        }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      // On error this returns null, not the partial list.
	      return null;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
        
        return result;
		
	}
	
	
	@Override
	public int getInventoryForCustomerProductSizeFMForImageCare(final long customerID, final long productID, final long sizeID, final long fmID,
			final Date invoiceDate, boolean returnMaxInventory) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) , "+ 		
								  " sum(WINV.MAXINVENTORY) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER "+
						          "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " + 
						          "and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.CUSTOMER_ID = ? and WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 and WINV.PRODUCT_ID = ? and WINV.FINISHINGMETHOD_ID = ? and " + 
						          (sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : " " +
                                   " not exists( select 1 "+
                                                "from PRODUCTLISTPERCUSTOMER PLPC "+
                                               "where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " + 
                                                 "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
                                                 "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID " +
                								 "and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +						         
                								 "and PLPC.DATEACTIVE <= ? " +
                								 "and PLPC.DATEINACTIVE >= ? " +
            						        ") and ")+
						          "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? " +
						          "or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) " +
	                              "and (exists(select 1 from nonuniqueitem nui "+
	                                           		 "where nui.wearerinventory_id =  WINV.WEARERINVENTORY_ID) " +    
	                                   "or   exists(select 1 "+
	                                                 "from UNIQUEITEMNONPOOL U1, UNIQUEITEM U2	"+          
	                                                "where U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID "+
	                                                  "and U1.FREEEXTRAGARMENT <> 'Y' "+
	                                                  "and U2.STATUS_ID = ? "+ // in_circumulation
	                                                  "and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) " +
	                                              ") ";
			
	        stmt = con.prepareStatement(sqlStatement); 
	        int index = 1;
	        stmt.setLong(index++, customerID);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, fmID);
	        
	        // This must mirror the branch in the SQL text: a real size binds one id, the special
	        // size binds the two PLPC dates instead.
	        if(sizeID != pdProductListPerCustomer.getSpecialSizeID()){
	        	stmt.setLong(index++, sizeID);
	        } else {
	        	stmt.setDate(index++, invoiceDate);
	        	stmt.setDate(index++, invoiceDate);
	        }
	        
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        // Only inventories with a non-unique item, or a unique item that is in circulation and
	        // not a free extra garment, are counted.
	        stmt.setLong(index++, getStatusInCircID());
	          	        	        
	        rs = stmt.executeQuery();
	        	        	        
	        // The two sums come back as one row even when no rows match, and getInt reads SQL null
	        // as 0, so an empty match yields 0. A negative circulation total is clamped to 0, but
	        // the max inventory sum is returned as is.
	        if (rs.next()){
	        	int circWithoutReturned = rs.getInt(1);
	        	circWithoutReturned = (circWithoutReturned>0) ? circWithoutReturned : 0;
	        	return (returnMaxInventory ? rs.getInt(2) : circWithoutReturned);
	        }
	        else{
	        	return 0;
	        }
	        
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	@Override
	public int getInventoryForCustomerProductSizeFM(final long customerID, final long productID, final long sizeID, final long fmID,
			final Date invoiceDate, boolean returnMaxInventory, boolean hasImageCare, int budgetProtectionType) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// second column: number of customer-owned unique items per inventory
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) , " +
								  "       (select  count (distinct  U2.UNIQUEITEM_ID)"+
								  			"		from  UNIQUEITEMNONPOOL U1, UNIQUEITEM U2" +
				 				 			" 		where  U1.UNIQUEITEM_ID = U2.UNIQUEITEM_ID" +
				 				 			" 		and  U2.CUSTOMEROWNED = 'Y'" +
				 				 			" 		and  U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " + 
				 				 			"    group by u1.wearerinventory_id), " + 		
								  " sum(WINV.MAXINVENTORY) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER " + 
								  (budgetProtectionType > 0 ? ", DISTRIBPOINTBGPROTECTION DIPBP " : "") + 
						          "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " + 
						          "and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.CUSTOMER_ID = ? and WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 and WINV.PRODUCT_ID = ? and WINV.FINISHINGMETHOD_ID = ? and " +
						          (budgetProtectionType == 6 ? getConditionForBudgetProtectionEmblem() : " ") + 
						          (sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : " " +
                                   " not exists( select 1 "+
                                                "from PRODUCTLISTPERCUSTOMER PLPC "+
                                               "where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " + 
                                                 "and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
                                                 "and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID " +
                								 "and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +						         
                								 "and PLPC.DATEACTIVE <= ? " +
                								 "and PLPC.DATEINACTIVE >= ? " +
                								 "and PLPC.IMAGECARE is not null " +
                								 "and PLPC.IMAGECARE <> 0 " +
            						        ") and ")+
						          "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or WINV.TEMPORARYRENTSTOPENDDATE < ? " +
						          "or nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))" + 
						          (budgetProtectionType > 0 ? " and DIPBP.DISTRIBUTIONPOINT_ID = WEMP.DISTRIBUTIONPOINT_ID " + selectForBgProtection(budgetProtectionType) : "") +
						          " group by winv.wearerinventory_id ";
	        stmt = con.prepareStatement(sqlStatement); 
	        int index = 1;
	        stmt.setLong(index++, customerID);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	        stmt.setLong(index++, productID);
	        stmt.setLong(index++, fmID);
	        
	        // This block runs only for budget protection type 6 with the GEPCHARGELEVEL setting at
	        // 1, while the emblem condition text is added for every type 6; both gates must stay
	        // in line with that condition's placeholders or every later binding shifts.
	        if (budgetProtectionType == 6 && systemSettingsAndModulesMgr.getIntSettingValue("GEPCHARGELEVEL") == 1) {
				stmt.setLong(index++, sizeID);
				stmt.setDate(index++, invoiceDate);
				// Only this line advances no index, so the next setter reuses the last date slot;
				// the count of slots written here must match the placeholders that
				// getConditionForBudgetProtectionEmblem adds.
				stmt.setDate(index, invoiceDate);
			}
	        // This test must match the one that built the SQL: a real size binds one id, the
	        // special size binds the two PLPC date slots of the not-exists filter.
	        if(sizeID != pdProductListPerCustomer.getSpecialSizeID()){
	        	stmt.setLong(index++, sizeID);
	        } else {
	        	stmt.setDate(index++, invoiceDate);
	        	stmt.setDate(index++, invoiceDate);
	        }
	        
	        stmt.setDate(index++, invoiceDate);
	        stmt.setDate(index++, invoiceDate);
	          	        	        
	        rs = stmt.executeQuery();
	        	        	        
	        // The query groups by inventory, so only the first group's sums are read here. For
	        // example, circulation 5 with returned 2 and 1 customer-owned item gives 3 - 1 = 2.
	        if (rs.next()){
	        	int circWithoutReturned = rs.getInt(1);
	        	int qtyCOG = rs.getInt(2);
	        	
	        	circWithoutReturned = (circWithoutReturned>0) ? circWithoutReturned : 0;
	        	// The customer-owned count is taken off after the clamp, so the result can go
	        	// below zero; with max inventory the clamp does not apply.
	        	return (returnMaxInventory ? rs.getInt(3) - qtyCOG : circWithoutReturned - qtyCOG);
	        }
	        else{
	        	return 0;
	        }
	        
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
    
    /**
     * Passes null as the fourth argument of the four-argument overload.
     */
    public void attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean remove, Boolean forFree) throws ServerArchipelException{
		attachOrRemoveFlagUniqueItem(wi, remove, forFree, null);
	}



    @Override
    public void attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer) throws ServerArchipelException {
        List<Object> automaticFlags = loadAutomaticFlags(wi);
        // Element 0 tells whether automatic flagging applies; if it does not, nothing is read or
        // changed.
        if (!(Boolean) automaticFlags.get(0)) {
            return;
        }
        // Elements 1 to 4 of the list are read by position and cast to Flag, so their order must
        // match loadAutomaticFlags.
        Flag flagManualReturnToStock = (Flag) automaticFlags.get(1);
        Flag flagAutomaticReturnToStock = (Flag) automaticFlags.get(2);
        Flag flagAutomaticReplace = (Flag) automaticFlags.get(3);
        Flag flagReturnToStock = (Flag) automaticFlags.get(4);
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        try {
            String query = getWiStatementForDecrease(wi, flagRemove, forFree, wearer, flagManualReturnToStock, false, false);
            stmt = conn.prepareStatement(query);
            // Parameters are bound in the same order that getWiStatementForDecrease emits its
            // placeholders: the wearer or inventory id first, then the flag ids.
            int idx = 1;
            if (wearer == null) {
                stmt.setLong(idx++, wi.getID());
            } else {
                stmt.setLong(idx++, wearer.getID());
                if (wi != null) {
                    stmt.setLong(idx++, wi.getID());
                }
            }
            if (!flagRemove) {
                stmt.setLong(idx++, flagManualReturnToStock.getID());
                // When an automatic flag is missing, -1 fills its placeholder so that the NOT IN
                // list still has three values.
                stmt.setLong(idx++, flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1);
                stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
            } else {
                stmt.setLong(idx++, flagReturnToStock.getID());
            }
            rs = stmt.executeQuery();
            int index = 1;
            Date currentdate = new Date(System.currentTimeMillis());
            boolean allFlagRemove = false;
            int qtyToBeReturned = -1;
            if (wi != null) {
                qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
                if (forFree != null && forFree) {
                    qtyToBeReturned = wi.getQtyToBeReturnedDecreaseFree();
                }
            }
            // With selection mode 0 and nothing left to return, the remove branch clears the flag
            // on every selected item, not just a counted number.
            if (flagRemove && wi != null && wi.getSelectFlagReturn() == 0 && qtyToBeReturned == 0) {
                allFlagRemove = true;
            }
            boolean createFlag = false;
            int qtyFlagged = 0;
            stmtCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
            stmtDelete = conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
            // Rows are consumed in the order set by the query. With an inventory, the loop stops
            // after qtyToBeReturned rows unless allFlagRemove is set; with a wearer it runs
            // through every row.
            while (rs.next() && ((wi != null && (allFlagRemove || index <= qtyToBeReturned)) || wearer != null)) {
                if (!flagRemove) {
                    createFlag = true;
                    // without an inventory, items already carrying the manual flag are skipped
                    if (wi == null) {
                        // Column 3 (HAS_MANUAL_MAXINV_FLAG) is selected only when wi is null, so
                        // it must be read only in that case.
                        if (rs.getLong(3) > 0) {
                            createFlag = false;
                        }
                    }
                    if (createFlag) {
                        stmtCreate.setLong(1, rs.getLong(1));
                        stmtCreate.setLong(2, flagReturnToStock.getID());
                        // For a wearer, the start date is the wearer's inactive date, except when
                        // the inventory has a maximum of 0; then it is today.
                        stmtCreate.setDate(3, (wearer != null && (wi == null || wi.getMaxInventory() != 0)) ? wearer.getDateInactive() : currentdate);
                        stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
                        stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                        stmtCreate.execute();
                        // qtyFlagged counts inserted rows, so items skipped because they already
                        // carry the manual flag do not lower the remaining quantity.
                        qtyFlagged += stmtCreate.getUpdateCount();
                    }
                } else {
                    stmtDelete.setLong(1, rs.getLong(1));
                    stmtDelete.setLong(2, flagReturnToStock.getID());
                    stmtDelete.execute();
                }
                index++;
            }
            if (wi != null) {
                if (forFree != null && forFree) {
                    // For free items the remaining free quantity is reset to 0, whatever number
                    // was flagged.
                    wi.setQtyToBeReturnedDecreaseFree(0);
                } else {
                    // The remaining quantity is cut by the items actually flagged and floored at
                    // 0. For example, 5 requested and 7 flagged gives 0; 5 requested and 3 flagged
                    // gives 2.
                    int diff = wi.getQtyToBeReturnedDecreaseMax() - qtyFlagged;
                    wi.setQtyToBeReturnedDecreaseMax(diff < 0 ? 0 : diff);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtDelete);
        }
    }

    @Override
    public int attachOrRemoveFlagUniqueItemWhenReturned(WearerInventory wi, Wearer wearer) throws ServerArchipelException {
        Flag flagManualReturn = null;
        Flag flagAutomaticReturnToStock = null;
        try {
            flagManualReturn = appServerCache.getAutoFlag(26);
            flagAutomaticReturnToStock = getAutomaticFlag(16);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // The update runs only when both flags resolved and an inventory was given; otherwise 0 is
        // returned.
        if (flagManualReturn != null && wi != null && flagAutomaticReturnToStock != null) {
            Connection conn = Transaction.getConnection();
            PreparedStatement stmtCreate = null;
            try {
                // Moves the manual-return flag to the automatic return-to-stock flag. This applies
                // only to this wearer's items in the given inventory.
                stmtCreate = conn.prepareStatement("update  UNIQUEITEMFLAG " + " set UNIQUEITEMFLAG.flag_id = ? , " + " systemuser_id = ? , " + " timestamp = ? " + " where exists (" + "select 1" + "\r\n" + "from wearer w, uniqueitemnonpool uinp, weareremployment we \n" + "where uinp.weareremployment_id = we.weareremployment_id  \n" + "and we.wearer_id = w.wearer_id \n" + "and w.wearer_id = ? \n" + "and uinp.wearerinventory_id = ? \n" + "and uinp.uniqueitem_id = uniqueitemflag.uniqueitem_id" + ")  " + " and flag_id = ?");
                stmtCreate.setLong(1, flagAutomaticReturnToStock.getID());
                stmtCreate.setLong(2, getSession().getSysUserProfile().getID());
                stmtCreate.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmtCreate.setLong(4, wearer.getID());
                stmtCreate.setLong(5, wi.getID());
                stmtCreate.setLong(6, flagManualReturn.getID());
                stmtCreate.execute();
                // Returns the number of flag rows changed.
                return stmtCreate.getUpdateCount();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmtCreate);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        return 0;
    }

    private String getWiStatementForDecrease(WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer, Flag flagManualReturnToStock, boolean checkCOG, boolean excludeUIMBYO) {
        // The placeholder order here must match the binding in attachOrRemoveFlagUniqueItem: first
        // the wearer or inventory id, then one flag id when removing or three when adding. The
        // checkCOG placeholder comes last. The ORDER BY ends with the unique item id, so the order
        // is fixed even when the sort keys are tied.
        return "select distinct UINP.UNIQUEITEM_ID, UI.PRIMARYID " + (wi == null ? ", (select count(*)      from UNIQUEITEMFLAG UIF     where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID       and UIF.FLAG_ID = " + flagManualReturnToStock.getID() + ") as HAS_MANUAL_MAXINV_FLAG " : "") + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? ", UIFI.DAYSINCIRCPREVISSUE + nvl(GETDATEDIFF(sysdate, UIFI.LASTISSUEDATE),0) as DAYS " : getWashesTotalAttribute(wi)) + (wi != null && wi.getSelectFlagReturn() == 6 ? ", UI.LASTSCANDATE" : "") + " from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI " + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? ", UNIQUEITEMFIXEDINFO UIFI " : "") + " where " + (wearer == null ? " UINP.WEARERINVENTORY_ID = ? " : getWhereClauseForWiStatementForDecrease(wi)) + (!flagRemove ? " and not exists (select UIF.UNIQUEITEM_ID                    from UNIQUEITEMFLAG UIF                   where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \t\t\t\t             and UIF.FLAG_ID in (?, ?, ?) ) " : " and exists (select UIF.UNIQUEITEM_ID                from UNIQUEITEMFLAG UIF               where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \t\t\t\t         and UIF.FLAG_ID = ? ) ") + (excludeUIMBYO ? " and not exists (select UIMBYO.UNIQUEITEM_LINK_ID                   from UNIQUEITEMMBYO UIMBYO                   where UIMBYO.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID is not null)" : "") + " and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + (forFree != null ? " and UINP.FREEEXTRAGARMENT = '" + getForFreeAttributeValue(forFree) + "' " : "") + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? " and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " : "") + (checkCOG ? " and UI.CUSTOMEROWNED = ? " : "") + " order by " + getOrderByClauseOfWiStatementForDecrease(wi, flagRemove) + " UINP.UNIQUEITEM_ID asc";
    }

    private String getForFreeAttributeValue(Boolean forFree) {
        return forFree ? "Y" : "N";
    }

    private String getWashesTotalAttribute(WearerInventory wi) {
        // WASHESTOTAL is selected only for modes 4 and 5. It is not added when the DAYS column is
        // chosen instead.
        return (wi != null && (wi.getSelectFlagReturn() == 4 || wi.getSelectFlagReturn() == 5)) ? ", UI.WASHESTOTAL " : "";
    }

    private String getWhereClauseForWiStatementForDecrease(WearerInventory wi) {
        // With an inventory, this takes two parameters, the wearer id and then the inventory id.
        // Without one, it takes only the wearer id and covers all of that wearer's employments.
        return wi != null ? " UINP.WEARERINVENTORY_ID in (select WINV.WEARERINVENTORY_ID                                 from WEARER W, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t WEAREREMPLOYMENT WE,                                     WEARERINVENTORY WINV                                where W.WEARER_ID = ?                                  and W.WEARER_ID = WE.WEARER_ID                                  and WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID                                  and WINV.WEARERINVENTORY_ID = ?)  " : " UINP.WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID                                  from WEARER W, WEAREREMPLOYMENT WE                                 where W.WEARER_ID = ?                                   and W.WEARER_ID = WE.WEARER_ID) ";
    }

    private String getOrderByClauseOfWiStatementForDecrease(WearerInventory wi, boolean flagRemove) {
        return getFlagRemoveOldestItems(wi, flagRemove);
    }

    private String getFlagRemoveOldestItems(WearerInventory wi, boolean flagRemove) {
        // The selection mode picks the sort: 2 and 3 sort by DAYS, 4 and 5 by washes and 6 by last
        // scan date; any other mode sorts only by the unique item id. Removing a flag reverses the
        // direction used for adding it.
        return (wi != null && wi.getSelectFlagReturn() == 2) ? getFlagRemoveSortingAscCondition(flagRemove) : getFlagRemoveNewestItems(wi, flagRemove);
    }

    private String getFlagRemoveNewestItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 3) ? getFlagRemoveSortingDescCondition(flagRemove) : getFlagRemoveMostWashedItems(wi, flagRemove);
    }

    private String getFlagRemoveMostWashedItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 4) ? getFlagRemoveWashesTotalAscCondition(flagRemove) : getFlagRemoveLeastWashedItems(wi, flagRemove);
    }

    private String getFlagRemoveLeastWashedItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 5) ? getFlagRemoveWahesTotalSortingDescCondition(flagRemove) : getFlagRemoveNotScannedMostRecentlyItems(wi, flagRemove);
    }

    private String getFlagRemoveNotScannedMostRecentlyItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 6) ? getFlagRemoveLastScanDateCondition(flagRemove) : "";
    }

    private String getFlagRemoveLastScanDateCondition(boolean flagRemove) {
        return flagRemove ? "UI.LASTSCANDATE desc," : "UI.LASTSCANDATE asc,";
    }

    private String getFlagRemoveWahesTotalSortingDescCondition(boolean flagRemove) {
        return flagRemove ? "UI.WASHESTOTAL desc," : "UI.WASHESTOTAL asc,";
    }

    private String getFlagRemoveWashesTotalAscCondition(boolean flagRemove) {
        return flagRemove ? "UI.WASHESTOTAL asc," : "UI.WASHESTOTAL desc,";
    }

    private String getFlagRemoveSortingDescCondition(boolean flagRemove) {
        return flagRemove ? "DAYS desc," : "DAYS asc,";
    }

    private String getFlagRemoveSortingAscCondition(boolean flagRemove) {
        return flagRemove ? "DAYS asc," : "DAYS desc,";
    }

    @Override
    public String existsWearerInventoryWithDifferentFinishMethod(long customerID, long wearerID, long employmentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select (select fm.code from finishingmethod fm where fm.finishingmethod_id = WINV.finishingmethod_id) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.WEARER_ID = ? and WEMP.WEAREREMPLOYMENT_ID = ? and WEARER.CUSTOMER_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ?  and WINV.FINISHINGMETHOD_ID != ?  ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wearerID);
            stmt.setLong(index++, employmentID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            rs = stmt.executeQuery();
            // Returns the code of the first inventory found with a different finishing method, or
            // null if there is none.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public SizeDefinition getSizeFromWI(long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition size = null;
        try {
            String sqlStatement = "select winv.sizedefinition_id  from wearerinventory winv, weareremployment wemp where winv.weareremployment_id = wemp.weareremployment_id  and winv.product_id = ?  and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();
            // Only the first matching inventory row is used; if there is no row, the result is
            // null.
            if (rs.next()) {
                size = new SizeDefinition(rs.getLong(1));
                genericLoadInfo(size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return size;
    }

    @Override
    public FinishingMethod getFinishingMethodFromWI(long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FinishingMethod fm = null;
        try {
            String sqlStatement = "select winv.finishingmethod_id  from wearerinventory winv, weareremployment wemp where winv.weareremployment_id = wemp.weareremployment_id  and winv.product_id = ?  and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();
            // Only the first matching row is used; if there is no row, the result is null.
            if (rs.next()) {
                fm = new FinishingMethod(rs.getLong(1));
                genericLoadInfo(fm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return fm;
    }

    // Builds an OR-joined IN clause, with at most 1000 parameters per IN list
    private String getMupltipleIDsClause(int size, String fieldName) {
        String str = "";
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= (size / 1000); i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" OR " + fieldName + " in (" + getParams(1000) + ") "});
        }
        str = result.toString();
        size = size % 1000;
        if (size > 0) {
            str += " OR " + fieldName + " in (" + getParams(size) + ")";
        }
        // The clause always starts with " OR ", so substring(4) drops it; for size 2500 this gives
        // two lists of 1000 and one of 500. A size of 0 leaves an empty string, and substring(4)
        // throws.
        return "( " + str.substring(4) + " )";
    }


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


    
	/**
	 * Collects the open work order quantities for each of the given wearer inventory lines.
	 *
	 * @param allWIs the wearer inventory lines
	 * @return map from each wearer inventory line to its ordered quantities
	 * @throws ServerArchipelException
	 */
	private HashMap<WearerInventory, QuantityOrderedDTO> getAmountsCollectionWearerInventory(final List<WearerInventory> allWIs) throws ServerArchipelException
	{
		if (allWIs == null || allWIs.isEmpty())
		{
			return new HashMap<>();
		}

		// Employments are collected without duplicates so the IN list for employment ids gets one
		// placeholder per distinct employment; its size must match the number of ids bound below.
		final ArrayList allWEs = new ArrayList();
		Iterator it = allWIs.iterator();

		while (it.hasNext())
		{
			final WearerInventory wi = (WearerInventory) it.next();
			final WearerEmployment we = wi.getWearerEmployment();

			if (allWEs.contains(we) == false)
			{
				allWEs.add(we);
			}
		}

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final HashMap<WearerInventory, QuantityOrderedDTO> amountsForWIList = new HashMap<>();

		try
		{

			
			final long statusWOCancelled = getStatusWOCancelled();
			final long statusWOCompleted = getStatusWOCompleted();

			// Each sum counts the open quantity of a work order line, ordered minus filled minus
			// cancelled; for example 10 ordered, 4 filled and 1 cancelled adds 5.
			String sql = "select WI.WEARERINVENTORY_ID,\n" + "\t\t\t\tWI.TEMPORARYMAXINVENTORY,\n" + "       sum(case\n"
					+ "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end),\n"
					+ "       sum(case\n" + "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" + "             else 0 end)\n"
					+ "  from WEARERINVENTORY WI,\n" + "       WORKORDER       A,\n" + "       WORKORDERLINE   C,\n" + "       REASONCODE      B,\n" + "       REASONCODE      D\n"
					+ " where A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\n" + "   and A.WORKORDER_ID = C.WORKORDER_ID\n" + "   and C.PRODUCT_LINK_ID = WI.PRODUCT_ID\n"
					+ "   and C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID\n" + "   and C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n" + "   and B.REASONCODE_ID = C.REASONCODE_ID\n"
					+ "   and D.REASONCODE_ID = A.REASONCODE_ID\n" + "   and A.STATUS_ID <> ?\n" + "   and A.STATUS_ID <> ?\n" + "\tand "
					+ prepareConditionsForSqlInSplitted("WI.WEAREREMPLOYMENT_ID", allWEs.size()) + "\n" + "\tand "
					+ prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", allWIs.size()) + "\n" + " group by wi.wearerinventory_id, WI.TEMPORARYMAXINVENTORY\n";

			stmt = con.prepareStatement(sql);

			int i = 1;
			// Each reason code trigger is bound twice, once for the work order line reason (B) and
			// once for the work order reason (D), giving four sums in the order (not 5, not 6),
			// (not 5, 6), (5, not 6), (5, 6).
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 5);
			stmt.setInt(i++, 6);
			stmt.setLong(i++, statusWOCancelled);
			stmt.setLong(i++, statusWOCompleted);

			// Parameters must be bound in the same order the placeholders appear: the ten fixed
			// values first, then the employment ids, then the inventory ids.
			it = allWEs.iterator();
			while (it.hasNext())
			{
				final WearerEmployment we = (WearerEmployment) it.next();
				stmt.setLong(i++, we.getID());
			}

			it = allWIs.iterator();
			while (it.hasNext())
			{
				WearerInventory wi = (WearerInventory) it.next();
				stmt.setLong(i++, wi.getID());
				// Every requested line gets an empty DTO up front, so lines without open work
				// orders still appear in the result with zero quantities.
				amountsForWIList.put(wi, new QuantityOrderedDTO());
			}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				i = 1;
				// Rows are matched back by building a WearerInventory from the id alone, so the
				// lookup relies on WearerInventory equality and hashing working on the id; rows
				// with no matching key are skipped.
				QuantityOrderedDTO quantityOrderedDTO = (QuantityOrderedDTO) amountsForWIList.get(new WearerInventory(rs.getLong(i++)));
				if (quantityOrderedDTO != null)
				{
					quantityOrderedDTO.setQuantityMaxTemp(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoNoReplacement(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoReplacement(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoNoReplacementFree(rs.getInt(i++));
					quantityOrderedDTO.setQuantityWoReplacementFree(rs.getInt(i++));
					// The charge-for-free quantity is copied from the replacement-free sum rather
					// than read from its own column.
					quantityOrderedDTO.setQuantityWoReplacementChargeForFree(quantityOrderedDTO.getQuantityWoReplacementFree());
				}
			}

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure the partly filled map is still returned, so callers can get zero
			// quantities instead of an exception.
			return amountsForWIList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return amountsForWIList;
	}
	
    @Override
    public boolean existsOtherWearerInvEmployment(final long wearerEmploymentID, final Date invoiceDate, java.sql.Date tempStartDate, java.sql.Date tempEndDate) throws ServerArchipelException
    {
    	final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, WINV.TEMPORARYRENTSTOPSTARTDATE, WINV.TEMPORARYRENTSTOPENDDATE ";
            sqlStatement += " from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP ";
            // Only lines active on the invoice date with a non-zero circulating inventory are
            // considered.
            sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEAREREMPLOYMENT_ID = ? and WINV.DATEACTIVE <= ? and WINV.DATEINACTIVE >= ? and WINV.CIRCINVENTORY != 0 ";
            
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, wearerEmploymentID);
            stmt.setDate(i++, invoiceDate);
            stmt.setDate(i++, invoiceDate);
            
            
            rs = stmt.executeQuery();

            
            ArrayList wearerinventories = new ArrayList();
            
            while (rs.next())
            {
            	long id = rs.getLong(1);
                WearerInventory wearerinventory = new WearerInventory(id);
                
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                wearerinventory.setChangesPerWeek(rs.getInt(6));
                wearerinventory.setCircInventory(rs.getShort(7));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(8));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(9));
                
                wearerinventories.add(wearerinventory);
            }
            
            if (!wearerinventories.isEmpty()){
            	WearerInventory wInventory;
				Iterator it = wearerinventories.iterator();
				while (it.hasNext()) {
					wInventory = (WearerInventory)it.next();
					// A line with no temporary rent stop at all counts as active on the invoice
					// date.
					if (wInventory.getTemporaryRentStopStartDate()== null && wInventory.getTemporaryRentStopEndDate() == null){
						return true;
					}
					else if (wInventory.getTemporaryRentStopStartDate() != null
							&& wInventory.getTemporaryRentStopEndDate() != null) {
						// A line whose temporary stop covers the invoice date only counts when its
						// stop period differs from the given one; lines with only one of the two
						// stop dates set never count.
						if ((ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceDate)) <= 0 
								&& (ABSDateUtils.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceDate)) >= 0){
							//A line whose temporary stop period equals the given one does not count
							if (ABSDateUtils.compareSQLDates(tempStartDate, wInventory.getTemporaryRentStopStartDate()) == 0
									&& ABSDateUtils.compareSQLDates(tempEndDate, wInventory.getTemporaryRentStopEndDate()) == 0) {
								
							}
							else
								return true;	
						}
					}
				}
				return false;
			}
			else
			{
				return false;
			}
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // On failure this answers true, so callers treat the employment as still having
            // another active line.
            return true;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Returns the number of substitutes for a Product/SizeDef line in WearerInventory
     * 
     * @param wearerInventoryID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfSubstitutesForWearerInventory(final long wearerInventoryID) throws ServerArchipelException
    {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noSubstitutes=0;
        try{
            // Adds substitute unique items linked through the non-pool table to substitute
            // non-unique items for the same line; an item counts as a substitute when either the
            // substitute product or the substitute size is set.
            String sqlStatement = "select ((select nvl(count(ui.uniqueitem_id), 0) \n" + 
            					  "  from uniqueItem ui, Uniqueitemnonpool uinp \n" + 
            					  " where ui.uniqueitem_id = uinp.uniqueitem_id \n" + 
            					  "   and uinp.wearerinventory_id = ? \n" + 
            					  "   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null))"+
            					  "+ (select nvl(count(nui.nonuniqueitem_id), 0) \n" + 
            					  "          from nonuniqueitem nui \n" + 
            					  "         where nui.wearerinventory_id =  ? \n" + 
            					  "           and (nui.substituteforproduct_id is not null or \n" + 
            					  "               nui.substituteforsizedefinition_id is not null))) "+
            		              "from dual";
            
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1,wearerInventoryID);
            stmt.setLong(2,wearerInventoryID);
            rs = stmt.executeQuery();
            
            while (rs.next()) { 
                noSubstitutes = rs.getInt(1);
            }
            
        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
            // A failed count is reported as zero substitutes.
            return 0;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        
        return noSubstitutes;
    }
    
    @Override
    public void createOrUpdateWearerInventoryForLctTransaction(final long weareremploymentID, final long productID,
    														   final long sizedefinitionID, final long finishingmethodID, 
    														   final String transactionCode, final Date deliveryDate) 
    																   throws ServerArchipelException
    {
    	long id = -1;
    	
    	// The condition 0 = 0 lets the selection criteria append their conditions with a leading
    	// AND.
    	String sqlString = "SELECT nvl(WI.WEARERINVENTORY_ID, -1) FROM WEARERINVENTORY WI WHERE 0 = 0";
    	
    	SelectionCriteria sc = new SelectionCriteria();
    	sc.addCondition("wi.weareremployment_id", 1, Long.valueOf(weareremploymentID), 9);
    	sc.addCondition("wi.product_id", 1, Long.valueOf(productID), 9);
    	sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(sizedefinitionID), 9);
    	sc.addCondition("wi.finishingmethod_id", 1, Long.valueOf(finishingmethodID), 9);
    	
    	 
        // A missing line or an unreadable value becomes -1, which selects the create branch below.
        id = ABSNumberUtils.toInt(this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        
        if (id > 0)
        {
        	WearerInventory wi = new WearerInventory(id);
        	loadInfo(wi);
        	
        	// An existing line gets one more piece added to its maximum inventory, and the remark
        	// is overwritten with the latest transaction code.
        	wi.setMaxInventory(wi.getMaxInventory() + 1);
        	wi.setRemark(transactionCode);
        	
        	store(wi);        	
        }
        else
        {
            WearerInventory wi = new WearerInventory(-1L);
        	wi.setWearerEmployment(new WearerEmployment(weareremploymentID));
        	wi.setProduct(new Product(productID));
        	wi.setSizeDefinition(new SizeDefinition(sizedefinitionID));
        	wi.setFinishingMethod(new FinishingMethod(finishingmethodID));
        	
        	wi.setDateActive(deliveryDate);
        	// A new line starts on the delivery date, stays open until the maximum date, and holds
        	// one piece.
        	wi.setDateInActive(ABSDateUtils.getABSMaxDate());
        	wi.setMaxInventory(1);
        	wi.setRemark(transactionCode);
        	
        	create(wi);
        }
    	
    }
    
    /* ----------------------------- Issue bags extension -------------------------- */
    
	@Override
	public ArrayList getWearerInventoriesForIssueBagContents(final long wearerID) throws ServerArchipelException
	{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;

		try
		{
			final String sqlStatement = "select wi.wearerinventory_id, p.product_id, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", sd.sizedefinition_id, sd.code, "
					+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", fm.finishingmethod_id, fm.code "
					+ ", wi.maxinventory, wi.circinventory,   wi.remark, wi.dateactive,  we.weareremployment_id,  w.wearer_id, c.customer_id "
					+ ", sup.supplier_id, cr.currency_id, we.distributionpoint_id " + " from customer c ,wearer w , wearerinventory wi, weareremployment we "
					+ ", product p , sizedefinition sd, finishingmethod fm , supplier sup, currency cr "
					+ "where c.customer_id=w.customer_id and we.wearer_id=w.wearer_id and wi.weareremployment_id=we.weareremployment_id and wi.product_id=p.product_id and "
					+ "wi.sizedefinition_id=sd.sizedefinition_id and wi.finishingmethod_id=fm.finishingmethod_id  and "
					+ "p.supplier_id=sup.supplier_id  and sup.currency_id=cr.currency_id and w.wearernumber = ? order by p.code ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The two description sub-selects each take the current language as a parameter, so
			// both are bound before the wearer number.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The value given as wearerID is compared with the wearer number, not the wearer id.
			stmt.setLong(index++, wearerID);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and does not limit how many rows are read.
			result = new ArrayList(rs.getFetchSize());
			WearerInventory wi = null;

			while (rs.next())
			{
				int idx = 1;
				wi = new WearerInventory(rs.getLong(idx++));
				wi.setProduct(new Product(rs.getLong(idx++)));
				wi.getProduct().setCode(rs.getString(idx++));
				wi.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wi.getSizeDefinition().setCode(rs.getString(idx++));
				wi.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wi.getFinishingMethod().setCode(rs.getString(idx++));
				wi.setMaxInventory(rs.getInt(idx++));
				wi.setCircInventory(rs.getInt(idx++));
				wi.setRemark(rs.getString(idx++));
				wi.setDateActive(rs.getDate(idx++));

				wi.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
				wi.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));
				wi.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
				wi.getProduct().getSupplier().setCurrency(new Currency(rs.getLong(idx++)));

				wi.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

				result.add(wi);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure result may be null if the error happened before the list was created.
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
    @Override
    public void updateWearerInventoryForIssuebagContentsScan(long businessUnitID, final String idCode, final WearerInventory wi) throws ServerArchipelException
	{
		final java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			// The wearer is set inactive today only when the employment has no rows at all in the
			// joined count; the businessUnitID and idCode parameters are not used in the
			// statement.
			String sqlStatement = "update wearer w  " +
					  " set w.dateinactive = ? " + 
						" where ( select count(*) "+
				        " from wearer w, weareremployment we left outer join wearerinventory wi on we.weareremployment_id=wi.weareremployment_id "+
						" where we.wearer_id=w.wearer_id "+
						" and we.weareremployment_id = ? ) = 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, today);
			stmt.setLong(2, wi.getWearerEmployment().getID());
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
    public void removeWearerInventoryForIssuebagContentsScan(final WearerInventory wi)
	{
		// The circulating count is lowered on the object first; the line is only removed once it
		// reaches zero or below, otherwise the change is not stored here.
		wi.setCircInventory(wi.getCircInventory() - 1);
		if (wi.getCircInventory() <= 0)
		{
			try
			{
				this.remove(wi);
			}
			catch (ServerArchipelException sae)
			{
				// A failed removal is logged and not rethrown, so a line removed earlier does not
				// stop the scan.
				ExceptionHandlerServer.addToLog(sae.getMessage() + ". WearerInventory with ID " + wi.getID() + " does not exists. (Probably was already removed).");
			}
		}
	}
    
    @Override
    public long getFirstProductWithoutInvLine(final long wearerEmpID, final String products , final long exceptForProductID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// An empty or null product list returns -1, the same value used for "no product found".
		if(products == null || "".equals(products))
			return -1;

		// products is put into the statement as is, so only a plain list of ids is accepted
		if(!products.matches("[0-9,\\s-]*"))
			return -1;

		try
		{
			// Products already present on the employment are excluded; ordering by id makes the
			// lowest matching id the one returned.
			final String sqlStatement = 
					  "select pl.product_id from product_link pl \n" +
					   "where pl.product_id in (" 
					   + products + ")\n" +
					   "and not exists (select 1 from wearerinventory wi where wi.weareremployment_id=? \n" +
					   "                and wi.product_id = pl.product_id)\n" +
					   ( exceptForProductID != -1 ? "and pl.product_id <> ?\n" : "" ) + 
					   "order by pl.product_id" ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmpID);
			if(exceptForProductID != -1)
				stmt.setLong(2, exceptForProductID);

			rs = stmt.executeQuery();
			
			if(rs.next())
				return rs.getLong(1);
			else
				return -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}		
	}
	
    @Override
    public void deleteModifications(final long wearerInventoryID) throws ServerArchipelException
	{
		
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from wearerinventorymodification t " +
					  "where t.wearerinventory_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryID);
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
    public void deleteWearerInventory(final long wearerInventoryID) throws ServerArchipelException
	{
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from wearerinventory wi " +
					  "where wi.wearerinventory_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerInventoryID);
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
    public void deleteWearerInventoryWithoutMaxInvAndCircInv(final long newProdID, final long newSizeID, final long weID) throws ServerArchipelException
	{
					
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			final String sqlStatement = 
					  "delete from WEARERINVENTORY WI " +
					  "where WI.PRODUCT_ID = ?  "  +
					  "  and WI.SIZEDEFINITION_ID = ? " +
					  "  and WI.WEAREREMPLOYMENT_ID = ?  "  +
					  "  and WI.CIRCINVENTORY = ?  "  +
					  "  and WI.MAXINVENTORY = ?  " ;
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;

			stmt.setLong(idx++, newProdID);
			stmt.setLong(idx++, newSizeID);
			stmt.setLong(idx++, weID);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx, 0);
			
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


	/**
	 * Tallies, per residual-value percentage, how many rows of the given query fall into it,
	 * adding to counts already in the map, so two calls on one map merge unique and non-unique
	 * items. Placeholders are bound in the order status, then replacement flag and date, then
	 * decrease flag (twice when both flags are set) and date, then the wearer inventory ID; the
	 * SQL must list its parameters in exactly that order. An error is passed to the exception
	 * handler and the map keeps whatever was counted before it.
	 */
	private void calculatePercentage( Map<Double,Integer> hash, String sql, long wInvID
										,ResidualValueScheme depreciationScheme
										,Date invoiceEndDate, boolean uniqueItem
										, long replacementFlagID, long decreaseFlagID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			this.genericLoad(depreciationScheme);
			stmt = con.prepareStatement(sql);
			int index = 1;

			// Only the unique-item query filters on status, so the status placeholder comes first
			// and exists only when uniqueItem is set.
			if ( uniqueItem )
				stmt.setLong(index++, getStatusInCircID() );

			if ( replacementFlagID > 0 ) {
				stmt.setLong(index++, replacementFlagID);
				stmt.setDate(index++, invoiceEndDate);
			}
			if ( decreaseFlagID > 0 ) {
				// With both flags set the query expects the decrease flag ID twice, so it is bound
				// an extra time here.
				if ( replacementFlagID > 0 )
					stmt.setLong(index++, decreaseFlagID);
				stmt.setLong(index++, decreaseFlagID);
				stmt.setDate(index++, invoiceEndDate);
			}

			// The wearer inventory ID is always the last placeholder.
			stmt.setLong(index++, wInvID);

			rs = stmt.executeQuery();
			index = 1;

			ArrayList ret;
			Double calculatedPercentage;
			Integer qty;

			// loop through each item and determine
			// its percentage.

			int daysIncircPrevIssue = 0;
			Date lastIssueDate = null;
			int washesTotal = 0;

			while (rs.next()) {
				index = 1;
				// Unique-item rows carry three columns (days in circulation before issue, last
				// issue date, washes); non-unique rows carry only the issue date.
				if ( uniqueItem ) {

					daysIncircPrevIssue = rs.getInt(index++);
					lastIssueDate = rs.getDate(index++);
					washesTotal = rs.getInt(index++);
				}
				else
					lastIssueDate = rs.getDate(index++);


				// Non-unique items have no circulation days or wash count, so zero is passed for
				// both.
				ret = depreciationScheme.determineResidualValue(invoiceEndDate, uniqueItem ? daysIncircPrevIssue : 0
									, lastIssueDate, uniqueItem ? washesTotal : 0 );

				// The percentage is taken from the second element of the returned list; it serves
				// as the map key, so equal Double values share one count.
				calculatedPercentage = (Double)ret.get(1);

				qty = hash.get(calculatedPercentage);

				// if the percentage doesn't exist in the hashmap, create a new key
				if ( qty == null ) {
					// Example: percentages 40.0, 40.0 and 75.0 give the map {40.0=2, 75.0=1}.
					qty = 1;
					hash.put(calculatedPercentage, qty);
				}
				else {
					qty = qty.intValue() + 1;
					hash.put(calculatedPercentage, qty);
				}
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * For each wearer inventory of the given product, determines the residual
	 * value percentages of its inactive unique and non-unique items (not
	 * charged as loss yet) and attaches them to the wearer inventory. All
	 * wearer inventories are returned.
	 *
	 * @param wInvLines
	 * @param invoiceDate
	 * @param depreciationSchemeID
	 * @param productID
	 * @return
	 * @throws exceptions.ServerArchipelException
	 */
	@Override
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> wInvLines, Date invoiceDate, long depreciationSchemeID, long productID) throws ServerArchipelException {

		try {
			if (wInvLines == null) {
				return null;
			}

			ResidualValueScheme depreciationScheme = null;
			// The scheme is built once and reused for every wearer inventory in the list.
			depreciationScheme = new ResidualValueScheme(depreciationSchemeID);

			String sqlU = "select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal\n"
					+ "    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi, stay s\n"
					+ "   where  u1.uniqueitem_id = u2.uniqueitem_id\n"
					+ "     and u2.stay_id = s.stay_id \n"
					+ "     and u2.status_id = ?\n"
					+ "     and u2.customerowned = 'N'\n"
					+ "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
					+ "     and s.staytype = 1\n"
					+ "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"
					+ "     and u1.wearerinventory_id = ?";

			String sqlNui = "SELECT A.ISSUEDATE\n"
					+ "    FROM NONUNIQUEITEM A\n"
					+ "   WHERE A.chargedforloss = 'N'\n"
					+ "     AND A.freeitem = 'N'\n"
					+ "     AND A.WEARERINVENTORY_ID = ?";

			// for each item, calc depreciation
			Iterator it = wInvLines.iterator();
			Map<Double,Integer> hash = null;
			ArrayList result = new ArrayList();
			WearerInventory wInv = null;

			while ( it.hasNext() ) {


				// A fresh map for each wearer inventory keeps counts from leaking between lines.
				hash = new HashMap<Double,Integer>();

				wInv = (WearerInventory)it.next();

				// Only lines of the requested product are calculated; other lines are still
				// returned unchanged.
				if ( wInv.getProduct().getID() == productID ) {

					// Both calls write to the same map, so unique and non-unique items with the
					// same percentage are counted together. The -1 flag IDs leave out the flag and
					// date placeholders.
					calculatePercentage( hash, sqlU, wInv.getID(), depreciationScheme, invoiceDate, true, -1, -1 );
					calculatePercentage( hash, sqlNui, wInv.getID(), depreciationScheme, invoiceDate, false, -1, -1 );

					// The map is attached only when at least one item was found, leaving lines
					// without items untouched.
					if ( !hash.isEmpty() )
						wInv.setHashLossInactivePLPC(hash);
				}

				// even if hash empty (no loss) add line anyway
				result.add(wInv);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Sets the automatic flag 7 on at most qty non-unique items of this
	 * wearer inventory that don't carry flag 7 or flag 4 yet.
	 */
	@Override
	public void attachDecreaseFlagNonUniqueItem( long wInvID, int qty) throws ServerArchipelException {


		Flag flagAutomaticReplace = this.getAutomaticFlag( 4 );
		Flag flagManualReturnToStock = this.getAutomaticFlag( 7 );

		// Without flag 7 there is nothing to set, so the method returns without touching the
		// database.
		if (flagManualReturnToStock == null)
			return;

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					  "update NONUNIQUEITEM NU"
					+ "    set NU.FLAG_ID = ?, "
					+ "				NU.FLAGSTARTDATE = ?, "
					+ "				NU.TIMESTAMP = ?"
					+ "  where NU.WEARERINVENTORY_ID = ?"
					+ "    and nvl(NU.FLAG_ID, 0) not in (?,?)"
					+ "    and rownum <= ? ");

			int idx = 1;
			stmt.setLong( idx++, flagManualReturnToStock.getID());

			java.sql.Date currentdate = new java.sql.Date( System.currentTimeMillis());
			stmt.setDate( idx++, currentdate );

			stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis()));
			stmt.setLong( idx++, wInvID );

			// don't overwrite items that already carry one of these flags
			stmt.setLong( idx++, flagManualReturnToStock.getID());
			// When flag 4 does not exist, -1 stands in so the NOT IN list still has two bound
			// values.
			stmt.setLong( idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1 );

			// replace only this many items
			stmt.setInt( idx, qty );


			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}


	}

	/**
	 * Finds the wearer inventory by customer number, wearer number (or
	 * customer employee number), product code, size code and finishing method.
	 *
	 * @param customerNumber
	 * @param personalNumber
	 * @param productCode
	 * @param sizeCode
	 * @param finishingMethodID
	 * @param useWearerIDField
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public WearerInventory getWearerInventoryForGD(long customerNumber, Object personalNumber, String productCode, String sizeCode,
											long finishingMethodID, int useWearerIDField) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		String query = null;

		try {

			query =       "SELECT WI.WEARERINVENTORY_ID\n"
						+ "  FROM WEARERINVENTORY  WI,\n"
						+ "       WEAREREMPLOYMENT WE,\n"
						+ "       WEARER           W,\n"
						+ "       CUSTOMER         C,\n"
						+ "       PRODUCT          P,\n"
						+ "       SIZEDEFINITION   SD\n"
						+ " WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n"
						+ "   AND W.WEARER_ID = WE.WEARER_ID\n"
						+ "   AND P.PRODUCT_ID = WI.PRODUCT_ID\n"
						+ "   AND SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID\n"
						+ "   AND C.CUSTOMER_ID = W.CUSTOMER_ID\n"
						+ "   AND C.CUSTOMERNUMBER = ?\n"
						+ ( useWearerIDField == 0 ? "   AND W.WEARERNUMBER = ?\n" : "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n" )
						// also the code or the legacy product code submitted will do the trick
						+ "   AND nvl(P.LEGACYPRODUCTCODE, P.Code) = ?\n"
						// also the size or the legacy size  will do the trick
						+ "   AND nvl(SD.LEGACYSIZECODE, SD.Code) = ?"
						+ "   AND WI.FINISHINGMETHOD_ID = ?";

			// Parameter 2 binds either the wearer number or the customer employee number, as
			// chosen by useWearerIDField.
			stmt = con.prepareStatement(query);

			stmt.setLong(1, customerNumber);

			// bind as number or as string, depending on the type passed in
			if ( personalNumber instanceof Long)
				stmt.setLong(2, (Long)personalNumber );
			else
				stmt.setString(2, (String)personalNumber );

			stmt.setString(3, productCode);
			stmt.setString(4, sizeCode);
			stmt.setLong( 5, finishingMethodID );

			rs = stmt.executeQuery();

			// Only the first matching row is used; with no match the method returns null.
			if ( rs.next() )
				wi = new WearerInventory(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wi;
	}

	@Override
	public void updateWearerInventoryForGD(long wearerInventoryID, long dispenseCredit, String personalizedGarment, int maxInventory) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The setting decides whether changes per week are written along with the max inventory,
		// and how they are derived.
		int ssCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue( "CHANGESWEEKRELATEDTOMAX" );

		try {

			String sqlStatement = "UPDATE WEARERINVENTORY WI "
							+ " SET WI.DISPENSECREDIT = ?,\n"
							+ "     WI.PERSONALIZEDGARMENT = ?\n";

			// -999 means the max inventory is not to be changed; in that case changes per week are
			// left alone too.
			if ( maxInventory != -999 ) {

				sqlStatement += ",WI.MAXINVENTORY = ?\n";
				sqlStatement += ssCHANGESWEEKRELATEDTOMAX <= 2 ? ",WI.CHANGESPERWEEK = ?\n" : "";
			}

			sqlStatement += " WHERE WI.WEARERINVENTORY_ID = ?";

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dispenseCredit);
			stmt.setString(index++, personalizedGarment);

			if ( maxInventory != -999 ) {

				stmt.setInt(index++, maxInventory);
				if ( ssCHANGESWEEKRELATEDTOMAX <= 2 )
					stmt.setInt(index++, ssCHANGESWEEKRELATEDTOMAX == 1 ? maxInventory / 2 : maxInventory);
			}
			stmt.setLong(index, wearerInventoryID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt);
		}
	}

	/**
	 * Sets the dateinactive of the given wearer inventories to the
	 * dateinactive of their wearer, where the wearer inventory's dateinactive
	 * is later than the wearer's.
	 *
	 * @param inventories
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWearerInventoriesDateInactiveInSettlement(List<Long> inventories) throws ServerArchipelException {
		// An empty list returns early, since an empty IN () list would not be valid SQL.
		if (inventories == null || inventories.isEmpty())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			/* update the wearerinventory table to set
			 * dateinactive to be the dateinactive of the wearer, IF the wearerinventory dateinactive > the wearer's dateinactive
			 */
			String sqlStatement =
				"merge into WEARERINVENTORY WIN\n" +
				"using (select WI.WEARERINVENTORY_ID, W.DATEINACTIVE\n" +
				"         from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI\n" +
				"        where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
				"          and WE.WEARER_ID = W.WEARER_ID\n" +
				"         and WI.DATEINACTIVE > W.DATEINACTIVE\n" +
				"         and WI.WEARERINVENTORY_ID in (" + getParams(inventories.size()) + ")) WEARERDATEINACTIVE\n" +
				"on (WIN.WEARERINVENTORY_ID = WEARERDATEINACTIVE.WEARERINVENTORY_ID)\n" +
				"when matched then\n" +
				"  update\n" +
				"     set WIN.DATEINACTIVE  = WEARERDATEINACTIVE.DATEINACTIVE,\n" +
				"         WIN.SYSTEMUSER_ID = ?,\n" +
				"         WIN.TIMESTAMP     = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			// One placeholder per ID comes first, in list order, to match getParams; the user ID
			// and timestamp follow.
			for (long wiID : inventories) {
				stmt.setLong(i++, wiID);
			}
			stmt.setLong(i++, getSysUserID());
			stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		}
		catch(Exception e){
		ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt );
	    }
	}

	@Override
	public long addWearerInventoryWithProductConversion(WearerInventory wi, PersistentObject wiWithProductConversion, boolean createPhaseInWi) throws ServerArchipelException {

		try {
			create(wi);

			// productconversion
			DTOPhaseOutWearerInventory dtoPowi = (DTOPhaseOutWearerInventory)wiWithProductConversion;

			WearerInventory phaseInWi = dtoPowi.getPhaseInWearerInventory();

			// For this one company the phase-in inventory gets today's date as its active date
			// before it is created.
			if ( CustomerCode.SMG.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
				phaseInWi.setDateActive(new Date(System.currentTimeMillis()));

			// When createPhaseInWi is false, the phase-in inventory is only linked, not inserted.
			if ( createPhaseInWi )
				create(phaseInWi);

			// The phase-out record shares the ID of the newly created wearer inventory, so
			// create(wi) must run first.
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory( wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory( phaseInWi );
			phaseOutWearerInventory.setProductConversionSize( dtoPowi.getProductConversionSize());
			genericCreate( phaseOutWearerInventory );

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// -1 signals failure to the caller instead of an ID.
			return -1;
		}
		return wi.getID();

	}

	@Override
	public long getProcessingBUForWI ( long productID, long customerID ) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when the product's activity has no customer activity for this customer.
		long bu = -1;

	    try {

			  // The internal processing business unit takes precedence; the process business unit
			  // is used only when it is null.
			  String sqlStatement =
			" SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID)"+
			"  FROM PRODUCT P, PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA"+
			"  WHERE P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID"+
			"  AND PG.ACTIVITY_ID = A.ACTIVITY_ID"+
			"  AND A.ACTIVITY_ID = CA.ACTIVITY_ID"+
			"  AND P.PRODUCT_ID = ?"+
			"  AND CA.CUSTOMER_ID = ? ";

		stmt = conn.prepareStatement( sqlStatement );

		stmt.setLong(1, productID);
		stmt.setLong(2, customerID);

		rs = stmt.executeQuery();

		if ( rs.next() )
			bu = rs.getLong( 1 );

	    } catch ( Exception e ) {
			  ExceptionHandlerServer.handle( e );
    	} finally {
		  DbUtils.close( rs, stmt );
		}

		return bu;
	}

	@Override
	public void removeAllOtherSimilarPhaseout( long phaseinWearerInventoryID, long phaseoutWearerInventoryID ) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

	    try {

              // Deletes other phase-out inventories of the same phase-in inventory, keeping the
              // given one and any that still have items in circulation.
              stmt = conn.prepareStatement(
                    "delete from WEARERINVENTORY wi" +
                    "\nwhere  exists (" +
                    "\n           select powi.PHASEOUTWEARERINVENTORY_ID" +
                    "\n           from   PHASEOUTWEARERINVENTORY powi" + // a phase out
                    "\n           where  powi.PHASEOUTWEARERINVENTORY_ID = wi.WEARERINVENTORY_ID" +
                    "\n           and    powi.PHASEINWEARERINVENTORY_ID = ?)" + // if phase out is of the same phase in as this item
                    "\nand    wi.WEARERINVENTORY_ID <> ?" + // and is not the same phase out as this item also
                    "\nand    wi.CIRCINVENTORY = 0" );


		int idx = 1;
		stmt.setLong( idx++, phaseinWearerInventoryID );
		stmt.setLong( idx++, phaseoutWearerInventoryID );
		stmt.executeUpdate();

	    } catch (Exception e) {
			  ExceptionHandlerServer.handle(e);
    	} finally {
		  DbUtils.close( rs, stmt );
		}


	}


	@Override
	public void loadRelatedInfoForInvoiceLine(WearerInventory wearerInventory, Language language) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "SELECT WE.WEAREREMPLOYMENT_ID,\r\n" + "       W.WEARER_ID,\r\n" + " \t\t\tW.WEARERNUMBER,\r\n" + "       W.FULLNAME,\r\n"
					+ "       W.CUSTOMER_ID,\r\n" + "       W.DATEINACTIVE,\r\n" + "       WI.CIRCINVENTORY,\r\n"
					+ "       WI.PRODUCT_ID,\r\n" + "       WI.SIZEDEFINITION_ID,\r\n" + "       WI.FINISHINGMETHOD_ID,       \r\n"
					+ "       P.PRODUCTGROUP_ID,\r\n" + "       P.CODE,\r\n" + "       P.SHORTDESCRIPTION,\r\n"
					+ "       (SELECT SD.CODE\r\n" + "          FROM SIZEDEFINITION SD\r\n"
					+ "         WHERE SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID) AS SDCODE,\r\n" + getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ " AS SDDESC,\r\n" + "       (SELECT FM.CODE\r\n" + "          FROM FINISHINGMETHOD FM\r\n"
					+ "         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMCODE,\r\n" + getCFsDescriptionSubSelect("WI.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
					+ " AS FMDESC,\r\n" + "       (SELECT FM.PRICEFACTOR\r\n" + "          FROM FINISHINGMETHOD FM\r\n"
					+ "         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMPRICEFACTOR,\r\n"
					+ "       (SELECT PGPC.CUSTOMCODE\r\n" + "          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n"
					+ "         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMCODE,\r\n"
					+ "       (SELECT PG.CODE\r\n" + "          FROM PRODUCTGROUP PG\r\n"
					+ "         WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID) AS PGCODE,\r\n"
					+ "       (SELECT PGPC.CUSTOMDESCRITPION\r\n" + "          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n"
					+ "         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMDESC,\r\n"
					+ getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", "PRODUCTGROUP") + " AS PGDESC\r\n"
					+ "  FROM PRODUCT P, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W\r\n" + " WHERE P.PRODUCT_ID = WI.PRODUCT_ID\r\n"
					+ "   AND WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" + "   AND WE.WEARER_ID = W.WEARER_ID\r\n"
					+ "   AND WI.WEARERINVENTORY_ID = ?\r\n";
			stmt = conn.prepareStatement(sqlString);
			// Placeholders 1 to 3 belong to the three getCFsDescriptionSubSelect fragments, which
			// appear in the select list before the WHERE clause. The inventory id therefore comes
			// last as placeholder 4. Adding or reordering a description subselect means
			// renumbering these bindings.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, language.getID());
			stmt.setLong(3, language.getID());
			stmt.setLong(4, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When the id matches no row, the inventory object is left unchanged.
			if (rs.next()) {
				// Columns are read strictly in select-list order through idx. Any change to the
				// select list must be mirrored here.
				int idx = 1;
				wearerInventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				Wearer wearer = new Wearer(rs.getLong(idx++));
				wearer.setWearerNumber(rs.getLong(idx++));
				wearer.setFullName(rs.getString(idx++));
				wearer.setCustomer(new Customer(rs.getLong(idx++)));
				wearer.setDateInactive(rs.getDate(idx++));
				wearerInventory.getWearerEmployment().setWearer(wearer);
				wearerInventory.setCircInventory(rs.getInt(idx++));
				wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wearerInventory.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				wearerInventory.getProduct().setCode(rs.getString(idx++));
				wearerInventory.getProduct().setShortDescription(rs.getString(idx++));
				wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
				String sizeDesc = rs.getString(idx++);
				// When no description exists in the requested language, the size code is used
				// instead, so the size definition always gets one description.
				DescriptionObject dObjNew = new DescriptionObject('X', null, sizeDesc == null ? wearerInventory.getSizeDefinition().getCode() : sizeDesc);
				wearerInventory.getSizeDefinition().addDescription(dObjNew);
				wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
				String finishingDesc = rs.getString(idx++);
				dObjNew = new DescriptionObject('X', null, finishingDesc == null ? wearerInventory.getFinishingMethod().getCode() : finishingDesc);
				wearerInventory.getFinishingMethod().addDescription(dObjNew);
				wearerInventory.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				// The custom code from PRODUCTGROUPPERCUSTOMER is read first and wins when
				// present; otherwise the standard product group code in the next column is used.
				// Both branches must advance idx past both columns, or every later read shifts by
				// one.
				String productGroupCode = rs.getString(idx++);
				if (productGroupCode == null) {
					productGroupCode = rs.getString(idx++);
				} else {
					idx++; // custom code present: skip the standard code
				}
				wearerInventory.getProduct().getProductGroup().setCode(productGroupCode);
				// The description uses the same rule: PGPCCUSTOMDESC wins, otherwise PGDESC.
				// Column order in the select must stay custom-then-standard for this to work.
				String productGroupDesc = rs.getString(idx++);
				if (productGroupDesc == null) {
					productGroupDesc = rs.getString(idx++);
				} else {
					idx++; // custom description present: skip the standard description
				}
				wearerInventory.getProduct().getProductGroup().setDescription(productGroupDesc);
			}
		} catch (Exception e) {
			// Failures go to the handler. If it does not rethrow, the inventory object may be left
			// partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadProdSizeFmIDs(WearerInventory wearerInventory) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, WI.LOSSCHARGEMAXINVOICELINE_ID  " + " from WEARERINVENTORY WI "
					+ " where WI.WEARERINVENTORY_ID = ? ";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When the id matches no row, product, size and finishing method remain as they were.
			if (rs.next()) {
				int idx = 1;
				wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				long lossChargeMaxInvoiceLineID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so a missing invoice line leaves
				// LossChargeMaxInvoiceLine unset instead of pointing to id 0.
				if (lossChargeMaxInvoiceLineID > 0) {
					wearerInventory.setLossChargeMaxInvoiceLine(new InvoiceLineProduct(lossChargeMaxInvoiceLineID));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadFmID(WearerInventory wearerInventory) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "select WI.FINISHINGMETHOD_ID  " + " from WEARERINVENTORY WI " + " where WI.WEARERINVENTORY_ID = ? ";
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Return WO number for replacement for existing garment
	 */
	@Override
	public long getReplacementWorkOrderID(long wearerInventoryID, boolean notCancelled) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// This returns WORKORDERNUMBER, not the work order id. Inventory rows with both
			// maxinventory and circinventory at zero never match. The work order line must agree
			// with the inventory on product, size and finishing method.
			String sqlStatement = "SELECT WO.WORKORDERNUMBER " + "FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI "
					+ "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+ "AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID "
					+ "AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " + "AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID "
					+ "AND WOL.OLDWEARERINVENTORY_ID = ?  and (wi.maxinventory != 0 or wi.circinventory != 0) " + (notCancelled ? "AND WO.STATUS_ID <> ? " : "");

			stmt = con.prepareStatement(sqlStatement);
			// The cancelled-status placeholder exists only when notCancelled is true, so the index
			// is counted rather than fixed.
			int i = 1;
			stmt.setLong(i++, wearerInventoryID);
			if (notCancelled)
				stmt.setLong(i++, getStatusWOCancelled());

			rs = stmt.executeQuery();
			// -1 means no matching work order. Only the first row is used when several match.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, -1 is also what callers get on failure, which makes an
			// error indistinguishable from "none found".
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Update quantity to be returned for replacement garments
	 */
	@Override
	public void updateQtytoBeReturned(long wearerInventoryID, boolean replacement, double qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			StringBuffer sqlStatementBuff = new StringBuffer("update wearerinventory  ");

			// The quantity is clamped at zero rather than going negative. For example, 5 minus 2
			// gives 3, while 3 minus 5 gives 0. The same qty is bound to both placeholders, the
			// comparison and the subtraction.
			if (replacement) {
				sqlStatementBuff.append(
						"set qtytobereturnedreplacement = case when qtytobereturnedreplacement < ? then 0 else qtytobereturnedreplacement - ? end, ");
			} else {
				sqlStatementBuff.append(
						"set qtytobereturneddecreasemax = case when qtytobereturneddecreasemax < ? then 0 else qtytobereturneddecreasemax - ? end, ");
			}
			// Every update also stamps the current system user and time on the row.
			sqlStatementBuff.append("systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ");

			stmt = con.prepareStatement(sqlStatementBuff.toString());
			stmt.setDouble(1, qty);
			stmt.setDouble(2, qty);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, wearerInventoryID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Returns an extra condition on the DIPBP alias, beginning with " and", so it can only be
	 * appended after an existing WHERE clause that joins DIPBP. Any value outside 1 to 6 yields an
	 * empty string, which means no filter is applied.
	 */
	private String selectForBgProtection(int fieldNumberBudgetProtectionType) {
		String bgProtection = "";
		switch (fieldNumberBudgetProtectionType) {
		case 1:
			bgProtection = " and DIPBP.GARMENTMAINTENANCE = 'Y' ";
			break;
		case 2:
			bgProtection = " and DIPBP.GARMENTSETUP = 'Y' ";
			break;
		case 3:
			bgProtection = " and DIPBP.GARMENTLOSS = 'Y' ";
			break;
		case 4:
			bgProtection = " and DIPBP.GARMENTREPAIR = 'Y' ";
			break;
		case 5:
			bgProtection = " and DIPBP.MBYOPROTECTION = 'Y' ";
			break;
		case 6:
			bgProtection = " and DIPBP.GARMENTEMBLEM = 'Y' ";
			break;
		}
		return bgProtection;
	}

	private boolean hasBudgetProtection() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	@Override
	public List<WearerInventoryModDTO> getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WearerInventoryModDTO> al = new ArrayList<WearerInventoryModDTO>();
		try {
			// A modification is tied to its group through the product's PRODUCTMODIFICATIONGROUP
			// row with the same sequence number. A modification with no such row is not returned.
			stmt = con.prepareStatement("select WINVM.WEARERINVENTORY_ID, " + "\t\t\t\tWINVM.MODIFICATION_ID, "
					+ "       PMG.MODIFICATIONGROUP_ID " + "  from WEARERINVENTORYMODIFICATION WINVM, "
					+ "       PRODUCTMODIFICATIONGROUP    PMG, " + "       WEARERINVENTORY             WINV "
					+ " where WINVM.WEARERINVENTORY_ID = ? " + "   and WINVM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
					+ "   and PMG.PRODUCT_ID = WINV.PRODUCT_ID " + "   and PMG.SEQUENCENUMBER = WINVM.SEQUENCENUMBER");

			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();

			// An empty list means no modifications, or that the handled exception stopped the
			// read. Rows added before a failure are still returned.
			while (rs.next()) {
				WearerInventoryModDTO wearerInvModif = new WearerInventoryModDTO();
				wearerInvModif.setWearerInventoryID(rs.getLong(1));
				wearerInvModif.setModificationID(rs.getLong(2));
				wearerInvModif.setModificationGroupID(rs.getLong(3));
				al.add(wearerInvModif);

			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<WearerInventoryModification> loadModificationAndModificationGroupDesc(long wearerInventoryID, Language pdaPlantLanguage)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerInventoryModification> al = new ArrayList<WearerInventoryModification>();
		try {
			// These are inner joins, so a modification is left out unless both its own description
			// and its group description exist in the given language.
			stmt = con.prepareStatement("select WIM.SEQUENCENUMBER,MDESC.DESCRIPTION, MGDESC.DESCRIPTION\r\n" + "  from WEARERINVENTORYMODIFICATION WIM,\r\n"
					+ "       PRODUCTMODIFICATIONGROUP    PMG,\r\n" + "       MODIFICATION                M,\r\n"
					+ "       MODIFICATIONGROUP           MG,\r\n" + "       MODIFICATION_DESC           MDESC,\r\n"
					+ "       MODIFICATIONGROUP_DESC      MGDESC,\r\n" + "       WEARERINVENTORY             WINV\r\n"
					+ " where WIM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\r\n" + "   and PMG.PRODUCT_ID = WINV.PRODUCT_ID\r\n"
					+ "   and WIM.MODIFICATION_ID = M.MODIFICATION_ID\r\n" + "   and PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n"
					+ "   and M.MODIFICATION_ID = MDESC.MODIFICATION_ID\r\n" + "   and MGDESC.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n"
					+ "   and PMG.SEQUENCENUMBER = WIM.SEQUENCENUMBER\r\n" + "   and WIM.WEARERINVENTORY_ID = ?\r\n" + "   and MDESC.LANGUAGE_ID = ?\r\n"
					+ "   and MGDESC.LANGUAGE_ID = ?\r\n");
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, pdaPlantLanguage.getID());
			stmt.setLong(3, pdaPlantLanguage.getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				WearerInventoryModification wiModif = new WearerInventoryModification();
				wiModif.setSequenceNumber(rs.getShort(1));
				wiModif.setDescription(rs.getString(2));
				wiModif.setLegacyModificationCode(rs.getString(3));
				al.add(wiModif);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // loadModificationAndModificationGroupDesc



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



	/**
	 * For selecting the size for a product for a certain wearer employment
	 */
	@Override
	public List<DTOCodeDouble> getWearerInventorySizesForProduct(long wearerEmploymentId, long productId, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCodeDouble> result = new ArrayList<>();
		try {
			// min() picks one wearer inventory id per size, so each size appears once, ordered by
			// code. routeDate is not used.
			String sqlStatement = "select min(WI.WEARERINVENTORY_ID), "
					+ "       SD.SIZEDEFINITION_ID, " + "       SD.CODE, "
					+ "       (select SDD.DESCRIPTION\r\n"
					+ "          from SIZEDEFINITION_DESC SDD\r\n"
					+ "         where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n"
					+ "           and SDD.LANGUAGE_ID = ?) " + " from WEAREREMPLOYMENT WE"
					+ "   join WEARERINVENTORY WI"
					+ "     on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
					+ "   join SIZEDEFINITION SD"
					+ "     on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID "
					+ " where WE.WEAREREMPLOYMENT_ID = ? " + "   and WI.PRODUCT_ID = ? "
					+ " group by SD.SIZEDEFINITION_ID, SD.CODE order by SD.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, wearerEmploymentId);
			stmt.setLong(index++, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column order differs from the constructor order: the inventory id, code,
				// description, then the size id.
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Only checks that the wearer inventory row exists; routeDate is not used.
	 */
	@Override
	public boolean checkItemsExpectedForReturnOnWearerInventory(long wearerInventoryId, Date routeDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = 
				"select 1" +
				"   from WEARERINVENTORY WI" +
				"  where WI.WEARERINVENTORY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerInventoryId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public boolean isWearerInventoryEndDatedBeforeInvoice(long wearerInvID, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// True when the inventory became inactive on or before the invoice date; false also when
		// the id does not exist.
		boolean existsWeInvWithDates = false;

			String sqlStatement =
					"select 1" +
					"   from WEARERINVENTORY WI" +
					"  where WI.WEARERINVENTORY_ID = ?" + 
					"    and WI.DATEINACTIVE <= ?";

			try {
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, wearerInvID);
				stmt.setDate(idx, invoiceDate);

				rs = stmt.executeQuery();
				if (rs.next()) {
					existsWeInvWithDates = true;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		return existsWeInvWithDates;
	}

	@Override
	public InfoDataForScanUniqueItemDTO getInfoForIssueGarmentWOValidation(long workOrderLineId) throws ServerArchipelException {
		
		InfoDataForScanUniqueItemDTO infoData = new InfoDataForScanUniqueItemDTO();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select WO.WORKORDER_ID, WO.ORIGIN, WO.PROCESSINGSTOCKROOM_ID, WO.REPLACEMENT, WOL.REASONCODE_ID, WOL.PRODUCT_LINK_ID, W.CUSTOMER_ID,\n" + 
				"       RC.INVENTORYTRIGGER, WINV.WEARERINVENTORY_ID, WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE, WINV.CIRCINVENTORY, WINV.MAXINVENTORY\n" + 
				"  from WORKORDER WO\n" + 
				"  join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
				"  join REASONCODE RC on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" + 
				"  join WEAREREMPLOYMENT WEMP on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n" + 
				"  join WEARER W on WEMP.WEARER_ID = W.WEARER_ID\n" + 
				"  join WEARERINVENTORY WINV on WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WINV.PRODUCT_ID = WOL.PRODUCT_LINK_ID and WINV.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
				" where WOL.WORKORDERLINE_ID = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, workOrderLineId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 1 because idx is only incremented after the parameter
				// is bound. If no row matches, the DTO is returned with default values.
				infoData.setWorkOrderId(rs.getLong(idx++));
				infoData.setWorkOrderOrigin(rs.getInt(idx++));
				infoData.setWoProcessingStockroomId(rs.getLong(idx++));
				infoData.setReplacementWo("Y".equalsIgnoreCase(rs.getString(idx++)));
				infoData.setWorkOrderLineReasonCodeId(rs.getLong(idx++));
				infoData.setProductId(rs.getLong(idx++));
				infoData.setCustomerId(rs.getLong(idx++));
				infoData.setWolReasoncodeInventoryTrigger(rs.getInt(idx++));
				infoData.setWearerInventoryId(rs.getLong(idx++));
				infoData.setWearerInventoryFreeOfCharge(rs.getInt(idx++));
				infoData.setWearerInventoryMaxFreeOfCharge(rs.getInt(idx++));
				infoData.setWearerInventoryCircInventory(rs.getInt(idx++));
				infoData.setWearerInventoryMaxInventory(rs.getInt(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return infoData;
	}

	@Override
	public void attachReturnFlagOldestNewestItems(WearerInventory wi, boolean forFree) throws ServerArchipelException {
		// Only inventories set to return their oldest or newest items are flagged.
		if (!wi.hasFlagReturnOldestOrNewestItems()) {
			return;
		}
		
		List<Object> automaticFlags = loadAutomaticFlags(wi);
		// Element 0 is the success flag; when the manual return-to-stock flag could not be loaded
		// nothing is flagged at all.
		if (!(boolean) automaticFlags.get(0)) {
			return;
		}
		Flag flagManualReturnToStock = (Flag) automaticFlags.get(1);
		Flag flagAutomaticReturnToStock = (Flag) automaticFlags.get(2);
		Flag flagAutomaticReplace = (Flag) automaticFlags.get(3);
		Flag flagReturnToStock = (Flag) automaticFlags.get(4);
		
		// Stays 0 when the status lookup fails, so no item sorts as returned by the customer.
		long statusUniqueitemReturnedByCustID = 0;
		try {
			// unique item status "returned by customer"
			statusUniqueitemReturnedByCustID = appServerCache.getStatusID("UI", "70",
					getSession().getLocale());
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, "");
		}
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUIFlagCreate = null, stmtNonUIUpdate = null;
		ResultSet rs = null;
		try {
			// The query binds seven parameters in this order: the "returned by customer" status,
			// three flag ids for the unique-item exclusion, two for the non-unique exclusion, then
			// the wearer inventory id; a missing flag is bound as -1 so it matches no row.
			stmt = conn.prepareStatement(getWiStatementForOldestNewestItemsReturnFlag(wi, forFree));
			int idx = 1;
			stmt.setLong(idx++, statusUniqueitemReturnedByCustID);
			stmt.setLong(idx++, flagManualReturnToStock != null ? flagManualReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
			stmt.setLong(idx++, flagReturnToStock != null ? flagReturnToStock.getID() : -1);
			stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
			stmt.setLong(idx, wi.getID());
			rs = stmt.executeQuery();
			
			int qtyFlagged = 0;
			int qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
			int qtyToBeReturnedForFree = wi.getQtyToBeReturnedDecreaseFree();
			Date currDate = new Date(System.currentTimeMillis());

			stmtUIFlagCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
			stmtNonUIUpdate = conn.prepareStatement("update NONUNIQUEITEM NU set NU.FLAG_ID = ?, NU.FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NU.NONUNIQUEITEM_ID = ? ");
			int resultSetIdx = 1, resultSetForFreeIdx = 1;
			// Rows arrive with items returned by the customer first, then by issue date (oldest or
			// newest first, per the select flag setting), so the first N rows are the ones
			// flagged.
			while (rs.next()) {
				idx = 1;
				long garmentID = rs.getLong(1);
				String garmentCode = rs.getString(2);
				// UI flagging
				if (garmentCode != null) {
					// The row counter advances even when no flag is written, so once the quantity
					// is reached every later row is skipped. Example: qtyToBeReturned 2 and four
					// unique items flags only the first two rows.
					if ((!forFree && resultSetIdx <= qtyToBeReturned) || (forFree && resultSetForFreeIdx <= qtyToBeReturnedForFree)) {
						stmtUIFlagCreate.setLong(idx++, garmentID);
						stmtUIFlagCreate.setLong(idx++, flagReturnToStock.getID());
						stmtUIFlagCreate.setDate(idx++, currDate);
						stmtUIFlagCreate.setLong(idx++, getSession().getSysUserProfile().getID());
						stmtUIFlagCreate.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
						stmtUIFlagCreate.execute();
						qtyFlagged += stmtUIFlagCreate.getUpdateCount();
					}
					if (!forFree) {
						resultSetIdx++;
					} else {
						resultSetForFreeIdx++;
					}
				} else {
					// NU flagging, limited by the same quantity to be returned as the unique items
					if (resultSetIdx <= qtyToBeReturned) {
						stmtNonUIUpdate.setLong(idx++, flagManualReturnToStock.getID());
						stmtNonUIUpdate.setDate(idx++, currDate);
						stmtNonUIUpdate.setLong(idx++, getSession().getSysUserProfile().getID());
						stmtNonUIUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						stmtNonUIUpdate.setLong(idx, garmentID);
						qtyFlagged += stmtNonUIUpdate.executeUpdate();
					}
					resultSetIdx++;
				}
			}
			
			// The free quantity is cleared outright; the paid quantity keeps whatever could not be
			// flagged, floored at 0. Example: 3 to return and 1 flagged leaves 2.
			if (forFree) {
				wi.setQtyToBeReturnedDecreaseFree(0);
			} else {
				int diff = wi.getQtyToBeReturnedDecreaseMax() - qtyFlagged;
				wi.setQtyToBeReturnedDecreaseMax(diff < 0 ? 0 : diff);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUIFlagCreate);
			DbUtils.close(stmtNonUIUpdate);
		}
	}
	
	/**
	 * Returns a fixed-position list: success, manual return-to-stock, automatic return-to-stock,
	 * automatic replace, and the return-to-stock flag to apply. Callers read it by index, so the
	 * order must not change.
	 */
	private List<Object> loadAutomaticFlags(WearerInventory wi) {
		Flag flagManualReturnToStock = null;
		Flag flagAutomaticReturnToStock = null;
		Flag flagAutomaticReplace = null;
		Flag flagReturnToStock = null;
		boolean success = true;
		
		try {
			flagManualReturnToStock = getAutomaticFlag(7);
			flagAutomaticReturnToStock = getAutomaticFlag(16);
			// With no wearer inventory the automatic flag is preferred when present; otherwise the
			// manual one is used.
			flagReturnToStock = wi == null && flagAutomaticReturnToStock != null? flagAutomaticReturnToStock : flagManualReturnToStock;
			flagAutomaticReplace = getAutomaticFlag(4);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// Success needs the manual flag, and without a wearer inventory also the automatic flag.
		if (flagManualReturnToStock == null || (wi == null && flagAutomaticReturnToStock == null)) {
			success = false;
		}
		
		return new ArrayList<>(Arrays.asList(success, flagManualReturnToStock, flagAutomaticReturnToStock, flagAutomaticReplace, flagReturnToStock));
	}
	
	/**
	 * Both branches must keep the same column order, since the outer query sorts by column alias
	 * and the caller reads columns 1 and 2 by position.
	 */
	private String getWiStatementForOldestNewestItemsReturnFlag(WearerInventory wi, boolean forFree) {
		String uniqueItemSqlStatement = 
			"select UINP.UNIQUEITEM_ID as GARMENT_ID, " +
			"       UI.PRIMARYID as GARMENT_CODE, " +
			"       UIFI.FIRSTISSUEDATE as ISSUEDATE, " +
			"       DECODE(ui.STATUS_ID, ?, 1, 0) as GARMENT_RETURN_BY_CUSTOMER_STATUS, " +
			"       UINP.WEARERINVENTORY_ID " +
			"  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI " +
			" where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
			"   and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " +
			"   and not exists (select UIF.UNIQUEITEM_ID " +
			"                    from UNIQUEITEMFLAG UIF " + 
			"                   where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
			"\t\t\t\t              and UIF.FLAG_ID in (?, ?, ?) ) " +
			"   and UINP.FREEEXTRAGARMENT = " + (forFree ? "'Y'" : "'N'");
		String nonUniqueItemSqlStatement = 
			"select NU.NONUNIQUEITEM_ID as GARMENT_ID, " +
			"       null as GARMENT_CODE, " +
			"       NU.ISSUEDATE as ISSUEDATE, " +
			"       0 as GARMENT_RETURN_BY_CUSTOMER_STATUS, " +
			"       NU.WEARERINVENTORY_ID " +
			"  from NONUNIQUEITEM NU " +	
			" where nvl(NU.FLAG_ID, 0) not in (?,?) ";
					
		// Uses union, so rows identical in every column are merged. The filter on the inventory id
		// is applied after the union, so it is the last bind parameter.
		return 
			"select * from  (" + uniqueItemSqlStatement + " union " + nonUniqueItemSqlStatement + ") " + 
			" where WEARERINVENTORY_ID = ? " +
			" order by GARMENT_RETURN_BY_CUSTOMER_STATUS desc, ISSUEDATE " + (wi.getSelectFlagReturn() == 2 ? "asc" : "desc") + ", GARMENT_CODE desc";
	}
	
	@Override
	public int updateWearerInventoryCircInventory(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdated = 0;
		try {

			// Decreases the circulating count by one only while it is above the maximum, so it
			// never drops to or below the maximum; returns 0 when nothing changed.
			String sqlStatement = """
				update WEARERINVENTORY WI
				   set WI.CIRCINVENTORY = WI.CIRCINVENTORY - 1,
				       WI.SYSTEMUSER_ID = ?,
				       WI.TIMESTAMP     = ?
				 where WI.WEARERINVENTORY_ID = ?
				   and WI.CIRCINVENTORY > WI.MAXINVENTORY
				""";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx, wearerInventoryId);

			rowsUpdated = stmt.executeUpdate();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
		
		return rowsUpdated;
	}

	@Override
	public long getWearerInventorySizeDefinitionId(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = """
				select WI.SIZEDEFINITION_ID\s
				  from WEARERINVENTORY WI\s
				 where WI.WEARERINVENTORY_ID = ?\s""";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx, wearerInventoryId);

			rs = stmt.executeQuery();
			// -1 means no wearer inventory with this id; it is also returned when the query fails.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	// Sets or clears the temporary rent stop on the still active wearer inventories matching the product list entry
	@Override
	public void updateWearerInventoryTemporaryRentStopForPLPC(PLPCTempRentStop plpcTempRentStop)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A product list entry with size or finishing method '*' matches every size or method.
			// Only inventories with a DATEINACTIVE after today are changed.
			String sqlStatement = """
				update WEARERINVENTORY WI
				   set WI.TEMPORARYRENTSTOPSTARTDATE   = ?,
				       WI.TEMPORARYRENTSTOPENDDATE     = ?,
				       WI.SYSTEMUSER_ID = ?,
				\t\t\t\tWI.TIMESTAMP = ?
				 where WI.WEARERINVENTORY_ID in
				       (select WIN.WEARERINVENTORY_ID
				          from WEARERINVENTORY WIN join WEAREREMPLOYMENT WE on WIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID
				          join WEARER W on WE.WEARER_ID = W.WEARER_ID
				\t\t\t\t\t, PRODUCTLISTPERCUSTOMER PLPC
				         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID
				           and PLPC.PRODUCT_ID = WIN.PRODUCT_ID
				           and (PLPC.SIZEDEFINITION_ID = WIN.SIZEDEFINITION_ID or
				               (PLPC.SIZEDEFINITION_ID = (select SZ.SIZEDEFINITION_ID from SIZEDEFINITION SZ where SZ.CODE = '*')))
				           and (PLPC.FINISHINGMETHOD_ID = WIN.FINISHINGMETHOD_ID or
				               (PLPC.FINISHINGMETHOD_ID = (select FM.FINISHINGMETHOD_ID from FINISHINGMETHOD FM where FM.CODE = '*')))
				           and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\t\t\t\t\t\tand  WIN.DATEINACTIVE > ?)""";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// A null start date clears the rent stop: both dates are set to null, and the end date
			// is ignored.
			if (plpcTempRentStop.getTemporaryRentStopStartDate() != null) {
				stmt.setDate(idx++, plpcTempRentStop.getTemporaryRentStopStartDate());
				stmt.setDate(idx++, plpcTempRentStop.getTemporaryRentStopEndDate());
			} else {
				stmt.setNull(idx++, Types.DATE);
				stmt.setNull(idx++, Types.DATE);
			}
			
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, plpcTempRentStop.getID());
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateWearerInventoryDateInactiveForFinalizeInvoice(long wearerInventoryID, Date invoiceDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only moves the inactive date earlier: a row already inactive on or before the
			// invoice date stays as it is.
			String sqlStatement = "update WEARERINVENTORY WIN\n" +
					"set WIN.DATEINACTIVE  = ?,\n" +
					"    WIN.SYSTEMUSER_ID = ?,\n" +
					"    WIN.TIMESTAMP     = ?\n" +
					"where WIN.DATEINACTIVE > ?\n " +
					"and WIN.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setDate(i++, invoiceDate);
			stmt.setLong(i++, getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(i++, invoiceDate);
			stmt.setLong(i, wearerInventoryID);
			
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public long getWearerInventoryForUniqueItem(String idCode) throws ServerArchipelException {
		long wiID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A code linked to several inventory rows returns whichever comes first; -1 means none
			// was found.
			String sqlStatement = 
					   " select  C.WEARERINVENTORY_ID"
					 + "   from UNIQUEITEM A"
					 + "    join UNIQUEITEMNONPOOL C"
					 + "     on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
					 + "  where A.PRIMARYID = ?  ";
			
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wiID = rs.getLong(1);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wiID;
	}

	
	
	
	/**
	 * A replacement only updates changes per week when the reason code's inventory trigger is 6;
	 * the rest depends on the DETERMINESTARTRENT setting, the work order's activate replacement
	 * flag and its start rent from value.
	 */
	private boolean shouldUpdateWIChangesPerWeekWhenIssueingReplacement(long workOrderLineID) throws ServerArchipelException
	{
		WorkOrderLine workOrderLine = pdWorkOrderLine.getMinimumInfoForReplacementPerWol(workOrderLineID); 
		if (workOrderLine != null && workOrderLine.getReasonCode().getInventoryTrigger() == 6)
		{
			// With the setting at 1, the update happens unless the flag is 3, or if rent starts
			// from 1; otherwise the flag must not be 1, and a flag of 3 needs start rent from to
			// be neither 2 nor 3.
			if (systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT") == 1)
				return workOrderLine.getWorkOrder().getActivateReplacementFlag() != 3 ||
					workOrderLine.getWorkOrder().getStartRentFrom() == 1;
			else
				return workOrderLine.getWorkOrder().getActivateReplacementFlag() != 1 &&
					(workOrderLine.getWorkOrder().getActivateReplacementFlag() != 3 ||
					 (workOrderLine.getWorkOrder().getStartRentFrom() != 2 &&
					 	workOrderLine.getWorkOrder().getStartRentFrom() != 3));			
		}
		return false;
	}
	
	@Override
	public void updateWearerInventoryCircInventoryInBatch(List<WearerInventory> inventories) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = 
                "update WEARERINVENTORY WI" +
                " set WI.CIRCINVENTORY = WI.CIRCINVENTORY + ?" +
                ", WI.SYSTEMUSER_ID = ?" +
                ", WI.TIMESTAMP = ? " +
                " where WI.WEARERINVENTORY_ID = ?";   
            stmt = con.prepareStatement(sqlStatement);   
            int idx = 1;

			// All rows share one timestamp call per row and are sent in a single batch; an empty
			// list executes an empty batch.
			for (WearerInventory wi : inventories)
			{
            	idx = 1;
            	stmt.setInt(idx++, wi.getCircInventory());
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong(idx, wi.getID());
	            stmt.addBatch();
			}
			stmt.executeBatch();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}	
	
	@Override
	public void updateDateInactiveForReplacedInventoriesInBatch(List<Long> replWorkOrderLineList, List<Long> issuedWearerInventoryIDLIst) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Date currentDate = Date.valueOf(LocalDate.now());
        
        try
        {
        	// Marks inventories inactive only when every circulating item carries the auto flag
        	// from getAutoFlag(4), the inventory is still active after today, it is not among the
        	// issued ones, and a unique or non-unique item references one of the replacement work
        	// order lines.
        	String sqlStatement =
                "update WEARERINVENTORY WI" +
				 "\nset WI.DATEINACTIVE  = ?," +
				 "\n     WI.SYSTEMUSER_ID = ?," +
				 "\n     WI.TIMESTAMP     = ?" +
                 "\nwhere WI.CIRCINVENTORY =" + 
                 "\n       (select count(UINP.UNIQUEITEM_ID)" + 
                 "\n          from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF" +
                 "\n         where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                 "\n           and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
                 "\n           and UIF.FLAG_ID = " + getAutoFlag(4) + ")" +
                 "\nand WI.DATEINACTIVE > ?" +
                 "\nand " + prepareConditionsForSqlNotInSplitted("WI.WEARERINVENTORY_ID", issuedWearerInventoryIDLIst.size(), 999) +
                 "\nand exists" +
                 "\n (select 1 from UNIQUEITEMNONPOOL UIN" +	
                 "\n         where " + prepareConditionsForSqlInSplitted("UIN.REPLACEMENTWORKORDERLINE_ID", replWorkOrderLineList.size()) +
                 "\n           and UIN.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                 "\n        union all" + 
                 "\n        select 1 from NONUNIQUEITEM NU" +	
                 "\n         where " + prepareConditionsForSqlInSplitted("NU.REPLACEMENTWORKORDERLINE_ID", replWorkOrderLineList.size()) +
                 "\n           and NU.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)";
        
        	stmt = con.prepareStatement(sqlStatement);   
            int idx = 1;
            stmt.setDate(idx++, currentDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, currentDate);
            // Bind order must match placeholder order in the text: the three SET values, the
            // DATEINACTIVE date, then the NOT IN IDs, then the two IN lists.
            for (Long wearerInventoryID : issuedWearerInventoryIDLIst)
            	stmt.setLong(idx++, wearerInventoryID);
			for (Long wolID : replWorkOrderLineList)
			{
				stmt.setLong(idx, wolID);
				// The IN list appears twice in the statement (once per union branch), so each ID
				// is bound at position idx and again at idx plus the list size; the placeholders
				// for the second branch follow the first in order.
				stmt.setLong(replWorkOrderLineList.size() + idx++, wolID);
			}
        	stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}		

	@Override
	public Map<Long,Long> getWearerInventoryPerWorOrderLine(List<Long> workOrderLineIDList) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		Map<Long,Long> invetoryPerWolMap = new HashMap<Long,Long>();
        
        try
        {
        	String sqlStatement =
                "select WOL.WORKORDERLINE_ID, WI.WEARERINVENTORY_ID" +
				 "\nfrom WEARERINVENTORY WI join WORKORDERLINE WOL" + 
		  		 "\n   on WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID" + 
                 "\n   and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID" +
                 "\n   and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID" +
		  		 "\n  join WORKORDER WO" +
				 "\n   on WO.WORKORDER_ID = WOL.WORKORDER_ID" +
				 "\n   and WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID" +
				 "\nwhere " + prepareConditionsForSqlInSplitted("WOL.WORKORDERLINE_ID", workOrderLineIDList.size());
        
        	stmt = con.prepareStatement(sqlStatement);   
        	stmt.setFetchSize(100);
            int idx = 1;
			for (Long wokrOrderLineID : workOrderLineIDList)
				stmt.setLong(idx++, wokrOrderLineID);
        	rs = stmt.executeQuery();
        	while (rs.next())
        	{
        		idx = 1;
        		// Column 1 is the work order line ID used as key, column 2 the inventory ID.
        		invetoryPerWolMap.put(rs.getLong(idx++), rs.getLong(idx));
        	}
        	return invetoryPerWolMap;
        }
    	catch (Exception sqle)
    	{
    		ExceptionHandlerServer.handle(sqle);
    		// On failure the map built so far is returned after the handler runs, so callers may
    		// receive a partial result.
    		return invetoryPerWolMap;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}

	@Override
	public void loadWearerInventoriesForPrintQueue(List<WearerInventory> wiList, Language lang) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
                "select WINV.WEARERINVENTORY_ID," +
                "\nWINV.FINISHINGMETHOD_ID, (select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID)," +
                "\n" + getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                ", WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, WINV.REMARK, MODIF.MODIFINFO" +      
                "\nfrom WEARERINVENTORY WINV left outer join EMBLEMTEMPLATE ET on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID" + 
               	"\nouter APPLY (select LISTAGG(WIM.SEQUENCENUMBER || ';' || M.CODE, ',') MODIFINFO" + 
                "\n   from WEARERINVENTORYMODIFICATION WIM join MODIFICATION M on WIM.MODIFICATION_ID = M.MODIFICATION_ID" + 
                "\n   where WIM.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) MODIF" + 
                "\nwhere " + prepareConditionsForSqlInSplitted("WINV.WEARERINVENTORY_ID", wiList.size());
   
        	stmt = con.prepareStatement(sqlStatement);    
    		int idx = 1;
            // The first placeholder belongs to the description sub-select, so the language ID must
            // be bound before the inventory IDs.
            stmt.setLong(idx++, lang.getID());
            for (WearerInventory wi : wiList)
            	stmt.setLong(idx++, wi.getID());
            rs = stmt.executeQuery();
            while (rs.next())
            {
            	idx = 1;
            	long wiID = rs.getLong(idx++);
            	// Assumes every returned ID is present in wiList; get(0) throws if the query
            	// returns a row for an inventory not in the list.
            	WearerInventory wearerInventory = wiList.stream().filter(wi -> wi.getID() == wiID).collect(Collectors.toList()).get(0);
        		wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        		wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
        		wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
            	long emblemTemplateID = rs.getLong(idx++);
            	// When there is no emblem template, the code and description columns are skipped
            	// so the index stays aligned with the remark and modification columns.
            	if (rs.wasNull())
            	{
            		wearerInventory.setEmblemTemplate(null);
            		idx++;
            		idx++;
            	}
            	else
            	{
                	wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                	wearerInventory.getEmblemTemplate().setCode(rs.getString(idx++));
                	wearerInventory.getEmblemTemplate().setDescription(rs.getString(idx++));
            	}
            	wearerInventory.setRemark(rs.getString(idx++));
            	// MODIFINFO is a comma-separated list of "sequence;code" pairs, e.g. "1;ABC,2;DEF"
            	// gives two modifications with sequence numbers 1 and 2; a code containing ',' or
            	// ';' would break the split.
            	String modifInfoList = rs.getString(idx);
            	// A null MODIFINFO leaves the inventory's modifications untouched rather than
            	// clearing them.
            	if (!rs.wasNull())
            	{
                	ArrayList<WearerInventoryModification> wiModifList = new ArrayList<WearerInventoryModification>();
            		String[] modifInfo = modifInfoList.split(",");
            		for (int i = 0; i < modifInfo.length; i++)
            		{
            			String[] modification = modifInfo[i].split(";");
            			WearerInventoryModification wim = new WearerInventoryModification();
            			wim.setSequenceNumber(Short.valueOf(modification[0]));
            			wim.setCode(modification[1]);
            			wiModifList.add(wim);
            		}
            		wearerInventory.setAllModifications(wiModifList);
            	}
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}
	
	
    /**
     * Counts replacement work orders in one of three statuses for the same wearer employment,
     * product, size and finishing method as the given inventory.
     */
    @Override
    public boolean isReplacementOnSameWearerInventory(WearerInventory wearerInventory) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
				"select count(*) from workorder wo, workorderline wol, wearerinventory wi" + "\r\n" +  
				"where wo.workorder_id = wol.workorder_id" + "\r\n" +
				"and wo.weareremployment_link_id = wi.weareremployment_id" + "\r\n" +
				"and wol.product_link_id = wi.product_id" + "\r\n" +
				"and wol.sizedefinition_link_id = wi.sizedefinition_id" + "\r\n" +
				"and wol.finishingmethod_id = wi.finishingmethod_id" + "\r\n" +
				"and wi.wearerinventory_id = ?" + "\r\n" +
				"and wo.replacement = 'Y'" + "\r\n" +  
				"and wo.status_id in (?, ?, ?)";
            stmt = con.prepareStatement(sqlStatement);  
            int idx = 1;
            stmt.setLong(idx++, wearerInventory.getID());
            // Status IDs are resolved by code through the cache in the session locale; the order
            // of binding matches the three IN placeholders.
            stmt.setLong(idx++, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("WO", "05", getSession().getLocale()));
            stmt.setLong(idx, appServerCache.getStatusID("WO", "3", getSession().getLocale()));
            rs = stmt.executeQuery();
            if (rs.next())
            	return rs.getLong(1) > 0;
        	return false;
        }
    	catch (Exception sqle)
    	{
    		ExceptionHandlerServer.handle(sqle);
    		return false;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    //Get replaced WearerInventory,
    // where replacementSTillToBeCharged = 'Y' for a specific customer
	@Override
	public List<WearerInventory> getReplacedWearerInvStillToBeCharged(long customerID) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement =
				"select " +
				"    WI.WEARERINVENTORY_ID," +
				"    WI.PRODUCT_ID," +
				"    WI.SIZEDEFINITION_ID," +
				"    WI.FINISHINGMETHOD_ID" +
				"  from WEARERINVENTORY WI" +
				"    join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID" +
				"    join WEARER W on W.WEARER_ID = WE.WEARER_ID" +
				"  where W.CUSTOMER_ID = ?"+
				"    and WI.REPL_STILLTOBECHARGED = 'Y' ";
        
        	stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong(1, customerID);
        	rs = stmt.executeQuery();
        	List<WearerInventory> wearerInventoryList = new ArrayList<WearerInventory>();
        	while (rs.next())
        	{
        		int idx = 0;
        		WearerInventory wInv = new WearerInventory(rs.getLong(++idx));
	        	wInv.setProduct(new Product(rs.getLong(++idx)));
	        	wInv.setSizeDefinition(new SizeDefinition(rs.getLong(++idx)));
	        	wInv.setFinishingMethod(new FinishingMethod(rs.getLong(++idx)));
	            wInv.setReplStillToBeCharged("Y");
	        	wearerInventoryList.add(wInv);
	        	
        	}
        	return wearerInventoryList;
        }
    	catch (SQLException e)
    	{
    		ExceptionHandlerServer.handle(e);
    		return null;
    	}
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}
}
