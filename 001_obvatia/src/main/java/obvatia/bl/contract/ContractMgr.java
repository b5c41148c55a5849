package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.contract.IPDCompetitor;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDCompliancyTemplateLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractBrand;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentQtyCtrl;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempBrand;
import obvatia.dal.contract.IPDContractEmbTempLine;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductDelFreq;
import obvatia.dal.contract.IPDContractProductDelFreqCompl;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.contract.IPDContractType;
import obvatia.dal.contract.IPDContractUserGroup;
import obvatia.dal.contract.IPDContractWearerFuncBrand;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.contract.IPDEDI_I_ContractPO;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecSizeChargePrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.IPDGeneralServiceEventPrice;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service using a class-based scoped proxy, so callers reach it through a proxy and the
 * transaction handling applies only to calls made through that proxy. The class-level
 * AbsTransactional sets the default for every method; methods that write override it with doCommit
 * = true.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {


    /**
     * The data access fields below are used through this manager; the methods shown here use only
     * the weighing category, product group, product list, contract product miscellaneous and
     * transport article ones.
     */
    private ContractPurchaseOrderService contractPurchaseOrderService;

    private IPDCompetitor pdCompetitor;

    private IPDTransportArticle pdTransportArticle;

    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

    private IPDStandardDelivery pdStandardDelivery;

    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDGainLostReason pdGainLostReason;

    private IPDDeliveryScheme pdDeliveryScheme;

    private IPDResidualValueScheme pdResidualValueScheme;

    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private IPDContractsPerCustomer pdContractsPerCustomer;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDCustomer pdCustomer;

    private IPDWearer pdWearer;

    private IPDInternetOrder pdInternetOrder;

    private IPDProduct pdProduct;

    private IPDFinishingMethod pdFinishingMethod;

    private IPDProductSize pdProductSize;

    private IPDSizeDefinition pdSizeDefinition;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;

    private IPDGeneralPriceList pdGeneralPriceList;

    private IPDGeneralDiscountList pdGeneralDiscountList;

    private IPDGeneralWashPrice pdGeneralWashPrice;

    private IPDGeneralRentPrice pdGeneralRentPrice;

    private IPDGeneralReplacementPrice pdGeneralReplacementPrice;

    private IPDGeneralSalesPrice pdGeneralSalesPrice;

    private IPDGeneralEmblemPrice pdGeneralEmblemPrice;

    private IPDGeneralWeightPrice pdGeneralWeightPrice;

    private IPDGeneralRepairPrice pdGeneralRepairPrice;

    private IPDPriceListPerCustomer pdPriceListPerCustomer;

    private IPDCustomerSalesPrice pdCustomerSalesPrice;

    private IPDDiscountListPerCustomer pdDiscountListPerCustomer;

    private IPDCustomerWashDiscount pdCustomerWashDiscount;

    private IPDCustomerRentDiscount pdCustomerRentDiscount;

    private IPDCustomerWeightDiscount pdCustomerWeightDiscount;

    private IPDPriceListPerMarketSegment pdPriceListPerMarketSegment;

    private IPDSeasonType pdSeasonType;

    private IPDStockCountSchedule pdStockCountSchedule;

    private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    
    private IPDSeason pdSeason;

    private IPDWorkOrderLine pdWorkOrderLine;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDStraightEvenReturn pdStraightEvenReturn;

    private IPDWearerInventory pdWearerInventory;

    private IPDWorkOrder pdWorkOrder;

    private IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;

    private IPDDefResidualValueScheme pdDefResidualValueScheme;

    private IPDCustomerActivities pdCustomerActivities;

    private IPDBusinessUnitActivities pdBusinessUnitActivities;

    private IPDProductGroup pdProductGroup;

    private IPDWEBUser pdWEBUser;

    private IPDStop pdStop;

    private IPDContractType pdContractType;

    private IPDContractAmendment pdContractAmendment;

    private IPDContractCustomer pdCustomerContracts;

    private IPDContract pdContract;

    private IPDAddress pdAddress;

    private IPDContractPriceList pdContractPriceList;

    private IPDStatus pdStatus;

    private IPDWashingProcess pdWashingProcess;

    private IPDFinishingCode pdFinishingCode;

    private IPDTreatmentCheckScheme pdTreatmentCheckScheme;

    private IPDLabelLayout pdLabelLayout;

    private IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;

    private IPDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice;

    private IPDEmailSetting pdEmailSetting;

    private IPDCustomerCostReportPrice pdCustomerReportPrice;

    private IPDContractCustomer pdContractCustomer;

    private IPDContractPurchaseOrder pdContractPurchaseOrder;

    private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;

    private IPDInvoiceLineType pdInvoiceLineType;

    private IPDReferenceWeighing pdReferenceWeighing;

    private IPDReferenceWeighingDetails pdReferenceWeighingDetails;

    private IPDContractCompliancy pdContractCompliancy;

    private IPDCompliancyTemplateLine pdCompliancyTemplateLine;

    private IPDContractAttribute pdContractAttribute;

    private IPDContractProductMiscellaneous pdContractProductMiscellaneous;

    private IPDContractDiscountList pdContractDiscountList;

    private IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;

    private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;

    private IPDContractProductBilling pdContractProductBilling;

    private IPDContractProduct pdContractProduct;

    private IPDContractProductPLPC pdContractProductPLPC;

    private IPDContractComponentGrmCharges pdContractComponentGrmCharges;

    private IPDRouteTransaction pdRouteTransaction;

    private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;

    private IPDInvoiceLine pdInvoiceLine;

    private IPDContractProductBrand pdContractProductBrand;

    private IPDContractCustomerBrand pdContractCustomerBrand;

    private IPDContractEmbTemp pdContractEmbTemp;

    private IPDContractWearerFunction pdContractWearerFunction;

    private IPDContractBrand pdContractBrand;

    private IPDContractEmbTempBrand pdContractEmbTempBrand;

    private IPDContractWearerFuncBrand pdContractWearerFuncBrand;

    private IPDContractComponentQtyCtrl pdContractComponentQtyCtrl;

    private IPDEDI_I_ContractPO pdEDI_I_ContractPO;

    private IPDContractProductOrderDelivery pdContractProductOrderDelivery;

    private IPDContractProductBgProtection pdContractProductBgProtection;

    private IPDContractCustomerQM pdContractCustomerQM;

    private IPDCustomerExtraInfo pdCustomerExtraInfo;

    private IPDCustomerBillingInfo pdCustomerBillingInfo;

    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;

    private IPDCustomerInsurancePrice pdCustomerInsurancePrice;

    private IPDContractEmbTempLine pdContractEmbTempLine;

    private IPDUserGroup pdUserGroup;

    private IPDContractSpecialCharge pdContractSpecialCharge;

    private IPDContractProductDelFreq pdContractProductDelFreq;

    private IPDContractProductDelFreqCompl pdContractProductDelFreqCompl;

    private IPDContractUserGroup pdContractUserGroup;

    private IPDGeneralContainerRentPrice pdGeneralContainerRentPrice;

    private IPDGeneralContainerDelPrice pdGeneralContainerDelPrice;

    private IPDGeneralContainerRetCredit pdGeneralContainerRetCredit;

    private IPDGeneralServiceEventPrice pdGeneralServiceEventPrice;

    private IPDPLPCBM6 pdPlpcBM6;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDAutoSoilQuantity pdAutoSoilQuantity;

    private IPDServiceEventCharge pdServiceEventCharge;

    private IPDCurrency pdCurrency;
    private IPDQualityGrade pdQualityGrade;

    /**
     * Get the default transport article
     *
     * @return TransportArticle
     * @throws ServerArchipelException
     */
    public PersistentObject getDefaultTransportArticle() throws ServerArchipelException {
        // Only hands the call through; the default comes from the transport article layer.
        return pdTransportArticle.getDefaultTransportArticle();
    }

    /**
     * Checks if the EAN number is unique for the WeighingCategory
     *
     * @param customerID - the contract customer
     * @param wcpcID - the weighingcategory
     * @param eanNumber - ean number to check
     * @return is it unique?
     * @throws ServerArchipelException
     */
    public boolean isEANWNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
        // Checks against weighing categories per customer; the product list and contract product
        // checks below are separate and do not see each other's numbers.
        return pdWeighingCategoryPerCustomer.isEANNumberUnique(customerID, wcpcID, eanNumber);
    }

    /**
     * Checks if the EAN number is unique for the ProducList
     *
     * @param customerID - the contract customer
     * @param plpcID - the ProductList
     * @param eanNumber - ean number to check
     * @return is it unique?
     * @throws ServerArchipelException
     */
    public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
        // Checks against product lists per customer only.
        return pdProductListPerCustomer.isEANNumberUnique(customerID, plpcID, eanNumber);
    }

    /**
     * Checks if the EAN number is unique for the Contract
     *
     * @param contractID - the contract id
     * @param contractProductID - the contractProductID
     * @param eanNumber - ean number to check
     * @return is it unique?
     * @throws ServerArchipelException
     */
    public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException {
        // Checks against contract product miscellaneous data only; the contract product id is
        // passed so the row being edited can be told apart from others.
        return pdContractProductMiscellaneous.isEANNumberUnique(contractID, contractProductID, eanNumber);
    }

    /**
     * Checks if the NAN number is unique for the Contract
     *
     * @param contractID - the contract id
     * @param productID - the productID
     * @param contractProductID - the contractProductID
     * @param nanNumber - nan number to check
     * @return is it unique?
     * @throws ServerArchipelException
     */
    public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException {
        // Unlike the EAN check, the product id is passed as well.
        return pdContractProductMiscellaneous.isNANNumberUnique(contractID, productID, contractProductID, nanNumber);
    }

    /**
     * Get the Residential WeighingCategory
     *
     * @param customerID - the contract customer
     * @param deliveryDate - the deliverydate
     * @return the residential WeighingCategory
     * @throws ServerArchipelException
     */
    public WeighingCategory getResidentialWeighingCategory(long customerID, long deliveryDate) throws ServerArchipelException {
        // The delivery date arrives as a long and is turned into a java.sql.Date before the
        // lookup.
        return pdWeighingCategoryPerCustomer.getResidentialWeighingCategory(customerID, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    /**
     * Get all WeightCategoryPerCustomer objects for the given customer and business unit.
     *
     * @param customer_id the customer to get the collection for
     * @param processBU_id
     * @param invoiceBU_id
     * @return a collection of WeightCategoryPerCustomer objects
     * @throws ServerArchipelException if something goes wrong
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException {
        // The two flags are passed through unchanged; which rows they keep or drop is decided in
        // the weighing category per customer layer.
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, invoiceBU_id, callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * Get all WeightCategoryPerCustomer objects for the given customer and business unit
     *
     * @param customer_id id of the customer
     * @param processBU_id id of the business unit
     * @param callFromWeighingTicketTS
     * @return a collection of WeightCategoryPerCustomer
     * @throws ServerArchipelException
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException {
        // Same lookup as above without an invoice business unit.
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * Get all WeightCategoryPerCustomer objects for a given customer id, process BU and invoice BU
     *
     * @param customer_id id of the desired customer
     * @return a collection of the WeightCategoryPerCustomer objects
     */
    public ArrayList<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException {
        // Typed overload with no flags; the layer below picks its own behaviour for this form.
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, invoiceBU_id);
    }

    /**
     * Gets the collection of weighingcategories for @param customerID and @param processBuID
     *
     * @param customerID - the customer
     * @param processBuID - the process BU
     * @return the collection
     * @throws ServerArchipelException
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID) throws ServerArchipelException {
        // Narrowest form: customer and process business unit only.
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customerID, processBuID);
    }

    /**
     * Check if the lifespan of the weighingcategorystartdate and weighingcategoryenddate is not of another weighingcategory.
     *
     * @param id weighingcategory for customer id to be checked
     * @param lstartDate weighingcategorystartdate
     * @param lendDate weighingcategoryenddate
     * @return true if there is no overlap
     * @throws ServerArchipelException
     */
    public boolean checkLifeSpanWeighingCategoryPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
        // Both bounds are turned into dates before the overlap check; the extra where fields and
        // values are passed on as given and are expected to line up by position.
        java.sql.Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
        java.sql.Date endDate = ABSDateUtils.fromLongToDate(lendDate);
        // The id of the row being checked is passed so it is not counted as overlapping itself;
        // true means no overlap.
        return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
    }

    /**
     * If there is no WeighingCategoryPerCustomer found for this combination of customerID and weighingcategoryID a new WeighingCategoryPerCustomer can be
     * used with this combination of customerID and weighingcategoryID
     *
     * @param customerID the ID of the customer
     * @param weighingCategoryID the ID of the weighingCategory
     * @param ldate the date on which the requested weighingCategoryPerCustomer should be active
     * @return WeighingCategoryPerCustomer for this combination of customerID, weighingcategoryID and ldate
     * @throws ServerArchipelException
     */
    public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate) throws ServerArchipelException {
        // The long is turned into a java.sql.Date once and the same date is used for the lookup,
        // the price and the discount, so all three refer to one day.
        java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
        WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;
        weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(customerID, weighingCategoryID, date);
        // When no row is active on that date, a transient, unsaved object is built so the caller
        // still gets a priced result; it carries only the customer and weighing category ids, not
        // loaded objects.
        if (weighingCategoryPerCustomer == null) {
            weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
            weighingCategoryPerCustomer.setCustomer(new Customer(customerID));
            weighingCategoryPerCustomer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
            // Invoice method 3 is the value given to every object built here; rows found in the
            // store keep their own invoice method.
            weighingCategoryPerCustomer.setInvoiceMethod(3);
        }
        // Price and discount are filled for kind 5 on both found and newly built objects, so the
        // returned object always carries a current price and discount for that kind. Changing the
        // kind on one line and not the others would pair a price with a discount of a different
        // kind.
        weighingCategoryPerCustomer.setCurrentPrice(5, Main.getBean(PricesPDHelper.class).findPrice(5, weighingCategoryPerCustomer, date, false));
        // The discount is looked up against the same object and date as the price above, so a
        // newly built object gets a discount for the customer and weighing category ids it was
        // given.
        weighingCategoryPerCustomer.setCurrentDiscount(5, Main.getBean(PricesPDHelper.class).findDiscount(5, weighingCategoryPerCustomer, date));
        return weighingCategoryPerCustomer;
    }

    /**
     * Collects all productgroups per customer
     *
     * @param sc The selection criteria
     * @return The collection
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
        // Object caching is switched on in the current transaction before the read, so objects
        // loaded while building this collection can be reused within the transaction. The call
        // stays ahead of getCollection; moved after it, the read would run without the cache.
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdProductGroupPerCustomer.getCollection(sc);
    }

    /**
     * Gets all the Active ProductGroupPerCustomer for a given CustomerID of the languageID given
     *
     * @param customerID - the customer
     * @param languageID - the language
     * @return the collection
     * @throws ServerArchipelException
     */
    public ArrayList<ProductGroup> getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
        // The true flag asks for active product groups only, in the given language.
        return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(customerID, languageID, true);
    }

    /**
     * Collects a specific productgroup per customer
     *
     * @param customer_id The customer referrence id
     * @param productgroup_id The productgroup referrence id
     * @return The loaded productgroup per customer
     * @throws ServerArchipelException
     */
    public PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        // A key-only object is filled with the two ids, and load fills the rest of its fields in
        // place; the same instance is returned, so callers get it whether or not the load found a
        // row.
        ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
        productGroupPerCustomer.setCustomer(new Customer(customer_id));
        productGroupPerCustomer.setProductGroup(new ProductGroup(productgroup_id));
        pdProductGroupPerCustomer.load(productGroupPerCustomer);
        return productGroupPerCustomer;
    }

    /**
     * Add a new ProductGroupPerCustomer
     *
     * @param obj The ProductGroupPerCustomer to add
     * @return The id of the added row
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public long addProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
        // Runs in its own committing transaction, so the new row is committed when this method
        // returns; the returned value is the id of the new row.
        return pdProductGroupPerCustomer.create(obj);
    }

    /**
     * Stores a productgroup per customer
     *
     * @param obj The object to store
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
        // Commits on return like the add above; the object is stored as given.
        pdProductGroupPerCustomer.store(obj);
    }

};
