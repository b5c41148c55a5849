package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.cleanroom.PLPCCleanroomPackInstrCat;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDCustomer pdCustomer;
    private IPDRentalQuantityAdjustment pdRentQtyAdj;

    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDProductConversionLine pdProductConversionLine;

    private IPDStockRoom pdStockRoom;
    private IPDCustomerCostReportPrice pdCustomerReportPrice;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;
    private IPDPLPCExtraInfo pdPLPCExtraInfo;
    private IPDPLPCBM6 pdPLPCbm6;
    private IPDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

    /**
     * Fills derived fields that are not part of the row itself. A failure in the first two checks
     * resets both flags to false instead of aborting the load.
     */
    private void loadInfoExtra(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException, SQLException {
        try {
            productListPerCustomer.setGDWithConditions(existsGDWithConditions(Transaction.getConnection(), productListPerCustomer.getCustomerID()));
            productListPerCustomer.setTheOnlyActiveRowWithThisProdSize(isPLPCTheOnlyRowActive(Transaction.getConnection(), productListPerCustomer, false));
        } catch (Exception ex) {
            productListPerCustomer.setGDWithConditions(false);
            productListPerCustomer.setTheOnlyActiveRowWithThisProdSize(false);
        }
        boolean settingDeliveryDaysUS = false;
        try {
            if (getSession().getCurrentBusinessUnit() != null) {
                settingDeliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // Without a business unit, or when the setting cannot be read, delivery days load in the
        // non-US form.
        productListPerCustomer.setDeliveryDays(loadDeliveryDays(productListPerCustomer.getID(), settingDeliveryDaysUS));

        productListPerCustomer.setSortAddress(loadSortAddress(Transaction.getConnection(), productListPerCustomer.getID()));

        productListPerCustomer.setAutoSoilQuantityLines(pdAutoSoilQuantity.loadAutoSoilQuantities(productListPerCustomer.getID()));

        boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        if (hasRelatedLoanBilling) {
            productListPerCustomer.setInventoryInCirc(loadInventoryInCirc(Transaction.getConnection(), productListPerCustomer.getID()));
        }

        boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
        if (hasContractManagement) {
            productListPerCustomer.setContractCode(getContractCodeForPLPC(productListPerCustomer.getID()));
        }

        loadPLPCBM6IfPossible(productListPerCustomer);
    }

    /**
     * Attaches the billing method 6 data only when the module is present, the row uses billing
     * method 6 and a record exists. A stored maintenance percentage marks the record as specific;
     * otherwise the factor is computed and the record is flagged as not specific.
     */
    private void loadPLPCBM6IfPossible(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        boolean hasBM6Module = hasBillingMethod6();
        if (hasBM6Module && productListPerCustomer.getBillingMethod() == 6 && pdPLPCbm6.existsPlpcBM6(productListPerCustomer.getID())) {
            productListPerCustomer.setPlpcBM6(new PLPCBM6(productListPerCustomer.getID()));
            pdPLPCbm6.load(productListPerCustomer.getPlpcBM6());
            if (productListPerCustomer.getPlpcBM6().getInventoryMaintPerc() == null) {
                productListPerCustomer.getPlpcBM6().setSpecificMaintInv(false);
                productListPerCustomer.getPlpcBM6().setInventoryMaintPerc(getBM6InventoryMaintPercFactor(productListPerCustomer.getID()));
            } else {
                productListPerCustomer.getPlpcBM6().setSpecificMaintInv(true);
            }
        }
    }

    @Override
    public void loadDetails(ProductListPerCustomer obj) throws ServerArchipelException {
        boolean recordOnSiteInventory = false;
        try {
            recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
        } catch (Exception ex) {
            // A missing RECORDONSITEINVENTORY setting is logged only when a business unit is
            // active, and on-site inventory is then skipped.
            if (getSession().getCurrentBusinessUnit() != null) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
            }
        }

        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        // The budget invoicing module is treated as implying textile controlling for the rest of
        // this method.
        hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
        boolean hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
        boolean hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
        boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
        boolean hasSRChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);

        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
        ProductListPerCustomer plc = obj;

        // Must be set before fillPricesAndDiscounts, whose price lookups run through this helper.
        pdPrices.setWashCOGPriceSeparate(true);
        // Product, finishing method and size must be loaded first, because the stockroom, rent
        // amount and price lookups below read their IDs and product data.
        loadPLPCProductSizeFMInfo(plc);

        if (plc.getProduct().getWeighingCategory() != null) {
            genericLoadInfo(plc.getProduct().getWeighingCategory());
        }
        if (plc.getGainReason() != null) {
            genericLoadInfo(plc.getGainReason());
        }
        if (plc.getLostReason() != null) {
            genericLoadInfo(plc.getLostReason());
        }
        if (plc.getGainedFrom() != null) {
            genericLoadInfo(plc.getGainedFrom());
        }
        if (plc.getLostTo() != null) {
            genericLoadInfo(plc.getLostTo());
        }
        if (plc.getEmblemTemplate() != null) {
            genericLoadInfo(plc.getEmblemTemplate());
        }

        Date currDate = new Date(System.currentTimeMillis());

        fillPricesAndDiscounts(pdPrices, plc, currDate);
        // Finishing Method and Size already loaded before
        if (plc.getFinishingCode() != null) {
            genericLoadInfo(plc.getFinishingCode());
        }

        if (plc.getSalesPerson() != null) {
            genericLoadInfo(plc.getSalesPerson());
        }
        if (plc.getSalesEmployee2() != null) {
            genericLoadInfo(plc.getSalesEmployee2());
        }

        if (recordOnSiteInventory) {
            plc.setOnSiteInventory(pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plc.getID(), currDate));
        }

        // -1 is passed for the second ID. The conversion is attached only when its status is 1.
        ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plc.getID(), -1L);
        if (pcl != null && pcl.getProductConversion().getStatus() == 1) {
            plc.setProductConversion(pcl.getProductConversion());
            genericLoad(plc.getProductConversion());
        }

        if (plc.getDefaultStockroom() == null) {
            // With no stockroom on the row, a default is derived from customer, product, size and
            // finishing method.
            plc.setDefaultStockroom(getDefaultStockroomForPLPC(plc.getCustomerID(), plc.getProduct().getID(), plc.getSizeDefinition().getID(), plc.getFinishingMethod().getID(), -1L, false));
        } else {
            // Only code and name are reloaded for a stockroom set on the row. Level 10 records
            // that it was defined on the row itself.
            plc.setDefaultStockroom(pdStockRoom.getCodeAndName(plc.getDefaultStockroom().getID()));
            plc.getDefaultStockroom().setFixedStockroom(plc.isFixedStockRoom());
            plc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
            plc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
        }

        if (plc.getCustomerCostSpecification() != null) {
            genericLoadInfo(plc.getCustomerCostSpecification());
        }
        plc.setActualCostReportPrice((CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(plc.getID(), currDate));

        if (plc.getContractPurchaseOrder() != null) {
            genericLoadInfo(plc.getContractPurchaseOrder());
        }
        plc.getCustomer().setCleanReturnFreeOfCharge(pdCustomer.getCleanReturnFreeOfCharge(plc.getCustomerID()));

        setPLPCOutstandigLoanForCollection(plc);

        if (hasBM2Excess) {
            if (plc.getMinimumTurnAround() != 0) {
                DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
                dtoRentAmountPLPCCustomerInput.setCustomerID(plc.getCustomer().getID());
                dtoRentAmountPLPCCustomerInput.setProductID(plc.getProduct().getID());
                dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plc.getSizeDefinition().getID());
                dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plc.getFinishingMethod().getID());
                dtoRentAmountPLPCCustomerInput.setDate(new Date(System.currentTimeMillis()));
                dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
                dtoRentAmountPLPCCustomerInput.setOrigin(-1);
                dtoRentAmountPLPCCustomerInput.setNoLoan(true);
                dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
                dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
                long totalInCircCharged = pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
                // Percentage of the rent amount, rounded half up to a whole quantity: a minimum
                // turnaround of 25 with 130 charged in circulation gives 25 * 130 / 100 = 32.5,
                // stored as 33. Dividing by 100.0 keeps the fraction until the rounding.
                plc.setMinimumTurnAroundValue(Math.round((plc.getMinimumTurnAround() * totalInCircCharged) / 100.0));
            } else if (plc.getMinimumQuantity() != 0) {
                plc.setMinimumTurnAroundValue(plc.getMinimumQuantity());
            }

            GenericPrice gp = plc.getCurrentPrice(2);
            if (gp != null) {
                // The weekly charge is the minimum value times the current price of type 2, so it
                // depends on fillPricesAndDiscounts having set that price earlier in loadDetails.
                plc.setWeeklyCharge(plc.getMinimumTurnAroundValue() * gp.getPrice());
            }
        }

        if (hasTextileControlling() || hasBudgetBI()) {
            if (plc.getCustomerBudegetDef() != null) {
                genericLoad(plc.getCustomerBudegetDef());
            }
            // Rent and sales budget definitions load only with budget BI; textile controlling
            // alone loads just the customer budget definition.
            if (plc.getRentCustBudgetDefinition() != null && hasBudgetBI()) {
                genericLoad(plc.getRentCustBudgetDefinition());
            }
            if (plc.getSalesCustBudgetDefinition() != null && hasBudgetBI()) {
                genericLoad(plc.getSalesCustBudgetDefinition());
            }
        }

        if (plc.getDefaultSupplier() != null) {
            // A new instance is built from the ID and loaded, replacing the reference held by the
            // row. The same pattern is used for quality grade and label layouts.
            Supplier supplier = new Supplier(plc.getDefaultSupplier().getID());
            genericLoadInfo(supplier);
            plc.setDefaultSupplier(supplier);
        }
        if (plc.getDefaultQualityGrade() != null) {
            QualityGrade qualityGrade = new QualityGrade(plc.getDefaultQualityGrade().getID());
            genericLoadInfo(qualityGrade);
            plc.setDefaultQualityGrade(qualityGrade);
        }
        if (plc.getCodeLabelLayout() != null) {
            LabelLayout codeLblLayout = new LabelLayout(plc.getCodeLabelLayout().getID());
            genericLoadInfo(codeLblLayout);
            plc.setCodeLabelLayout(codeLblLayout);
        }
        if (plc.getNameLabelLayout() != null) {
            LabelLayout nameLblLayout = new LabelLayout(plc.getNameLabelLayout().getID());
            genericLoadInfo(nameLblLayout);
            plc.setNameLabelLayout(nameLblLayout);
        }
        if (plc.getContractPurchaseOrderLine() != null) {
            genericLoadInfo(plc.getContractPurchaseOrderLine());
        }

        // Price type 108 is looked up only when the minimum residual value amount applies.
        if (shouldConsiderMinResValAmt()) {
            plc.setCurrentPrice(108, pdPrices.findPrice(108, plc, currDate, true));
        }
        // flex fields
        dialogFlexFieldPDHelper.loadFlexFields(plc, "ProductListPerCustomer");

        // Distribution points without budget are loaded only for budget usage 2.
        if (plc.getBudgetUsage() == 2) {
            plc.setAllPLPCDistribPointNoBudget(genericLoadAll(plc.getID(), PLPCDistribPointNoBudget.class));
        }
        int fixedWearersChangesInv = systemSettingsAndModulesMgr.getIntSettingValue("FIXEDWEARERSCHANGESINV");
        // Fixed wearers are loaded only when FIXEDWEARERSCHANGESINV is positive.
        if (fixedWearersChangesInv > 0) {
            plc.setAllPlpcFixedWearers(genericLoadAll(plc.getID(), PlpcFixedWearers.class));
        }
        HashMap allPricelists = getAllPricelists(plc.getCustomer(), currDate);

        ProductListPerCustomerPDHelper.fillPLPCSpecialSizePrices(pdPrices, hasChargeSpecialSize, currDate, allPricelists, plc);

        if (hasLossChargePercentage || hasSRChargePercentage) {
            PLPCChargePercentage plpcChargeP = new PLPCChargePercentage(plc.getID());
            try {
                genericLoadInfo(plpcChargeP, false);
                // A percentage whose module is off is forced to 0.0 even if the record holds a
                // value.
                plc.setLossChargePercentage(hasLossChargePercentage ? plpcChargeP.getLossChargePercentage() : 0.0d);
                plc.setSrChargePercentage(hasSRChargePercentage ? plpcChargeP.getSrChargePercentage() : 0.0d);
            } catch (Exception e) {
                // -999.0 marks the percentage as not set
                plc.setLossChargePercentage(hasLossChargePercentage ? -999.0 : 0.0d);
                plc.setSrChargePercentage(hasSRChargePercentage ? -999.0 : 0.0d);
            }
        }

        if (hasGalaxie() || hasBulkPackingAssistant()) {
            loadPLPCExtraInfo(plc);
        }
        if (hasCleanroomBatches()) {
            plc.setCleanroomPackCategoriesPerPLPC(genericLoadAll(plc.getID(), PLPCCleanroomPackInstrCat.class));
        }
    }

    /**
     * A missing or unreadable extra-info record yields defaults of false and 0 instead of an
     * error.
     */
    private void loadPLPCExtraInfo(ProductListPerCustomer plc) {
        PLPCExtraInfo plpcChargeP = new PLPCExtraInfo(plc.getID());
        try {
            pdPLPCExtraInfo.loadWithNotWriteToLog(plpcChargeP);
            plc.setGalaxieIncInLossPoolWs(plpcChargeP.isGalaxieIncInLossPoolWs());
            plc.setActiveStockLocation(plpcChargeP.getSpecificBulkPackingType());
        } catch (Exception e) {
            plc.setGalaxieIncInLossPoolWs(false);
            plc.setActiveStockLocation(0);
        }
    }

    private void loadPLPCProductSizeFMInfo(ProductListPerCustomer plpc) throws ServerArchipelException {
        genericLoad(plpc.getProduct());
        genericLoadInfo(plpc.getFinishingMethod());
        genericLoadInfo(plpc.getSizeDefinition());
        // For pack type 2, the linked product or pack takes the product group of the product.
        if (plpc.getProduct().getPackType() == 2 && plpc.getProduct().getProductORPack() != null) {
            plpc.getProduct().getProductORPack().setProductGroup(plpc.getProduct().getProductGroup());
        }
    }

    @Override
    public ProductListPerCustomer getPLPCForPNGeneration(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false, false, false);
        if (plpc != null) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = Transaction.getConnection();
                stmt = conn.prepareStatement(LOAD);
                loadInfoPLPC(stmt, plpc, false);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(stmt);
            }

            loadPLPCProductSizeFMInfo(plpc);
        }
        return plpc;
    }

    /**
     * Chooses which price types to load from the billing method and wash settings. Rent uses
     * per-frequency prices for billing method 1 with changes per week or rent price frequency, and
     * for billing method 3 with invoice-frequency rent price; otherwise it uses price type 2.
     */
    private void fillPricesAndDiscounts(IPricesPDHelper pdPrices, ProductListPerCustomer plc, Date currDate) throws ServerArchipelException {
        if ((plc.getBillingMethod() == 1 && (plc.isChangesPerWeek() || plc.isRentPriceFrequency()))
                || (plc.getBillingMethod() == 3 && plc.isInvoiceFreqRelatedRentPrice())) {
            plc.setAllChangePerWeekCurrentPrices(pdPrices.findChangesPerWeekPrices(plc, currDate, true, false));
        } else {
            plc.setCurrentPrice(2, pdPrices.findPrice(2, plc, currDate, true));
        }
        if (plc.getBillingMethod() == 3 && plc.getPriceUsage() == 1) {
            plc.setCurrentPrice(1, pdPrices.findPrice(1, plc, currDate, true));
        } else if (plc.getChargeWashesOnlyForCOG() == 1 && plc.getBillingMethod() != 1) {
            plc.setAllWashCurrentPrices(pdPrices.findWashPrices(plc, currDate));
        } else if (plc.getChargeWashesOnlyForCOG() == 3) {
            plc.setAllWashCurrentPrices(pdPrices.findWashPrices(plc, currDate));
            plc.setCurrentPrice(1, pdPrices.findPrice(100, plc, currDate, true));
        } else {
            plc.setCurrentPrice(1, pdPrices.findPrice(1, plc, currDate, true));
        }
        plc.setCurrentPrice(3, pdPrices.findPrice(3, plc, currDate, false));
        // With trade, all sales prices are loaded instead of the single price type 4.
        if (hasTrade()) {
            plc.setAllSalesPrices(pdPrices.findAllSalesPrices(plc, currDate));
        } else {
            plc.setCurrentPrice(4, pdPrices.findPrice(4, plc, currDate, false));
        }
        if (plc.getBillingMethod() == 2
                || plc.getBillingMethod() == 4) {
            plc.setCurrentPrice(104, pdPrices.findPrice(104, plc, currDate, false));
        }
        plc.setCurrentPrice(105, pdPrices.findPrice(105, plc, currDate, false));
        plc.setCurrentPrice(9, pdPrices.findPrice(9, plc, currDate, false));

        plc.setCurrentDiscount(2, pdPrices.findDiscount(2, plc, currDate));
        plc.setCurrentDiscount(1, pdPrices.findDiscount(1, plc, currDate));

        plc.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(plc.getCustomerID()));
    }

    /**
     * True when AMTSORT is present, or when the sorting system is present and SORTBATCHINTERFACE
     * equals 1. An unreadable setting counts as -1, which is not 1.
     */
    private boolean checkModule() {
        boolean hasAMTSORT = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        boolean hasSORTINGSYSTEM = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM);
        int settingSortBatchInterface = -1;
        try {
            settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "SystemSetting.SORTBATCHINTERFACE not found");
        }
        if (!hasAMTSORT && (!hasSORTINGSYSTEM || settingSortBatchInterface != 1)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the sort address of the row for the current plant. Returns null with no business
     * unit, when the sorting modules are off, when there is no row, or after an error that was
     * passed to the handler.
     */
    private String loadSortAddress(Connection conn, long plpcID) throws SQLException, ServerArchipelException {
        if (getSession().getCurrentBusinessUnit() == null) {
            return null;
        }

        if (!checkModule()) {
            return null;
        }
        PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        try {
            stmtLoad = conn.prepareStatement("select SPC.SORTADDRESS from SORTADDRESSPERPRODPERCUST SPC where SPC.PLANT_ID = ? and SPC.Productlistpercustomer_Id = ? ");
            stmtLoad.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmtLoad.setLong(2, plpcID);
            rs = stmtLoad.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoad != null) {
                    stmtLoad.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

}
