package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractBrand;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentQtyCtrl;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempBrand;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractWearerFuncBrand;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.contract.IPDEDI_I_ContractPO;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private IPDContract pdContract;
    private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDContractCustomer pdContractCustomer;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractCompliancy pdContractCompliancy;
    private IPDContractProductPLPC pdContractProductPLPC;
    private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private IPDContractProductBrand pdContractProductBrand;
    private IPDContractCustomerBrand pdContractCustomerBrand;
    private IPDContractEmbTemp pdContractEmbTemp;
    private IPDContractWearerFunction pdContractWearerFunction;
    private IPDContractBrand pdContractBrand;
    private IPDContractEmbTempBrand pdContractEmbTempBrand;
    private IPDContractWearerFuncBrand pdContractWearerFuncBrand;
    private IPDContractComponentQtyCtrl pdContractComponentQtyCtrl;
    private IPDEDI_I_ContractPO pdEDI_I_ContractPO;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
    private IPDContractProductBgProtection pdContractProductBgProtection;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDContractCustomerQM pdContractCustomerQM;
    private IPDProduct pdProduct;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDGeneralPriceList pdGeneralPriceList;
    /**
     * Unlike the pd* fields, this is a service rather than a persistence object. It owns the
     * contract purchase order change logic used by changeContractPO,
     * changeContractPOOnMultipleInvoices and getAllCPOsLinkedToInvoiceIncludingBlank.
     */
    private ContractPurchaseOrderService contractPurchaseOrderService;

    @Override
    public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
        return contractService.getComplianceRulesForContractAttribute(contractID, contractProductID);
    }

    @Override
    public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException {
        return pdContractProductPLPC.getNonContractProducts(contractID);
    }

    @Override
    public ArrayList<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException {
        return contractService.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName, customerNumber);
    }

    @Override
    public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
        return this.pdContract.isContractAllowNotContractProductsForPLPC(customerID);
    }

    /**
     * Dates cross this interface as longs and are converted with ABSDateUtils in both directions.
     * A missing expiration date is reported as the sentinel -999L instead of null, so callers must
     * test for that value before treating the result as a date.
     */
    @Override
    public long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException {
        Date adjDate = this.pdFreeOfChargeAdjustment.getExpirationDateOfReferenceContract(ABSDateUtils.fromLongToDate(beforeDate), plpdID);

        // No reference contract before the given date means there is no expiration date to
        // convert. Passing null to fromDateToLong is avoided by returning the sentinel here.
        if (adjDate == null) {
            return -999L;
        } else {
            return ABSDateUtils.fromDateToLong(adjDate);
        }
    }

    @Override
    public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
        return this.pdFreeOfChargeAdjustment.getFreeOfChargeAdjustment(adjustmentType, plpdID, fcaID);
    }

    /**
     * The long adjustmentDate is converted to a SQL Date before the query, in the same way as in
     * getExpirationDateOfReferenceContract.
     */
    @Override
    public boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate,
            long plpdID) throws ServerArchipelException {
        return this.pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSDateUtils.fromLongToDate(adjustmentDate), plpdID);
    }

    /**
     * Approval and rejection share one persistence call and differ only in the status code
     * written: 1 here and 2 in rejectRouteTransactions. Keep the two codes distinct if either
     * changes.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // The whole list is updated within this one committing transaction.
        this.pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 1);
    }

    @Override
    public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException {
        return this.pdContractPrimaryToSecLink.getPrimaryContract(secondaryId);
    }

    @Override
    public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
        return this.pdContractCustomer.existCustomersLinkedToContract(contractId);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        this.pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 2);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException {
        this.pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
    }

    @Override
    public ArrayList<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException {
        return contractService.getSecondaryContracts(sc);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.storeContractComponents(component);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException {
        contractService.storeContractBillingComments(component);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID,
            long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        contractService.terminateContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong,
                shouldTerminateComponents);
    }

    /**
     * The caller's arguments are passed through unchanged. The extra second argument of
     * contractService.extendContract is always null from this entry point.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void extendContract(CallbackObject pl, Contract contract, long contractEndDateLong,
            int newDuration, long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
        // The second argument is fixed to null; only the remaining values come from the caller.
        contractService.extendContract(pl, null , contract, contractEndDateLong, newDuration, newEndDateLong, newRenegotiatedDateLong);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.createContractComponents(component);
    }

    @Override
    public ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID)
            throws ServerArchipelException {
        return this.pdContractPurchaseOrder.getCollectionForContractPurchaseOrderUsage(contractPurchaseOrderID);
    }

    /**
     * The map pairs each existing contract PO number (key) with its replacement (value) for the
     * given invoice. The whole change commits as one transaction.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID,
            String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPO(contractPoList, invoiceHeaderID, invoiceNumber, invoiceStatus,
                parentDialog);
    }

    /**
     * This moves the usage of one contract PO to another across the selected invoices in a single
     * commit, and returns the double computed by the service for that change.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public double changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder,
            List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException {
        return contractPurchaseOrderService.changeContractPOOnMultipleInvoices(oldContractPurchaseOrder, newContractPurchaseOrder, selectedInvoicesIds);
    }

    /**
     * Read-only lookup. As the name states, the result includes a blank entry alongside the
     * contract POs linked to the invoice.
     */
    @Override
    public ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID,
            long invoiceNumber, long lInvoiceDate) throws ServerArchipelException {
        return contractPurchaseOrderService.getAllCPOsLinkedToInvoiceIncludingBlank(invoiceHeaderID, customerID, invoiceNumber,
                lInvoiceDate);
    }

    @Override
    public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
        return this.pdContract.isContractUsingSurchargePricing(customerID);
    }

    @Override
    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        return this.pdContract.isContractAllowNonContractProducts(customerID);
    }

    @Override
    public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
        return this.pdContract.isContractNotAllowNonContractEmbTemp(customerID);
    }

    @Override
    public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
        return this.pdContract.isContractNotAllowNonContractWearerFunc(customerID);
    }

    @Override
    public ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException {
        return this.pdContractProductBrand.getAvailableContractProductsForBrand(contractID, brandID);
    }

    @Override
    public ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException {
        return this.pdContractProductBrand.getSelectedContractProductsForBrand(brandID);
    }

    @Override
    public ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException {
        return this.pdContractCustomerBrand.getSelectedContractCustomersForBrand(brandID);
    }

    @Override
    public ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException {
        return this.pdContractCustomerBrand.getAvailableContractCustomersForBrand(contractID, brandID);
    }

    @Override
    public ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID) throws ServerArchipelException {
        return this.pdContractCustomerQM.getAvailableContractCustomersForQM(contractID, brandID);
    }


    @Override
    public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException {
        return this.pdContractCustomerBrand.existCustomersUsingBrand(brandID);
    }

    @Override
    public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException {
        return this.pdContractCustomerBrand.checkIfCustomerProductsAreInThisBrandOrBrandLess(customerID, contractID, contractProductIDs);
    }

    @Override
    public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException {
        return this.pdContractCustomerBrand.checkIfCustomersHavePLPCForThisContractProduct(contractProductBrand, contractCustomersIDs);
    }

    @Override
    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        return this.pdContract.customerHasBrandedContract(customerID);
    }

    /**
     * Only the contract-level flag allowing non-contract emblem templates is written here. The
     * per-template rows themselves are not touched by this method.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
        this.pdContract.updateContractForEmblemTemplate(contractID, allowNonContractEmbTemp);
    }

    @Override
    public int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException {
        return this.pdContract.getCompliancyAttributeRuleForContractEmblemTemplate(contractID);
    }

    @Override
    public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
        return this.pdContractEmbTemp.getAvailableContractEmblemTemplates(contractID);
    }

    @Override
    public boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException {
        return this.pdContractEmbTemp.existsEmblemTemplateUsingWorkOrder(id);
    }

    /**
     * Counterpart of storeContractComponentsForEmblemTemplates for wearer functions. It writes
     * only the contract-level allow flag.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
        this.pdContract.updateContractForWearerFunctions(contractID, allowNonContractWearerFunction);
    }

    /**
     * Two-step lookup. The contract's garment rent specification is read first, because the
     * product query needs it to filter which merchandise garments are available.
     */
    @Override
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException {
        int contractGarmentRentSpecification = this.pdContractComponentGrmCharges.getContractGarmentRentSpecification(contractID);
        return this.pdProduct.getAvailableMerchandiseGarmentsForContract(contractID, contractGarmentRentSpecification);
    }

    @Override
    public ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException {
        return this.pdFinishingMethod.getAvailableFinishingMethodsForContractProduct(contractID, productID);
    }

    @Override
    public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException {
        return this.pdContractWearerFunction.getAvailableContractWearerFunctions(contractID);
    }

    @Override
    public boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId,
            int customerBillingCommentType) throws ServerArchipelException {
        return this.pdContract.isCommentFromContractCompliancyRuleBased(customerId, contractAttributeId,
                customerBillingCommentType);
    }

    @Override
    public List<ContractBrand> getContractBrandsForContract(long contractID) throws ServerArchipelException {
        return this.pdContractBrand.loadAll(contractID);
    }

    @Override
    public ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException {
        return this.pdContractEmbTempBrand.getAvailableContractEmblemTemplatesForBrand(contractID, brandID);
    }

    @Override
    public ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException {
        return this.pdContractWearerFuncBrand.getAvailableContractWearerFunctionsForBrand(contractID, brandID);
    }

    @Override
    public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException {
        return this.pdContractCustomer.getContractCustomersForQuantityControl(contractID);
    }

    @Override
    public boolean hasAccessForUserGroup(long gplID, long userGrpId) throws ServerArchipelException {
        return this.pdPriceListPerCustomer.hasAccessForUserGroup(gplID, userGrpId);
    }

    /**
     * The quantity control component is created and the contract customers are updated in one
     * committing transaction. A failure in either step should leave neither change committed.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
            List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        this.pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
        this.pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

    /**
     * Same pairing as createContractComponentsForQuantityControl, except the component is stored
     * (updated) instead of created.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
            List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        this.pdContractComponentQtyCtrl.store(contractComponentQtyCtrl);
        this.pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

    /**
     * requiredQtyControlInt is passed through unchanged to the persistence layer, which decides
     * how it is matched.
     */
    @Override
    public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID, int requiredQtyControlInt) throws ServerArchipelException {
        return this.pdContractComponentQtyCtrl.getQtyControl(customerID, productID, sizeDefinitionID, finishigMethodID, requiredQtyControlInt);
    }

    @Override
    public boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException {
        return this.pdContractComponentQtyCtrl.doesProductHaveQtyControl(customerID, productID);
    }

    @Override
    public boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException {
        return this.pdContractComponentQtyCtrl.getConsumptionPointQtyControl(customerID);
    }

    /**
     * The processing bean is fetched from the application context on every call instead of being
     * held in a field. The returned map is keyed by customer ID.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public Map<Long, Boolean> updateEmblemTemplateGroupForCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException {
        // Obtained through Main.getBean, so any scoping or proxying configured for this bean
        // applies to the instance used here.
        ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main.getBean(ContractCompliancyEmblemTemplateProcessing.class);
        return contractCompliancyEmblemTemplateProcessing.updateCompliancyEntityEmblemTemplate(contractID, customerIds);
    }

    /**
     * This lookup runs in a committing transaction even though its name reads as a query. The
     * false flag is a fixed argument to the persistence call.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getActiveContractCustomersForContractID(contractID, false);
    }

    @Override
    public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOsAwaitingImport();
    }

    /**
     * The persistence method called has a doubled "s" in its name
     * (getContractPOLinessAwaitingImport). It must be called by that exact name.
     */
    @Override
    public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOLinessAwaitingImport(uspsOrderNumber);
    }

    /**
     * This deletes every staged EDI contract PO row for the order number, and commits. Read the
     * header and lines first, because they are no longer available after this call.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException {
        this.pdEDI_I_ContractPO.deleteEDI_I_ContractPO(uspsOrderNumber);
    }

    @Override
    public boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException {
        return this.pdContractProductBrand.isContractProductBrandless(contractID, productID, finishingMethodID);
    }

    @Override
    public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException {
        return this.pdContractComponentQtyCtrl.getContractComponentQtyControl(contractID);
    }

    /**
     * priceType, currencyID and generalPriceListID are forwarded unchanged to the general price
     * list persistence object.
     */
    @Override
    public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException {
        return this.pdGeneralPriceList.hasDefaultPriceForSelectedCurrency(priceType, currencyID, generalPriceListID);
    }

    /**
     * The return value is an int code rather than a boolean. It is passed back exactly as the
     * order delivery persistence object returns it.
     */
    @Override
    public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException {
        return this.pdContractProductOrderDelivery.getAllowReturnToStockForContractProduct(contractProductID);
    }

    @Override
    public boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException {
        return this.pdContractProductBgProtection.hasGarmentLossForContractProduct(contractProductID);
    }

    @Override
    public boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException {
        return this.pdContractProductBgProtection.hasGarmentMaintenanceForContractProduct(contractProductID);
    }

    @Override
    public boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException {
        return this.pdContractProductBgProtection.hasMBYOForContractProduct(contractProductID);
    }

    @Override
    public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        return this.pdProductListPerCustomer.isMerchandiseBuyoutCharge(customerID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException {
        this.pdContractCompliancy.updateCompliancyRuleForEmblemTemplates(contractID, compliancyRule);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException {
        this.pdContractCompliancy.updateCompliancyRuleForWearerFunctions(contractID, compliancyRule);
    }

    @Override
    public boolean existCustomersUsingQM(long brandID) throws ServerArchipelException {
        return pdContractCustomerQM.existCustomersUsingQM(brandID);
    }
}
