/*
 * Business-layer facade for customer product lists, standard deliveries, rental adjustments, price
 * and discount lists, contracts and delivery-date lookups. Most public methods turn long dates
 * into SQL dates and then hand the work to one of the many pd* data-access objects, to a helper
 * bean fetched with Main.getBean (mostly PricesPDHelper or DeliverySchemeProcedures) or to
 * contractService. Methods that write data carry @AbsTransactional(doCommit = true). Batch jobs
 * that must commit one unit at a time call REQUIRES_NEW methods through runThroughProxy(this), so
 * one failing customer or price-list attempt does not undo the others. Long-running copy and
 * update processes start a ProxyCallbackProgressListener, report one message per item, and end it
 * in a finally block whether or not the work succeeds.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrentRentPricesForPLPCDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.customer.PriceListCodeChangedException;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.bl.customer.PriceSettingsForPLPCDTO;
import obvatia.bl.customer.ProcessSaveContractCompliancyRule;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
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
import obvatia.dal.customer.ContractTablePDHelper;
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
import obvatia.dal.customer.PricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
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
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTOGeneralAndContractPriceListID;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOFixedInfoForContractScreen;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.dto.customer.BudgetProtectionPriceDTO;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WarningException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {


    /**
     * Receives contract purchase order creation, update and the moves of purchase orders between
     * invoices; the matching methods near the end of the class only forward to it inside a
     * committing transaction.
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

    /**
     * Server-side cache used for the automatic missing-emblem flag in connectTemplateMethod and
     * handed to the row helpers that map products-in-service and customer sales price rows for
     * grids.
     */
    private AppServerCache appServerCache;

    /**
     * Source of the module switches and system settings read throughout the class. Several reads
     * are wrapped in try/catch so that a failing lookup falls back to a default value instead of
     * aborting the call.
     */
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
        // Checks only this customer's weighing-category rows. isEANPNumberUnique and
        // isEANNumberUnique check product-list and contract-product rows instead, so each table is
        // asked separately.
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
        // deliveryDate arrives as a long and is converted with ABSDateUtils before the lookup;
        // most date parameters in this class follow the same pattern.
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
        // Five overloads share this name. They differ only in which filters (invoice BU, internal
        // processing BU, weighing-ticket caller flag, invoice and internal BU checks) are passed
        // through to getCollectionByBU.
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
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * Get all WeightCategoryPerCustomer objects for a given customer id, process BU and invoice BU
     *
     * @param customer_id id of the desired customer
     * @return a collection of the WeightCategoryPerCustomer objects
     */
    public ArrayList<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException {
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
        // Both bounds are converted to SQL dates before the data layer checks for overlap with
        // other rows. additionalWhereFields and additionalWhereValues are handed on unchanged as
        // extra filters, so the two lists must line up position by position.
        java.sql.Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
        java.sql.Date endDate = ABSDateUtils.fromLongToDate(lendDate);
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
        // The date is converted once and reused for the row lookup and for both price and discount
        // resolution, so all three refer to the same day.
        java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
        WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;
        weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(customerID, weighingCategoryID, date);
        // When no row exists for this customer, category and date, an unsaved object is built so
        // that prices can still be resolved. It has no ID, and this method does not store it.
        if (weighingCategoryPerCustomer == null) {
            weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
            weighingCategoryPerCustomer.setCustomer(new Customer(customerID));
            weighingCategoryPerCustomer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
            // Invoice method 3 is the value a placeholder receives; a row found in the database
            // keeps its own invoice method.
            weighingCategoryPerCustomer.setInvoiceMethod(3);
        }
        // Price type 5 is used for both the price and the discount. The same constant selects the
        // weight discount store in saveAllCustomerDiscounts and the general weight prices in
        // loadAllPriceLines, so this lookup resolves weight pricing for the category.
        weighingCategoryPerCustomer.setCurrentPrice(5, Main.getBean(PricesPDHelper.class).findPrice(5, weighingCategoryPerCustomer, date, false));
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
        // Object caching is switched on for the current transaction before the collection load;
        // getAllReferenceWeighingPerCustomers does the same before its own load.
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
        // The true flag limits the result to active product groups for the customer; languageID
        // selects the language of the descriptions returned.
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
        // The row is keyed by customer and product group rather than by its own ID, so a shell
        // carrying both references is filled in by load().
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
        pdProductGroupPerCustomer.store(obj);
    }


    @AbsTransactional(doCommit = true)
    public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        // Deletion is refused while PRODUCTLISTPERCUSTOMER still holds active lines for this
        // customer and product group. The count goes into a WarningException and nothing is
        // removed.
        long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
        if(noOfPLPCRecords > 0) {
            // The warning text starts with a newline and the count; for example, 3 active lines
            // give "\n3 " followed by the localized "records found in" message.
            String strWarningT = "\n" + noOfPLPCRecords + " " + getResourceBundle().getString("msgrecord_s_found_in");
            throw new WarningException(strWarningT, "");
        }

        pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
    }

    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        return pdStandardDelivery.getCollection ( customerID, onlyActive );
    }

    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive,
            boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {

        // A web user with no departments linked to this customer is replaced by -1, the value used
        // when no web user is involved, so the data layer receives no web-user filter for that
        // case.
        if (webUserID != -1 && !pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
            webUserID = -1;
        }

        return pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
    }

    public List getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {

        // Without any visible columns, no query runs and the immutable Collections.emptyList() is
        // returned, so callers must not try to add to the result.
        if (visibleColumns == null || visibleColumns.isEmpty() || visibleColumns.isBlank()) {
            return Collections.emptyList();
        }

        // The false, -1, -1 arguments sit in the positions where the other getCollection overload
        // takes activeDeps, webUserID and fromWeb.
        return pdStandardDelivery.dynamicGetCollection ( customerID, onlyActive, false, -1,-1, sc, visibleColumns );
    }

    public PersistentObject getStandardDeliveryForConsumptionPoint ( long id, long customerID ) throws ServerArchipelException {
        // Only the ID is set here; loadDetailsForConsumptionPoint fills the rest of the header
        // using customerID.
        StandardDelivery standardDelivery = new StandardDelivery();
        standardDelivery.setID( id );
        pdStandardDelivery.loadDetailsForConsumptionPoint( standardDelivery, customerID );
        return standardDelivery;
    }

    @AbsTransactional(doCommit = true)
    public long addStandardDelivery ( StandardDelivery obj ) throws ServerArchipelException {
        long id = pdStandardDelivery.create( obj );


        return id;
    }
    /*this method is used to call the commit method*/
    @AbsTransactional(doCommit = true)
    public void updateStandardDelivery ( StandardDelivery obj, boolean updatePLPDforPlannedData
            , boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty ) throws ServerArchipelException {
        // The header is stored first. Then, per flag, planned data on the distribution-point
        // product lists of this delivery is refreshed, and the recalculation columns of its lines
        // are written, all in one committing transaction.
        pdStandardDelivery.store( obj );
        if(updatePLPDforPlannedData) {
            pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
        }
        if(updateSDLforRecalcMinStockQty) {
            // updateColumn is keyed on STANDARDDELIVERY_ID, so every line under this header gets N
            // in RECALCULATEMINSTOCKQTY; the final argument 12 is passed through unchanged, as in
            // the next block.
            pdStandardDeliveryLine.updateColumn ( "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID"
                    , obj.getID(), "RECALCULATEMINSTOCKQTY", "N", 12 );
        }

        // Same update as above for RECALCULATESTDDELIVERYQTY; the two flags are independent, so
        // either or both columns can be reset in one save.
        if(updateSDLforRecalcStdDelQty) {
            pdStandardDeliveryLine.updateColumn ( "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID"
                    , obj.getID(), "RECALCULATESTDDELIVERYQTY", "N", 12 );
        }

    }

    @AbsTransactional(doCommit = true)
    public void deleteStandardDelivery ( long id ) throws ServerArchipelException {
        pdStandardDelivery.remove( id );
    }

    public ArrayList getAllSequencesStandardDelivery ( long distributionpoint_id ) throws ServerArchipelException {
        return pdStandardDelivery.getAllSequences( distributionpoint_id );
    }

    public StandardDelivery getStandardDelivery ( long distributionpointID, byte sequence )
    throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandard ( distributionpointID, sequence );
    }

    public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setID(id);

        // The line is loaded, then its header, then the header's distribution point and that
        // point's department. Each step reads a reference that the previous load filled in, so the
        // order matters.
        pdStandardDeliveryLine.load(standardDeliveryLine);

        pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());

        pdDistributionPoint.loadInfo( standardDeliveryLine.getStandardDelivery().getDistributionPoint() );
        pdDepartment
                .loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());

        // A line may have no delivery scheme, so the scheme is loaded only when one is present.
        if(standardDeliveryLine.getDeliveryScheme() != null)
        pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());

        // The line's distribution-point product is pointed at the fully loaded distribution point,
        // so callers see the same department data whichever path they use.
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
        return standardDeliveryLine;
    }



    @AbsTransactional(doCommit = true)
    public void addStandardDeliveryLine(StandardDeliveryLine obj, long routeAssistantTransactionID) throws ServerArchipelException {
        // Forwarded with false for the middle flag; the autosoil-aware variant below returns a
        // DTONumberBoolean from the service instead of nothing.
        contractService.addStandardDeliveryLine(obj, false, routeAssistantTransactionID);

    }

    @AbsTransactional(doCommit = true)
    public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
        return contractService.addStandardDeliveryLineWithAutosoilCheck(sdl, routeAssistantTransactionID, plpcID);
    }


    public void updateSDLStraightEvenReturun(StandardDeliveryLine sdl, long oldDeliverySchemeID) throws ServerArchipelException {
        Date pickUpDate = null;
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        // The next pick-up date is computed from today for the line's delivery scheme and its
        // customer, reached through distribution point, department and customer. All of those
        // references must already be loaded on sdl, or the chain of getters fails.
        pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(
                new Date(System.currentTimeMillis()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);


        // Outstanding straight even returns of the current business unit for this distribution
        // point and product, size and finishing method are updated with both the old and the
        // current delivery scheme IDs and the new pick-up date.
        pdStraightEvenReturn.updateOutstandingStraightEvenReturns ( getSession().getCurrentBusinessUnit().getID()
                , sdl.getProductListPerDistrPoint().getDistributionPoint().getID()
                , sdl.getProductListPerDistrPoint().getProduct().getID()
                , sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                , sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
                , sdl.getDeliveryScheme().getID()
                , oldDeliverySchemeID
                , pickUpDate);

    }

    public void updateSDLInternetOrder(StandardDeliveryLine sdl) throws ServerArchipelException {
        // Pulls every internet order of the line's distribution point that has not been processed
        // yet; each one is checked against the line below.
        ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint ( sdl.getProductListPerDistrPoint().getDistributionPoint().getID() );

        // A null or empty result means there is nothing to update.
        if (internetOrders != null && !internetOrders.isEmpty()) {
            Iterator<InternetOrder> it = internetOrders.iterator();

            InternetOrder io;
            InternetOrderLine iol;
            ProductListPerCustomer plpc;
            // The language stays -1 until the first matching order loads the customer, and is then
            // kept for later orders.
            long languageID = -1;

            while (it.hasNext()) {

                io = it.next();

                // An order is handled only if the line is active on the order date and the
                // distribution-point product is counted on that date; other orders are left
                // untouched.
                if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted ( io.getDate() ) ) {
                    // The customer product list is rebuilt from the ID stored on the line and
                    // loaded again for each matching order.
                    plpc = new ProductListPerCustomer( sdl.getProductListPerCustomerID() );
                    pdProductListPerCustomer.loadInfo ( plpc );

                    if (languageID == -1) {
                        pdCustomer.loadInfo( plpc.getCustomer() );
                        languageID = plpc.getCustomer().getLanguage().getID();
                    }


                    // Only orders that pass the date checks are fully loaded with their lines.
                    pdInternetOrder.load ( io );

                    Iterator<InternetOrderLine> itIOL = io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator() : null;

                    if ( itIOL != null ) {

                        while ( itIOL.hasNext() ) {
                            iol = itIOL.next();


                            // An order line matches on product, size and finishing method. Only
                            // then, and only if its type equals the distribution point's ordering
                            // method, does it receive a new standard amount from this line.
                            if ( iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID()
                                    && iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                                    && iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID() ) {

                                if ( iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod() ) {

                                    AmountPerDay amount;
                                    Iterator<AmountPerDay> itAmt;

                                    if ( sdl.getAllAmounts() != null ) {
                                        itAmt = sdl.getAllAmounts().iterator();
                                        while ( itAmt.hasNext() ) {
                                            amount = itAmt.next();

                                            // The amount whose day number equals the order date's
                                            // ABS weekday is copied. For an order dated on day 3,
                                            // the AmountPerDay with dayNumber 3 is used; with no
                                            // such entry, the order line keeps its previous value.
                                            if ( amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek ( io.getDate() ) ) {
                                                iol.setStandardDeliveryAmount ( amount.getAmount() );
                                            }

                                        }
                                    }

                                }
                            }

                            // Department info is loaded the first time it is missing, because
                            // returnStdAmount needs the department ID.
                            if ( sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null ) {
                                pdDistributionPoint.loadDepartmentInfo ( sdl.getProductListPerDistrPoint().getDistributionPoint() );
                            }
                            // stdAmount stays 0 unless the order line holds a positive standard
                            // amount; in that case returnStdAmount recomputes it from the line ID,
                            // order date, customer and department. This block runs for every line
                            // of the order, matched or not.
                            int stdAmount = 0;

                            if (iol.getStandardDeliveryAmount() != null && iol.getStandardDeliveryAmount ().intValue() > 0) {
                                stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
                            }

                            // Only a result of 0 is written back. A positive result leaves the
                            // order line's current amount as it was; for example, a line holding
                            // 12 whose recomputation gives 8 still stores 12.
                            if(stdAmount == 0) {
                                iol.setStandardDeliveryAmount(stdAmount);
                            }
                            try {
                                // Each order line is stored on its own, and a failure for one line
                                // is swallowed, so the remaining lines and orders are still
                                // processed.
                                pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
                            } catch (Exception e) {
                                //just ignore
                            }
                        }
                    }
                }
            }
        }

    }

    public void updateBM6Qty(PLPCBM6 plpcBM6) throws ServerArchipelException {
        // Does nothing unless the BILLINGMETHOD6 module is active and plpcBM6 is given. Otherwise
        // it recalculates the circulating inventory first and then the standard delivery quantity.
        boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule( ABSModules.BILLINGMETHOD6 );

        if(hasBillingMethod6 && plpcBM6 != null) {

            pdProductListPerCustomer.callBM6RecalculateCircInv(plpcBM6);
            pdProductListPerCustomer.callBM6RecalculateStdDeliveryQty(plpcBM6);
        }
    }

    @AbsTransactional(doCommit = true)
    public Timestamp updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID,
                                                PLPCBM6 plpcBM6, boolean bm6Recalc) throws ServerArchipelException {

        // Both module checks are read once at the start; the first decides whether the
        // distribution-point product is stored, the second whether BM6 columns are considered at
        // all.
        boolean hasFixedDeliveryAdjustCirc = systemSettingsAndModulesMgr.hasModule( ABSModules.FIXEDDELIVERYADJUSTCIRC );
        boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule( ABSModules.BILLINGMETHOD6 );
        Timestamp tsBm6Record = null;

        // The distribution-point product is stored when bit 1 of the change flags is set (flags 1,
        // 5 or 7, but not 4) or whenever FIXEDDELIVERYADJUSTCIRC is active; otherwise only the
        // line itself is written.
        if ( ( sdl.getChangeFlags() & 1 ) != 0 || hasFixedDeliveryAdjustCirc ) {
            pdProductListPerDistributionPoint.store ( sdl.getProductListPerDistrPoint() );
        }


        // The line is stored in every case, before the follow-up steps that act on pending returns
        // and internet orders.
        pdStandardDeliveryLine.store( sdl );


        if ( updateStraightEvenReturnRecords ) {
            updateSDLStraightEvenReturun(sdl, oldDeliverySchemeID);
        }

        // Pending internet orders are refreshed on every save, whatever part of the line changed.
        updateSDLInternetOrder(sdl);

        //BILLINGMETHOD6
        if( hasBillingMethod6 && plpcBM6 != null) {
            // The BM6 row is loaded into a separate object so that the stored
            // VariableDeliveryQuantity can be compared with the value sent by the caller.
            PLPCBM6 lplpcBM6 = new PLPCBM6();
            lplpcBM6.setID(plpcBM6.getID());
            pdPlpcBM6.load(lplpcBM6);



            // BM6 columns are written only when a recalculation is forced or the flag differs from
            // the stored value; otherwise nothing BM6-related is written and the method returns
            // null.
            if ( bm6Recalc || lplpcBM6.isVariableDeliveryQuantity() != plpcBM6.isVariableDeliveryQuantity() ) {

                //we store the new values for VariableDeliveryQuantity
                boolean lVariableDeliveryQty = false;
                // On a forced recalculation the flag is written as false; without one, the
                // caller's value is stored.
                if( !bm6Recalc ) {
                    lVariableDeliveryQty = plpcBM6.isVariableDeliveryQuantity();
                }

                // timestamp truncated to whole seconds
                tsBm6Record = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
                // Both columns are written in one updateColumns call keyed by
                // PRODUCTLISTPERCUSTOMER_ID. The truncated timestamp is returned as well; for
                // example, 1700000000123 ms becomes 1700000000000.
                HashMap<String, Object> plpcBM6UpdatableFields = new HashMap<>();
                plpcBM6UpdatableFields.put("VARIABLEDELIVERYQUANTITY", lVariableDeliveryQty);
                plpcBM6UpdatableFields.put("TIMESTAMP", tsBm6Record);
                helperService.updateColumns("PLPCBM6", "PRODUCTLISTPERCUSTOMER_ID", plpcBM6.getID(), plpcBM6UpdatableFields);


                //recalculate the circulation inventory and standard delivery quantity
                if(bm6Recalc) {
                    // The recalculation runs on the row loaded from the database, not on the
                    // caller's object, and only when bm6Recalc was requested.
                    updateBM6Qty(lplpcBM6);
                }

            }
        }

        // null when no BM6 columns were written; otherwise the timestamp stored in PLPCBM6.
        return tsBm6Record;
    }

    @AbsTransactional(doCommit = true)
    public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
        StandardDeliveryLine sdl = new StandardDeliveryLine( id );

        // The line is loaded before removal because its distribution-point product, inactive date
        // and product keys are still needed after the row is deleted.
        pdStandardDeliveryLine.load ( sdl );

        int autoSoilsystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
        // With the AUTOSOIL setting above 0, the affected customer product list is fetched before
        // the delete; at 0 or below, null is used.
        ProductListPerCustomer plpcForAutosoilUpdate = autoSoilsystemSetting > 0 ? pdStandardDeliveryLine.getPLPCForAutosoilUpdate (  sdl.getProductListPerDistrPoint().getID() ) : null;

        pdStandardDeliveryLine.remove ( sdl.getID() );

        // Called after the removal, and also with null when AUTOSOIL is 0 or below.
        pdAutoSoilQuantity.updateAutosoil(
                plpcForAutosoilUpdate );


        // The distribution-point product row is removed as well once no standard delivery line
        // depends on it any more.
        if(pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID()) == 0) {
            pdProductListPerDistributionPoint.remove ( sdl.getProductListPerDistrPoint().getID() );
        }


        // Pending internet orders for this point and product, size and finishing method are
        // deleted only when the line's inactive date is today or later; a line that had already
        // ended leaves them in place.
        if ( ABSDateUtils.compareSQLDates(sdl.getDateInactive(), new java.sql.Date(System.currentTimeMillis())) >= 0 ) {
            pdInternetOrder.deleteNotProcessedForDistrPoint ( sdl.getProductListPerDistrPoint().getDistributionPoint().getID()
                                                                , sdl.getProductListPerDistrPoint().getProduct().getID()
                                                                , sdl.getProductListPerDistrPoint().getSizeDefinition().getID()
                                                                , sdl.getProductListPerDistrPoint().getFinishingMethod().getID() );
        }

    }

    public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException {
        // The same loadAll serves the SD variant below, which sets the ID without setLine(true);
        // here the flag is set together with the PLPC ID and the request for additional data.
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(plpcID);
        sdlLoadDTO.setLine(true);
        sdlLoadDTO.setLoadAditional(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);
    }

    public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
        // Same request as the previous method, but with no date filter, no web-user language (-1),
        // the customer ID set and setEndPLPC(true).
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(plpcID);
        sdlLoadDTO.setLine(true);
        sdlLoadDTO.setDate(null);
        sdlLoadDTO.setWebUserLanguageID(-1);
        sdlLoadDTO.setCustID(customerID);
        sdlLoadDTO.setLoadAditional(true);
        sdlLoadDTO.setEndPLPC(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);

    }

    public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException {
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(sdID);
        sdlLoadDTO.setLoadAditional(true);
        return pdStandardDeliveryLine.loadAll(sdlLoadDTO);
    }

    @AbsTransactional(doCommit = true)
    public void saveAllStandardDeliveryLines ( List<StandardDeliveryLine> lines ) throws ServerArchipelException {
        // A null or empty list is a no-op. Otherwise every line is taken to belong to the header
        // of the first line, whose ID keys storeAll.
        if ( lines == null || lines.isEmpty() ) {
            return;
        }

        StandardDeliveryLine sdl = lines.get( 0 );

        pdStandardDeliveryLine.storeAll( sdl.getStandardDelivery().getID(), lines);
    }

    public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
        return pdStandardDelivery.loadInfoBDE(sdl);
    }

    public ArrayList<Product> getAllActiveProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean budgetRelevant) throws ServerArchipelException {
        // true limits the result to active products; languages and budgetRelevant are passed
        // through.
        return pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languages,true, budgetRelevant);
    }

    public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
        return pdProductListPerCustomer.existsConvertedPlpc( plpcId );
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar
            , long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
            // The delivery date is today, converted to the long form the service expects; the
            // overload below takes the date from the caller and passes no size map.
            return contractService.getAllProductContractSizes (customerID, productID, takeSizesFromProductWhenSizeStar
                , distributionPointID, excludeConvertedPlpc, fmID, ABSDateUtils.fromDateToLong(new Date (System.currentTimeMillis())),
                productSizesMap);
    }

    public ArrayList getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
        return contractService.getAllProductContractSizesFast (customerID, productID);
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar
            , long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
            return contractService.getAllProductContractSizes ( customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID
                                                                , excludeConvertedPlpc, fmID, deliveryDate, null );
    }


    public ArrayList getProdContractSizeDefInPriceListPerCustomer ( long customerID, long productID
                    , long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
    }

    public ArrayList getDetailsAllResidentialProductListsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.dynamicGetCollection(sc);
    }

    @Override
    public ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {
        return Main.getBean( ProductListPerCustomerPDHelper.class ).dynamicGetCollection( sc, visibleColumns );
    }


	@Override
	@AbsTransactional(doCommit=true)
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, 
			List sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, 
			boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException 
	{
		return contractService.addProductListPerCustomerAndSDL(plpc, sdlLines, matInfo, 
				routeAssistantTransaction_ID, updateActualCostReportPrice, loadContractCode);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {

		long id = 0 ;

		// When requested, the customer is loaded first so that the product-group and activity
		// records for this product can be created before the product list row exists.
		if (createPgpcAndCustomerActivities) {
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			customerService.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}
		
		// A client filter value of 1 makes this the customer's standard entry for the product: an
		// existing standard PLPC for the same customer and product first loses that role, so the
		// new row can take it.
		if (productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), 
					productListPerCustomer.getProduct().getID());
			if (standardPLPCID > 0) {
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
			}
		}
		
		id = pdProductListPerCustomer.create(productListPerCustomer);

		return id;
	}

	@AbsTransactional(doCommit=true)
	public String updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
		return contractService.updateProductListPerCustomer(obj, updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
	}

	@Override
	public int getFixedRentQuantity(long ldate, long customerID, long productID,
			long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID, checkAlsoForDate);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
		contractService.deleteProductListPerCustomer(id);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		return contractService.getProductListPerCustomerAndActivePrices(customerID, productID, sizeDefinitionID, finishingMethodID, date, getDummy);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {
		final Date date = ABSDateUtils.fromLongToDate(ldate);

		ProductListPerCustomer plpc = null;
		// After a hit, the residual value scheme (when the PLPC has one) and the size definition
		// are loaded onto the result; a miss returns null.
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = null;
		Date date = ABSDateUtils.fromLongToDate(ldate);
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException{

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;;

		// Each data access is timed and logged at info level with its duration in milliseconds and
		// its start and end times.
		LocalDateTime checkpointStart1 = LocalDateTime.now();
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		LocalDateTime checkpointEnd1 = LocalDateTime.now();
		logger.info("getProductListPerCustomer() took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart1 + "->" + checkpointEnd1 + ").");

		if (plpc != null) {
			LocalDateTime checkpointStart2 = LocalDateTime.now();
			// The size definition on the result is replaced by the ProductSize for this product
			// and size.
			plpc.setSizeDefinition(pdProductSize.getProductSize(productID, sizeDefinitionID));
			LocalDateTime checkpointEnd2 = LocalDateTime.now();
			logger.info("getSizeDefinition() took: " + checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart2 + "->" + checkpointEnd2 + ").");
		}

		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForResValue(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;;
		plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		return plpc;
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForIssue(
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long ldate) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		// A residual value scheme is loaded only when the issue lookup found a PLPC that has one.
		if (plpc != null && plpc.getResidualValueScheme() != null) {
			pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}
		return plpc;
	}

	@Override
	public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customerID, productID, sizeDefinitionID, finishingMethodID, weekNo);
	}

	@Override
	public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException
	{
		// The date is converted on the way in and on the way out, so callers both pass and receive
		// ABS long dates.
		Date nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(
				ABSDateUtils.fromLongToDate(date),
				customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
		return ABSDateUtils.fromDateToLong(nextDeliveryDate);
	}

	@Override
	public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.getNextRouteStopForCustomer(
				ABSDateUtils.fromLongToDate(date),
				customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
	}


	@Override
	public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {

		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setID(id);
		pdRentalQuantityAdjustment.load(rqa);
		// A linked mounting order is loaded together with its status; adjustments without one are
		// returned as loaded.
		if (rqa.getMountingOrder() != null) {
			pdWorkOrder.load(rqa.getMountingOrder());
			pdStatus.load(rqa.getMountingOrder().getStatus());
		}
		return rqa;
	}

	@Override
	@AbsTransactional (doCommit=true)
	public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {

		// Once the adjustment is created, the autosoil quantity of its distribution-point product
		// is recalculated in the same transaction.
		long rentalQuantityAdjustmentID = contractService.addRentalQuantityAdjustment(obj, routeAssistantTransaction_ID);

		productService.updateAutosoilForPLPC(((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID());

		return rentalQuantityAdjustmentID;
	}

	@Override
	@AbsTransactional (doCommit=true)
	public void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException {
		// genericUpdate stores the object before the autosoil refresh and the service event charge
		// check, so both work with the new quantity and reason code.
		genericUpdate(obj);

		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		productService.updateAutosoilForPLPC(rentalQuantityAdjustment.getProductListPerDistributionPoint().getID());

		ReasonCode newReasonCode = rentalQuantityAdjustment.getReasonCode();

		// Compares the reason code before and after the edit; initialReasonCode must not be null.
		// A negative quantity is tied to the restocking-fee flag and a positive one to the
		// prep-charge flag. If the relevant flag went from on to off, the adjustment's service
		// event charge is deleted; from off to on, one is created. For example, -5 moved from a
		// fee-charging code to a non-charging code deletes the charge. A quantity of 0 changes
		// nothing.
		if (initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && !newReasonCode.isChargeRestockingFee() ||
				initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && !newReasonCode.isAllowPrepCharges())
		{
			pdServiceEventCharge.deleteServiceEventChargeForRQA(rentalQuantityAdjustment.getID());
		} else if (!initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && newReasonCode.isChargeRestockingFee() ||
				!initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && newReasonCode.isAllowPrepCharges())
		{
			pdRentalQuantityAdjustment.createServiceEventChargeForRQA(rentalQuantityAdjustment);
		}
	}

	@Override
	@AbsTransactional (doCommit=true)
	public void deleteRentalQuantityAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException {

		// The distribution-point product ID is read before the delete, because the row is gone
		// afterwards and autosoil must still be refreshed for that product.
		String sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT_ID from RENTALQTYADJUSTMENT where 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RENTALQTYADJUSTMENT_ID", 1, Long.valueOf(rentalQuantityAdjustmentID), 9);

		// A missing value becomes -1, which skips the autosoil refresh below.
		long productListPerDistributionPointID = ABSNumberUtils.toLong(pdRentalQuantityAdjustment.selectOneColumnGeneric(sqlStatement, sc), -1);

		genericDelete(rentalQuantityAdjustmentID, RentalQuantityAdjustment.class);

		if (productListPerDistributionPointID > 0) {
			productService.updateAutosoilForPLPC(productListPerDistributionPointID);
		}
	}

	@Override
	public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException
	{
		FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
		fca.setID(id);
		pdFreeOfChargeAdjustment.load(fca);
		return fca;
	}

	@Override
	public ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getAllPLPDP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	@AbsTransactional (doCommit=true)
	public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException {
		// Walks the original order and, wherever the wanted ID differs, swaps the two rows and
		// mirrors the swap in originalPlpdpIdOrder, which is changed in place. For example,
		// [A,B,C] to [C,A,B]: i=0 swaps A and C giving [C,B,A]; i=1 swaps B and A giving [C,A,B];
		// i=2 already matches. Both arrays must have the same length, and every target ID must
		// occur in the original.
		if (originalPlpdpIdOrder != null && originalPlpdpIdOrder.length > 0) {
			for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
				long plpdpId1 = originalPlpdpIdOrder[i];
				long plpdpId2 = newPlpdpIdOrder[i];
				if (plpdpId1 != plpdpId2) {
					pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
					// keep the local order in step with the swap just stored
					int idx = -1;
					// Finds where the target ID sits right now, so the two positions can be
					// exchanged after the stored swap.
					for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
						if (originalPlpdpIdOrder[j] == plpdpId2) {
							idx = j;
							break;
						}
					}
					originalPlpdpIdOrder[i] = plpdpId2;
					originalPlpdpIdOrder[idx] = plpdpId1;
				}
			}
		}
	}


	@Override
	public List getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
		return pdContractsPerCustomer.loadAll(customerID);
	}

	@Override
	public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException {
		return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
	}

	@Override
	public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
		// The date is converted once; the data layer picks the contract active for the customer on
		// that day.
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
		return pdContractsPerCustomer.getActiveContract(customerID, dDate);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness) throws ServerArchipelException {
		contractService.recordLostBusiness(pl, customer, lostBusiness);
	}

    		
   
    		
    		
    		/**
    		 * Copy the standard delivery lines that are active today from one consumption point
    		 * to another. Lines whose product, size and finishing method already exist at the
    		 * destination are skipped. Delivery amounts, norm stock levels, rental quantities and
    		 * temporary stops are copied according to the parameter settings.
    		 * 
    		 * @param pl a progress listener
    		 * @param fromConsumptionPointID from consumption point
    		 * @param toConsumptionPointID destination consumption point
    		 * @param copyDeliveryStandards whether the delivery amounts must be copied
    		 * @param copyNormStockLevels whether the norm stock levels must also be copied
    		 * @param copyRentalQuantities whether the rental quantities must also be copied
    		 * @param copyTemporaryStops whether the temporary delivery stops must also be copied
    		 *     
    		 */
    		@Override
			@AbsTransactional(doCommit=true)
    		public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID,  long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, boolean copyRentalQuantities,
					boolean copyTemporaryStops) throws ServerArchipelException {
    			
    			ProxyCallbackProgressListener proxyPL = null;
    			// Progress messages are also logged under the given process and step names. The
    			// listener is started here and ended in the finally block whatever happens.
    			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
    			proxyPL.startProcess();
    			
    			try{    	    			
	    			DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
	    			DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
	    			// Both points and their departments are loaded so the departments can be
	    			// compared and destination delivery days checked.
	    			pdDistributionPoint.loadInfo(fromDip);
	    			pdDistributionPoint.loadInfo(toDip);
	    			pdDepartment.loadInfo(fromDip.getDepartment());
	    			pdDepartment.loadInfo(toDip.getDepartment());
    			
	    			// When both points share a department, all delivery amounts can be kept as
	    			// they are.
	    			boolean sameDepartment = (fromDip.getDepartment().getID() == toDip.getDepartment().getID());

	    			
	    			pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
	    			Customer customer = fromDip.getDepartment().getCustomer();
	    			// A standard quantity definition of 2 also keeps all amounts, even across
	    			// departments.
	    			boolean usageStandards = customer.getStandardQtyDefinition() == 2;
	    					
	    			// Sequence 1 is used on both sides, so only the first standard delivery of
	    			// each point is copied from and into. Both must exist, since their IDs are
	    			// read right away.
	    			StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(), (byte) 1);
	    			StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(), (byte) 1);
	    			Date today = new Date(System.currentTimeMillis());
	    			ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
	    			// Source lines are processed in the count-sequence order of their
	    			// distribution-point products, so the copies receive ascending sequence
	    			// numbers in that same order.
	    			contractService.sortbyPlpdCountSequence(standardDeliveryLines); 
	    			ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
	    			
	    			// An empty source ends the process with a message; the finally block still
	    			// closes the listener.
	    			if (standardDeliveryLines == null || standardDeliveryLines.isEmpty()){
	    				proxyPL.setMessage("No lines found !");
	    				return ;
	    			}
	    			proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());	    			
	    			Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();	    			
	    		
	    			while (it.hasNext()){
	    				proxyPL.incrementBar();
	    				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
	    				ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
	    				long oldPLPDP_ID = oldPLPDP.getID();
	    				
	    				// Only lines active today (date active on or before today, inactive date
	    				// on or after today) are copied.
	    				if (ABSDateUtils.compareSQLDates(sdl.getDateActive(), today) <= 0 && ABSDateUtils.compareSQLDates(sdl.getDateInactive(), today) >= 0){
	    					
	    					Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
	    					boolean isFound = false;
	    					while (itx.hasNext()){
		    					StandardDeliveryLine sdlTo = (StandardDeliveryLine) itx.next();
		    					
	    						long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
	    						long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
	    						long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
	    						long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
	    						long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
	    						long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
	    						// A destination line with the same product, size and finishing
	    						// method IDs blocks the copy of this source line and is reported
	    						// by code.
	    						if (productID1 == productID2 )
	    							if (sizeID1 == sizeID2 )
	    	    						if (fmID1 == fmID2 ){    			
	    	    							isFound = true;
	    	    							proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + " "+sdl.getProductListPerDistrPoint().getProduct().getCode()+" / "+sdl.getProductListPerDistrPoint().getSizeDefinition().getCode()+" / "+sdl.getProductListPerDistrPoint().getFinishingMethod().getCode()+ ".");
	    	    							break;
	    	    						}
    	    						    						
    						}
    						if (!isFound){
	    	    				try{
		    						// The loaded source line object itself is changed and inserted
		    						// as the new line: it is pointed at the destination header and
		    						// starts today.
		    						sdl.setStandardDelivery(toSD);
		    						sdl.setDateActive(today);
		    						
		    						// the delivery amounts are dropped when the delivery standards are not to be copied
		    						if (! copyDeliveryStandards){
		    							sdl.setAllAmounts(null);
		    						}
		    						else if (! (sameDepartment ||  usageStandards) ){
		    							// different departments without usage standards: keep only the amounts for days the destination department is delivered on
		    							List<AmountPerDay> amounts = sdl.getAllAmounts();
		    							if (amounts != null){
			    							List<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();
			    							Iterator<AmountPerDay> it1 = amounts.iterator();
			    							
			    							while (it1.hasNext()){			    									
			    									AmountPerDay am = (AmountPerDay)it1.next();								    									
			    									// For example, amounts for days 1, 3 and 5 copied to
			    									// a department delivered only on days 1 and 5 keep
			    									// the entries for 1 and 5.
			    									if (toDip.getDepartment().isDeliveredOn(am.getDayNumber()))
			    										newAmounts.add(am);
			    							}
			    							sdl.setAllAmounts(newAmounts);
		    							}
		    						}
		    										    									
		    						// The distribution-point product becomes a row for the
		    						// destination: its history counters are zeroed and it is
		    						// placed after the highest count sequence there.
		    						sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
		    						sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
		    						sdl.getProductListPerDistrPoint().setPrevYear(0);
		    						sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);
		    						// The maximum is read again for each line, so each copy takes
		    						// the next free number; a destination whose highest sequence
		    						// is 7 gives 8, 9 and so on to the successive copies.
		    						sdl.getProductListPerDistrPoint().setCountSequence((short) (pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(toDip.getID()) + 1));
	    							if (! copyNormStockLevels) {
	    								sdl.getProductListPerDistrPoint().setAllAmounts(null); // do not copy the norm stock amounts
	    							}
									boolean skipRentalQuantitiesCopy = false;
									try {
										// If the product row already exists at the destination,
										// the unique constraint fires and that row's ID is used
										// instead; rental quantities are then not copied onto it.
										sdl.getProductListPerDistrPoint().setID(pdProductListPerDistributionPoint
										.create(sdl.getProductListPerDistrPoint()));
									} catch (UniqueConstrainedException ex) {
										// the product list line already exists at the destination: use that one
		    							sdl.setProductListPerDistrPoint(
		    									new ProductListPerDistributionPoint(pdProductListPerDistributionPoint
					    										.getPLPDPID(toDip.getID(),
												    					sdl.getProductListPerDistrPoint().getProduct().getID(),  
												    					sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),  
												    					sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
												    					)));	
		   								skipRentalQuantitiesCopy = true; // no new rental quantities to copy
									}

		    						if (copyRentalQuantities && ! skipRentalQuantitiesCopy) {
										// Source adjustments are read through the old row ID saved
										// before the object was pointed at the destination.
										List<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment.loadAll(oldPLPDP_ID);
										if (rentalQuantities != null && ! rentalQuantities.isEmpty()) {										

											// insert one rental quantity adjustment with the sum of all source adjustments
											RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
											rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
											rqa.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
											rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
											
											// Quantities are summed into one adjustment dated
											// today. For example, source adjustments of +10, -3
											// and +2 become a single +9 carrying the first
											// non-null reason code.
											int amount = 0;										
											for (RentalQuantityAdjustment r: rentalQuantities){
												if (rqa.getReasonCode() == null) // keep the first reason code
													rqa.setReasonCode(r.getReasonCode());
												amount += r.getQuantity();
	    									}	  
											rqa.setQuantity(amount);
											pdRentalQuantityAdjustment.create(rqa);	
											// Autosoil is recalculated for the destination row
											// right after the summed adjustment is inserted.
											productService.updateAutosoilForPLPC (rqa.getProductListPerDistributionPoint().getID());
		   								}	
		    						}		    									
	    							if (copyTemporaryStops) {
	    								// insert temporary delivery stops 
	    								List temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
	    								// Each stop loaded with the source line is flagged for
	    								// insert so that creating the line also inserts it under
	    								// the new line.
	    								ArrayList tempDeliveryStops = new ArrayList();
	    								if (temporaryDeliveryStops != null){
	    									Iterator it2 = temporaryDeliveryStops.iterator();
	    									while (it2.hasNext()) {
	    										IPOChild tds = (IPOChild )it2.next();
	    										tds.setDbFlag('I'); // mark record / object for insert
	    										tempDeliveryStops.add(tds);
	    									}
	    								}
	    								sdl.setTemporaryDeliveryStops(tempDeliveryStops);	

	    							}
		    						pdStandardDeliveryLine.create(sdl);
		    						
		    						proxyPL.setMessage("Create Product "+ oldPLPDP.getProduct().getCode());

	    	    				} catch (Exception ex) {
		    						// A failure on one line is reported with the product code and
		    						// logged, and the loop continues with the next line.
		    						proxyPL.setMessage("Fail to add Product "+ oldPLPDP.getProduct().getCode() + " " + ex.getMessage());
		    						ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
	    	    				}
    						}
	    					
	    				}
	    			}
	    			
    			} catch (ServerArchipelException|ProcessCancelledException ex) {
    				// An error while reading the source, or a cancellation raised through the
    				// listener, ends the whole copy; its message is shown and the exception handed
    				// to the handler.
    				proxyPL.setMessage(ex.getMessage());
    				ExceptionHandlerServer.handle(ex);
    			} finally {
    				proxyPL.endProcess(this.getSession());
    			}
    			
    	}    		
    	
    		/**
    		 * Transfer product lists from a customer to a distribution point. The number of product lists to copy can be controlled
    		 * by the IncludeDEEProducts flag. The delivery scheme is retrieved from the customer and attached to the delivered products  
    		 * 
    		 * @param pl  a progress listener
    		 * @param destinationConsumptionPointID  consumption point where the lines must be added
    		 * @param customerID customer from where the product list must be checked out
    		 * @param includeDEEProducts whether delayed even exchange products must be included 
    		 */
    		@Override
			@AbsTransactional(doCommit=true)
    		public void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID,  
    													long customerID, 
    													boolean includeDEEProducts) throws ServerArchipelException {
    			ProxyCallbackProgressListener proxyPL = null;    
    			// errorMessage is reassigned before each step, so the catch at the end reports the
    			// step that was running when it failed.
    			String errorMessage = "";
    			String msgProd ="";
    			String msgOK = "OK";
    			String msgNotOK = "Not OK";
    			boolean createrecord= false;
    			int noCopiedProducts =0;
				try {
	    			proxyPL = new ProxyCallbackProgressListener(pl);
	    			proxyPL.startProcess();
	    			
	    			// Get departmentID of distributionPoint
	    			errorMessage =getResourceBundle().getString("msgFailed_to_find_source");
	    			// Finds the department of the destination point by reading DEPARTMENT_ID from
	    			// DISTRIBUTIONPOINT for that ID.
	    			long toDepartmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID" ,"DEPARTMENT_ID", destinationConsumptionPointID);
	    			
	    			// Get all departments with a stock count schedule for the customer
	    			errorMessage =getResourceBundle().getString("msgFailed_to_find5");
	    			ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(customerID);
					boolean isDepartmentStockSchedule = false;
					// contains() depends on Department's equals against a shell carrying only the
					// ID. A destination department with a stock count schedule gives new products
					// ordering method 1; any other gives 2.
					if (stockCountScheduleDep.contains(new Department(toDepartmentID))){
						isDepartmentStockSchedule= true;
	    			}
					
					errorMessage =getResourceBundle().getString("msgFailed_to_find6");
					ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null, customerID, true, false,false,false);
    			
					// An empty result throws a RuntimeException, which the ServerArchipelException
					// catch below does not take; the finally block still prints a total of 0 and
					// ends the listener before it reaches the caller.
					if (products == null || products.isEmpty()) throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));
					
					// order product list by product codes
					products = contractService.sortByProductCodes(products);
			    	
					// Only the first customer delivery scheme is used for every new line. With
					// none, a message is shown and the lines get no scheme.
					ArrayList<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme.loadAllInfo(customerID);
					CustomerDeliverySchemePerWeek cds = null;
					if (delSchemes != null && ! delSchemes.isEmpty()  )
						cds = (CustomerDeliverySchemePerWeek) delSchemes.get(0);
					else proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
					
					errorMessage =getResourceBundle().getString("msgFailed_to_find7");
					// Every new line is attached to this standard delivery of the destination
					// point.
					long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(destinationConsumptionPointID) ;

					proxyPL.setNoOfUnitsBar(products.size());	    			
	    			
					// header line for the per-product messages
					String msg = ABSStringUtils.rightPad(getResourceBundle().getString("msgProductCode"), 12, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgFinMethod"), 10, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ')+" "
								+ABSStringUtils.rightPad(getResourceBundle().getString("msgRemark"), 10, ' ')+" ";
					// The header has fixed widths: product code 12, size 9, finishing method 10,
					// copy result 9 and remark 10 characters, each followed by a space; the next
					// message is a rule of 75 dashes.
					proxyPL.setMessage(msg);
					proxyPL.setMessage(ABSStringUtils.rightPad("", 75, '-') );

	    			
	    			for (ProductListPerCustomer plpc : products) {
	    				
   						proxyPL.incrementBar();
	    				
   						// msgProd holds the padded code, size and finishing method columns; each
   						// result message appends a status and a remark to it.
   						msgProd =ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ')+" "
								+ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ')+" "
								+ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ')+" ";
   			
   			
	    				// exclude sizeCde '*'
	    				if ("*".equals(plpc.getSizeDefinition().getCode())) {
	    					// Entries with the wildcard size '*' are reported as Not OK and
	    					// skipped.
	    					msg = msgProd; // back to product
	    					msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
	    						+ABSStringUtils.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');
	    	    			proxyPL.setMessage(msg);
		    				continue; // next product to process 
	    				}
	    				
	    				try {
		    				ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
		    				newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
		    				// The count sequence is the destination maximum plus one. It is stored
		    				// only if the row is created below; an existing row keeps its own
		    				// sequence.
		    				newPlpd.setCountSequence((short) (pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
		    				newPlpd.setProduct(plpc.getProduct());
		    				newPlpd.setSizeDefinition(plpc.getSizeDefinition());
		    				newPlpd.setFinishingMethod(plpc.getFinishingMethod());
		    				// Holiday usage factor starts at 100 and the history counters at 0.
		    				newPlpd.setOrderingMethod((byte) (isDepartmentStockSchedule ? 1 : 2));
		    				newPlpd.setHolydayUsageFactor(100);
		    				newPlpd.setDelQtyPrevYear(0);
		    				newPlpd.setPrevYear(0);
		    				newPlpd.setPlannedDelQtyCurrentYear(0);
		    				
		    				errorMessage =getResourceBundle().getString("msgFailed_to_create");
		    				// Delayed-even-exchange products (a non-zero flag) are skipped unless
		    				// includeDEEProducts is set, before any row is written for them.
		    				if (! includeDEEProducts && plpc.getDelayedEvenExchange() != 0){
		    					msg = msgProd; // back to product
		    					msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
		    						+ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
		    					proxyPL.setMessage(msg);
		    					continue; // next product to process
		    				}
				    			// An existing product row at the destination is reused. A result
				    			// of 0 or less means none exists, so one is created and the
				    			// product is marked as having a created record.
				    			long plpdID = pdProductListPerDistributionPoint.getPLPDPID(destinationConsumptionPointID, 
				    																		   newPlpd.getProduct().getID(), 
			    																			   newPlpd.getSizeDefinition().getID(), 
			    																			   newPlpd.getFinishingMethod().getID()
			    																			   );
				    			if (plpdID <= 0) {
				    				newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
				    				createrecord=true;
				    			}
				    			else {
				    				msg = msgProd;
				    				newPlpd.setID(plpdID);
				    			}
			    				
			    				// Seasonal products get one standard delivery line per season of
			    				// their season type; other products get a single line.
			    				if (plpc.getSeasonType() != null){
			    					java.util.List<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());
			    					if (seasons != null){
			    						StringBuilder sb = new StringBuilder(msg);
				    					for (Season season: seasons){
							    			StandardDeliveryLine sdh = new StandardDeliveryLine();
							    			sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
							    			sdh.setProductListPerDistrPoint(newPlpd);
							    			// Each line starts today, ends when the customer
							    			// product list ends, and keeps a link to it through
							    			// the PLPC ID.
							    			sdh.setDateActive(new java.sql.Date(System.currentTimeMillis()));
							    			sdh.setDateInactive(plpc.getDateInactive());
							    			sdh.setProductListPerCustomerID(plpc.getID());	
							    			sdh.setSeason(season);			    							
							    			// The scheme is attached only to products that are not
							    			// delayed even exchange, or when such products are
							    			// included.
							    			if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0){
							    				sdh.setDeliveryScheme(cds);
							    			}			    			
				    					
						    				errorMessage =getResourceBundle().getString("msgFailed_to_create4");
						    				if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0 || sdh.getDeliveryScheme() != null) {	
							    				// Check if a delivery line for this product list line already exists for this consumption point
										    	boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
										    	// A delivery line that already uses this product row
										    	// stops this season with an "already exists" remark,
										    	// and the loop moves to the next season.
										    	if (sdlExists) {
										    		sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' '));
											    	proxyPL.setMessage(String.valueOf(sb));
											    	continue; // next season
										    	}
						    					pdStandardDeliveryLine.create(sdh);
						    					createrecord=true;
						    				} else {
						    					// A product without a fixed delivery rebuilds the
						    					// message from the product columns and abandons the
						    					// remaining seasons.
						    					sb = new StringBuilder(msgProd);
						    					sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' '));
						    					proxyPL.setMessage(String.valueOf(sb));
				    							createrecord=false;
				    							break;
						    				}
			    					
				    					} // next season
							    		msg = String.valueOf(sb);
			    						}
			    					} 
			    					else{
						    			StandardDeliveryLine sdh = new StandardDeliveryLine();
						    			sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
										sdh.setProductListPerDistrPoint(newPlpd);
										sdh.setDateActive(new java.sql.Date(System.currentTimeMillis()));
						    			sdh.setDateInactive(plpc.getDateInactive());
						    			sdh.setProductListPerCustomerID(plpc.getID());
		
						    			if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0){
						    				sdh.setDeliveryScheme(cds);
						    			}
		
				    					errorMessage =getResourceBundle().getString("msgFailed_to_create4");
				    					// The non-seasonal line goes through the same checks as a
				    					// season; an existing line skips to the next product
				    					// without an OK message.
				    					if (! includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null) {
				    						msg = msgProd; // back for the product
				    						msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')+" "
				    							+ABSStringUtils.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
				    						proxyPL.setMessage(msg);
				    						createrecord=false;
				    						
		    							} else {
		    								// Check if a delivery line for this product list line already exists for this consumption point
									    	boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
									    	if (sdlExists) {
									    		msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " " + ABSStringUtils.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
										    	proxyPL.setMessage(String.valueOf(msg));
										    	continue; // next product
									    	}
		    								pdStandardDeliveryLine.create(sdh);
		    								createrecord=true;
		    							}
			    					}
	    				
	    				
		    				// Prints one OK message and counts one product when createrecord was
		    				// set in this iteration; the flag is then cleared for the next
		    				// product.
		    				if (createrecord){
			    				proxyPL.setMessage(msgProd +" "+ ABSStringUtils.rightPad(msgOK, 9, ' '));
			    				createrecord=false;
			    				noCopiedProducts++;
		    				}	
	    				} catch (Exception ex) {
		    				// A failure on one product is reported with its code and logged; the
		    				// loop continues with the next product.
		    				proxyPL.setMessage(getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage()); 
		    				ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
	    				}
	    				
    				} // next product

				} catch (ServerArchipelException ex) {
    				// Shows the text of the last step that was started, taken from errorMessage.
    				proxyPL.setMessage(errorMessage);
    			} finally {
    				// The total number of copied products is printed in every case, including
    				// after an early failure.
    				proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied")+ " " + noCopiedProducts);
    				proxyPL.endProcess(this.getSession());			
    			}
    			
			}
    			
    			
    		
    		/* (non-Javadoc)
    		 * @see obvatia.bl.contract.IContractMgr#getPLPCFinishingMethod(long, long, long)
    		 */
    		public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
    			return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
    		}

    		/* (non-Javadoc)
    		 * @see obvatia.bl.contract.IContractMgr#getFinishingMethodForProductSizeFM(long, long, long, long)
    		 */
			public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException{
    			return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID, sizeID, finishingMethodID);

			}
		
			/**
			 * Return the general price lists for the grid
			 * @param visibleColumn columns
			 * @param sc selection criteria
			 * @return the general price lists
			 * @throws ServerArchipelException
			 */
			public ArrayList getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException {
				

				return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
			}


	public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return this.pdPriceListPerCustomer.getCollection(sc, onlyActive);
	}
	public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
		// Both bounds are converted before the overlap check; the extra where-lists are handed on
		// unchanged, as for the weighing category check.
		Date startDate = obvatia.util.ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = obvatia.util.ABSDateUtils.fromLongToDate(lendDate);
		return this.pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
	}

	public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return this.pdDiscountListPerCustomer.getCollection(sc, onlyActive);
	}
	
	public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
		return this.pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
	}
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerDiscounts(int priceType, List lines) throws ServerArchipelException {
		// Price types 1, 2 and 5 go to the wash, rent and weight discount stores. Any other type
		// saves nothing and raises no error.
		switch (priceType) {
			case 1:
				pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
				break;
			case 2:
				pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
				break;
			case 5:
				pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
				break;
		}
	}
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException{
		// Prices whose parent is a contract emblem template or one of its lines are saved as
		// contract prices; every other parent is saved as customer prices.
		boolean contractPrices = parentPO instanceof ContractEmbTemp || parentPO instanceof ContractEmbTempLine;
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices, contractPrices);
	}	
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts) throws ServerArchipelException{
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
	}
	
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parentPO) throws ServerArchipelException{
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
	}
	
	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parentPO) throws ServerArchipelException{
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
	}
	
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO, priceComponent);
	}
	
	public GenericPrice findPrice(int priceType, PersistentObject po, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		// The price is resolved through contractService, while the discount lookup below goes
		// directly to PricesPDHelper.
		return contractService.findPrice(priceType, po, date);
	}
	
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, long ldate, int qty) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		// The flag is set on the helper bean fetched just before the volume lookup, which fetches
		// the helper again; nothing in this method resets it afterwards.
		Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);  
		return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
	}
	
	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return (CustomerWashPrice)Main.getBean(PricesPDHelper.class).findCustomerWashPriceDiscount(plpc, date, true, true, true, washPriceType);
	}
	
	
	
	public GenericDiscount findDiscount(int priceType, PersistentObject po, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException{		
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException{		
		Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
	}	
	
	public Hashtable getSpecificPriceListPriorities(long customerID, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);		
	}

	public Hashtable getSpecificDiscountListPriorities(long customerID, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID, date);		
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException{		
		// Both current-price reads use today's date; matchExactCustomerFrequency is passed through
		// to the changes-per-week lookup.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc, new java.sql.Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);		
	}

	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException{		
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc, new java.sql.Date(System.currentTimeMillis()));		
	}

	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException{		
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}

	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException{
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		try {
			// The caller's flag takes effect only when SETPRICEPERCHANGE is also on; a failed
			// setting read counts as off.
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
		} catch(Exception ex) {			
			useSysSettingSetPricePerChange = false;
		}

		// Price type 2 (rent, as in loadAllPriceLines) is used, with false for the best-fit flag,
		// which findPricePerPLPCAndFrequency derives from the setting instead.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange, fromWearerInv);
	}

	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException{
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		this.pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit=true)
	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
		return this.pdPriceListPerMarketSegment.create(obj);
	}

	@AbsTransactional(doCommit=true)
	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
		this.pdPriceListPerMarketSegment.store(obj);
	}

	@AbsTransactional(doCommit=true)
	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException{
		this.pdPriceListPerMarketSegment.remove(id);
	}
	
	public int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException {

		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);		
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID, priceType, date);

	}

	public List<Season> getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException {

		// The season type is loaded once, and that same instance is attached to every season, so
		// callers need no separate lookup.
		SeasonType st = new SeasonType(seasonTypeID);
		this.pdSeasonType.loadInfo(st);
		List<Season> seasons = this.pdSeason.loadAll(seasonTypeID);
		Iterator<Season> it = seasons.iterator();
		while(it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}
		return seasons;
	}
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
	}

	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForPLPC(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
	}
	
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		return this.pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
	}

	public List<Season> getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
		// Returns null, not an empty list, when the PLPC has no season type, meaning an ID of 0 or
		// below.
		long seasonTypeID = this.pdProductListPerCustomer.getSeasonTypeID(plpcID);
		if(seasonTypeID<=0)
			return null;
			
		SeasonType st = new SeasonType(seasonTypeID);
		this.pdSeasonType.loadInfo(st);
		List<Season> seasons = this.pdSeason.loadAll(seasonTypeID);
		Iterator<Season> it = seasons.iterator();
		while(it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}
		return seasons;
	}


	public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
		Date visitDate = obvatia.util.ABSDateUtils.fromLongToDate(lvisitDate);
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID, checkNonBusinessDays);
	}

	public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {
		Date visitDate = obvatia.util.ABSDateUtils.fromLongToDate(lvisitDate);
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID, checkNonBusinessDays, weekCheck);
	}
	
	public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity) throws ServerArchipelException{
		boolean ssCOGEnabled = false;
		try {
			// COG charging applies only when CHARGEWASHCOGCHG/WEEK is on and
			// CHANGESWEEKRELATEDTOMAX is 2; a failed read leaves it off.
			ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
		} catch(Exception ex) {			
		}
		int access = 0;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("PRICEACCESS");
		} catch(Exception ex) {
				
		}
		// A PRICEACCESS above 1 shows prices; a failed read keeps access at 0, which hides them.
		boolean displayPrices = access > 1;
		
		try {
			// access is reused. If DISCOUNTACCESS cannot be read, it keeps the PRICEACCESS value,
			// so PRICEACCESS 2 with an unreadable discount setting still shows discounts.
			access = systemSettingsAndModulesMgr.getIntSettingValue("DISCOUNTACCESS");
		} catch(Exception ex) {

		}		
		// Discounts are shown only for access 2 or 3.
		boolean displayDiscounts = access==2 || access==3;
		
		// This read has no try/catch, so a failure here is passed to the caller.
		boolean recordOnSite = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(appServerCache, getSession().getCurrentLanguage(), systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE), recordOnSite, ssCOGEnabled, displayPrices, displayDiscounts);
		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		// The helper bean is initialized with the row helper and flags before the dynamic
		// collection is built from sc.
		helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite);
		return helper.dynamicGetCollection(sc);
	}
	
	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdGeneralPriceList.getPriceIndexCodes(sc);
	}

	public double getRentProductPricePerCustomer(long customerID, long productID) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID, new java.sql.Date(System.currentTimeMillis()));
	}
	
	public ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException {
		// Returns a two-element list: index 0 holds the existence code from the data layer, index
		// 1 the plpc passed in.
		int val = this.pdProductListPerCustomer.existsProductListPerCustomer(plpc);
		ArrayList al = new ArrayList(2);
		al.add(val);
		al.add(plpc);
		return al;
	}
	
	public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException{
		// false is passed for the second flag; the overload below also hands on sizeStar.
		return this.pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
	}

	public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException{
		return this.pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
	}
	
	@AbsTransactional(doCommit=true)
	public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew, List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
		contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val, minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, reasonCodeID, reasonCode, includeAlsoPrices);
	}


    @AbsTransactional(doCommit = true)
    public void connectTemplateMethod(CallbackObject pl, String dialogCode, ProductListPerCustomer plpc, WearerFunction wf,
			boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem, boolean bRemoveFlagForMisingEmblem,
			Department min_Dep, Department max_Dep, boolean connectYN) throws ServerArchipelException
	{
	    // Log files go into a Processes folder, placed under the configured log folder when one is
	    // set.
	    final String LOG_DIRECTORY_CONNECTTMP="Processes";
			
		ScheduledProcessLogFile processingLog= null;
		ProxyCallbackProgressListener proxyPL = null;
		
		try
		{
		    ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			proxyPL = new ProxyCallbackProgressListener(pl );
			// The plant's log destination setting decides whether a process-job record is created;
			// for -1 or 1 the job ID stays -1.
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			long absLogProcessJobID = -1 ;
			AbsLogProcessJob absLogProcessJob = null; 
			// destination 1 logs only to the file, so no process job is created
			if(settingLogDestination > -1 && settingLogDestination != 1)
			{
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				// A null job also leaves the ID at -1.
				absLogProcessJobID = ((absLogProcessJob != null) ? absLogProcessJob.getID() : -1) ;
			}
			// The unique mask becomes part of the log file name.
			String logMask = ABSFileUtils.getUniqueMaskForLogFile();
            String folder = LOG_DIRECTORY_CONNECTTMP;
    		if (ABSFolders.getInstance().getLogFolder().length() >0)
    		{
    			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
    		}
    		// The log name records whether emblem templates are being connected to wearers or
    		// disconnected from them.
    		if (connectYN) {
                processingLog = new ScheduledProcessLogFile("ConnectTemplateToWearer", logMask, absLogProcessJobID, settingLogDestination,  folder);
            } else {
                processingLog = new ScheduledProcessLogFile("DisconnectTemplateFromWearer", logMask, absLogProcessJobID, settingLogDestination,  folder);
            }
			
			//MAIN PROCESSING
			proxyPL.startProcess();
			
			// The header lists customer, product, size, finishing method, the department range and
			// the wearer function, with labels padded to 35 characters and codes to 12.
			contractService.showMessage(proxyPL, processingLog,
			        ABSStringUtils.rightPad( resPLPC.getString("lblCustomer_Text"), 35, ' ' ) + ": " + 
			         ABSStringUtils.rightPad(plpc.getCustomer().getNumber() + "", 12, ' ') + " " +
			         plpc.getCustomer().getName());
			contractService.showMessage(proxyPL, processingLog, 
			        ABSStringUtils.rightPad( resPLPC.getString("lblProduct_Text2"), 35, ' ' ) + ": " + 
			        ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " " +
			        plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblSizeDefinition_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 12, ' ') + " " +
                    plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblFinishingMethod_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 12, ' ') + " " +  
                    plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, "");
			contractService.showMessage(proxyPL, processingLog, 
			        ABSStringUtils.rightPad( resPLPC.getString("lblFromDepartment_Text"), 35, ' ' ) + ": " + 
			        ABSStringUtils.rightPad(min_Dep.getNumber()+"", 12, ' ') + " " +  
			        min_Dep.getDescription());
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblToDepartment_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(max_Dep.getNumber()+"", 12, ' ') + " " +  
                    max_Dep.getDescription());
			String swearerfunction = ABSStringUtils.rightPad( resPLPC.getString("msgWearerFunction"), 35, ' ' ) + ": ";
			// A null wearer function means all wearer functions.
			if(wf == null)
				swearerfunction += resPLPC.getString("rbAllWearerFunction");
			else
				swearerfunction += " " + ABSStringUtils.rightPad(wf.getCode(), 12, ' ') + " " + wf.getDescription();
			
			contractService.showMessage(proxyPL, processingLog, swearerfunction);
			
			// Connect runs report the overwrite and add-flag options; disconnect runs report only
			// the remove-flag option.
			if (connectYN) {
                if (bOverwriteExisting) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
                if (bAddFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
            } else {
                if (bRemoveFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
            }

			contractService.showMessage(proxyPL, processingLog, "   ");
			contractService.showMessage(proxyPL, processingLog, "   ");
			
			Flag flagMissingEmblem = null;
			// The missing-emblem flag is needed only when flags are added or removed; without it
			// the run stops before any inventory is updated.
			if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem)
			{
				// automatic flag 11 marks a missing emblem
				flagMissingEmblem = this.appServerCache.getAutoFlag(11);
				if(flagMissingEmblem == null){
					contractService.showErrorMessage(null, processingLog,
							resPLPC.getString("msgMissingFlagEmblem"));
					// Thrown after the error is logged; the finally block still ends the listener
					// and closes the log.
					throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
				}
			}
			
			// -1 means no wearer function filter.
			long wfID = -1;
			if(wf != null)
				wfID = wf.getID();
			
			// A wildcard size '*' searches all sizes (-1); otherwise only the PLPC's size is
			// searched.
			long sizeID = -1;
			if(!"*".equals(plpc.getSizeDefinition().getCode()))
        		sizeID = plpc.getSizeDefinition().getID();
			
			//Get wearer inventories.
			ArrayList winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
					plpc.getCustomer().getID(),
					plpc.getProduct().getID(),
					sizeID,
					plpc.getFinishingMethod().getID(),
					wfID, 
					bOverwriteExisting,
					min_Dep.getNumber(),
					max_Dep.getNumber(),
					connectYN
			);	
			
			// When no wearer inventory matches, the run is aborted with an error written to the
			// log.
			if(winvForEmblem == null || winvForEmblem.isEmpty())
			{
				String msg = resPLPC.getString("msgNoWearerInvForEmployee");
				contractService.showErrorMessage(null, processingLog,
						msg);
				throw new ServerArchipelException("", msg);
			}
			
			//Wearer inventories to update.
			proxyPL.setNoOfUnitsBar(winvForEmblem.size());
			// Inventories are taken to arrive grouped by wearer: a wearer heading is printed each
			// time the wearer ID differs from the previous row.
			Iterator it = winvForEmblem.iterator();
			long lastWearerID = -1;
			while(it.hasNext())
			{
				proxyPL.incrementBar();
				WearerInventory winv = (WearerInventory)it.next();
				if(lastWearerID != winv.getWearerEmployment().getWearer().getID())
				{
					contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " " + 
							winv.getWearerEmployment().getWearer().getWearerNumber() + " " + 
							winv.getWearerEmployment().getWearer().getFullName());

					lastWearerID = winv.getWearerEmployment().getWearer().getID();
				}
				
				// Connecting writes the PLPC's emblem template ID; disconnecting passes -999
				// instead.
				long emblemTemplateID;
				if(connectYN){
				    emblemTemplateID = plpc.getEmblemTemplate().getID();
				}
				else{
				    emblemTemplateID = -999;
				}
				
				// For wildcard-size PLPCs the message shows the inventory's own size.
				String sizeCode = plpc.getSizeDefinition().getCode();
				if("*".equals(plpc.getSizeDefinition().getCode()))
					sizeCode = winv.getSizeDefinition().getCode();
				
                String productSizeFm = resPLPC.getString("lblProduct_Text2") + ": " + plpc.getProduct().getCode() + ", " +
                                   resPLPC.getString("lblSizeDefinition_Text") + ": " + sizeCode + ", " +
                                   resPLPC.getString("lblFinishingMethod_Text") + ": " + plpc.getFinishingMethod().getCode();
				
				//UPDATE OF EMBLEM
				if(pdWearerInventory.updateEmblem(winv.getID(), 
												  emblemTemplateID))
				{
					// A false result from updateEmblem is reported as an error but does not stop
					// the loop.
					contractService.showMessage(proxyPL, processingLog, "   " + 
							resPLPC.getString("msgWearerInvForEmployee") + " " + 
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgUpdated"));
				}
				else
				{
					contractService.showErrorMessage(proxyPL, processingLog, 
							resPLPC.getString("msgWearerInvForEmployee") + " " + 
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgErrorUpdate"));
				}

				//WorkOrders not completed for this wearer inventory
				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						winv.getWearerEmployment().getID(), 
						plpc.getProduct().getID(), 
						plpc.getSizeDefinition().getID(), 
						plpc.getFinishingMethod().getID());				
				
				// Open work orders for the employment and the PLPC's product, size and finishing
				// method are listed after each inventory, separated by "; ". The size passed is
				// the PLPC's own, even when it is '*'.
				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				if(wolist != null)
				{				
					Iterator it1 = wolist.iterator();
					while(it1.hasNext())
						sb = sb.append(it1.next() + "; ");
					workorder = sb + "";
					if(!"".equals(workorder))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
				}
				
				// Adds or removes the flag on the inventory's unique items according to connectYN;
				// a non-empty list of affected items is printed.
				if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem)
				{
				    //Flag for missing emblem for wearer
				    String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(winv.getID(), 
				    		flagMissingEmblem.getID(), 
				    		connectYN);
				    if(!"".equals(uniqueitems))
				    	contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
				}
			}

			contractService.showMessage(proxyPL, processingLog, "  ");
			contractService.showMessage(proxyPL, processingLog, "  ");			
		}
		
		finally
		{
			//Always close the progress listener
			try
			{
				// Each cleanup step has its own try, so a failure while ending the listener cannot
				// stop the log from being closed.
				if(proxyPL != null)
					proxyPL.endProcess(getSession());
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			//Always close Processing Log
			try
			{
				if(processingLog != null)
				    processingLog.end();
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
		}
	}
    
    public boolean existsNotCompletedWorkOrders(List<DTOWearerProduct> wearerInvetories){
    	// Stops at the first wearer product with an open work order. Null or empty input gives
    	// false, and so does any exception, which is only logged.
    	if(wearerInvetories == null || wearerInvetories.isEmpty())
    		return false;
    	DTOWearerProduct wi = null;
    	ArrayList data = null;
    	boolean b = false;
    	try{
	    	Iterator it = wearerInvetories.iterator();
	    	while(!b && it.hasNext()){
	    		wi = (DTOWearerProduct)it.next();
	    		// wi.getID() is passed in the position where the other overload takes a wearer
	    		// employment ID.
	    		data = pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(),
	    				wi.getProductId(),
	    				wi.getSizeId(),
	    				wi.getFinshingMethodId());
	    		b = (data != null && !data.isEmpty());
	    	}
    	}
    	catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
    	return b;
    }
    

    /**
     * Retrieves next delivery dates for route stop.
     * 
     * @param ldate
     *            the date from which start to cicle in order to find next
     *            delivery date for route stop.
     * @param routeStopID
     *            route stop for which find the next delivery date.
     * 
     * @return the next delivery date for route stop
     * @throws ServerArchipelException 
     */
    public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID, int dayOfWeek, long customerId) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        // All delivery schemes of the route stop are tried week by week, starting from the start
        // date below.
        ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
        
        // The search starts from the date getNextDayAfterDate derives for dayOfWeek.
        Date startDate = ABSDateUtils.getNextDayAfterDate(date, dayOfWeek);
       // next delivery date.
        if(deliverySchemes != null && !deliverySchemes.isEmpty()) {
            Date currentDate = new java.sql.Date(System.currentTimeMillis());
            // Loops one week at a time; the first date accepted for any scheme is returned. With
            // customerId -1 no customer check is made; with a positive ID the customer must also
            // be delivered on that date.
            while(true) {
                Iterator it = deliverySchemes.iterator();
                while(it.hasNext()) {
                    DeliveryScheme ds = (DeliveryScheme) it.next();
                    int year = ABSDateUtils.getYearNumberOfWeek(startDate);
                    int week = ABSDateUtils.getWeekNumber(startDate);
                    // Each scheme decides from its frequency and offset week whether the year and
                    // week of startDate are a delivery week.
                    if(deliverySchemesProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds
                            .getOffsetWeek())) {
                        // The candidate date is rebuilt from year, week and dayOfWeek, so
                        // dayOfWeek must be a Calendar DAY_OF_WEEK value (1 for Sunday through 7
                        // for Saturday).
                        Calendar cal = ABSCalendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                        // Candidates before today are skipped, so a start date in the past still
                        // yields a date from today onward.
                        if(ABSDateUtils.compareSQLDates(cal.getTime(), currentDate) >= 0) {
                            long deliveryDate = ABSDateUtils.fromDateToLong(new Date(cal.getTime().getTime()));
                            //if the customerId = -1, we don't want to check if the customer is delivered.
                            if(customerId == -1){
                            	return deliveryDate;
                            }
                            //if the customerId > 0, we want to check if the customer is delivered.
                            if(customerId > 0){
                                if(customerService.isCustomerDeliveredOnDate(customerId, deliveryDate)){
                                	return deliveryDate;
                                }
                            }
                        }
                    }
                }
                startDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
            }
        }
        else {
            // When the stop has no schemes, the start date is returned without further checks.
            return ABSDateUtils.fromDateToLong(startDate);
        }
    }
    
    public long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)throws ServerArchipelException{
        Date date = ABSDateUtils.fromLongToDate(ldate);
        // next delivery date.
        return ABSDateUtils.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
    }
    
    /**
     * Gives the first next delivery date with route stop for the wearer and customer.
     */
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc)throws ServerArchipelException{
        return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
    }
    
    /**
     * Gives the next delivery date and route stop.
     * 
     * @param startDateL 
     * 				the starting date (in long).
     * @param processingPlantID 
     * 				the plant used to get the list of delivery schemes.
     * @param customerID 
     * 				the customer used to get the list of costumer delivery days.
     * @param typeOfMerchandise 
     * 				the type of merchandise.
     * @param deliveryPointID
     * 				the delivery point.
     * 
     * @return a DTORouteDeliveryDateInfo.
     * @throws ServerArchipelException 
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException{
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        DTORouteDeliveryDateInfo dto = null;
        // The start date is converted once; plant, customer and delivery point choose the schemes
        // and delivery days that the service combines.
        dto = contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        return dto;
    }
	
    /**
     * Copies the product list per customer from a general price list.
     * 
     * @param customerID
     * 				the ID of the customer.
     * @param generalPriceListID
     * 				the ID of the general price list.
     * @param startDate
     * 				the start date (in long).
     * @throws ServerArchipelException
     */
    @AbsTransactional (doCommit = true)
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate)throws ServerArchipelException{
        // The start date is converted before the data layer copies the general price list lines
        // into the customer's product list.
        pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSDateUtils.fromLongToDate(startDate));
    }
    
    /**
     * Loads all the price lines from the general price list.
     * 
     * @param generalpricelist
     * 				the general price list object.
     * @param sc
     * 				a SelectionCriteria object.
     * 
     * @return
     * 			a list of price lines, or null for an unknown price type.
     * @throws ServerArchipelException
     */
    public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist, SelectionCriteria sc)throws ServerArchipelException{
        // Price types map to general price tables: 1 wash, 2 rent, 3 replacement, 4 sales, 5
        // weight, 6 repair, 7 emblem, 9 insurance, 10 special charge, 12 special size charge, 13
        // to 15 container rent, delivery and return credit, 16 service event. Types 8, 11 and any
        // others return null.
        switch(generalpricelist.getPriceType()){
            case 1:
                return pdGeneralWashPrice.loadAll(generalpricelist.getID(), sc);
            case 2:
                return pdGeneralRentPrice.loadAll(generalpricelist.getID(), sc);
            case 3:
                return pdGeneralReplacementPrice.loadAll(generalpricelist.getID(), sc);
            case 4:
                return pdGeneralSalesPrice.loadAll(generalpricelist.getID(), sc);
            case 5:
                return pdGeneralWeightPrice.loadAll(generalpricelist.getID(), sc);
            case 6:
                return pdGeneralRepairPrice.loadAll(generalpricelist.getID(), sc);
            case 7:
                return pdGeneralEmblemPrice.loadAll(generalpricelist.getID(), sc);
            case 9:
                return pdGeneralInsurancePrice.loadAll(generalpricelist.getID(), sc);
            case 10:
                return pdGeneralSpecialChargePrice.loadAll(generalpricelist.getID(), sc);
            case 12:
                return pdGeneralSpecSizeChargePrice.loadAll(generalpricelist.getID(), sc);
            case 13:
                // These four data-access objects return a wider collection type; the cast needs
                // the runtime object to be an ArrayList.
                return (ArrayList) pdGeneralContainerRentPrice.loadAll(generalpricelist.getID(), sc);
            case 14:
                return (ArrayList) pdGeneralContainerDelPrice.loadAll(generalpricelist.getID(), sc);
            case 15:
                return (ArrayList) pdGeneralContainerRetCredit.loadAll(generalpricelist.getID(), sc);
            case 16:
                return (ArrayList) pdGeneralServiceEventPrice.loadAll(generalpricelist.getID(), sc);
        }
        return null;
    }


	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#inheritPriceListMA(obvatia.callback.CallbackObject, boolean, boolean, boolean, obvatia.bl.customer.PriceListPerCustomer, obvatia.bl.customer.PriceListPerCustomer)
	 */
	public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
		// The argument order changes: the bean takes the three flags before the listener.
		Main.<InheritPriceListFromMAInterface> getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(add, update, delete, pl, plpcOld, plpc);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#addResValSchemePerPLPCReasonCode(obvatia.bl.customer.ResValSchemePerPLPCReasonCode)
	 */
	@AbsTransactional(doCommit=true)
	public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.create(obj);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#updateResValSchemePerPLPCReasonCode(obvatia.bl.customer.ResValSchemePerPLPCReasonCode)
	 */
	@AbsTransactional(doCommit=true)
	public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.store(obj);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getResValSchemePerPLPCReasonCode(long)
	 */
	public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
		obj.setID(id);
		pdResValSchemePerPLPCReasonCode.load(obj);
		return obj;
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#loadAllResValSchemePerPLPCReasonCode(long)
	 */
	public ArrayList loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes(plpcID);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#deleteResValSchemePerPLPCReasonCode(long)
	 */
	@AbsTransactional(doCommit=true)
	public void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.remove(id);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getResidualValSchemeForPLPCReasonCode(long, long)
	 */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpcID, reasonCodeID);
	}
		
	/**
	 * @see obvatia.bl.contract.IContractMgr#isWashCOGPriceDefined()
	 */
	public boolean isWashCOGPriceDefined() throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).isWashCOGPriceDefined();
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllProductsWithCOGPrice(long, boolean)
	 */
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllProductsWithCOGPrice(customerID, filterForInternalCalcAndBatchJob);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllSizesWithCOGPrice(long)
	 */
	public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllSizesWithCOGPrice(productID);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getAllFinMethodsWithCOGPrice(long, long)
	 */
	public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice(productID, sizeDefID);
	}

	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllProductListPerCustomer(long, ArrayList, ArrayList, boolean)
	 */
	public ArrayList getAllProductListPerCustomer(long customerID, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, allowedMerchandizeTypes, allowedBillingMethods, filterForInternalCalcAndBatchJob);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#createPLPC(long,long, long, long)
	 */
	@AbsTransactional(doCommit=true)
	public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Builds a customer product list for today with fixed defaults, makes sure the product
		// group and activity exist for the customer, then reloads the list.
		Date date = new Date(System.currentTimeMillis());
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		Product product = new Product(productID);
		pdProduct.loadInfo(product);
		// The product group must be loaded, because its ID and activity drive the residual value
		// scheme and customer activity below.
		pdProductGroup.loadInfo(product.getProductGroup());
		
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(customer);
		plpc.setProduct(product);
		
		SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
		pdSizeDefinition.loadInfo(sizeDefinition);
		plpc.setSizeDefinition(sizeDefinition);
		
		FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
		pdFinishingMethod.loadInfo(finishingMethod);
		plpc.setFinishingMethod(finishingMethod);
		
		plpc.setDateActive(date);
		// Open-ended: active from today until the ABS maximum date.
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		plpc.setCodeUniquely(true);
		// The defaults are hard-coded: billing method 4, then below inventory billing type 1, soil
		// count method 0, COG wash charging 3, no return stock, no on-site count and 0 percent
		// after depreciation.
		plpc.setBillingMethod(4);
		// Delayed even exchange copies the customer's return-garments value, and customerRelated
		// is true for any non-zero customer setting.
		plpc.setDelayedEvenExchange(customer.getReturnGarments());
		plpc.setCustomerRelated(customer.getCustomerRelated() != 0);
		// A default residual value scheme is looked up by market segment and product group; an ID
		// of 0 or below leaves the scheme unset.
		long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());
		if (rvsID > 0)
			plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		
		plpc.setOnSiteInventoryCount(false);
		plpc.setPercentageAfterDepreciation(0.0f);
		plpc.setSoilCountMethod(0);
		plpc.setInventoryBillingType(1);
		plpc.setReturnStockAllowed(false);
		plpc.setChargeWashesOnlyForCOG(3);

		pdProductListPerCustomer.create(plpc);
			
		ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
		pgpc.setCustomer(customer);
		pgpc.setProductGroup(product.getProductGroup());
		
		// The product group link is created, active, only when loading it throws
		// NoDataFoundException; an existing link is left unchanged.
		try {
			pdProductGroupPerCustomer.loadInfo(pgpc, false);

		} catch (NoDataFoundException ndfe) {
			pgpc.setActive(true);
			pdProductGroupPerCustomer.create(pgpc);

		}
		
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(customer);
		ca.setActivity(product.getProductGroup().getActivity());
		ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

		// Same pattern for the activity in the current business unit. A new activity takes its
		// invoicing business unit from the business unit activity setup and fails the whole call
		// when that setup is missing.
		try {
			pdCustomerActivities.loadInfo(ca);

		} catch (NoDataFoundException ndfe) {
			BusinessUnitActivities bua = (BusinessUnitActivities)pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), getSession().getCurrentBusinessUnit().getID());
			if (bua == null)
				throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
			
			// New activities start without a cut-off date and without a final invoice.
			ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
			ca.setCutOffDate(null);
			ca.setFinalInvoiceCreated(false);

			pdCustomerActivities.create(ca);
		}
		
		pdProductListPerCustomer.load(plpc); //load plpc again so all its info is available
		
		//Add a contact for the soil count
		if (contractService.hasModuleContactManager()) {
			BusinessUnit businessUnit = getSession().getCurrentBusinessUnit();
			// With the contact manager module, business units whose createContactCOG is 2 or 3 get
			// a soil count contact for the new product, size and finishing method codes.
			if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3)
				billingService.createContactForSoilCount(plpc.getCustomer(), date, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);
		}
		
		return plpc;
	}
	
	// --------------------------------------------------------------------------------------------
	// CUSTOMER - SD
	// --------------------------------------------------------------------------------------------
	/** 
	 * Delegate to {@link obvatia.dal.customer.IPDStandardDelivery#getStandardDeliveryMinInfoForWeb(long)}
	 * 
	 * @param onlyForNormStock boolean indicating if we only want to have SDs for normal stock
	 * 
	 * @return a single standard delivery with its standard delivery lines
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryMinInfoForWeb(long id, WebLanguagesDTO webLanguagesDTO, boolean onlyForNormStock) throws ServerArchipelException{
		Date cDate = new Date(System.currentTimeMillis());
		
		// Loads the header, then its lines for today in the web user's and the plant's languages,
		// with setEndPLPC applied.
		StandardDelivery standardDelivery = (StandardDelivery)pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(id);
		sdlLoadDTO.setDate(cDate);
		sdlLoadDTO.setWebUserLanguageID(webLanguagesDTO.getWebUserLanguageID());
		sdlLoadDTO.setWebUserPlantLanguageID(webLanguagesDTO.getWebUserPlantLanguageID());
		sdlLoadDTO.setEndPLPC(true);
		standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
		
		if (standardDelivery.getAllStandardDeliveryHistories() != null) {			
			//substitute names where applicable
			Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
			StandardDeliveryLine sdl = null;
			ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				// With onlyForNormStock, lines whose ordering method is not 1 are removed through
				// the iterator.
				if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
					it.remove();
				} else {
					//load the PLPC through the line's link when there is one
					if (sdl.getProductListPerCustomerID() > 0) {
						plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
						pdProductListPerCustomer.loadInfo(plpc);
					} else {
						//otherwise look it up by customer, product, size and finishing method
						plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID() 
							, sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
					}
					// A custom code replaces the product code. A custom description replaces every
					// description with two type 'X' entries, one in the web user's language and
					// one in the plant language. Nothing is stored; only the loaded objects
					// change.
					if (plpc != null) {
						if (plpc.getCustomCode() != null)
							sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode()); 
						if (plpc.getCustomDescription() != null) {
							sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
							sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), plpc.getCustomDescription()));
							sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserPlantLanguageID()), plpc.getCustomDescription()));
						}
					}
				}
			}
			
			if (onlyForNormStock) {
				List allLines = standardDelivery.getAllStandardDeliveryHistories();
				if (allLines == null) allLines = new ArrayList();
				ArrayList newLines = new ArrayList();
				//remove duplicates (not necessarily directly following each other)
				it = allLines.iterator();
				// IDs are boxed as Long, so contains() compares by value; lines for products 5, 8,
				// 5 keep only the first 5.
				while (it.hasNext()) {
					sdl = (StandardDeliveryLine)it.next();
					if (newLines.contains(sdl.getProductListPerDistrPoint().getID()))
						it.remove();
					else
						newLines.add(sdl.getProductListPerDistrPoint().getID());
				}
				// An empty result is stored as null, so callers test for null rather than for an
				// empty list.
				if (allLines.isEmpty()) allLines = null;
				standardDelivery.setAllStandardDeliveryHistories(allLines);
			}
		}
		
		return standardDelivery;
	}
	
	/**
	 * Delegate to {@link IPDProductListPerCustomer#isPLPCUniqueCoded(long)}
	 * @see obvatia.bl.contract.IContractMgr#isPLPCUniqueCoded(long)
	 */
	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException{
		return pdProductListPerCustomer.isPLPCUniqueCoded(custID);
	}
	
	/**
	 * Delegate to {@link IPDStandardDelivery#getDeliveryStandard(long, byte)}
	 * @see obvatia.bl.contract.IContractMgr#getDeliveryStandard(long, byte)
	 */
	public StandardDelivery getDeliveryStandard(long distrPoint_ID, byte sequence) throws ServerArchipelException{
		return pdStandardDelivery.getDeliveryStandard(distrPoint_ID, sequence);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#loadAll(long, boolean)}
	 */
	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException {
		return pdCustomerContracts.loadAll(customerID, onlyShowActive);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#loadAllAvailableContracts(SelectionCriteria, int, String, long, long)}
	 */
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
		return pdCustomerContracts.loadAllAvailableContracts(sc, select, containsValue, custID, linkedToCustID);
	}
	
	/**
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#storeContractCustomer(long, ArrayList)}
	 */
	@AbsTransactional(doCommit=true)
	public void storeAllContractCustomer(long customerID, ArrayList contracts) throws ServerArchipelException {
		pdCustomerContracts.storeContractCustomer(customerID, contracts);
	}
	
	/** 
	 * 	Delegate to {@link obvatia.dal.contract.IPDContractCustomer#putEndDateOnCustPriceLists(ContractCustomer, boolean)}
	 */
	@AbsTransactional(doCommit=true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean putEndDate) throws ServerArchipelException {
		pdCustomerContracts.putEndDateOnCustPriceLists(contractCust, putEndDate);
	}

	/**
	 * Delegate to {@link ContractTablePDHelper#dynamicGetCollectionForSearchField(SelectionCriteria)}
	 * @see obvatia.bl.contract.IContractMgr#getAllContractsForSearchFieldTable(obvatia.util.SelectionCriteria)
	 */
	public ArrayList getAllContractsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		ContractTablePDHelper pdContractTableHelper = Main.<ContractTablePDHelper> getBean(ContractTablePDHelper.class);
		return pdContractTableHelper.dynamicGetCollectionForSearchField(sc);
	
	}	

	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContract#load(Contract)}.
	 */
	public PersistentObject getContract(long id) throws ServerArchipelException {
		Contract contract = new Contract();
		contract.setID(id);
		pdContract.load(contract);
		
		return contract;
	}
	
	/** 
	 * Delegate to {@link IPDGeneralPriceList#getCollectionForCombo_MAManagement(SelectionCriteria)}
	 */
	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllContractPriceLists(long).
	 */
	public ArrayList getAllContractPriceLists(long generalPriceListID)
			throws ServerArchipelException {
		return pdContractPriceList.getAllContractPriceLists(generalPriceListID);
	}
	
	/**
	 * Delegate to {@link obvatia.dal.contract.IPDContractPriceList#isProductDefinedInCustomerContract(long, long)}
	 */
	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
		return pdContractPriceList.isProductDefinedInCustomerContract(productID, customerID);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.customer.IPDPriceListPerCustomer#isProductDefinedInPriceListPerCustomer(long, long, long, long)}.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	//------------------------------
	//CONTRACTS
	//------------------------------
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		return contractService.getContractPriceLists(sc, contractID);
	}

	public PersistentObject getContractAndBothPricelists(long contractCustID, long contractID) throws ServerArchipelException {
		Contract contract = new Contract();
		ContractCustomer contractC = null;
		
		// With a contract-customer ID, the contract ID comes from that link and the parameter is
		// overwritten; if the link cannot be loaded, the error is handled and null is returned.
		if (contractCustID > 0) {
			contractC = new ContractCustomer();
			contractC.setID(contractCustID);
			
			try {//try to load it
				pdCustomerContracts.loadInfo(contractC);
				contractID = contractC.getContractID();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} 
		}
		
		contract.setID(contractID);
		// Info, details, address, employee data, amendments, purchase orders and active contract
		// customers are loaded in turn onto one Contract.
		pdContract.loadInfo(contract);
		pdContract.loadDetails(contract);
		if (contract.getAddress() != null)
			pdAddress.load(contract.getAddress());
		pdContract.loadEmployeeData(contract);
		SelectionCriteria sc = new SelectionCriteria();		
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractAmendments(pdContractAmendment.getCollection(sc));

		sc = new SelectionCriteria();
		sc.addCondition("code", 1, contract.getCode(), 9);
		
		// The contract-customer link, when given, is cached on the contract.
		if (contractC != null)
			contract.setCustomerContractCache(contractC);
		
		sc = new SelectionCriteria();
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));
		contract.setContractCustomer(pdContractCustomer.getAlInfoForActiveContractCustomersByContractID(contract.getID()));
		
		return contract;
	}
	
	public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
				
		return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
	}
	
	/** 
	 * Delegate to {@link obvatia.bl.contract.IContractService#updateContractAndBothPricelists}.
	 */
	@AbsTransactional(doCommit=true)
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		contractService.updateContractAndBothPricelists(contract);
	}
	
	/** 
	 * Delegate to {@link obvatia.bl.contract.IContractService#addContractAndBothPricelists}.
	 */
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public void addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		// Runs with SUPPORTS, and the work happens in the REQUIRES_NEW method below, reached
		// through the proxy. That inner transaction is complete before a non-empty message is
		// turned into a PriceListCodeChangedException here.
		String message = runThroughProxy(this).addContractAndBothPricelistsProcess(contract);
        if (!"".equals(message)) 
        	throw new PriceListCodeChangedException(message);
	}

	@AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
	public String addContractAndBothPricelistsProcess(Contract contract) throws ServerArchipelException {
		// An empty string means nothing needs reporting; any other text is passed up as the
		// price-list-code message.
		return contractService.addContractAndBothPricelists(contract);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#load(PersistentObject)}
	 */
	public PersistentObject getContractAmendment(long id) throws ServerArchipelException {
		ContractAmendment obj = new ContractAmendment(id);
		pdContractAmendment.load(obj);
		return obj;
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#store(PersistentObject)}
	 */
	@AbsTransactional(doCommit=true)
	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		pdContractAmendment.store(obj);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#create(PersistentObject)}. 
	 * 
	 * @see obvatia.bl.contract.IContractMgr#addContractAmendment(ContractAmendment)
	 */
	@AbsTransactional(doCommit=true)
	public long addContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		return pdContractAmendment.create(obj);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#remove(long)}
	 */
	@AbsTransactional(doCommit=true)
	public void deleteContractAmendment(long id) throws ServerArchipelException {
		pdContractAmendment.remove(id);
	}	
	
	/** 
	 * Delegates to {@link obvatia.dal.customer.IPDGeneralPriceList#getAllGeneralPriceListsForContractPriceListCombo(int, long, long)}
	 */
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long contractCurrencyID) throws ServerArchipelException {
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID, contractCurrencyID);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getMaxNumericCodeForType(int).
	 */	
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
		return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
	}
	
	
	/* 
	 * delegates to {@link IPDGeneralPriceList#inactivateContractPriceList(long, long, long, java.sql.Date, boolean)} 
	 * */
	@AbsTransactional(doCommit=true)
	public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {
		// Only the IDs and the end date of the contract price list are passed on, together with
		// the end-date flag for customer price lists.
		pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), 
				cpl.getEndDate(), putEndDateOnCustomerPriceList);
	}


    @AbsTransactional(doCommit = true)
    public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException {
        // A general price list with any non-zero usage is reset to 0 before it is linked; the
        // contract price list is then created and its ID returned.
        GeneralPriceList gpl = new GeneralPriceList(gplID);
        pdGeneralPriceList.loadInfo(gpl);
        if (gpl.getUsage() != 0) {
            gpl.setUsage(0);
            pdGeneralPriceList.store(gpl);
        }
        return pdContractPriceList.create(cpl);
    }

    @AbsTransactional(doCommit = true)
    public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
        // obj must be a GeneralPriceList; the contract price list it carries, if any, is stored as
        // well.
        GeneralPriceList gpl = (GeneralPriceList) obj;
        ContractPriceList cpl = gpl.getContractPriceList();
        pdGeneralPriceList.store(gpl);
        if (cpl != null){
            cpl.setGeneralPriceList(gpl);

            // The stored version is read before the update so that a changed start date can be
            // detected; only then are the customer price lists moved to the new start date.
            ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
            pdContractPriceList.loadContractPriceList(oldCpl, false);

            pdContractPriceList.store(cpl);
            if (ABSDateUtils.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
                pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public DTOGeneralAndContractPriceListID addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
        boolean hasMasterAccountManagementModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        // Master account management allows up to 10 save attempts, otherwise 1; the value is
        // compared against the attempt counter inside processGeneralPriceList.
        int saveMaxNR = hasMasterAccountManagementModule ? 10 : 1;
        GeneralPriceList gpl = (GeneralPriceList) obj;
        // result carries the created ID and, in its name, a "true" or "false" success string that
        // ends the loop.
        DTONumber result = new DTONumber(0, (long) -1, String.valueOf(false));
        int currentSaveNr = 0;
        // retry with a new code after a unique constraint violation
        while (!Boolean.parseBoolean(result.getName()))
            try{
                // Each attempt runs through the proxy in its own transaction. On a code clash the
                // attempt takes the next numeric code and throws
                // TransactionShouldNotBeCommittedException to skip its commit; that exception is
                // swallowed here so the loop tries again.
                currentSaveNr = runThroughProxy(this).processGeneralPriceList(saveMaxNR, gpl, result, currentSaveNr);
            }
            catch(TransactionShouldNotBeCommittedException e){}
            catch(ServerArchipelException ex){ExceptionHandlerServer.handle(ex);}

        if (!Boolean.parseBoolean(result.getName()))
            return new DTOGeneralAndContractPriceListID(result.getID(), -1);
        gpl.setID((long) result.getID());
        ContractPriceList cpl = gpl.getContractPriceList();
        // The contract price list is created only after the general list exists, because it refers
        // to the general list's new ID.
        if (cpl != null){ // a new contract price list has been added
            cpl.setGeneralPriceList(gpl);
            pdContractPriceList.create(cpl);
            // Customer price lists of this general price list are moved to the contract start
            // date, as in the update path.
            pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
        }
        return new DTOGeneralAndContractPriceListID(gpl.getID(), cpl != null ? cpl.getID() : -1);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public int processGeneralPriceList(int saveMaxNR, GeneralPriceList gpl, DTONumber result, int currentSaveNr) throws ServerArchipelException {
        // Creates the list and its special size prices; success is signalled by setting result's
        // name to "true".
        try{
            result.setID(pdGeneralPriceList.create(gpl));
            gpl.setID(result.getID());
            createSpecialSizePrices(gpl);
            result.setName(String.valueOf(true));
        }
        catch (UniqueConstrainedException ex)
        {
            // The counter is raised before the comparison. Below the cap, the code is replaced by
            // getMaxNumericCodeForType and the transaction is marked not to commit.
            if (++currentSaveNr != saveMaxNR){
                gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
                throw new TransactionShouldNotBeCommittedException();
            }
            ExceptionHandlerServer.handle(ex);
        }
        catch (Exception e){
            // Other failures are handled here and leave result unsuccessful.
            ExceptionHandlerServer.handle(e);
        }
        return currentSaveNr;
    }

    public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
        return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
    }

    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, processingBusinessUnitID);
    }

    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
    }

    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException {
        // True when any stop exists for the customer on that driving date.
        Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(drivingDate), checkRouteStop);
        if (stopOnDate != null)
            return true;
        return false;
    }

    public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
    }

    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments, boolean garments, boolean sales, boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";
        FileWriter logProcessing = null;
        ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
        ProxyCallbackProgressListener proxyPL = null;
        // pl may be null, in which case no progress is reported and each listener call below is
        // guarded.
        if (pl != null)
            proxyPL = new ProxyCallbackProgressListener(pl);
        try{
            if (proxyPL != null)
                proxyPL.startProcess();
            //create log file
            logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime") + ": " + new Timestamp(System.currentTimeMillis()));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser") + ": " + getSession().getSysUserProfile().getName());

            ProductListPerCustomerAdditional productListPerCustomerAdditional = Main.getBean(ProductListPerCustomerAdditional.class);
            // The copy itself is done by ProductListPerCustomerAdditional, which writes to the
            // same listener and log; canCommit is passed through.
            productListPerCustomerAdditional.copyProductListPerCustomer(proxyPL, logProcessing,
                fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode,
                nonGarments, garments, sales, emblems, residential, minCustomerNo, maxCustomerNo, onlyChain,
                chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        }
        catch(Exception e)
        {
            if (proxyPL != null){
                String errStr = "Error: ";
                if (e instanceof ServerArchipelException){
                    try {
                        // For ServerArchipelException only the first line of the original message
                        // is shown, read through a BufferedReader.
                        errStr = new BufferedReader(new StringReader(((ServerArchipelException) e).getOriginalMessage())).readLine();
                    } catch (IOException e1) {
                    }
                }
                else
                    errStr = e.getMessage();
                proxyPL.setErrorMessage("Error: " + errStr);
            }
            ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
        }
        finally
        {
            try {
                // The log is closed before the listener ends; a failure while closing is only
                // logged.
                if (logProcessing != null)
                    logProcessing.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
    }

    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try
        {
            // Collects price rows for the customer number range, date and business unit, turns
            // them into report parameters and returns what createReportParams gives back.
            Date forDate = ABSDateUtils.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();
            List<ReportParam> reportParamsForCustomerPrices = pdProductListPerCustomer.getPricesPerCustomerForReport(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForCustomerPrices);
        }
        finally
        {
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
    }

    public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException {
        return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(pohIDs);
    }

    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
    }

    public boolean getAllActivePriceLists(Customer customer, int priceType, long date) throws ServerArchipelException {
        List<PriceListPerCustomer> ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(
                customer, priceType, ABSDateUtils.fromLongToDate(date), PriceListPerCustomer.class);
        // True when at least one price list of that type is active for the customer on the date.
        return ((ar != null) && !ar.isEmpty());
    }

    public CustomerRentPrice findCustomerChangesPerWeekFrequency(final ProductListPerCustomer plpc, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class)
                .findCustomerChangesPerWeekFrequency(plpc, ABSDateUtils.fromLongToDate(date));
    }

    public GenericRentPrice findPricePerPLPCAndFrequency(final ProductListPerCustomer plpc, long date, final int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        GenericRentPrice gPrice = null;
        boolean useSysSettingSetPricePerChange = false;
        try {
            useSysSettingSetPricePerChange = systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
        } catch (Exception e) {
            useSysSettingSetPricePerChange = false;
        }
        // A null findBestFitPriceForGivenNoOfChanges defaults to the opposite of
        // SETPRICEPERCHANGE, so setting on means no best fit; an explicit value overrides it. A
        // failed setting read counts as off.
        boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges;

        // The rent type comes from the PLPC, while getDefaultWearerInventoryPrice fixes type 2.
        gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(
                plpc.getRentType(false), changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                ABSDateUtils.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange, false);

        return gPrice;
    }

    public DTOFixedInfoForContractScreen getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
        DTOFixedInfoForContractScreen fixedInfo = new DTOFixedInfoForContractScreen();
        SelectionCriteria sc = new SelectionCriteria();

        // Each combo list is read separately: a failure is logged and that list set to null, so
        // the screen still receives the others.
        try {fixedInfo.setContractUserGroups(pdUserGroup.getUserGroupsForContract());}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractUserGroups(null);
        }

        try {fixedInfo.setContractTypes(pdContractType.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractTypes(null);
        }

        try {fixedInfo.setCountries(contractService.genericGetAll(null, Country.class));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCountries(null);
        }

        try {
            // The same SelectionCriteria is reused: gain reasons filter on gainreason = Y, and the
            // conditions are reset before the lost reasons are read.
            sc.addCondition("gainreason", 1, "Y", 9);
            fixedInfo.setGainReasons(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setGainReasons(null);
        }

        try {fixedInfo.setCompetitors(pdCompetitor.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCompetitors(null);
        }

        try {
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
            fixedInfo.setLostReasons(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setLostReasons(null);
        }

        try {fixedInfo.setPriceIndexes(customerService.genericGetAll(null, PriceIndex.class));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setPriceIndexes(null);
        }

        return fixedInfo;
    }

    public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
        // Returns 12 entries in fixed positions, as the index markers show. A failed read adds
        // null at its position so later indices stay stable.
        ArrayList info = new ArrayList(12);
        SelectionCriteria sc = new SelectionCriteria();
        /*0*/try {info.add(pdResidualValueScheme.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        /*1*/try {
            sc.addCondition("active", 1, "Y", 9);
            info.add(pdSeasonType.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        // Conditions are reset between reads; without a reset, the previous filter would be added
        // to the next query.
        sc.resetConditions();
        /*2*/try {
            sc.addCondition("type", 1, 0, 9);
            info.add(pdWashingProcess.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*3*/try {
            sc.addCondition("active", 1, "Y", 9);
            info.add(pdFinishingCode.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*4*/try {
            // active_YN is given as a boolean, unlike the 'Y' strings used for the other active
            // filters.
            sc.addCondition("active_YN", 1, true, 9);
            info.add(pdTreatmentCheckScheme.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*5*/try {
            sc.addCondition("gainreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        /*6*/try {info.add(pdCompetitor.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*7*/try {
            sc.addCondition("lostreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*8*/try {
            // Index 8 holds layouts of label type 5; indices 10 and 11 hold non-sterile layouts of
            // types 1 and 2.
            sc.addCondition("labelType", 1, 5, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        sc.resetConditions();
        /*9*/try {
            // Quality grades are read with freshly reset criteria, so no filter applies.
            info.add(pdQualityGrade.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        sc.resetConditions();
        /*10*/try {
            sc.addCondition("labelType", 1, 1, 9);
            sc.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*11*/try {
            sc.addCondition("labelType", 1, 2, 9);
            sc.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        return info;
    }

    public long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionpointID);
    }

    public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // True when at least one work order is still open for the employment and product, size and
        // finishing method.
        ArrayList list = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
        return !list.isEmpty();
    }


    /**
     * Called when 1 or more TemporaryDeliveryStop needs to be added. There are 3 possible scenarios: 1. no
     * overlapping temporary delivery stops exist yet 2. there exist one (or more) overlapping TemporaryDeliveryStop,
     * and these are to be replaced 3. there exist one (or more) overlapping TemporaryDeliveryStop, these are NOT
     * replaced, but their start and end dates are changed to the given period
     *
     * @param obj something extending PersistentObject. TemporaryDeliveryStop in this case
     * @param overlappingTempDelStop_ids In case ArrayList is NOT null, we have either case 2 or 3 (index 0 holds a
     * Boolean telling whether the overlapping stops must be replaced, the other entries their ids). In case
     * ArrayList is null, we have case 1
     */
    @AbsTransactional(doCommit = true)
    public void addTempDelStops(PersistentObject obj, long customerID, long productID, long sizeID, long fmID,
            long tempDelStopStartDate, long tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {

        TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;

        boolean mustReplaceOverlappingStops = true;

        // index 0 of overlappingTempDelStop_ids tells whether the overlapping temp stops must be replaced
        if (overlappingTempDelStop_ids != null) {
            // The Boolean at index 0 is removed, leaving only IDs; the caller's list is changed in
            // place.
            mustReplaceOverlappingStops = (Boolean) overlappingTempDelStop_ids.get(0);
            overlappingTempDelStop_ids.remove(0);
            if (mustReplaceOverlappingStops) {
                // When replacing, the overlapping stops are deleted before the lines are selected.
                pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
            }
        }

        ArrayList standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(
                customerID, productID, sizeID, fmID,
                ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate), mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids); // (*)

        // (*) if mustReplaceOverlappingStops is FALSE, we pass the real overlappingTempDelStop_ids Arraylist in getStandardDeliveriesLinesWithoutOverlappingTempDelStop(), else we pass null.. see also the method itself

        Iterator it = standardDeliveryLines.iterator();

        // One stop is inserted per selected line by reusing the same object: before each create,
        // its line is changed, its ID reset to -1 and its flag set to 'I'.
        StandardDeliveryLine sdl;
        while (it.hasNext()) {
            sdl = (StandardDeliveryLine) it.next();
            tempDelStop.setStandardDeliveryLine(sdl);
            tempDelStop.setID(-1L);
            tempDelStop.setDbFlag('I');
            pdTemporaryDeliveryStop.create(tempDelStop);
        }

        // the kept overlapping temp stops get the new start and end dates
        if (!mustReplaceOverlappingStops && overlappingTempDelStop_ids != null && !overlappingTempDelStop_ids.isEmpty()) {
            pdTemporaryDeliveryStop.updateOverlappingTempDelStops(overlappingTempDelStop_ids,
                    ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
        }

    }

    /**
     * This method retrieves existing Temporary Delivery Stops that have overlapping regions with the start and end dates given
     */
    public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate) throws ServerArchipelException {
        return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
    }

    public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
    }

    public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
        return pdWorkOrder.existsWorkOrderLine(wi);
    }

    /**
     * Retrieves the work order IDs for the delivery note report, for the given stockroom and selected work orders.
     */
    public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders)
            throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
    }

    /**
     * Retrieves the price lists that match the selection criteria and are not allowed to be changed.
     */
    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc);
    }

    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly)
            throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc, isForCurrentCustomerOnly);
    }

    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
    }

    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive)
            throws ServerArchipelException {
        return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType, gpl_id, ABSDateUtils.fromLongToDate(dateActive));
    }

    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID, long invoiceBuID, long internalProcessingBuID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customerID, processBuID, invoiceBuID, internalProcessingBuID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
    }

    public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        return pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
    }

    public IPOPrice getActualPriceForPLPC(long plpc_ID, long date) throws ServerArchipelException {
        return pdCustomerReportPrice.getActualPrice(plpc_ID, ABSDateUtils.fromLongToDate(date));
    }

    public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
        return pdCustomerContracts.hasDifferentMasterAccount(contractID, newOwnerMasterAccountID);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> sendEmail(ArrayList<Long> conatctIDs) throws ServerArchipelException {
        Contact contact;
        ArrayList<String> withoutEmail = new ArrayList<>();
        // Sends one email per contact to its follow-up user and returns the names of follow-up
        // users without an address, each listed once.
        for (Long contactID : conatctIDs) {
            contact = genericLoad(contactID.longValue(), Contact.class);
            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
            // A contact without a follow-up user passes -1 to the email settings validation.
            DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(this.getSession(), contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : -1L);

            // email settings of the current plant for this document type
            SelectionCriteria sc = new SelectionCriteria();
            // Email settings are read for the current plant and document type 8. Exactly one row
            // is required; otherwise the whole call fails with a message naming the plant code.
            sc.addCondition("PLANT_ID", 1, Long.valueOf(this.getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
            sc.addCondition("documentType", 1, Long.valueOf(8L), 9);

            ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);

            if (alEmailSettings != null && alEmailSettings.size() == 1) {

                EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

                // SMTP server, port, credentials and STARTTLS come from the validated email DTO.
                MailSender mailSender = dtoEmail.getMailSender();
                mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
                mailSender.setMailPort(dtoEmail.getMailPort());
                mailSender.setUserName(dtoEmail.getMailUserName());
                mailSender.setPassword(dtoEmail.getMailUserPass());
                mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());

                String body;
                String status = "";
                // Statuses 1 to 4 get a localized text; any other status leaves it empty.
                switch (contact.getStatus()) {
                    case 1:
                        status = this.getResourceBundle().getString("msgContactStatus1");
                        break;
                    case 2:
                        status = this.getResourceBundle().getString("msgContactStatus2");
                        break;
                    case 3:
                        status = this.getResourceBundle().getString("msgContactStatus3");
                        break;
                    case 4:
                        status = this.getResourceBundle().getString("msgContactStatus4");
                        break;
                }

                // The body has one line per field, separated by CRLF. Category and cause are blank
                // when missing in the session language, and follow-up notes when null.
                body = this.getResourceBundle().getString("msgCustomer") + "  -  " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName()
                        + "\r\n" + this.getResourceBundle().getString("msgContact") + contact.getCallNumber() + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "")
                        + "\r\n" + this.getResourceBundle().getString("msgCause") + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "")
                        + "\r\n" + this.getResourceBundle().getString("msgStatus") + status
                        + "\r\n" + this.getResourceBundle().getString("msgReportedby") + contact.getContactPersonName()
                        + "\r\n" + this.getResourceBundle().getString("msgPriority") + contact.getPriority()
                        + "\r\n" + this.getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName()
                        + "\r\n" + this.getResourceBundle().getString("msgContactNotes") + contact.getContactNotes()
                        + "\r\n" + this.getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null ? contact.getFollowUpNotes() : "");

                try {
                    // Without an address, the follow-up user is recorded once and no mail is sent.
                    if ((dtoEmail.getMailTo() == null && !withoutEmail.contains(contact.getFollowUpByUserName()))) {
                        withoutEmail.add(contact.getFollowUpByUserName());
                    } else if (dtoEmail.getMailTo() != null) {
                        // A positive delay in the setting pauses the thread before sending, in
                        // milliseconds as Thread.sleep takes it.
                        if (emailSetting.getDelay() > 0) {
                            Thread.sleep(emailSetting.getDelay());
                        }
                        mailSender.sendEmail(absEmailUtil.getEmailAddresses(dtoEmail.getMailTo()), null, null, emailSetting.getFromAccount(), this.getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + " " + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""), body, (String[]) null);
                    }
                } catch (SendEmailException see) {
                    // A send failure is handled, and the loop moves on to the next contact.
                    ExceptionHandlerServer.handle(see);
                } catch (InterruptedException e) {
                    // An interrupt restores the thread's interrupt flag and skips that mail.
                    Thread.currentThread().interrupt();
                }
            } else {
                throw new ServerArchipelException(
                        this.getResourceBundle().getString("msgEmail1") + " " + this.getResourceBundle().getString("msgGenStatementsPlant") + " " + this.getSession().getCurrentBusinessUnit().getPlant().getCode()
                        + " " + this.getResourceBundle().getString("msgTypeLog") + " " + this.getResourceBundle().getString("msgEmail2") + " " + this.getResourceBundle().getString("msgAddSettings"));
            }
        }
        return withoutEmail;
    }

    /**
     * Gets the CUSTOMER's delivery scheme with the highest PLPC frequency for the given product, size and finishing method
     */
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID, prodID, sizeID, fmID);
    }

    @AbsTransactional(doCommit = true)
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID, deliverySchemeID);
    }

    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }

    /**
     * Getting PLPC delivery history
     */
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }

    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }

    public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
    }

    //UPDATE the Customer Contract with the new EndDate
    @AbsTransactional(doCommit = true)
    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        pdCustomerContracts.updateEndDateOnCustContract(contractCust);
    }

    @AbsTransactional(doCommit = true)
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
        // Marks the contract price list as not agreed, resets the general list's usage to 0, then
        // detaches the customer price lists of that type.
        pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
        pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, Integer.valueOf(0));
        pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
    }

    public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
    }

    @AbsTransactional(doCommit = true)
    public void deletePriceListFromContractAndGeneralPriceList(long cplID, long gplID) throws ServerArchipelException {
        // delete the CPL
        pdContractPriceList.remove(cplID);
        // The general list is removed after its contract link.
        pdGeneralPriceList.remove(gplID);
    }

    public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {

        boolean arePricesDefinedForPriceList = false;

        arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);

        return arePricesDefinedForPriceList;
    }

    public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException {
        return pdWearer.getDeliveryPointOfEmployment(wearerID, seqNr);
    }

    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID)
            throws ServerArchipelException {
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        return dsp.calculateVisitScheme(customerID, departmentID, year, stdDeliveryLine, languageID);
    }

    public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(customerID, productID));
    }

    public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(sc, distribPointID);
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(plpdID);
    }

    public ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        ArrayList results = new ArrayList();
        ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
        boolean hasMASTERACCOUNTMANAGEMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        boolean hasPriceRatification = systemSettingsAndModulesMgr.hasModule(ABSModules.PRICERATIFICATION);
        boolean isChargeSpecialSizeDefinedForSales = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)
                && PriceTypeBySSChargeSpecialSize.isForSalesPrice(systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS"));
        data = pdCustomerSalesPrice.getCollection(sc);
        // When sc begins at row 0, the raw price objects are returned; otherwise each is mapped to
        // a table row, so the element type depends on the begin row.
        if (sc.getBeginRow() == 0) {
            return data;
        }

        for (Iterator it = data.iterator(); it.hasNext();) {
            GenericPrice gp = (GenericPrice) it.next();
            // A row helper is built for each price with the same module flags.
            CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(appServerCache, res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification, isChargeSpecialSizeDefinedForSales);
            results.add(rowHelper.mapObjectToRow(gp));
        }

        return results;
    }

    public GenericPrice findInsurancePrice(long customerID, long productID,
                                           long sizeDefinitionID,
                                           long finishingMethodID,
                                           long date,
                                           boolean hasImageCare) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findInsurancePrice(customerID, productID,
                sizeDefinitionID, finishingMethodID,
                ABSDateUtils.fromLongToDate(date), hasImageCare);
    }

    public GenericPrice findBudgetPrice(long customerID, long productID,
                                        long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, ABSDateUtils.fromLongToDate(date));
    }

    public ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.getCollection(sc);
    }

    public long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {
        // Searches from today with no delivery point (-1).
        Date date = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(new Date(System.currentTimeMillis()), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, perPLPC, productID, sizeDefinitionID, fmID, isOutscanBulk);
        return ABSDateUtils.fromDateToLong(date);
    }


	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
		return contractService.calculateActualReplacementPrice(plpc, uif);
	}

	public ArrayList getAllContractPurchaseOrders(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException{
	return pdContractPurchaseOrder.getCollection(sc, showOnlyActive);
	}

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException{
	ContractPurchaseOrder obj = new ContractPurchaseOrder(id);
		pdContractPurchaseOrder.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit=true)
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException{
		return contractPurchaseOrderService.addContractPurchaseOrder(cpo);
	}

	@AbsTransactional(doCommit=true)
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException{
		contractPurchaseOrderService.updateContractPurchaseOrder(cpo);
	}

	@AbsTransactional(doCommit=true)
	public void deleteContractPurchaseOrder(long id) throws ServerArchipelException{
		pdContractPurchaseOrder.remove(id);
	}

	@AbsTransactional(doCommit=true)
    public void updateContractPOInvLineTypeCollection(List parentIDs, List contractPOInvLineType) throws ServerArchipelException {
        // Link rows between a contract purchase order and invoice line types are written with raw
        // insert and delete statements; only the first parent ID is used.
        String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
        String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
        pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0), contractPOInvLineType);
    }

	public ArrayList loadContractPOInvLineTypeCollection(ArrayList parentIDs) throws ServerArchipelException {
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		// Loads the link rows for the first parent ID and maps them to InvoiceLineType by class
		// name.
		return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement,(Long) parentIDs.get(0), "obvatia.bl.billing.InvoiceLineType");
	}

	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
		return pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(contractPurchaseOrderID);
	}

	public PersistentObject getContractPurchaseOrderLine(long id) throws ServerArchipelException{
	ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine(id);
		pdContractPurchaseOrderLine.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit=true)
	public long addContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException{
		return pdContractPurchaseOrderLine.create(obj);
	}

	@AbsTransactional(doCommit=true)
	public void updateContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException{
		pdContractPurchaseOrderLine.store(obj);
	}

	@AbsTransactional(doCommit=true)
	public void deleteContractPurchaseOrderLine(long id) throws ServerArchipelException{
		pdContractPurchaseOrderLine.remove(id);
	}

	@AbsTransactional(doCommit=true)
	public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException {
        pdProductListPerDistributionPoint.updateColumn("PRODUCTLISTPERDISTRIBPOINT","PLANNEDDELQTYCURRENTYEAR", plpdID, qty);
    }

	 /* method for get the info if the general price is for volume 1 or 2*/
    public boolean isPriceForVolume1(long prodID, long sizeID, long gplID, long gspID, int mode) throws ServerArchipelException {
        return pdGeneralSalesPrice.isPriceForVolume1(prodID, sizeID, gplID, gspID, mode);
    }

   public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id,long size_id) throws ServerArchipelException{
   	return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(cust_id, prod_id, size_id);
   }

   public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
        return pdStandardDelivery.noOfCPSameCombinedTransportationNr(custID, combinedTransportationNr, standarddeliveryID);
    }

   public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
	   Transaction.startCaching(CacheManager.OBJECTS);
       return pdReferenceWeighing.getCollection(sc);
   }

   public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
       ReferenceWeighing obj = new ReferenceWeighing(id);
       pdReferenceWeighing.load(obj);
       return obj;
   }

   @AbsTransactional(doCommit = true)
   public long addReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
       return pdReferenceWeighing.create(obj);
   }

   @AbsTransactional(doCommit = true)
   public void updateReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
       pdReferenceWeighing.store(obj);
   }

   @AbsTransactional(doCommit = true)
   public void deleteReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
       pdReferenceWeighing.remove(id);
   }

   @AbsTransactional(doCommit = true)
   public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
       pdReferenceWeighingDetails.remove(id);
   }

   public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
       ReferenceWeighingDetails obj = new ReferenceWeighingDetails(id);
       pdReferenceWeighingDetails.load(obj);
       return obj;
   }

   @AbsTransactional(doCommit = true)
   public long addReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
       return pdReferenceWeighingDetails.create(obj);
   }

   @AbsTransactional(doCommit = true)
   public void updateReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
       pdReferenceWeighingDetails.store(obj);
   }

   public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate, long referenceWeighingID) throws ServerArchipelException {
        Date weighingDate = ABSDateUtils.fromLongToDate(lWeighingDate);
        return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(customerID, weighingCategoryID, weighingDate, referenceWeighingID);
    }

   public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
	   return pdReferenceWeighingDetails.getPieceWeight(productID, sizeID);
   }

   public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
        return pdProductSize.getProductAllSizes(productID);
    }

   public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        ProductSize ps = pdProductSize.getProductSize(productID, sizeDefinitionID);
        // The size found for the product and definition is then fully loaded.
        pdProductSize.load(ps);
        return ps;
    }

   public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {
        return pdGeneralPriceList.getGeneralPricesForRatificationDialog(priceType, generalPriceListID, currencyID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralPriceList.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralPriceList.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {
        return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(priceType, generalPriceListID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralDiscountList.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralDiscountList.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
        return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(customerID, priceType, currencyID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdPriceListPerCustomer.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdPriceListPerCustomer.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
        return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(customerID, priceType);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
        pdDiscountListPerCustomer.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        pdDiscountListPerCustomer.deleteForRatification(prices);
   }

   public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
   	return pdContract.getPOUpdateInfo(contractId);
   }

   public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);
        // Each compliancy row gets its contract attribute and contract loaded one by one.
        ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(sc);
        for (ContractCompliancy cc: list) {
            pdContractAttribute.loadInfo(cc.getContractAttribute());
            pdContract.loadInfo(cc.getContract());
        }
        return list;
   }

   @AbsTransactional(doCommit=true)
   public List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException {
   	return Main.getBean(ProcessSaveContractCompliancyRule.class).applyCompliancyTemplateToContract(contractID, compliancyTemplateID);
   }

	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
   	return pdContract.isSystemUserInMaintenanceGroup(contractID, systemUserID);
	}

	 public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
   	return pdPriceListPerCustomer.existsCustAndPriceType(customerID, priceType);
	}

	 @AbsTransactional(doCommit=true)
	 public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
	   	// The contract is fully loaded before its general contract prices are saved.
	   	pdContract.load(contract);
	    return contractService.saveAllGeneralContractPrices(priceType, contract, prices);
	 }

	 public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
	 	Date date = ABSDateUtils.fromLongToDate(ldate);
	 	return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
	 }

	  public GenericPrice getContractGeneralSpecialChargelPrice(String code, ContractSpecialCharge contractSpecialCharge)
	            throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getContractGeneralSpecialChargelPrice(code, contractSpecialCharge);
	  }

	  public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	// Searches from the date up to the ABS maximum date; the two flags are true here and
	   	// false, true in findGeneralDiscount.
	   	return Main.getBean(PricesPDHelper.class).findAllGeneralPrices(priceType, priceList, parentPO, date, ABSDateUtils.getABSMaxDate(), true, true);
	  }

	  @AbsTransactional(doCommit=true)
	  public ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, List discounts) throws ServerArchipelException {
        return pdContractDiscountList.createOrUpdateGeneralDiscountListForContract(priceType, contract, discounts);
      }

	  public GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	return Main.getBean(PricesPDHelper.class).findGeneralDiscount(priceType, priceList, po, date);
	  }

	  public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	return Main.getBean(PricesPDHelper.class).findAllGeneralPrices(priceType, priceList, parentPO, date, ABSDateUtils.getABSMaxDate(), false, true);
	  }

	  public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException {
        ArrayList discountLists = null;
        // A failure is only logged, and null is returned.
        try {
            discountLists = pdGeneralDiscountList.loadBothDiscountlists(selectionCriteria, contractID);
        } catch (Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return discountLists;
    }

	  @AbsTransactional(doCommit=true)
	  public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException {
	    Main.getBean(PricesPDHelper.class).deleteGeneralPriceDiscount(priceType, genericPriceDiscount, price);
	  }

	  public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionPriceForCustomer(sc);
	  }

	  public List<GeneralBgProtectionPrice> getAllGeneralBgProtectionPrices(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException {
	  	return pdGeneralBgProtectionPrice.getInfoCollection(sc, generalPriceListID);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralRentPrices(generalRentPrice);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralSalesPrices(generalSalesPrice);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
	        contractService.createSpecialSizePrices(gpl);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralReplacementPrices(generalReplacementPrice);
	  }

	  public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getGeneralSizeSpecialPricesForToolTip(priceType, parentPrice);
	  }

	  @AbsTransactional(doCommit=true)
	  public void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException {
      	pdContractCompliancy.updateCompliancyRuleForAllContractProducts(contractID, compliancyRule, groupAttributeTableName);
      }

	  @AbsTransactional(doCommit=true)
      public void saveAllCompliancyContractAttributes(ArrayList<CompliancyGroupAttributes> lines, long contractID) throws ServerArchipelException {
          // Nothing is stored for a null or empty list.
          if (lines == null || lines.isEmpty()) {
              return;
          }
          pdCompliancyGroupAttributes.storeAll(contractID, lines);
      }

      public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException {
          return pdCompliancyGroupAttributes.loadAllForAttributeGroup(parentID, groupNumber);
      }

      @AbsTransactional(doCommit=true)
      public void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException {
          pdContractProductBilling.updateCompliancyRulePricingForAllContractProducts(contractID, compliancyRule);
      }


    public ArrayList<GenericPrice> findContractChangesPerWeekPrices(long contractID, long contractEndDate, ProductListPerCustomer po, boolean checkFreq, boolean matchExactCustomerFrequency, String contractCode) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Price lists are filtered by contract code and copied into a new list before pricing from
        // the contract end date.
        sc.addCondition("code", 16, contractCode, 9);
        ArrayList contractPriceLists = new ArrayList(pdGeneralPriceList.loadBothPricelists(sc, contractID));
        return Main.getBean(PricesPDHelper.class).findContractChangesPerWeekPrices(contractPriceLists, po, ABSDateUtils.fromLongToDate(contractEndDate));
    }
    
    @AbsTransactional(doCommit=true)
    public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, List<GeneralBgProtectionPrice> prices)
            throws ServerArchipelException {
        // The contract's current price lists are fetched first and handed to the data layer with
        // the new prices.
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
    
    @AbsTransactional(doCommit=true)
    public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        // The check-in delivery variant runs the normal update first and then the same-department
        // update.
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(routetransaction);
    }
    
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
     * ContractProductValidationException is listed in throwToCaller, and the method declares it
     * next to ServerArchipelException.
     */
    @AbsTransactional(doCommit=true, throwToCaller=ContractProductValidationException.class)
    public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException{
        contractService.releaseContractProduct(contractproductID);
    }
    @AbsTransactional(doCommit=true)
    public void terminateContractProduct(long contractProductID) throws ServerArchipelException{
        pdContractProduct.updateEndDate(contractProductID);
    }
    
    public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException{
        return pdContractCustomer.getAvailableContractCustomersForAddingProduct(contractID, contractProductID, restrictToCustomersWithBrands);
    }
    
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
    
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong,
            int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders,
            int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists,
            int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {

        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // A single customer is wrapped in a one-element list. The emblem template, wearer function
        // and special charge choices are fixed at 1 with no IDs, and the brand is null.
        processAddCustomerToContract.initialize(pl, contract, Arrays.asList(new ContractCustomer[]{new ContractCustomer(customer)}), null, dfStartDateLong, dfEndDateLong,
                rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists,
                rbCopyProductSelected, contractProductIDs, 1, null, 1, null, 1, null, false);
        processAddCustomerToContract.doProcess();
    }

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

    public void processAddProductsToContract(CallbackObject pl, Contract contract,  boolean cbCopyPrices, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {

        ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
        processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs);
        processAddPLPCToContract.doProcess();
    }

    public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers)throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
            // Settings and modules are read once before the loop and reused for every customer.
            processAddCustomerToContract.readSystemSettingsAndModules();
            proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());
            // The contract product's parts are fetched once for all customers, keyed by contract
            // product.
            Map<ContractProduct, List<ContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), Arrays.asList(new Long[]{contractProduct.getID()}), false, -1L);
            boolean hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
            for(ContractCustomer contractCustomer: contractCustomers) {
                try {
                    pdCustomer.loadInfo(contractCustomer.getCustomer());
                    // With the merchandise buy-out module, each customer's extra info is created
                    // in memory if missing and set from the stored usage flag before the product
                    // is added.
                    if (hasMerchandiseBuyOutCharge) {
                        if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
                            contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
                        }
                        contractCustomer.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge(pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(contractCustomer.getCustomer().getID()));
                    }
                    // Each customer runs in its own REQUIRES_NEW transaction. A failure is
                    // reported and logged, and the next customer is processed.
                    runThroughProxy(this).addProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract, contractProductParts, contractCustomer);
                } catch (Exception e) {
                    proxyPL.setErrorMessage(e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
                proxyPL.incrementBar();
            }
            
        } catch (ProcessCancelledException e) {
            // A cancellation stops the loop; the listener is ended in finally.
            if (proxyPL !=null) proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL !=null) proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true) public void addProductToOneCustomer(
            ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract,
            Map<ContractProduct, List<ContractProduct>> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
        // Copies the related lists for the customer where needed, then creates the customer
        // product list from the contract product and its parts.
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        List<ContractProduct> productParts = contractProductParts.get(contractProduct);
        processAddCustomerToContract.copyListIfNecessary(contractProduct, processAddCustomerToContract, contractCustomer, productParts, contractService);
        processAddCustomerToContract.createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer, res, proxyPL);
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true) public void updateProductToOneCustomer(
            ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract,
            List<ContractProduct> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        // Errors are reported and logged here instead of reaching the caller's loop.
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

    @Override
    public long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException {
        Date adjDate = this.pdFreeOfChargeAdjustment.getExpirationDateOfReferenceContract(ABSDateUtils.fromLongToDate(beforeDate), plpdID);

        // -999 is returned when no reference contract expiry is found.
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

    @Override
    public boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate,
            long plpdID) throws ServerArchipelException {
        return this.pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSDateUtils.fromLongToDate(adjustmentDate), plpdID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // Approval status 1 approves; rejectRouteTransactions passes 2.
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

    @AbsTransactional(doCommit = true)
    @Override
    public void extendContract(CallbackObject pl, Contract contract, long contractEndDateLong,
            int newDuration, long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
        // null is passed as the service's second argument.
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

    @AbsTransactional(doCommit = true)
    @Override
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID,
            String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPO(contractPoList, invoiceHeaderID, invoiceNumber, invoiceStatus,
                parentDialog);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public double changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder,
            List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException {
        return contractPurchaseOrderService.changeContractPOOnMultipleInvoices(oldContractPurchaseOrder, newContractPurchaseOrder, selectedInvoicesIds);
    }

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

    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
        this.pdContract.updateContractForWearerFunctions(contractID, allowNonContractWearerFunction);
    }

    @Override
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException {
        // The contract's garment rent specification narrows which merchandise garments are
        // offered.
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

    @AbsTransactional(doCommit = true)
    @Override
    public void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
            List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        // The component is created, then the quantity-control flags of the listed contract
        // customers are updated in the same transaction.
        this.pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
        this.pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
            List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        this.pdContractComponentQtyCtrl.store(contractComponentQtyCtrl);
        this.pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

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

    @AbsTransactional(doCommit = true)
    @Override
    public Map<Long, Boolean> updateEmblemTemplateGroupForCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException {
        ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main.getBean(ContractCompliancyEmblemTemplateProcessing.class);
        return contractCompliancyEmblemTemplateProcessing.updateCompliancyEntityEmblemTemplate(contractID, customerIds);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getActiveContractCustomersForContractID(contractID, false);
    }

    @Override
    public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOsAwaitingImport();
    }

    @Override
    public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOLinessAwaitingImport(uspsOrderNumber);
    }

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

    @Override
    public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException {
        return this.pdGeneralPriceList.hasDefaultPriceForSelectedCurrency(priceType, currencyID, generalPriceListID);
    }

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


	/**
	 * Get a rent price for a product on a contract, or -999 when none is found.
	 */
	public double getRentProductPricePerContract(Contract contract, Product product, long finishingMethodID) throws ServerArchipelException {
		// -999 means no price was found, and it is also the loop's stop test.
		double rentPrice = -999;
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		long contractProductID = -1;

		// A dummy product list for the contract and product is priced. Its size definition has ID
		// -1, while the wildcard size ID is used only to find the contract product.
		ProductListPerCustomer plpc = contractService.createDummyPLPC(contract, product);
		plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
		SizeDefinition sizeDefinition = new SizeDefinition(-1);
		long sizeDefinitionID = pdSizeDefinition.getSizeStarID();
		plpc.setSizeDefinition(sizeDefinition);
		contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), product.getID(), sizeDefinitionID, finishingMethodID);
		new ContractProduct(contractProductID);
		// Billing method 3 is set on the dummy before pricing.
		plpc.setBillingMethod(3);
		Date date = new Date(System.currentTimeMillis());
		// Only price lists available between the contract's start and end dates are tried, in the
		// order returned; lists of type 2 are asked for a release-product rent price.
		List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(), contract.getStartDate(), contract.getEndDate());
		for (ContractPriceList cp1 : contractList) {
			if (cp1 != null && cp1.getPriceType() == 2) {
				rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(cp1.getGeneralPriceList(), plpc, date, true, false);
			}
			if (rentPrice != -999) {//stop at the first price list that yields a rent price
				break;
			}
		}
		return rentPrice;
	}

	@Override
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getAllStandardDeliveryLinesForContractProductAndTab(contractProductID, tabNo, qmGID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(sdlList, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(sdlList, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxCircInvQty(sdlList, reasonCodeId, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCustomerFixedRentalQty(StandardDeliveryLine po) throws ServerArchipelException {
		// Writes only FIXEDRENTQUANTITY for this line; the trailing 2 is passed through to
		// updateColumn.
		pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "FIXEDRENTQUANTITY", po.getID(), Integer.valueOf(po.getFixedRentQuantity()),
				2);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		contractQMGLimitProcess.createUpdateRentalQtyAdjustmentForQMG(plpd, qty, remark);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMG(rqaID, dtoPlpc);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMGNoPLPC(rqaID, plpd);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxCircInvAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public boolean isCustomerInQMG(long customerId) throws ServerArchipelException {
		return pdContractCustomerQM.isCustomerInQMG(customerId);
	}

	@Override
	public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getBillQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public ArrayList<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId, List<InvoiceLineType> existingCpoInvoiceLineTypes, int contractPOType,
			List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException {
		return contractPurchaseOrderService.getAllCPOsAvailableForChangingOnMultipleInvoices(existingCpoId, existingCpoInvoiceLineTypes, contractPOType, invoicesToChange);
	}

	@Override
	public boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException {
		return pdInvoiceLine.checkInvoiceLinkedToPo(contractPurchaseOrderId);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateMerchandiseBuyoutChargeForCompliancy(long customerID, boolean newValue) throws ServerArchipelException {
		//if the new value for MBYC is false and the customer has any products with mbyc, then we reset those products
		try {
			// Turning the charge off first resets the no-charge flags on the customer's product
			// lists when the customer uses it, then the column is updated. A NoDataFoundException
			// creates the extra-info row with the new value instead.
			if (!newValue) {
				if (pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)) {
					pdProductListPerCustomer.resetNoChargeMerchandiseBuyout(customerID);
				}
			}
			genericUpdateColumn(CustomerExtraInfo.class, "CustomerExtraInfo", "MERCHANDISEBUYOUTCHARGE", "Customer_ID", customerID, Boolean.valueOf(newValue));
		} catch (NoDataFoundException e) {
			CustomerExtraInfo cei = new CustomerExtraInfo();
			cei.setID(customerID);
			cei.setMerchandiseBuyoutCharge(newValue);
			genericCreate(cei);
		}
	}

	@Override
	public boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException {
		return pdPriceListPerCustomer.existsCustomerSpecificInsurancePriceList(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID, long contractCustomerID) throws ServerArchipelException {
		contractService.removeContractCustomer(generalPriceList, contractID, customerID, contractCustomerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateWearerFunctionGroupForCompliancy(long customerID, long contractID) throws ServerArchipelException {
		ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(customerID, contractID);
		ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main.getBean(ContractCompliancyWearerFunctionProcessing.class);
		contractCompliancyWearerFunctionProcessing.updateCompliancyWearerFunction(contractID, customerID, contractCustomer);
	}

	@Override
	public List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException {
		return pdContractProductBrand.getContractProductsForAddingWearerFunctionToBrand(contractWearerFunctionID, brandID);
	}

	@Override
	public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
		return pdContract.isCustomerContractOwner(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException {

		pdContractProductMiscellaneous.updateContractProductsMiscForBrandless(contract, isBrandless);
	}

	@Override
	public boolean existsWeeklyRevenue() throws ServerArchipelException {
		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		return helper.existsWeeklyRevenue();
	}

	@Override
	public boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException {
		return pdContractProductMiscellaneous.existsCPMWithEANNumberOfNANNumberNotNull(contractID);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException {
		pdContractProductMiscellaneous.setEANNumberAndNANNumberToNullForCPM(contractID);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException {
		pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(contractID, contractAttributeName);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException {
		pdCustomer.updateCustomerPaymentTypeAndMethod(custID, paymentMethod, paymentType);
		if (paymentType != 2) {//for any other payment type, set generate payment to manual and drop the credit card charge schedule link
			pdCustomerBillingInfo.updateGeneratePaymentToManual(custID);
			pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException {
		// Applies only when the customer's payment type is 2 or the requested value is 0.
		// GENERATEPAYMENT is then set, and any value other than 2 drops the credit card schedule
		// link. Returns whether anything was written; payment type 1 with a requested 1 gives
		// false.
		if (pdCustomer.getCustomerPaymentType(custID) == 2 || creditCardPayment == 0) {
			pdCustomerBillingInfo.updateColumn("CUSTOMERBILLINGINFO", "CUSTOMER_ID", Long.valueOf(custID),"GENERATEPAYMENT",Integer.valueOf(creditCardPayment),2);
			if (creditCardPayment != 2) {
				pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
			}
			return true;
		}
		return false;
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingWearerFunction(contractID, contractWearerFunctionID);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractWearerFunctionToCustomers(pl, contractWearerFunction, contractCustomers);
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingEmblemTemplates(contractID, contractEmblemTemplateID);
	}

	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	@Override
	public void copyContractEmblemTemplatesToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractEmblemTemplateToCustomers(pl, contractEmbTemp, contractCustomers);
	}

	@Override
	public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException {
		return contractService.getAvailablePriorityForCustomerAndPriceType(contractCustomer, cpl);
	}

	public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
		return contractService.getProductListPerCustomerForGrid(productListPerCustomerID, loadPrices);
	}

	@Override
	public CustomerInsurancePrice getCustomerInsurancePrice(long customerID, long lInvoiceDate) throws ServerArchipelException {
		Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
		return (CustomerInsurancePrice) pdCustomerInsurancePrice.getActualPrice(customerID, invoiceDate);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException {
		pdCustomerExtraInfo.setMBYOCustomerExtraInfoDetails(customerID, mbyoValue);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		contractService.reactivateContract(pl, contract, newContractEndDate);
	}

	@Override
	public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
		return contractService.calculateVisitScheme(years, customer);
	}

	@Override
	public boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowingNonContractSpecialCharges(customerID);
	}

	/**
	 * Check if the customer's contract allows editing the given special charge.
	 */
	@Override
	public boolean canEditSpecialCharges(long customerID, long specialChargeID) throws ServerArchipelException {
		// The contract is found from the customer and special charge, then asked whether the
		// customer may edit.
		long contractID=pdContract.getContractForCustomerAndSpecialCharge(customerID, specialChargeID);
		return pdContract.canEditSpecialCharges(customerID,contractID);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
		return contractService.storeAllContractSpecialCharges(contractID, specialCharges);
	}

	@Override
	public ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllContractSpecialChargePrices(contractSpecialCharge);
	}

	@Override
	public PersistentObject getContractSpecialCharge(long contractID, long specialchargeID)
			throws ServerArchipelException {
		ContractSpecialCharge obj = new ContractSpecialCharge(specialchargeID);
		obj.setContractID(contractID);
		pdContractSpecialCharge.load(obj);
		return obj;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteContractSpecialCharge(long contractID, long specialchargeID)
			throws ServerArchipelException {
		contractService.deleteContractSpecialCharge(contractID,specialchargeID);

	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(
			boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingOrRemovingSpecialCharges(selectedAll,
				contractID,contractSpecialChargeID);
	}

	
	/**
	 * Method that adds new charges to and removes existing charged from 
	 * Contract Customers
	 *
	 * @param pl
	 * @param contractSpecialCharge
	 * @param addChargesForCustomers
	 * @param removeChargesForCustomers
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addRemoveContractSpecialChargeToCustomers(CallbackObject pl ,
			ContractSpecialCharge contractSpecialCharge, 
			List<ContractCustomer> addChargesForCustomers, 
			List<ContractCustomer> removeChargesForCustomers)
			throws ServerArchipelException {
		// Additions run before removals, both in this method's own transaction. A cancellation is
		// logged and the listener still ends.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			contractService.addContractSpecialChargeToCustomers(proxyPL, 
					contractSpecialCharge, addChargesForCustomers);
			contractService.removeContractSpecialChargesFromCustomer(proxyPL, 
					contractSpecialCharge, removeChargesForCustomers);
		} catch(ProcessCancelledException e){
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	/**
	 * Method that stores the value indicating that it is allowed to add special charges 
	 * different from the Special charges that belong to the Contract's ContractSpecialCharge
	 * 
	 * @param contractID
	 * @param allowNonContractSpecialCharges
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void storeContractComponentsForSpecialCharges(long contractID,
			boolean allowNonContractSpecialCharges)
			throws ServerArchipelException {
		pdContract.updateContractForSpecialCharges(contractID, 
				allowNonContractSpecialCharges);
	}

	public ContractProductBilling getInfoForRetrievingRentPriceList(
			long contractProductID) throws ServerArchipelException {
		return pdContractProductBilling.getInfoForRetrievingRentPriceList(contractProductID);
	}

	/**
	 * @param contractID
	 * @param customerID
	 * @return List<DTODeliveryCompliancyStatus>
	 * @throws ServerArchipelException
	 */
	public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID)
	throws ServerArchipelException {
		return pdContractProduct.getProductDeliveryFrequencyCompliancyStatus(contractID, customerID);
	}

	public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID)
			throws ServerArchipelException {
		return pdContractCustomer.getCustomerContractProductDeliveryFrequencyCompliancy(contractID);
	}

	public List<ContractProductDelFreq> getContractProductFrequencyList(
			long contractProductID) throws ServerArchipelException {
		return pdContractProductDelFreq.getContractProductFrequencyList(contractProductID);
	}

	public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(
			long contractProductID) throws ServerArchipelException {
		return pdContractCustomer.getCustomerDeliveryFrequencyForContractProduct(contractProductID);
	}

	@AbsTransactional(doCommit=true)
	public void createContractComponentCharges(
			ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.createContractComponentCharges(contractComponentCharges);
	}

	@AbsTransactional(doCommit=true)
	public void storeContractComponentCharges(
			ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.storeContractComponentCharges(contractComponentCharges);
	}

	public ContractComponentProductSettingsChargesDTO loadContractComponentCharges(long contractID, boolean logNoDataFound)
			throws ServerArchipelException {
		ContractComponentProductSettingsChargesDTO contractComponentProductSettingsChargesDTO = new ContractComponentProductSettingsChargesDTO(contractID);
		// Garment and non-garment charges are loaded separately by contract ID; logNoDataFound
		// decides whether a missing row is logged.
		contractComponentProductSettingsChargesDTO.setGarmentCharges(
				this.genericLoad(contractID, ContractComponentGrmCharges.class, logNoDataFound));
		contractComponentProductSettingsChargesDTO.setNonGarmentCharges(
				this.genericLoad(contractID, ContractComponentNonGrmCharges.class, logNoDataFound));
		
		return contractComponentProductSettingsChargesDTO;
	}

	/**
	 * Method that checks if the user is qualified user or not
	 *
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isQualifiedUser(long contractProductID)
			throws ServerArchipelException {
		return pdContractUserGroup.isQualifiedUser(contractProductID); 
	}

	public ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID)
			throws ServerArchipelException {
		return pdContractProductDelFreqCompl.getStandardDeliveryLineCompliancyFromLinkedContractProduct(standardDeliveryLineID);
	}
	
	/**
	 * Method that converts the given special charges into ContractSpecialCharge objects
	 * for the given Contract
	 * 
	 * @param specialChargeList
	 * @param contractID
	 * @return List
	 * @throws ServerArchipelException
	 */
	public List convertToContractSpecialCharge(List specialChargeList, long contractID)
		throws ServerArchipelException {
		return pdContractSpecialCharge.convertToContractSpecialCharge(specialChargeList, contractID);
	}
	
	/**
	 * Method that returns a list of ContractCustomer objects,
	 * for a specific Contract and ContractProduct for which the ProductListPerCustomer is active
	 *
	 * @param contractID
	 * @param contractProductID
	 * @return List<ContractCustomer>
	 * @throws ServerArchipelException
	 */
	public List<ContractCustomer> getContractCustomersForActivePLPC(
			long contractID, long contractProductID) throws ServerArchipelException {
		return pdContractCustomer.getContractCustomersForActivePLPC(contractID, contractProductID, 
				systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT));
	}

	/**
	 * Method that updates PLPCs from the provided contractProduct, 
	 * to the customers specified in a list of contractCustomers
	 *
	 * @param pl
	 * @param contractProduct
	 * @param contractCustomers
	 * @throws ServerArchipelException
	 */
	public void processUpdateProductToCustomersPLPC(CallbackObject pl,
			ContractProduct contractProduct, List<ContractCustomer> contractCustomers)
			throws ServerArchipelException {
		
		ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(contractCustomers.size());
			ProcessAddCustomerToContract processAddCustomerToContract = 
				Main.getBean(ProcessAddCustomerToContract.class);
			processAddCustomerToContract.readSystemSettingsAndModules();
			proxyPL.setMessage(res.getString("msgUpdatingContractProduct") + 
					" " + contractProduct.getProduct().getCode());
			
			// The parts are read once; each customer then gets its own update through the proxy.
			Map<ContractProduct, List<ContractProduct>> conractProductParts = 
			pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), 
					Arrays.asList(new Long[]{contractProduct.getID()}), false, -1L);
			// Go through each ContractCustomer and update its PLPC
			for (ContractCustomer contractCustomer : contractCustomers) {
				// call method for PLPC update with a proxy created through code 
				// so that it will benefit from the annotations
				runThroughProxy(this).updateProductToOneCustomer(contractProduct, res, 
						proxyPL, processAddCustomerToContract, conractProductParts.get(contractProduct), contractCustomer);
				proxyPL.incrementBar();
			}
		} catch(ProcessCancelledException e){
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		}finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID,
			long productID) throws ServerArchipelException {
		return pdProductListPerCustomer.isFirstPLPCForCustomerAndProductUniquelyCoded(customerID, productID);
	}

	/**
	 * Method that receives in IDs a list of contract (Contract.ID)
	 * and returns  a list of ids from ContractCustomer corresponding to contracts
	 *
	 * @param contractIDs
	 * @return List<Long> contractCustomerIDs
	 * @throws ServerArchipelException
	 */
	public List<Long> getContractCustomerIDsFromContractIDsList(
			List<Long> contractIDs) throws ServerArchipelException {
		return pdContractCustomer.getContractCustomerIDsFromContractIDsList(contractIDs);
	}

	public String getContractCodeForCustomersThatOverlapOnDifferentContracts(
			ContractCustomer contractCustomer, long startDate, long endDate) throws ServerArchipelException {
		Date customerNewStartDate = ABSDateUtils.fromLongToDate(startDate);
		Date customerNewEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getContractCodeForCustomersThatOverlapOnDifferentContracts(
				contractCustomer, customerNewStartDate, customerNewEndDate);
	}

	public boolean existsRentPriceForCPWMax(int changesPerWeek,
			int maxInventory, long customerID, long prodID, long sizeID,
			long fmID) throws ServerArchipelException {
		return Main.getBean(PricePerChangesPerWeekAndMaxInventoryPDHelper.class).existsRentPriceForCPWMax(
				changesPerWeek, maxInventory, customerID, prodID, sizeID, fmID);
	}
	
	/**
	 * 
	 * @param contractID
	 * @param endDate
	 * @return List<ContractCustomerDTO>
	 * @throws ServerArchipelException
	 */
	public List<ContractCustomerDTO> getOtherContractsThatOverlapsCurrent(long contractID, long endDate)
	throws ServerArchipelException {
		Date contractEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getOverlappingContractCustomersByContract(contractID, contractEndDate);
	}

	public List<Long> filterInactiveSizes(long productID,
			List<Long> sizeDefinitionIDList) throws ServerArchipelException {
		return pdProductSize.filterInactiveSizes(productID, sizeDefinitionIDList);
	}

	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
		return pdContract.callResetCompliancyLinksProcedure(contractCode);
	}

	public boolean existsServiceEventChargeWithStatusChargedForRQA(
			long rentalQtyAdjustmetID) throws ServerArchipelException {
		return pdServiceEventCharge.existsServiceEventChargeWithStatusChargedForRQA(rentalQtyAdjustmetID);
	}
	
	/**
	 * Method that returns the contracts for the contract price update combo box. 
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox()
			throws ServerArchipelException {
		return pdContract.getAllContractsForContractPriceUpdateComboBox();
	}

	public boolean existsAnotherProductContractBilling(ContractProduct cp,
			int billingMethod) throws ServerArchipelException {
		return pdContractProductBilling.existsAnotherProductContractBilling(cp, billingMethod);
	}

	public ArrayList getRQAPerPLPC(long customerID, long productID,
			long sizeDefID, long finMethID, long startDate, long endDate) 
			throws ServerArchipelException {
		Date startDatePLPC = ABSDateUtils.fromLongToDate(startDate);
		Date endDatePLPC = ABSDateUtils.fromLongToDate(endDate);
		return pdRentalQuantityAdjustment.getRQAPerPLPC(customerID,
				productID, sizeDefID, finMethID, startDatePLPC, endDatePLPC);		
	}

	public DTOCode getContractByCustomerAndDate(long customerId, long date )throws ServerArchipelException { 
		return pdContract.getContractByCustomerAndDate( customerId,
				ABSDateUtils.fromLongToDate(date) );
	}

	public boolean hasContractCompliancy(long contractID) {
		try {
			// True when a CONTRACTCOMPLIANCY row exists for the contract; any
			// ServerArchipelException from the lookup, including a not-found result, counts as
			// false.
			helperService.getIdByCode("CONTRACTCOMPLIANCY", "CONTRACTCOMPLIANCY_ID", "CONTRACT_ID", contractID);
			return true;
		} catch (ServerArchipelException e) {
			return false;
		}
	}

	public CurrentRentPricesForPLPCDTO getCurrentRentPricesForPLPC(
			ProductListPerCustomer plpc,
			boolean matchExactCustomerFrequency
	) throws ServerArchipelException {
		CurrentRentPricesForPLPCDTO currentRentPricesForPLPC = new CurrentRentPricesForPLPCDTO();
		// Price, discount and changes-per-week prices all use today's date; price type 2 is rent,
		// as in loadAllPriceLines.
		GenericPrice currentRentPrice = 
			contractService.findPrice(2, plpc, Date.valueOf(LocalDate.now()));
		GenericDiscount curentRentDiscount = 
			Main.getBean(PricesPDHelper.class).findDiscount(2, plpc, Date.valueOf(LocalDate.now()));
		List<GenericRentPrice> changesPerWeekPrices = 
			Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(
					plpc, new Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
		currentRentPricesForPLPC.setChangesPerWeekPrices(changesPerWeekPrices);
		currentRentPricesForPLPC.setCurentRentDiscount(curentRentDiscount);
		currentRentPricesForPLPC.setCurrentRentPrice(currentRentPrice);
		
		return currentRentPricesForPLPC;
	}
	
	public PriceSettingsForPLPCDTO getPriceSettingsForPLPC(long customerId, long currencyId) 
			throws ServerArchipelException {
		PriceSettingsForPLPCDTO priceSettingsForPLPC = new PriceSettingsForPLPCDTO();
		
		// Both priority tables use today's date; the currency is fully loaded.
		Hashtable specificPriceListPriorities = 
			Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(
					customerId, Date.valueOf(LocalDate.now()));
		Hashtable specificDiscountListPriorities = 
			Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(
					customerId, Date.valueOf(LocalDate.now()));
		Currency currency = new Currency(currencyId);
		pdCurrency.load(currency);
		
		priceSettingsForPLPC.setCurrency(currency);
		priceSettingsForPLPC.setSpecificDiscountListPriorities(specificDiscountListPriorities);
		priceSettingsForPLPC.setSpecificPriceListPriorities(specificPriceListPriorities);
		
		return priceSettingsForPLPC;
	}

	public boolean existsActiveLinesForPLPC(long plpcID)
			throws ServerArchipelException {
		return pdStandardDeliveryLine.existsActiveLinesForPLPC(plpcID);
	}

	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID,
			long productID, long sizeDefinitionID, long finishingMethodID, int priceType)
	throws ServerArchipelException {
		return contractService.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID,sizeDefinitionID, finishingMethodID, priceType);
	}
	
	/**
	 * Method that removes the general wash prices of the given price lists for the plpc
	 *
	 * @param plpc
	 * @param generalPriceList
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceList)
			throws ServerArchipelException {
		pdGeneralWashPrice.removeAllGeneralWashPriceList(plpc, generalPriceList);
	}

	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(
			long plpcID) throws ServerArchipelException {
		return pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
	}

	public GeneralPriceList loadDetailsWithContract(long gplId, Long contractID)
			throws ServerArchipelException {
		// Info is loaded first, then the details for the given contract; contractID may be null.
		GeneralPriceList gpl = new GeneralPriceList(gplId);
		pdGeneralPriceList.loadInfo(gpl);
		return pdGeneralPriceList.loadDetailsWithContract(gpl, contractID);
	}
}
