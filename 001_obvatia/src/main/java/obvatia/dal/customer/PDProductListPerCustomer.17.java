package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDStockRoom pdStockRoom;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;
    private IPDPLPCBudgetProtection pdPLPCBudgetProtection;
    private IPDPLPCExtraInfo pdPLPCExtraInfo;
    private IPDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;
    
    @Override
    protected void actionsAfterCreatePO(ProductListPerCustomer obj)
            throws ServerArchipelException {

        // The ID of plpc is used as the foreign key for every child row stored below, so it must
        // already be set when this runs.
        ProductListPerCustomer plpc = (ProductListPerCustomer) obj;
        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // The plant process is taken from the session before any price is saved, because the
        // helper uses it for all the price and discount saves that follow.
        pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

        storeDeliveryDays(plpc.getID(), plpc.getDeliveryDays());

        // Price types are saved one call per type; a type not listed here is not stored on create.
        pdPrices.saveAllCustomerPrices(2, plpc, plpc.getAllPrices(2));
        pdPrices.saveAllCustomerDiscounts(2, plpc, plpc.getAllDiscounts(2));
        pdPrices.saveAllCustomerPrices(1, plpc, plpc.getAllPrices(1));
        pdPrices.saveAllCustomerDiscounts(1, plpc, plpc.getAllDiscounts(1));
        pdPrices.saveAllCustomerPrices(3, plpc, plpc.getAllPrices(3));
        pdPrices.saveAllCustomerPrices(4, plpc, plpc.getAllPrices(4));
        pdPrices.saveAllCustomerPrices(9, plpc, plpc.getAllPrices(9));
        pdPrices.saveAllCustomerPrices(108, plpc, plpc.getAllPrices(108));
        genericStoreAll(plpc.getID(), plpc.getAllPlpcServiceCostsPrices());
        genericStoreAll(plpc.getID(), plpc.getAllCustomerReissuePrices());
        genericStoreAll(plpc.getID(), plpc.getAllCustomerCostReportPrices());
        pdPrices.saveAllCustomerPrices(104, plpc, plpc.getAllPrices(104));
        pdPrices.saveAllCustomerPrices(105, plpc, plpc.getAllPrices(105));

        pdAutoSoilQuantity.storeAutoSoilQuantities(plpc.getID(), plpc.getAutoSoilQuantityLines());
        dialogFlexFieldPDHelper.storeFlexFields(obj, "ProductListPerCustomer");

        //Storing of all PLPCDistribPoint when budgetUsage = 2
        if (plpc.getBudgetUsage() == 2 && plpc.getAllPLPCDistribPointNoBudget() != null && !plpc.getAllPLPCDistribPointNoBudget().isEmpty()){
            genericStoreAll(plpc.getID(), plpc.getAllPLPCDistribPointNoBudget());
        }
        
        // Fixed wearers are stored only when the FIXEDWEARERSCHANGESINV setting is above zero.
        int fixedWearersChangesInv = systemSettingsAndModulesMgr.getIntSettingValue("FIXEDWEARERSCHANGESINV");
        if (fixedWearersChangesInv > 0) {
            genericStoreAll(plpc.getID(), plpc.getAllPlpcFixedWearers());
        }
        
        // A budget protection row is always written: the given one takes the new PLPC ID,
        // otherwise a default one flagged 'I' is created.
        PLPCBudgetProtection plpcBudgetProtection = plpc.getPlpcBudgetProtection();
        if (plpcBudgetProtection != null) {
            plpcBudgetProtection.setID(plpc.getID());
        } else {
            plpcBudgetProtection = new PLPCBudgetProtection(plpc.getID());
            plpcBudgetProtection.setDbFlag('I');
        }
        handlePLPCBudgetProtection(plpcBudgetProtection);
        // A charge percentage row is created only when either percentage is above zero; with both
        // at zero no row exists.
        if (plpc.getLossChargePercentage() > 0.0 || plpc.getSrChargePercentage() > 0.0) {
            PLPCChargePercentage plpcChargePercentage = new PLPCChargePercentage();
            plpcChargePercentage.setID(plpc.getID());
            plpcChargePercentage.set(plpc);
            genericCreate(plpcChargePercentage);
        }
        if (hasGalaxie() || hasBulkPackingAssistant()) {
            createOrStorePLPCExtraInfo(plpc);
        }
        createOrStorePLPCBM6(plpc);
        
        // A null dummy group and one without the skip flag both take this branch; only a dummy
        // group that asks to skip leaves the SRC method and cleanroom pack categories untouched.
        if (plpc.getDummyGroup() == null || (plpc.getDummyGroup() != null && !plpc.getDummyGroup().isSkipUpdateSRCMethod())) {
            setSRCMethodForBM6(plpc);

            if (hasCleanroomBatches()) {
                genericStoreAll(plpc.getID(), plpc.getCleanroomPackCategoriesPerPLPC());
            }
        }
    }

    private void setSRCMethodForBM6(ProductListPerCustomer plpc) {
        // Only billing method 6 is recalculated; any other billing method keeps its SRC method as
        // stored.
        if (plpc.getBillingMethod() == 6) {
            // Starts from the current value so a failed factor load leaves srcMethod equal to it,
            // and the update below is then skipped.
            int srcMethod = plpc.getSrcMethod();
            try {
                FactorsBM6 factorsBM6PLPCLevel = getBM6CurrentFactors(plpc.getID());
                double srcPercentageInventory = 0d;
                if (factorsBM6PLPCLevel.getLevelBM6() != null && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null) {
                    srcPercentageInventory = factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue();
                }

                // A positive inventory maintenance percentage at PLPC level selects method 4;
                // zero, negative or a missing level selects 0.
                if (srcPercentageInventory > 0) {
                    srcMethod = 4;
                } else {
                    srcMethod = 0;
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, MessageFormat.format("BM6 factors could not be loaded for plpc id = {0}", plpc.getID()));
            }
            // Writes only when the derived method differs, e.g. stored 0 and percentage 2.5 gives
            // 4 and one update; stored 4 with 2.5 writes nothing.
            if (plpc.getSrcMethod() != srcMethod) {
                try {
                    updateSRCMethod(plpc.getID(), srcMethod);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, MessageFormat.format("SRC Method could not be updated for BM6 for plpc id = {0}", plpc.getID()));
                }
            }
        }
    }

    private boolean hasGalaxie() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.GALAXIE);
    }

    private boolean hasBulkPackingAssistant() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
    }

    private boolean hasBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }
    
    private boolean hasCleanroomBatches(){
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
    }

    /**
     * Chooses store or create by whether a row already exists for this PLPC ID, so repeated calls
     * update instead of inserting twice.
     */
    private void createOrStorePLPCExtraInfo(ProductListPerCustomer plpc) throws ServerArchipelException{
        PLPCExtraInfo plpcExtraInfo = new PLPCExtraInfo();
        plpcExtraInfo.setID(plpc.getID());
        plpcExtraInfo.setGalaxieIncInLossPoolWs(plpc.isGalaxieIncInLossPoolWs());
        plpcExtraInfo.setSpecificBulkPackingType(plpc.getActiveStockLocation());
        
        if (pdPLPCExtraInfo.existsPLPCExtraInfo(plpcExtraInfo.getID())) {
            genericStore(plpcExtraInfo);
        } else {
            genericCreate(plpcExtraInfo);
        }
    }
    
    /**
     * Load-info variant: no billing method filter (-1), no full load, size star used, no exact
     * start date, no future check, no delivery days.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerLoadInfo(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true, false, false, false);
    }


    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean bLoadInfo) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, bLoadInfo);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, true, true);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive, false);
    }

    /**
     * Every shorter overload ends here; the basic lookup is called with checkInactive false.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays) throws ServerArchipelException {

        ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive, loadDeliveryDays, false);

        // A missing PLPC returns null without loading anything further.
        if (plpc != null) {
            getProductListPerCustomerAdditional(plpc, bLoadInfo, loadDeliveryDays);
            
            if (hasBudgetProtection()) {
                plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
            }
        }
        return plpc;
    }

    /**
     * Three exclusive modes: full load, delivery days only, or basic info with size, finishing,
     * stockroom and product sizes.
     */
    public void getProductListPerCustomerAdditional(ProductListPerCustomer plpc, boolean bLoadInfo, boolean loadDeliveryDays) throws ServerArchipelException {
        if (bLoadInfo) {
            load(plpc);
        } else {
            if (loadDeliveryDays) {
                plpc.setDeliveryDays(loadDeliveryDays(plpc.getID(), false));
            } else {
                loadInfo(plpc);

                genericLoadInfo(plpc.getSizeDefinition());
                genericLoadInfo(plpc.getFinishingMethod());
                // Without its own stockroom the default is resolved by the PLPC keys; billing
                // method -1 means no billing method filter.
                if (plpc.getDefaultStockroom() == null) {
                    // get stockroom from plpc
                    plpc.setDefaultStockroom(getDefaultStockroomForPLPC(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, false));
                } else {
                    plpc.setDefaultStockroom(pdStockRoom.getCodeAndName(plpc.getDefaultStockroom().getID()));
                    plpc.getDefaultStockroom().setFixedStockroom(plpc.isFixedStockRoom());
                    // Marks the stockroom as set at PLPC level (level 10) and as belonging to this
                    // PLPC.
                    plpc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
                    plpc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
                }
                genericLoadInfo(plpc.getProduct());
                plpc.getProduct().setAllProductSizes(genericLoadAll(plpc.getProduct().getID(), ProductSize.class));
            }
        }
    }
    
    /**
     * Same lookup as getProductListPerCustomer, but can reuse an already loaded PLPC instead of
     * loading it again.
     */
    public ProductListPerCustomer getProductListPerCustomerForResValueDetail(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays, ProductListPerCustomer plpcForUnqOrPackProd) throws ServerArchipelException {
        
        ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive, loadDeliveryDays, false);

        if (plpc == null) {
            return null;
        }
        if (bLoadInfo) {
            // The given object is reused only when its ID matches the found PLPC; then the
            // returned object is that one, not the lookup result.
            if (plpcForUnqOrPackProd != null && plpcForUnqOrPackProd.getID() == plpc.getID()) {
                plpc = plpcForUnqOrPackProd;
            } else {
                load(plpc);
            }
        } else {
            if (loadDeliveryDays) {
                plpc.setDeliveryDays(loadDeliveryDays(plpc.getID(), false));
            } else {
                // Reads basic info through the transaction cache and logs a missing row instead of
                // throwing.
                loadInfoForResValue(plpc, true);
            }
        }
        if (hasBudgetProtection()) {
            plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
        }
        return plpc;
    }
    
    public void loadInfoForResValue(ProductListPerCustomer obj, boolean logNoDataFoundException) throws ServerArchipelException {

        try {
            // On a cache hit the values are copied into obj and the database is not read; cache
            // errors are only logged and fall back to the query.
            if (Transaction.isCaching()) {
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(obj)) {
                    // cache manager stores in this object
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).copyValues(obj, obj.getID());
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        Connection conn = null;
        PreparedStatement stmt = null;

        try {

            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);

            loadInfoAll(stmt, obj, false);
  
            try {
                // Added to the cache only after a successful load, so a failed query never leaves
                // a half-filled object cached.
                if (Transaction.isCaching()) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(obj);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
        } catch (SQLException ndfex) {
            // A no-data error is either logged or raised as NoDataFoundException, depending on
            // logNoDataFoundException; other SQL errors are always handled.
            if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(ndfex);
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
                }
            } else {
                ExceptionHandlerServer.handle(ndfex);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the statement is closed; the connection belongs to the transaction.
            DbUtils.close(stmt);
        }
    }

    /**
     * Basic lookup only: no full load, no billing method filter, size star used; checkInactive is
     * passed through.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerBasicInfo(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean checkInactive) throws ServerArchipelException {
        return getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true, false, false, false, checkInactive);
    }
}
