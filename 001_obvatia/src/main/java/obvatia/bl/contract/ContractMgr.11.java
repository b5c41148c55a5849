package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.contract.IPDCompliancyTemplateLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.customer.BudgetProtectionPriceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomer pdCustomer;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDContract pdContract;
    private IPDContractPriceList pdContractPriceList;
    private IPDContractCustomer pdContractCustomer;
    private IPDContractCompliancy pdContractCompliancy;
    private IPDCompliancyTemplateLine pdCompliancyTemplateLine;
    private IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
    private IPDContractProduct pdContractProduct;
    private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Loads the contract's price lists that match contractCode, then works out the per-week price
     * changes for po up to the contract end date.
     */
    public ArrayList<GenericPrice> findContractChangesPerWeekPrices(long contractID, long contractEndDate, ProductListPerCustomer po, boolean checkFreq, boolean matchExactCustomerFrequency, String contractCode) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 16, contractCode, 9);
        // Copied into a new ArrayList because the helper takes a raw ArrayList and the load result
        // may be another collection type. checkFreq and matchExactCustomerFrequency are accepted
        // but are not passed on.
        ArrayList contractPriceLists = new ArrayList(pdGeneralPriceList.loadBothPricelists(sc, contractID));
        // contractEndDate arrives as epoch millis and is turned into a Date only here.
        return Main.getBean(PricesPDHelper.class).findContractChangesPerWeekPrices(contractPriceLists, po, ABSDateUtils.fromLongToDate(contractEndDate));
    }
    
    /**
     * Commits on success. The persistence layer needs the contract's current price lists to decide
     * whether to create a new price list or update an existing one.
     */
    @AbsTransactional(doCommit=true)
    public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, List<GeneralBgProtectionPrice> prices)
            throws ServerArchipelException {
        // An empty SelectionCriteria means no filter: every price list of the contract is loaded.
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contract.getID());
        return pdContractPriceList.createOrUpdateGeneralBgProtectionPriceListForContract(priceType, contract, prices, contractPriceLists);
    }

    public GenericPrice findContractGeneralBudgetProtectionPrice(BudgetProtectionPriceDTO dto) throws ServerArchipelException{
        return pdGeneralBgProtectionPrice.findContractGeneralBudgetProtectionPrice(dto);
    }
    
    public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(BudgetProtectionPriceDTO dto) throws ServerArchipelException{
        return pdGeneralBgProtectionPrice.getAllGeneralBgProtectionPricesForContractProduct(dto);
    }

    public int getContractCompliancyForContractAttributeName(long contractID, String attributeName) throws ServerArchipelException {
        return pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID, attributeName);
    }
    
    public ArrayList getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException{
        return contractService.getAllGeneralImageCarePricesForContractProduct(plpc, contractID);
    }    
    
    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException{
        return contractService.findGenericInsurancePriceForContractProduct(plpc, contractID);
    }
    
    public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerContractProductBillingCompliancy(contractID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerContractProductLogisticsCompliancy(contractID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerContractProductMiscellaneousCompliancy(contractID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerContractProductBudgetProtection(contractID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerContractProductImageCare(contractID);
    }    
    
    public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException{
        return pdContractProduct.getProductBillingCompliancyStatus(contractID, customerID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerLogisticsCompliancyForContractProduct(contractProductID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerMiscellaneousCompliancyForContractProduct(contractProductID);
    }    
    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID) throws ServerArchipelException{
        return contractService.getCommonProductsPricingCompliancy(contractID);
    }    
    public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID) throws ServerArchipelException{
        return pdContractProduct.getProductLogisticsCompliancyStatus(contractID, customerID);
    }    
    public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID) throws ServerArchipelException{
        return pdContractProduct.getProductMiscellaneousCompliancyStatus(contractID, customerID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerImageCareCompliancyForContractProduct(contractProductID);
    }
    public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerBudgetProtectionForContractProduct(contractProductID);
    }    
    public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException{
        return pdContractCustomer.getCustomerAddBillingCompliancyForContractProduct(contractProductID);
    }    
    
    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException{
        return contractService.loadContractProductAddBilling(contractProductID, logNoDataFound);
    }
    @AbsTransactional(doCommit=true)
    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling)throws ServerArchipelException{
        contractService.storeContractProductAddBilling(contractProductAddBilling);
    }    
    
    public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(long contractID, long customerID)throws ServerArchipelException{
        return contractService.getProductPricingCompliancyStatus(contractID, customerID);
    }
    public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID) throws ServerArchipelException{
        return contractService.getCustomerBillingCompliancyForContractProduct(contractID, contractProductID);
    }
    public boolean existContractProductCompliancyRuleForPLPC(long productListPerCustomerID) throws ServerArchipelException{
        return pdContractCompliancy.existContractProductCompliancyRuleForPLPC(productListPerCustomerID);
    }
    public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(long contractID, long customerID)throws ServerArchipelException{
        return contractService.getProductBgProtectionCompliancyStatus(contractID, customerID);
    }    
    public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID)throws ServerArchipelException{
        return pdContractProduct.getProductImageCareCompliancyStatus(contractID, customerID);
    }
    
    public boolean isContractProdSizeSurchargePricing(long contractID)throws ServerArchipelException{
        return pdContractComponentGrmCharges.isContractProdSizeSurchargePricing(contractID);
    }
    
    public String getContractDescriptionFromProductContractID(long contractProductID)throws ServerArchipelException{
       return pdContract.getContractDescriptionFromProductContractID(contractProductID);
    }
    public String getContractDescriptionFromProductPLPC_ID(long plpcID)throws ServerArchipelException{
       return pdContract.getContractDescriptionFromProductPLPC_ID(plpcID);
    }
    public String getContractCodeForPLPC(long plpcID)throws ServerArchipelException{
        return pdProductListPerCustomer.getContractCodeForPLPC(plpcID);
    }
    
    /**
     * Commits one route transaction's contract-adjustment update from the check-in screen.
     */
    @AbsTransactional(doCommit=true)
    public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
    }
    
    /**
     * The delivery check-in does the same update as the plain check-in, then the same-department
     * update, in one committed transaction. Keep this order if the second step reads values the
     * first one writes.
     */
    @AbsTransactional(doCommit=true)
    public void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(routetransaction);
    }
    
    /**
     * All entries are updated in one committed transaction. If one update throws, the loop stops
     * and the later entries are not processed.
     */
    @AbsTransactional(doCommit=true)
    public void updateAllContractAdjustmentsTransactionsForCheckInScreen(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException {
        for(RouteTransaction rt:routeTransactionList)
            pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(rt);
    }
    
    public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException {
        return pdContract.getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(contractID);
    }

    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpcID) throws ServerArchipelException {
        return pdContract.getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(plpcID);
    }

    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldpID) throws ServerArchipelException {
        return pdContract.getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(pldpID);
    }
    public boolean isCompliancyTemplateRestrictedToMaintUser(long templateID) throws ServerArchipelException{
        return pdCompliancyTemplateLine.isCompliancyTemplateLineRestrictedToMaintUser(templateID);
    }
    
    /**
     * throwToCaller lets ContractProductValidationException reach the client as itself, so a
     * failed validation can be shown to the user.
     */
    @AbsTransactional(doCommit=true, throwToCaller=ContractProductValidationException.class)
    public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException{
        contractService.releaseContractProduct(contractproductID);
    }
    /**
     * Terminating a contract product here only means setting its end date.
     */
    @AbsTransactional(doCommit=true)
    public void terminateContractProduct(long contractProductID) throws ServerArchipelException{
        pdContractProduct.updateEndDate(contractProductID);
    }
    
    public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException{
        return pdContractCustomer.getAvailableContractCustomersForAddingProduct(contractID, contractProductID, restrictToCustomersWithBrands);
    }
    
     /**
      * Stores the given persistent objects and validates them against the contract product in one
      * committed transaction. Validation failures reach the caller as
      * ContractProductValidationException.
      */
     @AbsTransactional(doCommit=true, throwToCaller=ContractProductValidationException.class)
    public <T extends PersistentObject> ArrayList<T> genericSaveContractProduct(ArrayList<T> list, long contractProductID)throws ServerArchipelException,  ContractProductValidationException{
        return contractService.genericStoreValidateContractProduct(list, contractProductID);
    }
    
    public boolean allowNonContractProductsForSpecificCustomer(long customerId)throws ServerArchipelException{
        return pdContractCustomer.allowNonContractProductsForSpecificCustomer(customerId);
    }
    
    public boolean existContractsLinkedToCustomer(long customerID)throws ServerArchipelException{
        return pdContractCustomer.existContractsLinkedToCustomer(customerID);
    }
    
    /**
     * Adds a single customer to the contract. The customer is wrapped as a one-element
     * ContractCustomer list, no brand is given, and the emblem, wearer-function and special-charge
     * options are passed as 1 with null lists. The final false is passed the same way as in
     * processAddCustomersToContract.
     */
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong,
            int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders,
            int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists,
            int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {

        // A new bean is fetched for each call because it keeps state between initialize and
        // doProcess.
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl, contract, Arrays.asList(new ContractCustomer[]{new ContractCustomer(customer)}), null, dfStartDateLong, dfEndDateLong,
                rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists,
                rbCopyProductSelected, contractProductIDs, 1, null, 1, null, 1, null, false);
        processAddCustomerToContract.doProcess();
    }

    /**
     * Multi-customer form of the same process. Every copy option is forwarded unchanged, with the
     * same trailing false.
     */
    public void processAddCustomersToContract(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand, long dfStartDateLong, long dfEndDateLong,
                                              int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders,
                                              int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists,
                                              int rbCopyProductSelected, ArrayList<Long> contractProductIDs,
                                              int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs,
                                              int rbContractWearerFunctions, ArrayList<ContractWearerFunction> selectedContractWearerFunctions,
                                              int specialChargesCopySelection, List<Long> specialChargesToCopy) throws ServerArchipelException {

        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl, contract, contractCustomers, contractBrand, dfStartDateLong, dfEndDateLong,
                rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists,
                rbCopyProductSelected, contractProductIDs, rbCopyEmblemTemplatesSelected, contractEmblemTemplatesIDs,
                rbContractWearerFunctions, selectedContractWearerFunctions, specialChargesCopySelection, specialChargesToCopy, false);
        processAddCustomerToContract.doProcess();
    }

    /**
     * Adds product list entries to the contract. Progress is reported through pl.
     */
    public void processAddProductsToContract(CallbackObject pl, Contract contract,  boolean cbCopyPrices, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {

        ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
        processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs);
        processAddPLPCToContract.doProcess();
    }

    /**
     * Adds one contract product to each listed customer. Every customer runs in its own
     * transaction, so a failure for one customer is logged and reported to the progress listener,
     * then the loop goes on. Customers already processed stay committed.
     */
    public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers)throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // One bar unit per customer. The bar is advanced even when a customer fails, so it
            // always reaches the end.
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
            // Settings are read once here, because only the helper methods are used, not
            // doProcess.
            processAddCustomerToContract.readSystemSettingsAndModules();
            proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());
            // The product's parts are loaded once for the whole loop. addProductToOneCustomer
            // looks them up by contractProduct.
            Map<ContractProduct, List<ContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), Arrays.asList(new Long[]{contractProduct.getID()}), false, -1L);
            // Module check is done once, outside the loop.
            boolean hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
            for(ContractCustomer contractCustomer: contractCustomers) {
                try {
                    // Customer info is loaded before the extra-info check, so an existing
                    // CustomerExtraInfo is reused and not replaced.
                    pdCustomer.loadInfo(contractCustomer.getCustomer());
                    if (hasMerchandiseBuyOutCharge) {
                        // A customer with no extra-info record gets a new one keyed by its ID, so
                        // the buyout flag below can be set.
                        if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
                            contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
                        }
                        contractCustomer.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge(pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(contractCustomer.getCustomer().getID()));
                    }
                    // Called through the proxy so that REQUIRES_NEW takes effect. A direct call
                    // would run inside the caller's transaction, and one customer's failure could
                    // affect the others.
                    runThroughProxy(this).addProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract, contractProductParts, contractCustomer);
                } catch (Exception e) {
                    proxyPL.setErrorMessage(e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
                proxyPL.incrementBar();
            }
            
        } catch (ProcessCancelledException e) {
            if (proxyPL !=null) proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL !=null) proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
    }

    /**
     * Runs in its own transaction and commits per customer. It must be called through the proxy,
     * as processAddProductToCustomers does.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true) public void addProductToOneCustomer(
            ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract,
            Map<ContractProduct, List<ContractProduct>> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        List<ContractProduct> productParts = contractProductParts.get(contractProduct);
        // The list copy runs before the product list entry is created, in the same per-customer
        // transaction.
        processAddCustomerToContract.copyListIfNecessary(contractProduct, processAddCustomerToContract, contractCustomer, productParts, contractService);
        processAddCustomerToContract.createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer, res, proxyPL);
    }

    /**
     * Same per-customer transaction as addProductToOneCustomer, but updates the existing entry.
     * Errors are caught here: they are reported to the listener and logged, not thrown to the
     * caller.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true) public void updateProductToOneCustomer(
            ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract,
            List<ContractProduct> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        try {
            processAddCustomerToContract.updatePLPCForContractProduct(contractProduct, contractProductParts, contractCustomer, res, proxyPL);
        } catch (Exception e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
    }

    
    public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
        return pdContractProduct.getActiveContractForPLPC(productListPerCustomerID);
    }

}
