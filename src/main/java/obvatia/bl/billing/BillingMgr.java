package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.InvoiceGeneratorClientExcessAmounts;
import obvatia.bl.invgen.InvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorDirectClientInvoicesForBatches;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.bl.invgen.InvoiceGeneratorDownPayment;
import obvatia.bl.invgen.InvoiceGeneratorForCorrections;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteUS;
import obvatia.bl.invgen.InvoiceGeneratorSalesOrderFromDelNote;
import obvatia.bl.invgen.InvoiceGeneratorSampleDirectUS;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.rest.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.bl.rest.RouteDocumentGeneratorResponseDTO;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactFollowUpNote;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDRouteDocumentGenerationQ;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceAppendixDefinition;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineSubType;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLedgerAccountsPerProduct;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionForWebX;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.billing.IPDVertexTransactionLog;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerCreditCardHist;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTaxDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.database.IPDDatabaseScriptCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventoryMovement;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDDivision;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.CreditCardTransactionUSAEPayWebProcessException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.rest.exceptions.gateway.RestWebServicesException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    // pds
    private IPDStates pdStates;
    private IPDCityCounty pdCityCounty;

    private IPDSpecialCharge pdSpecialCharge;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDRouteControl pdRouteControl;
    private IPDRouteStop pdRouteStop;
    private IPDTurnoverGroup pdTurnoverGroup;
    private IPDPlantTurnoverGroup pdPlantTurnoverGroup;
    private IPDEmployee pdEmployee;
    private IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
    private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
    private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    private IPDStatus pdStatus;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDClientInvoiceHeader pdClientInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDARTransaction pdARTransaction;
    private IPDRemitBatch pdRemitBatch;
    private IPDARTransactionType pdARTransactionType;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDStatementLine pdStatementLine;
    private IPDStatement pdStatementHeader;
    private IPDSoilTicket pdSoilTicket;
    private IPDFinanceCharge pdFinanceCharge;
    private IPDARBalance pdARBalance;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDDepot pdDepot;
    private IPDDeliveryHistory pdDeliveryHistory;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
    private IPDInvoiceAppendix pdInvoiceAppendix;
    private IPDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    private IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
    private IPDARTransLedgerAccounts pdARTransLedgerAccounts;
    private IPDBankInstitution pdBankInstitution;
    private IPDStop pdStop;
    private IPDMiscellaneousCharge pdMiscellaneousCharge;
    private IPDPaymentTerms pdPaymentTerms;
    private IPDPlant pdPlant;
    private IPDCurrency pdCurrency;
    private IPDRoute pdRoute;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDPackingNote pdPackingNote;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;

    private IPDCreditCardTransaction pdCreditCardTransaction;
    private IPDProduct pdProduct;
    private IPDContact pdContact;
    private IPDReasonCode pdReasonCode;
    private IPDEmailSetting pdEmailSetting;
    private IPDCustomerProductTaxDef pdCustomerProductTaxDef;
    private IPDCustomerProductTogDef pdCustomerProductTogDef;
    private IPDTurnoverForecastHeader pdTurnoverForecastHeader;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
    private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDDivision pdDivision;
    private IPDProofOfVisitHistory pdProofOfVisitHistory;
    private IPDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;
    private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

    private IPDInvoiceCorrectionType pdInvoiceCorrectionType;
    private IPDWorkOrder pdWorkOrder;
    private IPDCSVExport pdCSVExport;
    private IPDWeekStatistics pdWeekStatistics;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDPaymentTransaction pdPaymentTransaction;
    private IPDBagTag pdBagTag;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDRouteTransactionForWebX pdRouteTransactionForWebX;

    private IPDSoilBagTag pdSoilBagTag;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDLegalEntity pdLegalEntity;
    private IPDCustomerDownPayment pdCustomerDownPayment;
    private IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
    private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private IPDCurrencyExchangeRate pdCurrencyExchangeRate;
    private IPDDatabaseScriptCustomer pdDatabaseScriptCustomer;
    private IPDPlantProcess pdPlantProcess;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDCustomerCreditCardHist pdCustomerCreditCardHist;
    private IPDContactFollowUpNote pdContactFollowUpNote;
    private IPDInvoiceLineTax pdInvoiceLineTax;
    private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDInvoiceLineSubType pdInvoiceLineSubType;

    private IPDVertexTransactionLog pdVertexTransactionLog;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private PDRouteReturns pdRouteReturns;
    private IPDSysUserProfile pdSysUserProfile;
    private ServerMgr serverMgr;
    private IPDWearerInventoryMovement pdWearerInventoryMovement;
    private IPDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
    private IPDServiceEventCharge pdServiceEventCharge;

    /**
     * SimpleDateFormat is not thread-safe. These instances are shared by every call on this bean,
     * so concurrent formatting through them can produce corrupted output. For example, sdf renders
     * a moment as "20240131_14h05".
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    /**
     * This format produces a full day-first timestamp with seconds, for example "31.01.2024
     * 14:05:09".
     */
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

    private RouteControlFinalizationService routeControlFinalizationService;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private HelperService helperService;
    private AutomatedRouteDocumentGeneratorService generatorService;

    /**
     * This loads every special charge for the customer, passing false as the second argument,
     * exactly as the weight-filtered overload below does.
     */
    public ArrayList getAllCustomerSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.loadAll(customerID, false);
    }

    public ArrayList getAllCustomerSpecialCharges(long customerID, boolean onlyPerWeight)
            throws ServerArchipelException {
        // When onlyPerWeight is set, the load is narrowed to weight-based charges. Otherwise it
        // behaves like the single-argument overload.
        return pdCustomerSpecialCharge.loadAll(customerID, false, onlyPerWeight);
    }

    public PersistentObject getCustomerSpecialCharge(long customerID, long specialchargeID)
            throws ServerArchipelException {
        // Only the keys are set before load fills the object in place, so the returned object is
        // the same instance that was passed to load.
        CustomerSpecialCharge obj = new CustomerSpecialCharge();
        obj.setCustomer(new Customer(customerID));
        obj.setID(specialchargeID);
        pdCustomerSpecialCharge.load(obj);
        return obj;
    }

    public PersistentObject getCustomerSpecialChargeORSpecialCharge(long customerID, long specialChargeID)
            throws ServerArchipelException {
        try {
            // This looks up whether a CUSTOMERSPECIALCHARGE row exists for this customer and
            // special charge. If none exists, an ExhaustedResultSetException is thrown and the
            // catch below handles it. The returned value replaces customerID before the
            // customer-specific charge is built.
            customerID = HelperService.getIDByCode("CUSTOMERSPECIALCHARGE", "CUSTOMER_ID", "CUSTOMER_ID",
                    customerID, "SPECIALCHARGE_ID", specialChargeID);

            CustomerSpecialCharge customerSpecialCharge = new CustomerSpecialCharge();
            customerSpecialCharge.setCustomer(new Customer(customerID));
            customerSpecialCharge.setID(specialChargeID);

            pdCustomerSpecialCharge.load(customerSpecialCharge);
            return customerSpecialCharge;
        } catch (ExhaustedResultSetException erse) {
            // no customer-specific charge exists, fall back to the general special charge
            SpecialCharge specialCharge = new SpecialCharge(specialChargeID);
            // The fallback loads the general charge by its ID only. The caller receives a
            // SpecialCharge rather than a CustomerSpecialCharge, so the result must be checked by
            // type before it is cast.
            pdSpecialCharge.load(specialCharge);

            return specialCharge;
        }
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException {
        // This delegates to the shared billing service inside a committing transaction, so the
        // delete is committed when the method returns normally.
        billingService.deleteCustomerSpecialCharge(customerID, specialchargeID);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerBillingComment(long id, int type) throws ServerArchipelException {
        // The type argument selects which kind of billing comment is removed for the given id. The
        // removal is committed when the method returns.
        pdCustomerBillingComment.removeCustomerBillingComment(id, type);
    }

    public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException {
        // This passes the numeric type straight through to the data layer.
        return pdInvoiceLineType.getInvoiceLineTypeForType(type);
    }

    /**
     * This replaces the set of special charges linked to one parent in a link table. The table and
     * the direction of the link are chosen by collectionType.
     */
    @AbsTransactional(doCommit = true)
    public void updateSpecialChargesCollection(int collectionType, List parentIDs, List specialCharges)
            throws ServerArchipelException {
        String addSqlStatement = "";
        String removeSqlStatement = "";

        // Each case pairs an insert with a delete on the same link table. In every pair, the
        // delete binds the same key columns that the insert binds first. The helper that runs them
        // relies on this matching parameter order.
        switch (collectionType) {
            case 1: // special charges per product group
                // The SYSTEMUSER_ID and TIMESTAMP placeholders come last in every insert. They are
                // filled by the helper and are not taken from parentIDs or specialCharges.
                addSqlStatement = "insert into PRODUCTGROUPCHARGE(PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, "
                        + "TIMESTAMP)  values (?, ?, ?, ?)";
                removeSqlStatement = "delete from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ? and "
                        + "SPECIALCHARGE_ID = ?";
                break;
            case 2: // special charges per product and finishing method
                addSqlStatement = "insert into PRODUCTFINISHINGMETHODCHARGE(SPECIALCHARGE_ID, PRODUCT_ID, "
                        + "FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
                removeSqlStatement = "delete from PRODUCTFINISHINGMETHODCHARGE where SPECIALCHARGE_ID = ? and "
                        + "PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?";
                break;
            case 3: // special charges per finishing method
                addSqlStatement = "insert into FINISHINGMETHODCHARGE(FINISHINGMETHOD_ID, SPECIALCHARGE_ID, "
                        + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                removeSqlStatement = "delete from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? and "
                        + "SPECIALCHARGE_ID = ?";
                break;
            case 4: // special charges per weighing category
                addSqlStatement = "insert into WEIGHINGCATEGORYCHARGE (WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, "
                        + "SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?)";
                removeSqlStatement = "delete from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ? and "
                        + "SPECIALCHARGE_ID = ?";
                break;
            case 5: // invoice line types per special charge
                addSqlStatement = "insert into INVOICELINETYPECHARGE(SPECIALCHARGE_ID, INVOICELINETYPE_ID, "
                        + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                removeSqlStatement = "delete from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? and "
                        + "INVOICELINETYPE_ID = ? ";
                break;
            case 6: // special charges per invoice line type
                addSqlStatement = "insert into INVOICELINETYPECHARGE(INVOICELINETYPE_ID, SPECIALCHARGE_ID, "
                        + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                removeSqlStatement = "delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? and "
                        + "SPECIALCHARGE_ID = ?";
                break;
            default:
                // Any collectionType outside 1 to 6 returns quietly without touching the database.
                // An unknown type is therefore not reported to the caller.
                return;
        }

        // Case 2 is keyed by two parents, so parentIDs must hold the product ID at index 0 and the
        // finishing method ID at index 1. A list with fewer than two entries fails here with an
        // IndexOutOfBoundsException, and the entries must be Long, or the cast throws a
        // ClassCastException.
        if (collectionType == 2) {
            // product and finishing method together identify the parent
            pdProductFinishingMethod.updateRelatedSpecialCharges(addSqlStatement, removeSqlStatement,
                    (Long) parentIDs.get(0), (Long) parentIDs.get(1), specialCharges);
        } else if (collectionType != 5 && collectionType != 6) {
            // Cases 1, 3 and 4 have a single parent, so only parentIDs.get(0) is read and any
            // further entries are ignored. An empty list throws an IndexOutOfBoundsException
            // before any statement runs.
            pdSpecialCharge.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0),
                    specialCharges);
        } else {
            // Cases 5 and 6 both write to INVOICELINETYPECHARGE, but their column order is
            // swapped. In case 5 the parent is the special charge, and in case 6 it is the invoice
            // line type. The first placeholder in both statements always takes parentIDs.get(0),
            // so the caller must pass the ID that matches the chosen direction.
            pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0),
                    specialCharges);
        }
    }

	
	// Special Charges
    public ArrayList loadSpecialCharges(int collectionType, ArrayList parentIDs) throws ServerArchipelException{
        String loadSqlStatement = "";
        switch (collectionType) {
            case 1:
                loadSqlStatement = "select PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + " from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ?";
                break;
            case 2:
            	loadSqlStatement=null;
                break;
            case 3:
                loadSqlStatement = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + "from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";
                break;
            case 4:
                loadSqlStatement = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
                break;
            case 5:
                loadSqlStatement = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP "
                				   + "from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
                break;
            // Only special charges with FIXEDAMOUNT = 'N' are linked here, so fixed-amount charges
            // never appear for an invoice line type.
            case 6:
                loadSqlStatement = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
                		        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP "
                			    + "from INVOICELINETYPECHARGE, SPECIALCHARGE "
				                + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
				                + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
				                + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
                break;
            // An unknown collection type yields null, not an empty list, so callers must check for
            // null.
            default:
                return null;
        }
        
        // Case 2 sets no SQL; it is answered by the finishing method loader, which needs two
        // parent IDs (index 0 and 1). Every other case reads only parentIDs.get(0), which must be
        // a Long.
        if (collectionType == 2) {
            return pdProductFinishingMethod.loadRelatedSpecialCharges(((Long)parentIDs.get(0)).longValue(), ((Long)parentIDs.get(1)).longValue(), 1);
        } else if (collectionType==5){
            return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
                    "obvatia.bl.billing.InvoiceLineType");
        } else {
        	//load related children of SpecialCharge:
            return pdSpecialCharge.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
                    "obvatia.bl.billing.SpecialCharge");
        }
        
    }
    
    public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException {
    	try{
    		return pdSpecialCharge.getAllPGFMSpecialCharges(productGroupID, finMethodID);    		
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }
    
	// Invoice Line Types
    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
    	try {
    		return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc);
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }   

    public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID) throws ServerArchipelException {
    	try {
    		return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(sc, plantId, ABSDateUtils.fromLongToDate(customerBudgetDefStartDate), ABSDateUtils.fromLongToDate(customerBudgetDefEndDate), customerID);
    	} catch (ServerArchipelException ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    }

    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException {
    	return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc, contractPurchaseOrderID);
    }


	// RouteControl Methods
    public List<RouteControl> getRouteControls(List<RouteControl> rcList) throws ServerArchipelException {
    	return getRouteControls(rcList, false);
    }
    
    public List<RouteControl> getRouteControls(List<RouteControl> rcList, boolean loadDnNotAssignedInfo) throws ServerArchipelException {
    	// A null or empty list gives an empty list, never null, and reaches no data access.
    	if (rcList != null && !rcList.isEmpty()) {
    		// Only the IDs are passed on; the returned list holds freshly loaded route controls.
    		List<RouteControl> routeControls = pdRouteControl.getRouteControls(rcList.parallelStream().map(rc -> rc.getID()).collect(Collectors.toList()));
    		
    		// The "not linked" delivery note info is computed on the caller's list, not on the
    		// loaded routeControls that are returned. The cast requires the caller to pass an
    		// ArrayList, or a ClassCastException follows.
    		if (loadDnNotAssignedInfo) {
    			pdRouteControl.calculateDnNotLinked((ArrayList<RouteControl>)rcList);
    		}
    		    		
    		return routeControls;
    	} else {
    		return new ArrayList<>();
    	}
    }
    
    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public List<RouteControl> addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException {
    	Iterator<RouteControl> itList = objList.iterator();
    	while (itList.hasNext()) {
    		RouteControl rc = itList.next();
    		
    		//we call the method through the BillingMgr proxy transaction:
    		runThroughProxy(this).updatePackingStatusFromRC(rc);
    	}
    	
    	return objList;
    }
    
    /**
     * Runs in its own new transaction and commits at the end, independent of any outer
     * transaction. It must be reached through the proxy for this to take effect.
     */
    @AbsTransactional(doCommit = true, propagation =  AbsPropagation.REQUIRES_NEW)
    public void updatePackingStatusFromRC(RouteControl rc) throws ServerArchipelException {
    	billingService.updatePackingStatusFromRCoperations(rc);    	
    }
    
    @AbsTransactional(doCommit=true)
    public void updateRouteControl(RouteControl obj) throws ServerArchipelException{
        pdRouteControl.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException {
    	billingService.updateRouteListPrintedToYes(routeControlId);
    } 
    
    @AbsTransactional(doCommit=true)
    public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException {
    	billingService.updateRouteSettlementPrintedToYes(routeControlId);
    } 
    
    @AbsTransactional(doCommit=true)
    public void deleteRouteControl(long id) throws ServerArchipelException {
        pdRouteControl.remove(id);
    }

	@Override
	public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(invoiceLineID));
	}	
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDate(routeID, ABSDateUtils.fromLongToDate(ldeliveryDate));
	}
	
	@Override
    public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls) throws ServerArchipelException {
    	// A null wrapper, a null inner list or an empty one all give null rather than an empty
    	// wrapper.
    	if (routeControls == null || routeControls.getRouteControls() == null || routeControls.getRouteControls().isEmpty()) {
    		return null;
    	}
    	
    	RouteControlsArray newData = new RouteControlsArray();
    	newData.setRouteControls(new ArrayList<RouteControl>(routeControls.getRouteControls().size()));
    	
    	RouteControl rc = null;
    	// The result keeps the input order, one lookup per route and driving date; an element may
    	// be null when nothing matches.
    	for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext();) {
			rc = (RouteControl)it.next();
			
			newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(rc.getRoute().getID(), rc.getDrivingDate()));			
		}
    	
    	return newData;
    }
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate, excludeCompletedRouteControl);

		//We fill in the found route control with the total amounts from its invoices:
        if (routecontrol != null) {
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
        }
        
        return routecontrol;
    }
	
	@Override
	public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDateC(routeID, ldeliveryDate);
	}


	// TurnOver Group
	public ArrayList getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdTurnoverGroup.getCollection(sc, false, false);
	}
	
    public ArrayList getTurnoverGroupsNotAllocatable() throws ServerArchipelException{
        return pdTurnoverGroup.getTurnoverGroupsNotTaxableByStates();
    }	

	// TurnOver Group for a Plant
	public ArrayList getTurnoverGroupsForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters on plant equal to plantID, using the same condition codes as
		// updatePlantInvoiceLineTypes.
		sc.addCondition("plant", 1 ,Long.valueOf(plantID), 9);
		ArrayList res = new ArrayList();
		
		// Object caching is switched on for the transaction before loading, so repeated loads of
		// the same rows can come from cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		
		ArrayList aux= pdPlantTurnoverGroup.getCollection(sc);
		Iterator it =aux.iterator();
		
		while (it.hasNext()){
			PlantTurnoverGroup tg=(PlantTurnoverGroup) it.next();
			// Only the turnover group of each plant link is returned, one per row in the loaded
			// order.
			res.add(tg.getTurnoverGroup());
		}
		return res;
	}
	
    public ArrayList getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantTurnoverGroup.getCollection(sc);
    }
    
    public PersistentObject getPlantTurnoverGroup (long plantID, long turnoverGroupID) throws ServerArchipelException {
        // The object is built from the two keys only and filled in place by load.
        PlantTurnoverGroup obj = new PlantTurnoverGroup();
        obj.setPlant(new Plant(plantID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdPlantTurnoverGroup.load(obj);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        return pdPlantTurnoverGroup.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
    	pdPlantTurnoverGroup.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID,boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
        pdPlantTurnoverGroup.removePlantTurnoverGroup(plantID, turnoverGroupID, bDeleteEmpTurnOverGroup);
    }
    
    // TurnOver Group for an Employee
    public ArrayList getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
    	return pdEmployeeTurnoverGroup.getCollection(sc);
    }
    
    @AbsTransactional(doCommit=true)
    public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
    	return pdEmployeeTurnoverGroup.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
    	pdEmployeeTurnoverGroup.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
    	pdEmployeeTurnoverGroup.removeEmployeeTurnoverGroup(empID, turnoverGroupID);
    }
    
    
    // Plant Invoice Line Types
    public ArrayList getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantInvoiceLineType.getCollection(sc);
    }
    
    @Override
    public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
        PlantInvoiceLineType obj = null;
        obj = new PlantInvoiceLineType();
        obj.setPlant( new Plant(plantID) );
        obj.setInvoiceLineType( new InvoiceLineType(invoiceLineTypeID) );
        // The two-part key is set first, then loadInfo fills the remaining fields of the same
        // object.
        pdPlantInvoiceLineType.loadInfo(obj, true);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
        return pdPlantInvoiceLineType.create(obj, true);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
        pdPlantInvoiceLineType.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceLineTypes(long plantID, List invoiceLineTypes) throws ServerArchipelException{
    	// All line types for the plant are stored in one call and committed together. The criteria
    	// built afterwards are not passed to anything.
    	pdPlantInvoiceLineType.storeAll(plantID, invoiceLineTypes);
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
    }
    
    // Plant InvoiceFrequency
    public ArrayList getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
        return pdPlantInvoiceFrequency.getCollection(sc);
    }
    
    @Override
    public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException {
        PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
        obj.setPlant( new Plant(plantID));
        obj.setInvoiceFrequency( new InvoiceFrequency(invoiceFrequencyID));
        pdPlantInvoiceFrequency.load(obj);
        return obj;
    }
    
    @AbsTransactional(doCommit=true)
    public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj)throws ServerArchipelException {
    	return pdPlantInvoiceFrequency.create(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
    	pdPlantInvoiceFrequency.store(obj);
    }
    
    @AbsTransactional(doCommit=true)
    public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException{
    	pdPlantInvoiceFrequency.removePlantInvoiceFrequency(plantID, invoiceFrequencyID, documenttype);
    }
    
    // Invoice Header Methods
    public ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceNumbersForRouteControls(routeControls);
    }
    
    public ArrayList getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, orderByStopNrAsc);
    }
    
    public ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList deliveryNotes) throws ServerArchipelException{
    	return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(deliveryNotes);
    }
    
    @Override
	public ArrayList getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException{
    	return pdSoilTicket.getSoilTicketNumbersForRouteControls(routeControls, true);
    }	
    
    @Override
    public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
    	return billingService.getInvoiceHeader(id);
    }
    
    public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(invoiceID);
    }
    
    @AbsTransactional(doCommit=true)
	public void updateInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException{
		pdInvoiceHeader.store(obj);
		
		//Just after the invoice header has been saved, if it is linked to a route control,
		// we update the route control's pre-bill and pay-this amounts:
		InvoiceHeader invoiceHeader = (InvoiceHeader) obj;
		if (invoiceHeader.getRouteControl() != null) {
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(invoiceHeader.getRouteControl());

		}
		
		//we update the subset extra info of the invoice:
		pdInvoiceHeader.updateSubsetExtraInfo(invoiceHeader, null);
	}
		
    @Override
	@AbsTransactional(doCommit=true)
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		//We verify the invoice still exists before trying to delete it.
        long id = invoiceHeader.getID();
		// Deleting an invoice that is already gone does nothing, so a second delete request is
		// harmless.
		if( ! pdInvoiceHeader.existsInvoice( invoiceHeader.getID()) ) {
		    return;
		}
		
		ArrayList<InvoiceHeader> addInvoices = null;
		//First we load the invoice info.
		pdInvoiceHeader.loadInfo(invoiceHeader);
		
		//1. First we take care of split ups:
		if ((invoiceHeader.getSplitUpCode() != null) && (invoiceHeader.getCustomer()!= null)){
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(id, invoiceHeader.getCustomer().getID(), 
					invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceFrequency().getID(), 
					invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 
					"1");
		}

		//2. Then, we take care of Consolidated Credit Notes:
		//in this case, if we are deleting a credit note, we will need to delete all the brothers
		if (invoiceHeader.getCreditedInvoiceHeader() != null) {
			addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(id, "1");
		}
		 
		if (addInvoices == null){
			addInvoices = new ArrayList();
		}
		// The invoice itself is always added last, so every later step runs on the whole group,
		// even when no related invoices were found.
		addInvoices.add(invoiceHeader);

		// Additional info and service event charges are reset while the rows still exist. After
		// the headers are removed, the route control amounts and invoicing status are recalculated
		// from what is left.
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		
		//we reset the related Service Event Charges of the deleted invoices:
		pdServiceEventCharge.resetServiceEventCharges(addInvoices);
		
		//Delete the main Invoice and the possible addInvoices, and update the route control prebill amount
                pdInvoiceHeader.removeInvoiceHeaders(addInvoices);
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
		
		//We establish again the invoicing status in Route Control:
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

		//update the invoice status of the packing notes of the deleted invoices.
		ArrayList<Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		pdPackingNote.updateInvoiceStatus(packingNotesIDs);
		
		// Wearer inventory movements are only touched when this module is active, and only for the
		// main invoice's customer and end date; that invoice must then have a customer.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX)) {
			//update the bill type of the customer's wearer inventory movements
			pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(
					invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID());
		}
		
	}
	
	//Billing operations
	public  RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc)throws ServerArchipelException{
		return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public ArrayList updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException{		
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList<InvoiceHeader> invoiceHeaderList, long routeID, long lfromDate, boolean checkInvoiceDate)
			throws ServerArchipelException {
		// The route control is looked up with completed ones excluded and with its invoice totals
		// filled in. It may be null when none is open for that route and date.
		RouteControl routeControlFilledWithTotalAmounts = (RouteControl) getRouteControlForRouteAndDate(routeID, lfromDate, true); 		
		
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaderList, routeControlFilledWithTotalAmounts, checkInvoiceDate, false);
	}


	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> objects, RouteControl routeControl, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(objects, routeControl, checkInvoiceDate, false);
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param missingPrice missing price filter flag
	 * @param memoryImprove specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllInvoiceHeadersByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice, int memoryImprove) throws ServerArchipelException {
		// A memoryImprove value of 0 selects the plain query and 1 the memory-improved query; any
		// other value uses the dynamic query with mode 3.
		if(memoryImprove == 0) {
			return pdInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		} else if (memoryImprove == 1){
			return pdInvoiceHeader.getCollectionMemoryImprovByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		}else{
			return pdInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, 3, false, null, missingPrice);
		}
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param missingPrice missing price filter flag
	 * @param memoryImprove specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllClientInvoiceHeadersByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice, int memoryImprove) throws ServerArchipelException {
		if(memoryImprove == 0) {
			return pdClientInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		} else if (memoryImprove == 1){
			return pdClientInvoiceHeader.getCollectionMemoryImprovByMissingPrice(selectionCriteria, orderByColumn, missingPrice);
		}else{
			return pdClientInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, 3, false, null, missingPrice);
		}
	}
	
	public ArrayList getAllClientInvoiceHeaders(SelectionCriteria selectionCriteria, String orderByColumn) throws ServerArchipelException {
		// The missing price flag is always passed as true here.
		return pdClientInvoiceHeader.getCollectionByMissingPrice(selectionCriteria, orderByColumn, true);
	}
	
	/**
	 * Retrieves all <code>InvoiceHeader</code>s from the database applying the selection criteria
	 *
	 * @param selectionCriteria selection criteria
	 * @param orderByColumn the column on which to order the results
	 * @param filterForRouteControlNotNull flag to see if the filter should be applied only for RouteControl or not
	 * @param memoryImprovement specify if the query results are loaded in memory or not
	 * @return a collection of <code>InvoiceHeader</code>s that match the selection criteria
	 * @throws ServerArchipelException if the operation fails
	 */
	public ArrayList getAllInvoiceHeadersByRouteControlNotNull(SelectionCriteria selectionCriteria, String orderByColumn, boolean filterForRouteControlNotNull, int memoryImprovement) throws ServerArchipelException {
		if(memoryImprovement == 0) {
			return pdInvoiceHeader.getCollectionByRouteControlNotNull(selectionCriteria, orderByColumn, filterForRouteControlNotNull);
		} else if (memoryImprovement == 1){
			return pdInvoiceHeader.getCollectionMemoryImprov(selectionCriteria, orderByColumn, filterForRouteControlNotNull);
		}else{
			// In the dynamic query, mode 1 is used when the route control filter is on and mode 2
			// when it is off.
			return pdInvoiceHeader.dynamicGetCollection(selectionCriteria, orderByColumn, true, null, true, filterForRouteControlNotNull ? 1 : 2, false, null, true);
		}
	}
	
	/**
	 * Change the visit status for the specified stop.
	 * @param unableToDeliver
	 * @param reasonCode - the reason code for delivery (or not)
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID) throws ServerArchipelException {
		billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, false);
	}
	
	/**
	 * Change the visit status for the specified stop.
	 * @param unableToDeliver
	 * @param reasonCode - the reason code for delivery (or not)
	 * @param rejectRTWearerMaintenance Reject RT Wearer Maintenance > Route Control Maintenance
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
		billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, rejectRTWearerMaintenance);
	}
	
	/**
	 * Stores the status of the <code>Invoices</code>
	 *
	 * @param obj <code>InvoiceHeader</code> object 
	 * @throws ServerArchipelException if the operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
		// The adjustment reason is read from the database before the store on the next line, so it
		// reflects the persisted value rather than the incoming one; moving the read after the
		// store would make a newly set reason look pre-existing.
		long previousAdjReasonID = 0;
		
		previousAdjReasonID = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "ADJUSTMENTREASON_ID", Long.valueOf(((InvoiceHeader) obj).getID()));
		pdInvoiceHeader.store(obj);
		
		InvoiceHeader pobj = (InvoiceHeader) obj;
		
		// Only a transition from no adjustment reason to an adjustment reason rejects all line
		// adjustments and clears the route control on the soil tickets of this invoice number;
		// changing one reason to another, or clearing it, does neither.
		if(previousAdjReasonID == 0 && pobj.getAdjustmentReason() != null) {
			pdInvoiceLine.rejectAllInvoiceLineAdjustments(pobj.getID());
			pdSoilTicket.updateRouteControl(pobj.getInvoiceNumber(), null, null);
		}
		
		// With no lines attached, the method returns before recalculating the header amounts.
		if(pobj.getInvoiceLines() == null)
			return;
		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		boolean autoRecalculate = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTAUTORECALC");
		
		Iterator itInvLines = pobj.getInvoiceLines().iterator();
		// New or changed lines are persisted only when the header has no adjustment reason.
		if(pobj.getAdjustmentReason() == null) {
			while(itInvLines.hasNext()) {
				InvoiceLine invLine = (InvoiceLine)itInvLines.next();

				// A line counts as new when it is flagged 'I', or when it is flagged 'U' but still
				// carries a negative id, meaning it has not yet been stored.
				if (invLine.getDbFlag() == 'I' || (invLine.getDbFlag() == 'U' && invLine.getID() < 0)) {
					// Without auto recalculation, new lines go through the manual add path; with
					// it, they only get the next line number for their type and are created
					// directly.
					if(!autoRecalculate) {
						if(invLine instanceof InvoiceLineProduct)
							invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct)invLine, false, false);
						if(invLine instanceof InvoiceLineVarious)
							invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious)invLine, false, false);
					} else {
						int lineNumber = invoiceManualMaintenance.getNextLineNumber(pobj.getID(), invLine.getInvoiceLineType().getType());
						invLine.setLineNumber(lineNumber);
						pdInvoiceLine.create(invLine);
					}
				}
				else if (invLine.getDbFlag() == 'U') {
					pdInvoiceLine.store(invLine);
				}

			}
		}
		
		boolean updateCreditSqueezeAmount = false;
		
		// Without a debtor the credit squeeze amount is never updated; otherwise it is updated
		// only for debtors that do not use consolidated invoices.
		if(pobj.getDebtor() != null) {
			updateCreditSqueezeAmount = !pobj.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice(); 
		}
		
		pdInvoiceHeader.updateInvoiceHeaderAmounts(pobj, true, false, false, updateCreditSqueezeAmount);
	}

	/**
	 * returns a virtual invoice header
	 * @param changedInvoiceLine
	 * @param newLine - flag indicating if changedInvoiceLine is new on edit
	 * @param specialChargesGenerated - flag passed on to the virtual invoice header computation
	 * @return invoice header
	 * @throws ServerArchipelException if the operation fails
	 */
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException{
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		// Tax groups for the customer's states are loaded only when the customer has states.
		if(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
			invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		}
		
		return invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, specialChargesGenerated);
	}
	
	/**
	 * returns a virtual invoice header for added invoice lines (edit)
	 * @param changedInvoiceLines - list of invoice lines that are added to the invoice
	 * @param newLine - flag indicating if changedInvoiceLine is new on edit
	 * @return invoice header
	 * @throws ServerArchipelException if the operation fails
	 */
	public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(ArrayList<InvoiceLine> changedInvoiceLines , boolean newLine) throws ServerArchipelException{
		InvoiceHeader ih = null;
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		boolean newObjAdded=false;
		
		for (InvoiceLine changedInvoiceLine : changedInvoiceLines) {
			if (ih != null){
				changedInvoiceLine.setInvoiceHeader(ih);
			}
			
			if(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
			}
			
			ih = invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, false);
			if (!newObjAdded){
				// The first changed line is placed at index 0 of the first computed virtual header
				// and every later line is computed against that same header, so the virtual result
				// accumulates all changed lines. The temporary entry is removed again before
				// returning.
				ih.getInvoiceLines().add(0,changedInvoiceLine);
				newObjAdded=true;
			}
		}
		
		// With an empty list, newObjAdded stays false and the method returns null, so callers must
		// handle a null header.
		if (newObjAdded)
			ih.getInvoiceLines().remove(0);
		
		return ih;
	}
	
	public PersistentObject getInvoiceLine(long id) throws ServerArchipelException{
		return billingService.getInvoiceLine(id);
	}
	
	/**
	 * Method to get the invoice line for the loss charge of the given wearer item id
	 * 
	 * @param wearerItemId
	 * @return the invoice line found for the given wearer item id,
	 * 		   null in case there is no such invoice line,
	 * 		   an empty invoice line product with id -1 if the lookup returns -1
	 * @throws ServerArchipelException
	 */
	public PersistentObject getInvoiceLineForLossCharge(long wearerItemId) throws ServerArchipelException {
		long invId = pdInvoiceLine.getInvoiceLineForLossCharge(wearerItemId);
		
		// The lookup result is read as a code: a positive value is a real invoice line id, 0 means
		// no line, -1 yields a placeholder product line with id -1, and any other negative value
		// also yields null.
		if(invId > 0) {
			return billingService.getInvoiceLine(invId);
		}

		if(invId == 0) {
			return null;
		}
		
		if(invId == -1) {
			return new InvoiceLineProduct(-1);
		}
		
		return null;
	}
		
	public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException {
		try{
			InvoiceLine obj = new InvoiceLineExcessAmount(id);
			pdInvoiceLine.load(obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			return null;
		}
	}
	
	/**
	 * Method to delete the invoice line and update invoice header amounts
	 *
	 * @param invoiceLine the invoice line object
	 * @param updateMinInvoiceAmount updates minimum invoice amount directly in edit
	 * @param updateSpecialCharges updates special charges directly in edit
	 * @throws ServerArchipelException if this operation fails
	 */
	@AbsTransactional(doCommit = true)
	public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		try {
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
			
			if(invoiceHeader.getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
			}
			
			boolean isPWBClientInvoice = (invoiceHeader.getInvoiceHeaderClient() != null);
			
			// The cost center is reloaded from the stored line before the line is removed on the
			// following steps, because after the removal it can no longer be read from the
			// database.
			if(!invoiceManualMaintenance.isSettlementActive()) {
				invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(invoiceLine.getID()));
			}
			// Tax handling for the change runs before the line is removed, while the line still
			// exists in the database.
			actionsForVertexWhenChangingAnInvoice(invoiceLine);
			pdInvoiceLine.remove(invoiceLine.getID());
			
			Currency plantCountryCurrency = null;
			Currency customerInvoiceCurrency = null;
			ArrayList<Currency> currencies = null;
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceHeader.getCustomer());
				
				customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
				plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
				
				invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
				invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				
				// The order is invoice currency, customer invoice currency, then plant currency;
				// later calls receive this list, so the order must be kept. The list stays null
				// when the INVOICECURRENCY module is absent.
				currencies = new ArrayList<Currency>();
				currencies.add(invoiceHeader.getCurrency());
				currencies.add(customerInvoiceCurrency);
				currencies.add(plantCountryCurrency);
			}
			
			// Client invoices always update the credit squeeze amount; for customer invoices it is
			// skipped only when the debtor uses consolidated invoices and this header is added to
			// a consolidated invoice.
			boolean updateCreditSqueezeAmount = true;
			
			if(!isPWBClientInvoice) {
				updateCreditSqueezeAmount = updateCreditSqueezeAmount &&
					(!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());
			}
			
			// Tax lines are recalculated locally only when the credit squeeze amount is updated,
			// the invoice was not converted from legacy, a tax line type exists for the plant, and
			// the VERTEXTAX module is absent.
			boolean updateTaxLines = updateCreditSqueezeAmount && !invoiceHeader.isConvertedFromLegacy() && (invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX));

			// The removed line is zeroed in memory so that the special charge, minimum amount and
			// tax recalculations below treat it as contributing nothing.
			invoiceLine.setAmount(0);
			invoiceLine.setAdjustmentAmount(0);
			invoiceLine.setAdjustmentReason(null);
			// The timestamp check can raise RecordChangedException, which is rethrown below with
			// the invoice-changed message.
			pdInvoiceHeader.checkTimestamp(invoiceHeader);
			
			// Special charges are recalculated only for customer invoices, never for client
			// invoices.
			if(!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
				invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()));
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),  PriceListPerCustomer.class);
				invoiceManualMaintenance.updatePercentageSpecialChargeLines(invoiceLine, true, updateTaxLines, specialChargePriceLists, currencies ,false);
				// Falls back to the invoice business unit when the line has no processing business
				// unit.
				long processBUid = invoiceLine.getProcessingBusinessUnit()==null?  
						invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID():
						invoiceLine.getProcessingBusinessUnit().getID(); 
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(),	true, updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader,	true, updateTaxLines, specialChargePriceLists);
			}
			
			// Line type 17 is excluded here, so deleting a line of that type does not trigger the
			// minimum invoice amount update.
			if(updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17 && invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxLines, false, false, currencies);
			}
			
			// Line type 18 and lines without a tax group are excluded from tax line recalculation.
			// For type 15, the line is cast to InvoiceLineVarious and its cost center is passed
			// along as the old cost center.
			if(updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup() != null) {
				CostCenter oldCostCenter = null;
				if(invoiceLine.getInvoiceLineType().getType() == 15 && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null) {
					oldCostCenter = ((InvoiceLineVarious)invoiceLine).getCostCenter();
				}
				
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, currencies);
			}
			// Header totals are recomputed only after every dependent line has been updated, so
			// they include those changes.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
			
			// The header is reloaded after the amounts update so that the currency header and its
			// lines are built from the stored totals.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
		} catch(RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		}
	}

	public boolean isInvoiceLineTypeDefinedForPlant(int invoiceLineType) throws ServerArchipelException{
		return isInvoiceLineTypeDefinedForPlant(invoiceLineType, true);
	}
	
	public boolean isInvoiceLineTypeDefinedForPlant(int invoiceLineType, boolean refresh) throws ServerArchipelException {
		return billingService.isInvoiceLineTypeDefinedForPlant(invoiceLineType, refresh);
	}
	
	/**
	 * Checks if erasing invoice line leads to creation of minimum invoice amount line
	 * or changing of the duplicate invoice line 
	 * @param invLine
	 * @param isCalledForDelete
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean shouldAddMinInvAmountLine(InvoiceLine invLine, boolean isCalledForDelete) throws ServerArchipelException {
		Customer c = invLine.getInvoiceHeader().getCustomer();
		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH(c.getID());
		if(!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
			return false;
		}
		
		double minInvoiceAmountPerCustomer = 0.0;
		// Customer invoices take the minimum from the customer for this header, and client
		// invoices take it from the client's invoice category.
		if(invLine.getInvoiceHeader().getInvoiceHeaderClient() == null){
			minInvoiceAmountPerCustomer = c.getMinimumInvoiceAmount(invLine.getInvoiceHeader());
		}else{
			Client cl = invLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
			minInvoiceAmountPerCustomer = cl.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		}
		// No line is needed when the minimum is zero or negative, or when this line alone already
		// reaches it.
		if(minInvoiceAmountPerCustomer <= 0 || minInvoiceAmountPerCustomer <= invLine.getAmount()) {
			return false;
		}
		
		return pdInvoiceLine.shouldAddMinInvAmountLine(minInvoiceAmountPerCustomer, invLine, isCalledForDelete);
	}
	
	public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		return pdInvoiceLine.getSumOfAmountsOrAdjustments(invoiceHeaderID);
	}
	
	/**
	 * Runs in its own new transaction, so its commit does not depend on the caller's transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList addManualInvoiceHeader(InvoiceHeader invoiceHeader, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU) throws ServerArchipelException {
		return (ArrayList) Main.getBean(ManualInvoiceService.class).addManualInvoiceHeader(invoiceHeader, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceBU);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void callVertexCalculateTax(InvoiceHeader pobj) throws ServerArchipelException {
		Main.getBean(VertexCalculateTaxService.class).processingForNewInvoice((InvoiceHeader) pobj);
	}
	
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateTaxesWithVertex(InvoiceHeader pobj) throws ServerArchipelException {
		Main.getBean(VertexCalculateTaxService.class).processingForExistingInvoice(pobj);
		
	}
	
	
	public InvoiceLineProduct getInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException{
		billingService.fillInfoForInvoiceLineProduct(invLine, newInvoiceLine);
		return newInvoiceLine;
	}

	
	@SuppressWarnings("unused")
	@AbsTransactional(doCommit = true)
	public long addManualCreditInvoiceHeader(List<InvoiceHeader> invoiceHeaders, boolean restoreCutOff) throws ServerArchipelException {
		// -1 is the return value when no credit header is created.
		long id = -1;
		List<InvoiceHeader> temp = new ArrayList<InvoiceHeader>();

		// in case @invoiceHeaders have been created by invoking a credit from a
		// split invoice than the split invoice must be removed from the
		// selection
		Iterator itH1 = invoiceHeaders.iterator();
		boolean restoreCutOffDate = false;
		String invoiceRemark = null;
		String internalRemark = null;
		ReasonCode creditReasonCode = null;
		while (itH1.hasNext()) {
			InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH1.next();
			// These values are captured before load() because reloading the header overwrites them
			// with the stored values; they are written back right after, so the caller's paid
			// flag, comments and credit reason survive the reload.
			restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
			invoiceRemark = originalInvoiceHeader.getInvoiceComments();
			internalRemark = originalInvoiceHeader.getInternalRemark();
			creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason() != null ? originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() : null;
			
			//this line must reset totals from @originalInvoiceHeader
			pdInvoiceHeader.load(originalInvoiceHeader);
			//restore the cutoff date
			originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
			
			originalInvoiceHeader.setInvoiceComments(invoiceRemark);
			originalInvoiceHeader.setInternalRemark(internalRemark);
			//restore the credit reason
			if (creditReasonCode != null) {
				// A reason object is created only when a credit reason has to be carried over; a
				// header without a reason and without a captured code stays without one.
				if (originalInvoiceHeader.getInvoiceHeaderReason() == null) {
					originalInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
				}
				originalInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
			}
			temp.add(originalInvoiceHeader);
		}

		Set<InvoiceHeader> splitInvoicesToRemove = new HashSet<InvoiceHeader>();
		// Every ordered pair is tested, including each header against itself, so a header is
		// dropped whenever any selected header reports it as a split-up of itself; removal happens
		// after the scan so indexes stay valid during both loops.
		for (int i = 0; i < temp.size(); i++) {
			for (int j = 0; j < temp.size(); j++) {
				if (billingService.isSplitUpInvoice(temp.get(i),temp.get(j)))
					splitInvoicesToRemove.add(temp.get(j));
			}
		}
		if (!splitInvoicesToRemove.isEmpty()) {
			temp.removeAll(splitInvoicesToRemove);
		}

		
		Iterator itH = temp.iterator();
		long childInvoiceID;
		List<String> comments = new ArrayList<String>();
		while (itH.hasNext()) {
			InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH.next();
			comments.clear();
			comments.add(originalInvoiceHeader.getInvoiceComments());
			comments.add(originalInvoiceHeader.getInternalRemark());
			creditReasonCode = null;
			if (originalInvoiceHeader.getInvoiceHeaderReason() != null && originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() != null) {
				creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode();
			}
			// A header whose parent id equals its own id is treated as a consolidated parent: each
			// child is credited first, then the parent itself is credited with the third argument
			// false instead of true.
			if (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {
				@SuppressWarnings("rawtypes")
				ArrayList childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(originalInvoiceHeader.getID());
				if (childInvoices != null && !childInvoices.isEmpty()) {
					@SuppressWarnings("unchecked")
					Iterator<Long> it = childInvoices.iterator();
					List<String> childComments;
					while (it.hasNext()) {
						childInvoiceID = it.next();
						// the list holds id and invoice number pairs; the number is skipped
						it.next();
						InvoiceHeader originalChildInvoiceHeader = new InvoiceHeader(childInvoiceID);
						pdInvoiceHeader.load(originalChildInvoiceHeader);
						childComments = new ArrayList<String>();
						//must set similar comments of the child credit
						String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
						String internalCommentsChild = originalInvoiceHeader.getInternalRemark().replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
						childComments.add(invoiceCommentsChild);
						childComments.add(internalCommentsChild);
						
						billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalChildInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, childComments, creditReasonCode);
					}
				}
				// Only the id from the last credit created in the loop is returned; -1 comes back
				// when every header was filtered out or the input list was empty.
				id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,originalInvoiceHeader.isAlreadyPaid(), false, comments, creditReasonCode);
  
			} else
				id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, comments, creditReasonCode);
		}
		return id;
	}
	
	/**
	 * Stores a changed invoice line and then recalculates dependent data in a fixed order:
	 * currencies, cost centers, special charges, minimum amount, tax lines, Vertex actions, header
	 * amounts and header currency. Later steps read amounts written by earlier ones.
	 */
	@AbsTransactional(doCommit = true)
	public void updateManualInvoiceLine(InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
		try {
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLine.getInvoiceHeader().getCustomer().getID());
			if(invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLine.getInvoiceHeader().getCustomer().getStates());
			}
			// The timestamp check runs before any write, so a header changed by another user ends
			// in RecordChangedException, reported below with the msgInvoiceChanged text.
			pdInvoiceHeader.checkTimestamp(invoiceLine.getInvoiceHeader());
			
			boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
			CostCenter oldCostCenter = null;
			//if product type is Activity check if cost center was changed and is not null
			if(!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
				// The old cost center is read before store() overwrites it; it is passed on to the
				// tax group update below.
				oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLine.getID());
				if(oldCostCenter != null
						&& invoiceLine.getCostCenter() != null
						&& !oldCostCenter.equals(invoiceLine.getCostCenter())){
					//if yes, delete the cost center info of the invoice line
					pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());
				}
			}
			
			// update Invoice Line
			pdInvoiceLine.store(invoiceLine);

			Currency plantCountryCurrency = null;
			Currency customerInvoiceCurrency = null;
			ArrayList<Currency> currencies = null;
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				customerInvoiceCurrency = invoiceLine.getInvoiceHeader().getCustomer().getInvoiceCurrency();
				plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID());
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLine.getInvoiceHeader().getCustomer());
				invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
				invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				currencies = new ArrayList<Currency>();
				currencies.add(invoiceLine.getInvoiceHeader()
						.getCurrency());
				currencies.add(customerInvoiceCurrency);
				currencies.add(plantCountryCurrency);
				boolean sameCurrency;
				Currency currency;
				// Indexes 0 to 2 are the invoice currency type values: header currency, customer
				// invoice currency and plant currency, in the order they were added. Null entries
				// are skipped, but the index still matches the position.
				for (int i = 0; i <= 2; i++) {
					currency = currencies.get(i);
					if(currency!=null) {
						sameCurrency = currency.equals(invoiceLine.getInvoiceHeader().getCurrency());
						InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceLine.getInvoiceHeader().getID());
						ihc.setCurrency(currency);
						ihc.setInvoiceCurrencyType(i);
						pdInvoiceHeaderCurrency.load(ihc);
						// The exchange rate comes from the stored header currency record of the
						// same type, so the line currency is built with the rate already saved for
						// this invoice.
						currency.setExchangeRate(ihc.getExchangeRate());								
						
						invoiceManualMaintenance.createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
					}
				}
			}
			
			if(!isPWBClientInvoice){
				// create cost center records when a cost center is set
				if (!invoiceManualMaintenance.isSettlementActive()) {
					if (invoiceLine.getCostCenter() != null) {
						invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
					}
				}
				
				// set all special charges collection of the IL
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
				
				// Update Special Charge
				if (updateSpecialCharges) {
					// Special charge price lists are fetched with the fixed code 10 for the
					// customer, valid at the invoice end date.
					List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(
							PricesPDHelper.class).getAllActivePriceLists(
									invoiceLine.getInvoiceHeader().getCustomer(),
									10,
									invoiceLine.getInvoiceHeader().getEndDate(),
									PriceListPerCustomer.class);
					invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxLines, specialChargePriceLists, false);
					boolean isPartialCredit = false;
					if (invoiceLine.getInvoiceHeader()
							.getCreditedInvoiceHeader() != null) {
						// The line counts as a partial credit only when the credited header has
						// credited value 3.
						isPartialCredit = invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader().getCredited() == 3;
					}
					// The processing business unit falls back to the invoice business unit when
					// the line has none.
					long processBUid = (invoiceLine.getProcessingBusinessUnit() == null) ? 
							invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLine.getProcessingBusinessUnit().getID();
					invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, isPartialCredit);
					invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
				}
			}			
			
			// Update Minimum Invoice Amount
			if (updateForMinimumInvoiceAmount) {
				// currencies stays null when the invoice currency module is off.
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
						invoiceLine.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			
			// Cost center records are created again after the special charge and minimum amount
			// updates, with the same conditions as the first call.
			if(!isPWBClientInvoice){
				// create cost center records when a cost center is set
				if (!invoiceManualMaintenance.isSettlementActive()) {
					if (invoiceLine.getCostCenter() != null) {
						invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
					}
				}
			}
			
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, true, oldCostCenter, currencies);
			}
			
			actionsForVertexWhenChangingAnInvoice(invoiceLine);
			
			// update Invoice Header Amounts
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			
			// Update invoiceheadercurrency
			if (systemSettingsAndModulesMgr
					.hasModule(ABSModules.INVOICECURRENCY)) {
				// The header is reloaded so the currency records are built from the amounts that
				// were just updated.
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(
						invoiceHeader, false);
			}
			

		} catch (RecordChangedException ex) {
			// The exception is rethrown with the localized msgInvoiceChanged message; any other
			// ServerArchipelException passes through unchanged.
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		} 
	}
	
	/**
	 * Next actions must be performed by Vertex Module when changing manually an invoice header
	 * @param invoiceLine, has al data of the modified invoice line and invoice header
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unused")
	public void actionsForVertexWhenChangingAnInvoice(InvoiceLine invoiceLine) throws ServerArchipelException {
		// Nothing happens unless the VERTEXTAX module is active.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			Main.getBean(VertexCalculateTaxService.class).actionsWhenChangingAnInvoice(invoiceLine.getInvoiceHeader().getID());
		}
	}
	
	/**
	 * Method for inserting a new invoice line.
	 * 
	 * @param valueObject
	 * @param updateForMinimumInvoiceAmount
	 * @param updateSpecialCharges
	 * @param updateTaxLines
	 * @return the added invoice line product
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public InvoiceLineProduct addManualInvoiceLineProduct(
			InvoiceLineProduct valueObject,
			boolean updateForMinimumInvoiceAmount,
			boolean updateSpecialCharges,
			boolean updateTaxLines
			) throws ServerArchipelException {

		InvoiceLineProduct ilp = null;
		ArrayList<Currency> currencies = null;
		try {
			
			// The timestamp is checked before anything is written, so a concurrent change aborts
			// the insert with RecordChangedException.
			pdInvoiceHeader.checkTimestamp(valueObject.getInvoiceHeader());
			boolean isPWBClientInvoice = valueObject.getInvoiceHeader()
					.getInvoiceHeaderClient() != null;
			
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(valueObject.getInvoiceHeader().getCustomer().getID());
			if (systemSettingsAndModulesMgr
					.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(valueObject.getInvoiceHeader().getCustomer());
				// Plant and customer currencies are set only when the maintenance bean has no
				// plant currency yet; an existing value is reused.
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(valueObject.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance.setCustomerInvoiceCurrency(valueObject.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
				}
				currencies = new ArrayList<Currency>();
				currencies
						.add(valueObject.getInvoiceHeader().getCurrency());
				currencies.add(invoiceManualMaintenance
						.getCustomerInvoiceCurrency());
				currencies.add(invoiceManualMaintenance.getPlantCountryCurrency());
			}
			if(valueObject.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(valueObject.getInvoiceHeader().getCustomer().getStates());
			}
			// The third argument reports whether the invoice currency module is active, so
			// currency lines are only handled when it is.
			ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(valueObject, updateTaxLines, systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
			
			// Update Special Charge
			if(!isPWBClientInvoice && updateSpecialCharges){
				
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(
						PricesPDHelper.class).getAllActivePriceLists(
								valueObject.getInvoiceHeader().getCustomer(),
								10,
								valueObject.getInvoiceHeader().getEndDate(),
								PriceListPerCustomer.class);
											
				invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, true, updateTaxLines, specialChargePriceLists, false);
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(valueObject.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(valueObject.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}
			
			// Update Minimum Invoice Amount
			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
						valueObject.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(valueObject, true,
						updateTaxLines, null, currencies);
			}
			
			actionsForVertexWhenChangingAnInvoice(valueObject);
			
			// The header is reloaded before the amounts are recomputed, so the update works on
			// stored values that include the new line and its charges.
			pdInvoiceHeader.load(valueObject.getInvoiceHeader());
			// updateTaxLines is passed in the position that updateManualInvoiceLine fills with
			// updateCreditSqueezeAmount.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(valueObject.getInvoiceHeader(), true, true, true, updateTaxLines);
			
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)){
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(valueObject.getInvoiceHeader(),false);
			}
			
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe){
			throw snvfe;
		}
		return ilp;
	}


	@AbsTransactional(doCommit = true)
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines) throws ServerArchipelException {
		InvoiceLineVarious ilv = null;
		try {
			// An invoice that has a client header is a PWB client invoice and never gets the
			// special charge updates below.
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;
			// Checks the header timestamp before any change, so a header changed by someone else
			// raises RecordChangedException, which is rethrown with the localized invoice-changed
			// message.
			pdInvoiceHeader.checkTimestamp(invoiceLineVarious.getInvoiceHeader());
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineVarious.getInvoiceHeader().getCustomer().getID());
			// Currency conversion
			ArrayList<Currency> currencies = null;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineVarious.getInvoiceHeader().getCustomer());

				// Plant and customer currencies are looked up only on the first pass, while the
				// maintenance bean has no plant currency yet; on later calls currencies stays null
				// and is passed on as null to the update steps below.
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance.setCustomerInvoiceCurrency(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
					// Order of this list is header currency, customer invoice currency, then plant
					// currency.
					currencies = new ArrayList<>();
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCurrency());
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					currencies.add(plantCountryCurrency);
				}
			}

			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
			}
			// Adds the line first; special charges, minimum amount and tax group lines are
			// recalculated from it afterwards, so this call must come before them.
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(invoiceLineVarious, updateTaxLines, systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
			if (!isPWBClientInvoice && updateSpecialCharges) {
				// Loads the customer's active price lists of type 10 valid at the invoice end
				// date; they feed all three special charge updates below.
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLineVarious.getInvoiceHeader().getCustomer(), 10, invoiceLineVarious.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);
				invoiceManualMaintenance.updatePercentageSpecialChargeLines(ilv, true, updateTaxLines, specialChargePriceLists, currencies, false);
				// Uses the line's processing business unit when set, otherwise the invoice
				// business unit.
				long processBUid = invoiceLineVarious.getProcessingBusinessUnit() == null ? invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLineVarious.getProcessingBusinessUnit().getID();
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}
			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, false, false, currencies);
			}
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
			}

			// Vertex actions and the header amount totals run after all line changes, so the
			// totals include the special charge, minimum amount and tax lines created above.
			this.actionsForVertexWhenChangingAnInvoice(invoiceLineVarious);
			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineVarious.getInvoiceHeader(), true, true, true, updateTaxLines);

			// With invoice currencies on, the header is reloaded so the currency header and lines
			// are rebuilt from the totals just stored.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
			return ilv;
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), this.getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		}
	}

	@AbsTransactional(doCommit = true)
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		// Cancels first; the Vertex batch check then sees this invoice with cancelled status, and
		// the route control totals are recomputed without it.
		billingService.cancelInvoiceHeader(invoiceHeaderToCancel);
		this.updateVertexBatchStatus(invoiceHeaderToCancel);
		List<RouteControl> routeControls = new ArrayList<>();
		// An invoice without a route control passes an empty list to the totals update.
		if (invoiceHeaderToCancel.getRouteControl() != null) {
			routeControls.add(invoiceHeaderToCancel.getRouteControl());
		}
		pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
	}

	/**
	 * Clears the Vertex batch of the invoice once every invoice in its Vertex transaction log is cancelled
	 *
	 * @param invoiceHeaderToCancel cancelled invoice
	 * @throws ServerArchipelException
	 */
	public void updateVertexBatchStatus(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			// Resolves the cancelled invoice status ID once, so the filter below compares IDs
			// rather than status objects.
			long invoiceStatusIdCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			List<InvoiceHeader> listOfInvoicesFromVertexTransactionLog = pdVertexTransactionLog.getListOfInvoicesFromVertexTransactionLog(invoiceHeaderToCancel);
			List<InvoiceHeader> filteredInvoicesList = listOfInvoicesFromVertexTransactionLog.stream()
					.filter(invoice -> invoice.getStatus().getID() == invoiceStatusIdCancelled)
					.collect(Collectors.toList());
			// Clears the batch only when the log has at least one invoice and every logged invoice
			// is cancelled; an empty log list leaves the batch untouched, and a single invoice
			// still open keeps it.
			if (!filteredInvoicesList.isEmpty() && filteredInvoicesList.size() == listOfInvoicesFromVertexTransactionLog.size()) {
				pdInvoiceHeader.updateVertexBatchStatus(List.of(Long.valueOf(invoiceHeaderToCancel.getInvoiceNumber())));
				if (invoiceHeaderToCancel.getRouteControl() != null) {
					// Nulls VERTEXQUOTEBATCHID in the route control extra info row keyed by the
					// invoice's route control ID; skipped when the invoice has no route control.
					pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(invoiceHeaderToCancel.getRouteControl().getID()), "VERTEXQUOTEBATCHID", null, 1);
				}
			}
		}
	}

	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Refreshes the cached database info before each lookup so values are current.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		return invoiceManualMaintenance.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerID);
	}

	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		return this.getSpecialChargeCollection(invoiceLine, true);
	}

	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
		return billingService.getSpecialChargeCollection(invoiceLine, refresh);
	}

	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
		InvoiceLine ret = null;
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		ret = invoiceManualMaintenance.fillVirtualInvoiceLineManual(invLine);
		return ret;
	}

	public ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, Language language, boolean allBusinessUnits) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, language);
	}

	/**
	 * Adds a payment document
	 *
	 * @param obj payment
	 * @param payments payment application
	 * @param difference cash payment or payment difference
	 * @param discount whether the difference is applied as discount
	 * @return long payment ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj, List<ARTransaction> payments, double difference, boolean discount)
			throws ServerArchipelException {
		// Creates the payment before applying cash, because applyCash needs the ID that
		// addARTransaction sets on obj.
		long parentID = this.addARTransaction(obj);
		billingService.applyCash(payments, obj.getID(), difference, discount, null, (byte) 1);
		return parentID;
	}

	/**
	 * Adds payment document
	 *
	 * @param obj PyamentDocument object
	 * @throws ServerArchipelException
	 * @return Payment id
	 */
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj) throws ServerArchipelException {
		// The new ID is set back on obj so callers and the credit card record can use it.
		long id = pdARTransaction.create(obj);
		obj.setID(id);
		if (obj.getCreditCardTransaction() != null) {
			pdCreditCardTransaction.create(obj.getCreditCardTransaction());
		}
		return id;
	}

	@AbsTransactional(doCommit = true)
	public long addCreditCardOnDemandTransaction(BusinessUnit businessUnit, String profileNumber, double amount) throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setBusinessUnit(businessUnit);
		cct.setCreationDate(new Date(System.currentTimeMillis()));
		cct.setOrigin(6);
		cct.setStatus(0);
		cct.setProfileNumber(profileNumber);
		cct.setMerchantID(businessUnit.getMerchantId());
		cct.setAmount(amount);
		return pdCreditCardTransaction.create(cct);

	}


	@AbsTransactional(doCommit = true)
	public void updateARTransaction(PersistentObject obj) throws ServerArchipelException {
		ARTransaction at = (ARTransaction) obj;
		pdARTransaction.store((ARTransaction) obj);
		if (at.getCreditCardTransaction() != null) {
			// A credit card record flagged 'D' is removed; one with an ID of zero or less is new
			// and is created; any other is stored.
			if (at.getCreditCardTransaction().getDBFlag() == 'D') {
				pdCreditCardTransaction.remove(at.getCreditCardTransaction().getID());
			} else if (at.getCreditCardTransaction().getID() <= 0) {
				pdCreditCardTransaction.create(at.getCreditCardTransaction());
			} else {
				pdCreditCardTransaction.store(at.getCreditCardTransaction());
			}
		}
	}

	/**
	 * Returns list of debit payments within a given range
	 *
	 * @param filterOpen only open debit payments, ignoring the date range
	 * @param customerID customer ID
	 * @param lFromDate from date as long
	 * @param lToDate to end date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getDebitARTransactions(boolean filterOpen, long customerID, long lFromDate, long lToDate, boolean allBusinessUnits)
			throws ServerArchipelException {
		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		java.sql.Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			// With filterOpen the date range is ignored and all open debits are returned.
			if (filterOpen) {
				return pdARTransaction.getOpenDebitARTransactions(customerID, allBusinessUnits, true, false, true, -1);
			} else {
				return pdARTransaction.getDebitARTransactions(customerID, fromDate, toDate, allBusinessUnits, true, false, true, -1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of credit payments for specifc customer for a given range
	 *
	 * @param customerID customer ID
	 * @param lFromDate from date as long
	 * @param lToDate to end date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getCreditARTransactions(long customerID, long lFromDate, long lToDate, boolean allBusinessUnits)
			throws ServerArchipelException {
		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		java.sql.Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			return pdARTransaction.getCreditARTransactions(customerID, fromDate, toDate, allBusinessUnits, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of credit payments for specifc customer from a given date for usage in WEB
	 *
	 * @param customerLinkID customer ID
	 * @param lFromDate from date as long
	 * @return ArrayList collections of ARTransactions objects
	 * @throws ServerArchipelException
	 */
	public ArrayList getFromDateCreditARTransactionsForWeb(long customerLinkID, long lFromDate) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		// get payments
		ArrayList transactions = pdARTransaction.getCreditARTransactions(customerLinkID, fromDate, null, true, false);

		// get payment details for each transaction.
		if (transactions != null && !transactions.isEmpty()) {
			Iterator it = transactions.iterator();
			// for each credit payment get details
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();

				String savRemitt = at.getRemitIdentification();
				// get payments details for credit.
				List<CashApplication> data = pdARTransaction.getDebitsForCredit(at.getID(), at.getBillToCustomerLinK().getID(), savRemitt, at.getArtransactionDate(), -1);

				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = itt.next();
						ARTransaction det = detCA.getDebitARTransaction();
						InvoiceHeader ih = (InvoiceHeader) det.getInvoiceHeader();
						// Keeps only applied details whose debit has no invoice, has no parent
						// invoice, or is itself the parent; unapplied details and child invoices
						// are dropped.
						if (!(detCA.isUnapplied_YN()) && (ih == null || ih.getParentInvoiceHeaderID() <= 0
								|| ih.getID() == ih.getParentInvoiceHeaderID())) {
							// get type for details of arTransaction (= debit payment for credit)
							if (det.getARTransactionType() != null) {
								pdARTransactionType.loadInfo(det.getARTransactionType());
							}
						} else {
							itt.remove();
						}
					}
					at.setPayments(data);
				} else {
					// Credits without any debit details get null payments rather than an empty
					// list.
					at.setPayments(null);
				}
			}
			return transactions;
		}
		return null;
	}

	/**
	 * Returns list of all open credit payments for specifc customer
	 *
	 * @param customerLinkID customer ID in customer link table
	 * @return ArrayList collections of ARTransactions objects or null on error
	 * @throws ServerArchipelException
	 */
	public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
			throws ServerArchipelException {
		try {
			return pdARTransaction.getOpenCreditARTransactions(customerLinkID, allBusinessUnits);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Get all debit application data for the CREDIT
	 *
	 * @param paymentID CREDIT payment document ID
	 * @param businessUnitID plant ID
	 * @param custID customer id
	 * @param remitID additional information for search
	 * @param ldate date
	 * @return List<CashApplication> list of details paying selected credit
	 * @throws ServerArchipelException
	 */
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID,
			long ldate, long businessUnitID) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		try {
			return pdARTransaction.getDebitsForCredit(paymentID, custID, remitID, date, businessUnitID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	/**
	 * Returns list of debit payments from a given date, filtered by age
	 *
	 * @param custID customer ID
	 *
	 * @param lFromDate from date as long
	 * @param type -1 for all debit payments, otherwise open ones filtered by age (0, 30, 60, 90)
	 * @param languageID language code
	 * @param webUserID Web-user id
	 * @return ArrayList collections of ARTransactions objects (debit AR transactions)
	 * @throws ServerArchipelException
	 */
	public List<ARTransaction> getDebitARTransactionsForWEB(long custID, long lFromDate, int type, long languageID, long webUserID)
			throws ServerArchipelException {

		java.sql.Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		List<ARTransaction> transactions = null;
		// A type of -1 lists all debits from the start date; any other type lists open debits and
		// then filters them by age.
		if (type == -1) {
			transactions = pdARTransaction.getDebitARTransactions(custID, fromDate, null, true, false, true, false, webUserID);
		} else {
			transactions = pdARTransaction.getOpenDebitARTransactions(custID, true, false, true, false, webUserID);
		}

		if (transactions != null && !transactions.isEmpty()) {
			int arAgingMethod = billingService.getARAggingMethod();
			// age is declared outside the loop, so a date matching no branch keeps the value from
			// the previous transaction.
			int age = 0;
			java.sql.Date startDate = null;
			java.sql.Date startDate30 = null;
			java.sql.Date startDate60 = null;
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
			int currentYear = ABSDateUtils.getYearNumber(currentDate);

			// aging by month: start dates of the current and the two previous periods
			if (arAgingMethod == 2) {
				startDate = billingService.getStartDate(1, currentMonth, currentYear);
				startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
				startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
			}

			// now filter by age and get details
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = it.next();

				boolean ok = true;
				// first check age
				if (fromDate != null) {
					// evaluate age
					if (arAgingMethod == 1) {
						if (type == 0) {
							// Debits with an open amount of zero are filtered out for every type
							// except -1.
							ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
						}
						if (type == 30) {
							ok = at.getAge() > 30 && at.getAmountOpen() != 0;
						}
						if (type == 60) {
							ok = at.getAge() > 60 && at.getAmountOpen() != 0;
						}
						if (type == 90) {
							ok = at.getAge() > 90 && at.getAmountOpen() != 0;
						}

					} else {
						// Maps the period into a day-like age: after startDate gives 1, after
						// startDate30 gives 31, after startDate60 gives 61, otherwise 91, so the
						// same thresholds as method 1 apply.
						if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate) > 0){
							age = 1;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate30) > 0 && ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate) <= 0){
							age = 31;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate60) > 0 && ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate30) <= 0){
							age = 61;
						} else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(),startDate60) <= 0){
							age = 91;
						}

						if (type == 0) {
							ok = age <= 30 && at.getAmountOpen() != 0;
						}
						if (type == 30) {
							ok = age > 30 && at.getAmountOpen() != 0;
						}
						if (type == 60) {
							ok = age > 60 && at.getAmountOpen() != 0;
						}
						if (type == 90) {
							ok = age > 90 && at.getAmountOpen() != 0;
						}
					}
				}
				// Removal goes through the iterator so the list can be changed while it is walked.
				if (!ok) {
					it.remove();
					continue;
				}

				List<CashApplication> data = pdARTransaction.getCreditsForDebit(at.getID(), languageID);
				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						// remove unapplied
						CashApplication detCA = itt.next();
						// Unapplied cash applications are dropped from the details.
						if (detCA.isUnapplied_YN()) {
							itt.remove();
						}
					}
					at.setPayments(data);
				} else {
					at.setPayments(null);
				}
			}
		}
		return transactions;
	}


	/**
	 * Get all credit application data for the DEBIT
	 *
	 * @param arTransactionID DEBIT payment document id
	 * @return List<CashApplication> list of cash applied to selected debit
	 * @throws ServerArchipelException
	 */
	public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException {

		try {
			return pdARTransaction.getCreditsForDebit(arTransactionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}

	public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
		RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
		return rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
	}

	@AbsTransactional
	public ArrayList generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, List<RouteControl> routeControls, int sortingType, boolean routeList,
	                                          String dialogCode) throws ServerArchipelException {
		try {
			InvoiceGeneratorDirectEU invoiceGeneratorDirectEU = Main.getBean(InvoiceGeneratorDirectEU.class);
			InvoiceParametersForDirectDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForDirectDTO();
			invoiceParametersForGlobalUseDTO.setCallbackobject(pl);
			invoiceParametersForGlobalUseDTO.setSorttype(sortingType);
			invoiceParametersForGlobalUseDTO.setRoutelist(routeList);
			invoiceParametersForGlobalUseDTO.setInvoiceBU(invoiceBU);
			invoiceParametersForGlobalUseDTO.setDialogcode(dialogCode);
			invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");
			return invoiceGeneratorDirectEU.doGenerate(routeControls, invoiceParametersForGlobalUseDTO);
		} catch (ProcessCancelledException pce) {
			// A cancelled generation is only logged, and the method then returns null.
			ExceptionHandlerServer.handleWithLogOnly(pce, dialogCode);
		}
		return null;
	}
	
	@Override
	public boolean existsCurrency(long currencyID, long customerInvoiceCurrencyID, long startdate) throws ServerArchipelException {
		Date d = ABSDateUtils.fromLongToDate(startdate);
		try {
			// True when at least one exchange rate exists for the two currencies at the given
			// date; on error the exception is handled and false is returned.
			return !pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currencyID, customerInvoiceCurrencyID, d).isEmpty();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return false;
	}


	/**
	 * Runs a revenue forecast as a fixed sequence: generate test invoices, finalize them,
	 * optionally post them to the ledger, optionally write them to WeekStatistics, then remove
	 * them again. It returns false only when step 1 or step 2 throws. Failures in the later steps
	 * are logged and reported, and the method still returns true so that cleanup always gets its
	 * turn.
	 */
	public boolean generateRevenueForecastAndWeekStatistics(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo,
			boolean allCustomers, long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo,
			boolean allClients, Boolean isEndOfYearInvoicing, String dialogName, boolean weekStatistics,
			boolean postRevenueToLedger) throws ServerArchipelException {

		Date dcutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		ArrayList generatedInvoices;
		long clusterID, invoiceFrequencyID;
		long lgenerationDateOfInvoices = -1;
		Date generationDateOfInvoices = null;

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();

		// file logging
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		long absLogProcessJobID = -1;
		// A separate log process job is created only for destination values of 0 or 2 and up. For
		// -1 or 1, the job ID stays -1, and ScheduledProcessLogFile gets that -1 as its job ID.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			//create AbsLogProcessJob Object
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogName);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		String name = "GenerateRevenueInvoices";
		// The file name suffix is the start time, for example "20240131_14h05". The sdf pattern
		// produces this form.
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(ABSCalendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
		boolean areRevenueInvoices = true;

		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: "  + sdfTime.format(ABSCalendar.getInstance().getTime()));

			InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
			dto.setCallbackobject(pl);
			dto.setInvoiceBU(invoiceBU);
			dto.setCluster(cluster);
			dto.setInvoiceFrequency(invoiceFrequency);
			dto.setMinCustomerNo(minCustomerNo);
			dto.setMaxCustomerNo(maxCustomerNo);
			dto.setAllCustomers(allCustomers);
			dto.setCutOffDate(dcutOffDate);
			dto.setInvoiceDate(toDate);
			dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
			dto.setPwbCustomers(pwbCustomers);
			dto.setPwbSelection(pwbSelection);
			dto.setPwbClients(pwbClients);
			dto.setMinClientNo(minClientNo);
			dto.setMaxClientNo(maxClientNo);
			dto.setAllClients(allClients);
			dto.setProcessingFileName("GenerateTestInvoicesForRevenue");
			dto.setGenerateRevenueInvoices(true);
			generatedInvoices = generatePeriodicalInvoice(dto);
			// This timestamp is taken after generation finishes. Steps 2 and 6 pass it as the
			// from-date filter, with -999 as the to-date. Moving this line changes which invoices
			// those later steps pick up.
			generationDateOfInvoices = new Date(System.currentTimeMillis());
			lgenerationDateOfInvoices = ABSDateUtils.fromDateToLong(generationDateOfInvoices);

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " + sdfTime.format(generationDateOfInvoices));

		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while generating " +
					"revenue test invoices: " + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");
			// Nothing has been finalized yet, so returning here skips both the ledger step and the
			// cleanup step.
			return false;
		}

		ArrayList finalizedNormalInvoices = null;
		ArrayList finalizedConsolidatedInvoices = null;

		// A missing cluster or frequency is passed on as -1.
		clusterID = (cluster != null) ? cluster.getID() : -1;
		invoiceFrequencyID = (invoiceFrequency != null) ? invoiceFrequency.getID() : -1;
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP2: Finalize revenue invoices'. Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
			//finalize revenue test invoices(normal invoices)
			billingService.showMessage(proxyPL, logProcessing,"FIRST FINALIZE 'NORMAL' INVOICES IF ANY: ");
			// Action type 2 selects status "IN"/"1" and checks consolidated invoices. It goes
			// through the finalize branch of getInvoicesToPrint, so this call returns the
			// finalized invoices rather than the selection. Because finalizeRevenueInvoices is
			// true, that method leaves proxyPL running.
			finalizedNormalInvoices = getInvoicesToPrint(proxyPL, 2, clusterID, invoiceFrequencyID, minCustomerNo,
					maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false, 
					false, true, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false,
					false, false, invoiceBU, false, areRevenueInvoices, postRevenueToLedger, false);
			if (finalizedNormalInvoices == null || finalizedNormalInvoices.isEmpty())
				billingService.showMessage(proxyPL, logProcessing,"NO FINALIZED NORMAL INVOICES!");

			billingService.showMessage(proxyPL, logProcessing,"NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: ");
			finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL, false, 
					lgenerationDateOfInvoices, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, 
					-1, -1, -999, -999, false, -999, false, false, true, false, areRevenueInvoices, postRevenueToLedger, false);
			// Only consolidated invoices allowed for finalizeRevenueInvoices are kept, so the
			// emptiness check below and the later steps see the filtered list.
			InvoiceHeader.filterAllowableFor(finalizedConsolidatedInvoices, InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);


			if (finalizedConsolidatedInvoices == null || finalizedConsolidatedInvoices.isEmpty()) 
				billingService.showMessage(proxyPL, logProcessing,"NO FINALIZED CONSOLIDATED INVOICES!");

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

		}catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." +
					ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
			// Returning here also skips step 6.
			return false;
		}

		// An error while posting is only logged, and the run goes on to week statistics and
		// cleanup.
		if (postRevenueToLedger) {
			try {
				//Post the revenue test invoices to the ledger  (normal invoices and consolidate invoices)
				billingService.showMessage(proxyPL, logProcessing,"STARTED 'STEP3: Post the revenue to the ledger'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
				// Export runs when either list holds invoices. The other list may then be null or
				// empty when it is handed to exportInvoices.
				if ((finalizedNormalInvoices != null) && (!finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null) && (!finalizedConsolidatedInvoices.isEmpty())) {
					ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
					exportRevenueInvoices.exportInvoices(proxyPL, finalizedNormalInvoices, finalizedConsolidatedInvoices);
				} else
					billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !");

				billingService.showMessage(proxyPL, logProcessing,"ENDED 'STEP3: Post the revenue to the ledger'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while Posting the " +
						"revenue to the ledger."
						+ ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error while Posting the revenue to the ledger.");
			}
		}

		if (weekStatistics) {
			try {
				billingService.showMessage(proxyPL, logProcessing,  "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));

				//get all normal invoices from invoicing period and write them in WeekStatistics table
				if (finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty())
					runThroughProxy(this).fillWeekStatistics(finalizedNormalInvoices, areRevenueInvoices);
				else
					billingService.showMessage(proxyPL, logProcessing,"NO finalized normal invoices found to write to " + "WEEKSTATISTICS! ");

				// and consolidated invoices
				if (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())
					runThroughProxy(this).fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
				else
					billingService.showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to " + "WEEKSTATISTICS! ");

				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" +
						ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error while filling WeekStatistics table");
			}
		}

		// remove the generated revenue invoices again; when finalized invoices exist, cleanup runs with
		// action type 2 and then a second time with action type 1
		if (generatedInvoices != null && (generatedInvoices == null || !generatedInvoices.isEmpty())) {
			// Cleanup uses action type 2 when anything was finalized, followed by a second pass
			// with action type 1. With nothing finalized, only the type 1 pass runs.
			int cleanActionType = ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty())
					|| (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())) ? 2 : 1;
			try {
				billingService.showMessage(proxyPL, logProcessing,"Started 'Step6: Remove the revenue invoices'. START Time: " + sdfTime.format(ABSCalendar.getInstance().getTime()));
				runThroughProxy(this)
						.cleanupInvoices(proxyPL, cleanActionType, clusterID,
								invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false,
								false, pwbCustomers, pwbSelection, allCustomers,
								pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);

				// second cleanup pass if necessary
				if (cleanActionType == 2) {
					// The second pass reuses every filter from the first pass, including the same
					// generation timestamp.
					cleanActionType = 1;
					runThroughProxy(this)
							.cleanupInvoices(proxyPL, cleanActionType, clusterID,
							invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices, -999, false,
							false, pwbCustomers, pwbSelection, allCustomers,
							pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				}

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing,"Error while removing the revenue " +
						"invoices"	+ ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
			}
		}else {
			billingService.showMessage(proxyPL, logProcessing," 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
		}
		if (proxyPL != null) {
			// This closes the progress process that getInvoicesToPrint left open because
			// finalizeRevenueInvoices was true.
			proxyPL.endProcess(getSession());
		}
		if (logProcessing != null) {
			logProcessing.end();
		}
		return true;
	}

	/**
	 * This runs in its own committed transaction, so statistics that are written stay written even
	 * if the caller's transaction later fails. Callers go through runThroughProxy(this) because a
	 * plain this-call would bypass the Spring proxy and its transaction settings.
	 */
	@AbsTransactional(doCommit = true,
			propagation = AbsPropagation.REQUIRES_NEW)
	@SuppressWarnings("unchecked")
	public void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		pdWeekStatistics.fillWeekStatistics(invoiceHeaders, generateRevenueInvoices);
	}

	/**
	 * The action type decides the behaviour. Types 1 and 2 select status "IN"/"1", and the others
	 * select "IN"/"2". Type 2 finalizes and may export. Type 4 only exports. Other types return
	 * the selection unchanged. Any exception is logged, shown on proxyPL, and turned into a null
	 * return.
	 */
	public ArrayList getInvoicesToPrint(ProxyCallbackProgressListener proxyPL,
			int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
			long maxInvoiceNr, long lfromDate, long ltoDate,  boolean hasExportSystem, boolean excludeCustInACluster,
			boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices,
			boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean fillWeekStatistics, boolean finalizeRevenueInvoices,
			boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {

		// A null business unit defaults to the session's current business unit.
		if (startBusinessUnit == null)
			startBusinessUnit = getSession().getCurrentBusinessUnit();

		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		try {
			// This starts the process only if the caller has not already started it, so a
			// caller-run sequence keeps a single progress run.
			if(proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
      
			long statusID = 0;
			if ((actionType == 1) || (actionType == 2)) {
				statusID = appServerCache.getStatusID("IN", "1", getSession()
						.getLocale());
			} else
				statusID = appServerCache.getStatusID("IN", "2", getSession()
						.getLocale());

			// Consolidated invoices are checked only for types 2 and 3.
			boolean checkConsolidatedInvoice = ((actionType == 2) || 
					(actionType == 3));
			boolean consolidatedInvoice = false;
			//is set to true in order to sort by customer number    
			boolean sortByDelToCustomerNumber = (actionType == 1);
			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			boolean hasTeapps = systemSettingsAndModulesMgr.hasModule(ABSModules.TEAPPS);
			ArrayList data = null;
			// For UND with type 4, the query is skipped and data stays null. The UND export then
			// receives null together with fromDate.
			if (!(isUnd && (actionType == 4))) {
				data = pdInvoiceHeader.getInvoicesToPrint(clusterID,
						invoiceFrequencyID, minCustomerNr, maxCustomerNr,
						minInvoiceNr, maxInvoiceNr, fromDate, toDate,
						statusID, checkConsolidatedInvoice, consolidatedInvoice, 
						sortByDelToCustomerNumber, (actionType == 2), 
						excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers,
						pwbClients, allClients, minClientNo, maxClientNo,
						includeExternalInvoices, includePayByInvoices, actionType,
						startBusinessUnit.getID(), finalizeRevenueInvoices, downPaymentInvoices);
			}


			if ((actionType == 2) || 
					(actionType == 4)) {
				// export only: UND export, EDI system or TEAPPS
				if (actionType == 4) {
					if (isUnd) {
						proxyPL.setNoOfUnitsBar(1);
						ExportInvoicesToUnd exportInvoicesToUnd  = (ExportInvoicesToUnd) Main.getBean(ExportInvoicesToUnd.class);
						exportInvoicesToUnd.exportInvoices(proxyPL, data, fromDate);
					} else {
						proxyPL.setNoOfUnitsBar(1);
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = (EDIFaktSystem) Main.getBean(EDIFaktSystem.class);
							// In the non-TEAPPS export-only path, the result of the EDI export is
							// returned directly, and data is not used.
							return ediFaktSystem.exportInvoicesToEDI(proxyPL,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,fromDate,toDate,excludeCustInACluster,excludeManualInvoices);
						} else {
							TeappsExport teapps = (TeappsExport) Main.getBean(TeappsExport.class);
							teapps.exportToTeapps(proxyPL, data);
							proxyPL.incrementBar();
						}
					}
				} else {
					// Finalization takes invoice IDs, not headers, so the selected headers are
					// reduced to their IDs here.
					ArrayList data2 = new ArrayList();
					Iterator it = data.iterator();
					while(it.hasNext()) {
						data2.add(Long.valueOf(((InvoiceHeader)it.next()).getID()));
					}
					// The bar has one unit for finalization, plus one more when an export follows.
					// Each export path below increments the bar twice within its unit.
					if (!hasExportSystem && !isUnd) {
						proxyPL.setNoOfUnitsBar(1);
					} else {
						proxyPL.setNoOfUnitsBar(2);
					}
					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					ArrayList result = invoiceFinalization.finalizeInvoices(proxyPL, data2, clusterID, 
							invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate,
							pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, 
							startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);
					if (isUnd) {
						proxyPL.incrementBar();
						ExportInvoicesToUnd exportInvoicesToUnd = (ExportInvoicesToUnd) Main.getBean(ExportInvoicesToUnd.class);
						// UND export receives the finalized result with no from-date. The
						// export-only path above passes fromDate instead.
						exportInvoicesToUnd.exportInvoices(proxyPL, result,null);
						proxyPL.incrementBar();
					} else if (hasExportSystem) {
						proxyPL.incrementBar();
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = (EDIFaktSystem) Main.getBean(EDIFaktSystem.class);
							ediFaktSystem.exportInvoicesToEDI(proxyPL,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,fromDate,toDate,excludeCustInACluster,excludeManualInvoices);
						} else {
							TeappsExport teapps = (TeappsExport) Main.getBean(TeappsExport.class);
							// TEAPPS receives the pre-finalization selection (data), not result.
							teapps.exportToTeapps(proxyPL, data);
						}
						proxyPL.incrementBar();
					}
					// WeekStatistics is filled here only for revenue finalization, and only when
					// something was finalized.
					if (fillWeekStatistics && finalizeRevenueInvoices && result != null && !result.isEmpty()) {
						runThroughProxy(this).fillWeekStatistics(result, finalizeRevenueInvoices);
					}
					return result;
				}
				// After a type 4 export, null is returned rather than the exported list.
				data = null;
			}

			return data;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if(proxyPL != null)
				proxyPL.setErrorMessage("ERROR " + e.getMessage());
			return null;
		} finally {
			// During revenue finalization the process is left open, and
			// generateRevenueForecastAndWeekStatistics ends it after step 6.
			if(proxyPL != null && !finalizeRevenueInvoices)
				proxyPL.endProcess(getSession());
		}
	}

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster,
			InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate, boolean excludeCustomersInCluster,
			long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers, int pwbSelection,
			boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
			boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, String dialogCode, 
			boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, long lDownPaymentsDate)
					throws ServerArchipelException {
		// This overload passes false and three nulls for the extra parameters of the full
		// generateInvoices. The down-payment date is passed through unchanged.
		return generateInvoices(pl, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
				lcutOffDate, lfromDate, ltoDate, linvoiceDate, excludeCustomersInCluster,
				lfromDateInAdvance, ltoDateInAdvance, onlySales, pwbCustomers, pwbSelection,
				pwbClients, minClientNo, maxClientNo, allClients, onlyGenerateCorectionInv,
				generateCreditInvoice, isEndOfYearInvoicing, corectionsOnly, dialogCode,  
				generateRevenueInvoices, closeActivitiesForPeriod, false, null, null, null, lDownPaymentsDate);
	}


   public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
      long minCustomerNo, long maxCustomerNo, boolean allCustomers, long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
      boolean excludeCustomersInCluster, long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
      int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
      boolean generateCreditInvoice, Boolean isEndOfYearInvoicing,
      boolean corectionsOnly, String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod,
      boolean directInvoiceAllServices, RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate) throws
      ServerArchipelException {
      Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
      Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
      Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
      Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
      Date fromDateInAdvance = ABSDateUtils.fromLongToDate(lfromDateInAdvance);
      Date toDateInAdvance = ABSDateUtils.fromLongToDate(ltoDateInAdvance);
   
      Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
      // A down payment date switches to down payment invoicing; all other filters and options are
      // then ignored.
      if(downPaymentsDate != null)
         return generateDownPaymentInvoice(pl, dialogCode, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers, linvoiceDate,
            lDownPaymentsDate, invoiceBU);

      InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
      dto.setCallbackobject(pl);
      dto.setInvoiceDate(invoiceDate);
      dto.setInvoiceBU(invoiceBU);
      dto.setCluster(cluster);
      dto.setInvoiceFrequency(invoiceFrequency);
      dto.setMinCustomerNo(minCustomerNo);
      dto.setMaxCustomerNo(maxCustomerNo);
      dto.setAllCustomers(allCustomers);
      dto.setCutOffDate(cutOffDate);
      dto.setFromDate(fromDate);
      dto.setToDate(toDate);
      dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
      dto.setFromDateInAdvance(fromDateInAdvance);
      dto.setToDateInAdvance(toDateInAdvance);
      dto.setOnlySales(onlySales);
      dto.setPwbCustomers(pwbCustomers);
      dto.setPwbSelection(pwbSelection);
      dto.setPwbClients(pwbClients);
      dto.setMinClientNo(minClientNo);
      dto.setMaxClientNo(maxClientNo);
      dto.setAllClients(allClients);
      dto.setOnlyGenerateCorectionInv(onlyGenerateCorectionInv);
      dto.setCorectionsOnly(corectionsOnly);
      dto.setGenerateCreditInvoice(generateCreditInvoice);
      dto.setCloseActivitiesForPeriod(closeActivitiesForPeriod);
      dto.setProcessingFileName("GenerateTestInvoices");
      dto.setDialogcode(dialogCode);
      dto.setDirectInvoiceAllServices(directInvoiceAllServices);
      dto.setRouteControl(rc);
      dto.setRouteStop(routeStop);
      dto.setStop(stop);

      // Periodical invoicing runs only when neither correction flag is set; either flag alone
      // sends the request to correction invoicing.
      if((!onlyGenerateCorectionInv) && (!corectionsOnly)) {
         return generatePeriodicalInvoice(dto);
      }
      return generateCorrectionInvoice(dto);

   }

   public void exportSoilTickets(CallbackObject progress, ArrayList routeControlIDs, boolean asc, String dialogCode)
      throws ServerArchipelException {
      Main.getBean(ExportSoilTicket.class).exportSoilTicketsFromRouteControlList(progress, routeControlIDs, dialogCode);
   }

   /**
    * Errors are logged only, and null is returned instead of throwing.
    */
   public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
      try {
         return pdARTransactionType.getARTransactionType(debitCredit, typeNumber);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;

   }

   /**
    * On error the failure is logged and null is returned.
    */
   public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws
      ServerArchipelException {
      ARTransactionType tt = null;

      try {
         tt = pdARTransactionType.getARTransactionTypeForUsage(usage, debitCredit, excludingArTransactionTypeId);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return tt;

   }

   public int getDefaultTypeNumber() throws ServerArchipelException {
      return pdARTransactionType.getDefaultTypeNumber();

   }

   @AbsTransactional(doCommit = true)
   public void applyCash(ArrayList debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
      // The last two arguments are passed fixed as null and 1 for every cash application made
      // through here.
      billingService.applyCash(debits, parentTransactionID, difference, discount, null, (byte) 1);

   }

   /**
    * On error the failure is logged and null is returned instead of a list.
    */
   public ArrayList getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
      try {
         return pdARTransaction.getAppliedDebits(artransactionID, remitbatchID);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;

   }

   public void generateStatement(CallbackObject pl, boolean genFinanceCharge, long lcutOffDateFinance, long layoutID, String dialogCode,
      DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
      Date cutOffDateFinance = ABSDateUtils.fromLongToDate(lcutOffDateFinance);
      StatementGenerator sg = Main.getBean(StatementGenerator.class);
      ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GenerateStatement", getSession(), true);
      try {
         proxyPL.startProcess();
         if(genFinanceCharge) {
            // kept in a transaction of their own before the statements, which take them in
            runThroughProxy(this).generateFinanceCharges(sg, proxyPL, cutOffDateFinance);
         }
         // A sort value of -1 means finance charges only, without statements.
         if(generateStatementsDlgFilterDTO.getSortOn() != -1) {
            // Called through the proxy so statement generation commits in its own transaction,
            // separate from the finance charge step.
            runThroughProxy(this).generateStatement(layoutID, sg, proxyPL, generateStatementsDlgFilterDTO);
         }
      } catch(Exception e) {
         ExceptionHandlerServer.handleWithLogOnly(e, "");
         proxyPL.setMessage("Error: " + e.getMessage());
         return;
      } finally {
         proxyPL.endProcess(getSession());
      }
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void generateFinanceCharges(StatementGenerator sg, ProxyCallbackProgressListenerWithLogger proxyPL, Date cutOffDateFinance) throws ServerArchipelException {
      sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void generateStatement(long layoutID, StatementGenerator sg, ProxyCallbackProgressListenerWithLogger proxyPL,
      DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
      int sortOn = generateStatementsDlgFilterDTO.getSortOn();
      long lcutOffDate = generateStatementsDlgFilterDTO.getLcutOffDate();
      long lstatementDate = generateStatementsDlgFilterDTO.getLstatementDate();
      long minCustNo = generateStatementsDlgFilterDTO.getMinCustNo();
      long maxCustNo = generateStatementsDlgFilterDTO.getMaxCustNo();
      long frequencyID = generateStatementsDlgFilterDTO.getFrequencyID();
      boolean includeZeroAmount = generateStatementsDlgFilterDTO.isIncludeZeroAmount();
      String minChainCode = generateStatementsDlgFilterDTO.getMinChainCode();
      String maxChainCode = generateStatementsDlgFilterDTO.getMaxChainCode();
      long defaultBUId = generateStatementsDlgFilterDTO.getDefaultBUId();
      Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
      Date statementDate = ABSDateUtils.fromLongToDate(lstatementDate);
      
      sg.generateStatementsOnTrans(proxyPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo, frequencyID, includeZeroAmount,
         minChainCode, maxChainCode, layoutID, defaultBUId, 0);
   }

   public PersistentObject getStatementHeader(long id) throws ServerArchipelException {
      InvoiceHeader invoiceHeader = new InvoiceHeader(id);
      pdInvoiceHeader.loadInfo(invoiceHeader);
      pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
      SelectionCriteria sc1 = new SelectionCriteria();
   
      // Lines are loaded by the statement header ID taken from the header just read.
      sc1.addCondition("statementHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
      invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(sc1));
      return invoiceHeader;
   }

   public ArrayList getStatementsForOpenCharges(ArrayList openCharges, long billToCustomerLink_ID) throws ServerArchipelException {
      return pdStatementHeader.getStatementsForOpenCharges(openCharges, billToCustomerLink_ID);
   }

   public ArrayList getStatementsForReprint(long ldate, long minCustNo, long maxCustNo, int sortOn, long frequencyID,
      String minChainCode, String maxChainCode, long layoutID, long defaultBUId) throws ServerArchipelException {
      Date date = ABSDateUtils.fromLongToDate(ldate);
      return pdStatementHeader.getStatementsForReprint(date, minCustNo, maxCustNo, sortOn, frequencyID, minChainCode,
         maxChainCode, layoutID, defaultBUId);
   }

   @AbsTransactional(doCommit = true)
   public ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Long> printStatementCutOffDateList)
      throws ServerArchipelException {
      return billingService.getInvoicesToPrintForStatement(statements, ABSDateUtils.fromLongListToDateList(printStatementCutOffDateList));
   }

   public PersistentObject getInvoiceInfoForPrinting(long invoiceId) throws ServerArchipelException {
      return pdInvoiceHeader.getInvoiceInfoForPrinting(invoiceId, 1);
   }

   public void completeSoilTicket(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException {
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      try {
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSoilTicket", getSession(), true);
         proxyPL.startProcess();
         proxyPL.setNoOfUnitsBar(routeControls.size());
         RouteControl rc;
         // Each route control is handled on its own; a failure on one is reported and the loop
         // moves on to the next.
         for(Iterator it = routeControls.iterator(); it.hasNext(); ) {
            rc = (RouteControl) it.next();
            try {
               SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
               settlementAndSoilCountProcessing.completeSoilTicketsForOneRouteControl(proxyPL, rc, false, false, false);
            } catch(ProcessCancelledException pce) {
               return;
            } catch(ServerArchipelException sae) {
               proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: " + sae.getMessage());
               ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());
            }
            // The bar advances also after a failed route control, so its count matches the list
            // size.
            proxyPL.incrementBar();
         }
      } finally {
         // The listener may be null when its construction failed, so it is only ended when it
         // exists.
         if(proxyPL != null) {
            proxyPL.endProcess(getSession());
         }
      }

   }

   /**
    * Completes the settlement of a single route control.
    */
   public List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
      if(pdRouteControl.isRouteControlSettledForWebX(routeControlID)) {
         // A route control already settled is rejected before any stamping, so a second request
         // cannot restamp or reprocess it.
         throw new ServerArchipelException(ExceptionTypeEnum.ROUTE_CONTROL_SETTLED.getType());
      }
      try {
         // Status 2 is stamped and the route control locked in its own committed transaction
         // before the settlement runs, so the mark is visible to other sessions while work is in
         // progress.
         runThroughProxy(this).stampCompleteSettlement(Arrays.asList(routeControlID), 2, 2, true);
   
         List<AbsLogProcessJobLine> absLogProcessJobLine =
            applicationAccessService.getLinesOfFirstLogPart(billingService.completeSettlementForWebX(routeControlID, dialogCode));
         return absLogProcessJobLine;
      } catch(ResourceBusyException e) {
         throw e;
      } catch(ServerArchipelException e) {
         // Any other failure rolls the stamp back to status 1 with origin 0, again in a separate
         // transaction, so the route control can be settled later.
         runThroughProxy(this).stampCompleteSettlement(Arrays.asList(routeControlID), 1, 0, false);
         throw e;
      }
   }

   /**
    * Runs in its own committed transaction so the stamp survives or is undone independently of the
    * surrounding settlement work.
    */
   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin, boolean lockRouteControls)
      throws ServerArchipelException {
      
      // Locking is requested when starting a settlement and skipped when resetting after a
      // failure.
      if(lockRouteControls){
         pdRouteControl.lockRouteControls(routeControlIDs);   
      }
      pdRouteControl.stampCompleteSettlement(routeControlIDs, settlementStatus, settlementOrigin);
   }

   public void setMessageAndHandleException(ProxyCallbackProgressListenerWithLogger proxyPL, Exception e) throws ServerArchipelException {
      if(proxyPL != null) {
         proxyPL.setMessage("Error: " + e.getMessage());
      }
      ExceptionHandlerServer.handle(e);
   }

   @AbsTransactional(doCommit = true)
   public List<InvoiceHeader> completeSettlement(CallbackObject pl, List<RouteControl> routeControlList, String dialogCode)
      throws ServerArchipelException {
      List<InvoiceHeader> result = new ArrayList<>();
      List<Long> routeControlIDs = routeControlList.stream().map(rc -> rc.getID()).collect(Collectors.toList());
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      try {
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSettlement", getSession(), true);
         proxyPL.startProcess();
         // Stamping goes through the proxy so the REQUIRES_NEW transaction applies; a direct call
         // on this would run inside the caller's transaction and the stamp would not be committed
         // on its own.
         runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 2, 1, true);
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
         result = settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControlIDs);
      } catch(ResourceBusyException e) {
         setMessageAndHandleException(proxyPL, e);
      } catch(Exception e) {
         // On any other failure the route controls are reset to status 1 and origin 0 before the
         // error is reported, so they are not left marked as in settlement.
         runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 1, 0, false);
         setMessageAndHandleException(proxyPL, e);
      } finally {
         if(proxyPL != null) {
            proxyPL.endProcess(getSession());
         }
      }
   
      // When an exception is handled without rethrowing, the result is the empty list created at
      // the start.
      return result;
   }

   public ArrayList<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc) throws ServerArchipelException {
      ArrayList<InvoiceHeader> statements = null;
      statements = pdStatementHeader.getCollection(sc);
      if((statements != null) && (!statements.isEmpty())) {
         for(Iterator it = statements.iterator(); it.hasNext(); ) {
            InvoiceHeader statement = (InvoiceHeader) it.next();
            SelectionCriteria sc1 = new SelectionCriteria();
   
            // Each statement gets its own lines, costing one query per statement.
            sc1.addCondition("statementHeader", 1, Long.valueOf(statement.getID()), 9);
            statement.setInvoiceLines(pdStatementLine.getCollection(sc1));
         }
      }

      return statements;
   }

   @AbsTransactional(doCommit = true)
   public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
      pdARTransaction.unapplyPayment(artransactionID, debitTransWithNeutralizingWriteOffs);
   }

   @AbsTransactional(doCommit = true)
   public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark)
      throws ServerArchipelException {
      pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
   }

   public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
      return pdARTransaction.isPaymentReversed(arTransactionID);
   }

   /**
    * The latest finance charge cut-off date is returned as a long for the client.
    */
   public long getMaxCutOffDate() throws ServerArchipelException {
      return ABSDateUtils.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
   }

   @AbsTransactional(doCommit = true)
   public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {
      int countMode = 0;
      try {
         pdSoilTicket.store(soilTicket);
      } catch(RecordChangedException rce) {
         billingService.reloadSoilQuantities(soilTicket, countMode); // first call the procedure to reload
                                                                     // the soil quantities,then store
         pdSoilTicket.store(soilTicket);
      }

      pdSoilTicket.updateSoilReasonability(soilTicket);

      // Only a route control whose soil count status is 1 moves to status 2; the row is locked
      // with NOWAIT so a concurrent holder causes a failure instead of a wait.
      if(soilTicket.getRouteControl() != null
         && soilTicket.getRouteControl().getSoilcountstatus() == 1) {
         pdRouteControl.lockRouteControl(routeControlID, "NOWAIT");
         pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControlID,
            Integer.valueOf(2));
      }
      // The follow-up processing runs only for tickets already marked processed.
      if(soilTicket.isProcessed()) {
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
         settlementAndSoilCountProcessing.processCompleteSoilTicket(routeControlID, soilTicket, false);
      }
   }

   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob) throws ServerArchipelException {
      // Defaults: not from the client, no cleanroom batch (-1), no customer container and -999 as
      // the sterilization date marker.
      processCompleteSoilCount(soilCount, useBatchJob, false, -1L, null, -999L);
   }

   @AbsTransactional(doCommit = true)
   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID,
      String customerContainer, long sterilizationDate) throws ServerArchipelException {
      billingService.processCompleteSoilCount(soilCount, useBatchJob, fromClient, cleanroomBatchID, customerContainer,
         sterilizationDate);
   }

   public ArrayList getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {
      ArrayList all = null;

      // Object caching is switched on before the definitions are read.
      Transaction.startCaching(CacheManager.OBJECTS);
      all = pdInvoiceAppendixDefinition.getCollection(sc);

      // A null or empty result is returned unchanged.
      if((all == null) || (all.isEmpty())) {
         return all;
      }

      String companyShortName = databaseSettingsCache.getCompanyShortName();
      // A missing company short name becomes empty, so every definition bound to a customer code
      // is removed.
      if(companyShortName == null) {
         companyShortName = "";
      }

      Iterator it = all.iterator();
      InvoiceAppendixDefinition iadef = null;

      while(it.hasNext()) {
         iadef = (InvoiceAppendixDefinition) it.next();
         // Definitions tied to another company's code are dropped; a null code applies to every
         // company.
         if((iadef.getCustomerCode() != null) && (!companyShortName.equalsIgnoreCase(iadef.getCustomerCode()))) {
            it.remove();
            continue;
         }
         // Definitions tied to a module are kept only when that module is licensed; the module
         // text must match an ABSModules constant, or valueOf throws.
         if(iadef.getModule() != null && !systemSettingsAndModulesMgr.hasModule(ABSModules.valueOf(iadef.getModule()))) {
            it.remove();
         }
      }
      return all;
   }

   public ArrayList getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
      Transaction.startCaching(CacheManager.OBJECTS);

      return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
   }

   public ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
      return pdInvoiceLine.getCostCenterReports(invoiceLineID);
   }

   public ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
      return pdInvoiceLine.getCostCenterReportLines(invoiceLineID);
   }


	

	/*
	 * (non-Javadoc)
	 * @see
	 * obvatia.bl.billing.IBillingMgr#loadCustomerInfoForInvoice(obvatia.bl
	 * .customer.Customer)
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		return loadCustomerInfoForInvoice(customer, false, -999);
	}
	
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		pdCustomer.loadCustomerInfoForInvoice(customer);
		if(customer.getDebtor().getCustomerBillingInfo() != null) {
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true, false));
		customer.setInvoiceComment(pdCustomerBillingComment.loadComment(customer.getID(), 1, activeInvoiceComments, ABSDateUtils.fromLongToDate(dateForComments)));
		
		if (customer.getStates() != null) {
			pdStates.load(customer.getStates());
		}
		if (customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}
		
		return customer;
	}	


	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			ArrayList data = pdARTransaction.getCollection(sc);
			proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, data);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void processInvoices(CallbackObject pl, ArrayList arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	public void processInvoices(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions){
		try {
			if (proxyPL != null && !proxyPL.isProcessStarted())
				proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, arTransactions);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (proxyPL != null)
				proxyPL.setMessage("Error: " + e.getMessage());
		} finally {			
			if (getSession() != null && proxyPL != null)
				proxyPL.endProcess(getSession());
			
		}
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact( CallbackObject pl, int period, int exportAccount, SelectionCriteria sc )
			throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		ArrayList arTransactions = pdARTransaction.getCollection(sc);
		
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {		
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu( CallbackObject pl, int period, int exportAccount, SelectionCriteria sc )
			throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		ArrayList arTransactions = pdARTransaction.getCollection(sc);
		
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	public ArrayList getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, ArrayList appendixes, boolean excludeCustInACluster, boolean applyAppendixFrequency) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, 
				fromDate, toDate, appendixes, excludeCustInACluster, applyAppendixFrequency);		
	}
	
	
	public ArrayList getInvoicesToPrintWithoutAppendix(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, boolean excludeCustInACluster)throws ServerArchipelException  {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoicesToPrintWithoutAppendix(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, 
				fromDate, toDate, excludeCustInACluster);
	}
	
	public ArrayList getInvoiceAppendixesToPrint(ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(appendixes, invoiceHeaders);
	}
	
	@AbsTransactional(doCommit = true)
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return billingService.resetExportedFlag(pdARTransaction.getCollection(sc));
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		return billingService.resetExportedFlag(transactions);
	}
	public List getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException{
	    	return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}
    
	public ArrayList getInvoicesToPrint(
		 	 CallbackObject pl,
		 	 int actionType,
		 	 long clusterID,
			long invoiceFrequencyID,
			long minCustomerNr,
			long maxCustomerNr,
			long minInvoiceNr,
			long maxInvoiceNr,
			long lfromDate,
			long ltoDate,
			boolean hasExportSystem,
			boolean excludeCustInACluster,
			boolean excludeManualInvoices,
			boolean pwbCustomers,
			int pwbSelection,
			boolean allCustomers,
			boolean pwbClients,
			boolean allClients,
			long minClientNo,
			long maxClientNo,
			boolean printInvoices,
			boolean includeExternalInvoices,
			boolean includePayByInvoices,
			BusinessUnit startBusinessUnit,
			String dialogCode, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
					"PrintEUInvoices", getSession(), true);
		}
		
			return getInvoicesToPrint(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
					minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, hasExportSystem, excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers,
					pwbClients, allClients, minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
					startBusinessUnit, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
		}
	
	
	public PersistentObject getCustomerInfoForPrint(PersistentObject obj) throws ServerArchipelException {
		return pdInvoiceHeader.getCustomerInfoForPrint(obj);
	}
	
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		return billingService.getInvoiceInfoForExport(obj);
	}
	
	public InvoiceHeader getInvoiceInfoAppendixForExport(InvoiceHeader obj) throws ServerArchipelException {
		pdInvoiceHeader.getInvoiceInfoForExport(obj);
		ArrayList alApp = pdInvoiceAppendix.getDNAppendixesForDirectInvoice(obj.getID());
		obj.setAllAppendixes(alApp);
		return obj;
	}
	
	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		return pdInvoiceHeader.getStatementInfoForExport(statementNumber);
	}
	
	public long countInvoicesToDelete(int actionType,  long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo
			) throws ServerArchipelException {
		
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		
		ArrayList invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(actionType, clusterID,
				invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster,  pwbCustomers,
				 pwbSelection,  allCustomers,  pwbClients,
				 allClients,  minClientNo,  maxClientNo, false);
		if (invoiceHeaderList == null)
			return 0;
		return invoiceHeaderList.size();
	}
	
	@AbsTransactional(doCommit = true)
	public void cleanupInvoices(CallbackObject pl, int actionType, long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, 
			boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo
			) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, false);
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore,
			boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices
			) throws ServerArchipelException {
		
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		
		Main.getBean(CleanupInvoices.class).cleanupInvoices(proxyPL, actionType, clusterID,
				invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, 
				allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);	
	}
	
	public ArrayList getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdARBalance.getCollection(sc);
	}
	
	@AbsTransactional(doCommit = true)
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException{
	    MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
	    try {
	    mairb.closeFinancialPeriod(pl);
	    }
	    catch(ProcessCancelledException pce){
	        ExceptionHandlerServer.addToLog("Process CloseFinancialPeriod cancelled by user!");
	        throw pce;
	    }
	}
	
	@AbsTransactional(doCommit = true)
	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException{
	    MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
	    try {
	    mairb.reopenFinancialPeriod(pl, arBalanceID);
	    }

	    catch(ProcessCancelledException pce){
	        ExceptionHandlerServer.addToLog("Process ReopenFinancialPeriod cancelled by user!");
	        throw pce;
	    }
	}
	
	public PackingNote getPackingNoteForSpecialOrder(long packingNoteID) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);
		List pnlLines = pdPackingNoteLine.loadAll(packingNote.getID());
		if (packingNote.getInvoiceStatus() == 2){
			if (billingService.checkInvoiceHeader(pnlLines)){
				PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
				if (pnLine.getInvoiceHeader()!=null){
					InvoiceHeader invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(pnLine.getInvoiceHeader().getID());
					invoiceHeader.setSpecial(true);
					pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
					packingNote.setInvoiceHeaderShortCut(invoiceHeader);
				}
				return packingNote;
			}
			else{
				return null;
			}
		}
		return null;
	}
	
	@AbsTransactional(doCommit = true)
	public PackingNote createSpecialOrder(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
			boolean loadAllspecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    
	    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
	    invoiceManualMaintenance.refreshDBInfoForManualIH();

	    if(loadAllspecialCharges) {
	    	for(Iterator it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator(); it.hasNext();) {
	    		InvoiceLine invoiceLine = (InvoiceLine) it.next();
	    		invoiceLine.setAllSpecialCharges(
	    				invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
	    	}
	    }
	    
		return specialOrderMaintenance.createSpecialOrderAndCommitChanges(packingNote, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrder(packingNote);
	}

	@AbsTransactional(doCommit = true)
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@AbsTransactional(doCommit = true)
	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
	}
	
	
	@AbsTransactional(doCommit = true)
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}
	
	public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber) throws ServerArchipelException {
	    Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
	    SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
	}
	
	/**
	 * @return the oldest invoice date.
	 * @throws ServerArchipelException
	 */
	public long getMinInvoiceDate()throws ServerArchipelException{
	    return ABSDateUtils.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate());
	}
	
	public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs) throws ServerArchipelException {
		printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
	}



    /**
     * The printer is chosen by the company short name, compared case-insensitively. Any unmatched
     * name uses the default text printer.
     */
    public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if(CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintAmeriPrideInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }else if(CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintInvoiceToTextFileParis.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }else{
            Main.getBean(PrintInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
        }
    }

    /**
     * A user cancellation is logged and then rethrown, so the caller still sees it.
     */
    @AbsTransactional(doCommit = true)
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType, String dialogCode) throws ServerArchipelException {
        try {
            RouteSettlementReportGenerator routeSettlementReportGenerator = Main.getBean(RouteSettlementReportGenerator.class);
            routeSettlementReportGenerator.printRouteSettlement(pl, routeControlIDList, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process PrintRouteSettlement cancelled by user!");
            throw pce;
        }
    }    

    
    /**
     * Only the HUE printer ignores languageID.
     */
    public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName(); 
        if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)){
            Main.getBean(PrintSoilTicketToTextFileHUE.class).printSoilTicket(pl, soilTicketIDList, dialogCode);
        }else{
            SoilTicketReportGenerator soilTicketReportGenerator = Main.getBean(SoilTicketReportGenerator.class);
            soilTicketReportGenerator.printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
        }
    }

    /**
     * The attachInvoices and printInvoiceDate parameters are not passed on. Only the list, sorting
     * type and dialog code reach the printer.
     */
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
        Main.getBean(PrintStatementToTextFile.class).printStatements(pl, statementNumberList, sortingType, dialogCode);
    }

    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        return billingService.getStopsForRCList(sc, rcIds);
    }

    public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
        return billingService.getAllStopsForMaps(sc, deliveredForRcID, isSettlementActive);
    }

    @AbsTransactional(doCommit = true)
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
        settlementAndSoilCountProcessing.createSoilTickets(pl, routeControls, dialogCode);
    }

    /**
     * Only active turnover groups are loaded, and each one is given the ledger accounts specific
     * to this country and market segment.
     */
    public ArrayList getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID) throws ServerArchipelException {
        ArrayList allTurnoverGroupsWithSpLedgerAcc = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("active", 1, "Y", 9);
        ArrayList allTurnoverGroups = pdTurnoverGroup.getCollection(sc, false);
        TurnoverGroup tg;
        for (Iterator it = allTurnoverGroups.iterator(); it.hasNext(); ) {
            tg = (TurnoverGroup) it.next();
            tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
            allTurnoverGroupsWithSpLedgerAcc.add(tg);
        }
        return allTurnoverGroupsWithSpLedgerAcc;
    }

    @AbsTransactional(doCommit = true)
    public void storeAllSpecificLedgerAccounts(List specificLedgerAccounts) throws ServerArchipelException {
        pdLedgerAcctsPerTurnovergroup.storeAllSpecific(specificLedgerAccounts);
    }

    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
        TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
        pdTurnoverGroup.loadInfo(tg);
        tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
        return tg;
    }

    /**
     * Errors from the cancellation loop are reported through the progress listener rather than
     * rethrown, and endProcess always runs. On such an error the returned count stays at 0.
     */
    @AbsTransactional(doCommit = true)
    public int cancelGeneratedInvoices(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelGeneratedInvoices", getSession(), true);
        int countManualInvoices = 0;
        int cancelRedeliveryInvoice = 0;
        boolean hasModuleVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        boolean hasModuleCreditFlow = systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITFLOW);
        boolean isSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        // If the setting cannot be read, the error is logged and 0 is used, which means redelivery
        // invoices are not handled.
        try {
            cancelRedeliveryInvoice = systemSettingsAndModulesMgr.getIntSettingValue("CANCELREDELIVERYINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CANCELREDELIVERYINVOICE");
            cancelRedeliveryInvoice = 0; //default value
        }
        try {
            proxyPL.startProcess();
            countManualInvoices = cancelGeneratedInvoicesTraitement(proxyPL, routeControls, countManualInvoices, cancelRedeliveryInvoice, hasModuleVertexTax, hasModuleCreditFlow, isSettlementActive);
        } catch (ResourceBusyException ex) {
            String message = "Error: Invoice Cancellation Process was already started" + (hasModuleVertexTax ? " or route is being processed by Vertex" : "") + ". ";
            proxyPL.setErrorMessage(message + ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        } catch (ServerArchipelException e) {
            proxyPL.setMessage("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
        return countManualInvoices;
    }

    /**
     * The countManualInvoices parameter is the starting value of the running total and the method
     * returns the updated total. An empty or null route control list returns -1, not 0, before
     * anything is locked.
     */
    public int cancelGeneratedInvoicesTraitement(ProxyCallbackProgressListenerWithLogger proxyPL, List<RouteControl> routeControls, int countManualInvoices, int cancelRedeliveryInvoice, boolean hasModuleVertexTax, boolean hasModuleCreditFlow, boolean isSettlementActive) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(routeControls)) {
            return -1;
        }
        boolean hasUnfCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        proxyPL.setNoOfUnitsBar(routeControls.size());
        List<Long> routeControlIDList = routeControls.stream().map((rc) -> rc.getID()).collect(Collectors.toList());
        // All selected route controls are locked together before any of them is processed, so a
        // concurrent cancellation on one of them fails here with ResourceBusyException, which the
        // caller reports as "already started" instead of half-processing the list.
        pdRouteControl.lockRouteControls(routeControlIDList);
        for (RouteControl routeControl : routeControls) {
            proxyPL.setRouteControlID(routeControl.getID());
            // Under the UNFCUSTOM module, a route whose finalization is still running is skipped
            // with a message. It does not advance the progress bar, and its row is left unchanged.
            if (hasUnfCustom && routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgRouteSkippedCancellationFinalizationInProgress"), routeControl.getRoute().getRouteNumber(), routeControl.getDrivingDate().toString()));
                continue;
            }
            pdRoute.loadInfo(routeControl.getRoute());
            proxyPL.setMessage(getResourceBundle().getString("msgRoute_control_from_date") + " " + routeControl.getDrivingDate() + " " + getResourceBundle().getString("msgRoute") + " " + routeControl.getRoute().getRouteNumber());
            List<InvoiceHeader> generatedInvoices = null;
            List<InvoiceHeader> manualInvoices = null;
            List<InvoiceHeader> reDelivInvoices = null;
            // With a setting of 0, the driving date is not passed and redelivery invoices are
            // never loaded. Any nonzero value uses the date-bound queries, but only a positive
            // value loads redelivery invoices.
            if (cancelRedeliveryInvoice == 0) {
                generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(routeControl.getID());
                manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(routeControl.getID());
            } else {
                generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(), false);
                manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(), false);
                if (cancelRedeliveryInvoice > 0) {
                    reDelivInvoices = pdInvoiceHeader.getRedelivInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate());
                }
            }
            boolean existGeneratedInvoices = (generatedInvoices != null && !generatedInvoices.isEmpty());
            boolean existManualInvoices = manualInvoices != null && !manualInvoices.isEmpty();
            boolean existRedeliverInvoices = reDelivInvoices != null && !reDelivInvoices.isEmpty();

            // A route with nothing to cancel is still updated as cancelled, so running the process
            // again on it is harmless.
            if (!existGeneratedInvoices && !existManualInvoices && !existRedeliverInvoices) {
                proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices."));
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                proxyPL.incrementBar();
                continue;
            }
            int countInvoices = 0;
            if (existGeneratedInvoices) {
                countInvoices += generatedInvoices.size();
            }
            if (existManualInvoices) {
                countInvoices += manualInvoices.size();
                // The count includes every manual invoice found, even if its disconnect later
                // fails. Only the status-5 adjustment below lowers it.
                countManualInvoices += manualInvoices.size(); // manual invoice total, no matter if error or not
            }
            if (existRedeliverInvoices) {
                countInvoices += reDelivInvoices.size();
            }
            proxyPL.setNoOfSubunitsBar(countInvoices);
            boolean error = false;
            if (existManualInvoices) {
                try {

                    if (!hasModuleCreditFlow && !hasModuleVertexTax) {
                        disconnectInvoicesAndShowMessage(proxyPL, manualInvoices);
                    } else {
                        // With a credit or tax module active, invoices with tax status 5 are kept
                        // attached to the route. Only the rest are disconnected and, under the
                        // Vertex module, reset there.
                        List<InvoiceHeader> invoiceWithTaxStatusDifferentThanSuccessful = manualInvoices.parallelStream().filter(ih -> ih.getTaxStatus() != 5).collect(Collectors.toList());
                        if (!invoiceWithTaxStatusDifferentThanSuccessful.isEmpty()) {
                            disconnectInvoicesAndShowMessage(proxyPL, invoiceWithTaxStatusDifferentThanSuccessful);
                            if (hasModuleVertexTax) {
                                updateVertexBatchStatusAndVertexQuoteBatchID(invoiceWithTaxStatusDifferentThanSuccessful, routeControl.getID());
                            }
                        }
                        // Only manual invoices whose tax status is 5 stay attached, and they are
                        // taken back out of the count. For example, with 4 manual invoices of
                        // which 3 have status 5, the count rises by 4 and falls by 3, a net gain
                        // of 1.
                        countManualInvoices -= manualInvoices.size() - invoiceWithTaxStatusDifferentThanSuccessful.size(); // subtract those successfully taxed   
                    }
                } catch (Exception e) {
                    error = true;
                    proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                }
            }
            // Each generated invoice is cancelled in its own try block, so one failure marks the
            // route as failed but does not stop the remaining invoices.
            if (existGeneratedInvoices) {// invoice generate
                List<InvoiceHeader> invoiceHeadersToUpdateForVertex = new ArrayList<>();
                for (InvoiceHeader invoiceHeader : generatedInvoices) {
                    try {
                        billingService.cancelInvoiceHeader(invoiceHeader);
                        if (hasModuleVertexTax) {
                            invoiceHeadersToUpdateForVertex.add(invoiceHeader);
                        }
                        proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgCancelled"));
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_cancel_invoice") + " " + invoiceHeader.getInvoiceNumber() + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_cancel_invoice"));
                    }
                    proxyPL.incrementSubUnitsBar();
                }
                // Vertex status is updated once per route, and only for invoices whose
                // cancellation succeeded.
                if (hasModuleVertexTax && !invoiceHeadersToUpdateForVertex.isEmpty()) {
                    updateVertexBatchStatusAndVertexQuoteBatchID(invoiceHeadersToUpdateForVertex, routeControl.getID());
                }
            }
            // A setting of 1 disconnects redelivery invoices. Any other positive value leaves them
            // untouched and only reports them as skipped, while still advancing the progress bar.
            if (existRedeliverInvoices && cancelRedeliveryInvoice > 0) {
                if (cancelRedeliveryInvoice == 1) {
                    try {
                        disconnectInvoicesAndShowMessage(proxyPL, reDelivInvoices);
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                    }
                } else {
                    printMessageForEachInvoiceHeader(proxyPL, reDelivInvoices, getResourceBundle().getString("msgSkipped"));
                }
            }
            // The route control is updated, the soil count start date is reset and the document
            // generation queue entry is removed only when every disconnect and cancel on this
            // route succeeded. After a partial failure the route control keeps its previous state.
            if (!error) {
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);                
                if (routeControl.getSoilcountstatus() != 1) {
                    pdStop.updateSoilCountStartDateByRouteControlId(routeControl.getID());
                }
                if(isSettlementActive){
                    pdRouteDocumentGenerationQ.deleteRouteAfterCancelInvoice(routeControl);
                }
            }
            proxyPL.incrementBar();
        }
        // Totals are recomputed for every route control in the list, including skipped and failed
        // ones.
        pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
        return countManualInvoices;
    }

    public void printMessageForEachInvoiceHeader(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices, String message) {
        for (InvoiceHeader ih : invoices) {
            proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + message);
        }
        // The progress bar advances by the size of the whole list at once, after all messages have
        // been written.
        proxyPL.incrementSubUnitsBar(invoices.size());
    }

    public void disconnectInvoicesAndShowMessage(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices) throws ServerArchipelException {
        printMessageForEachInvoiceHeader(proxyPL, invoices, getResourceBundle().getString("msgDisconnected"));
        // Messages are emitted before the disconnect, so they appear even when the disconnect call
        // then throws.
        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(invoices.parallelStream().map(PersistentObject::getID).collect(Collectors.toList()), true);
    }

    public void updateVertexBatchStatusAndVertexQuoteBatchID(List<InvoiceHeader> invoiceHeadersList, long routeControlID) throws ServerArchipelException {
        int rowsUpdated = pdInvoiceHeader.updateVertexBatchStatus(invoiceHeadersList.parallelStream().map(InvoiceHeader::getInvoiceNumber).collect(Collectors.toList()));
        // The batch ID on the route control's extra info is cleared only if at least one invoice
        // row changed.
        if (rowsUpdated > 0) {
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "VERTEXQUOTEBATCHID", null, 1);
        }
    }

    /**
     * Returns null when the customer has no stop on the route. Otherwise the stop is fully loaded,
     * and its depot too when one is set.
     */
    public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID) throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
        if (rs != null) {
            pdRouteStop.load(rs);
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
        }
        return rs;
    }

    /**
     * The wrapper only adapts the callback. Both extra flags passed to the overload are always
     * false here.
     */
    public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics
            , boolean downPaymentInvoices)
            throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
    }    



    /**
     * With onlyPrint false, invoices are generated, and week statistics are filled only when both
     * the statistics and finalize flags are set and something was generated. With onlyPrint true,
     * existing invoices are looked up for reprinting, and null is returned when printInvoices is
     * false.
     */
    @Override
    public ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate, long clusterID,
                                                    long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber,
                                                    long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
                                                    boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics,
                                                    boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
        Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
        Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
        Date testInvoicesDate = ABSDateUtils.fromLongToDate(lTestInvoicesDate);

        InvoiceConsolidatedGenerator invGenerator = Main.getBean(InvoiceConsolidatedGenerator.class);

        invGenerator.initializeInvoiceLineTypes();

        if (!onlyPrint) {
            //Normal processing for invoices is done here
            ArrayList genInvoices = invGenerator.generateInvoices(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster,
                    testInvoicesDate, printInvoices, includeExternalInvoices, includePayByInvoices,finalizeRevenueInvoices,postRevenueToLedger, fillWeekStatistics,
                    downPaymentInvoices);

            if (fillWeekStatistics && finalizeRevenueInvoices && genInvoices != null && !genInvoices.isEmpty()) {
                //the actual filling of the accumulation tables after the finalization of the invoices is done here
                runThroughProxy(this).fillWeekStatistics(genInvoices, finalizeRevenueInvoices);
            }
            return genInvoices;
        } else {
            //Re-Printing of invoices is done here

            if (!printInvoices) return null;

            try {
                // The reprint path may join a progress process that was already started by the
                // caller.
                if (!proxyPL.isProcessStarted()) {
                    proxyPL.startProcess();
                }

                invGenerator.writeSelections(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber,
                        fromInvoiceDate, toInvoiceDate);

                proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
                proxyPL.setNoOfUnitsBar(1);
                // Only invoices with status ID "IN"/"2" for the session locale are selected.
                ArrayList data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber,
                        toInvoiceNumber, fromInvoiceDate, toInvoiceDate, appServerCache.getStatusID(
                                "IN", "2", getSession().getLocale()),
                        excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices);
                proxyPL.incrementBar();
                if (data == null || data.isEmpty()) {
                    proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
                }
                return data;
            } finally {
                // When revenue invoices are being finalized, the progress process is left open and
                // the caller ends it. Otherwise it always ends here, even on failure.
                if (!finalizeRevenueInvoices)
                    proxyPL.endProcess(getSession());
            }
        }

    }

    @Override
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
                                             long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate,
                                             boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices,
                                             boolean finalizeRevenueInvoices, boolean emailInvoiceProcess, long invoiceBusinessUnitId) throws ServerArchipelException {
        Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
        ArrayList data = null;
        data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber,
                toInvoiceNumber,
                fromInvoiceDate, toInvoiceDate, appServerCache.getStatusID(
                        "IN", "2", getSession().getLocale()),
                excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices,
                emailInvoiceProcess, invoiceBusinessUnitId);
        return data;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelMiscellaneousCharge(long id) throws ServerArchipelException {
        // Canceling only sets the charge status to 1. The record itself is kept.
        pdMiscellaneousCharge.updateColumn("MISCELLANEOUSCHARGE", "CHARGESTATUS", id, 1);
    }


    @Override
    public PersistentObject getSoilCount(long id, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint,
                                         boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        SoilCount obj = new SoilCount(id);
        pdSoilCount.loadInfo(obj);
        ArrayList allLines = pdSoilCountLine.loadAll(obj.getID(), true, -1, obj.getDistributionPoint().getID(), obj.getCountDate(),
                false, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromSoilCountEntryPerConsPoint);

        obj.setAllSoilLines(allLines);
        return obj;
    }

    @Override
    public List<Product> getProductsForSoilCount(long customerID, long ldate) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductsForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate));
    }

    @Override
    public ArrayList getSizesForSoilCount(long customerID, long ldate, long productID) throws ServerArchipelException {
        return pdProductListPerCustomer.getSizesForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
    }

    @Override
    public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, long ldate) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate));
    }

    @Override
    public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, long ldate, long productID) throws ServerArchipelException {
        return pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
    }

    @Override
    public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException {

        // A missing company short name is treated as empty, so the case-insensitive comparison
        // never sees null.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null)
            companyShortName = "";

        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

        return settlementAndSoilCountProcessing.getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
        return pdSoilCount.getOrCreateSoilCountForBagTagScan(bagTagID, distributionPointID);
    }

    /**
     * Saves the lines and then folds this scan's counts into the running totals before processing
     * the complete soil count. A value of -999 marks a total that has not been started yet.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException {
        if (soilCount == null) return;
        // store all lines first
        for (Iterator it = soilCount.getAllSoilLines().iterator(); it.hasNext(); ) {
            SoilCountLine scl = (SoilCountLine) it.next();

            // Lines flagged 'I' are new. They must get their database ID before the column updates
            // below can address them.
            if (scl.getDbFlag() == 'I')
                scl.setID(pdSoilCountLine.create(scl));

            if (scl.getCounted() > 0)
                // update count keypad
                pdSoilCountLine.updateSoilCountLine(scl.getID(), 3, scl.getCounted());
            if (scl.getAbused() > 0)
                // update count abused
                pdSoilCountLine.updateSoilCountLine(scl.getID(), 4, scl.getAbused());
        }
        for (Iterator ite = soilCount.getAllSoilLines().iterator(); ite.hasNext(); ) {
            SoilLine stl = (SoilLine) ite.next();

            // An unset keypad total takes this scan's count as it is. Otherwise the count is
            // added, unless the count itself is -999. For example, 10 and 4 give 14.
            if (stl.getCountKeyPad() == -999) {
                stl.setCountKeyPad(stl.getCounted());
            } else if (stl.getCounted() != -999) {
                stl.setCountKeyPad(stl.getCountKeyPad() + stl.getCounted());
            }

            // Unlike the keypad total, an abused count of -999 is added as it is here.
            if (stl.getCountAbused() == -999) {
                stl.setCountAbused(stl.getAbused());
            } else {
                stl.setCountAbused(stl.getCountAbused() + stl.getAbused());
            }

            // Flagged for update, so the following processing stores the totals instead of
            // inserting the lines again.
            stl.setDbFlag('U');
        }

        billingService.processCompleteSoilCount(soilCount, false, false, -1, null, -1);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {

        billingService.calculateSoilCountLines(soilCount, customerID);
        billingService.processCompleteSoilCountBagTag(soilCount, customerID);

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {

        billingService.calculateSoilCountLines(soilCount, customerID);

        pdSoilCountLine.storeAll(soilCount.getID(), soilCount.getAllSoilLines());

        pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());
        pdStop.processScanBagTag(soilCount.getBagTag().getID());

        RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());

        if (rc != null)
            pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);

    }

    @Override
    @AbsTransactional(doCommit = true)
    public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException {
        return pdSoilCountLine.updateSoilCountLine(slID, col, qty);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord)
            throws ServerArchipelException {
        // Without contact or soil count record creation, this is a plain generic create.
        if (!createContactRecord && !createSoilCountRecord)
            return genericCreate(obj);

        SoilCountLine scl = (SoilCountLine) obj;
        long id = -1;
        // The parent soil count is reused when one already exists. Otherwise it is created first,
        // so the line has a parent.
        if (createSoilCountRecord && scl.getSoilCount().getID() <= 0) {
            SoilCount soilCount = scl.getSoilCount();
            long scID = pdSoilCount.getUnique(soilCount);
            if (scID <= 0)
                scID = pdSoilCount.create(soilCount);
            soilCount.setID(scID);
            scl.setSoilCount(soilCount);
        }

        id = pdSoilCountLine.create(scl);
        scl.setID(id);
        // A contact record is only created when the contact manager module is active and the
        // business unit's COG setting is 1 or 3. It is also skipped when the product, size and
        // finishing method are already in the customer's product list for the count date.
        if (createContactRecord) {
            // The quantity is read before scl is replaced by the contact manager version of the
            // line.
            int qty = scl.getCountKeyPad();
            BusinessUnit bu = getSession().getCurrentBusinessUnit();

            boolean hasCMgr = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);

            if (hasCMgr && (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3)) {
                // create new contact record for contact manager
                scl = pdSoilCountLine.getLineForContactManager(id);
                //check if exists
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(scl.getSoilCount().getCountDate(),
                        scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(), scl.getProduct().getID(),
                        scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), -1, false);
                if (plpc == null) {
                    billingService.createContactForSoilCount(scl.getSoilCount().getDistributionPoint(), scl.getSoilCount().getCountDate(),
                            scl.getProduct().getCode(), scl.getSizeDefinition().getCode(), scl.getFinishingMethod().getCode(), qty, 0);
                }
            }
        }
        return id;
    }


    @Override
    @AbsTransactional(doCommit = true)
    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
        // All affected route controls are locked before any of them is updated.
        List<Long> routeControlIDList = routes.stream().map(rc -> rc.getID()).collect(Collectors.toList());

        pdRouteControl.lockRouteControls(routeControlIDList);

        for (Iterator it = routes.iterator(); it.hasNext(); ) {
            RouteControl rc = (RouteControl) it.next();
            pdRouteControl.updateMarkTransfer(rc.getID(), option, packingNoteObligated, rc.hasOnlyPickStops());
        }
    }

    /**
     * Moves each stop to the route control of destRoute on the destination date by copying it. The
     * copy gets status 3 and no stop number, times or reason code. The source stop is kept with
     * status 2 and a link to its copy. The returned list always has two entries: index 0 holds the
     * packing note IDs and index 1 holds the work order data, both filled only when the washroom
     * module is active.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public ArrayList moveStops(List<Stop> stops, long ldestDate, Route destRoute, int originalRoutPackingStatus,
                               long originalRCDrivingDate, long sourceStockroomLocID, long targetStockroomLocID)
            throws ServerArchipelException {

        Date destDate = ABSDateUtils.fromLongToDate(ldestDate);
        boolean hasWashRoom = false;
        boolean hasPWBBasis = false;
        int sysSettingDeliveryDateDetermination = 0;
        int ssDelVarDateDetermination = 0;
        boolean ssPWBScanByRoute = false;

        ArrayList pnIDs = new ArrayList();
        ArrayList woIDs = new ArrayList();
        ArrayList idS = new ArrayList(2);

        hasWashRoom = systemSettingsAndModulesMgr.hasModule(ABSModules.WASHROOM);
        hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        ssDelVarDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELVARDATEDETERMINATION");
        ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

        // Looked up once and shared by every moved stop, so all copies land on the same route
        // control. It is dereferenced for every stop, so a missing route control for that route
        // and date fails on the first stop.
        RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(destRoute.getID(), destDate);
        RouteControl originalRC = null;

        for (Iterator it = stops.iterator(); it.hasNext(); ) {
            Stop stop = (Stop) it.next();
            // The first stop's route control stands for the source route of the whole batch. Its
            // packing status and driving date are overwritten with the values the caller passed
            // in, and the checks after the loop rely on them.
            if (originalRC == null) {
                originalRC = stop.getRouteControl();
                originalRC.setPackingstatus(originalRoutPackingStatus);
                originalRC.setDrivingDate(ABSDateUtils.fromLongToDate(originalRCDrivingDate));
            }

            Stop newStop = (Stop) stop.makeCopy();

            newStop.setStatus(3);
            newStop.setRouteControl(rc);
            newStop.setStopNumber(0); // delete route order
            newStop.setArrivalTime(null);
            newStop.setDepartureTime(null);
            newStop.setReasonCode(null);
            newStop.setEmailStatusCNTUsageRpt(0);

            // The copy must be created first. Every update below needs both the old and the new
            // stop ID.
            newStop.setID(pdStop.create(newStop));

            stop.setMoveToStop(newStop);
            stop.setStatus(2);
            pdStop.store(stop);

            // update id of new stop in straightEvenReturn table
            pdStraightEvenReturn.updateRecordsForMoveStop(stop.getID(), newStop.getID());

            //update delivery history records for move stop
            ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(stop.getID(),
                    destDate);

            // collect packing notes and work orders to move if the washroom module is active
            if (hasWashRoom) {
                // Reassigned on each pass, so only the last stop's packing notes and work orders
                // reach the post-processing after the loop.
                pnIDs = pdPackingNote.getPackingNotesToMove(stop.getID());
                woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(stop.getRouteControl().getID(), stop.getID(), rc, newStop.getID());
            }

            // update processed delivery variations record for move stop
            pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stop.getID(), destDate);

            // update packing note record for move stop
            pdPackingNote.updatePackingNotesForMoveStop(stop.getID(), newStop.getID(), rc, 0, destDate);

            // update delivery scan records for move stop
            pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stop.getID(), rc.getID());

            // update client delivery note records
            if (hasPWBBasis && ssPWBScanByRoute) {
                pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stop.getID(), newStop.getID(), rc, 0, destDate);
            }


            // update unique item routes for move stop
            if (sysSettingDeliveryDateDetermination == 1) {
                pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stop.getID(), true, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate(), true);
                pdUniqueItemRoute.updateUniqueItemsForMoveStop(stop.getID(), -1, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
                if (packingNotesUpdated != null) {
                    for (Long pnId : packingNotesUpdated) {
                        pdUniqueItemRoute.updateUniqueItemsForMoveStop(stop.getID(), pnId, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
                    }
                }
            }

            // update not processed delivery variations records for move stop
            if (ssDelVarDateDetermination == 1) {
                // Not-processed delivery variations are only re-dated when the move actually
                // changes the driving date.
                if (ABSDateUtils.compareSQLDates(originalRC.getDrivingDate(), destDate) != 0)
                    pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(), destDate, originalRC.getDrivingDate());
            }

            // update bag tag
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS))
                pdBagTag.updateBagTagsForMoveStop(stop, newStop);
        }

        boolean updateRouteControl = false;

        DTORouteControlPackingStatus dtoPackingStatus = pdRouteControl.updateRouteControlPackingStatus(rc);

        // The destination is forced back to packing status 2 when all of these hold: the source
        // route was at 2, the recalculated status came back as 1 or -1, and no stops are in
        // progress or processed.
        if (originalRC != null && originalRC.getPackingstatus() == 2 &&
                dtoPackingStatus != null &&
                (dtoPackingStatus.getPackingStatusAfterUpdate() == 1
                        ||
                        dtoPackingStatus.getPackingStatusAfterUpdate() == -1)
                &&
                ((dtoPackingStatus.getCountStatusInProgress() +
                        dtoPackingStatus.getCountStatusProcessed()) == 0)) {
            pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS",
                    rc.getID(), 2, 2);
        }

        // The source route control's packing status is recalculated only after all stops have been
        // moved.
        if (originalRC != null) {
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalRC, false);
        }

        idS.add(0, pnIDs);
        idS.add(1, woIDs);

        // idS always holds two entries at this point, so only the washroom flag decides this
        // block.
        if (hasWashRoom && idS != null && !idS.isEmpty()) {

            // Each work order entry is a list of [Long ID, Integer origin]. The casts fail if the
            // data layer returns another shape.
            for (Iterator itWo = woIDs.iterator(); itWo.hasNext(); ) {
                // id and origin of the work order
                ArrayList woData = (ArrayList) itWo.next();
                long woID = (Long) woData.get(0);
                int origin = (Integer) woData.get(1);
                Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(woID, origin,
                        sourceStockroomLocID, targetStockroomLocID, false, destDate);
            }

            for (Iterator itPn = pnIDs.iterator(); itPn.hasNext(); ) {
                long woID = (Long) itPn.next();
                // Packing notes are moved as work orders with the fixed origin 90 and the last
                // flag set to true, unlike the regular work orders above.
                Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(woID, 90,
                        sourceStockroomLocID, targetStockroomLocID, true, destDate);
            }
        }
        return idS;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException {
        billingService.cancelStop(stopID, reactivateStop);
    }


    @AbsTransactional(doCommit = true)
    public List<Stop> cancelBringStopNoDelivery(List<RouteControl> routeControlList, String msgStop,
                            String msgForCustomer, String msg,
                            int settingActionForBringStops) throws ServerArchipelException {
        ArrayList<Stop> list = new ArrayList<>();
        // settingActionForBringStops == 1 is passed through to choose which set of bring stops is
        // loaded.
        List<Stop> stopList = pdRouteStop.getStopsSatusBring(routeControlList, settingActionForBringStops == 1);
        for (Iterator<Stop> it = stopList.iterator(); it.hasNext();) {
            Stop stop = it.next();

            // Stops that still have work orders or packing notes are left out. Only stops without
            // them are returned or canceled.
            boolean existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(stop);

            if (!existStop) {
                // With setting 3, each stop is only logged as a warning. It is neither canceled
                // nor deleted.
                if (settingActionForBringStops == 3) {
                    String msgWarning = msgStop + " "
                            + stop.getStopNumber()
                            + " " + msgForCustomer + " "
                            + stop.getCustomer().getNumber() + " " + msg;
                    ExceptionHandlerServer.writeMessageToDatabase(2, getSession().getSysUserProfile().getName(),
                            msgWarning, null, null);
                }
                list.add(stop);
            }
        }
        // With settings other than 1 or 2, or with nothing to process, the stops found are
        // returned without being changed. With 1 or 2 they are processed, and an empty list is
        // returned.
        if ((settingActionForBringStops != 1 && settingActionForBringStops != 2) || list.isEmpty()) {
            return list;
        }

        cancelOrDeleteStop(list, settingActionForBringStops == 1);

        return new ArrayList<>();
    }

    /**
     * cancelOrDelete true sets the stops to status 1. False deletes them, after contacts, invoice
     * headers, proof-of-visit records and soil-ticket links are first released from them.
     */
    @AbsTransactional(doCommit = true)
    public void cancelOrDeleteStop(ArrayList stopList, boolean cancelOrDelete)
            throws ServerArchipelException {

        int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

        // Records that point to the stops are released first, for both cancel and delete. The
        // delete branch removes the stops only after these records no longer refer to them.
        pdStraightEvenReturn.updateRecordsForCancelStop(stopList);
        pdPackingNote.updatePackingNotesForCancelStop(stopList);
        // -1 is passed as the target, since the stops are being canceled, not moved to another
        // route.
        pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopList, -1L);

        if (hasPWBBasis && ssPWBScanByRoute) {
            pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopList);
        }
        // Unique-item routes are released only when DELIVERYDETERMINATION is 1.
        if (sysSettingDeliveryDateDetermination == 1) {
            pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopList, false, -1L, -1L, null, false);
        }
        pdWorkOrder.updateWorkOrdersForCancelStop(stopList);
        if (cancelOrDelete) {
            pdStop.updateStopsStatus(stopList, 1);
        } else {
            pdContact.updateContactForCancelStop(stopList);
            pdInvoiceHeader.updateInvoiceHeaderForCancelStop(stopList);
            pdProofOfVisitHistory.updateProofOfVisitForCancelStop(stopList);
            pdStop.unlinkFromStop(stopList, "SOILTICKET");
            pdStop.removeStops(stopList);
        }
    }

    @AbsTransactional(doCommit = true)
    public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException {
        Date drivingDate = ABSDateUtils.fromLongToDate(ldrivingDate);
        Stop stop = new Stop(stopID);
        pdStop.loadInfo(stop);
        // Status 0 sets the stop active again. The route stop and route control are then loaded,
        // because the plant used next is read from them.
        stop.setStatus(0);

        pdStop.store(stop);
        if (stop.getRouteStop() != null) {
            pdRouteStop.loadInfo(stop.getRouteStop());
        }
        pdRouteControl.loadInfo(stop.getRouteControl());
        
        // Returns are linked again to this stop for its customer, delivery point, plant and the
        // given driving date.
        pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), drivingDate, stop.getID(),
                stop.getDeliveryPoint(), (stop.getRouteControl().getPlant()).getID());
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderStops(List stops) throws ServerArchipelException {
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Collections.sort(stops, new StopComparator());

        // Sorted by stop number, so stops still numbered 0 come first and are taken one by one
        // here.
        for (int i = 0; i < stops.size(); i++) {
            Stop stop1 = (Stop) stops.get(i);
            // Only stops with number 0 are moved. Each one is placed after the last later stop of
            // the same customer.
            if (stop1.getStopNumber() == 0) {
                int found = 0;
                long dp1 = 0;
                long dp2 = 0;

                if (stop1.getDeliveryPoint() != null) {
                    dp1 = stop1.getDeliveryPoint().getID();
                }
                // The scan goes from the end back toward i. A match on customer and delivery point
                // always overwrites found. A match on customer alone sets found only while nothing
                // is set yet. So the lowest index with the same customer and delivery point wins,
                // else the highest index with the same customer.
                for (int j = stops.size() - 1; j > i; j--) {
                    Stop stop2 = (Stop) stops.get(j);
                    // dp2 is not reset when stop2 has no delivery point, so it keeps the ID of the
                    // last stop checked. A stop without a delivery point can therefore still count
                    // as a delivery-point match.
                    if (stop2.getDeliveryPoint() != null) {
                        dp2 = stop2.getDeliveryPoint().getID();
                    }
                    if (stop1.getCustomer().getID() == stop2.getCustomer().getID()
                            && dp1 == dp2) {
                        found = j + 1;
                    } else if (stop1.getCustomer().getID() == stop2.getCustomer().getID()
                            && found == 0) {
                        found = j + 1;
                    }
                }
                // found is j + 1 so the stop goes after the match. Because j > i, removing index i
                // after the insert leaves the inserted copy at found - 1. The i-- runs index i
                // again, since a new stop has moved into that place.
                if (found > 0) {
                    // -1 marks the stop as placed. Without it, the stop would still read 0 when
                    // the loop reaches it again, and it could be moved over and over.
                    stop1.setStopNumber(-1);
                    stops.add(found, stop1);
                    stops.remove(i);
                    i--;
                }
            }
        }
        int j = 0;
        // Final numbers go up in steps of 5 and start at 1: positions 0, 1, 2, 3 get 1, 5, 10, 15.
        // Math.max keeps the first stop from getting 0, the value that means "unnumbered".
        for (Iterator it = stops.iterator(); it.hasNext(); j++) {
            Stop stop = (Stop) it.next();
            stop.setStopNumber(Math.max(1, j * 5));
            pdStop.store(stop);
            //do work orders for the specified stop
            pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), stop.getStopNumber());
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), stop.getStopNumber());
            pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), stop.getStopNumber());
        }
    }

    /**
     * Orders stops by stop number, lowest first. Equal numbers compare as 0, so Collections.sort
     * keeps their input order.
     */
    private static class StopComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            Stop stop1 = (Stop) o1;
            Stop stop2 = (Stop) o2;
            if (stop1.getStopNumber() > stop2.getStopNumber()) {
                return 1;
            } else if (stop1.getStopNumber() < stop2.getStopNumber()) {
                return -1;
            } else {
                return 0;
            }
        }
}

    @AbsTransactional(doCommit = true)
    public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
        try {
            // Both numbers are read before either stop is changed. The second stop then gets the
            // first stop's old number, not the number it was just given.
            int stopnr1 = stop1.getStopNumber();
            int stopnr2 = stop2.getStopNumber();

            stop1.setStopNumber(stopnr2);
            pdStop.store(stop1);
            //do work orders for the specified stop
            pdPackingNote.updatePackingNotesForStopNumber(stop1.getID(), stopnr2);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop1.getID(), stopnr2);
            pdWorkOrder.updateWorkOrderForStopNumber(stop1.getID(), stopnr2);

            stop2.setStopNumber(stopnr1);
            pdStop.store(stop2);
            pdPackingNote.updatePackingNotesForStopNumber(stop2.getID(), stopnr1);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop2.getID(), stopnr1);
            pdWorkOrder.updateWorkOrderForStopNumber(stop2.getID(), stopnr1);

        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"));
        }
    }

    /**
     * Returns null when the customer has no route stop on that date. Returns RouteStop(0) when a
     * stop for that route stop has status 1 or 2. Returns RouteStop(-1) when stops exist for that
     * route stop, or for route-stop ID -1, but none of them has status 1 or 2. Returns the route
     * stop itself only when it has no stops yet.
     */
    public RouteStop getFirstRouteStopWithoutStop(long routeControlID,
            long visitDate, long customerID, long deliveryPointID, long routeID)
            throws ServerArchipelException {

        RouteStop emptyRs;

        DeliverySchemeProcedures deliverySchemesProcedures =
                Main.getBean(DeliverySchemeProcedures.class);

        RouteStop routeStop =
                deliverySchemesProcedures.getRouteStopForCustomer(ABSDateUtils.fromLongToDate(visitDate),
                        customerID, deliveryPointID, routeID);
        if (routeStop == null) {
            return null;
        }
        emptyRs = null;
        ArrayList stops =
                pdStop.getStopsPerRouteStop(routeStop.getID(),
                routeControlID, customerID);

        if (stops == null || stops.isEmpty()) {
            emptyRs = routeStop;
        } else {
            for (Iterator it2 = stops.iterator(); it2.hasNext();) {
                Stop stop = (Stop) it2.next();
                // One stop with status 1 or 2 is enough to give the 0 result, whatever the other
                // stops hold.
                if (stop.getStatus() == 1 || stop.getStatus() == 2) {
                    return new RouteStop(0);
                }

            }
        }

        // emptyRs is still null here only when stops were found and none had status 1 or 2. In
        // that case stops is never null or empty again, so the branch always ends with
        // RouteStop(-1).
        if (emptyRs == null) {
            stops = pdStop.getStopsPerRouteStop(-1, routeControlID, customerID);
            if (stops == null || stops.isEmpty()) {
                return emptyRs;
            }
            return new RouteStop(-1);
        }
        return emptyRs;
    }

    @AbsTransactional(doCommit = true)
    public void renumberStops(long routeControlID) throws ServerArchipelException {


        ArrayList<Stop> stops = pdStop.getCollectionToAutoOrder(routeControlID, false);
        if (stops == null || stops.isEmpty()) {
            return;
        }
        Iterator<Stop> it = stops.iterator();
        // Holds the numbers already in use. New numbers are added as they are handed out, so no
        // two stops in this pass get the same number.
        ArrayList stopsNr = new ArrayList();
        while (it.hasNext()) {
            Stop stop = it.next();
            if (stop.getStopNumber() > 0) {
                stopsNr.add(stop.getStopNumber());
            }
        }
        int prevStopNr = 0;
        for (it = stops.iterator(); it.hasNext();) {
            Stop stop = it.next();
            if (stop.getStopNumber() != 0) {
                continue;
            }
            prevStopNr++;
            // stopsNr holds Integer objects, and prevStopNr is boxed the same way, so contains
            // compares the values.
            while (stopsNr.contains(prevStopNr)) {
                prevStopNr++;
            }
            stop.setStopNumber(prevStopNr);
            stopsNr.add(prevStopNr);
            pdStop.store(stop);
            //do work orders fo the specifed stop
            pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), prevStopNr);
            pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), prevStopNr);
            pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), prevStopNr);
        }


    }

    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
        return billingService.checkAppendixGarmentCharges(invHeaderID);
    }

    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
        return billingService.checkAppendixGarmentCharges(invHeaderID, languageCode);
    }

    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId)
            throws ServerArchipelException {
        return billingService.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
    }

    public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
        return billingService.checkAppendixInvoiceAdditions(invHeaderID, languageCode);
    }

    public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException {

        Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();
            EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
            ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, masterAccountID,
                    ABSDateUtils.fromLongToDate(lfromDate), toDate);
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public void exportInvoicesToEDIFaktOIO(CallbackObject pl, boolean exportedFromScheduledProcess, int ediMethod,
                    long newFromDate, long newToDate, long minDebtorNr, long maxDebtorNr,
                    long minPayByNr, long maxPayByNr, long minInvoiceFrequency,
                    long maxInvoiceFrequency, String minCluster, String maxCluster)
            throws ServerArchipelException {

        Date fromDate = ABSDateUtils.fromLongToDate(newFromDate);
        Date toDate = ABSDateUtils.fromLongToDate(newToDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();

            EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);

            // The scheduled-process flag is not passed on. null and -1 are passed in its place.
            ediFaktSystem.exportInvoicesToEDIFaktOIO(proxyPL, null, ediMethod,
                    fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr,
                    maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency,
                    minCluster, maxCluster, -1);
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) 
            throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();

            ExportInvoicesToAvenance exportInvoicesToAvenance = Main.getBean(ExportInvoicesToAvenance.class);
            exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, masterAccountID,
            							 ABSDateUtils.fromLongToDate(lfromDate),
                                         ABSDateUtils.fromLongToDate(ltoDate));
        } catch (ProcessCancelledException e) {
            return;
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException {
        InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
        pdInvoiceHeader.loadInfo(minInvoice);
        // Without a split-up code the invoice is not part of a split, so null is returned.
        if (minInvoice.getSplitUpCode() == null) {
            return null;
        }

        // From all split-up invoices that share customer, date, frequency and business unit, the
        // one with the lowest invoice number is kept. It is then loaded again with export details.
        ArrayList invoicesSplitUp = pdInvoiceHeader.getAddSplitUpInvoices(minInvoice.getID(),
                minInvoice.getCustomer().getID(),
                minInvoice.getInvoiceDate(),
                minInvoice.getInvoiceFrequency().getID(),
                minInvoice.getInvoiceBusinessUnit().getID());
        for (Iterator it = invoicesSplitUp.iterator(); it.hasNext();) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            if (ih.getInvoiceNumber() < minInvoice.getInvoiceNumber()) {
                minInvoice = ih;
            }
        }
        minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
        return minInvoice;

    }

    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro)
            throws ServerArchipelException {
		return getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
	}

	public ArrayList getAppendixesToPrintForInvoice(long invoiceID, int appendixType,
                                                    boolean reprint, boolean exceptAcceptGiro)
            throws ServerArchipelException {
        return pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, appendixType, reprint, exceptAcceptGiro);
    }

    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, 
    		boolean onlyDirect)
            throws ServerArchipelException {
        return pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID,0, reprint, exceptAcceptGiro, onlyDirect);
    }

    @AbsTransactional(doCommit = true)
    public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException {
        pdSafetyCheckPerTruck.removeSafetyCheckPerTruck(parentID, safetyCheckID);
    }

    public int settleCreditCardTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID) 
    		throws ServerArchipelException {
        try {
            return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .settleTransactions(pl, cctsPerRB, buID, null, null);
        } catch (ProcessCancelledException e) {
            // 3 is the result returned when settlement is canceled.
            return 3;
        }
    }

    public ArrayList finalizeInvoice(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        try {
            ArrayList oneInvoice = new ArrayList();
            oneInvoice.add(invoiceHeader.getID());
            InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

            BusinessUnit invoiceBU = getSession().getCurrentBusinessUnit();
            // When the invoice belongs to a different business unit than the session's, that unit
            // and its plant are loaded, and it is used for finalization.
            if (invoiceHeader.getInvoiceBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) {
            	pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
            	pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
            	invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
            }
            return invoiceFinalization.finalizeInvoices(
                    null,
                    oneInvoice,
                    -1,
                    -1,
                    -1,
                    -1,
                    null,
                    true,
                    true,
                    false,
                    true,
                    null,
                    true,
                    false,
                    -1,
                    -1,
                    false,
                    false,
                    false,
                    -1,
                    invoiceBU,
                    false, false, false
                    );
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
        }
        return new ArrayList();

    }

    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) 
    		throws ServerArchipelException {
        try {
            return billingService.findCreditCardTransaction(arTransactionID);
        } catch (ExhaustedResultSetException e) {
            return null;
        }
    }

    public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return pdInvoiceHeader.isLastGeneratedInvoice(invoiceHeader);
    }

    public boolean isOpenCashApplication(long creditInvoiceID, InvoiceHeader originalInvoiceHeader)
            throws ServerArchipelException {
        return pdInvoiceHeader.isOpenCashApplication(creditInvoiceID, originalInvoiceHeader);
    }

    public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
        return pdRoute.hasHouseRouteOnCurrentPlant();
    }

    public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.hasSpecialInvoiceLineType(customerID, specialChargeID);
    }

    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
        return pdInvoiceLine.hasUnSettledInvoiceLine(specialChargeCode);
    }

    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderByNumber(nr);
    }

    @AbsTransactional(doCommit = true)
    public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType)
            throws ServerArchipelException {
        pdCustomer.updateColumn(tableName, columnName, id, value, sqlType);
    }

    public void updateEmailStatusReadyToBeSent(long id) throws ServerArchipelException {
        SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
        sendReportsByEmail.updateEmailStatusForPackingNote(new PackingNote(id));
    }



	/**
	 * Shorthand overload that logs without adding the callback message.
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName,
			String msg, int documentType) throws ServerArchipelException {
		return writeSendInvoicesLog(pl, logName, msg, documentType, false);
	}
	
	public String writeSendInvoicesLog(CallbackObject pl, String logName,
			String msg, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, documentType, addCallbackMessage);
	}

	@AbsTransactional(doCommit=true)
	public void sendInvoice(CallbackObject pl, String logName,
			long invoiceHeaderID, int documentType) throws ServerArchipelException {
		
		// The e-mail process is fetched from the container on each call, not held in a field.
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		emailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType);
	}

	@SuppressWarnings("unchecked")
	@AbsTransactional(doCommit=true)
	public ArrayList sendAllInvoices(CallbackObject pl, String logName,ArrayList invoices, int documentType, String dlgName) throws ServerArchipelException {
		
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		return emailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, getSession(),
				pdInvoiceHeader,
				pdBusinessUnit,
				dlgName,
				null,
				null,
				null,
				pdCustomer);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID,
			long delToCustomerID, long linvoiceDate, long invoiceFrequencyID,
			long invoiceBusinessUnitID, int actionType, String statusCode,
			boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {
		// The date arrives as a long and is converted to a SQL date before the query.
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		return pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderID,
				delToCustomerID, invoiceDate, invoiceFrequencyID,
				invoiceBusinessUnitID, actionType, statusCode,
				checkInvoiceDate, ignoreInvoiceNumberZero);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID,
			long productID) throws ServerArchipelException {
		
		return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(customerID, productID);
	}

	@AbsTransactional(doCommit=true)
	public void storeCustomerProductTaxTurnoverDefs(PersistentObject po)
			throws ServerArchipelException {

		CustomerProductTaxTurnoverDef cpttd = (CustomerProductTaxTurnoverDef) po;

		// delete all existing defined taxes for the customer/product
		pdCustomerProductTaxDef.deleteCustomerProductTax(cpttd.getCustomerID(),
				cpttd.getProduct().getID());

		if (cpttd.getRentTax() != null) {
			// add a tax for rental
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			// Tax type codes used here: 1 rental, 2 washing, 3 replacement, 4 sales, 5 wash COG.
			// The turnover-group records carry a type that is passed to the delete call, so both
			// sets must keep the same numbering.
			cptd.setType(1);
			cptd.setTaxGroup(cpttd.getRentTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getWashTax() != null) {
			// add a tax for washing
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(2);
			cptd.setTaxGroup(cpttd.getWashTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getReplacementTax() != null) {
			// add a tax for replacement
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(3);
			cptd.setTaxGroup(cpttd.getReplacementTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getSalesTax() != null) {
			// add a tax for sales
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(4);
			cptd.setTaxGroup(cpttd.getSalesTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getWashCOGTax() != null) {
			// add a tax for wash COG
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(5);
			cptd.setTaxGroup(cpttd.getWashCOGTax());
			pdCustomerProductTaxDef.create(cptd);
		}
		// collect all turnover groups to store
		ArrayList turnovers = new ArrayList();
		if (cpttd.getRentTurnoverGroups() != null)
			turnovers.addAll(cpttd.getRentTurnoverGroups());

		if (cpttd.getWashTurnoverGroups() != null)
			turnovers.addAll(cpttd.getWashTurnoverGroups());

		if (cpttd.getReplacementTurnoverGroups() != null)
			turnovers.addAll(cpttd.getReplacementTurnoverGroups());

		if (cpttd.getSalesTurnoverGroups() != null)
			turnovers.addAll(cpttd.getSalesTurnoverGroups());

		if (cpttd.getWashCOGTurnoverGroups() != null)
			turnovers.addAll(cpttd.getWashCOGTurnoverGroups());

		// Unlike the taxes, turnover groups are not wiped beforehand; only entries flagged for
		// change touch the database.
		Iterator it = turnovers.iterator();

		while (it.hasNext()) {
			CustomerProductTogDef cptd = (CustomerProductTogDef) it.next();

			// Each turnover group is applied by its flag: 'D' deletes by customer, product, type
			// and turnover group, 'I' creates and 'U' stores. Any other flag is skipped, so
			// unchanged entries can stay in the lists.
			switch (cptd.getDbFlag()) {
			case 'D':
				pdCustomerProductTogDef.deleteCustomerProductTog(cptd.getCustomer().getID(),
						cptd.getProduct().getID(),
						cptd.getType(), 
						cptd.getTurnoverGroup().getID());
				break;

			case 'I':
				pdCustomerProductTogDef.create(cptd);
				break;

			case 'U':
				pdCustomerProductTogDef.store(cptd);
				break;
			}
		}

	}

	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID)
			throws ServerArchipelException {
		return pdProduct.getNoOfCustGDefTaxChangedForProduct(productID, newTaxID);
	}

	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID,
			long newTaxID) throws ServerArchipelException {
		return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(invLineTypeID, newTaxID);
	}

	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID,
			long newTaxID) throws ServerArchipelException {
		return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(specialChargeID, newTaxID);
	}

	public void generateTurnoverForecast(CallbackObject pl, int year,
			int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog)
			throws ServerArchipelException {
		InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast  = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
		// 0 Start or get the params
		InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
		invoiceParamForTurnoverDTO.setCallbackobject(pl);
		invoiceParamForTurnoverDTO.setYear(year);
		invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
		invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
		invoiceParamForTurnoverDTO.setSkip(skip);
		invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
		// The forecast date is the moment of generation, not the forecast year or weeks.
		invoiceParamForTurnoverDTO.setForecastDate((new Date(System.currentTimeMillis())));
		invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");
		
		//1 generate per customer
		ArrayList customers = pdCustomer.getCustomersToInvoice(-1, 0, 999999999999L,
				false, false, null, getSession().getCurrentBusinessUnit(), false);
		invoiceGeneratorTurnoverForecast.doGenerate(customers, invoiceParamForTurnoverDTO);

	}

	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year,
			int fromWeek, int toWeek) throws ServerArchipelException {
		return pdTurnoverForecastHeader.hasTurnoverGroups(businessUnit, year,
				fromWeek, toWeek);
	}

	public PersistentObject getWeighingCategPerCustomerTaxDefinition(
			long weighingCategPerCustID) throws ServerArchipelException {
		// a) load the Weighing Category per customer
		WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(
				weighingCategPerCustID);
		pdWeighingCategoryPerCustomer.loadInfo(wc);
		// b)load details and taxes
		pdWeighingCategoryPerCustomer.loadWeighingCategoryPerCustomerDetails(wc,
				true);
		return wc;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAllCustomerSpecialChargesTaxes(long customerID)
			throws ServerArchipelException {
		return pdCustomerSpecialCharge.loadAll(customerID, true);
	}

	public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID,
			long specialChargeID) throws ServerArchipelException {
		// a) get the customerSpecialCharge with the default amount
		CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
		csc.setCustomer(new Customer(customerID));
		pdCustomerSpecialCharge.loadCustomerSpecialCharge(csc, true);
		return csc;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID,
			long invoiceLineTypeID) throws ServerArchipelException {
		return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(customerID, invoiceLineTypeID);
	}

	public ARTransaction getLastCollectedARTransaction(long customerID)
			throws ServerArchipelException {
		return getLastCollectedARTransaction(customerID, false);
	}

	public ARTransaction getLastCollectedARTransaction(long customerID,
			boolean isWMU) throws ServerArchipelException {
		return billingService.getLastCollectedARTransaction(customerID, isWMU);
	}

	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		return billingService.getFinancialAggingInformation(sc);
	}	
	
	@AbsTransactional(doCommit=true)
	public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po)
			throws ServerArchipelException {
		CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;
		// The line-type tax is deleted before the optional new tax is created, so a null tax
		// clears the existing definition. Turnover groups follow the same D/I/U flags as product
		// turnover groups, and other flags are ignored.
		pdCustomerInvLineTypeTaxDef.removeCustomerInvLineTypeTaxDef(obj.getCustomer().getID(),
				obj.getInvLineType().getID());

		if (obj.getTax() != null) {
			
			pdCustomerInvLineTypeTaxDef.create(obj.getTax());
		}

		if (obj.getTurnovergroups() != null) {
			Iterator it = obj.getTurnovergroups().iterator();
			while (it.hasNext()) {
				CustomerInvLineTypeTogDef tg = (CustomerInvLineTypeTogDef) it.next();
				switch (tg.getDbFlag()) {
				case 'D':
					pdCustomerInvLineTypeTogDef.removeCustomerInvLineTypeTogDef(obj.getCustomer().getID(),
							obj.getInvLineType().getID(),
							tg.getTurnoverGroup().getID());
					break;
				case 'I':
					pdCustomerInvLineTypeTogDef.create(tg);
					break;
				case 'U':
					pdCustomerInvLineTypeTogDef.store(tg);
					break;
				}
			}
		}
	}

	public void checkInvoicePrintingForWebSecurity(int invoiceType,
			long invoiceNumber, long webCustomerID) throws ServerArchipelException{
		
		long custID = -1;
		long payByCustID = -1;
		long arTransBillTo = -1;
		//is it allowed to load it?
		try{
			custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(
					invoiceType, invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try{
			payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(
					invoiceType, invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try{
			arTransBillTo = pdARTransaction.getARTransBillToCustID(invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		//case 1:  exceptions on all the attempts to load
		if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0) {
			
			// Thrown when no lookup yielded an owner, so an unknown invoice number is reported as
			// missing data instead of a security refusal.
			throw new NoDataFoundException("","");
		} else {
			
			//case 2: check if it is equal to one of the found
			if (custID == webCustomerID || payByCustID == webCustomerID || arTransBillTo == webCustomerID) {
				
			} else {
				throw new ABSSecurityException();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate, String calledFromDialog) throws ServerArchipelException {
		try {
			// When settlement is active the US sales note generator is used, otherwise the EU one.
			// Exceptions go to the handler, and an empty list is returned if it does not rethrow.
			if (systemSettingsAndModulesMgr.isSettlementActive(getSession())) {
				return generateSalesNotesInvoicesUS(pl, workOrders, myDate);
			} else {
				return generateSalesNotesInvoices(pl, workOrders, myDate);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return new ArrayList<InvoiceHeader>();
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate) throws ServerArchipelException {
		
		InvoiceGeneratorSalesNoteEU invoiceGeneratorSalesNote  =  Main.getBean(InvoiceGeneratorSalesNoteEU.class);
		// 0 Start or get the params
		InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
		invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
		invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
		invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("CustomerSalesNoteInvoices");
		

		//1a generate per customer
		invoiceGeneratorSalesNote.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
		
		//1b copy the generated invoices
		return invoiceGeneratorSalesNote.getInvoices();
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoicesUS(CallbackObject pl,
			ArrayList workOrders, long myDate) throws ServerArchipelException {
		
		InvoiceGeneratorSalesNoteUS invoiceGeneratorSalesNoteUS =  Main.getBean(InvoiceGeneratorSalesNoteUS.class);
		// 0 Start or get the params
		InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
		invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
		invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
		invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("GenerateSalesNotesInvoices");
		
		return invoiceGeneratorSalesNoteUS.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
	}

	/**
	 * Builds an AR transaction for remittance from an invoice (document type 1) or a statement
	 * (document type 2), looked up by number within the current business unit.
	 */
	public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {
		boolean debtorChanged;
		long id = 0;
		if (invoice) {
			id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 1, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
		} else {
			id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 2, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
		}
		ARTransaction arTrans = new ARTransaction();
		InvoiceHeader obj = new InvoiceHeader(id);
		//get the debtor            
		pdInvoiceHeader.loadInfo(obj);
		pdCustomer.loadInfo(obj.getDebtor());
		CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor().getID());
		// A debtor with no billing info of its own is replaced by its bill-to customer, whose
		// billing info must exist or loading throws.
		try {
			pdCustomerBillingInfo.loadInfo(cbi);
		} catch (NoDataFoundException ndfe) {
			cbi = null;
		}
		if (cbi == null) {
			obj.setDebtor(new Debtor(pdCustomer.getBillToCustomerID(obj.getDebtor().getID())));
			pdCustomer.loadInfo(obj.getDebtor());                
			cbi = new CustomerBillingInfo(obj.getDebtor().getID());
			pdCustomerBillingInfo.loadInfo(cbi);
			debtorChanged = true;
		} else {
			debtorChanged = false;    
		}
		// A pay-by customer overrides the debtor again, and its billing info is loaded in place of
		// the earlier one.
		if (cbi.getPayByCustomer() != null) {
			pdCustomer.loadInfo(cbi.getPayByCustomer());
			Debtor debtor = cbi.getPayByCustomer().getDebtor();
			pdCustomer.loadInfo(debtor);
			obj.setDebtor(debtor);
			cbi = new CustomerBillingInfo(debtor.getID());
			pdCustomerBillingInfo.loadInfo(cbi);
		}
		obj.getDebtor().setCustomerBillingInfo(cbi);
		pdCurrency.loadInfo(obj.getDebtor().getCurrency());
		// The own-debtor flag is false only when the debtor was swapped for the bill-to customer;
		// a pay-by swap alone leaves it true.
		if (debtorChanged) {
			obj.getDebtor().setOwnDebtor(false);
		} else {
			obj.getDebtor().setOwnDebtor(true);
		}
		arTrans.setInvoiceHeader(obj);                     
		arTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		// Only statements get payments attached. If no payments are found, the statement is marked
		// as already paid.
		if (obj.getDocumentType() == 2) {
			arTrans.setArTansactionsForPayments(pdARTransaction.findPaymentsForStatement(invoiceNr));
			//check if it is an already paid statement
			if (arTrans.getPayments() == null) {
				obj.setAlreadyPaid(true);        
			}

			pdARTransaction.checkStatementForApply(obj);
		}                
		return arTrans;

	}

    
    /**
     * returns the corresponding invoice header from ARTransaction or Statement
     * (if record does not exists in ARTransaction)
     * 
     * @param lid
     *            - the invoice number/document number
     *            - numarul facturii/ al documentului
     * @param invoice
     *            - true in case invoice, false in case credit note
     *            - true in cazul facturii, false in cazul notei de credit
     * @return ARTransaction
     * @throws ServerArchipelException
     *             in case of error
     *             - in cazul unei erori
     */
    @Override
    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long lid, boolean invoice, boolean loadArtrans,
            int filterForBU) throws ServerArchipelException {
        // Looks up the remittance header in ARTransaction for the session's current business unit;
        // the document type passed is 1 for an invoice and 2 for a credit note.
        ARTransaction ar = null;

        if (invoice) {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(lid, 1, getSession()
                    .getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        } else {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(lid, 2, getSession()
                    .getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        }
        // When ARTransaction has no record, the header is taken from the statement for the same
        // number and type, and the result is cast to ARTransaction.
        if (ar == null) {
            return (ARTransaction) this.getInvoiceHeaderStatementForRemittance(lid, invoice);
        } else {
            return ar;
        }
    }

    /**
     * method for generating EU invoice from PackingNote directly
     * - metoda pentru generarea directa de facturi EU din notele de livrare
     * 
     * @param linvoiceDate
     * @return false
     * @throws ServerArchipelException
     */
    @Override
    public boolean generateDirectEUInvoicesForDeliveryNotesNew(CallbackObject pl, boolean oneInvoiceForAll,
            BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr,
            long debtorID) throws ServerArchipelException {

        // the generator depends on the dialog the method was called from
        if (calledFromDialog.equals("SalesOrder")
                || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)) {

            // This generator gets the delivery notes only as the doGenerate argument and is
            // flagged for sales orders; the other generator also receives them through the
            // parameter DTO.
            InvoiceGeneratorSalesOrderFromDelNote invGenSalesOrder = Main
                    .getBean(InvoiceGeneratorSalesOrderFromDelNote.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForSalesOrderDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForSalesOrderDTO.setCallbackobject(pl);
            invParamForSalesOrderDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForSalesOrderDTO.setInvoiceBU(invoiceBU);
            invParamForSalesOrderDTO.setForSalesOrder(true);
            invParamForSalesOrderDTO.setDebtorID(debtorID);
            invParamForSalesOrderDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForSalesOrderDTO.setProcessingFileName("GenerateDirectInvoices");
            invGenSalesOrder.doGenerate(deliveryNotes, invParamForSalesOrderDTO);
        } else {
            InvoiceGeneratorDeliveryNoteEU invoiceGeneratorDN = Main.getBean(InvoiceGeneratorDeliveryNoteEU.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForInvGenDelNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForInvGenDelNoteDTO.setDeliveryNotes(deliveryNotes);
            invParamForInvGenDelNoteDTO.setCallbackobject(pl);
            invParamForInvGenDelNoteDTO.setDebtorID(debtorID);
            invParamForInvGenDelNoteDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForInvGenDelNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForInvGenDelNoteDTO.setInvoiceBU(invoiceBU);
            invParamForInvGenDelNoteDTO.setProcessingFileName("GenerateDirectInvoices");
            invoiceGeneratorDN.doGenerate(deliveryNotes, invParamForInvGenDelNoteDTO);
        }

        // The result is false whichever generator runs, so callers cannot use it to tell success
        // from failure; errors arrive only as exceptions.
        return false;
    }

    /**
     * metoda pentru generarea directa de facturi EU din notele de livrare
     * Uses the invoice business unit of the first delivery note when it differs
     * from the given one
     * 
     * @param linvoiceDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll,
            BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr,
            long debtorID) throws ServerArchipelException {

        // Only the first delivery note is checked; all notes are assumed to share its invoice
        // business unit.
        Iterator<PackingNote> it = deliveryNotes.iterator();

        if (it.hasNext()) {
            PackingNote deliveryNote = (PackingNote) it.next();

            // When the invoice business unit of the first note differs from the one given, the
            // note's unit is loaded and replaces the given one before generation.
            if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()) {
                pdBusinessUnit.load(deliveryNote.getInvoiceBU());

                // A session for the note's business unit is built and given the current user's
                // profile before generation continues.
                Session ds = billingService.makeDummySession(deliveryNote.getInvoiceBU());
                ds.setSysUserProfile(this.getSession().getSysUserProfile());

                invoiceBU = deliveryNote.getInvoiceBU();

                return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes,
                        linvoiceDate, calledFromDialog, tabNr, debtorID);
            }
        }

        // Reached with an empty list or when the business units already match, so the given unit
        // is used unchanged.
        return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate,
                calledFromDialog, tabNr, debtorID);
    }

    /**
     * renumbers the stops of the route as 1, 5, 10, 15, ...
     * 
     * @param routeID
     *            the route whose stops are renumbered
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void autoOrderRouteStops(long routeID) throws ServerArchipelException {

        List routeStops = pdRouteStop.loadAll(routeID);

        // A route without stops is left untouched, so nothing is written back to the route.
        if (routeStops == null || routeStops.isEmpty()) {
            return;
        }

        Iterator it = routeStops.iterator();
        ArrayList renumberredRouteStops = new ArrayList();
        int crtStopNr = 1;

        while (it.hasNext()) {
            RouteStop routeStop = (RouteStop) it.next();
            routeStop.setStopNumber(crtStopNr);
            // Marks each stop as updated so storeAll writes the new stop number instead of
            // treating the row as unchanged.
            routeStop.setDbFlag('U');
            renumberredRouteStops.add(routeStop);

            // Only the first step is special: going from 1 to 5 keeps later numbers on multiples
            // of five, where a plain += 5 from 1 would give 6, 11, 16.
            if (crtStopNr == 1) {
                crtStopNr = 5;
            } else {
                crtStopNr += 5;
            }
        }

        // All renumbered stops are stored in one call, inside the committing transaction of this
        // method.
        pdRouteStop.storeAll(routeID, renumberredRouteStops, true);
    }

    @Override
    public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getConsolidatedInvoiceLayout(invoiceID);
    }

    @Override
    public String getInvoiceLayout(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceLayout(invoiceID);
    }

    @Override
    public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoice(sc);
    }

    @Override
    public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long lcategoryID)
            throws ServerArchipelException {

        return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(lcategoryID);
    }

    @Override
    public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException {
        return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(turnoverGroupID);
    }

    /**
     * Export Invoices To Rotaform
     * 
     * @param pl
     * @param minDateL
     * @param maxDateL
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException {
        try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(pl, ABSDateUtils.fromLongToDate(minDateL),
                    ABSDateUtils.fromLongToDate(maxDateL));
        } catch (ProcessCancelledException pce) {
            // A cancel by the user is logged and rethrown so the caller sees the cancel; I/O and
            // server errors are passed to the handler and not rethrown.
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (ServerArchipelException | IOException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Export invoices from the invoice id list
     * 
     * @param invoiceIDs
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog) throws ServerArchipelException {
        try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(invoiceIDs, createLog);

        } catch (ProcessCancelledException pce) {
            // Same handling as the date-range export: a cancel is logged and rethrown, other
            // errors go to the handler.
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (IOException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public boolean isRouteControlNotImportedFromPocketPC(long routID) throws ServerArchipelException {
        return pdRouteControl.isRouteControlNotImportedFromPocketPC(routID);
    }

    @Override
    public ArrayList getAdditionalPwbDataForInvoiceAppendix(long salesRegLogId) throws ServerArchipelException {
        return billingService.getAdditionalPwbDataForInvoiceAppendix(salesRegLogId);
    }

    @Override
    public int getPaymenttypeForPayByCustomer(long customerID) throws ServerArchipelException {
        return pdInvoiceHeader.getPaymenttypeForPayByCustomer(customerID);
    }

    /**
     * returns the invoice info from the pay-by list for printing
     * 
     * @param minCustomerNo
     * @param maxCustomerNo
     * @param minInvoiceDate
     * @param maxInvoiceDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo,
            long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(minCustomerNo, maxCustomerNo,
                ABSDateUtils.fromLongToDate(minInvoiceDate), ABSDateUtils.fromLongToDate(maxInvoiceDate), minBU, maxBU);
    }

    /**
     * update invoice for paid amount
     * 
     * @param invoices
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException {
        pdInvoiceHeader.updateInvoicesForPaidAmount(invoices);
    }

    /**
     * Resend postings to Axapta
     * 
     * @param pl
     * @param minInvoiceNr
     * @param maxInvoiceNr
     * @param lminDate
     * @param lmaxDate
     * @throws ServerArchipelException
     */
    @Override
    public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate,
            long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();

            // With all invoices selected, both invoice number bounds are set to -1 so only the
            // date range limits the selection.
            if (ballInvoices) {
                minInvoiceNr = -1;
                maxInvoiceNr = -1;
            }

            List<InvoiceHeader> invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(minInvoiceNr,
                    maxInvoiceNr, ABSDateUtils.fromLongToDate(lminDate), ABSDateUtils.fromLongToDate(lmaxDate));

            // With nothing to resend, the bar gets one unit and is filled, so the progress display
            // still reaches its end.
            if (invoiceList == null || invoiceList.isEmpty()) {
                proxyPL.setNoOfUnitsBar(1);
                proxyPL.incrementBar();
                return;
            }
            proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
            Iterator<InvoiceHeader> it = invoiceList.iterator();
            proxyPL.setNoOfUnitsBar(invoiceList.size());
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber") + " : "
                        + ih.getInvoiceNumber());
                pdInvoiceHeader.export_AxaptaDK(ih);
                proxyPL.incrementBar();
            }

        } catch (ProcessCancelledException e) {
            // do nothing
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            // endProcess always runs, so the client's progress display is closed on success,
            // cancel or error.
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void transferTransactionToBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceheaderIDs, List<ARTransaction> previousARBillTo, long parentCustomerNumber)
            throws ServerArchipelException {
        // The transfer is written first, and the returned customer is the new bill-to whose number
        // appears in every log message.
        Customer c = pdARTransaction.updateForTransferBillTo(arTransactionIDs, newDebtorID, invoiceheaderIDs);
        IApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        // One priority log message per moved transaction, naming the old bill-to taken from that
        // transaction's link and the amount still open.
        previousARBillTo.stream().forEach(arInv -> {
            try {
                applicationAccessMgr.createClientLogPriorityMessage(
                        "Customer " + parentCustomerNumber + " invoice " + arInv.getInvoiceNumber()
                        + " Transferred from Bill To " + arInv.getDTOBillToCustomerLinK().getNumber() + " to "
                        + c.getNumber() + " amount " + arInv.getAmountOpen(), "Transfer Bill To in Customer Financials");
            } catch (ServerArchipelException ex) {
                // A failing log message is only printed, so the transfer itself is kept and the
                // other messages are still written.
                ex.printStackTrace();
            }
        });
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public void automaticTransferTransactionToBillTo(DTOCustomer dtoDelToCustomer, DTOCustomer dtoBillToCustomer) throws ServerArchipelException {
        // Takes every open AR transaction of the delivery customer and moves it to the given
        // bill-to customer.
        List<ARTransaction> openARTransactionList = pdARTransaction.getOpenARTransactionsIdList(dtoDelToCustomer.getID());
        // The old bill-to link is set to the delivery customer, so the log messages show the
        // delivery customer as the previous bill-to.
        openARTransactionList.stream().forEach(arTransaction -> arTransaction.setBillToCustomerLinK(dtoDelToCustomer));
        List<Long> openARTransactionIDList = openARTransactionList.stream().mapToLong(pr -> pr.getID()).boxed().collect(Collectors.toList());
        // Transactions without an invoice header are skipped here, so this list can be shorter
        // than the transaction id list.
        List<Long> invoiceHeaderIDList = openARTransactionList.stream().filter(ar -> ar.getInvoiceHeader() != null).mapToLong(ar -> ar.getInvoiceHeader().getID()).boxed().collect(Collectors.toList());
        this.transferTransactionToBillTo(openARTransactionIDList, dtoBillToCustomer.getID(), invoiceHeaderIDList, openARTransactionList, dtoDelToCustomer.getNumber());
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek)
            throws ServerArchipelException {

        Main.getBean(ExportRoutePlanningInfo.class).doExport(pl, year, minWeek, maxWeek);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct,
            String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
            exportToProteus.exportProductsAndWeighingCat(proxyPL, expProducts, expWeighingCat, minProduct, maxProduct, minWeighingCat, maxWeighingCat, select, activeOnly);

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportProducts cancelled by user!");
            throw pce;
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, long invDate, boolean onlyNotExported)
            throws ServerArchipelException {
        Date invoiceDate = ABSDateUtils.fromLongToDate(invDate);
        ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
        exportToProteus.exportInvoices(pl, cluster, minCustomerNr, maxCustomerNr, year, period, invoiceDate, onlyNotExported);
        
    }

    @Override
    public void exportMatSortInfo(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportMatSortInfo exportMatSortInfo = Main.getBean(ExportMatSortInfo.class);

            exportMatSortInfo.exportMatSortInfo(proxyPL, routes);

        } catch (ProcessCancelledException e) {
            // cancelled by the user
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public void exportMatSortInfoPositek(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ExportMatSortInfoPositek exportMatSortInfoPositek = Main.getBean(ExportMatSortInfoPositek.class);

            exportMatSortInfoPositek.exportMatSortInfoPositek(proxyPL, routes);

        } catch (ProcessCancelledException e) {
            // cancelled by the user
        } finally {
            proxyPL.endProcess(this.getSession());
        }
    }

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException {
        // The fixed -1, null, false, -1 arguments take the latest generated invoice for the
        // customer without further filters.
        return pdInvoiceHeader.getPreviousGeneratedInvoice(customerID, -1, null, false, -1);
    }

    @Override
    public ArrayList getInvoiceFrequenciesForBDE(long buID) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(buID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException{
        pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(prodID, stockID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void removeLedgerAccProduct(long accProdID, long accStockID, long accTypeID) throws ServerArchipelException {
        pdLedgerAccntsPerProduct.removeLedgerAccProduct(accProdID, accStockID, accTypeID);
    }
    
    @Override
    public ArrayList getAllLedgerAccPerProd(long productID) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(productID);
    }
    @Override
    public ArrayList getAllLedgerAccPerProdStock(long productId, long stockId, long accType) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(productId, stockId, accType);
    }
    @Override
    public boolean existLedgerAccPerProd(long productID, long ledAccTypeID) throws ServerArchipelException{
        return pdLedgerAccntsPerProduct.existLedgerAccPerProd(productID, ledAccTypeID);
    }
    @Override
    public boolean existLedgerAccPerProdStock(long productID, long stockID) throws ServerArchipelException {
        return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(productID, stockID);
    }
    @Override
    public ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException {
        return pdReasonCode.getReasonGroupsForCombo();
    }    

    @Override
    public ArrayList getStopsForVisits(SelectionCriteria sc,StandardDelivery sd,Customer cust,long stopID) throws ServerArchipelException {
        return pdStop.getStopsForVisits(sc,sd , cust,stopID);
    }
    @Override
    public Stop getStopAndInfo(long stopID) throws ServerArchipelException{
        // Used as the result when the stop lookup returns null; such a stop carries only its id.
        Stop stop = new Stop(stopID);
        // Calling the visits query with only a stop id narrows it to that stop.
        ArrayList data = pdStop.getStopsForVisits(null, null, null, stopID);
        // Only null is checked: an empty list makes get(0) throw IndexOutOfBoundsException, and
        // with several rows only the first is returned.
        if (data != null) {
            stop = (Stop)data.get(0);
        }

        return stop;
    }


	/**
	 * Returns the pending deliveries together with stop and route info for
	 * the delivery date. A stop number only identifies a stop together with
	 * the delivery date, delivery point and customer.
	 * 
	 * @param sc
	 * @param distributionPointID
	 * @param customerID
	 * @param deliveryPointID
	 * @param dateL
	 * @param customerNextVisitL
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value =
	{ "unchecked", })
	public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPointID, long customerID, long deliveryPointID, long dateL, long customerNextVisitL) throws ServerArchipelException
	{
		ArrayList data = null;
		// Both slots start as empty strings, so an empty string means that no stop or route was
		// found.
		ArrayList stopRouteInfo = new ArrayList(2); // 0 ->stop info for
													// delivery date and
													// delivery point
													// 1 -> route info for
													// delivery date ->
													// multiple routes/empty
													// for 1 route
		stopRouteInfo.add(""); // format: <multiple> or stop number
		stopRouteInfo.add(""); // format <multiple> or route

		ArrayList result = new ArrayList(2); // = final result
												// 0 pending deliveries
												// 1 stopRouteInfo
		Date deliveryDate = ABSDateUtils.fromLongToDate(dateL);
		Date customerNextVisitDate = ABSDateUtils.fromLongToDate(customerNextVisitL);
		data = pdProductListPerCustomer.getPendingDeliveries(sc, distributionPointID, customerID, deliveryDate, customerNextVisitDate);

		// The date goes through a Date and back to long, which is the same conversion
		// getStopsForPendingDeliveries then applies.
		ArrayList stopInfo = getStopsForPendingDeliveries(ABSDateUtils.fromDateToLong(deliveryDate), customerID, deliveryPointID);
		// A single stop gives its number. More than one stop gives the "<multiple>" marker, and
		// none leaves the empty string.
		if (stopInfo != null && !stopInfo.isEmpty())
		{
			if (stopInfo.size() == 1)
			{
				Stop s = (Stop) stopInfo.get(0);
				stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
			}
			else
			{
				stopRouteInfo.set(0, "<multiple>");
			}
		}

		// Unlike the stop slot, a single route is stored as the Route object itself, not as a
		// string.
		ArrayList routeInfo = getRoutesForPendingDeliveries(dateL, customerID, deliveryPointID);
		if (routeInfo != null && !routeInfo.isEmpty())
		{
			if (routeInfo.size() == 1)
			{
				Route r = (Route) routeInfo.get(0);
				stopRouteInfo.set(1, r);
			}
			else
			{
				stopRouteInfo.set(1, "<multiple>");
			}
		}
		// Position 0 holds the pending deliveries and position 1 holds the stop and route info.
		// Callers read them by position.
		result.add(data);
		result.add(stopRouteInfo);

		return result;
	}

	/**
	 * This method returns company's default laundry bank institution
	 * 
	 * @return BankInstitution
	 * @throws ServerArchipelException
	 */
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException
	{
		return pdBankInstitution.getDefaultLaundryBankInstitution();
	}

	/**
	 * Returns the child invoices of a consolidated invoice for the print
	 * invoice job
	 * 
	 * @param consInvoiceID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException
	{
		return pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(consInvoiceID);
	}

	/**
	 * Returns invoices for the print invoice job
	 * 
	 * @param minInvoiceJobCode
	 * @param maxInvoiceJobCode
	 * @param minBUCode
	 * @param maxBUCode
	 * @param minDateL
	 * @param maxDateL
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode, long minDateL, long maxDateL) throws ServerArchipelException
	{
		Date minDate = ABSDateUtils.fromLongToDate(minDateL);
		Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);

		return pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode, getSession().getSysUserProfile().getID(),
				minDate, maxDate);
	}

	/**
	 * Invoice Batch processing
	 * 
	 * @return
	 */
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException
	{
		return pdInvoiceJobSchedule.getInvoiceJobSchedules(sc, ABSDateUtils.fromLongToDate(processingDate), onlyScheduledJobs);
	}

	public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		return pdARTransaction.existsARTransactionsForCustomer(customerID);
	}

	/**
	 * Checks for open AR transactions of the customer
	 * 
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		return pdARTransaction.checkOpenARTransactionsForCustomer(customerID);
	}

	public ArrayList getStopsForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return pdStop.getStopsForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
	}

	/**
	 * method called by invoice print job to change flags for invoices
	 * 
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value=
	{ "unchecked", })
	public void updatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException
	{
		ArrayList allStops = null;
		// The inner update is called through the proxy so that its own transactional settings take
		// effect. A plain self-call would run inside the caller's transaction and ignore the
		// REQUIRES_NEW setting.
		runThroughProxy(this).innerUpdatePrintDate(invoiceHeaders, updateExternalRUN);
	}

	/**
	 * This runs in a new transaction that commits on its own, so the print flags stay committed
	 * even if the caller's transaction later rolls back.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerUpdatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException
	{
		pdInvoiceHeader.updatePrintDate(invoiceHeaders, updateExternalRUN);
	}

	public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException
	{
		try
		{
			return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(parentInvoiceID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Any failure is only logged and reported as 0 credited children, so callers cannot
			// tell an error from a real zero.
			return 0;
		}
	}

	/**
	 * checks that no not finalized invoices are found for the customer,
	 * business unit and invoice frequency
	 * 
	 * @param customerID
	 * @param fromBUID
	 * @param invoiceFrequencyID
	 * @return true if no not finalized invoices were found
	 * @throws ServerArchipelException
	 */
	public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException
	{
		ArrayList lst = pdInvoiceHeader.getNotFinalizedInvoices(customerID, fromBUID, invoiceFrequencyID);
		// A null result counts the same as an empty one, meaning no unfinalized invoices.
		return lst == null || lst.isEmpty();
	}

	/**
	 * Checks whether are or aren't not finalized invoices for the customer,
	 * business unit and activity
	 * 
	 * @param customerID
	 *            - the id customer
	 * @param fromBUID
	 *            - the id business unit
	 * @param activityID
	 *            - the id activity
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException
	{
		return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(customerID, fromBUID, activityID);
	}

	/**
	 * method checks other invoices whose endDate > cutOffDate, and have the
	 * same customer, invoice freq, bu
	 * 
	 * @param cutOffDate
	 * @param customerID
	 * @param invoiceFreqID
	 * @param buID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException
	{
		return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(ABSDateUtils.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
	}

	/**
	 * method checks other invoices whose endDate > cutOffDate, and have the
	 * same customer, activity, bu
	 * 
	 * @param cutOffDate
	 * @param customerID
	 * @param activityID
	 * @param buID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException
	{
		return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(ABSDateUtils.fromLongToDate(cutOffDate), customerID, activityID, buID);
	}

	/**
	 * Update sorting status of the route controls
	 * 
	 * @param routes
	 * @param option
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateRouteControlSortingStatus(ArrayList routes, int option) throws ServerArchipelException
	{
		pdRouteControl.updateRouteControlSortingStatus(routes, option);
	}

	public PersistentObject getInvoiceCorrectionType(long id) throws ServerArchipelException
	{
		// Only the ID is set before loading; the rest comes from loadInfo.
		InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
		pdInvoiceCorrectionType.loadInfo(ilt);
		return ilt;
	}

	/**
	 * @param invCorrectionTypes
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException
	{
		pdInvoiceCorrectionType.swapSequence(invCorrectionTypes);
	}

	public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException
	{
		return ABSDateUtils.fromDateToLong(billingService.getARAgingDueDate(invoiceHeaderID));
	}

	public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException
	{
		List<ReportParam> result = new ArrayList<ReportParam>();
		try
		{
			result = Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(dateCancellation, custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
		}
		catch (Exception e)
		{
			// On failure the error is only logged and an empty list is returned.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return result;
	}

	/**
	 * @param arTransactionID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException
	{
		return pdARTransaction.getPaymentForUnapply(arTransactionID);
	}

	/**
	 * @param artransactionID
	 * @param paymentID
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException
	{
		pdARTransaction.unapplySelectedPayment(artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
	}
	

	/**
	 * @param invoiceHeader
	 * @return
	 * @throws ServerArchipelException 
	 */
	public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(invoiceHeader);
		
	}

	/**
	 * @param invoiceHeaderID
	 * @param costCenterID
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException
	{
		pdInvoiceLine.updateCostCenterInvLines(invoiceHeaderID, costCenterID);
	}
	
	public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, boolean sampleInvoice) throws ServerArchipelException
	{
		// This overload passes 0 copies, so the customer's own copy count applies when copies are
		// used.
		return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0, sampleInvoice);
	}

	public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException
	{
		List<ReportParam> parameters = new ArrayList<ReportParam>();
		Iterator it = invoices.iterator();
		InvoiceHeader invoiceHeader = null;
		HashMap<Long, ArrayList> custListAR = new HashMap<Long, ArrayList>();
		ReportParam rp = null;

		// The setting and the company name are read once per call, not once per invoice.
		boolean isBillingTabEU = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB") == 1;
		String companyName = databaseSettingsCache.getCompanyShortName();

		while (it.hasNext())
		{
			// The header is reset on each pass so that a null entry in number mode is skipped
			// rather than reusing the previous header.
			invoiceHeader = null;
			// When passNumbers is set, the list holds Long invoice numbers; otherwise it holds
			// InvoiceHeader objects.
			if (!passNumbers)
			{
				invoiceHeader = (InvoiceHeader) it.next();
			}
			else
			{
				Long invNr = (Long) it.next();
				if (invNr != null)
				{
					invoiceHeader = new InvoiceHeader();
					invoiceHeader.setInvoiceNumber(invNr.longValue());
				}
			}
			if (invoiceHeader != null)
			{
				int invoiceCopies = 0;
				// The report parameter is keyed by the invoice number from the input, before the
				// header is reloaded below.
				rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
				if (sampleInvoice)
				{
					// Sample invoices are loaded as documents by number; all others are loaded as
					// invoice headers.
					invoiceHeader = pdInvoiceHeader.getDocumentHeaderByNumber(invoiceHeader.getInvoiceNumber(), 8);
				}
				else
				{
					invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
				}

				Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
				CustomerBillingInfo customerBillingInfo = cust.getCustomerBillingInfo();
				
				// Real invoices are skipped when the customer has no print copies configured. With
				// the BILLINGTAB setting equal to 1, they are also skipped when the billing info
				// disables printing. Sample invoices are never skipped, and neither check applies
				// when the customer has no billing info.
				if (!sampleInvoice && customerBillingInfo != null && ((isBillingTabEU && customerBillingInfo.getPrintInvoice() == 0) || cust.getInvoiceCopies() == 0))
				{
					continue;
				}
				
				// An explicit noOfCopies above zero overrides the customer's own count. For
				// example, noOfCopies 0 with 3 customer copies gives 3, and noOfCopies 2 gives 2.
				// Without useInvoiceCopies only the single original entry is produced.
				invoiceCopies = useInvoiceCopies ? ((noOfCopies > 0) ? noOfCopies : cust.getInvoiceCopies()) : 0;
				// The aging amounts are added to the report parameters only for these company
				// codes.
				if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName))
				{
					ArrayList amnts;
					Long key = cust.getID();

					// Financial amounts are fetched once per customer and reused for that
					// customer's other invoices in the same call.
					if (!custListAR.containsKey(key))
					{
						amnts = billingService.getFinancialAmounts(cust.getID());
						custListAR.put(key, amnts);
					}
					else
						amnts = (ArrayList) custListAR.get(key);

					// The amounts list is read by position: 0 is the current amount, then 30, 60
					// and 90. It must hold at least four Double values.
					double amt00 = ((Double) amnts.get(0)).doubleValue();
					double amt30 = ((Double) amnts.get(1)).doubleValue();
					double amt60 = ((Double) amnts.get(2)).doubleValue();
					double amt90 = ((Double) amnts.get(3)).doubleValue();

					rp.setNumber3Value(amt30);
					rp.setNumber5Value(amt60);
					rp.setNumber6Value(amt90);
					rp.setNumber7Value(amt00);
				}

				parameters.add(rp);

				// The original entry already counts as one copy, so k starts at 1. For example,
				// invoiceCopies 3 yields the original plus copies numbered 1 and 2, and a value of
				// 0 or 1 yields the original only.
				if (invoiceCopies > 1)
				{
					for (int k = 1; k < invoiceCopies; k++)
					{
						ReportParam rpCopy = (ReportParam) rp.makeCopy();
						rpCopy.setCopyNumber(k);
						parameters.add(rpCopy);
					}
				}
			}
		}
		return parameters;
	}

	
	public ArrayList getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException
	{
		Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(invoiceNumber);
		return billingService.getFinancialAmounts(cust);
	}

	/**
	 * @param customerID
	 * @return
	 */
	public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException {
		return pdInvoiceHeader.checkInvoicesForPayByCustomer(customerID);
	}

	public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException
	{
		return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(stopID);
	}

	/**
	 * 
	 * @param credit
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value = "unchecked")
	public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException
	{
		return pdARTransactionType.getARTransactionTypesForWriteOff(credit);
	}

	/**
	 * 
	 * @param deliveryDate
	 * @param customerID
	 * @param deliveryPointID
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings(value = "unchecked")
	public ArrayList getRoutesForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return pdRoute.getRoutesForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdPlantInvoiceFrequency.getInfoForComboBox(sc);
	}

	/**
	 * Get BillingToCustomerID given DeliveryToCustomerID
	 * 
	 * @param delToCustomerID
	 * @return
	 */
	public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException
	{
		try
		{
			return pdCustomer.getBillToCustomerID(delToCustomerID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Any failure is only logged and returned as -1 in place of a customer ID.
			return -1;
		}
	}

	public ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdARTransaction.getARTransSimpleCollection(sc);
	}

	public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException
	{
		return pdInvoiceHeader.getCustomerFromInvoiceNumber(invoiceNr);
	}

	/**
	 * Check if there are any ARTransactions corresponding to the given
	 * combination
	 * 
	 * @param sc
	 * @return true = no ARTransactions exist with the given combination; false
	 *         otherwise
	 * @throws ServerArchipelException
	 */
	public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException
	{
		// The result is inverted: a combination is valid only when no AR transactions match it.
		return !pdARTransaction.existsARTransactions(sc);
	}

	public ArrayList getSimpleCollection(SelectionCriteria sc, long customerID, boolean allBusinessUnits) throws ServerArchipelException
	{
		return pdInvoiceHeader.getSimpleCollection(sc, customerID, allBusinessUnits);
	}

	/*
	 * REMITTANCE BATCH Methods
	 */

	/**
	 * Add and get a remittance batch
	 * 
	 * @param statusID
	 * @return the created RemitBatch with its info and status loaded
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public RemitBatch addAndGetRemitBatch(long statusID) throws ServerArchipelException
	{
		long id;
		RemitBatch rb = new RemitBatch();

		rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
		rb.setStatus(new Status(statusID));
		// The batch date is the current time from ABSCalendar, stored as a java.sql.Date.
		rb.setBatchDate(new Date(ABSCalendar.getInstance().getTime().getTime())); // add
																					// current
																					// date
		rb.setTotalAmount(0); // total amount=0 at creation time
		id = 0;
		// The generated ID must be set before loadInfo, which reads the batch back by that ID.
		id = pdRemitBatch.create(rb);
		rb.setID(id);
		pdRemitBatch.loadInfo(rb);
		// The status object holds only its ID until it is loaded here.
		pdStatus.loadInfo(rb.getStatus());
		return rb;
	}

	/**
	 * get a remittance batch object with its minimum route loaded
	 * 
	 * @param remitBatchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException
	{
		RemitBatch rb = new RemitBatch(remitBatchID);
		pdRemitBatch.load(rb);
		// The minimum route is loaded into the same batch object after the base load.
		pdRemitBatch.getMinRouteForRemitBatch(rb);
		return rb;
	}
	
	public ArrayList generateDirectClientInvoicesForBatches(CallbackObject pl, BusinessUnit invoiceBU, ArrayList batches,
			long linvoiceDate, String calledFromDialog) throws ServerArchipelException
	{
		try
		{			
			InvoiceGeneratorDirectClientInvoicesForBatches invoiceGenerator = Main.getBean(InvoiceGeneratorDirectClientInvoicesForBatches.class);
			InvoiceParametersForDirectInvoiceEUDTO invoiceParametersDTO = new InvoiceParametersForDirectInvoiceEUDTO();
			invoiceParametersDTO.setCallbackobject(pl);
			invoiceParametersDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
			// The processing file name is fixed for every run of this generator.
			invoiceParametersDTO.setProcessingFileName("GenerateTestInvoices");
			invoiceParametersDTO.setInvoiceBU(invoiceBU);
			invoiceParametersDTO.setDialogcode(calledFromDialog);
			
			invoiceGenerator.doGenerate(batches, invoiceParametersDTO);
			// The invoices are read from the generator after doGenerate has filled them.
			return invoiceGenerator.getInvoices();
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			// The exception goes to the handler; if the handler returns normally, the caller
			// receives null.
			return null;
		}
	}
	
	public ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForBatches(batches);
	}
	
	/**
	 * Returns the write off transactions per debit transaction: for a payment,
	 * those of all applied debits, otherwise those of the given debit only
	 * @param artransID
	 * @param isPayment
	 * @param debitARTransactionID
	 * @return
	 * @throws ServerArchipelException
	 */
	public HashMap getWriteOffTransForUnappyPayment(long artransID, boolean isPayment, long debitARTransactionID)	throws ServerArchipelException 
	{

		HashMap debitTransWithWriteOffs = null;
		ArrayList arWriteOffs = null;

		// For a payment, the map is always created and may stay empty. It only gets entries for
		// applied debits that have at least one write-off.
		if (isPayment)
		{
			debitTransWithWriteOffs = new HashMap();

			ArrayList appliedDebits = pdARTransaction.getAppliedDebits(artransID, 0);
			if (appliedDebits != null)
			{
				Iterator it = appliedDebits.iterator();
				while (it.hasNext())
				{
					ARTransaction at = (ARTransaction) it.next();
					arWriteOffs = pdARTransaction.getWriteOffTransaction(at.getID(), false);
					if (arWriteOffs != null && !arWriteOffs.isEmpty())
					{
						debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
					}
				}
			}
		}
		else
		{
			// For a single debit, the map is null when the lookup returns null. It is created even
			// for an empty list.
			ArrayList atCredit = pdARTransaction.getWriteOffTransaction(debitARTransactionID, false);
			if (atCredit != null)
			{
				debitTransWithWriteOffs = new HashMap();
				debitTransWithWriteOffs.put(debitARTransactionID, atCredit);
			}
		}
		return debitTransWithWriteOffs;
	}
	
	/**
	 * Return the AR transactions for open charges in apply cash
	 * @param sc
	 * @return
	 */
	public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(sc);
	}

	/**
	 * Prepares the export of the invoice appendixes to csv
	 * @param invoiceHeader
	 * @param csvExportSessionNo
	 * @param decimals: - no of decimals to be used for price and qty fields
	 * @param appendixCsvType
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void prepareCSVExport(InvoiceHeader invoiceHeader,
								 long csvExportSessionNo,
								 int decimals,
								 int appendixCsvType) throws ServerArchipelException {
		
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		exportInvoiceAppendixToCSV.prepareExport(invoiceHeader, csvExportSessionNo, decimals, appendixCsvType);
	}



	@AbsTransactional(doCommit = true )
	public  void exportToCSV(final  long csvExportSessionNo) throws ServerArchipelException
	{
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = 
				Main.<ExportInvoiceAppendixToCSV>getBean(ExportInvoiceAppendixToCSV.class);
		// The exporter bean keeps values between calls, so it is reset before each export.
		exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();		
		exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
	}

	public  long getCsvExportSessionNo() throws ServerArchipelException
{
	return pdCSVExport.getCsvExportSessionNo();
	
}

	
	@AbsTransactional(doCommit = true )
	public void exportInvoicesClieop03(   final CallbackObject co,  final ArrayList selectedBUs, 
			   final java.util.Date fromInvoiceDate, final java.util.Date toInvoiceDate,
			   final long fromInvoiceNumber, final long toInvoiceNumber,    final java.util.Date processDate,
			   final boolean reSend ) throws ServerArchipelException {
		
		ProxyCallbackProgressListenerWithLogger proxy = null;
		try {
			proxy  = new ProxyCallbackProgressListenerWithLogger(co, "ExportAutomaticCollectionFileClieop03Form",
					"ExportAutomaticCollectionFileClieop03", this.getSession(), true);
		ExportAutomaticCollectionFileClieop03  exporter = 
				Main.<ExportAutomaticCollectionFileClieop03> getBean(ExportAutomaticCollectionFileClieop03.class);
		exporter.initialize(proxy);
		exporter.startExport(selectedBUs, fromInvoiceDate, toInvoiceDate, 
				fromInvoiceNumber, toInvoiceNumber, processDate, reSend);
		
		} catch(Exception ex) {
			
			// The proxy is null when its own construction failed; otherwise it is ended before the
			// exception is handled so the progress dialog closes.
			if(proxy != null ) {
				proxy.endProcess(getSession());
			}
			
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	
	
	
	@SuppressWarnings("rawtypes")
	public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, ArrayList allBuIDs,
			long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
		
        ProxyCallbackProgressListenerWithLogger proxy = null;
        DTOExportData data = null;
		try {
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics",
					getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatistics(allBuIDs, minBillTo, maxBillTo,rWeek, year);
		} catch (Exception ex) {
			// The exception is passed to the handler only when the proxy exists; if building the
			// proxy failed, the error is swallowed and null is returned.
			if(proxy!= null) {
				proxy.endProcess(getSession());
				ExceptionHandlerServer.handle(ex);
            }
		}
		 // Null when loading failed; the proxy is ended only on failure.
		 return data;
	}
	
	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException{
		return pdInvoiceLine.getCostCenterInvoiceLines(invoiceLineID);		
	}
	
	
	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException{
		return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(invoiceHeaderID);		
	}
	
	@AbsTransactional(doCommit = true )
	public void removeFinanceChargesForCustomer() throws ServerArchipelException{
		pdFinanceCharge.removeFinanceChargesForCustomer();
	}
	
	public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException{
		// The returned date is converted to a long for the caller.
		return ABSDateUtils.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer());
	}
	
	
	
	public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID) throws ServerArchipelException {
		return pdRouteAssistantTransaction.loadRATforPermanentStopChange(ratID);
	}
	
	
	public ArrayList getRouteStops(final long  routeID, final long dateActive)
			throws ServerArchipelException	{
		// dateActive is a date encoded as a long and is converted before the lookup.
		return   pdRouteAssistantTransaction.getRouteStops(routeID, ABSDateUtils.fromLongToDate(dateActive));
	}
	
	@AbsTransactional(doCommit = true )
	public  void createNewPermanentRouteStop(final RouteAssistantTransaction rat) 
			throws ServerArchipelException	{
		  pdRouteStop.createNewPermanentRouteStop(rat);
	}
	

	public PersistentObject getPaymentTransaction(final long id) 
			throws ServerArchipelException {
		
		// Creates an object holding only the ID, which the load call then fills from the database.
		PaymentTransaction pt = new PaymentTransaction(id);
		pdPaymentTransaction.load(pt);
		return pt;
		
	}
	
	
	@SuppressWarnings("rawtypes")
	public ArrayList getAllPaymentTransactions(SelectionCriteria sc, 
			boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) 
					throws ServerArchipelException	{
		return pdPaymentTransaction.getCollection(sc, isNew, isCorrected, isError, isProcessed);
	}
		
	
	@AbsTransactional(doCommit = true )
	public void updatePaymentTransaction(final PersistentObject obj ) throws ServerArchipelException {
		
		// Throws ClassCastException if the object is not a PaymentTransaction.
		PaymentTransaction pt = (PaymentTransaction) obj;
		pdPaymentTransaction.store(pt);
		
		
	}
	
	public void importReconciliationFile(String remark, long dialogID) throws ServerArchipelException {
		pdInvoiceHeader.importReconciliationFile(remark, dialogID);
	}
	
	public void importNotReconciliatedPayments(String remark, long dialogID) throws ServerArchipelException {
		pdInvoiceHeader.importNotReconciliatedPayments(remark, dialogID); 
	}
	
	public long exportCustomerData(long dialogID, boolean notexported, String minbucode, String maxbucode,
			long mincustomer			,long maxcustomer
			,long mindate
			,long maxdate
			) throws ServerArchipelException {
		// mindate and maxdate are dates encoded as longs and are converted before the export.
		return pdInvoiceHeader.exportCustomerData( dialogID,  notexported,  minbucode,  maxbucode
				,  mincustomer					,  maxcustomer
				,  ABSDateUtils.fromLongToDate(mindate)
				,  ABSDateUtils.fromLongToDate(maxdate));
	}
	

	
	public void exportInvoiceData(boolean notexported, String minbucode, String maxbucode
			,long mincustomer, long maxcustomer
			,long mindate, long maxdate, long abslogprocessjobid) throws ServerArchipelException{
		// mindate and maxdate are dates encoded as longs and are converted before the export.
		pdGenericInvoiceHeaderForExport.exportInvoiceData(notexported, minbucode, maxbucode
				, mincustomer, maxcustomer
				, ABSDateUtils.fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate),abslogprocessjobid);
		
	}
	
	@SuppressWarnings("rawtypes")
	public void processPaymentTransaction(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{
		new PaymentTransactionProcedures(this.getSession()).
		processPaymentTransaction(pl, paymentTransactions, remark, pdInvoiceHeader );
	}
	
	
	@SuppressWarnings("rawtypes")
	public void processOpenCredit(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{
		new PaymentTransactionProcedures(this.getSession()).processOpenCredit(paymentTransactions, remark, pdInvoiceHeader);
	}
	
	// check if the invoice or invoiceLine was already credited
		public boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException
		{
			try 
			{
				return pdInvoiceHeader.hasCreditedInvoiceLines(parentInvoiceID, useForPartialCrediting);
			}
			catch(Exception ex) 
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Any failure in the check is only logged and answered as false, i.e. as not yet
			// credited.
			return false;
		}
		

	@AbsTransactional(doCommit = true )
	public long addManualCreditInvoiceHeader(final InvoiceHeader invoiceHeader, final List<String> invoiceComments, ReasonCode creditReasonCode) throws ServerArchipelException {		
		
		// Returns -1 without creating anything when the header has no invoice lines.
		if(ABSSystemUtils.isEmpty(invoiceHeader.getInvoiceLines())) 
		{
			return -1;
		}
		
		return Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(invoiceHeader, false, true, invoiceComments, true, creditReasonCode);
	}
	
	
	public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException  
	{
		ARTransactionType tt = null; 
		
		try 
		{
			tt = pdARTransactionType.getARTransactionTypeForUsage(usage, credit);			
		}
		catch(Exception ex)
		{
			// Any failure is only logged, and null is returned in place of a transaction type.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return tt;
	}
	
	
	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void resendBatch(CallbackObject pl, ArrayList credicardTransactions, 
			long buID, RemitBatch rb, String dialogCode)
										throws ServerArchipelException
	{
		try
		{
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
		    .resendBatch(pl, credicardTransactions, buID, rb, null, dialogCode);
		}
		catch(ProcessCancelledException pce)
        {
        	ExceptionHandlerServer.addToLog("Process ResendBatch cancelled by user!");        	
        	throw pce;
        }
	}
	
	
	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void refundTransactions( CallbackObject pl, ArrayList transactions, long buID,
			ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, String dialogCode) 
					throws ServerArchipelException 
	{
		try {				
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().refundTransactions(
        		pl, transactions, buID, refundARTrans,fullRefund, refundAmount, remark, null, dialogCode);		
        	} catch(ProcessCancelledException pce) {
        	ExceptionHandlerServer.addToLog("Process RefundTransactions cancelled by user!");        	
        	throw pce;
        	}
		}
	
	/**
	 * Tests the credit card credentials of the given object and returns the resulting message.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends PersistentObject> String testCreditCardCredentials(T creditCardDto) throws ServerArchipelException {

		return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().testCredentials(creditCardDto);
	}
	
	@AbsTransactional(doCommit = true )
	public boolean changePasswordForSFTPAccount(final long buID, final String password, final String oldPassword, Timestamp currentTimestamp
			 ) throws ServerArchipelException {
		return pdBusinessUnit.changePasswordForSFTPAccount(buID, password, oldPassword, currentTimestamp);
	}
	

	public boolean existNotExportedInvStralfors( long oldDebtorID) throws ServerArchipelException {
		return pdInvoiceHeader.existNotExportedInvStralfors(oldDebtorID);
	}
	
	public boolean existNotExportedInvItella( long oldDebtorID) throws ServerArchipelException {
		return pdInvoiceHeader.existNotExportedInvItella(oldDebtorID);
	}
	
	
	public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
		
		return pdInvoiceLine.isInvoiceLineCredited(invLineID);
	}
	
	
	public boolean checkIfExistsRouteStop(int stopNumber, long dateActive, long routeID) throws ServerArchipelException {
		// dateActive is a date encoded as a long and is converted before the lookup.
		return pdRouteStop.checkIfExistsRouteStop(stopNumber, ABSDateUtils.fromLongToDate(dateActive), routeID);
	}
	

	
	@SuppressWarnings("rawtypes")
	public ArrayList finalizeInvoices(CallbackObject pl, ArrayList selectedManualInvoices, boolean hasWeekStatistics,
        boolean fromMaintainInvoices, boolean includeExternalInvoices, boolean shouldExportToTEAPPS) throws ServerArchipelException 
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);	
		
		try 
		{			
			proxyPL.startProcess();
			// One bar unit for finalization and a second one only when the result is also exported
			// to TEAPPS.
			proxyPL.setNoOfUnitsBar(shouldExportToTEAPPS ? 2 : 1);

			InvoiceFinalization invoiceFinalization = Main.<InvoiceFinalization>getBean(InvoiceFinalization.class);		
		
				
			// Only IOException is caught below: it is logged and null is returned, while other
			// exceptions reach the caller. The progress listener is not ended here.
			ArrayList result = invoiceFinalization.finalizeInvoices(proxyPL,  selectedManualInvoices, 
					-1, -1, -1, -1, null, 
					true, true, false, false, null, true, false, -1, -1, 
					includeExternalInvoices, false, false, -1, null, false, false, hasWeekStatistics, fromMaintainInvoices);
			
			if(shouldExportToTEAPPS)
			{
				TeappsExport teapps = Main.<TeappsExport>getBean(TeappsExport.class);
				// Exports exactly the invoices returned by finalization.
				teapps.exportToTeapps(proxyPL, result);
				proxyPL.incrementBar();			
			}
			
			return result;
		} 
		catch (IOException e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			return null;
		}
		
	}
	

	@SuppressWarnings("rawtypes")
	public ArrayList getARTransactionForComboBox(long cctArtransID) throws ServerArchipelException {
		try 
		{			
			return pdARTransaction.getARTransactionForComboBox(cctArtransID);
		}
		catch(Exception ex) 
		{
			// Any failure is only logged and null is returned.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}
	
	public int checkInvoiceNumber(long invoiceNumber, long customerID ) throws ServerArchipelException 
	{
		// Starts at 1, so when the lookup fails the method answers as if the number already
		// exists.
		int invoiceNumberExists = 1;
		
		try
		{
			invoiceNumberExists =  pdInvoiceHeader.checkInvoiceNumber(invoiceNumber, customerID);
		} 
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return invoiceNumberExists;
	}
	
	public RemitBatch checkRemitBatchContainingNewCCT(HashMap<RemitBatch, Integer> noOfCCTPerRB) throws ServerArchipelException
	{
		int x;

		try{
			// An empty map returns null without any database call; null also means no batch has
			// more new transactions than recorded.
			if(!noOfCCTPerRB.isEmpty())
			{
				Iterator iterator = noOfCCTPerRB.entrySet().iterator();
				Map.Entry<RemitBatch, Integer> pairs;
				while (iterator.hasNext())
				{
					pairs = (Map.Entry<RemitBatch, Integer>)iterator.next();

					// Reset for each batch so a failed lookup cannot reuse the previous batch's
					// count.
					x = -1;
					try
					{
						x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(pairs.getKey().getID());
					} catch(Exception ex) 
					{
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}	

					// The first batch whose current number of new transactions in the database
					// exceeds the count stored in the map is returned, e.g. stored 3 and found 5.
					// When the lookup fails, x stays -1 and that batch is never returned, because
					// no stored count is below -1 unless it is negative itself.
					if(pairs.getValue() < x)
					{
						return pairs.getKey();
					}				
				}
			} 
		} 
		catch(Exception ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		return null;
	}

	public BusinessUnit loadBUforCreditCard(long buID) throws ServerArchipelException
	{
		return pdBusinessUnit.loadBUforCreditCard(buID);
	}

	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, 
			ARTransactionType arTransType, String remarkText, int action, boolean cancelStatement, long buID) throws ServerArchipelException
	{
		try
        {
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().cancelTransaction(pl, parentCreditCardTrans, 
					arTransType, remarkText, action, cancelStatement, buID);
        }
        catch(ProcessCancelledException pce)
        {
        	ExceptionHandlerServer.addToLog("Process CancelCreditCardTransaction cancelled by user!");        	
        	throw pce;
        }
	}

	public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch,
			long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
		
		
		// Same as the overload below with fromInscan set to false.
		return getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch,
				washingProcessID, cleanroomBatchID, false);
	
	
	}
	
	public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch,
			long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		

		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.<SettlementAndSoilCountProcessing> getBean(SettlementAndSoilCountProcessing.class);

		
		return settlementAndSoilCountProcessing.getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch,
				washingProcessID, cleanroomBatchID, fromInscan);
		
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException {
		return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(sc);
	}

	public void exportAccPac(CallbackObject pl) throws ServerArchipelException 
	{
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try 
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);

			//Retrieve the destination setting
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");
			//create the process job id
			LogProcessJob logProcessJob = Main.<LogProcessJob>getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new  ContextAbsLogProcessJobCreation("MaintainARInvoices");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			// The job ID stays -1 when no log process job object could be created.
			if(absLogProcessJob !=  null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}

			//create the log file manager
			try {
				// A failure to create the log file is only logged, so the export goes on without a
				// log file.
				logProcessing = new ScheduledProcessLogFile("Export invoices to Accpac", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
			}
			// A missing log file manager is passed on as -1, so the export still runs when
			// creating the log file failed above.
			long absLogProcessJobPartID = (logProcessing != null) ? logProcessing.getAbsLogProcessJobPartID() : -1;

			Map<Integer,Object> mapResult = pdInvoiceHeader.callAccPacExport(absLogProcessJobPartID);

			// The export status sits under key 5 of the returned map: any non-zero value means
			// failure and the text under key 4 is shown; on zero, keys 6 and 7 feed the success
			// messages. The cast to Integer throws if key 5 is absent.
			int result = (Integer) mapResult.get(5);
			if(result != 0) {
				proxyPL.setMessage((String)mapResult.get(4));
			} else {
				proxyPL.setMessage(getResourceBundle().getString("msgCreateExportFile") + " " + mapResult.get(6) + ".");
				proxyPL.setMessage(getResourceBundle().getString("msgInvoiceExp") + mapResult.get(7));
			}
			proxyPL.incrementBar();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			// Runs on success and on failure alike, so the progress listener is always closed and
			// the log file, when one was created, is always ended.
			proxyPL.endProcess(getSession());
			if(logProcessing != null)
				logProcessing.end();
		}
	}

	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException {
		return pdRemitBatch.isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(businessUnitID, customerID);

	}

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
		try
		{
			return pdInvoiceLine.getCollectionForClientRestExcessAmounts(sc);
		}
		catch(Exception ex)
		{
			// Any failure is only logged and null is returned.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		return null;
	}


	public void generateClientExcessAmountInvoices (CallbackObject pl, ArrayList customers, long invoiceDate) throws ServerArchipelException {
		try {
			InvoiceGeneratorClientExcessAmounts invoiceGeneratorClientExcessAmounts = Main.getBean(InvoiceGeneratorClientExcessAmounts.class);
			InvoiceParametersForDirectInvoiceEUDTO invoiceParametersForClientExcessAmountsDTO = new InvoiceParametersForDirectInvoiceEUDTO();
			invoiceParametersForClientExcessAmountsDTO.setCallbackobject(pl);
			invoiceParametersForClientExcessAmountsDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
			invoiceParametersForClientExcessAmountsDTO.setProcessingFileName("ClientExcessAmountInvoices");
			invoiceParametersForClientExcessAmountsDTO.setDialogcode("ClientExcessAmount");
			
			invoiceGeneratorClientExcessAmounts.doGenerate(customers, invoiceParametersForClientExcessAmountsDTO);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	public ArrayList getCollectionInvoiceLineExcessAmount (SelectionCriteria sc) throws ServerArchipelException {
		try {
			return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(sc);
		} catch (Exception ex) {
			// Errors are only logged, so callers receive null instead of an exception.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@AbsTransactional(doCommit = true)
	public void saveApprovalStatusForRouteTransactions(List<RouteTransaction> list) throws ServerArchipelException {
		List<RouteTransaction> approvedRouteTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> rejectedRouteTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> pendingRouteTransactions = new ArrayList<RouteTransaction>();
		for (RouteTransaction rt : list) {
			// Only statuses 0, 1 and 2 are saved; transactions with any other status are left out.
			// Each group is written with a single update call, and empty groups make no call.
			if(rt.getApprovalStatus() == 1) {
				approvedRouteTransactions.add(rt);
			}
			if (rt.getApprovalStatus() == 2) {
				rejectedRouteTransactions.add(rt);
			}
			if (rt.getApprovalStatus() == 0) {
				pendingRouteTransactions.add(rt);
			}
		}
		if(!approvedRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(approvedRouteTransactions, 1);
		}
		if(!rejectedRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(rejectedRouteTransactions, 2);
		}
		if(!pendingRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(pendingRouteTransactions, 0);
		}
		
	}
	
	public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID) throws ServerArchipelException {
		return pdInvoiceLine.getInvoiceLineExcessAmountDummy(ihID);
	}
	
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
		return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory, fromSoilCountEntryPerConsPoint, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
	}
	
	/**
	 * Returns null for a null header. With no lines, the header comes back with an empty line
	 * list.
	 */
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		if(soilCount == null) {
			return null;
		}
		List allLines = soilCount.getAllSoilLines();
		// The header's lines are replaced by a fresh list and rebuilt from the database. Each
		// distinct soil count contributes all of its reloaded lines, so the result can hold more
		// lines than were passed in.
		soilCount.setAllSoilLines(new ArrayList());
		ArrayList soilCountIDs = new ArrayList();
		// Batch-job plus internal-calc handling only applies when both modules are present and the
		// call comes from inscan; the six-argument overload always passes false.
		boolean internalCalcAndBatchJobCombination = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB) && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && fromInscan;
		if (allLines != null && !allLines.isEmpty()) {
			long soilCountID = -1;
			SoilCount soilCountTemp = null;
			for (int j = 0; j < allLines.size(); j++) {
				SoilCountLine sclTemp = (SoilCountLine)allLines.get(j);
				// Lines are expected to arrive grouped by soil count. The quick check against the
				// previous ID skips repeats within a run, and the list check stops a count that
				// reappears later from being loaded and added twice.
				if (sclTemp.getSoilCount().getID() != soilCountID && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
					soilCountIDs.add(sclTemp.getSoilCount().getID());
					soilCountID = sclTemp.getSoilCount().getID();
					soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
					pdSoilCount.loadInfo(soilCountTemp);
					ArrayList soilLinesTemp = pdSoilCountLine.loadAll(soilCountTemp.getID(), true, -1,soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromSoilCountEntryPerConsPoint, internalCalcAndBatchJobCombination);      			
					soilCountTemp.setAllSoilLines(soilLinesTemp);
					soilCount.getAllSoilLines().addAll(soilLinesTemp);
				}
			}
		}
		return soilCount;
	}
	
	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void resetPassword(T creditcardResObj) throws ServerArchipelException {
		ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().resetPassword(creditcardResObj);
	}
	
	public List getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		long soilCountId = 0;
		try {	
			// Any lookup failure, including no matching bag tag, yields an empty list rather than
			// an error. A zero or negative ID also gives an empty list.
			soilCountId = HelperService.getIDByCode("SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", bagTagId);
		} catch (Exception e) {
			return new ArrayList();
		}

		if (soilCountId > 0) {
			return  pdSoilCountLine.loadAll(soilCountId);
		} else
			return new ArrayList();

	}

	
	public void exportARExchecker (CallbackObject pl, ArrayList arTransactions, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			// -1 stands for no logged-in system user profile; the same convention is used in the
			// other exports.
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1; 

			// Get settings for division here
			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(bu.getDivision());
			String divisionCode = bu.getDivision().getCode();
			
			// map the division code to its export letter
			if ("1".equals(bu.getDivision().getCode())) 
				divisionCode = "L";
			else if ("2".equals(bu.getDivision().getCode())) 
				divisionCode = "C";
			else if ("3".equals(bu.getDivision().getCode())) 
				divisionCode = "W";
			
			// When selection criteria are given, the passed-in transactions are ignored and
			// reloaded; an empty result ends the export without writing report parameters. A null
			// sc with a null list fails at the iterator.
			if(sc != null) {
				arTransactions = pdARTransaction.getCollection(sc);
				if (arTransactions == null || arTransactions.isEmpty()) 
					return;
			}

			Iterator it = arTransactions.iterator();
			ReportParam rp = null;
			ARTransaction ar = null;
			String msg = null;
			List<ReportParam> parameters = new ArrayList<ReportParam>();

			while(it.hasNext()) {
				ar = (ARTransaction)it.next();
				// Each transaction ID is written as a report parameter row; the procedure reads
				// the selected transactions through reportRunID rather than through arguments.
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}
			
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(reportRunID, divisionCode, systemUserID);
			
			// The export procedure returns its outputs keyed by position: 6 is the status, 5 the
			// error message and 7 the success message, which is reformatted with line breaks.
			int result = (Integer)map.get(6);
			if ( result != 0) {
				proxyPL.setMessage((String) map.get(5));
			} else {
				msg = (String) map.get(7);
				proxyPL.setMessage(billingService.formatStringWithNewLine(msg));
			}
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
			
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException{
		return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(customerCode);
	}
	
	public ArrayList getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
		return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc,  reprint, exceptAcceptGiro, onlyDirect);
	}
		
	
	public ArrayList getSoilTicketsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		ArrayList soilTicketList = null;
		try {
			ArrayList soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			soilTicketList = new ArrayList();
			for (int i=0; i<soilTicketIDList.size(); i++) {
				long soilTicketID = (Long)soilTicketIDList.get(i);
				// Non-positive IDs are skipped.
				if (soilTicketID > 0) {
					SoilTicket st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket "+ soilTicketID + " not found");   
						// A missing ticket is logged and rethrown, so one bad ID makes the whole
						// method return null via the outer handler rather than a partial list.
						throw e;
					}
					soilTicketList.add(st);
				}
			}
			for (int i=0; i<soilTicketList.size(); i++) {
				SoilTicket st = (SoilTicket)soilTicketList.get(i);
				
				int soilTicketNo = 0;
				boolean hasRouteNumber = false;
				boolean hasCustomer = false;
				
				if (st.getRouteControl() != null) {
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					hasRouteNumber = true;
				}
				if (st.getCustomer() != null) {
					pdCustomer.loadInfo(st.getCustomer());
					hasCustomer = true;
				}
				

				if (hasRouteNumber && hasCustomer) {
					long routeStopID = 0;
					try {
					// The route stop is looked up by customer, route and stop number. When no row
					// matches, the ticket's own stop is used to find its route stop instead; if
					// that also fails, the ticket keeps no route-stop ticket count.
					routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", 
							"CUSTOMER_ID", st.getCustomer().getID(),
							"ROUTE_ID", st.getRouteControl().getRoute().getID(),
							"STOPNUMBER", st.getRouteStopNumber());
					RouteStop rs = new RouteStop(routeStopID);
					pdRouteStop.loadInfo(rs);
					soilTicketNo = rs.getSoilTickets();
					st.setNoSoilTicketsFromRS(soilTicketNo);
                    } catch (ExhaustedResultSetException ers) {
                    	try {
                    	Stop s = new Stop(st.getStop().getID());
                		pdStop.loadInfo(s);
                		if (s.getRouteStop() != null){
                			RouteStop rs = new RouteStop(s.getRouteStop().getID());
                			pdRouteStop.loadInfo(rs);
                			soilTicketNo = rs.getSoilTickets();
                			st.setNoSoilTicketsFromRS(soilTicketNo);
                		}
                    	} catch (ExhaustedResultSetException e) {
       		    		
                    	}
                    }
				}
			}
			return soilTicketList;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
	
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException{
		ProxyCallbackProgressListenerWithLogger proxy = null;
		DTOExportData data = null;
		try {			
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, fromWeek, fromYear, toWeek, toYear);
		} catch(Exception ex) {
			// On failure the progress listener is ended and null is returned. On success the
			// listener is not ended here.
			if(proxy != null) proxy.endProcess(getSession());
		}
		return data;	
	}

	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, long ldeliveryDate) throws ServerArchipelException {
		Date ddeliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdRouteControl.getRouteControlsForRouteRangeAndDate(minRouteNo, maxRouteNo, ddeliveryDate);
	}	
	
	public long getNextAvailableDateToBeCredited(long plantId, long customerId, boolean houseRoute) throws ServerArchipelException{
		
		// The house-route flag only chooses which date query is used; both take the same plant and
		// customer.
		if(houseRoute){
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteChecked(plantId, customerId);
		} else {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(plantId, customerId);
	
		}
	}
	
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsSDLForPLPC(plpcID);
	}

	@AbsTransactional(doCommit = true)
	public void updateInvoiceHeadersForShowOnWeb (ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(invoiceHeaders);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatusToNotApplicable(customerID);
	}
	
	public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getChildrenForConsolidatedInvoices(parentInvoiceID);
	}
	
	public void exportToFinance (CallbackObject pl, ArrayList arTransactions, int period, int bookKeepingSystem) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			// The call goes through the proxy so that innerExportToFinance's own REQUIRES_NEW
			// transaction applies; calling it directly on this would bypass the transactional
			// annotation.
			runThroughProxy(this).innerExportToFinance(arTransactions, period, bookKeepingSystem, proxyPL);
		} catch (TransactionShouldNotBeCommittedException e) {
			// the export reported a failure and its transaction was rolled back
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerExportToFinance (ArrayList arTransactions, int period, int bookKeepingSystem, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException, SQLException {
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(1);
		
		long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1; 		
		// Exported flags for system 7 are reset before the export procedure runs, inside the same
		// transaction, so a failed export restores them.
		pdARTransaction.resetExportedFlagOther(arTransactions, 7);
		
		Map<Integer, Object> map = null;
		if(bookKeepingSystem == 11) {
			map = pdGenericInvoiceHeaderForExport.exportToBGG(systemUserID, period);
		}else if(bookKeepingSystem == 13) {
			map = pdGenericInvoiceHeaderForExport.exportARToMamut(systemUserID);
		}
		else{
			map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(systemUserID, period);
		} 
		// Mamut's result map uses different keys: its status code is at 3 and message at 4, while
		// BGG and Sun put the status at 4 and message at 5. Adding a bookkeeping system means
		// checking which layout its export returns.
		int result = (Integer)map.get(bookKeepingSystem == 13 ? 3 : 4);
		proxyPL.setMessage((String) map.get(bookKeepingSystem == 13 ? 4 : 5));
		proxyPL.incrementBar();
		
		// A non-zero status throws so that this REQUIRES_NEW transaction is rolled back, undoing
		// the exported-flag reset together with the export. The caller catches the exception and
		// leaves the message already set on the progress listener.
		if ( result != 0) {
			throw new TransactionShouldNotBeCommittedException();
		}
	}
	
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.getTimestampFromPLPC(plpcID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateCleanCountDelivery(long id,int qty) throws ServerArchipelException{
		// The quantity is added to the stored column value, not assigned, so qty may be negative
		// to reduce it.
		pdCleanCountDelivery.updateByAddingToColumn("CLEANCOUNTDELIVERY", "CLEANCOUNTDELIVERY_ID", id, "QUANTITY", qty);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException{
		
		pdRouteControl.updateNotConnectedNotes(routeControlId);
		
	}

	@AbsTransactional(doCommit = true)
	public void exportToPocWin4 (CallbackObject pl, ArrayList arTransactions, String exportCustomers, String exportInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			// Same pattern as the finance export, with system 8. Here the procedure's result is
			// not inspected, so the reset is committed whenever no SQLException escapes.
			pdARTransaction.resetExportedFlagOther(arTransactions, 8);
			
			pdGenericInvoiceHeaderForExport.exportToPocWin4(systemUserID, exportCustomers, exportInvoices);
			proxyPL.incrementBar();
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	
	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID, long sizeID, long fmID, int lineNumber) throws ServerArchipelException {
		InvoiceLineProduct autoReplacementLine = pdInvoiceLine.getInvoiceLineProductTypeAutoReplacement(invoiceHeaderID, productID, sizeID, fmID, lineNumber);
		// Special charges are loaded lazily, only when the line exists and has none attached yet.
		if(autoReplacementLine != null && autoReplacementLine.getAllSpecialCharges() == null){
			autoReplacementLine.setAllSpecialCharges(getSpecialChargeCollection(autoReplacementLine));
		}
		return autoReplacementLine;
	}


	/**
	 * Looks up the invoicing business unit configured for the debtor. -1 from the lookup means
	 * none is configured.
	 */
	@Override
	public BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException {

		long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(debtorID);

		if (invoiceBUID != -1) {
			return pdBusinessUnit.loadMinimalInfoWithDescription(invoiceBUID);
		} else { // return the specified BU
			return pdBusinessUnit.loadMinimalInfoWithDescription(debtorID);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getAvailableReasonCodesForRouteTrans(routeTransactionTypeID);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getReasonCodesForSpecificRouteTransactionType(routeTransactionTypeID);
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		return pdReasonCode.getReasonCodesForSpecificRouteTransactionTypes(routeTransactionTypeIDList);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getRoutesForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdStop.getStopsPerRouteForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID) throws ServerArchipelException {
		
		// Returns null when no row matches. Otherwise it returns the first row, so only one match
		// is expected for a control and transaction pair.
		RouteTransaction rt = null;
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		conditions.addCondition("route_transaction_ID", 1, routeTransactionID, 9);
		
		ArrayList<RouteTransaction> rtList = pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);

		if (rtList != null && !rtList.isEmpty()) {
			rt = rtList.get(0);
		}
		return rt;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getCollectionForRouteDistrictManagerCombo(conditions);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesOIOUBL(CallbackObject pl, ArrayList selectedInvoices) throws ServerArchipelException {

		//BL Logging
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.startProcess();

			// The whole export counts as a single progress unit, incremented once after the export
			// call.
			proxyPL.setNoOfUnitsBar(1);

			//Get the settings
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");
			
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// A failure to create the log file is only logged and does not stop the export. In
			// that case logProcessing stays null and the part ID below falls back to -1.
			try {
				logProcessing = new ScheduledProcessLogFile("Export OIOUBL", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException se) {
				ExceptionHandlerServer.handleWithLogOnly(se, "");
			}	

			long absLogProcessJobPartID = logProcessing != null ? logProcessing.getAbsLogProcessJobPartID() : -1;
			
			// Selected invoices are flagged for resending first, so the export call that follows
			// picks them up. With a null or empty selection, only invoices already pending are
			// exported.
			if (selectedInvoices != null && !selectedInvoices.isEmpty()) {
				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(selectedInvoices);
			}

			pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(absLogProcessJobPartID);

			proxyPL.incrementBar();

		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ExportInvoicesOIOUBL cancelled by user!");
			throw pce;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
				// Always closes the progress listener, including after a cancellation or an error.
				proxyPL.endProcess(getSession());
		}
	}

	@Override
	public void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID, long minDate, long maxDate, long minRoute, long maxRoute,
							boolean showDrivers, boolean showSalesPersons, boolean showAccountManagers, int showLevel, boolean showTotalsPerEmployee,
							boolean preview, boolean printSelections, String langCode, boolean showInvoiceDetails, boolean emailReport, boolean exportReport)
	throws ServerArchipelException{
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
				
		try {
			long absLogProcessJobID = -1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;
			String folderName = null;
			
			proxyPL.startProcess();
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");
			
			//create logprocess, job, parts
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// As in the OIOUBL export, a failure to create the log file is only logged.
			// logProcessing may then be null when it is passed to showMessage.
			try {
				logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException se) {
				ExceptionHandlerServer.handleWithLogOnly(se, "");
			}
			

			ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, langCode, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
			
			if (!employeeList.isEmpty()) {
				// One progress unit per employee, incremented at the end of each loop pass.
				proxyPL.setNoOfUnitsBar(employeeList.size());
				Iterator it = employeeList.iterator();
								
				String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
				
				File dir = new File(pathExportPDF);
				boolean folderCreated = false;
				
				// The commission export folder is created up front. Failure to create it aborts
				// the whole run before any report is produced.
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();

					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}
						
				MailSender mailSender = billingService.getMailSender(plantID);
				
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("PLANT_ID", 1, plantID, 9); 
				// Email settings are filtered by plant and by document type 15.
				sc.addCondition("documentType", 1, 15L, 9);
				ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
				
				// Exactly one matching email setting is required, even when only exporting and not
				// emailing. Zero or several matches abort the run.
				if (alEmailSettings != null && alEmailSettings.size() == 1){
					EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
					
					while (it.hasNext()){
						
						Employee empl = (Employee) it.next();
						ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");
					
						ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true)); 
						ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
						ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
						ren.setParameter("{?PARAM_STARTDATE}", String.valueOf(minDate));
						ren.setParameter("{?PARAM_ENDDATE}", String.valueOf(maxDate));
						ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute));
						ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));
						ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));
						ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
						ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));
						// The turnover-group totals flag is true only when showLevel is 2. Any
						// other level passes false.
						ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
						ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));						
						ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
						ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
						ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));

						// The report server connection is set up again for every employee, before
						// each export.
						PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
						PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
						PrintingEngineManager.getInstance().connectReportServer();

						if (emailReport) {
							
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");
							
							String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
							// The timestamp makes each file name unique per second. Calendar
							// months are zero-based, hence the +1. The six parts are concatenated
							// without separators.
							Calendar cal = ABSCalendar.getInstance();
							String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))+ 
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
							String path = pathExportPDFEmail + File.separatorChar+String.valueOf(empl.getEmployeeNumber());
							ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()+ " - "+nameDate));
							ren.setPdfExportPath(path);
							ren.setInvoiceInfo(new ReportInvoiceInfo(1, 4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
							// The PDF is written on the report server into a subfolder named after
							// the employee number under PDFEXPORTPATH.
							PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
							
							// This path must match the folder and file name set on the report
							// engine above, plus ".pdf". If either side changes, the existence
							// check below fails and no email is sent.
							String fileName = path + File.separatorChar+ String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
							File fileToSend = new File(fileName);
							
							// When the exported file is not found, this employee gets no email and
							// no message.
							if (fileToSend.exists()) {
																	   
								String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);
								
								// An employee without an email address is reported in the log and
								// skipped.
								if (employeeMailAddress == null){

									billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgNotSentToEmployee") + String.valueOf(empl.getEmployeeNumber()) + " because there is no email address specified.\r\n");

									proxyPL.incrementBar();
								} else {
									// Send the email.
									String[] to = { employeeMailAddress };
									// The CC and BCC addresses come from the plant email setting,
									// so the same addresses receive every employee's report.
									String[] cc = { emailSetting.getToCC() };
									String[] bcc = { emailSetting.getToBCC() };								
									
									// The configured delay in milliseconds is applied before every
									// message, which slows the loop by that amount per employee.
									if (emailSetting.getDelay() != 0){
										Thread.sleep(emailSetting.getDelay());
									}
									
									mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileName);
									
									billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulSentToEmployee") + empl.getEmployeeNumber() + "\r\n");
								}
							} 
						}
						
						if (exportReport) {
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgExportEmployee") + empl.getEmployeeNumber() + "\r\n");
							
							// The export copy goes under COMMISSIONEXPORTDIR, the folder created
							// above. The email copy goes under PDFEXPORTPATH instead.
							String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
							String path = pathExportPDFEmail + File.separatorChar+String.valueOf(empl.getEmployeeNumber());
							Calendar cal = ABSCalendar.getInstance();
							String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))+ 
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
											  ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
							// The exported file name adds the employee name and uses "-"
							// separators, unlike the emailed file.
							ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()) + "-" + empl.getName() + "-" + nameDate);
							ren.setPdfExportPath(path);
							ren.setInvoiceInfo(new ReportInvoiceInfo(1, 4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
							PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
							
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulExportedToEmployee") + empl.getEmployeeNumber() + "\r\n");
							billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgFolder") + path + "\r\n");					
						}															
						
						proxyPL.incrementBar();
					}
				}  else {
					billingService.showMessage(proxyPL, logProcessing, "There is no email setting defined for commission document type!\r\n");
					// Throws to stop the run. The catch below hands this to the server exception
					// handler.
					throw new Exception();
				}
			} else {
				// With no employees, a single unit is shown so the progress bar can complete.
				proxyPL.setNoOfUnitsBar(1);
				billingService.showMessage(proxyPL, logProcessing, "No Employee to send email / export.\r\n");						
				proxyPL.incrementBar();
			}										
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransaction.getOrderTransactionsForCheckInScreen(conditions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteTransactionForWebX.getServiceTransactionsForCheckInScreen(conditions);
	}

	@Override
	public int countRouteTransPerCategory(long routeControlID, long routeTransCategoryID, boolean approveManually) throws ServerArchipelException {
		
		return pdRouteTransaction.countRouteTransPerCategory(routeControlID, routeTransCategoryID, approveManually);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void storeAllRouteTransactions(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException {		
		for(RouteTransaction rt : routeTransactionList) {			
			pdRouteTransaction.updateRouteTransaction(rt);
			
			// wearer transfer transactions (type 350) that were approved or rejected
			if(rt.getRouteTransactionType().getID() == 350L
					&& rt.getApprovalStatus() > 0
					&& rt.getNumberValue11() > 0) {
				
				pdContactFollowUpNote.createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(rt.getNumberValue11(), rt.getApprovalStatus());
				
				// Approval status 2 also updates the wearer contact, in addition to the note.
				if(rt.getApprovalStatus() == 2) {
					pdContact.updateWearerContactForRejectedWearerTransferTransaction(rt.getNumberValue11());
				}
			}
		}
	}

	@Override
	public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException {
		SoilBagTag sbt = null;
		// Any lookup exception is handed to the server handler, and the method then returns null.
		// Callers cannot tell a failed lookup from a missing tag by the return value alone.
		try{
			sbt = pdSoilBagTag.getSoilBagTag(soilBagTagNumber);

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return sbt;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
		return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(soilTicketID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException {
		pdSoilBagTag.updateStatus(scannedSoilBagTag);

	}


	@Override
	public boolean existsInvoiceFinalized(final ArrayList invoiceHeaderIDs) throws ServerArchipelException {
		return this.pdInvoiceHeader.existsInvoiceFinalized(invoiceHeaderIDs);
	}

	@Override
	public String getEmailAddressForInvoiceHeader(final long invoiceHeaderID) throws ServerArchipelException {
		return this.pdInvoiceHeader.getEmailAddressForInvoiceHeader(invoiceHeaderID);
	}

	@Override
	public TaxGroup getDefaultMiscTaxGroup(final long invLineTypeID) throws ServerArchipelException {
		return this.pdInvoiceLineType.getDefaultMiscTaxGroup(invLineTypeID);
	}

	@Override
	public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {

		// The turnover group always comes from invoice line type 15; no parameter changes it.
		final TurnoverGroup turnOverGroup = this.pdInvoiceLineType
				.getTurnoverGroupOfInvoiceLineType(15);

		return turnOverGroup;
	}

	@Override
	public int hasRouteTransactionInPending(final long routeControlID, final long routeTransCategoryID)
			throws ServerArchipelException {

		final int rowCount = this.pdRouteTransaction.hasRouteTransactionInPending(routeControlID, routeTransCategoryID);

		return rowCount;
	}

	@Override
	public boolean existsInvoiceLineForContractPOCustomer(
			final long contractPurchaseOrderID,
			final long customerID) throws ServerArchipelException {

		return this.pdInvoiceLine.existsInvoiceLineForContractPOCustomer(contractPurchaseOrderID, customerID);
	}

	@Override
	public ArrayList getAllStops(final SelectionCriteria sc, final boolean minimalInfo, final long deliveredForRcID,
			final boolean isToBeDeliveredStop, final boolean isSettlementActive) throws ServerArchipelException {

		return this.pdStop.getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
	}

	@Override
	public ArrayList<Boolean> existNotesForCancelStop(final long stopId) throws ServerArchipelException {
		return this.pdPackingNote.existNotesForCancelStop(stopId);
	}

	@Override
	public boolean existsLegalEntity() throws ServerArchipelException {
		return this.pdLegalEntity.existsLegalEntity();
	}

	/**
	 * Commits the stop. When the flag is set, it also marks the route control's email CNT usage
	 * report in the same transaction, so the stop must have a route control or the call throws.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateStop(final Stop stop, final boolean updateRouteControlEmailStatusCNT)
			throws ServerArchipelException {

		this.pdStop.store(stop);

		// The stop is stored first, so a failure in the route control update rolls back the stop
		// change as well.
		if (updateRouteControlEmailStatusCNT) {
			this.pdRouteControl.updateEmailCNTUsageRpt(stop.getRouteControl().getID(), true);
		}
	}

	@Override
	public boolean areRoutesUnlinked(final ArrayList routes) throws ServerArchipelException {
		return this.pdRouteControl.calculateDnNotLinked(routes);
	}

	/**
	 * Builds a key-only object from the customer and down-payment IDs, fills it with load, then
	 * adds its details with loadDetails; the same instance is returned.
	 */
	@Override
	public PersistentObject getCustomerDownPayment(final long customerID, final long customerDownPaymentID)
			throws ServerArchipelException {

		final CustomerDownPayment obj = new CustomerDownPayment();
		obj.setCustomer(new Customer(customerID));
		obj.setID(customerDownPaymentID);
		this.pdCustomerDownPayment.load(obj);
		this.pdCustomerDownPayment.loadDetails(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCustomerDownPayment(final long customerDownPaymentID) throws ServerArchipelException {
		this.pdCustomerDownPayment.remove(customerDownPaymentID);
	}

	@Override
	public boolean isInvoiceLineTypeDefinedPerPlant(final int type) throws ServerArchipelException {
		return this.pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(type);
	}

	@Override
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(final SelectionCriteria sc)
			throws ServerArchipelException {
		return this.pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(sc);
	}

	/**
	 * The start and end dates arrive as longs and are converted to SQL dates before the overlap
	 * check. The down-payment ID is passed along with the customer and cost centre.
	 */
	@Override
	public boolean existsCustomerDownPaymentOverlap(
			final long customerDownPaymentID,
			final long customerID,
			final long costCenterID,
			final long lStartDate,
			final long lEndDate) throws ServerArchipelException {

		final java.sql.Date startDate = ABSDateUtils.fromLongToDate(lStartDate);
		final java.sql.Date endDate = ABSDateUtils.fromLongToDate(lEndDate);

		return this.pdCustomerDownPayment.existsCustomerDownPaymentOverlap(customerDownPaymentID, customerID,
				costCenterID, startDate, endDate);
	}

	@Override
	public boolean existsMultiplePaymentTerms(
			final long customerDownPaymentID,
			final long customerID,
			final long paymentTermsID) throws ServerArchipelException {
		return this.pdCustomerDownPayment.existsMultiplePaymentTerms(customerDownPaymentID, customerID,
				paymentTermsID);
	}

	@Override
	public boolean isCustDebtor(final long custID) throws ServerArchipelException {
		return this.pdCustomer.isCustDebtor(custID);
	}

	/**
	 * Commits the new close date on the business unit and the customer-activity cut-off dates
	 * together, so the two stay on the same date. Both calls convert the same long value.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(final long buId, final long invoicePeriodCloseDate)
			throws ServerArchipelException {

		this.pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(buId,
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		this.pdCustomerActivities.updateCutOffDateForCustomerActivities(
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate), buId);
	}

	@Override
	public boolean areThereCustomerActivitiesNotInvoced(final long buId, final long invoicePeriodCloseDate)
			throws ServerArchipelException {

		final ArrayList<CustomerActivities> custActiv = this.pdCustomerActivities.getCustomerActivitiesNotInvoced(buId,
				ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));

		// A null list means no un-invoiced activities were found. Any non-null list, even an empty
		// one, is logged and counts as true.
		if (custActiv == null) {
			return false;
		} else {
			this.billingService.logCustomerActivitiesNotInvoced(custActiv);
			return true;
		}
	}

	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		return this.pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit();
	}

	@Override
	public ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(final long id) throws ServerArchipelException {
		final SelectionCriteria sc1 = new SelectionCriteria();
		// Filters statement lines on their statementHeader field using the given ID; the numeric
		// arguments 1 and 9 are passed through to SelectionCriteria unchanged.
		sc1.addCondition("statementHeader", 1, Long.valueOf(id), 9);
		return this.pdStatementLine.getCollection(sc1);
	}

	@Override
	public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(final SelectionCriteria sc)
			throws ServerArchipelException {

		// Any exception is passed to ExceptionHandlerServer.handle. If that returns without
		// throwing, the method returns null, not an empty list.
		ArrayList<InvoiceHeaderCurrency> list = null;

		try {
			list = this.pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		return list;
	}

	@Override
	public ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(final long customerID)
			throws ServerArchipelException {
		ArrayList<SpecialCharge> specialCharges = null;

		try {
			specialCharges = this.pdSpecialCharge.getAllSpecialChargesForSpecialChargeControl(customerID);
		} catch (final Exception ex) {
			// Failures are only logged, and the caller gets null instead of an exception. A null
			// result therefore cannot be told apart from a failed lookup.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			specialCharges = null;
		}

		return specialCharges;
	}

	@Override
	public double getExchangeRateForCurrency(final CurrencyExchangeRate currentExchangeRate) throws ServerArchipelException {
		return this.pdCurrencyExchangeRate.getExchangeRateForCurrency(currentExchangeRate);
	}

	@Override
	public boolean hasTestInvoices(final long customerID) throws ServerArchipelException {
		return this.pdInvoiceHeader.hasTestInvoices(customerID);
	}

	/**
	 * Batch-mode transaction. Returns false only when the user cancels the process through the
	 * callback; any other failure propagates as an exception.
	 */
	@AbsTransactional(batchMode = true)
	@Override
	public boolean generateSampleInvoices(
			final CallbackObject pl,
			final long minCustomerNumber,
			final long maxCustomerNumber,
			final long chainID,
			final long masterAccountID,
			final long deliveryDate) throws ServerArchipelException {

		try {
			// generate sample invoices for DIRECT invoice generation process US
			// version
			final InvoiceGeneratorSampleDirectUS invoiceGeneratorSample = Main
					.getBean(InvoiceGeneratorSampleDirectUS.class);

			final InvoiceParametersForDirectDTO invoiceParam = new InvoiceParametersForDirectDTO();
			invoiceParam.setCallbackobject(pl);

			invoiceParam.setInvoices(true);
			invoiceParam.setDialogcode("GenerateSampleInvoices");
			invoiceParam.setProcessingFileName("GenerateSampleInvoices");
			invoiceParam.setMinCustomerNo(minCustomerNumber);
			invoiceParam.setMaxCustomerNo(maxCustomerNumber);
			invoiceParam.setChainID(chainID);
			invoiceParam.setMasterAccountID(masterAccountID);

			// The route controls are selected by customer number range, chain, master account and
			// delivery date. The same list is both stored on the parameters and passed to the
			// generator.
			final ArrayList<RouteControl> routeControls = this.pdRouteControl
					.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID, masterAccountID,
							ABSDateUtils.fromLongToDate(deliveryDate));

			invoiceParam.setRouteControls(routeControls);

			invoiceGeneratorSample.doGenerate(routeControls, invoiceParam);

			return true;
		} catch (final ProcessCancelledException bpce) {
			return false;
		}

	}

	@Override
	public List<Long> getSampleInvoicesForRouteControls(final List<RouteControl> routeControls)
			throws ServerArchipelException {
		return this.pdInvoiceHeader.getSampleInvoicesForRouteControls(routeControls);
	}

	@Override
	public List<RouteControl> getCollectionForSampleInvoices(
			final long minCustomerNumber,
			final long maxCustomerNumber,
			final long chainID,
			final long masterAccountID,
			final long deliveryDateDate) throws ServerArchipelException {

		return this.pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID,
				masterAccountID, ABSDateUtils.fromLongToDate(deliveryDateDate));
	}

	@Override
	public InvoiceHeader getSampleInvoiceHeaderByNumber(final long nr) throws ServerArchipelException {

		// The document type argument 8 restricts the number lookup to one kind of header; only
		// that kind of header is returned by this method.
		return this.pdInvoiceHeader.getDocumentHeaderByNumber(nr, 8);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeAllSampleInvoices() throws ServerArchipelException {
		this.pdInvoiceHeader.removeAllSampleInvoices();
	}

	/**
	 * Progress reporting is optional: with a null callback no proxy listener is created and the
	 * script runs without one. Cancellation and any other exception both yield false; other
	 * exceptions go to ExceptionHandlerServer first.
	 */
	@Override
	public boolean runInvoiceScript(
			final CallbackObject pl,
			final InvoiceHeader invoiceHeader,
			final String languageCode,
			final String reference,
			final String comment,
			final String filePath,
			final char fileSeparatorFromClientEnv) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}

		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			return Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(
					proxyPL,
					invoiceHeader,
					languageCode,
					reference,
					comment,
					filePath, fileSeparatorFromClientEnv);

		} catch (final ProcessCancelledException pce) {
			return false;

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;

		} finally {
			// Ends the progress process whether the script succeeded, was cancelled or failed, but
			// only if startProcess had a listener to start.
			if (proxyPL != null) {
				proxyPL.endProcess(this.getSession());
			}
		}
	}

	@Override
	public List<DatabaseScript> getDatabaseScriptsForInvoice(final long customerID) throws ServerArchipelException {
		return this.pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(customerID);
	}

	@Override
	public Currency getCurrencyForCurrentBU() throws ServerArchipelException {
		// Uses the business unit of the current session, so this needs an active session with a
		// current business unit.
		return this.pdCurrency.getPlantCurrencyByBU(this.getSession().getCurrentBusinessUnit().getID());
	}
	
	/**
	 * The dialog code and invoice frequency select which customers get a down-payment invoice. The
	 * result of doGenerate is discarded, so this always returns null.
	 */
	@Override
	public ArrayList generateDownPaymentInvoice(
			final CallbackObject pl,
			final String dialogCode,
			final InvoiceFrequency invoiceFrequency,
			final long minCustomerNo,
			final long maxCustomerNo,
			final boolean allCustomers,
			final long lInvoiceDate,
			final long lDownPaymentsDate,
			final BusinessUnit invoiceBU) throws ServerArchipelException {

		final InvoiceGeneratorDownPayment invoiceGenerator = Main.getBean(InvoiceGeneratorDownPayment.class);

		final java.sql.Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
		final java.sql.Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);

		final InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		
		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
		dto.setDownPaymentsDate(downPaymentsDate);
		dto.setInvoiceBU(invoiceBU);
		dto.setDialogcode(dialogCode);
		// The processing file name is fixed to "GenerateTestInvoices" whatever the dialog code is.
		dto.setProcessingFileName("GenerateTestInvoices");

		// The customers are chosen from the invoice business unit, the frequency and the customer
		// number range, or from all customers when allCustomers is set; the remaining arguments
		// are fixed to null, false and 0.
		final ArrayList customers = invoiceGenerator
				.getCustomersToInvoice(invoiceBU, null, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
						false, 0, false,false, null);

		invoiceGenerator.doGenerate(customers, dto);

		return null;
	}

	/**
	 * Generate invoices for Periodical invoice
	 * 
	 * @param dto The parameter to do the generation based on this
	 * 
	 * @return A list of InvoiceHeaders
	 * 
	 * @throws ServerArchipelException In case of an exception
	 */
	@Override
	public ArrayList generatePeriodicalInvoice(final InvoiceParametersForPeriodicalInvoiceDTO dto)
			throws ServerArchipelException {

		final InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);

		// The flag is reset to false because the same DTO type also drives correction invoices,
		// and a caller could pass in a DTO that still has it set.
		dto.setCalledFromCreateCorrectionInvoice(false);

		return invoiceGenerator.doGenerate(null, dto);
	}

		/**
		 * Generate correction invoices for all selected invoices
		 * 
		 * @param dto The Parameter to do the generation based on this
		 * 
		 * @return Always null
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public ArrayList generateCorrectionInvoice(final InvoiceParametersForPeriodicalInvoiceDTO dto)
				throws ServerArchipelException {
	
			final InvoiceGeneratorForCorrections invoiceGenerator = Main.getBean(InvoiceGeneratorForCorrections.class);
	
			// The flag tells the generator that the run belongs to correction-invoice creation.
			// The generator's result is discarded, so callers always get null back.
			dto.setCalledFromCreateCorrectionInvoice(true);
	
			invoiceGenerator.doGenerate(null, dto);
	
			return null;
		}
	
		@Override
		public String testHuTaxToken(final PlantTaxExportSettings taxSettings) throws ServerArchipelException {
			return Main.getBean(HungarianTaxExportTest.class).testToken(taxSettings);
		}
	
		/**
		 * Re-send the Hungarian tax export for the given invoices.
		 * 
		 * @param callbackObject progress dialog
		 * @param invIDs a list of IDs to process
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public void resendHuTaxInvoices(final CallbackObject callbackObject, final ArrayList<Long> invIDs)
				throws ServerArchipelException {
			Main.getBean(HungarianTaxExport.class).doProcessForResend(callbackObject, invIDs);
		}
	
		/**
		 * Get all possible Business units of a customer considering the Customer Activities.
		 * 
		 * @param customerID The customer
		 * 
		 * @return A list of Business units
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public List<BusinessUnit> getAllProcessingBUForCustomer(final long customerID) throws ServerArchipelException {
			return this.pdCustomerActivities.getAllProcessingBUForCustomer(customerID);
		}
	
		/**
		 * Load a customer billing comment for the given parent id
		 * 
		 * @param parentID Parent ID
		 * 
		 * @return The customer billing comment
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public CustomerBillingComment loadInvoiceComment(final long parentID) throws ServerArchipelException {
			return this.pdCustomerBillingComment.loadInvoiceComment(parentID);
		}
	
		/**
		 * Get the USAePay eBizCharge WebLink for payment
		 * 
		 * @param dtoCardPaymentRequest DTO with data required for payment
		 * 
		 * @return the WebLink
		 * 
		 * @throws CreditCardTransactionUSAEPayWebProcessException If the request fails
		 */
		@AbsTransactional(doCommit = true)
		@Override
		public DTONumber getEbizWebFormURL(final DTOCardPaymentRequest dtoCardPaymentRequest)
				throws CreditCardTransactionUSAEPayWebProcessException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getEbizWebFormURL(dtoCardPaymentRequest);
		}
	
		@Override
		public DTOCardPaymentInfo getPaymentInfo(final DTOCardPaymentRequest dtoCardPaymentRequest)
				throws ServerArchipelException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getPaymentInfo(dtoCardPaymentRequest);
		}
	
		/**
		 * Commits the payment result in this call's transaction.
		 */
		@AbsTransactional(doCommit = true)
		@Override
		public DTOPaymentInfo processEBIZPayment(final Customer customer, final long transactionLookupKey, final long webUserId)
				throws ServerArchipelException {
			return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class)
					.processEBIZPayment(customer, transactionLookupKey, webUserId);
		}
	
		/**
		 * Get the number of items scanned for return
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return The number of items
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public int getNumberOfItemsScannedForReturn(final long routeControlID) throws ServerArchipelException {
	
			return this.pdRouteTransaction.getNumberOfItemsScannedForReturn(routeControlID);
		}
	
		/**
		 * Return the number of products processed on Route Returns
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return The number of items
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public int getNumberOfItemsProcessedForRouteReturns(final long routeControlID) throws ServerArchipelException {
	
			return this.pdRouteReturns.getNumberOfItemsProcessedForRouteReturns(routeControlID);
		}
	
		/**
		 * Get the list of products displayed to scan for Route returns
		 * 
		 * @param routeControlID the ID of the processing route control
		 * 
		 * @return A list of DTONumber objects
		 * 
		 * @throws ServerArchipelException In case of an exception
		 */
		@Override
		public List<DTONumber> getDisplayedToScanProductsForRouteReturns(final long routeControlID)
				throws ServerArchipelException {
	
			return this.pdRouteReturns.getDisplayedToScanProductsForRouteReturns(routeControlID);
		}
	
		@Override
		public List<RouteControl> getRouteControlWithPAStatusImported(
				final long drivingDate,
				final long plantID,
				final long depotID) throws ServerArchipelException {
	
			return this.pdRouteControl
					.getRouteControlWithPAStatusImported(ABSDateUtils.fromLongToDate(drivingDate), plantID, depotID);
		}
	
		@AbsTransactional(doCommit = true)
		@Override
		public void updateRouteTransactionForRouteReturns(final long routeTransactionId, final int numberValue3)
				throws ServerArchipelException {
	
			this.pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionId, numberValue3);
		}
		
		@Override
		public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(final SelectionCriteria sc) 
				throws ServerArchipelException {
			return this.billingService.getCollectionForLossChargesMonitor(sc);
		}
		
		@Override
		public boolean isReadOnlyAccesToDialog(final String dlgName) throws ServerArchipelException {
			return this.pdSysUserProfile.isReadOnlyAccesToDialog(dlgName);
		}
		
		/**
		 * Has no commit of its own; every item is committed separately by cancelOneLossCharge, in
		 * list order. An empty list does nothing, and a null list throws before any item is
		 * touched.
		 */
		@Override
		public void cancelLossCharges(final List<DTOLossChargesMonitor> lossChargesMonitorDTOs) throws ServerArchipelException {
			for(final DTOLossChargesMonitor dto : lossChargesMonitorDTOs) {
				// The call goes through runThroughProxy(this) rather than this.cancelOneLossCharge
				// so that the transactional annotation on cancelOneLossCharge is applied; a plain
				// self-call would skip the proxy and run every item in the caller's transaction.
				this.runThroughProxy(this).cancelOneLossCharge(dto);
			}
		}
		
		/**
		 * Runs in its own transaction and commits on return, so each loss charge is cancelled or
		 * rolled back on its own; a failure on one DTO leaves the charges already cancelled by
		 * earlier calls committed.
		 */
		@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
		public void cancelOneLossCharge(final DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException {
			final LossChargesService service = Main.getBean(LossChargesService.class);
			// The items are marked as charged for loss before ragOrMakeCOGItems runs on the same
			// DTO ID, and the invoice line is stamped last, so all three steps share the one new
			// transaction.
			service.markItemsChargedForLoss(dtoLossChargesMonitor);
			service.ragOrMakeCOGItems(dtoLossChargesMonitor.getID());
			// Records who cancelled the loss recharge and when, on the INVOICELINE row whose
			// INVOICELINE_ID is the DTO's invoice line ID. The user comes from the current server
			// session and the time is the server's local clock.
			this.helperService.updateColumns("INVOICELINE", "INVOICELINE_ID", 
					dtoLossChargesMonitor.getInvoiceLineID(), 
					 new HashMap<Object, Object>() {{
						 this.put("LOSSRECHARGECANCELUSER_ID", ServerSessionMgr.getCurrentSysUserID());
						 this.put("LOSSRECHARGECANCELTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
					 }}
					);
		}
		
		@AbsTransactional(doCommit = true)
		@Override
		public void manuallyExportInvoices(final CallbackObject callbackObject, final List<Long> invoiceIDsList) throws ServerArchipelException {
			
			Main.getBean(HungarianTaxExportXML.class).manuallyExportInvoices(callbackObject,invoiceIDsList);
		}


    @Override
    public boolean isProcessActiveForCurrentPlant(long processID) throws ServerArchipelException {
        return pdPlantProcess.isProcessActiveForCurrentPlant(processID);
    }

    @Override
    public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException {
        return pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
        return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long enforceCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
        // Only customers whose payment type is 2 or 12 get a charge schedule. For any other type
        // nothing is written and 0 is returned in place of a schedule id, so callers must treat 0
        // as "not created".
        int customerPaymentType = pdCustomer.getCustomerPaymentType(customerID);
        if (customerPaymentType != 2 &&
                customerPaymentType != 12) {
            return 0;
        }

        return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ResponseDTO processNewCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
        // Card setup is passed to the FreedomPay processor bean, fetched at call time inside a
        // committing transaction.
        return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processNewCard(creditCardDto, customerCreditCard);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ResponseDTO processTestCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
        return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processTestCard(creditCardDto, customerCreditCard);
    }

    @Override
    public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException {
        return pdCustomerCreditCardHist.hasCreditCardHistory(customerID);
    }

    @Override
    public List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria sc) throws ServerArchipelException {
        return pdCreditCardTransaction.getUnsettledOrCancelledTransactionsWithNoARTrans(sc);
    }

    @Override
    public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
        return billingService.loadCreditCardTransaction(creditCardTransactionID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public DTOPaymentInfo processEBIZPaymentFailed(Customer cust, long transactionLookupKey, long transRefNum, double authAmount) throws ServerArchipelException {
        // A declined USAePay web payment is recorded through that processor's declined-payment
        // handling, inside a committing transaction.
        return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).processingPaymentDeclined(cust, transactionLookupKey, transRefNum, authAmount);
    }

    @Override
    public List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException {
        return pdInvoiceLineTax.getInvoiceLineTaxDetails(invoiceLineID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId, long routeControlId) throws ServerArchipelException {
        // Looks up the route transaction tied to the undeliverable stop. Its numbervalue3 column
        // is then overwritten with the new route control id, so that column holds the route
        // control reference for this case.
        long routeTransactionID = pdRouteTransaction.getRouteTransactionWithNewRouteControlForUndeliverableStop(stopId);
        genericUpdateColumn(RouteTransaction.class, "routeTransaction", "numbervalue3", "routetransaction_id", routeTransactionID, routeControlId);
    }

    @Override
    public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
        return billingService.getDTOCashInSummary(routeControlID);
    }

    @Override
    public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException {
        // Starts from the base tab counts, then fills in the contacts tab and the
        // accounts-receivable count. The contacts count is taken from the size of the list just
        // set, so both always agree.
        DTORouteCheckInCounts dto = getDTORouteCheckInCounts(routeControlID);
        dto.setContacts(pdContact.getCountForContactsTab(routeControlID, routeCode));
        dto.setNoOfContacts(dto.getContacts().size());
        dto.setNoOfAccountsReceivables(billingService.getOpenDebitARTransactionsCount(routeControlID));
        return dto;
    }

    /**
     * Returns only the counts held by route transactions. Contacts and accounts-receivable counts
     * stay unset here; getTabsCountsForRouteCheckInScreen adds them.
     */
    @Override
    public DTORouteCheckInCounts getDTORouteCheckInCounts(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getTabsCountsForRouteCheckInScreen(routeControlID);
    }

    @Override
    public ArrayList getCustomerSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.getCustomerSpecialCharges(customerID);
    }

    @Override
    public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, long lInvoiceDate, boolean searchPriorTo) throws ServerArchipelException {
        // The invoice date arrives as a long and is converted to a SQL date before the price
        // lookup.
        Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.findCustomerSpecialChargePrice(specialCharge, customer, invoiceDate, searchPriorTo);
    }

    @Override
    public ArrayList<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, long plantLanguageID)
            throws ServerArchipelException {
        return pdInvoiceLineSubType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(invoicelineType, invoicelineSubTypeMin, invoicelineSubTypeMax, plantLanguageID);
    }

    @Override
    public ArrayList getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFANotDepOnInvAmtSpecialCharges(invoiceHeader);
    }

    @Override
    public ArrayList getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFASpecialChargeNoManualSpecCharge(invoiceHeader, removeManualSpecialCharges);
}

    @AbsTransactional(doCommit = true)
    @Override
    public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException {
        // If a row already exists, only the single review flag is updated. Otherwise a new row is
        // created with just the flag for this category set. A category with no case in the switch
        // creates the row with no flag set.
        if(pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
            pdRouteControlExtraInfo.markRouteControlExtraInfoFieldReviewed(reviewCategory, routeControlID, isReviewed);
        } else {
            RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControlID);
            switch (reviewCategory) {
                case INVOICEADJUSTMENTREVIEW:
                    routeControlExtraInfo.setInvoiceAdjustmentReview(isReviewed);
                    break;
                case WEARERMAINTENANCEREVIEW:
                    routeControlExtraInfo.setWearerMaintenanceReview(isReviewed);
                    break;
                case SOILCOUNTREVIEW:
                    routeControlExtraInfo.setSoilCountReview(isReviewed);
                    break;
                case CONTACTSREVIEW:
                    routeControlExtraInfo.setContactsReview(isReviewed);
                    break;
                case ARDEBTREVIEW:
                    routeControlExtraInfo.setAccountsReceivableReview(isReviewed);
                    break;
                case NEXTROUTEREVIEW:
                    routeControlExtraInfo.setNextRoutePreview(isReviewed);
                    break;
            }
            pdRouteControlExtraInfo.create(routeControlExtraInfo);
        }
    }

    @Override
    public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderLinesForWebOrdersTab(routeID, conditions, routeCode, plantID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException {
        billingService.updateWorkOrdersFromWebX(linesChanged);
    }

    @Override
    public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
        return billingService.getOpenDebitARTransactions(rc);
    }

    @Override
    public ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
        return pdReasonCode.getBillingAdjustmentReasonCodes();

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionsFromWebX(List<RouteTransaction> linesChanged, List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException {
        // The order matters. Reason-code and rebill changes are applied first. The approve/reject
        // list is then applied and also gets the additional update. All three calls run in the
        // same committing transaction.
        billingService.updateRouteTransactionsFromWebXReasonCodeAndRebill(linesChanged);
        billingService.updateRouteTransactionsFromWebXApproveReject(approveRejectRouteTransactionsChanged);
        billingService.updateRouteTransactionAdditionalFromWebX(approveRejectRouteTransactionsChanged, true);
    }

    @Override
    public boolean existsNextRouteControl(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        return pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(currentDrivingDate)) != null;
    }

    @Override
    public RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        // Checks first whether a next route exists after the given driving date. A null result is
        // returned unchanged, so callers must handle null.
        RouteControl nextDeliveryRoute = pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(currentDrivingDate));
        if(nextDeliveryRoute != null) {
            // Reloads the route through the check-in query, filtered on its id, because the plain
            // lookup does not return a fully loaded route control. The result is expected to hold
            // exactly this route, and get(0) assumes at least one row.
            SelectionCriteria selectionCriteria = new SelectionCriteria();
            selectionCriteria.addCondition("routeControlID", 1, Long.valueOf(nextDeliveryRoute.getID()), 9);
            List<RouteControl> routeControlList = getRoutesForCheckInScreen(selectionCriteria); //we need the rc fully loaded
            return routeControlList.get(0);
        } else {
            return nextDeliveryRoute;
        }
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void startCreditFlowProcess(CallbackObject pl, CreditFlowDTO dto) throws ServerArchipelException {
        // The progress listener is optional. Without a callback the credit flow still runs, only
        // without progress reporting or its log.
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        if (pl != null) {
        	proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "CreditFlow", "CreditFlowLog", getSession());
        }

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            // A negative manual invoice takes its own flow; every other credit goes through the
            // standard credit flow.
            if (dto.isNegativeManualInvoiceFlow()) {
                creditFlowService.startNegativeManualInvoiceFlowProcess(proxyPL, dto);
            } else {
                creditFlowService.startCreditFlowProcess(proxyPL, dto);
            }
        } catch (ProcessCancelledException | ServerArchipelException ex) {
            if (proxyPL != null) {
            	proxyPL.setMessage(ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new RuntimeException();
        } finally {
            // endProcess runs on success and on failure alike, so the progress dialog and log are
            // always closed.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }

    }

    @Override
    public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesTaxed(selectedRouteControlID);
    }

    @Override
    public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesGeneratedAndTaxComplete(selectedRouteID);
    }

    @Override
    public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceNotSuccessfullyTaxed(routeList);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateInvoiceCommentsForCredit(String originalComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException {
        pdInvoiceHeader.updateInvoiceCommentsForCredit(originalComment, internalRemark, invoiceHeaderID);
    }

    @Override
    public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType) throws ServerArchipelException {
         return pdPriceListPerCustomer.existsCustomerSpecificPriceListPerCustomerForType(customerID, priceType);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
        pdRouteControl.updateRouteControlPackingStatus(routeControlID, packingStatus);
    }

    @Override
    public ArrayList<InvoiceHeader> loadPrintDate(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException {
        return pdInvoiceHeader.loadPrintDate(invoices);
    }

    @Override
    public List<SpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.refreshAllSpecialCharges(customerID);
    }

    @Override
    public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.existsCustomerUsingSpecialCharge(specialChargeID);
    }

    @Override
    public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeWithEnableBillAssure();
    }

    @Override
    public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveriesPerWeek);
    }

    @Override
    public boolean hasCustomerOpenPaymentsAndIsBeingProcessed(long customerID) throws ServerArchipelException {
        // True only when the customer has open payments and also has an unsettled generated
        // invoice on a route. Open payments alone are not enough.
        return pdARTransaction.hasCustomerOpenPayments(customerID) && pdRouteControl.hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(customerID);
    }

    @Override
    public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
        return pdWorkOrder.isInvoiceHeaderSalesType(invoiceHeaderID);
    }

    @Override
    public List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForOveruse(customerID, productID, sizeID, finishingMethodID, plantLanguageID);
    }

    @Override
    public List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForRuin(plantLanguageID);
    }

    @Override
    public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException {
        InvoiceLineBudgetProtection invoiceLineBudgetProtection = Main.getBean(InvoiceLineBudgetProtection.class);
        return invoiceLineBudgetProtection.getBudgetProtectionPrice(customer, invoiceHeader, plpc, budgetProtectionType);
    }

    @Override
    public boolean existNullTaxAreaIdsForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceHeader.existNullTaxAreaIdsForInvoiceLines(invoiceHeaderID);
    }

    @Override
    public List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException {
        // Looks at the invoices to print for this one route control. The second argument false is
        // passed here exactly as in the failed-tax check below.
        List<InvoiceHeader> invoices = pdInvoiceHeader.getInvoicesToPrintForRouteControls(Arrays.asList(routeControl), false);
        return pdInvoiceHeader.getCustomerAndInvoiceNumberForMissingPO(invoices);
    }

    @Override
    public boolean areThereAnyInvoicesForRouteControlsWithFailedTax(List<RouteControl> routeControls) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, false).stream()
                .anyMatch(invoice -> {
                            // Tax statuses 2, 4, 5 and 6 count as acceptable; any other status
                            // counts as failed. With no invoices at all the result is false.
                            return invoice.getTaxStatus() != 2
                                    && invoice.getTaxStatus() != 5
                                    && invoice.getTaxStatus() != 4
                                    && invoice.getTaxStatus() != 6;
                        }
                );
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRouteControlRouteListPrinted(long routeControlID) throws ServerArchipelException {
        // Sets the route-list-printed flag to "Y" for this route control. Nothing here ever resets
        // it.
        pdRouteControl.updateColumn("ROUTECONTROL", "ROUTELISTPRINTED", routeControlID, "Y");
    }

    @Override
    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(List<Long> routeControlIDs) throws ServerArchipelException {
        // Returns the first route number that is positive, checking route controls in list order;
        // later ids are not checked. An empty list, or one with no positive result, gives -1. For
        // example, results 0, 3, 7 give 3.
        for (long routeControlID : routeControlIDs) {
            int routeNumber = getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
            if (routeNumber > 0){
                return routeNumber;
            }
        }

        return -1;
    }

    @Override
    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
        return  pdInvoiceHeader.getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
    }

    @Override
    public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControls) throws ServerArchipelException {
        return pdSoilTicket.getMissingSoilTicketRouteControls(routeControls);
    }

    @Override
    public boolean hasCreditedInvoiceLines(List<Long> invoiceLineIds) throws ServerArchipelException {
        // Any failure is only logged and reported as false, meaning "no credited lines". Callers
        // cannot tell an error apart from a genuine false.
        try {
        return pdInvoiceHeader.hasCreditedInvoiceLines(invoiceLineIds);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return false;
        }
    }
    
    @Override
	public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign) throws ServerArchipelException {
		return pdRouteControl.getInvoicesWithRouteControlStatus(idOfselectedInvoicesToAssign);
	}


	@Override
	public List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException {
		return pdPlantInvoiceFrequency.getInvoiceFrequenciesForCurrentPlant();
	}

	@Override
	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
		return pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
	}

	@Override
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		return pdRouteTransaction.existsInvoiceLineLossAdjustmentTransaction(stopID, wearerInventoryID);
	}

	@Override
	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		return pdRouteControl.isRouteControlSettled(routeControlID);
	}

	@Override
	public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
		return pdRouteControl.getRouteControlsWithAttachedInvoiceForCustomer(customerID, routeIDs);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException {
		return billingService.approvePrice(tableName, recordId, timestamp);
	}
	
	@Override
	public List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException{
		// The list from the first call gets the second call's results appended in place. It must
		// therefore be a mutable list. The result holds the type-2 entries first, then the type-9
		// entries, and duplicates are not removed.
		List<RouteTransactionType> data = genericLoadAll(2L, RouteTransactionType.class);
		data.addAll(genericLoadAll(9L, RouteTransactionType.class));
		return data;
	}
	
	public int getRouteControlSettlementstatus(long rcID) throws ServerArchipelException {
		// The first SETTLEMENTSTATUS found for this route control is narrowed from long to int.
		// This assumes status codes fit in an int.
		return (int)helperService.getFirstID("ROUTECONTROL","SETTLEMENTSTATUS","ROUTECONTROL_ID",rcID);
	}

	@Override
	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException{ 
		return pdARTransaction.isArTransHugeDebtorWithActiveDelCustomer(customerID);
	}

	@Override
	public ArrayList getStatementsForCustomerFinancialDetails(long fromDate,long customerID,boolean allBusinessUnits) throws ServerArchipelException{
		return pdInvoiceHeader.getStatementsForCustomerFinancialDetails(ABSDateUtils.fromLongToDate(fromDate), customerID, allBusinessUnits);
	}
	
	@Override
	public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc) throws ServerArchipelException {
		return pdCreditCardTransaction.getCreditCardTransactionList(sc);
	}

	@Override
	public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException{
		return billingService.getDTOBlockSettlement(routeControlIDList);
	}

	@Override
	public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(long routeControlId) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceHeaderForInvoiceAdjustementsFromWebX(routeControlId);
	}

	@Override
	public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long routeControlId, boolean showAdjustedLinesOnly, boolean showTaxLines)
			throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(routeControlId, showAdjustedLinesOnly, showTaxLines);
	}

	@Override
	public Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		// Each row from the DAL is mapped to a type and counted. A type only appears as a key if
		// at least one row maps to it, so callers must handle a missing key as zero. The parallel
		// stream does not change the counts, because groupingBy with counting gives the same
		// totals in any order.
		return pdRouteTransaction.getCountsForReviewedDialog(routeControlId).parallelStream().collect(Collectors.groupingBy(RouteTransactionForCountDTO::mapToType, Collectors.counting()));
	}

	@Override
	public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
		return pdRouteTransaction.getRTTypesForAddModifyDialog();
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public long createRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException {
		// The approver is always the current session user, and the approval time is the server's
		// local time. Both overwrite whatever the caller set on obj before it is saved.
		long sysUserID = getSession().getSysUserProfile().getID();
		obj.setApprovedBySystemUserID(sysUserID);
		obj.setApprovalTimestamp(LocalDateTime.now());

		// The new transaction is created before the additional WebX update and before the original
		// is marked. All three steps commit together, so a failure rolls back the new row too.
		long id = pdRouteTransaction.create(obj);
		billingService.updateRouteTransactionAdditionalFromWebX(Arrays.asList(obj), false);

		// The original route transaction's approval status is updated only after its replacement
		// is stored.
		pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);

		return id;
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void storeRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException {
		long sysUserID = getSession().getSysUserProfile().getID();
		obj.setApprovedBySystemUserID(sysUserID);
		obj.setApprovalTimestamp(LocalDateTime.now());

		// Same order as createRouteTransactionFromWebX, but this updates the existing
		// invoice-adjustment row instead of inserting a new one.
		pdRouteTransaction.updateInvoiceAdjustmentRouteTransaction(obj);
		billingService.updateRouteTransactionAdditionalFromWebX(Arrays.asList(obj), false);

		pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		pdRouteTransaction.updateRouteTransactionStringValue10(routeTransactionRebillIDList);
	}

	@Override
	public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException {
		return pdReasonCode.getAdjustmentReasonCodes(filterTransaction);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		billingService.processAdjustAllTo0(routeTransaction);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorResponseDTO startInvoiceProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException {
		return generatorService.startInvoiceProcessService(request);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		return billingService.cancelFullCreditTransaction(invoiceHeaderDto);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
		pdRouteControl.updateOrdersReview(routeControlID);
	}
	
	@Override
	public boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException {
		return pdRouteControlExtraInfo.areRouteControlsFinalized(routeControlIDs);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorGetStatusResponseDTO startRouteControlStatusVerificationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException {
		return generatorService.getRouteControlStatusService(request);
	}

	@Override
	public List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesWithSignaturePerStop(stopID);
	}

	@Override
	public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
		return billingService.getInvoiceHeaderPayThisAmount(invoiceHeaderId);
	}

	@Override
	public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException {
		return pdRouteTransaction.getDTOCountsOfRouteTransactionsToBeCancelledList(stopID);
	}

	@Override
	public boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException {
		// Settlement status 1 is treated as "not started". Any other value, including a status
		// that has changed since it was last read, returns false.
		return pdRouteControl.getUpdatedSettlementStatus(routeControlID) == 1;
	}

	/**
	 * Returns the undeliverable stops that were found, whether or not any update ran. An empty
	 * result means nothing was changed.
	 */
	@Override
	public List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
		// find the undeliverable stop(s) with wrong new_route_ID
		List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);

		// perform the processing with a new transaction
		if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
			// Called through the proxy, not on this, so the REQUIRES_NEW transaction on
			// updateNewRouteForUndeliverableStop takes effect. A direct self-call would skip the
			// proxy, and the update would run inside this method's transaction with none of its
			// own.
			runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
		}
		
		return undeliverableWithWrongNewRoute;
		
	}
	
	/**
	 * Runs in a separate transaction that commits on its own. The corrected new route stays saved
	 * even if the calling transaction later rolls back.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
		billingService.updateNewRouteForUndeliverableStop(rtIds);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorResponseDTO startRouteFinalizationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException {
		return generatorService.startRouteFinalizationProcessService(request);
	}
	
	@Override
	public Long getMinutesInProgressForActiveFinalization(long routeControlID) throws ServerArchipelException {
		return routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControlID);
	}
}
