package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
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
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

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
}
