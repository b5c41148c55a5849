/*
 * Serves the server's billing work. It loads invoice headers and lines with their tax, client and
 * contract data, ages open accounts-receivable amounts into buckets, applies cash to debits,
 * merges soil counts that several users changed at once, cancels invoices and stops, and
 * recalculates invoice header totals after route transactions change in the web screens. The class
 * keeps no data of its own between calls: every method works through the injected data-access
 * objects, the settings manager and the session returned by getSession. Some flows pass through
 * several methods. The aging entry points remove pseudo-conditions from a SelectionCriteria and
 * hand the transactions to populateAgeAmounts. updateRouteTransactionAdditionalFromWebX runs
 * special charges, the minimum invoice amount, tax and header totals in that order, and each step
 * reads what the earlier steps wrote. Most errors go to ExceptionHandlerServer, after which many
 * methods return null or an empty result instead of throwing.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.PDCashInSummary;
import obvatia.dal.billing.PDLossChargeMonitor;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemeDefinition;
import obvatia.dal.customer.PDResponseCodeTranslation;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDCreditCardFixedPayDates;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.proxy.MobileAppCode;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    /**
     * References to the data-access objects used below; no method in this class reassigns them or
     * stores query results in fields, so every call reads from the database again.
     */
    private IPDStates pdStates;
    private IPDCityCounty pdCityCounty;
    private IPDTaxGroup pdTaxGroup;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDRouteControl pdRouteControl;
    private IPDRouteStop pdRouteStop;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDARTransaction pdARTransaction;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDStatementLine pdStatementLine;
    private IPDSoilTicket pdSoilTicket;
    private IPDSoilTicketLine pdSoilTicketLine;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDLanguage pdLanguage;
    private IPDCountry pdCountry;
    private IPDClient pdClient;
    private IPDClientBillingInfo pdClientBillingInfo;
    private IPDClientInvoiceCategory pdClientInvoiceCategory;
    private IPDInvoiceAppendix pdInvoiceAppendix;
    private IPDBankInstitution pdBankInstitution;
    private IPDStop pdStop;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDPaymentTerms pdPaymentTerms;
    private IPDPlant pdPlant;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDPackingNote pdPackingNote;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDProduct pdProduct;
    private IPDContact pdContact;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDBatchJobContent pdBatchJobContent;
    private IPDBatchJob pdBatchJob;
    private IPDWorkOrder pdWorkOrder;
    private IPDTruck pdTruck;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDCashApplication pdCashApplication;
    private IPDBagTag pdBagTag;
    private IPDWearerInventory pdWearerInventory;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDCreditCardTransaction pdCreditCardTransaction;
    private IPDCurrency pdCurrency;
    private IPDClientInvoiceHeader pdClientInvoiceHeader;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContract pdContract;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDCreditCardFixedPayDates pdCreditCardFixedPayDates;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDDeliveryHistory pdDeliveryHistory;
    private PDCashInSummary pdCashInSummary;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private IPDARBalance pdArBalance;
    private IPDResValSchemeDefinition pdResValSchemeDefinition;
    private IPDContractPrice pdContractPrice;
    private PDLossChargeMonitor pdLossChargeMonitor;
    private IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
    private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
    private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
    /**
     * Session, cache and settings services: appServerCache supplies status IDs,
     * databaseSettingsCache the company short name, and systemSettingsAndModulesMgr the system
     * settings and module flags that steer most branches in this class.
     */
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Timestamp pattern made of an eight-digit date, an underscore, a two-digit hour, the letter h
     * and two-digit minutes.
     */
    private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd'_'HH'h'mm";

    /**
     * Loads invoice header id with what the manual invoice maintenance needs: customer and debtor
     * details, payment terms, special charges, invoice comment, state and tax authorities, the
     * client for client invoices and, with the CONTRACTPO module, purchase orders. Any exception
     * is handed to ExceptionHandlerServer.handle, and once the handler returns the result is null,
     * so callers must expect null rather than a half-filled header.
     */
    public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
        try {
            InvoiceHeader invoiceHeader = new InvoiceHeader(id);

            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);

            // The maintenance bean is refreshed before anything is loaded; refreshTaxableCountry
            // at the end uses the same bean within this call.
            invoiceManualMaintenance.refreshDBInfoForManualIH();
            pdInvoiceHeader.load(invoiceHeader);

            pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());

            // Payment terms are loaded only when the customer has a debtor with billing info; a
            // null debtor or billing info skips the load instead of failing.
            if (invoiceHeader.getCustomer().getDebtor() != null
                    && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(
                        invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }

            // debtor is loaded in the invoice header
            pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());

            // Special charges and the invoice comment are read by customer ID and replace whatever
            // the customer object held before.
            invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(
                    invoiceHeader.getCustomer().getID(),
                    false,
                    false,
                    false,
                    true,
                    false)
            );
            invoiceHeader.getCustomer().setInvoiceComment(
                    pdCustomerBillingComment.loadInvoiceComment(invoiceHeader.getCustomer().getID()));

            // State and the city and county tax authorities are filled only when the customer
            // refers to them; a null reference stays null.
            if (invoiceHeader.getCustomer().getStates() != null) {
                pdStates.load(invoiceHeader.getCustomer().getStates());
            }

            if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
                pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());
            }

            if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
                pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());
            }

            // Client invoices: the client is read again by ID so its current billing info and
            // invoice category are used. If the client no longer exists, NoDataFoundException is
            // caught, a bare client with empty billing info takes its place, and a
            // ClientNotFoundException is stored on the header instead of being thrown, so the
            // header still loads and the caller can show the message.
            if (invoiceHeader.getInvoiceHeaderClient() != null) {
                pdCustomer.loadCustomerResidentialSettings(invoiceHeader.getCustomer());
                Client clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                Client client;
                try {
                    client = pdClient.getClientByID(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    pdClientBillingInfo.loadInfo(client.getBillingInfo());
                } catch (NoDataFoundException e) {
                    client = new Client(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    invoiceHeader.setException(new ClientNotFoundException(MessageFormat.format(
                            getResourceBundle().getString("clientDeleted"), clientFromIH.getName())));
                }
                // Name and number come from the client stored on the header in both paths, so a
                // deleted client still shows the name that was invoiced.
                client.setName(clientFromIH.getName());
                client.setClientNumber(clientFromIH.getClientNumber());

                // The invoice category is loaded only when the billing info refers to one.
                if (client.getBillingInfo().getInvoiceCategory() != null) {
                    pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
                }

                // The client gets the invoice date and replaces the client object on the header's
                // client link, which the caller reads afterwards.
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);
            }

            // Purchase orders are attached only with the CONTRACTPO module; without it the header
            // keeps no dummy PO and no contract PO list.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
                setDummyPOAndContractPOList(invoiceHeader);
            }

            // Runs only after all loading succeeded; a failure before it skips this refresh
            // because the catch block takes over.
            invoiceManualMaintenance.refreshTaxableCountry(invoiceHeader.getCustomer().getID());

            return invoiceHeader;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Records the customer's contract purchase-order type on the header's customer. Only types 0
     * and 3 then load the purchase order already linked to this invoice and the customer's
     * contract POs with the values remaining at the invoice date; other types leave both header
     * fields untouched.
     */
    public void setDummyPOAndContractPOList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(invoiceHeader.getCustomer().getID());
        invoiceHeader.getCustomer().setContractPurchaseOrderType(contractPOType);
        if (contractPOType == 0 || contractPOType == 3) {
            invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
            invoiceHeader.setContractPOList(
                    pdContractPurchaseOrder.getListDtoContractPOWithRemainedValues(
                            invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate()));
        }
    }

    /**
     * Passes straight through to the invoice header data-access object.
     */
    public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoForExport(obj);
    }

    /**
     * Both overloads delegate to the appendix data-access object; the second also takes a language
     * code and returns rows instead of a flag.
     */
    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID);
    }

    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID, languageCode);
    }

    /**
     * Ages the open AR transactions matched by sc into current, 30, 60, 90 and 120 buckets plus
     * unapplied credit. Three pseudo-conditions are read and removed from sc before the query, so
     * the caller's sc is changed: a delinquency-letter date in epoch millis, a from_date as
     * LocalDate, and lowerDateOnly. When both dates are present from_date wins, because it is read
     * second. No transactions gives an empty DTO; a handled ServerArchipelException gives null.
     */
    public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        Date refferenceDate = null;
        boolean lowerDateOnly = false;
        try {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                // The value must be a Long of milliseconds; it becomes the SQL reference date for
                // ageing.
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("from_date");
            if (co != null) {
                // The value must be a LocalDate; it overwrites any delinquency-letter date read
                // above.
                refferenceDate = java.sql.Date.valueOf((LocalDate) co.value);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("lowerDateOnly");
            if (co != null) {
                lowerDateOnly = (Boolean) co.value;
                sc.removeCondition(co);
            }

            // getARTransForAragingControl returns null after a handled failure, and null and empty
            // both lead to an empty DTO.
            data = getARTransForAragingControl(sc);
            if (data == null || data.isEmpty()) {
                return new ARAgingControlDTO();
            }

            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Web variant of the aging call: the caller has already fetched the transactions, so sc only
     * carries from_date and lowerDateOnly, which getAndRemoveCondition reads and removes. Unlike
     * getFinancialAggingInformation it never returns null: empty input and handled errors both
     * give an empty ARAgingControlDTO.
     */
    public ARAgingControlDTO getFinancialAggingInformationForWebRCI(SelectionCriteria sc, List<ARTransaction> data)
            throws ServerArchipelException {
        if (ABSSystemUtils.isEmpty(data)) {
            return new ARAgingControlDTO();
        }

        Date refferenceDate = null;
        boolean lowerDateOnly = false;
        try {
            SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("from_date");
            if (co != null) {
                refferenceDate = java.sql.Date.valueOf((LocalDate) co.value);
            }

            co = sc.getAndRemoveCondition("lowerDateOnly");
            if (co != null) {
                lowerDateOnly = (Boolean) co.value;
            }

            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
        return new ARAgingControlDTO();
    }

    /**
     * Reads ready-made aging balances for one customer from an external source instead of ageing
     * transactions here; a failure is only logged and the result is then null.
     */
    public ARAgingControlDTO getFinancialAggingInformationForExternalARTable(long customerId) {
        ARAgingControlDTO arbalance = null;
        try {
            arbalance = pdArBalance.getARAgingBalanceFromExternalSource(customerId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ARAging Data for customerID " + customerId);
        }
        return arbalance;
    }

    /**
     * Aging routine shared by the entry points above. Each element must be an ARTransaction, and
     * its open amount is amount minus total applied. The ARAGINGMETHOD setting picks the
     * bucketing: 1 ages by transaction date in 30-day bands, 2 by calendar month boundaries, and
     * any other value by payment-terms due date. Credits ('C') add their open amount to unapplied
     * credit unless the chosen method skipped the transaction. With no reference date the current
     * system time is used.
     */
    public ARAgingControlDTO populateAgeAmounts(List data, Date refferenceDate, boolean lowerDateOnly)
            throws ServerArchipelException {
        if (data == null || data.isEmpty()) {
            return new ARAgingControlDTO();
        }

        // Reference date for the ageing; the delinquency-letter or from_date condition ends up
        // here.
        Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
        Date dueDate;
        Date dueDateMin = null;
        // Only when the company short name matches the AMM code is the earliest due date collected
        // and stored on the result.
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO(); //initialized only once

        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;
        int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumber(currentDate);

        // Month boundaries are needed only for method 2 and are computed once before the loop.
        // Example: reference month 2 gives startDate in month 1, while startDate90 uses 2 - 4 =
        // -2, which getStartDate turns into month 10 of the previous year.
        int settingAragingMethod = getARAggingMethod();
        if (settingAragingMethod == 2) {
            startDate = getStartDate(1, currentMonth, currentYear);
            startDate30 = getStartDate(2, currentMonth, currentYear);
            startDate60 = getStartDate(3, currentMonth, currentYear);
            startDate90 = getStartDate(4, currentMonth, currentYear);
        }

        for (Iterator it = data.iterator(); it.hasNext(); ) {
            ARTransaction at = (ARTransaction) it.next();
            // Open amount still to collect or apply; for example a 100.00 debit with 40.00 applied
            // ages as 60.00.
            double amount = at.getAmount() - at.getTotalAppliedAmount();
            boolean continueLoop = true;
            switch (settingAragingMethod) {
                case 1:
                    long age;
                    // Age in whole days by integer division of the millisecond difference, so a
                    // partial day is dropped. A missing date on either side gives age 0, which the
                    // linear method puts in the current bucket.
                    if (currentDate != null && at.getArtransactionDate() != null) {
                        // age in days
                        age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / 86400000L;
                    } else {
                        age = 0;
                    }

                    // With lowerDateOnly, transactions dated after the reference date (negative
                    // age) are left out completely, including any unapplied credit they carry;
                    // only the linear method reads this flag.
                    if (lowerDateOnly && age < 0) {
                        continueLoop = false;
                    } else {
                        setArAgingControlAmountsMethodLinear(age, amount, arAgingControlDTO, at);
                    }

                    break;
                case 2:
                    // Month-based ageing buckets debits only; credits fall through to the
                    // unapplied total below.
                    if ("D".equals(at.getDebitCredit())) {
                        setArAgingControlAmountsMethodMonthBased(
                                amount, arAgingControlDTO, startDate, startDate30, startDate60, startDate90, at);
                    }
                    break;
                default:
                    // Default method: payments without an invoice age from their own transaction
                    // date, invoiced transactions from the invoice's payment-terms due date.
                    if (at.getInvoiceHeader() == null) { //the transaction could be a payment
                        dueDate = at.getArtransactionDate();
                    } else {
                        dueDate = at.getInvoiceHeader() != null
                                ? ((InvoiceHeader) at.getInvoiceHeader()).getPaymentTermsDueDate() : null;
                    }

                    // Without a due date the transaction is skipped entirely, also for unapplied
                    // credit.
                    if (dueDate == null) {
                        continueLoop = false;
                    } else {
                        // Earliest due date over all transactions for AMM; any failure while
                        // comparing is swallowed, so it never stops the ageing.
                        if (isAMM) {
                            try {
                                Date dueDateSql = new Date(dueDate.getTime());
                                dueDateMin = dueDateMin == null ? dueDateSql : ABSServerUtils.getMinDate(dueDateMin,
                                                                                                         dueDateSql);
                            } catch (Exception ignore) {
                            }
                        }

                        // Days between reference and due date, and whether the reference date is
                        // on or before the due date, which makes the debit current whatever the
                        // day count.
                        long days = ABSDateUtils.getNoDaysInBetween(currentDate, dueDate);
                        boolean currentDayMinor = ABSDateUtils.compareSQLDates(currentDate, dueDate) <= 0;
                        if ("D".equals(at.getDebitCredit())) {
                            setArAgingControlAmountsBasedOnCurrentDayMinor(amount, arAgingControlDTO, days,
                                                                           currentDayMinor);
                        }
                    }
                    break;
            }

            // Credits reach this point only when their method did not skip them; the open amount
            // adds to unapplied credit, which calculateAgingValues later subtracts from the total.
            if (continueLoop && "C".equals(at.getDebitCredit())) {
                arAgingControlDTO.setAmountUnapplied(arAgingControlDTO.getAmountUnapplied() + amount);
            }
        }

        // The minimum due date stays null unless AMM applies and at least one due date was seen.
        if (isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }

        return arAgingControlDTO;
    }

    /**
     * Puts the amount into exactly one bucket: current when the reference date is not after the
     * due date, otherwise by days as returned by getNoDaysInBetween in bands up to 30, 31 to 60,
     * 61 to 90 and above 90. Example: currentDayMinor false with days 40 adds the amount to
     * amount60 only.
     */
    private void setArAgingControlAmountsBasedOnCurrentDayMinor(double amount, ARAgingControlDTO arAgingControlDTO,
                                                                long days, boolean currentDayMinor) {
        arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + (currentDayMinor ? amount : 0));
        arAgingControlDTO.setAmount30(
                arAgingControlDTO.getAmount30() + (!currentDayMinor && days <= 30 ? amount : 0)
        );
        arAgingControlDTO.setAmount60(
                arAgingControlDTO.getAmount60() + (!currentDayMinor && days > 30 && days <= 60 ? amount : 0)
        );
        arAgingControlDTO.setAmount90(
                arAgingControlDTO.getAmount90() + (!currentDayMinor && days > 60 && days <= 90 ? amount : 0)
        );
        arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + (!currentDayMinor && days > 90 ? amount : 0));
    }

    /**
     * Buckets a debit by where its transaction date falls against the month boundaries: after
     * startDate is current, after startDate30 up to startDate is 30, after startDate60 up to
     * startDate30 is 60, after startDate90 up to startDate60 is 90, and on or before startDate90
     * is 120. populateAgeAmounts builds the boundaries with minus 1 to 4, each one a month earlier
     * than the one before.
     */
    private void setArAgingControlAmountsMethodMonthBased(double amount, ARAgingControlDTO arAgingControlDTO,
                                                          Date startDate, Date startDate30,
                                                          Date startDate60, Date startDate90,
                                                          ARTransaction at) {
        if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) > 0) {
            arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + amount);
        } else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
                && ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) <= 0) {
            arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + amount);
        } else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
                && ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0) {
            arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + amount);
        } else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate90) > 0
                && ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0) {
            arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + amount);
        } else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate90) <= 0) {
            arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + amount);
        }
    }


	/**
	 * Linear method: debits go to 30-day bands by age, with ages below 30 (negative ones too when
	 * lowerDateOnly is off) counted as current and 120 or more in the last band. Example: age 75
	 * adds to amount60. Credits are left to the unapplied total in the caller.
	 */
	private void setArAgingControlAmountsMethodLinear(long age, double amount, ARAgingControlDTO arAgingControlDTO, ARTransaction at) {

		if ("D".equals(at.getDebitCredit())) {
			// break down to buckets
			arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + (age < 30 ? amount : 0));
			arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + (age >= 30 && age < 60 ? amount : 0));
			arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + (age >= 60 && age < 90 ? amount : 0));
			arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + (age >= 90 && age < 120 ? amount : 0));
			arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + (age >= 120 ? amount : 0));
		}
	}

	/**
	 * Fetches the transactions for the aging screens. A ServerArchipelException goes to the
	 * handler and null is returned, which the callers treat like an empty result.
	 */
	public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = null;
		try {
			data = pdARTransaction.getARTransForAragingControl(sc);
		} catch (ServerArchipelException e) {
			data = null;
			ExceptionHandlerServer.handle(e);
		}
		return data;
	}

	/**
	 * Same as getARTransForAragingControl with the web query;
	 * getFinancialAggingInformationForWebRCI accepts the null this returns after a failure.
	 */
	public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransaction> data = null;
		try {
			data = pdARTransaction.getARTransForAragingControlForWebRCI(sc);
		} catch (ServerArchipelException e) {
			data = null;
			ExceptionHandlerServer.handle(e);
		}
		return data;
	}

	/**
	 * Reads ARAGINGMETHOD and falls back to 1 (linear 30-day bands) when the setting cannot be
	 * read; populateAgeAmounts treats 1 and 2 specially and any other value as due-date ageing.
	 */
	public int getARAggingMethod() throws ServerArchipelException {
		int method = 1;

		try {
			method = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
			method = 1;
		}
		return method;
	}

	/**
	 * First day of the month that lies minus months before currentMonth, wrapping into the
	 * previous year. Example: currentMonth 2 and minus 3 give month -1, which becomes 11 of
	 * currentYear - 1; the month is passed on minus one. Only one wrap is handled, so minus must
	 * stay below currentMonth + 12.
	 */
	public Date getStartDate(int minus, int currentMonth, int currentYear) {
		int month = currentMonth - minus;
		int year = currentYear;
		if (month <= 0) {
			month = 12 + month;
			year = currentYear - 1;
		}
		return ABSDateUtils.getDateFromYearMonthDay(year, month - 1, 1);
	}

	/**
	 * Null-safe write: without a log file the message is dropped.
	 */
	public void writeInLog(RALogFile log, String msg, int priority) {
		if (log != null) {
			log.write(msg, priority);
		}
	}

	/**
	 * Returns the route control for a route and delivery date, or null when none exists. Truck
	 * load number and finalization status come from a separate extra-info query, and invoice
	 * totals are filled from the invoice headers over the current transaction's connection, so
	 * changes made earlier in the same transaction are included.
	 */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate) throws ServerArchipelException {
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
		if (routecontrol != null) {
			/* 
			 * Additional information for RouteControl will be populated in other query
			 * Populate truckLoadNumber and finalizationStatus
			 */
			RouteControlExtraInfo routeControlExtraInfo = pdRouteControlExtraInfo.getTruckloadAndFinalizationStatus(routecontrol.getID());
			routecontrol.setRouteControlExtraInfo(routeControlExtraInfo);

			/* 
			 * Data from InvoiceHeader for RouteControl will be populated in other query
			 */
			routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(
					Transaction.getConnection(), routecontrol);
		}//end if
		return routecontrol;
	}//end method getRouteControlForRouteAndDate     

	/**
	 * Loads one invoice line; a missing line raises NoDataFoundException instead of returning
	 * null.
	 */
	public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
		InvoiceLine obj = pdInvoiceLine.getInvoiceLine(id);

		if (obj == null) {
			throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
		}

		//reload Invoice Line Subtype Description
		if (obj.getInvoicelineSubTypeDescription() == null) {
			// The subtype description is fetched separately only when the load left it empty.
			obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
		}

		// if the invoice settlement is active the cost center is not loaded
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// The settlement state comes from the maintenance bean, which is refreshed first so the
		// check reads current database values.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		if (!invoiceManualMaintenance.isSettlementActive()) {
			obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
		}

		// Populate Taxgroup from the taxable country, unless the tax definition is US
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		// For non-US tax definitions the line's tax group is replaced by the group with the same
		// code in the taxable country; when there is no taxable country or no matching group, the
		// loaded group stays.
		if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
			Country country = pdCountry.getTaxableCountry();
			if (country != null) {
				TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(), country.getID());
				if (taxGroup != null) {
					obj.setTaxGroup(taxGroup);
				}
			}
		}//if - there is a taxgroup

		// Only with that module is the total tax read from the invoice line extra-info table;
		// otherwise the field stays as loaded.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			obj.setTotalTaxInvoiceLineExtraInfo(pdInvoiceLineExtraInfo.getTotalTax(id));
		}

		return obj;
	}//end method getInvoiceLine

	/**
	 * Checks if invoice line type is defined for the plant
	 * @param type
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
		// Always refreshes the maintenance bean before checking.
		return isInvoiceLineTypeDefinedForPlant(type, true);
	}//end method isInvoiceLineTypeDefinedForPlant

	/**
	 * Checks if invoice line type is defined for the plant
	 * @param type
	 * @param refresh True if the DB info for manual IH is refreshed
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
		// Only line types 17, 16 and 18 are recognised, answered by the maintenance bean's
		// minimum-invoice-amount, special-charge and tax checks; any other type throws
		// ServerArchipelException. Pass refresh false only when the bean was refreshed earlier in
		// the same call.
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		if (refresh) {
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		}
		if (type == 17) {
			return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
		} else if (type == 16) {
			return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
		} else if (type == 18) {
			return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
		} else {
			throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
		}

	}//end method isInvoiceLineTypeDefinedForPlant

	/**
	 * Fills a new product invoice line from the given invoice line.
	 * @param invLine
	 * @param newInvoiceLine
	 * @throws ServerArchipelException
	 */
	public void fillInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
		// inv header
		newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
		// inv line type
		newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
		// The new line always gets the invoice line type with type number 8 and subtype 0,
		// whatever the source line's type; the source only supplies header, product list entry,
		// quantities and grouping values.
		newInvoiceLine.setInvoiceLineSubType(0L);
		// code
		newInvoiceLine.setCode(invLine.getPLPC().getCustomCode() != null ? invLine.getPLPC().getCustomCode() : invLine.getPLPC().getProduct().getCode());
		// descr
		if (invLine.getPLPC().getCustomDescription() != null) {
			// Description order: the product list entry's custom description, else the product
			// description in the session language; the product is loaded first when that
			// language's description is not present yet.
			newInvoiceLine.setDescription(invLine.getPLPC().getCustomDescription());
		} else {
			if (invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null) {
				pdProduct.load(invLine.getPLPC().getProduct());
			}
			newInvoiceLine.setDescription(invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
		}
		// extend
		newInvoiceLine.setExtend(true);
		// discount %
		newInvoiceLine.setDiscountPercentage(0.0);
		// price
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// Price of kind 3 for the product list entry as of today, not as of the invoice date;
		// without a price the line keeps its default price.
		GenericPrice genericPrice = pdPrices.findPrice(3, invLine.getPLPC(), new java.sql.Date(System
				.currentTimeMillis()), false);
		if (genericPrice != null) {
			newInvoiceLine.setPrice(genericPrice.getPrice());
		}
		// The customer is reloaded because its tax authorities, currency, country and taxable flag
		// are read further down.
		pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());

		// State and tax authorities are loaded only while their code is still the empty string.
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode())) {
			pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		}
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null
				&& "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode())) {
			pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
		}
		if (newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null
				&& "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode())) {
			pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
		}
		// The source product list entry now points at the reloaded customer.
		invLine.getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
		double billedQty;

		// Billed quantity is a percentage of the source line's billed quantity. With the
		// BILLINGMETHOD6 module and billing method 6 the inventory maintenance percentage of the
		// entry's current factors is used, 0 when any level of it is missing; otherwise the
		// entry's own percentage. Example: 40 billed at 25 percent gives 10, which
		// roundUpAutoReplQty then rounds; the amount is quantity times price rounded to the
		// currency's invoice decimals.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6) && invLine.getBillingMethod() == 6) {
			FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(invLine.getPLPC().getID());
			double srcPercentageInventory = 0.0;
			if (factorsBM6PLPCLevel != null && factorsBM6PLPCLevel.getLevelBM6() != null && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null) {
				srcPercentageInventory = factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue();
			}
			billedQty = (invLine.getBilledQty() * srcPercentageInventory) / 100.0;
		} else {
			billedQty = (invLine.getBilledQty() * invLine.getPLPC().getSrcPercentageBilledQty()) / 100.0;
		}
		newInvoiceLine.setBilledQty(ABSNumberUtils.roundUpAutoReplQty(billedQty));
		// amount
		newInvoiceLine.setAmount(ABSNumberUtils.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer()
				.getCurrency().getInvoiceAmountDecimals()));
		// With an adjustment reason, the adjustment quantity comes from the source's billed plus
		// adjustment quantity at the entry's own percentage. Example: billed 40 with adjustment -8
		// leaves 32, 25 percent gives 8, and with a new billed quantity of 10 the adjustment
		// becomes -2; the adjustment amount is (10 - 2) times the price, rounded. Without a reason
		// both adjustment fields are 0.
		newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
		if (invLine.getAdjustmentReason() != null) {
			double noRemainingItems = invLine.getBilledQty() + invLine.getAdjustmentBilledQty();
			long noSrcItems = ABSNumberUtils.roundUpAutoReplQty((noRemainingItems * invLine.getPLPC().getSrcPercentageBilledQty()) / 100.0);
			newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
			newInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round(
					(newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer()
							.getCurrency().getInvoiceAmountDecimals()));
		} else {
			newInvoiceLine.setAdjustmentBilledQty(0.0);
			newInvoiceLine.setAdjustmentAmount(0.0);
		}
		// The tax group is looked up for the customer, product, country and the new line's type,
		// so it may differ from the source line's group.
		newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(newInvoiceLine.getInvoiceHeader().getCustomer().getID(), invLine
				.getPLPC().getProduct().getID(), newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), newInvoiceLine.getInvoiceLineType().getID()));
		// EU tax definitions and non-taxable US customers get tax type 0; every other case takes
		// the tax type of invoice line type 8.
		String taxDefinition = "";
		taxDefinition = systemSettingsAndModulesMgr.getStringSettingValue("TAXDEFINITION");

		// no tax for EU, or for US when the customer is not taxable
		if ("EU".equals(taxDefinition) || ("US".equals(taxDefinition) && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable())) {
			newInvoiceLine.setTaxType(0);
		} else {
			newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
		}
		// Whether the line counts toward the minimum invoice amount follows the source line's
		// type, not type 8.
		newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());

		newInvoiceLine.setRemark(null);
		newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
		// The turnover group is the product's replacement turnover group, not the source line's.
		newInvoiceLine.setTurnoverGroup(invLine.getProduct().getReplacementTurnoverGroup());

		//special charges
		newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));

		//relation: PLPC & product
		newInvoiceLine.setPLPC(invLine.getPLPC());
		newInvoiceLine.setProduct(invLine.getPLPC().getProduct());

		//finishing method
		newInvoiceLine.setFinishingMethod(invLine.getPLPC().getFinishingMethod());
		//size definition
		newInvoiceLine.setSizeDefinition(invLine.getPLPC().getSizeDefinition());

		// A separate ProductListPerCustomer holding only the ID is stored next to the full entry
		// set above.
		newInvoiceLine.setProductListPerCustomer(new ProductListPerCustomer(invLine.getPLPC().getID()));
		newInvoiceLine.setWeighingCategory(null);
		//wearer employment
		newInvoiceLine.setWearerEmployment(null);

		// Inventory, delivered, abused, soil and over-under quantities are reset, since the new
		// line carries only the derived billed quantity; the row is stamped with the current time
		// and the session user below.
		newInvoiceLine.setInventoryQty(0.0);
		newInvoiceLine.setInvoiceQtyColumn(0L);

		newInvoiceLine.setDeliveredQty(0.0);

		newInvoiceLine.setProductGroup(invLine.getProductGroup());
		newInvoiceLine.setAbusedQuantity(0L);
		newInvoiceLine.setSoilQuantity(0L);
		newInvoiceLine.setSoilCountMethod(0);
		newInvoiceLine.setDelayedEvenExchange(0);
		newInvoiceLine.setReplacementPrice(0.0);

		newInvoiceLine.setQtyOverUnderUse(0.0);
		newInvoiceLine.setPriceFactor(invLine.getPriceFactor());
		newInvoiceLine.setBillingMethod(invLine.getBillingMethod());
		newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
		newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
	}//end method fillInfoForInvoiceLineProduct

	/**
	 * Retrieves all special charges that have been checked and created for the given invoiceline
	 * @param invoiceLine The invoice line for which to create the list of special charges
	 * @return List of special charges
	 * @throws ServerArchipelException
	 */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		// Refreshes the maintenance bean before building the special charges.
		return getSpecialChargeCollection(invoiceLine, true);
	}//end method getSpecialChargeCollection

	/**
	 * Retrieves all special charges that have been checked and created for the given invoiceline
	 * @param invoiceLine The invoice line for which to create the list of special charges
	 * @param refresh True if the DB info for manual IH is refreshed
	 * @return List of special charges
	 * @throws ServerArchipelException
	 */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
		// The collection is built by InvoiceManualMaintenance; refresh false reuses data already
		// loaded into the bean during this call.
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		if (refresh) {
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		}

		return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);

	}//end method getSpecialChargeCollection

	/**
	 * Cancels an invoice header together with its split-up invoices and deletes the
	 * unrelated loans that belong to their packing notes.
	 * @param invoiceHeaderToCancel
	 * @throws ServerArchipelException
	 */
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		ArrayList routeControls = new ArrayList();
		ArrayList addInvoices = null;
		if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
					invoiceHeaderToCancel.getID(), invoiceHeaderToCancel.getCustomer().getID(),
					invoiceHeaderToCancel.getInvoiceDate(),
					invoiceHeaderToCancel.getInvoiceFrequency().getID(),
					invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
		}
		if (addInvoices == null) {
			addInvoices = new ArrayList();
		}
		// The header itself is appended after its split-up parts, so the list always holds at
		// least one invoice.
		addInvoices.add(invoiceHeaderToCancel);

		for (Iterator it = addInvoices.iterator(); it.hasNext();) {
			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
			if (invoiceHeader.getRouteControl() != null && (!routeControls.contains(invoiceHeader.getRouteControl()))) {
				routeControls.add(invoiceHeader.getRouteControl());
			}
			//delete the unrelated loans linked to the invoice's packing note
			long packingNoteID = -1;
			try {
				// Only the packing note of origin 5 is looked up; an exhausted result set means
				// the invoice has none, and the ID stays -1.
				packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
			} catch (ExhaustedResultSetException e) {
				//no packing note for this invoice
			}
			if (packingNoteID > 0) {
				PackingNote packingNote = new PackingNote(packingNoteID);
				pdPackingNote.loadInfo(packingNote);
				//get reference to an invoice, in case if it is null, use invoice header number
				String referenceNumber = packingNote.getReferenceNumber();
				// Loans are matched by the note's reference number, falling back to the invoice
				// number when the reference is blank, together with the delivery date and
				// customer.
				if (referenceNumber == null || "".equals(referenceNumber.trim())) {
					referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
				}
				//delete the unrelated loans for this reference number and customer
				if (invoiceHeader.getCustomer() != null) {
					pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
				}
			}
		}
		// Cleanup, cancel and route control updates run on the whole split-up list, while credit
		// links, rebill adjustments, soil tickets and finance charges below use only the requested
		// header's ID or number.
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		pdInvoiceHeader.cancelInvoiceHeader(addInvoices);
		pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());
		pdInvoiceLine.resetReBillAdjustmentLinesForCancelInvoice(invoiceHeaderToCancel.getID());
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);

		pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
		// The finance charge update runs only when the invoice has finance charge lines.
		if (pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID())) {
			pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
		}
		//perform the updates in the routecontrol statuses related to the invoices that are canceled
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

		pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
	}


	/**
	 * adds a credit invoice header for the original invoice and for the
	 * invoices of type 2 (split up 2nd part) (if any)
	 * 
	 * @param rootCreditedInvoiceHeader
	 *            the original invoice header for which the credit should be
	 *            created
	 * @param restoreCutOff
	 *            true if the cutoff for the original invoice is restored, false
	 *            otherwise
	 * @param createCreditInvoice
	 *            true if a credit invoice is needed, false if a draft is edited
	 *            and split up 2 needs to be changed as well
	 * @param childComments
	 *            the list with comments, the first element is adapted to the
	 *            invoice number of each split up invoice
	 * @param creditReasonCode
	 *            the credit reason code
	 * @return the id for the last added invoice
	 * @throws ServerArchipelException
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader rootCreditedInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, List<String> childComments, ReasonCode creditReasonCode)
			throws ServerArchipelException {
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		if (createCreditInvoice && (rootCreditedInvoiceHeader.getParentInvoiceHeaderID() >= 0 || rootCreditedInvoiceHeader.getCreditedInvoiceHeader() != null)) {
			addSplitUp = false;
		}
		if (rootCreditedInvoiceHeader.getSplitUpCode() != null && rootCreditedInvoiceHeader.getCustomer() != null && addSplitUp) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(rootCreditedInvoiceHeader.getID(), rootCreditedInvoiceHeader.getCustomer().getID(), rootCreditedInvoiceHeader.getInvoiceDate(),
					rootCreditedInvoiceHeader.getInvoiceFrequency().getID(), rootCreditedInvoiceHeader.getInvoiceBusinessUnit().getID(), 0, "2");
		}
		if (addInvoices == null) {
			addInvoices = new ArrayList();
		}
		addInvoices.add(0, rootCreditedInvoiceHeader);
		long idIH = -1;

		// add the credit invoice headers
		InvoiceHeader ih;
		Iterator it = addInvoices.iterator();
		String commentPattern = null;
		String comment = null;
		while (it.hasNext()) {
			ih = (InvoiceHeader) it.next();
			pdInvoiceHeader.load(ih);
			// Comment rewriting: the root's first comment has its invoice number replaced by XXX
			// to form a pattern, and each later part gets XXX replaced by its own number. Example:
			// root 1001 with the text Credit for 1001 gives Credit for XXX, and part 1002 gets
			// Credit for 1002. String.replace swaps every occurrence of the number in the text.
			if (rootCreditedInvoiceHeader.getSplitUpCode() != null && addSplitUp && childComments != null && childComments.get(0) != null) {
				if (rootCreditedInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()) {
					commentPattern = childComments.get(0).replace(String.valueOf(rootCreditedInvoiceHeader.getInvoiceNumber()), "XXX");
					comment = childComments.get(0).replace(String.valueOf(rootCreditedInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
				} else if (commentPattern != null) {
					comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
				}
				childComments.set(0, comment);
			}
			// Each credit is created through CreditInvoiceService with the comment list as
			// rewritten for that invoice.
			idIH = Main.getBean(CreditInvoiceService.class)
					.addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, childComments, creditReasonCode);
		}
		return idIH;
	}

	/**
	 * Applies cash to all the specified debits. This could involve adding a
	 * write off or a discount credit, or adding a counter (overpayment debit)
	 * if there is overpayment.
	 * 
	 * @param debits
	 *            the AR debit transactions
	 * @param parentTransactionID
	 *            the ID for the parent transaction
	 * @param difference
	 *            the amount of the overpayment debit
	 * @param discount
	 *            true if an overpayment debit needs to be created, false
	 *            otherwise
	 * @param applyDate
	 *            the apply date
	 * @param cashApplicationOrigin
	 *            a byte representing which type of application is done (e.g.
	 *            manual from the entry screen, manual from manage remits,
	 *            automatic)
	 * @throws ServerArchipelException
	 *             if the data access object and/or Transaction throw exceptions
	 */
	public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate, byte cashApplicationOrigin) throws ServerArchipelException {

		// get the typeids that will be used (for discount and overpayment
		// debit)
		long typeDebit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", Integer.valueOf(4));
		// IDs of the AR transaction types with type number 4: the credit one is used for discount
		// credits, the debit one for the overpayment debit.
		long typeCredit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", Integer.valueOf(4));

		// get the apply date for the cash application for all debits except if
		// a different apply date is specified
		Timestamp applyTimestampToday = (applyDate != null) ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis());
		// Without a user profile on the session, applications are recorded with user -1; apply
		// date and time default to now unless applyDate is given.
		long currentSystemUserID = (getSession().getSysUserProfile() != null) ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = (applyDate != null) ? applyDate : new Date(System.currentTimeMillis());

		List<Long> debitIDs = new ArrayList<Long>();
		// The parent is the remittance being applied; its currency decimals set the rounding and
		// the tolerance below.
		ARTransaction at = new ARTransaction(parentTransactionID);
		pdARTransaction.load(at);
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
		// tolerance below the smallest amount unit of the currency, with the
		// sign of the parent transaction
		double limit = Math.pow(10d, -(decimals + 1d));
		// Example: with 2 decimals the tolerance is 0.001, and a negative parent amount turns it
		// into -0.001.
		if (at.getAmount() < 0) {
			limit = -limit;
		}
		// Per debit: record or extend the cash application between the debit and the parent, copy
		// the remit batch, balance a remaining difference with a write-off credit, and book a
		// discount credit when the debit carries a discount with the parent's sign. Each debit's
		// appliedAmount must already hold the part of the parent applied to it.
		for (ARTransaction debitARTransaction : debits) {

			pdARTransaction.load(debitARTransaction);
			// -register credit entry
			// set up cash application
			debitIDs.add(debitARTransaction.getID());

			// check for an existing cash application, with the same debit
			// and credit ar transactions
			CashApplication ca = pdCashApplication.getExistingCashApplication(debitARTransaction.getID(), at.getID());
			// if no existing cash application, set up new one
			if (ca == null) {

				// First application of this remittance to this debit: a new record that is not
				// unapplied, stamped with the apply date, time, user and origin.
				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				ca.setDebitARTransaction(debitARTransaction);
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(debitARTransaction.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(ca);
			} else {
				// if there is already a credit entry
				// for this remit and this debit
				ca.setAmount(ca.getAmount() + debitARTransaction.getAppliedAmount());
				// A repeat application of the same remittance to the same debit adds to the
				// existing record instead of creating a second one.
				pdCashApplication.store(ca);
			}

			// -register remit transaction for debit
			pdARTransaction.load(debitARTransaction);
			debitARTransaction.setRemitBatch(at.getRemitBatch());
			// The remit batch is written to the database only when the parent has one.
			if (at.getRemitBatch() != null) {
				pdARTransaction.updateRemitBatchForARTrans(debitARTransaction.getID(), at.getRemitBatch().getID());
			}

			// check if the applied amount differs more then limit from the
			// amount and thus needs a balance out transaction
			pdARTransaction.loadInfo(at);
			// Total applied after this application, read from the reloaded debit.
			double appliedAmount = debitARTransaction.getTotalAppliedAmount();

			if (debitARTransaction.getAmount() - (appliedAmount + debitARTransaction.getDiscount()) > limit || debitARTransaction.getAmount() - (appliedAmount + debitARTransaction.getDiscount()) < -limit) {

				// Open difference after applied amount and discount, using the debit amount
				// rounded to the currency decimals. Example: a 100.00 debit with 95.00 applied and
				// a 2.00 discount leaves 3.00.
				double openDiff = ABSNumberUtils.round(debitARTransaction.getAmount(), decimals) - (appliedAmount + debitARTransaction.getDiscount());

				// A positive remainder, or a negative one on a negative debit, is written off; a
				// negative remainder on a positive debit is left alone.
				if (openDiff > 0 || (openDiff < 0 && debitARTransaction.getAmount() < 0)) {

					// balance out the open difference with a credit write off
					if (debitARTransaction.getWriteOff() != null) {
						// Only debits with a write-off type are balanced. The write-off is a
						// credit copy of the debit with origin 6, the parent's remit
						// identification, batch and date, and no balance, parent or applied
						// amount, linked to the debit by its own cash application for the full
						// difference.
						ARTransaction arWriteOff = (ARTransaction) debitARTransaction.makeCopy();
						arWriteOff.setDebitCredit("C");
						arWriteOff.setRemitIdentification(at.getRemitIdentification());
						arWriteOff.setARTransactionType(debitARTransaction.getWriteOff());
						arWriteOff.setAmount(openDiff);
						arWriteOff.setOrigin(6);
						arWriteOff.setOriginalArtransaction(debitARTransaction.getOriginalArtransaction());
						arWriteOff.setARBalance(null);
						arWriteOff.setParentARTransaction(null);
						arWriteOff.setTotalAppliedAmount(0.0);
						arWriteOff.setRemitBatch(at.getRemitBatch());
						arWriteOff.setArtransactionDate(at.getArtransactionDate());
						pdARTransaction.create(arWriteOff);

						// create a cash application for this write off
						CashApplication caWriteOff = new CashApplication();
						caWriteOff.setCreditARTransaction(arWriteOff);
						caWriteOff.setDebitARTransaction(debitARTransaction);
						caWriteOff.setApplyDate(applyDateToday);
						caWriteOff.setApplyTimestamp(applyTimestampToday);
						caWriteOff.setApplySystemUserID(currentSystemUserID);
						caWriteOff.setAmount(openDiff);
						caWriteOff.setUnapplyDate(null);
						caWriteOff.setUnapplyTimestamp(null);
						caWriteOff.setUnapplySystemUserID(-1);
						caWriteOff.setUnapplied_YN(false);
						caWriteOff.setOrigin(cashApplicationOrigin);
						pdCashApplication.create(caWriteOff);
						// Both transactions are reloaded so their applied totals include the new
						// application.
						pdARTransaction.loadInfo(debitARTransaction);
						pdARTransaction.loadInfo(arWriteOff);

					}
				}

			}
			// write off the AR items based on the Discount --> check if the
			// difference is a discount and same sign as the remittrans
			if ((at.getAmount() >= 0 && debitARTransaction.getDiscount() > 0) || (at.getAmount() < 0 && debitARTransaction.getDiscount() < 0)) {

				// copy the debit transaction
				ARTransaction arDiscount = (ARTransaction) debitARTransaction.makeCopy();
				// change the credit debit
				arDiscount.setDebitCredit("C");

				// create it as a credit transaction
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4ID));
				// Discount credit: a credit copy of the debit of type number 4 for the discount
				// rounded to the currency decimals. It is booked only when the discount has the
				// parent's sign, positive for a non-negative parent and negative for a negative
				// one, and it is applied to the debit for the same amount.
				arDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
				arDiscount.setRemitBatch(at.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0.0);
				arDiscount.setRemitIdentification(at.getRemitIdentification());
				pdARTransaction.create(arDiscount);

				// create a cash application for this discount
				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				caDiscount.setDebitARTransaction(debitARTransaction);
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(caDiscount);
				pdARTransaction.loadInfo(debitARTransaction);
				pdARTransaction.loadInfo(arDiscount);
			}
		}// end for

		// if there is over payment, create a debit transaction and then
		// add this one and a cash application
		if (discount) {
			// The discount flag requests an overpayment debit: a debit copy of the parent of type
			// number 4 for difference, rounded, which is then applied against the parent.
			ARTransaction arOverpayment = (ARTransaction) at.makeCopy();
			// change the credit debit
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
			// create it as a debit transaction
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4ID));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0.0);
			arOverpayment.setParentARTransaction(null);
			// The invoice number is the highest among the debits just processed; with no debits it
			// keeps whatever the copy carried.
			if (debitIDs != null && !debitIDs.isEmpty()) {
				// get the latest invoicenumber
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}

			try {
				pdARTransaction.create(arOverpayment);
			} catch (Exception ex) {
				// A duplicate-index error is retried once with a numbered suffix on the remit
				// identification: R7 becomes R7__1, R7__1 becomes R7__2, and a missing value
				// becomes __1. Any other exception rolls back the transaction before going to the
				// handler; a second duplicate is not caught here.
				if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
					int itemNo = 1;
					String remitIdentif = null;
					if (arOverpayment.getRemitIdentification() != null) {
						String ri = arOverpayment.getRemitIdentification();
						if (ri.lastIndexOf("__") != -1) {
							// get the item number
							String i = ri.substring(ri.lastIndexOf("__") + 2, ri.length());
							itemNo = Integer.parseInt(i);
							itemNo++;
							remitIdentif = ri.substring(0, ri.lastIndexOf("__") + 2) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						} else {
							ri += "__" + itemNo;
							remitIdentif = "" + ri;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					} else {
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(arOverpayment);
				} else {
					Transaction.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			// create a cash application for this overpayment
			CashApplication caOverpayment = new CashApplication();
			caOverpayment.setCreditARTransaction(at);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin(cashApplicationOrigin);
			pdCashApplication.create(caOverpayment);

		}

	}

	/**
	 * returns a collection of invoices that can be used to create a statement
	 * for a given collection of statements
	 * 
	 * @param statements
	 *            a collection of Statements
	 * @param printStatementCutOffDateList
	 *            a list of cut off dates for those statements
	 * @return a collection of invoice headers
	 * @throws ServerArchipelException
	 */
	public ArrayList<InvoiceHeader> getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException {
		// Invoice numbers come from the statement lines; each is loaded as document type 1, and
		// null numbers or invoices that fail to load are skipped. The result is null, not an empty
		// list, when the lines yield no numbers.
		List<Long> result = pdStatementLine.getInvoiceIDsToPrintForStatement(statements, printStatementCutOffDateList);
		ArrayList<InvoiceHeader> invoices = null;
		if (result != null && (!result.isEmpty())) {
			invoices = new ArrayList<InvoiceHeader>();
			Iterator<Long> it = result.iterator();
			Long l;
			while (it.hasNext()) {
				l = it.next();
				if (l != null) {
					long invNr = l.longValue();
					InvoiceHeader h = null;
					try {
						h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr, 1);
					} catch (Exception ex) {
						// invoices that cannot be loaded are skipped
						h = null;
					}
					if (h != null) {
						invoices.add(h);
					}
				}
			}
		}
		return invoices;
	}

	/**
	 * reloads the soilheader and its lines, quantities are added together,
	 * also the soilheader's systemuser and timestamp are updated, allowing a
	 * new validation of this bill
	 * 
	 * @param soilHeader
	 *            the SoilHeader to reload
	 * @param countMode
	 *            an integer indicating which type of soilcounting is used
	 * @throws ServerArchipelException
	 *             if anything goes wrong during the loading process
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode) throws ServerArchipelException {
		// Merges without forcing the database keypad counts used for bag tags.
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	/**
	 * reloads the soilheader and its lines, quantities are added together,
	 * also the soilheader's systemuser and timestamp are updated, allowing a
	 * new validation of this bill
	 * 
	 * @param soilHeader
	 *            the SoilHeader to reload
	 * @param countMode
	 *            an integer indicating which type of soilcounting is used
	 * @param forBagTags
	 *            true if the soilheader belongs to a bagtag, then the counted
	 *            quantity of a soil count line is reloaded even if it was not
	 *            changed
	 * @throws ServerArchipelException
	 *             if anything goes wrong during the loading process
	 * @throws NullPointerException
	 *             if soilheader is null
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException {
		// A fresh header of the same kind is loaded from the database; anything other than a
		// SoilCount is handled as a SoilTicket.
		SoilHeader newSoilHeader = null;
		if (soilHeader instanceof SoilCount) {
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount) newSoilHeader);
		} else {
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket) newSoilHeader);
		}

		// Lines are reloaded and merged only when the caller's header has lines; the merge writes
		// into the caller's lines, not into the fresh ones.
		if (soilHeader.getAllSoilLines() != null && !soilHeader.getAllSoilLines().isEmpty()) {
			if (newSoilHeader instanceof SoilCount) {
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			} else {
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		// The caller's header takes the database timestamp and user; storeOrReloadSoilCountQty and
		// processCompleteSoilCountBagTag store the header again right after this reload.
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}

	/**
	 * reloads the quantities from newSoilLines in oldSoilLines, changes that
	 * were made to oldSoilLines after newSoilLines were loaded are respected,
	 * the changed quantities are added to the new quantities for each soil
	 * line; matched lines are removed from newSoilLines
	 * 
	 * @param newSoilLines
	 *            the new collection of SoilLines
	 * @param oldSoilLines
	 *            the old collection of SoilLines
	 * @param newSoilHeader
	 *            the SoilHeader that contains the soilLines (newSoilLines)
	 * @param countMode
	 *            1 to overwrite the counted quantities of a soil count
	 *            completely, otherwise the changes are added
	 * @param forBagTags
	 *            true if the soilheader belongs to a bagtag, then the counted
	 *            quantity of a soil count line is reloaded even if it was not
	 *            changed
	 * @throws NullPointerException
	 *             if the old lines are null
	 */
	public static void reloadSoilLines(List newSoilLines, List oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags) {
		// Nothing is merged when the database returned no lines.
		if (newSoilLines != null && !newSoilLines.isEmpty()) {
			// -999 marks an unknown quantity and counts as 0 when quantities are added.
			final int ABUSED_UNKNOWN = -999;
			final int COUNTED_UNKNOWN = -999;
			SoilLine scl = null;
			SoilLine newScl = null;
			Iterator<SoilLine> it = oldSoilLines.iterator();
			while (it.hasNext()) {
				scl = it.next();
				// ignore lines that have not been changed
				if (scl.getDbFlag() == 'U') {
					boolean found = false;
					Iterator<SoilLine> it2 = newSoilLines.iterator();
					// Lines are matched by ID, and each matched database line is removed, so it
					// cannot match twice and the list ends up holding only unmatched lines.
					while (it2.hasNext() && !found) {
						newScl = it2.next();
						found = (newScl.getID() == scl.getID());
						if (found)
							it2.remove();
					}
					// line has found its equal
					if (found) {
						// The merged line takes the database user and timestamp for the next
						// store.
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());

						if (newSoilHeader instanceof SoilCount) {
							// Count mode 1 replaces the abused and keypad counts with the database
							// values.
							if (countMode == 1) {
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							} else {
								// tally the changed quantities to the changed
								// quantities that were originally loaded
								if ((scl.getAbused() != ABUSED_UNKNOWN) && (scl.getAbused() != 0)) {
									// Otherwise the abused count is the database count plus the
									// local abused change, when that change is known and non-zero.
									scl.setCountAbused((newScl.getCountAbused() != ABUSED_UNKNOWN ? newScl.getCountAbused() : 0) + (scl.getAbused() != ABUSED_UNKNOWN ? scl.getAbused() : 0));
								}
								if ((scl.getCounted() != COUNTED_UNKNOWN) && (scl.getCounted() != 0)) {
									// Example: a database keypad count of 12 from another user and
									// a local counted change of 3 give 15; an unknown -999 on
									// either side counts as 0.
									scl.setCountKeyPad((newScl.getCountKeyPad() != COUNTED_UNKNOWN ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != COUNTED_UNKNOWN ? scl.getCounted() : 0));
								} else {
									// For bag tags the database keypad count is taken even when
									// the user changed nothing.
									if (forBagTags) {
										scl.setCountKeyPad(newScl.getCountKeyPad());
									}
								}
								// Light frame and converted counts are not added up; the database
								// value wins when they differ.
								if (scl.getCountLightFrame() != newScl.getCountLightFrame()) {
									scl.setCountLightFrame(newScl.getCountLightFrame());
								}
								if (scl.getCountConverted() != newScl.getCountConverted()) {
									scl.setCountConverted(newScl.getCountConverted());
								}
								// Heavy soil and clean return add the local change to the database
								// count when the change is non-zero.
								if (scl.getHeavySoil() != 0) {
									scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());
								}
								if (scl.getCleanReturn() != 0) {
									scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
								}
							}
						} // soilcount
						else {
							// Soil tickets: changed abused and keypad quantities are added to the
							// database counts and unchanged ones take the database value; light
							// frame and converted follow the database.
							if ((scl.getAbused() != ABUSED_UNKNOWN) && (scl.getAbused() != 0)) {
								scl.setCountAbused((newScl.getCountAbused() != ABUSED_UNKNOWN ? newScl.getCountAbused() : 0) + (scl.getAbused() != ABUSED_UNKNOWN ? scl.getAbused() : 0));
							} else {
								scl.setCountAbused(newScl.getCountAbused());
							}
							if ((scl.getCounted() != COUNTED_UNKNOWN) && (scl.getCounted() != 0)) {
								scl.setCountKeyPad((newScl.getCountKeyPad() != COUNTED_UNKNOWN ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != COUNTED_UNKNOWN ? scl.getCounted() : 0));
							} else {
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if (scl.getCountLightFrame() != newScl.getCountLightFrame()) {
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if (scl.getCountConverted() != newScl.getCountConverted()) {
								scl.setCountConverted(newScl.getCountConverted());
							}
						} // soilticket
					} // found
				} // dbflag U
			}// old soil lines

		}
	}

	
	
	// .............................................................Billing processing................................................
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException {		
		// Completes a soil count: stores the counted quantities, retrying after a concurrent
		// change, runs the settlement and soil count processing, and with batch jobs records the
		// department in the session's current batch job with a planned delivery date. A
		// ServerArchipelException goes to the handler.
		Date today = new Date(System.currentTimeMillis());
		try {

			int countMode = 0;

			// COUNTMODE is read only for client calls; other callers use mode 0, which stores and
			// retries instead of only reloading.
			if (fromClient) {				
				countMode = systemSettingsAndModulesMgr.getIntSettingValue("COUNTMODE");
			}
			// Without the INTERNALCALC module the whole count is stored in one go.
			if (!hasInternalCalcModule()) {
				storeOrReloadSoilCountQty(countMode, soilCount);
			}
			else {
				// Get all the soilcountlines.
				List allLines = soilCount.getAllSoilLines();
				// With INTERNALCALC the lines may belong to several soil counts. Consecutive lines
				// with the same soil count ID form one group, backed by a freshly loaded
				// SoilCount, and the previous group is stored when the ID changes. Lines must
				// arrive ordered by soil count ID, or one soil count is split into several groups.
				if (allLines!=null && !allLines.isEmpty()) {
					SoilCountLine sclTemp;
					long soilCountID = -1;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j = 0; j < allLines.size(); j++) {
						sclTemp = (SoilCountLine) allLines.get(j);
						if (sclTemp.getSoilCount().getID() != soilCountID) {
							// If not yet instantiated the soilcount, then instantiate one, re-set the ID to the normal one (store it) 
							// and continue with collecting the soillines.
							soilCountID = sclTemp.getSoilCount().getID();
							// Store the previous one.
							if (soilCountTemp!=null) {
								storeOrReloadSoilCountQty(countMode, soilCountTemp);
							}
							// Get the new SoilCount (the one defined by the temporary structure).
							soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
							

							pdSoilCount.loadInfo(soilCountTemp);

							// Reset the soil lines.
							soilLinesTemp = new ArrayList();
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						}
						else {
							// Else add it to the (already) temporary soilcount structure.
							soilLinesTemp.add(sclTemp);
						}
					}

					// The last group is stored here without the retry on RecordChangedException,
					// or reloaded in count mode 1; soilCountTemp is set because the list has at
					// least one line.
					if (countMode!=1) {
						pdSoilCount.store(soilCountTemp); // Store is done when the count is completely done.
					}
					else {
						reloadSoilQuantities(soilCountTemp, countMode);
					}

				}

			}
			// Process the shifting through the stops and the settlement itself.
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = 
				Main.getBean(SettlementAndSoilCountProcessing.class);
			// The settlement step returns a date used below as the planned delivery date of new
			// batch job content; the batch job flag passed on is true only for client calls.
			Date date = settlementAndSoilCountProcessing.processCompleteSoilCount(
					soilCount, (useBatchJob && fromClient), cleanroomBatchID, customerContainer, false,ABSDateUtils.fromLongToDate(sterilizationDate));

			boolean useWsp = systemSettingsAndModulesMgr.hasModule(ABSModules.WSP);

			// With the WSP module, a free batch job of the plant department without a workstation
			// (-1) is taken first; only when none exists and the session has none either is one
			// for this workstation searched. A session still without a batch job raises an error,
			// and a job without a workstation gets the session's one.
			if (useBatchJob && useWsp) {
				// First get the first batchjob from this plantdepartment without workstation
				BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(),-1);
				if (bj!=null) {
					getSession().setCurrentBatchJob(bj);
				}
				if (bj == null && getSession().getCurrentBatchJob() == null) {
					//same as original search but including workstation
					bj = pdBatchJob.getFirstFreeBatchJob(getSession()
							.getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
					getSession().setCurrentBatchJob(bj);
				}
				if (getSession().getCurrentBatchJob() == null) {
					throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
				}	
				else if (getSession().getCurrentBatchJob().getWorkstation() == null) {
					getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
					pdBatchJob.store(getSession().getCurrentBatchJob());
				}
			}		
			if (useBatchJob && getSession().getCurrentBatchJob() != null) {
				// CreateBatchJobContent
				pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
				// Status 3 is a closed batch job: nothing is added and a note is logged.
				if (getSession().getCurrentBatchJob().getStatus() != 3) {
					long id=0;
					try {
						// The department's existing content in this job is looked up; a failed
						// lookup is logged and leaves id 0, so new content is created.
						id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", getSession().getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID",soilCount.getDistributionPoint().getDepartment().getID());
					} catch (Exception e){
						ExceptionHandlerServer.handleWithLogOnly(e,"Error");
					}		
					BatchJobContent bjc = new BatchJobContent(id);
					// Existing content is only marked bulk.
					if (id > 0)	{
						pdBatchJobContent.load(bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(bjc);
					}
					else {
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);
						
						// For client calls a returned date of today or earlier is dropped, and the
						// next delivery date with a route stop from tomorrow on is used instead; a
						// null date from the settlement leads there too.
						if (date!=null && fromClient) {
							if (ABSDateUtils.compareSQLDates(date,today)<=0) {
								date=null;
							}
						}
						
                        bjc.setPlannedDeliveryDate((date!=null? date : contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(today,1), 
                                        soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID())));
						// New content starts with status 1.
						bjc.setStatus(1);
						pdBatchJobContent.create(bjc);
					}
				}
				else {
					ExceptionHandlerServer.addToLog("current batch job " +
							getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ");
				}
			}
		}
		catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Count mode 1 only reloads the quantities from the database and does not store. Other modes
	 * store; when another user changed the rows in between, RecordChangedException leads to
	 * merging their counts into ours and storing once more.
	 */
	private void storeOrReloadSoilCountQty(int countMode, SoilCount soilCountTemp) throws ServerArchipelException {
		if (countMode!=1) {
			try {
				pdSoilCount.store(soilCountTemp);
			}
			catch (RecordChangedException rce) {
				// If one of the rows was modified, we have a problem.
				// Get the other users counted quantity, and update our count with it.
				// Then regenerate the counted quantity again (so calculate).
				reloadSoilQuantities(soilCountTemp, countMode);

				pdSoilCount.store(soilCountTemp);
			}
		}
		else {
			reloadSoilQuantities(soilCountTemp, countMode);
		}
	}
	
	
	
	
	/**
	 * Bag tag completion: stores the count with the same retry, taking keypad counts from the
	 * database, marks the bag tag sorted, processes its stop scan, sets the soil count status of
	 * its route control to 2, and runs the bag tag settlement. Every exception is handed to the
	 * handler here.
	 */
	public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		try{				 			
			try {
				pdSoilCount.store(soilCount);
			}
			catch (RecordChangedException rce) {
				// If one of the rows was modified, we have a problem.
				// Get the other users counted quantity, and update our count with it.
				// Then regenerate the counted quantity again (so calculate).
				reloadSoilQuantities(soilCount, 0,true);

				pdSoilCount.store(soilCount);
			}
			pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());	
			pdStop.processScanBagTag(soilCount.getBagTag().getID());
			RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
			if(rc != null) { //found RC
				pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(),Integer.valueOf(2));	
			}
			boolean recordOnSiteInventory = false;
			try {	
				// RECORDONSITEINVENTORY is false when the setting cannot be read.
				recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}

			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = 
				Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.processCompleteSoilHeaderBagTag(soilCount, recordOnSiteInventory,customerID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * INTERNALCALC is checked per plant; the plant code is fetched by business unit ID when the
	 * session's plant object has no code loaded. Any failure goes to the handler and the answer is
	 * false.
	 */
	public boolean hasInternalCalcModule() throws ServerArchipelException{
		boolean hasInternalCalcModule = false;
		try {
			String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			if (plantCode == null){				
				plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			}
			hasInternalCalcModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);						
		}
		catch (Exception e) {
			hasInternalCalcModule = false;
			ExceptionHandlerServer.handle(e);
		}
		return hasInternalCalcModule;
	}	

	/**
	 * Action types 1, 2 and 3 choose which additional info is cleaned first (cleanAdditionalInfo,
	 * the final variant with restore, or the old final variant); any other value removes the
	 * invoice without cleaning.
	 */
	public void deleteOneInvoice(int actionType,long invoiceID, boolean restore) throws ServerArchipelException{
		//removes the additional info related to this invoice, then the invoice itself
		switch(actionType){
		case 1: 
			pdInvoiceHeader.cleanAdditionalInfo(invoiceID);
			break;
		case 2: 
			pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
			break;
		case 3: 
			pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
			break;
		default: break;		
		}
		pdInvoiceHeader.remove(invoiceID);		
	}						
	
	/**
	 * Cancels a stop. A stop with status 0 or 4 gets status 1, and its straight even returns,
	 * packing notes, delivery scans, client delivery notes, unique items and work orders are
	 * updated for the cancellation. Any other stop is handled as moved in: its move-out stop is
	 * either freed (reactivateStop false) or restored with all records moved back (reactivateStop
	 * true), and the moved-in stop is deleted. Last, bag tags planned on the stop move to the
	 * customer's next available stop.
	 */
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException{
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(stop);
        // Settings read once: DELIVERYDETERMINATION 1 turns on unique-item route updates, and
        // client delivery notes change only when PWBBASIS and PWBSCANBYROUTE are both on.
        int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");

		if(stop.getStatus() == 0 || stop.getStatus() == 4){
			stop.setStatus(1);
			pdStop.store(stop);
			pdStraightEvenReturn.updateRecordsForCancelStop(stopID);	
			pdPackingNote.updatePackingNotesForCancelStop(stopID);		
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
			if (hasPWBBasis && ssPWBScanByRoute)
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
			if(sysSettingDeliveryDateDetermination == 1)
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null, false);
			pdWorkOrder.updateWorkOrdersForCancelStop(stopID);			
			// Packing status is set to 0 in memory and then recalculated for the route control.
			stop.getRouteControl().setPackingstatus(0);
			pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
		}
		else{
			stop.setMoveOutStop(pdStop.getMoveOutStop(stopID)); //get original route 
			Stop originalStop = stop.getMoveOutStop();
			// Without a move-out stop nothing is changed in this branch; only the bag tag step
			// below runs.
			if(originalStop != null){
				// Cancel the move: the original stop loses its move-to link and gets status 1,
				// records of the moved stop are cancelled as for an ordinary cancel, and the moved
				// stop is removed.
				if(!reactivateStop){//means cancel reference for original stop							
					originalStop.setMoveToStop(null);
					originalStop.setStatus(1);
					pdStop.store(originalStop);																	
					pdStraightEvenReturn.updateRecordsForCancelStop(stopID);	
					pdPackingNote.updatePackingNotesForCancelStop(stopID);
					pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
					if (hasPWBBasis && ssPWBScanByRoute)
						pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);		
					if(sysSettingDeliveryDateDetermination == 1)
						pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null, false);	
			        pdWorkOrder.updateWorkOrdersForCancelStop(stopID);
					pdStop.remove(stopID);
				}
				else{
					// Reactivate: when the original was itself moved out to another stop it goes
					// back to status 3 with that link, otherwise to 0.
					Stop movedOutOriginal = pdStop.getMoveOutStop(originalStop.getID());
					if (movedOutOriginal!=null) { // If already moved then reflect the stop's status to status moved. Also store a reference
												 // to the moved out stop.
						originalStop.setStatus(3);
						originalStop.setMoveOutStop(movedOutOriginal);
					}
					else {
						originalStop.setStatus(0);//restore status

					}
					originalStop.setMoveToStop(null);
					pdStop.store(originalStop);																			
                    // The original's route control is reloaded because its driving date, route and
                    // ID feed the moves below.
                    pdRouteControl.loadInfo(originalStop.getRouteControl());
					pdStraightEvenReturn.updateRecordsForMoveStop(stopID, originalStop.getID());
					pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, originalStop.getRouteControl().getID());
					Date destDate = originalStop.getRouteControl().getDrivingDate();
					// Delivery history moves to the original's driving date and returns the
					// packing notes it changed; their unique items move too when
					// DELIVERYDETERMINATION is 1.
					ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(stop.getID(), destDate); //CANCELLED STOP
										
		            if(sysSettingDeliveryDateDetermination == 1) {
		                long originalStopRouteId = originalStop.getRouteControl().getRoute().getID();
		                long originalStopId = originalStop.getID();		                
						pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, true, originalStopRouteId, originalStopId, destDate, true);
						pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, -1, originalStopRouteId, originalStopId, destDate);
						
						//update unscanned packingnotes of Client Delivery Notes
	                    if(packingNotesUpdated != null) {
	                        for(Long pnId : packingNotesUpdated) {
	                            pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, pnId, originalStopRouteId, originalStopId, destDate);                         
	                        }
	                    }						
		            }	                

					pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stopID, originalStop.getRouteControl().getDrivingDate());
					pdPackingNote.updatePackingNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());
                    if (hasPWBBasis && ssPWBScanByRoute)
                        pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());
                    // With the WASHROOM module, work orders and packing notes are moved between
                    // the two trucks' stockroom locations through BackOrderProcessing: work orders
                    // with the origin returned by the update, packing notes with origin 90.
                    // Without it the work orders are moved straight to the original stop.
                    boolean hasWashRoom = systemSettingsAndModulesMgr.hasModule(ABSModules.WASHROOM);
					if(hasWashRoom){
						pdRouteControl.loadDetails(originalStop.getRouteControl());
						pdRouteControl.load(stop.getRouteControl());
						ArrayList<?> pnIDs = pdPackingNote.getPackingNotesToMove(originalStop.getID());
						ArrayList<?> woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(stop.getRouteControl().getID(), stop.getID(), originalStop.getRouteControl(), originalStop.getID());
						pdTruck.loadInfo(stop.getRouteControl().getTruck());
						pdTruck.loadInfo(originalStop.getRouteControl().getTruck());
						if((!woIDs.isEmpty() || !pnIDs.isEmpty())){					
							Iterator<?> itWo = woIDs.iterator();					
							while(itWo.hasNext()){
								ArrayList<?> woData = (ArrayList<?>)itWo.next();
								long woID = (Long)woData.get(0);
								int origin = (Integer)woData.get(1);
								Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(
										woID, 
										origin, 
										stop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										false,
										originalStop.getRouteControl().getDrivingDate());
							}
							Iterator<?> itPn = pnIDs.iterator();					
							while(itPn.hasNext()){
								long woID = (Long)itPn.next();					
								Main.getBean(BackOrderProcessing.class).processWorkOrderToMove(
										woID, 
										90, 
										stop.getRouteControl().getTruck().getStockRoomLocation().getID(), 
										originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),  
										true,
										originalStop.getRouteControl().getDrivingDate());
							}
						}
					}
					else
					    pdWorkOrder.updateWorkOrdersForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteStop()==null?-1:originalStop.getRouteStop().getID());
					//load route control (to refresh drivingdate)
					Object drivingDateObject = pdRouteControl.selectOneColumnGeneric("select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID());
					// The query result may be a Timestamp or a Date; both become a SQL date.
					stop.getRouteControl().setDrivingDate((drivingDateObject instanceof Timestamp) ? ABSDateUtils.fromTimestampToDate((Timestamp)drivingDateObject): (Date)drivingDateObject);
					// Unprocessed delivery variations are moved only when the two driving dates
					// differ.
					if(ABSDateUtils.compareSQLDates(originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) != 0)					
						pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(),originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());
					//update packing status for both routecontrols
		            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalStop.getRouteControl(), true);					
					pdStop.remove(stopID);												
				}
				// In both branches the moved stop's route control gets packing status 0 and is
				// recalculated from scratch.
				stop.getRouteControl().setPackingstatus(0); //set field
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false); //recalculate from scratch
			}
				
		}
        //clear bag tag information.        
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)){
            // Bag tags planned on this stop get the customer's next available stop on the driving
            // date for their delivery point; an ID of 0 means none was found, and route, stop and
            // planned date are cleared.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("STOP",
                        1, stop.getID(), 9);                                   
            ArrayList bagTags = pdBagTag.getCollection(sc);
            Iterator it = bagTags.iterator();
            while(it.hasNext()){
                BagTag bt = (BagTag) it.next();
                //find another stop for this dp
                pdDistributionPoint.loadRelatedInfo(bt.getDistributionPoint());
                pdRouteControl.loadInfo(stop.getRouteControl());
                Stop nextStop = pdStop.getNextAvailableStopForCustomerForDate(stop.getCustomer().getID(), stop.getRouteControl().getDrivingDate(),  bt.getDistributionPoint().getDeliveryPoint().getID());               
                if(nextStop.getID() == 0){    //not found  
                    bt.setRoute(null);
                    bt.setStop(null);
                    bt.setPlannedDeliveryDate(null);
                    pdBagTag.store(bt);
                }
                else{                            
                    bt.setRoute(nextStop.getRouteControl().getRoute());
                    bt.setStop(nextStop);
                    bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
                    pdBagTag.store(bt);
                }                
            }
        }
	}		

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException{	
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}		
	
	/**
	 * The BNL company uses a language-aware appendix check; every other company uses the plain
	 * one.
	 */
	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException{
		boolean ret = false;		
		String companyShortName = databaseSettingsCache.getCompanyShortName();				
		if(CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName))			
			ret = pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		else
			ret = pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);	
		
		return ret;		
	}
	
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException{
	    return pdARTransaction.getLastCollectedARTransaction(customerID,isWMU);	    		
	}	


    public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
        return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
    }

    /**
     * Creates a contact record for a soil count or inscan remark. usedInDifferentForms 0 means obj
     * is a DistributionPoint and both customer and department are linked; 1 means obj is a
     * Customer and only the customer is linked; any other value links neither and leaves the
     * location lines out of the notes. Notes are written in the plant language.
     */
    public Contact createContactForSoilCount(PersistentObject obj, java.sql.Date date, String productCode, String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms)
            throws ServerArchipelException {
        BusinessUnit bu = getSession().getCurrentBusinessUnit();

        Contact call = new Contact();

        // Call numbers come from a database sequence per business unit code.
        long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
        call.setCallNumber(callNumber);

        if (usedInDifferentForms == 0) { // In soilcount
            DistributionPoint dip = (DistributionPoint) obj;
            call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
            call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
        } else if (usedInDifferentForms == 1) { // fromInscan
            Customer customer = (Customer) obj;
            call.setCustomerLink(new CustomerLink(customer.getID()));
            call.setDepartmentLink(null);
        }

        call.setBusinessUnit(bu);
        call.setContactCategory(bu.getContactCategory());
        call.setCreatedByUser(getSession().getSysUserProfile());
        call.setFollowUpByUser(bu.getFollowUpUser());

        call.setNewDate(new Timestamp(System.currentTimeMillis()));
        // Follow-up, in-progress and close dates start at the maximum timestamp; status and
        // priority start at 2.
        call.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
        call.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
        call.setCloseDate(ABSDateUtils.getABSMaxTimestamp());

        call.setStatus(2);
        call.setContactPersonName(null);
        call.setContactPerson(null);
        call.setFollowUpByUserName(null);

        call.setCreatedByUserName(getSession().getSysUserProfile().getName());

        call.setFollowUpNotes(null);
        call.setAttachment(null);
        call.setShowOnRouteAssistant(false);
        call.setInProgressByUser(null);
        call.setClosedByUser(null);
        call.setPriority(2);

        pdPlant.loadInfo(bu.getPlant());
        pdLanguage.loadInfo(bu.getPlant().getLanguage());

        // The plant language code is split by position: characters 0 to 1 give the language and 3
        // to 4 the country, so en_US gives en and US. A code shorter than five characters makes
        // substring throw.
        String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
        String country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();

        ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));

        // Dates in the notes are written as day-month-year with dashes.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
        if (usedInDifferentForms == 0) { // In soilcount
            DistributionPoint dip = (DistributionPoint) obj;
            notes = notes + myResources.getString("contactNotesCustomer") + " " + dip.getDepartment().getCustomer().getNumber() + "\n"
                    + myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n"
                    + myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber() + "\n";
        } else if (usedInDifferentForms == 1) { // fromInscan
            Customer customer = (Customer) obj;
            notes = notes + myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
        }

        notes = notes + myResources.getString("contactNotesProduct") + " " + productCode + "\n"
                + myResources.getString("contactNotesSize") + " " + sizeCode + "\n"
                + myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";
        // A quantity of -999 is left out of the notes.
        if (usedInDifferentForms == 0) { // In soilcount
            notes =
                    notes + ((quantity == -999) ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n")
                            + myResources.getString("contactNotesMessageForSoilCount");
        } else if (usedInDifferentForms == 1) { // fromInscan
            notes = notes + myResources.getString("contactNotesMessageForInscan");
        }

        call.setContactNotes(notes);
        call.setID(pdContact.create(call));

        return call;
    }

    public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return pdBankInstitution.getCollectionForCombo(sc);
    }

    /**
     * Null when the due date cannot be read; the error goes to the handler.
     */
    public java.sql.Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        java.sql.Date dueDate = null;
        try {
            dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
        } catch (ServerArchipelException e) {
            dueDate = null;
            ExceptionHandlerServer.handle(e);
        }
        return dueDate;
    }

    // Calculates current, 30,60 , 90 + 120 days amounts
    public ArrayList getFinancialAmounts(long debtorID) throws ServerArchipelException {
        // Wraps the debtor ID in a customer with its billing info; a missing billing record leaves
        // the info null, and the overload then filters by customer instead of debtor.
        Customer cust = new Customer(debtorID);
        CustomerBillingInfo cbi = null;
        try {
            cbi = new CustomerBillingInfo();
            cbi.setID(debtorID);
            pdCustomerBillingInfo.loadInfo(cbi, false);
        } catch (NoDataFoundException e) {
            cbi = null;
        }
        cust.setCustomerBillingInfo(cbi);

        return getFinancialAmounts(cust);
    }

    /**
     * Returns four amounts for the customer's open transactions that are not consolidation
     * children: current, 30, 60, and 90 plus 120 together. Customers whose billing info has a
     * pay-by type other than 0 are matched as debtor or pay-by customer instead of as customer,
     * and a null customer queries ID -1. Any exception is only logged, and the list then comes
     * back empty.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getFinancialAmounts(Customer cust) {
        java.util.ArrayList arr = new java.util.ArrayList(4);
        ARAgingControlDTO arAgingControlDTO = null;

        java.util.ArrayList data = new java.util.ArrayList();
        try {
            SelectionCriteria sc = new SelectionCriteria();

            sc.addCondition("open", 1, "null", 9);
            sc.addCondition("not_child_consolid", 1, "null", 9);

            long customerId = (cust == null) ? -1 : cust.getID();
            CustomerBillingInfo cbi = (cust == null) ? null : cust.getCustomerBillingInfo();
            if (cbi != null && cbi.getPayByCustomerType() != 0) {
                sc.addCondition("debtorOrPayByCust", 1, customerId, 9);
            } else {
                sc.addCondition("customer", 1, customerId, 9);
            }

            Date refferenceDate = null;

            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            data = getARTransForAragingControl(sc);
            if (data == null || data.isEmpty()) {
                arAgingControlDTO = new ARAgingControlDTO();
            } else {
                // Ages against the current date with lowerDateOnly off.
                arAgingControlDTO = populateAgeAmounts(data, refferenceDate, false);
            }

            arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
            arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
            arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
            arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
            data = null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
            data = null;
        } finally {
            data = null;
        }
        return arr;
    }

    /**
     * Completes the size breakdown of a soil count: lines of size-breakdown products are split
     * off, every size of the product's size ratio without a line gets one, lines without a size
     * are dropped, the size ratio is applied, and every line marked 'I' is inserted. Exceptions go
     * to the handler and are not rethrown here.
     */
    public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {
        try {
            // Sorting by product and finishing method keeps each group together for the pass
            // below.
            Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

            List allSoilCountLines = soilCount.getAllSoilLines();

            ArrayList allLinesSizeBreakDown = new ArrayList();

            for (Iterator itLines = allSoilCountLines.iterator(); itLines.hasNext();) {
                SoilCountLine scl = (SoilCountLine) itLines.next();
                // Size-breakdown lines are taken out of the soil count's own list, which
                // afterwards holds only the other lines.
                if (scl.getProduct().isSizeBreakDown()) {
                    allLinesSizeBreakDown.add(scl);
                    itLines.remove();
                }
            }
            if (!allLinesSizeBreakDown.isEmpty()) {
                ArrayList newLines = new ArrayList();

                Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
                Iterator itSize, itLinesSZ1;
                long productID, fmID;
                productID = -1;
                fmID = -1;
                while (itLinesSZ.hasNext()) {
                    SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
                    // The first line of each product and finishing method group triggers the size
                    // check; the group's later lines are passed over.
                    if ((productID != scl.getProduct().getID()) || (fmID != scl.getFinishingMethod().getID())) {
                        productID = scl.getProduct().getID();
                        fmID = scl.getFinishingMethod().getID();

                        // Sizes defined for the product in the size ratio for this soil count.
                        ArrayList allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());

                        itSize = allSizes.iterator();
                        while (itSize.hasNext()) {
                            ProductSize ps = (ProductSize) itSize.next();

                            itLinesSZ1 = allLinesSizeBreakDown.iterator();
                            boolean sizeFound = false;
                            SoilCountLine lineSize;
                            while (itLinesSZ1.hasNext() && !sizeFound) {
                                lineSize = (SoilCountLine) itLinesSZ1.next();
                                if (lineSize.getProduct().getID() == scl.getProduct().getID() && lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()) {
                                    if (lineSize.getSizeDefinition() != null && ps.getID() == lineSize.getSizeDefinition().getID()) {
                                        sizeFound = true;
                                        break;
                                    }
                                }
                            }
                            // Each size without a line in the group gets a copy of the group's
                            // first line with that size, flagged 'I' with ID -1 and delayed even
                            // exchange -1, so the insert loop below fills in the value.
                            if (!sizeFound) {
                                SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
                                scl.setCountKeyPad(0);
                                scl.setProcessedSoilCount(0);
                                scl.setCountCleanReturn(0);
                                scl.setCleanReturn(0);
                                scl.setProcessedCleanReturn(0);
                                scl.setCountHeavySoil(0);
                                scl.setCountHeavySoil(0);
                                scl.setProcessedHeavySoil(0);
                                newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
                                newLine.getSizeDefinition().setCode(ps.getCode());
                                newLine.setDelayedEvenExchange(-1);
                                newLine.setDbFlag('I');
                                newLine.setID(-1);
                                newLines.add(newLine);
                            }
                        }
                        // a line without a size is dropped; the generated size lines take its place
                        if (scl.getSizeDefinition() == null) {
                            itLinesSZ.remove();
                        }
                    }
                }
                // New lines are merged and sorted, set on the soil count and passed through the
                // size ratio, which may return another SoilCount object; the non-breakdown lines
                // are appended at the end.
                allLinesSizeBreakDown.addAll(newLines);
                Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());
                soilCount.setAllSoilLines(allLinesSizeBreakDown);
                if (!allLinesSizeBreakDown.isEmpty()) {
                    soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
                }
                soilCount.getAllSoilLines().addAll(allSoilCountLines);
            }

            for (Iterator it = soilCount.getAllSoilLines().iterator(); it.hasNext();) {
                SoilCountLine scl = (SoilCountLine) it.next();
                // Only new lines are inserted. A delayed even exchange of -1 is taken from the
                // product list entry, and -1 there becomes 0. When create fails, the existing row
                // is found by its unique key and updated instead. Inserted lines get flag 'X'.
                if (scl.getDbFlag() == 'I') {
                    if (scl.getDelayedEvenExchange() == -1) {
                        int delayedEvenExchange =
                                pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod()
                                        .getID(), false);
                        scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
                    }
                    try {
                        scl.setID(pdSoilCountLine.create(scl));
                    } catch (Exception e) {
                        long id = pdSoilCountLine.getUnique(scl);
                        scl.setID(id);
                        pdSoilCountLine.store(scl);
                    }
                    scl.setDbFlag('X');
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    /**
     * Orders soil count lines by product code, then finishing method code. Within that, a line
     * with a real counted quantity comes first, then keypad, heavy soil and clean return counts,
     * each treating 0 and -999 as no quantity; lines with none of these are ordered by size code.
     */
    private static class MySoilCountLinesComparator implements Comparator<SoilCountLine> {
        @Override
        public int compare(SoilCountLine o1, SoilCountLine o2) {
            Product prod1 = o1.getProduct();
            Product prod2 = o2.getProduct();
            int val;
            val = prod1.getCode().compareTo(prod2.getCode());
            if (val != 0) {
                return val;
            }
            FinishingMethod fm1 = o1.getFinishingMethod();
            FinishingMethod fm2 = o2.getFinishingMethod();

            val = fm1.getCode().compareTo(fm2.getCode());
            if (val != 0) {
                return val;
            }

            // order counted, keypad, heavysoil, clean return
            int qty1 = o1.getCounted();
            int qty2 = o2.getCounted();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }

            qty1 = o1.getCountKeyPad();
            qty2 = o2.getCountKeyPad();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }
            qty1 = o1.getCountHeavySoil();
            qty2 = o2.getCountHeavySoil();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }
            qty1 = o1.getCountCleanReturn();
            qty2 = o2.getCountCleanReturn();
            if ((qty1 != 0) && (qty1 != -999)) {
                return -1;
            }
            if ((qty2 != 0) && (qty2 != -999)) {
                return 1;
            }

            // sizes ordered alphabetically
            SizeDefinition sz1 = o1.getSizeDefinition();
            SizeDefinition sz2 = o2.getSizeDefinition();

            return sz1.getCode().compareTo(sz2.getCode());
        }
}

    /**
     * Builds a mail sender from plant-level settings. SMTPSERVERNAME, MAILUSERNAME and
     * MAILUSERPASSWORD must be set and MAILPORT must be non-zero, otherwise an Exception is thrown
     * with a localised message naming the setting and plant; EMAILVIASECURESMTPS turns on
     * STARTTLS.
     */
    public MailSender getMailSender(long plantID) throws Exception {
        Plant plant = new Plant(plantID);
        pdPlant.load(plant);

        MailSender mailSender = new MailSender();
        String smtpServerName = null;
        int mailPort = 0;
        String mailUserName = null;
        String mailUserPass = null;
        boolean emailViaSecureSMTPs = false;

        ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
        String msg = bundle.getString("System_Setting") + " SMTPSERVERNAME " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
        if (smtpServerName == null) {
            throw new Exception(msg);
        }
        msg = bundle.getString("System_Setting") + " MAILUSERNAME " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null) {
            throw new Exception(msg);
        }

        msg = bundle.getString("System_Setting") + " MAILUSERPASSWORD " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null) {
            throw new Exception(msg);
        }

        msg = bundle.getString("System_Setting") + " MAILPORT " + bundle.getString("for_plant") + " " + plant.getCode() + " "
                + bundle.getString("not_defined_process");
        mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
        if (mailPort == 0) {
            throw new Exception(msg);
        }

        emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

        return mailSender;
    }

    /**
     * Appendix CSV type picks the export: 30 invoice, 36 client, 37 costs per wearer with
     * WEARERINVOICECATEGORY, 48 wash costs per client with PWBBASIS; any other type, or a missing
     * module, exports nothing.
     */
    public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType) throws ServerArchipelException {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        if (appendixCsvType == 30) {
            exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (appendixCsvType == 36) {
            exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY) && appendixCsvType == 37) {
            exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        } else if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS) && appendixCsvType == 48) {
            exportInvoiceAppendixToCSV.prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
        }
    }

    /**
     * Looks up the credit card transaction ID for the AR transaction with getIDByCode and loads
     * that transaction.
     */
    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
        long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", Long.valueOf(arTransactionID));
        CreditCardTransaction obj = new CreditCardTransaction(id);
        pdCreditCardTransaction.loadInfo(obj);
        return obj;
    }

    
    /**
     * log list of CustomerActivities to LogFile 
     */
    public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv){
        // Writes one line per customer activity that was not invoiced, with customer number and
        // name, activity code and cut-off date, into a scheduled-process log named
        // NotInvoicedCustomerActivities in the INVOICE subfolder of the log folder, or in a
        // relative INVOICE folder when no log folder is set. Errors opening the log only reach the
        // server log.
        long absLogProcessJobID = -1;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
        
        int settingLogDestination = 1;
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0){
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        }else{
            folder = "INVOICE";    
        }
        
        if(settingLogDestination > - 1 && settingLogDestination != 1){
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if(absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
        }  
        
        try{
            ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(java.time.LocalDateTime.now()), absLogProcessJobID, settingLogDestination, folder);

            if(!custActiv.isEmpty()){
              custActiv.forEach((x) -> {
                  String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName() + "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: " +x.getCutOffDate().toString();
                addToLog(proxyPL, logProcessing, msg, 1); 
              });
            }
        }catch(ServerArchipelException e){
            ExceptionHandlerServer.addToLog(e.getMessage());
        }
          
    }
    
	/**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     * @param priority The priority of the message.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority){
       // The message goes to the progress listener when there is one and always to the log file;
       // write errors are only logged.
       try{
            if (proxyPL != null)
                proxyPL.setMessage(message);

            fw.addMessageLine(message, priority, true);
        }catch( ServerArchipelException ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * Updates routeControl data for a given list with invoiceHeaders (transactions) 
     * @param invList a list with invoices
     * @param rc the route control
     * @param checkInvoiceDate true means that we must use the invoice date in order to obtain the stop, false means that we must use the system date 
     * @param assignRoute true: we are on GUI maintain invoices and we assign routes, false, we are on soil data maintain and we add a route
     * @return a info that will be displayed as a message in GUI
     * @throws ServerArchipelException 
     */
    protected ArrayList updateInvoiceHeaderRouteControl(final List invList, final RouteControl rc, final boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException {
        // Assigns the route control and a stop to each invoice and collects per-invoice problems
        // as text. The result always has two elements: the message (null when all went well, an
        // empty string for a null list) and the flag false.
        ArrayList returnInfo = new ArrayList();
        boolean END_PROCESS = false;
        String EMPTY = "";
        if(invList == null){
            returnInfo.add(EMPTY);
            returnInfo.add(END_PROCESS);
            return returnInfo;
        }
        
        //obtain the id only one time
        long statusIdSettled = this.appServerCache.getStatusID("IN", "2", getSession().getLocale());
        
        Iterator it = invList.iterator();
        String errorMsgToShow = null;
        boolean isFirstIH = true;
        
        while(it.hasNext()){
            InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();
            pdInvoiceHeader.load(invoiceHeader);
            // Only the first invoice checks that the route has route controls for special orders
            // on the driving date; if there are none, the error is returned at once and no invoice
            // is updated.
            if (isFirstIH) {
                //Build selection for the route control
                SelectionCriteria sc = new SelectionCriteria();   
                sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
                ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(), rc.getRoute().getID(), assignRoute, (assignRoute && invoiceHeader.getInvoiceType() == 2));
                if(ar == null || ar.isEmpty()){
                    String errorMsg = null;
                    errorMsg = getResourceBundle().getString("msgErrorRoute2");
                    returnInfo.add(errorMsg);
                    returnInfo.add(END_PROCESS);
                    return returnInfo;
                }
                isFirstIH = false;
            }
            
            Stop stop = null;
            long packingNoteID = 0 ;
            boolean isSpecialOrder = false;
            try{
                // An invoice with a packing note of origin 5 counts as a special order when its
                // stop is looked up; a failed lookup means no packing note.
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
                if (packingNoteID != 0)
                    isSpecialOrder = true;
            }catch(Exception e) {}

            // The stop is found for the invoice date when checkInvoiceDate is set, otherwise for
            // the system date.
            if (checkInvoiceDate) {
                stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
            }else{
                stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
            }

            String errorMsg = null;

            // Settled invoices and stops with status 1 or 2 are refused; when both apply, the stop
            // message replaces the settled one. Status 2 is a moved stop, and the message names
            // the route and date it moved to.
            if (invoiceHeader.getStatus().getID() == statusIdSettled) {
                errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " is already settled. " + getResourceBundle().getString("msgBilling10") + ". ";
            }

            if (stop!=null){
                if (stop.getStatus()==1) {
                    errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling10")+". " + getResourceBundle().getString("msgBilling1");
                }else if (stop.getStatus()==2) {
                    errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " +
                          getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " " + getResourceBundle().getString("msgBilling3") + " " + (stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . " +
                          getResourceBundle().getString("msgBilling8");
                }
            }

          // Refused invoices are skipped, and their messages are joined with line breaks.
          if (errorMsg != null) {
            if (errorMsgToShow == null) {
                errorMsgToShow = EMPTY;
            } else {
                errorMsgToShow += "\n";
            }
            errorMsgToShow += errorMsg;
            continue;
          }

          pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
          pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
          
          //check if the invoice mark the end for the soilticket group
          boolean soilTicketCompleted = false;
          // When the route's soil count status is 3, the invoice's unprocessed soil tickets are
          // completed now and a message reports it.
          if (rc != null && rc.getSoilcountstatus() == 3 ) {
              SelectionCriteria sc = new SelectionCriteria();
              sc.addCondition("invoiceNumber", 1, invoiceHeader.getInvoiceNumber(), 9);
              sc.addCondition("processed", 1, "N", 9);
              ArrayList soilTickets = pdSoilTicket.getCollection(sc); 
              if (soilTickets != null && !soilTickets.isEmpty()) {
                  soilTicketCompleted = true;
              }
              SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
              settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc, false);
          }
          
          if (soilTicketCompleted) {
                if (errorMsgToShow == null) {
                    errorMsgToShow = EMPTY;
                } else {
                    errorMsgToShow += "\n";
                }
                errorMsgToShow += getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgIsCompleted");
          }

          try{
                // The special-order packing note follows the invoice to the new stop, with the
                // stop's route control pointed at the chosen route; failures are only logged.
                if(packingNoteID > 0){
                    if (stop != null && stop.getRouteControl() != null)
                        stop.getRouteControl().setRoute(rc.getRoute());
                    pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
                }
          }catch(Exception erse){
                ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
          }

        }
        returnInfo.add(errorMsgToShow);
        returnInfo.add(END_PROCESS);
        return returnInfo;
    }
    
    /**
     * Returns the client invoice headers for the selection, optionally only those with a route control.
     * @throws ServerArchipelException 
     */
    public ArrayList getAllClientInvoiceHeadersByRouteControlNotNull(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException {
                // Delegates to the client invoice header data-access object; the flag decides
                // whether only headers with a route control are returned.
                return pdClientInvoiceHeader.getCollectionByRouteControlNotNull(sc, orderByColumn, filterForRouteControlNotNull);
    }
    
    /**
     * Returns true if the two invoice headers are different split up invoices of the same customer
     * with the same start and end dates, the first one having no parent.
     */
    protected boolean isSplitUpInvoice(InvoiceHeader ih1, InvoiceHeader ih2){
        return (ih1.getID() != ih2.getID() && // not itself
                ih1.getCustomer().getID() == ih2.getCustomer().getID() && // same customer
                ih1.getParentInvoiceHeaderID() <= 0 && // no parent 
                ih1.getSplitUpCode() !=null && !ih1.getSplitUpCode().isEmpty() &&//both split up invoices
                ih2.getSplitUpCode() !=null && !ih2.getSplitUpCode().isEmpty() &&//both split up invoices
                ABSDateUtils.compareSQLDates(ih1.getStartDate(), ih2.getStartDate()) == 0 && // same date
                ABSDateUtils.compareSQLDates(ih1.getEndDate(), ih2.getEndDate()) == 0); // same date
    }
    
    /**
     * Resets the exported flag of the given transactions.
     * With scruples bookkeeping, returns the IDs of parents that already have processed children,
     * plus 0 when selected children remain whose parent is not in the list; otherwise returns null.
     * @param transactions the transactions to reset
     * @throws obvatia.exceptions.ServerArchipelException
     */
    protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
        // A null list gives an empty list, never null.
        ArrayList result = new ArrayList();
        
        if (transactions == null){
            return new ArrayList();
        }
        
        int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");
        // Bookkeeping system 1 works on parent and child AR transactions: a transaction whose
        // parent is itself is a parent.
        if (bookKeepingSystem == 1) {
            // remove the children from the entire list
                // if they have a parent, they will be reset implicitly
                // only need to reset the children if their parent is left out of the list
                
            ArrayList all = new ArrayList();
            ArrayList childs = new ArrayList();
            ArrayList selectedChilds = new ArrayList();
            ArrayList allChilds = new ArrayList();
            
            Iterator it = transactions.iterator();
            while (it.hasNext()) {
                ARTransaction a = (ARTransaction) it.next();
                pdARTransaction.loadInfo(a);
                if (a.getParentARTransaction() != null) {
                    // Parents with no children returned for level 0 are reset together with all
                    // their children (level -1); parents that do have such children are reported
                    // in the result, and only their children are recorded.
                    if (a.getParentARTransaction().getID() == a.getID()) {
                        // fetch any child
                        childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
                        if (childs == null || childs.isEmpty()) {
                            // no such child: reset the parent and all its children
                            all.add(a);
                            // must also reset children: fetch all
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                ARTransaction c = (ARTransaction) itC.next();
                                all.add(new ARTransaction(c.getID()));
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }else{
                            //the parent has been updated with a child
                            //add the arTransaction child this transaction will be collected in the result list
                            result.add(Long.valueOf(a.getID()));
                            
                            //Recover all children 
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                ARTransaction c = (ARTransaction) itC.next();
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }
                    } else {
                        // only remember this one for resetting later if necessary
                        selectedChilds.add(Long.valueOf(a.getID()));
                    }
                } else {
                    // Transactions without any parent are reset as they are.
                    all.add(a);
                }
            }
            
            // now, remove all child ids from the selection if their parent is in the list (else the table will contain duplicates!)
            it = selectedChilds.iterator();
            // Selected children whose parent's children were gathered above are dropped from the
            // selection; contains relies on ARTransaction equality for objects built from the same
            // ID.
            while (it.hasNext()) {
                long id = ((Long) it.next()).longValue();
                ARTransaction a = new ARTransaction(id);
                if (allChilds.contains(a)) {
                    // parent is present: remove from selection
                    it.remove();
                }
            }
            // Remaining selected children are not reset here; the 0 in the result tells the caller
            // they exist.
            if (selectedChilds != null && !selectedChilds.isEmpty()) 
                result.add(Long.valueOf(0)); // marks that selected children without their parent remain
            pdARTransaction.resetExportedFlag(all, false);
        } else {
            // not scruples: simple SIMPLE reset: all exported entries go back to non-exported
            pdARTransaction.resetExportedFlag(transactions, true);
            // Other bookkeeping systems reset every given transaction directly and return null.
            result = null;
        }
        if (result != null && result.isEmpty())
            result = null;
        
        return result;
    }
    
    /**
     * Appends the text with a CRLF line end.
     */
    public static void addToLog(FileWriter fw, String text) throws IOException{
		fw.write(text + "\r\n");
	}
    
    /**
     * Writes to the listener when there is one and always to the file; an IOException is only
     * logged.
     */
    public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
		try{
			if (proxyPL != null) {
				if (error)
					proxyPL.setErrorMessage(message);
				else
					proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		}catch( IOException ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
		}
	}
    
    /**
     * Closes the writer when there is one; errors are only logged.
     */
    public static void closeLog(FileWriter logProcessing){
        try{
            if(logProcessing != null)
                logProcessing.close();
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
        }
    }
    
    /**
     * Builds the path name_yyyyMMdd_HHhmm.log in the INVOICE subfolder of the log folder, or a
     * relative INVOICE folder, creating the folder but not the file.
     */
    public static File createLogFile(String fileName){
        fileName = fileName + "_" + java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(java.time.LocalDateTime.now()) + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0){
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        }else{
            folder = "INVOICE";    
        }
        HelperTools.makeFolder(folder);
        
        return new File(folder , fileName);
    }
    
    
    /**
     * Checks if all the Packing note lines belong to the same Invoice Header
     * @param pnlLines
     * @return 
     */
    public boolean checkInvoiceHeader(List pnlLines){
        // True only when there is at least one line and every line has the same invoice header ID
        // as the first; an empty list or a first line without header gives false.
        if(pnlLines == null || pnlLines.isEmpty()){
            return false;
        }else{
            Iterator it = pnlLines.iterator();
            InvoiceHeader ih = ((PackingNoteLine)it.next()).getInvoiceHeader();
            if (ih == null){
                return false;
            }else{
                long prevLineInvoiceID = ih.getID();
                while(it.hasNext()){
                    long lineInvoiceID = ((PackingNoteLine)it.next()).getInvoiceHeader().getID();
                    if (prevLineInvoiceID != lineInvoiceID)
                        return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Splits on the two-character sequence backslash and n, not on a real line feed, and ends
     * every part with CRLF, the last one included. Example: the text a, backslash, n, b becomes a
     * CRLF b CRLF.
     */
    public String formatStringWithNewLine(String s){
        StringBuilder result = new StringBuilder("");
        for (String line : s.split("\\\\n")){
              ABSStringUtils.concatenateStringsToStringBuilder(result,new String[]{line, "\r\n"});
        }
        return result.toString();
    }
    
    /**
     * Returns true if the underuse module is present and the underuse method is set per week
     * @return 
     * @throws ServerArchipelException
     */
    public boolean isUNDERUSEPerWeek() throws ServerArchipelException{
        // True only when UNDERUSEMETHOD is 2 and the UNDERUSE module is present.
        int underuseMethod = systemSettingsAndModulesMgr.getIntSettingValue("UNDERUSEMETHOD");
        boolean hasUnderUseModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
        return (hasUnderUseModule && underuseMethod ==2);
    }
    
    /**
     * Creates a server-side session for the business unit's plant and sets the business unit on
     * it.
     */
    public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException{
        Session ds = serverSessionMgr.createDummySession(businessUnit.getPlant());
        ds.setBusinessUnit(businessUnit);
        return ds;
    }
    
    /**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     */
    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        // Errors go to the log with priority 3.
        if (proxyPL != null) {
          proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 3);
        }
    }
    
    /**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     */
    public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        // Warnings go to the log with priority 2.
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 2);
        }
    }
    
    /**
     * It tries to add a message to LogFile
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile.
     */
    public void addToLog(ScheduledProcessLogFile fw, String message) {
        // Logs with priority -1.
        addToLog(fw, message, -1);
    }
    
    /**
     * It tries to add a message to LogFile
     * @param fw the log file.
     * @param message The message which we want to be saved to lfile.
     * @param priority The priority of the message.
    */
    public void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        // Every message is also written to the application logger at info level; a failed file
        // write is only logged.
        if(logger.isInfoEnabled())
            logger.info(message);
        try{
             fw.addMessageLinePlusNewLine(message, priority);
        }catch(ServerArchipelException ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * shows a message in the progess bar and write the message to a log file
     * @param proxyPL
     * @param fw
     * @param message 
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        // Ordinary messages go to the log with priority 1.
        if (proxyPL != null) {
          proxyPL.setMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 1);
        }
    }
    
    /**
     * Loads the route control for a route and a delivery date given as epoch millis, with its
     * plant and the country's default currency, and copies the invoice header sums into the route
     * control's COD and charge totals. Unlike getRouteControlForRouteAndDate it loads by the
     * looked-up ID without a null check and without extra info.
     */
    public RouteControl getRouteControlForRouteAndDateC(final long routeID, final long ldeliveryDate) throws ServerArchipelException{
              Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
              long rcID = HelperService.getIDByCode("ROUTECONTROL","ROUTECONTROL_ID","ROUTE_ID",routeID,"DRIVINGDATE",deliveryDate);
   RouteControl routecontrol = new RouteControl(rcID);
   pdRouteControl.load(routecontrol);
   pdPlant.load(routecontrol.getPlant());
   pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());
   routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
      
        routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
        routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
  
      routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
      routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
      
routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());

          return routecontrol;
    }

    /**
     * Builds the loss charges monitor rows: invoice lines matching the filters each come with a
     * prepared DTO, wearer inventories are matched to those lines, and for every inventory the
     * line's DTO is filled with loss type, date, wearer, quantity, price and total value (quantity
     * times loss price).
     */
    public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria selection) throws ServerArchipelException {
        Map<InvoiceLineProduct, DTOLossChargesMonitor> invoiceLinesWithDTO = filteredInvoiceLinesForLossChargesMonitor(selection);

        Map<WearerInventory, InvoiceLineProduct> allWearerInventories = new HashMap();
        if(!invoiceLinesWithDTO.isEmpty())
            allWearerInventories = getAllWearerInventories(invoiceLinesWithDTO.keySet(), new ArrayList(invoiceLinesWithDTO.values()));

        List<DTOLossChargesMonitor> dtoList = new ArrayList<DTOLossChargesMonitor>();
        for (Map.Entry<WearerInventory, InvoiceLineProduct> entry: allWearerInventories.entrySet()) {
            WearerInventory wearerInv = entry.getKey();
            InvoiceLineProduct invLine = entry.getValue();
            DTOLossChargesMonitor dtoWI = invoiceLinesWithDTO.get(invLine);

            // The DTO is the one prepared for the invoice line and is filled in place.
            dtoWI.setID(wearerInv.getID());
            dtoWI.setTypeOfLoss((int) invLine.getInvoiceLineSubType());
            dtoWI.setLossDate(getLossDate(wearerInv, invLine));
            dtoWI.setWearerNumber(wearerInv.getWearerEmployment().getWearer().getWearerNumber());
            dtoWI.setWearerName(wearerInv.getWearerEmployment().getWearer().getFullName());
            dtoWI.setQuantity(calculateLossQuantity(wearerInv, invLine));
            dtoWI.setLossPrice(invLine.getPrice());
            dtoWI.setTotalValue(dtoWI.getQuantity() * dtoWI.getLossPrice());
            dtoWI.setInvoiceLineID(invLine.getID());
            dtoList.add(dtoWI);
        }
        
        return dtoList;
    }


    /**
     * Calculate loss quantity from flagged items
     * @param wearerInv
     * @param invLine
     * @return Loss quantity
     * @throws ServerArchipelException 
     */
    private int calculateLossQuantity(WearerInventory wearerInv, InvoiceLineProduct invLine) throws ServerArchipelException {
        // The quantity depends on the inventory's inactive date against the invoice end date: a
        // later date counts the flagged items, an earlier one takes the circulating inventory, and
        // an equal date leaves 0.
        int foundQty = 0;
        // in case there are flagged garments before and maybe after the wearerInv was flagged inactive
        if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == 1) {
            LossChargesService lossChargesService = Main.getBean(LossChargesService.class);
            foundQty = lossChargesService.getQtyOfFlaggedItems(wearerInv.getID());
        }
        // Take WearerInv Circular quantity in case the WearerInv has been flagged inactive within the current Invoice Header's period
        else if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == -1) {
            foundQty = wearerInv.getCircInventory();
        }
        // only with flagged ones, otherwise keep the calculated qty based on InactiveDate
        if (foundQty > 0) {
            // invoiceLine is an InventoryAdjustment for increase or decrease and (flag counts in full or it is an increase but not enough items) 
            if (invLine.isFullCreditAmount() ||
                    (!invLine.isCredit() && foundQty < -invLine.getAdjustmentBilledQty())) {
                // Example: a non-credit line with adjustment quantity -5 returns 3 when 3 items
                // were found and 5 when 7 were found, capped at the line's quantity; full credit
                // lines always return the found quantity. With nothing found, credit lines use the
                // billed quantity and others the negated adjustment.
                return foundQty;
            }
            // invoiceLine is an InventoryAdjustment for increase or decrease and there are more items than the invoiceLine's quantity, take invoiceLine's Qty
            else if (!invLine.isCredit() && foundQty >= -invLine.getAdjustmentBilledQty()) {
                return (int) -invLine.getAdjustmentBilledQty();
            }
        }
        // else, not a flagged or InventoryAdjustment InvLine, compute normally
        return invLine.isCredit() ? (int) invLine.getBilledQty() : (int) -invLine.getAdjustmentBilledQty();
    }

    /**
     * Get loss charge date based on InvLine's SubType
     * @param wearerInv
     * @param invLine
     * @return Loss charge date
     */
    private Date getLossDate(WearerInventory wearerInv, InvoiceLineProduct invLine) {
        // Subtypes 33 to 36 and 39 map to the inactive date of the product list entry, of the
        // wearer inventory and of the wearer, the dummy flag start date and the decrease start
        // date; any other subtype uses the invoice date.
        switch ((int) invLine.getInvoiceLineSubType()) {
            // Product List inactive date
            case 33:
                return invLine.getProductListPerCustomer().getDateInactive();
                // WearerInv InActive date
            case 34:
                return wearerInv.getDateInActive();
            // Wearer InActive date
            case 35:
                return wearerInv.getWearerEmployment().getWearer().getDateInactive();
            // DummyFlag in active date
            case 36:
                return wearerInv.getDummyFlagStartDate();
            // Inventory decrease date
            case 39:
                return wearerInv.getDummyFlagDecreaseStartDate();
        }
        // Default date (Invoice date)
        return invLine.getInvoiceHeader().getInvoiceDate();
    }

    /**
     * Calls pdLossChargeMonitor to fetch all invLines matching loss charge monitor criteria
     *
     * @param sc
     * @return Map of invoiceLines mapped to their loss charges monitor DTO
     * @throws ServerArchipelException
     */
    private Map<InvoiceLineProduct, DTOLossChargesMonitor> filteredInvoiceLinesForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException {
        // Filter values default to -1 and are parsed from the text of the condition values; the
        // route is parsed as an int. The conditions are read but stay in sc.
        long customerIdFromFilter = -1;
        long buIDFromFilter = -1;
        long depotIdFromFilter = -1;
        long routeNumberFromFilter = -1;
        long plantNumberFromFilter = -1;

        SelectionCriteria.ConditionObject coCustomer = sc.getConditionForField("FILTER_ON_CUSTOMER");
        SelectionCriteria.ConditionObject coBusinessUnit = sc.getConditionForField("FILTER_ON_BUSINESS_UNIT");
        SelectionCriteria.ConditionObject coDepot = sc.getConditionForField("FILTER_ON_DEPOT");
        SelectionCriteria.ConditionObject coRoute = sc.getConditionForField("FILTER_ON_ROUTE");
        SelectionCriteria.ConditionObject coPlant = sc.getConditionForField("FILTER_ON_PLANT");

        if (coCustomer != null) {
            customerIdFromFilter = Long.parseLong(String.valueOf(coCustomer.value));
        }
        if (coBusinessUnit != null) {
            buIDFromFilter = Long.parseLong(String.valueOf(coBusinessUnit.value));
        }
        if (coDepot != null) {
            depotIdFromFilter = Long.parseLong(String.valueOf(coDepot.value));
        }
        if (coRoute != null) {
            routeNumberFromFilter = Integer.parseInt(String.valueOf(coRoute.value));
        }
        if (coPlant != null) {
            plantNumberFromFilter = Long.parseLong(String.valueOf(coPlant.value));
        }

        return pdLossChargeMonitor.getInvLinesForLossChargesMonitor(plantNumberFromFilter, depotIdFromFilter, routeNumberFromFilter, buIDFromFilter, customerIdFromFilter);
    }

    /**
     * Find WearerInventories which should be charged for the given set of InvoiceLines. <p>
     * 1st rule: The actual profile type (ie Old Wearer Inventory || Wearer Inventory with Replaced Item To Invoice) <br>
     * 2nd rule: The Circ Inventory should be > 0 OR the Decrease Inventory > 0 depending on the system setting done for the decrease <p>
     *
     * @param invoiceLineSet
     * @param dtoList
     * @return Map of WearerInventories and their corresponding InvoiceLine
     * @throws ServerArchipelException
     */
    private Map<WearerInventory, InvoiceLineProduct> getAllWearerInventories(Set<InvoiceLineProduct> invoiceLineSet, ArrayList<DTOLossChargesMonitor> dtoList) throws ServerArchipelException {
        // ChargeLossUsingStay system setting value
        final int chargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSUSINGSTAY");
        // CHARGELOSSUSINGSTAY 1 is passed as true to both inventory queries below.
        Map<WearerInventory, InvoiceLineProduct> allWearerInventories = new HashMap<>();
        // Separate the invoiceLines per customer
        Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer  = invoiceLineSet.stream()
                .collect(Collectors.groupingBy(ilp -> ilp.getInvoiceHeader().getCustomer().getID()));
        // get list of customer IDs
        List<Long> customerIDs = new ArrayList<>();
        // Only customers that have a DTO in the list are queried.
        getListOfCustomerIDs(dtoList, invLinesPerCustomer, customerIDs);

        // One query fetches old wearer inventories, or those with replaced items to invoice, for
        // all customers; they are then split per customer by the wearer's customer.
        List<WearerInventory> listOfWearerInventoriesForAllCustomers = pdLossChargeMonitor.getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor(customerIDs, chargeLossUsingStay == 1);

        // invLinesPerCutomer-Map contains list of invoiceLines for each CUSTOMER
        for (Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
            long customerID = entry.getKey();
            // Find the matching DTO with the given customerID to get their Next Billing Date (used for detection of the profile type)
            DTOLossChargesMonitor invLineDTO = dtoList.stream()
                    .filter(dto -> dto.getCustomerID() == customerID)
                    .findFirst()
                    .orElse(null);
            //get wearerInventoryList For current customer
            List<WearerInventory> listOfWearerInventoriesForCustomer = listOfWearerInventoriesForAllCustomers.stream()
                    .filter(w -> w.getWearerEmployment() != null  &&
                            w.getWearerEmployment().getWearer() != null &&
                            w.getWearerEmployment().getWearer().getCustomer() != null &&
                            w.getWearerEmployment().getWearer().getCustomer().getID() == customerID)
                    .collect(Collectors.toList());
            // Get list of wearerInventories for each invLine
            for (InvoiceLineProduct ilp : entry.getValue()) {
                // Add wearerInventories with new items only (ILP.SubType is 33 which means they are new items, incoming Dummy items)
                if (ilp.getInvoiceLineSubType() == 33L) {
                    // compute listWI for the given IL
                    if (invLineDTO != null) { // Not sure if the DTO will always be available, but only add the wearerInv with SubType=33 if the DTO is accessible
                        // Subtype 33 lines add the wearer inventories to invoice as of the
                        // customer's next billing date to the customer's list; since the list is
                        // shared, later lines of the same customer also see them. Without a DTO
                        // nothing is added.
                        boolean allGarmentRentSecification = CustomerInvoiceGeneratorRouteControlUS.isAllGarmentRentSpecification(ilp.getInvoiceHeader().getCustomer());
                        listOfWearerInventoriesForCustomer.addAll(pdLossChargeMonitor.getWearerInvToInvoiceForLossChargeMonitor(customerID, invLineDTO.getNextBillingDate(), allGarmentRentSecification, chargeLossUsingStay == 1, ilp, pdProductListPerCustomer.getSpecialSizeID(), false));
                    }
                }

                // Each line then takes the matching inventories that no earlier line has claimed.
                List<WearerInventory> tempList = filteredWearerInvListMatchingInvoiceLine(ilp, listOfWearerInventoriesForCustomer);
                addPairOfWearerInventoryAndInvoiceLineProductToMap(allWearerInventories, ilp, tempList);
            }
        }
        return allWearerInventories;
    }

    /**
     * Fills customerIDs with the keys of invLinesPerCustomer that have a matching DTO.
     */
    private void getListOfCustomerIDs(ArrayList<DTOLossChargesMonitor> dtoList, Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer, List<Long> customerIDs) {
        for (Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
            long customerID = entry.getKey();
            // Find the matching DTO with the given customerID
            DTOLossChargesMonitor invLineDTO = dtoList.stream()
                    .filter(dto -> dto.getCustomerID() == customerID)
                    .findFirst()
                    .orElse(null);
            if (invLineDTO != null) { // only add the customer ID if the DTO is accessible
                customerIDs.add(customerID);
            }
        }
    }

    /**
     * Filter wearer inventory list matching the given invoice line product
     * @param ilp
     * @param wiList
     * @return
     */
    private List<WearerInventory> filteredWearerInvListMatchingInvoiceLine(InvoiceLineProduct ilp, List<WearerInventory> wiList) {
        // Matches on product, size, finishing method, wearer employment ID and wearer number.
        return wiList.stream()
                .filter(wInv -> wInv.getProduct().getID() == ilp.getProduct().getID() &&
                        wInv.getSizeDefinition().getID() == ilp.getSizeDefinition().getID() &&
                        wInv.getFinishingMethod().getID() == ilp.getFinishingMethod().getID() &&
                        wInv.getWearerEmployment().getID() == ilp.getWearerEmployment().getID() &&
                        wInv.getWearerEmployment().getWearer().getWearerNumber() == ilp.getWearerEmployment().getWearer().getWearerNumber())
                .collect(Collectors.toList());
    }

    private void addPairOfWearerInventoryAndInvoiceLineProductToMap(Map<WearerInventory, InvoiceLineProduct> map, InvoiceLineProduct ilp, List<WearerInventory> wiList) throws ServerArchipelException {
        // CHARGELOSSFORDECREASEMAX is 0 when the setting cannot be read.
        int chargeLossForDecreaseMax = 0;
        try {
            chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
        }
        // Don't add the Wearer Inventory if it is already mapped to an invoice line
        for (WearerInventory wInv : wiList) {
            // An inventory already in the map keeps its first invoice line.
            if (map.get(wInv) == null) {
                // reset the lossChargedQty
                wInv.setLossChargedQty(0);
                // With lossChargedQty just reset to 0, inventories whose circulating quantity does
                // not exceed the COG quantity are skipped, unless CHARGELOSSFORDECREASEMAX is 1
                // and a decrease quantity exists. Example: circulating 4 and COG 4 give 0 and are
                // skipped.
                if (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() <= 0) {
                    // If it is Circular take only LossCalcQty,
                    // If it is optimal and parameter CHARGELOSSFORDECREASEMAX is set to 1 and the adapted
                    // decrease quantity is greater than 0 then take into account the decrease quantity
                    if (!(chargeLossForDecreaseMax == 1 && wInv.getDecreaseInventory() > 0))
                        continue;
                }
                map.put(wInv, ilp);
            }
        }
    }

    /**
     * Write logging for canceling loss charges
     *
     * @param dtoLossCharges
     * @param uiPrimaryIdList
     * @throws ServerArchipelException
     */
    public void writeLogForCancelingLossCharges(DTOLossChargesMonitor dtoLossCharges, List<Long> uiPrimaryIdList) throws ServerArchipelException {
        // Logs one line per cancelled item and a summary for product and size to a
        // LossChargeMonitor log; the log is ended in finally even when writing fails.
        ScheduledProcessLogFile logProcessing = null;

        try {
            logProcessing = createAbsLogProcessJob("LossChargeMonitor", null);
            String message;
            // cancel loss charge processing log
            logProcessing.addMessageLineWithNoTimestamp("", -1, true);
            for (long uiPrimaryID : uiPrimaryIdList) {
                message = "Loss charge for item " + uiPrimaryID + " for customer " + dtoLossCharges.getCustomerNumber() + ", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
                logProcessing.addMessageLinePlusNewLine(message);
            }
            message = "Loss charge for item with product " + dtoLossCharges.getProductCode() + " and size definition " + dtoLossCharges.getSizeCode() + " for customer " + dtoLossCharges.getCustomerNumber() + ", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
            logProcessing.addMessageLinePlusNewLine(message);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (logProcessing != null) {
                logProcessing.end();
            }
        }
    }

    /**
     * Create AbsLogProcessJob
     *
     * @param name
     * @param absLogProcessJob
     * @return ScheduledProcessLogFile
     * @throws ServerArchipelException
     */
    private ScheduledProcessLogFile createAbsLogProcessJob(String name, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
        // A new log process job is created when none is given; the log file gets job ID -1 when
        // creation returned null. The log destination is the plant setting of the session's
        // business unit.
        if (absLogProcessJob == null) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        }
        long absLogProcessJobID = -1;
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        return new ScheduledProcessLogFile(name, DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);
    }

    /**
     * Creates customer Credit Card Charge Schedule or stores the corresponding credit card schedule if the data already exists
     *
     * @param customerID
     * @param cccSch
     * @return The Credit card schedule id
     * @throws ServerArchipelException
     */
    public long createCustomerCreditCardChargeSchedule(final long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
        // A negative schedule ID marks a flexible schedule, which is matched against existing
        // schedules or created; otherwise the given ID is used. The customer link is updated or
        // created only for a positive customer ID, and the schedule ID is returned either way.
        long creditCardChargeScheduleID;
        // flexible type
        if (cccSch.getID() < 0) {
            creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);
        } else {
            // fixed type
            creditCardChargeScheduleID = cccSch.getID();
        }
        // save the credit card schedule to the customer
        if (customerID > 0) {
            boolean customerLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsCustomerCCChargeSchedule(customerID);
            if (customerLinkToCreditCardChargeSchedule) {
                pdCreditCardChargeSchedule.storeCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
            } else {
                pdCreditCardChargeSchedule.createCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
            }
        }
        return creditCardChargeScheduleID;
    }

    /**
     * Get the credit card schedule ID. If the creditCardScheduleID exists, the linked creditCardSchedule will be returned
     * @param cccSch
     * @return creditCardChargeScheduleID
     * @throws ServerArchipelException
     */
    private long getCreditCardScheduleID(CreditCardChargeSchedule cccSch) throws ServerArchipelException {
        // A negative lookup result means no equal schedule exists yet.
        long creditCardChargeScheduleID = pdCreditCardChargeSchedule.getCreditCardChargeScheduleID(cccSch);
        if (creditCardChargeScheduleID < 0) {
            //creditCardChargeSchedule doesn't exist -> create it
            creditCardChargeScheduleID = pdCreditCardChargeSchedule.create(cccSch);
        }
        return creditCardChargeScheduleID;
    }

    /**
     * Creates contract Credit Card Charge Schedule or stores the corresponding credit card schedule if the data already exists
     * @param contractID
     * @param cccSch
     * @return The Credit card schedule id
     * @throws ServerArchipelException
     */
    public long createContractCreditCardChargeSchedule(final long contractID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
        // Contract schedules always go through the look-up-or-create step, whatever their ID, and
        // the contract link is then updated or created.
        long creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);
        boolean contractLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsContractCCCChargeSchedule(contractID);
        if (contractLinkToCreditCardChargeSchedule) {
            pdCreditCardChargeSchedule.storeContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);
        } else {
            pdCreditCardChargeSchedule.createContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);
        }
        return creditCardChargeScheduleID;
    }

    /**
     * Get the expected next CCPaymentDate depending on the CustomerCCChargeSchedule
     * @param drivingDate the date to start the calculation from
     * @param customerID
     * @param routeAssistantVersion
     * @return
     */
    public long getNextCreditCardPaymentDateForStopDTO(Date drivingDate, long customerID, double routeAssistantVersion) throws ServerArchipelException {
        //Load the customer's CC charge schedule
        CreditCardChargeSchedule creditCardChargeSchedule = pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
        // Returns the next charge date after the driving date for the customer's schedule, as
        // millis or in the mobile format when a route assistant version is given, or -1 when there
        // is no schedule, the type is unknown or no date results.
        LocalDate nextDate = null;
        if (creditCardChargeSchedule != null) {
            LocalDate estimatedNextDate = null;
            LocalDate routeDate = drivingDate.toLocalDate();
            //Get the date based on the cc charge schedule
            switch (creditCardChargeSchedule.getType()) {
                //Monthly, same date
                case 1:
                    // If the day of month exceeds the month's length, the month's last day is
                    // used, for example 30 April for day 31. When the day is not after
                    // the route date, the same day in the next month is taken instead.
                    estimatedNextDate = YearMonth.from(routeDate).atDay(Math.min(creditCardChargeSchedule.getDayOfMonth(), YearMonth.from(routeDate).lengthOfMonth()));
                    // Example: day 5 with a route on day 20 gives day 5 of the next month; a route
                    // on day 3 gives day 5 of the same month.
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : YearMonth.from(routeDate.plusMonths(1)).atDay(Math.min(creditCardChargeSchedule.getDayOfMonth(), YearMonth.from(routeDate.plusMonths(1)).lengthOfMonth()));
                    break;
                    //Monthly, last day
                case 2:
                    // Last day of the month, or of the next month when the route falls on the last
                    // day.
                    estimatedNextDate = routeDate.with(TemporalAdjusters.lastDayOfMonth());
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : routeDate.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
                    break;
                    //Monthly, specific DayInWeek and X month in month
                case 3:
                    // Weekday occurrence from the schedule, for example 2 with DayOfWeek 2 for the
                    // second Tuesday; when it is not after the route date, the next month's
                    // occurrence is used. Weekday numbers run from 1 for Monday to 7 for Sunday.
                    TemporalAdjuster temporalAdjuster = TemporalAdjusters.dayOfWeekInMonth(creditCardChargeSchedule.getDayOfWeekInMonth(), DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek()));
                    estimatedNextDate = routeDate.with(temporalAdjuster);
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : routeDate.plusMonths(1).with(temporalAdjuster);
                    break;
                    //Weekly
                case 4:
                    // Next given weekday strictly after the route date, so a route on that weekday
                    // gives the date a week later.
                    nextDate = routeDate.with(TemporalAdjusters.next(DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek())));
                    break;
                    //Monthly, the next day following the billing day
                case 5:
                    // Day after the customer's next billing day.
                    nextDate = getDateOfDayAfterBillingDay(customerID, nextDate, routeDate);
                    break;
                    //CC Fixed pay dates
                case 6:
                    // Next date from the fixed pay dates table.
                    nextDate = pdCreditCardFixedPayDates.getNextCreditCardPaymentDate(drivingDate);
                    break;
            }
        }
        if (routeAssistantVersion == -1) { // no route assistant version given
            return nextDate == null ? -1 : ABSDateUtils.fromDateToLong(Date.valueOf(nextDate));
        } else {
            return nextDate == null ? -1 : ABSMobileUtils.fromDateToLongForMobile(Date.valueOf(nextDate), MobileAppCode.RA, routeAssistantVersion);
        }
    }

    /**
     * Get the data of day after billing day
     * @param customerID
     * @param nextDate the date to be refreshed
     * @param routeDate
     * @return
     * @throws ServerArchipelException
     */
    private LocalDate getDateOfDayAfterBillingDay(long customerID, LocalDate nextDate, LocalDate routeDate) throws ServerArchipelException {
        // Billing days are weekday numbers from 1 for Monday to 7 for Sunday.
        List<Integer> billingDayList = pdCustomerDeliveryScheme.getAllBillingDaysForCustomer(customerID);
        // Driving day-ID is seen as 1 for monday ... 7 for Sunday
        int drivingDayID = routeDate.getDayOfWeek().getValue();
        if (billingDayList != null && !billingDayList.isEmpty()) {
            // Route on a billing day gives the next day. Otherwise the nearest billing weekday
            // later in the week, or the earliest one wrapping into next week, plus one day.
            // Example: billing days 2 and 5 with a route on day 3 give the next Friday plus one; a
            // route on day 6 gives the next Tuesday plus one. No billing days leave nextDate as
            // passed in.
            if (billingDayList.contains(drivingDayID)) {
                nextDate = routeDate.plusDays(1);
            } else {
                // will find the next driving day after the billing day
                int nextBillingDayID = billingDayList.stream()
                        .filter(d -> d > drivingDayID)
                        .min(Integer::compare)
                        .orElse(billingDayList.stream()
                                .filter(d -> d < drivingDayID)
                                .min(Integer::compare)
                                .orElse(-1));
                nextDate = nextBillingDayID == -1 ? null : routeDate.with(TemporalAdjusters.next(DayOfWeek.of(nextBillingDayID))).plusDays(1);
            }
        }
        return nextDate;
    }

    /**
     * Loads a CreditCardTransaction by ID
     *
     * @param creditCardTransactionID
     * @return a CreditCardTransaction object
     * @throws ServerArchipelException
     */
    public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
        // Credit Card TRansaction
        CreditCardTransaction creditCardTransaction = new CreditCardTransaction(creditCardTransactionID);
        // Loads the transaction and completes its derived fields below.
        pdCreditCardTransaction.load(creditCardTransaction);
        // Get the Profile Process status message since it is only the Status code of the creditcardtransaction
        // Use the REMARK field of the response code translation
        int ssCreditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY");
        // Gateway 2 stores only a numeric status code; its text comes from the REMARK of the
        // response code translation, and stays null when no status is set.
        if (ssCreditCardGateway == 2) {
            String newProfileProcStatusMsg = null;
            if (!ABSStringUtils.isEmpty(creditCardTransaction.getProfileProcStatus())) {
                newProfileProcStatusMsg = Main.getBean(PDResponseCodeTranslation.class).getFieldByCode("REMARK", Integer.parseInt(creditCardTransaction.getProfileProcStatus()));
            }
            creditCardTransaction.setProfileProcStatusMsg(newProfileProcStatusMsg);
        }
        // Get the correct amount to pay with credit card based on the invoiceID of the process
        // Only when the gateway is greater or equal 2 AND the transaction is not yet charged by AR (when Charged, the amount and the Balance should be unchanged)
        if (ssCreditCardGateway >= 2 &&
                creditCardTransaction.getInvoiceHeader() != null &&
                creditCardTransaction.getAmount() == 0 &&
                creditCardTransaction.getArtransaction() == null) {
            // The amount is filled only for gateway 2 or higher, when the transaction has an
            // invoice header, a zero amount and no AR transaction yet; document type 1 takes the
            // open debit charge amount of the invoice, type 2 that of the statement.
            if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1) {
                creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID()).get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
            } else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2) {
                creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerStatement(creditCardTransaction.getInvoiceHeader().getID()).get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
            }
        }
        // Link the bill-to customer and its payment type
        if (creditCardTransaction.getBillToCustomerLink() != null) {
            // The bill-to customer gets its payment type loaded.
            creditCardTransaction.setCustomer(new Customer(creditCardTransaction.getBillToCustomerLink().getID()));
            creditCardTransaction.getCustomer().setPaymentType(pdCustomer.getCustomerPaymentType(creditCardTransaction.getBillToCustomerLink().getID()));
        }
        return creditCardTransaction;
    }

    /**
     * It gets the cash In summary from database
     *
     * @param routeControlID
     * @return DTOCashInSummary
     * @throws ServerArchipelException
     */
    public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
        // COD, charge and settled totals are loaded in turn into one DTO before computeTotals
        // derives the sums.
        DTOCashInSummary dto = new DTOCashInSummary(routeControlID);
        pdCashInSummary.loadDTOCashInSummaryForCOD(dto);
        pdCashInSummary.loadDTOCashInSummaryForCharge(dto);
        pdCashInSummary.loadDTOCashInSummaryForTotalSettled(dto);
        dto.computeTotals();
        return dto;
    }

	
	public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
		// A true fromRS condition switches to route stops; when present, the condition is removed
		// from sc either way.
		if(!isFilterForRS(sc)){
			ArrayList<StopVO> stopsList = (ArrayList<StopVO>) pdStop.getCollection(sc, true, deliveredForRcID, isSettlementActive);
			return pdStop.getStopsForMaps(stopsList);
		}
		else {
			return pdRouteStop.getCollectionForMaps(sc);
		}
	}
	
	/**
	 * Reads and removes the fromRS flag; an absent flag or a null sc means false.
	 */
	private boolean isFilterForRS(SelectionCriteria sc){
		if(sc == null)
			return false;
		
		SelectionCriteria.ConditionObject co = sc.getConditionForField("fromRS");
		if(co != null){
			sc.removeCondition(co);
			return (Boolean)co.value;
		}
		return false;
	}
		
	public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException{
        // Groups changed lines by work order, then sets each work order's status from its first
        // line and the reservation settings, and stores the reason codes of all its lines.
        Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines = new HashMap<>();
        
        for (WorkOrderLineRouteCheckInDTO wol : linesChanged)
            fillWorkOrderMap(workOrdersAndLines, wol);
        
        int ssDefaultWorkOrderDelFrom = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWORKORDERDELFROM");
        int ssWorkOrderReservation = systemSettingsAndModulesMgr.getIntSettingValue("WORKORDERRESERVATION");

        for (Map.Entry<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> entry : workOrdersAndLines.entrySet()) {
            if (!entry.getValue().isEmpty()) {
            	updateWorkOrderBasedOnSS(entry.getKey(), entry.getValue(), ssDefaultWorkOrderDelFrom, ssWorkOrderReservation);
                
                for (WorkOrderLineRouteCheckInDTO wol : entry.getValue())                    
                    updateReasonCodes(wol);
            }
        }
    }
	
	private void fillWorkOrderMap(Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines, WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException{
		try {
			// The key is a WorkOrder built from the ID found for the line's number in the
			// session's business unit; lookup errors go to the handler.
			workOrdersAndLines.computeIfAbsent(new WorkOrder(pdWorkOrder.findWOByNumberAndBusinessUnit(wol.getWorkOrderNumber(), getSession().getCurrentBusinessUnit().getID())), v -> new ArrayList<>()).add(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	private void makeReservations(WorkOrderLineRouteCheckInDTO wol, int ssDefaultWorkOrderDelFrom) throws ServerArchipelException{
		try {
			// Reservations are made only when DEFAULTWORKORDERDELFROM is 1 or 2.
			if (ssDefaultWorkOrderDelFrom == 2 || ssDefaultWorkOrderDelFrom == 1)
        		garmentService.makeReservations(wol.getID(), ssDefaultWorkOrderDelFrom);
        } 
		catch (ServerArchipelException ex) {
        	 ExceptionHandlerServer.handle(ex);
        }        		
	}
	
	private void updateReasonCodes(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException{
    	try {
    		pdWorkOrderLine.updateReasonCodeForWebX(wol);
        }
    	catch (ServerArchipelException ex) {
    		ExceptionHandlerServer.handle(ex);
        }
	}

	private void updateWorkOrderBasedOnSS(WorkOrder wol, ArrayList<WorkOrderLineRouteCheckInDTO> wols, int ssDefaultWorkOrderDelFrom, int ssWorkOrderReservation) throws ServerArchipelException {
		// The first line's approval state decides for the whole work order. 1 approves, with
		// status 10 or 05 chosen by WORKORDERRESERVATION (2 gives 10 only for replacements, 3 and
		// 4 give 05, other values change nothing) and reservations for each line; 2 rejects with
		// status 40 and a rejected remark.
		if (wols.get(0).getStateApproveReject() == 1){
			switch(ssWorkOrderReservation){
			case 1:
				updateWorkOrderStatus(wol, "10", false);
				break;
			case 2:
				if (wols.get(0).isReplacement())
					updateWorkOrderStatus(wol, "10", false);
				else
					updateWorkOrderStatus(wol, "05", false);
				break;
			case 3:
			case 4:
				updateWorkOrderStatus(wol, "05", false);
			}
			for (WorkOrderLineRouteCheckInDTO line : wols) 
    			makeReservations(line, ssDefaultWorkOrderDelFrom);
		}
		else
		if (wols.get(0).getStateApproveReject() == 2) 
    		updateWorkOrderStatus(wol, "40", true);
	}
	
	private void updateWorkOrderStatus(WorkOrder wol, String status, boolean rejectedRemark) throws ServerArchipelException {
		try {
    		pdWorkOrder.updateWorkOrderFromWebClientX(wol.getID(), status, rejectedRemark);
        } 
		catch (ServerArchipelException ex) {
        	 ExceptionHandlerServer.handle(ex);
        }       					    		
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		return Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(customer, routeControl, routeStop);
	}
	
	/**
	 * Removes the customer's special charge records and their connected charges.
	 * With the BillAssure module, updates the customer's loss charge and residual value
	 * when the special charge was enabled for BillAssure.
	 * @param customerID
	 * @param specialchargeID
	 * @throws ServerArchipelException
	 */
	public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException {
		// Customer records and connected charges are removed first; with that module the special
		// charge definition is then loaded and, when it is enabled for it, the customer's loss
		// charge and residual value are updated with false.
		pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(customerID, specialchargeID);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			SpecialCharge deletedCustomerSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedCustomerSpecialCharge.isEnableBillAssure())
				customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
		}
	}
	
	public boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(InvoiceLineProduct invoiceline, boolean isManualInvoice, InvoiceHeader creditInvoice) throws ServerArchipelException{
		// True only for a subtype 0 line without related product on a non-credit invoice, and then
		// by PROCESSLOSSMANUALINVOICE: 0 always, 1 for non-manual invoices or lines that were
		// credited; other values give false.
		int processLossManualInvoice = systemSettingsAndModulesMgr.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		return  invoiceline.getInvoiceLineSubType() == 0L &&
				invoiceline.getRelatedProduct() == 0 &&
				creditInvoice == null &&
				(processLossManualInvoice == 0 || 
				(processLossManualInvoice == 1 && (!isManualInvoice || pdInvoiceLine.isInvoiceLineCredited(invoiceline.getID()))));
	}
	
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException{
		// Dispatches on the first element: invoice headers return the first message of
		// updateInvoiceHeaderRouteControl, which may be null, and work order DTOs the work order
		// result; an empty list, a null route control or another type gives the empty string.
		if(list == null || list.isEmpty() || rc == null)
			return "";
		
		T elem = list.get(0);
		if(elem instanceof InvoiceHeader){
			List msg = updateInvoiceHeaderRouteControl(list, rc, checkInvoiceDate, assignRoute);
			return (msg != null && !msg.isEmpty()) ? (String)msg.get(0) : "";
		}
		else if((Object)elem instanceof DTOWorkOrderSalesNotesTable){
			return updateWorkorderRouteControl(list, rc);
		}
		else
			return "";
	}
		
	private <T extends PersistentObject> String updateWorkorderRouteControl(List<T> list, RouteControl rc){
		// Stops at the first work order whose stop has status 1 or 2 and returns its message; work
		// orders before it stay updated. Null means all were updated. Other errors are logged and
		// the loop goes on.
		for (T obj : list) {		
			try {
				DTOWorkOrderSalesNotesTable dto = (DTOWorkOrderSalesNotesTable)(Object)obj;
				Customer c = new Customer(dto.getCustomerID());
			    c.setNumber(dto.getCustomerNumber());
			    c.setName(dto.getCustomerName());
				Stop stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(c, rc, false);
				if(stop != null){
					String errorMsg = null;
					if(stop.getStatus() == 1)
						errorMsg = getResourceBundle().getString("msgWo10") + getResourceBundle().getString("msgBilling1");
					else if(stop.getStatus() == 2)
						errorMsg = getResourceBundle().getString("msgWo") + " " + dto.getWorkOrderNumber() + " "
										+ getResourceBundle().getString("msgNotAssigned") + " "
										+ getResourceBundle().getString("msgBilling2") + " "
										+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
										+ getResourceBundle().getString("msgBilling3") + " "
										+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " . "
										+ getResourceBundle().getString("msgWo8");
				
					if(errorMsg != null)
						return errorMsg;
				}
				updateWorkorder(obj.getID(), rc);
			}
			catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}		
		}
		return null;
	}
	
	private void updateWorkorder(long woID, RouteControl rc) throws ServerArchipelException{
		// Expected completion date and route come from the route control, with route ID -1 when it
		// has no route; every line gets the same expected date.
		HashMap<String, Object> updatableFields = new HashMap<>();
		updatableFields.put("EXPECTEDCOMPLETEDATE", rc.getDrivingDate());
		updatableFields.put("ROUTE_ID", rc.getRoute() != null ? rc.getRoute().getID() : -1L);
		updatableFields.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		helperService.updateColumns("WORKORDER", "WORKORDER_ID", woID, updatableFields);
		pdWorkOrderLine.updateExpectedDateForAll(woID, rc.getDrivingDate());
	}
	
	public long completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
		// Runs the settlement with a logging progress listener and returns its log job ID, or -1
		// when the listener was never created. The listener is ended in finally, after any error
		// message was set on it.
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		
		long logId = -1;
        
        try{
        	proxyPL = new ProxyCallbackProgressListenerWithLogger(null, dialogCode, "CompleteSettlement", getSession(), true);
        	proxyPL.startProcess();
        	logId = proxyPL.getAbsLogProcessJobID();            
        	
        	SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSettlementWithCommit(proxyPL, routeControlID);
            
        }catch (Exception e) {
        	if(proxyPL != null) 
        		proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return logId;
	}

	public void createRouteControl(RouteControl routeControl, boolean logUniqueConstrainedException) throws ServerArchipelException {
		// Next week's route control: both driving dates are the original driving date plus 7 days,
		// so a shifted driving date is not carried over. The driver comes from the route, statuses
		// start at 1, totals at 0, and the return status at 1.
		routeControl.setDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		routeControl.setOriginalDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		
		routeControl.setDriver(routeControl.getRoute().getDriver());
		
		routeControl.setPackingstatus(1);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		
		routeControl.setTotalChargePreBilled(0.0);
		routeControl.setTotalChargeMinusAdj(0.0);
		routeControl.setTotalChargePlusAdj(0.0);
		routeControl.setTotalChargeUndelivered(0.0);
		routeControl.setTotalChargePayThisAmnt(0.0);
		
		routeControl.setTotalCodPreBilled(0.0);
		routeControl.setTotalCodMinusAdj(0.0);
		routeControl.setTotalCodPlusAdj(0.0);
		routeControl.setTotalCodUndelivered(0.0);
		routeControl.setTotalCodPayThisAmnt(0.0);
		routeControl.setTotalCodDelayed(0.0);
		
		routeControl.setTotalCashCollected(0.0);

		routeControl.setVoucherAmount(0.0);
		routeControl.setOverageAmount(0.0);
		routeControl.setTotalChargeCollections(0.0);

		routeControl.setPocketPCStatus(0);
		routeControl.setStraightEvenReturnStatus(0);
		
		routeControl.setReturnStatus(1);
		
		pdRouteControl.create(routeControl, logUniqueConstrainedException);
	}

	public int generateRouteControlsSchedulledProcess(ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		List<RouteControl> routeControls = pdRouteControl.getSettledRouteControlsForAutoGeneration();
		// The counter is an AtomicInteger because the lambda cannot change a local int; a null
		// list returns 0. A UniqueConstrainedException means next week's control already exists
		// and is logged as such; other errors are only logged, and processing goes on with the
		// next control.
		AtomicInteger counter = new AtomicInteger();
		if(routeControls == null)
			return counter.intValue();
		
		routeControls.forEach(routeControl -> {
			try {
				createRouteControl(routeControl, false);
				counter.addAndGet(1);
				processingLog.addMessageLinePlusNewLine(" ");
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCCreated"), 
									routeControl.getDrivingDate(), 
									routeControl.getRoute().getRouteNumber(), 
									routeControl.getRoute().getDescription()));
			} catch (UniqueConstrainedException e) {
				try {
					processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCAlreadyExists"), 
										routeControl.getDrivingDate(), 
										routeControl.getRoute().getRouteNumber(), 
										routeControl.getRoute().getDescription()));
				} catch (ServerArchipelException e1) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
		return counter.intValue();
	}

	public long updatePackingStatusFromRCoperations(RouteControl rc) throws ServerArchipelException{
		// If creation changed a packing status of 1, the new status is written with an extra
		// update; with INTERNALCALC and without SCRUTINY the internal business unit record is also
		// created.
		int originalPackingStatus = rc.getPackingstatus();
		long id = pdRouteControl.create(rc);
		rc.setID(id);
		if(originalPackingStatus == 1 && rc.getPackingstatus() !=  originalPackingStatus) {
			pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", id, rc.getPackingstatus(), 2);
		}
		
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY) && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
			pdRouteControl.createRouteControlInternalBU(rc.getID());
		}

		return id;
	}

	/**
	 * Deletes the current definitions and creates the new ones, based on the declining balance fields of the scheme.
	 * @param rvs
	 * @return the list of new/calculated definitions for the declining balance scheme.
	 * @throws ServerArchipelException
	 */
	public List<ResValSchemeDefinition> recalculateDefinitionsForDecliningBalance(ResidualValueScheme rvs) throws ServerArchipelException {
		// Returns the stored definitions unchanged when other fields of the scheme changed;
		// otherwise deletes all definitions and, when recalculation is requested, builds new
		// bands.
		List<ResValSchemeDefinition> newDefinitionList = new ArrayList<>();
		if(rvs == null)
			return newDefinitionList;
				
		if (rvs.isOtherThanDecliningBalanceInfoChanged()) {
			return rvs.getDefinitions();
		}
		
		
		int intervalWeeks = rvs.getDecliningBalanceInterval();
		double factor = rvs.getDecliningBalanceFactor();
		double minimum = rvs.getDecliningBalanceMinimum();

		pdResValSchemeDefinition.deleteAllForResidualValueScheme(rvs);
		
		if(!rvs.isDefinitionsToBeRecalculated())
			return newDefinitionList;
		
		// Bands of intervalWeeks from week 1 up to 999: the first at 100 percent, each following
		// one factor percent below the previous. The first band falling below the minimum takes
		// the minimum and runs to 999, which ends the loop. Example: interval 4, factor 10,
		// minimum 70 gives 1-4 at 100, 5-8 at 90, 9-12 at 81, 13-16 at 72.9 and 17-999 at 70.
		// intervalWeeks must be at least 1.
		double previous = 100;
		
		for(int i = 1; i <= 999; i += intervalWeeks) {
			ResValSchemeDefinition resValSchemeDefinition = new ResValSchemeDefinition();
			resValSchemeDefinition.setResidualValueScheme(rvs);
			resValSchemeDefinition.setRangeStart(i);
			resValSchemeDefinition.setRangeEnd(i + intervalWeeks - 1 > 999 ? 999 : i + intervalWeeks - 1);
			resValSchemeDefinition.setFixedPercentage(i == 1 ? previous : previous * (1 - factor/100));
			resValSchemeDefinition.setDefinitionType(1);
			previous = resValSchemeDefinition.getFixedPercentage();
			
			if(resValSchemeDefinition.getFixedPercentage() < minimum) {
				resValSchemeDefinition.setFixedPercentage(minimum);
				resValSchemeDefinition.setRangeEnd(999);
			}

			pdResValSchemeDefinition.create(resValSchemeDefinition);
			newDefinitionList.add(resValSchemeDefinition);

			if(resValSchemeDefinition.getRangeEnd() == 999)
				break;
		}
		
		return newDefinitionList;
	}

	/**
	 * Updates the price record and makes its start date the current date.
	 * On a unique constraint violation the start date is incremented by 1 day and the
	 * update is repeated until it succeeds or every date before 30 days from now was tried.
	 * 
	 * @param tableName			version of target table i.e. CONTRACTPRICEDRAFT or CONTRACTPRICE
	 * @param recordId			recordID of the table above  
	 * @param timestamp			old timestamp of the record to be matched against current one
	 * @return					PriceApprovalDTO with the result of the approval
	 * @throws ServerArchipelException
	 */
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException{
		// Approves a price record only when its stored timestamp equals the caller's to the
		// second; otherwise the result reports no record found or no timestamp match.
		PriceApprovalDTO result = new PriceApprovalDTO();
		Timestamp timestampFromDatabase = null;
		try {
			timestampFromDatabase = HelperService.getObjectByCode(tableName, "TIMESTAMP", 1, new String[]{ tableName + "_ID" }, new Object[]{ recordId }, Timestamp.class);
		}catch(ExhaustedResultSetException e) {
			result.setRecordFound(false);
			return result;
		}
		if(timestampFromDatabase == null) {
			result.setRecordFound(false);
			return result;
		}
		
		if(ABSDateUtils.compareTimestampsBySeconds(timestampFromDatabase, ABSDateUtils.fromLongToTimestamp(timestamp)) != 0) {
			result.setTimestampMatch(false);
			return result;
		}

		// The start date is today; after a unique constraint failure it moves one day later, and
		// the update is tried again while nothing was updated and the date is before today plus
		// 30. allOk is set when a row was updated.
		java.sql.Date startDate = Date.valueOf(LocalDate.now()); 

		java.sql.Date dateIn30Days = Date.valueOf(LocalDate.now().plusDays(30));
		
		int rowsUpdated = 0;
		do {
			try{
				rowsUpdated = pdContractPrice.updateStartDate(tableName, recordId, startDate);
			}catch(UniqueConstrainedException uce) {
				startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
			}

		} while(rowsUpdated == 0 && ABSDateUtils.compareSQLDates(startDate, dateIn30Days) < 0);		

		result.setAllOk(rowsUpdated > 0);
		
		return result;
	}
	
	public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
		// For each normal or moved-in stop, checks whether the customer has debt aged as of
		// RCIARDEBTDAYSOVERDUE days before the driving date and, if so, adds a row aged at the
		// driving date.
		List<DTOAccountsReceivable> arDebtList = new ArrayList<>();
		
		List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(rc.getID());
		
		
		/*
		 * Init a map with all AR transactions for all customers
		 */
		Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<Long, List<ARTransaction>>();
		// AR transactions are fetched once per stop's customer into a map and reused by both aging
		// passes.
		stops.stream().forEach(stop -> {
			this.updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap);
		});
		
		int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
		int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
		
		for(Stop stop : stops) {
			LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
			Customer cust = stop.getCustomer();
			/*
			 * Calculate aging values based on rciArDebtDaysOverdue (RCIARDEBTDAYSOVERDUE) lower days
			 */
			DTOAccountsReceivable dtoARDebt = this.calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
			// Example: with 14 overdue days the first pass ages as of 14 days before the driving
			// date and, under aging method 1, ignores transactions dated after it; only customers
			// with an amount in a past-due bucket, or in current under method 1, get the second
			// pass.
			if(this.isOpenDebitArTransByAgingValues(arAgingMethod,dtoARDebt)) {
				/*
				 * If it is an open debit based on rciArDebtDaysOverdue (RCIARDEBTDAYSOVERDUE) days lower,
				 * calculate the aging values at the driving date
				 */
				dtoARDebt = this.calculateAgingValues(stop, cust, drivingDate, false, custIdArTranssMap);
				arDebtList.add(dtoARDebt);
			}
		}
		
		return arDebtList;
	}


    /**
     * Counts the stops getOpenDebitARTransactions would list, using only the first pass.
     */
    public int getOpenDebitARTransactionsCount(long routeControlId) throws ServerArchipelException {
        int count = 0;

        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(routeControlId);
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(),custIdArTranssMap));
        int rciArDebtDaysOverdue =  systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod =  systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        for (Stop stop : stops) {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            DTOAccountsReceivable dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);

            if(isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt)) count++;
        }

        return count;
    }

    private boolean isOpenDebitArTransByAgingValues(int arAgingMethod, DTOAccountsReceivable dtoARDebt) {
        // Current amounts mark an open debit only under aging method 1; every method counts the
        // 30, 60, 90 and 120 buckets.
        return (arAgingMethod == 1 && dtoARDebt.getCurrent() != 0) ||
                dtoARDebt.getAge30() != 0 ||
                dtoARDebt.getAge60() != 0 ||
                dtoARDebt.getAge90() != 0 ||
                dtoARDebt.getAge120() != 0;
    }

    private void updateCustIdArTransactionsMap(long custId, Map<Long, List<ARTransaction>> custIdArTransactionsMap) {
        // A customer on several stops is queried again and its entry overwritten; errors are only
        // logged, and a failed first lookup leaves no entry, which ages as empty.
        SelectionCriteria sc1 = new SelectionCriteria();
        sc1.addCondition("customer", 1, custId, 9);

        try {
            custIdArTransactionsMap.put(custId, billingService.getARTransForAragingControlForWebRCI(sc1));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "Error retrieving arAgingControl");
        }
    }

    private DTOAccountsReceivable calculateAgingValues(Stop stop, Customer cust, LocalDate date, boolean lowerDateOnly, Map<Long, List<ARTransaction>> custIdArTranssMap) {
        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
        try {
            // A fresh SelectionCriteria per call, since the web aging call removes its conditions.
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("from_date", 1, date, 9);
            sc1.addCondition("lowerDateOnly", 1, lowerDateOnly, 9);
            arAgingControlDTO = billingService.getFinancialAggingInformationForWebRCI(sc1, custIdArTranssMap.get(cust.getID()));
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error retrieving arAgingControl");
        }

        DTOAccountsReceivable dtoAccountsReceivable = new DTOAccountsReceivable();
        dtoAccountsReceivable.setStopNumber(stop.getStopNumber());
        dtoAccountsReceivable.setCustomerNumber(cust.getNumber());
        dtoAccountsReceivable.setCustomerName(cust.getName());
        dtoAccountsReceivable.setCurrent(arAgingControlDTO.getAmountCurrent());
        dtoAccountsReceivable.setAge30(arAgingControlDTO.getAmount30());
        dtoAccountsReceivable.setAge60(arAgingControlDTO.getAmount60());
        dtoAccountsReceivable.setAge90(arAgingControlDTO.getAmount90());
        dtoAccountsReceivable.setAge120(arAgingControlDTO.getAmount120());
        // Unapplied credit is rounded to the customer's currency decimals; the total is the bucket
        // sum minus the unrounded unapplied credit.
        dtoAccountsReceivable.setUnappliedCredit(ABSNumberUtils.round(arAgingControlDTO.getAmountUnapplied(), cust.getCurrency().getInvoiceAmountDecimals()));
        double total = arAgingControlDTO.getAmountCurrent() + arAgingControlDTO.getAmount30() + arAgingControlDTO.getAmount60() + arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()
                - arAgingControlDTO.getAmountUnapplied();

        dtoAccountsReceivable.setTotal(total);
        return dtoAccountsReceivable;
    }

    public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException {
        pdRouteControl.updateColumn("ROUTECONTROL", "routeListPrinted", routeControlId, "Y");
    }

    public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException {
        pdRouteControl.updateColumn("ROUTECONTROL", "routesettlementprinted", routeControlId, "Y");
    }

    public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException {
        DTOBlockSettlement dtoBlockSettlement = new DTOBlockSettlement();

        // Three independent checks over the route controls fill the block-settlement DTO.
        dtoBlockSettlement.setHasInvoiceAdjustmentsNotApproved(pdRouteTransaction.hasInvoiceAdjustmentsNotApproved(routeControlIDList));
        dtoBlockSettlement.setHasRoutesAlreadySettled(pdRouteControl.hasRoutesAlreadySettled(routeControlIDList));
        dtoBlockSettlement.setHasOpenTransactionsForContract(pdRouteTransaction.hasOpenTransactionsForContract(routeControlIDList));

        return dtoBlockSettlement;
    }

    public void updateRouteTransactionsFromWebXReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(linesChanged)) {
            return;
        }

        // Reason codes and rebill flags are stored; with INVOICELINEADJAPPROVERULE 0 the reason
        // code is also copied to each linked invoice line. Each invoice line may appear only once,
        // since Collectors.toMap throws IllegalStateException on a repeated key.
        pdRouteTransaction.updateRouteTransactionsReasonCodeAndRebill(linesChanged);

        if (systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE") == 0) {
            Map<Long, Long> invoiceLineReasonCodeIds = linesChanged.stream()
                    .collect(Collectors.toMap(rt -> rt.getInvoiceLine().getID(), rt -> rt.getReasonCode().getID()));
            pdInvoiceLine.updateInvoiceLineReasonCode(invoiceLineReasonCodeIds);
        }
    }

    public void updateRouteTransactionsFromWebXApproveReject(List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
            return;
        }

        // Only transactions whose approval status changed are written, with one update per new
        // status.
        Map<Integer, List<RouteTransaction>> routeTransactions = approveRejectRouteTransactionsChanged.parallelStream()
                .filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
                .collect(Collectors.groupingBy(e -> e.getApprovalStatus()));

        for (Map.Entry<Integer, List<RouteTransaction>> entry : routeTransactions.entrySet()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(entry.getValue(), entry.getKey());
        }
    }

    public void calculateMinimumInvoiceValue(List<RouteTransaction> routeTransactions, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus) throws ServerArchipelException {
        List<Long> invoiceHeadersIDList = new ArrayList<>();

        // With approval changes, the headers of changed transactions on lines subject to minimum
        // are recalculated; otherwise only the first transaction's header, when it has no invoice
        // line or one subject to minimum. The rows are fetched with the flag true.
        if (changeApprovalStatus) {
            invoiceHeadersIDList = filterWebXTransactionsByStatusAndGroupByInvoiceHeader(routeTransactions);
        } else {
            RouteTransaction addedOrModifiedRTInWebX = routeTransactions.get(0);
            if (addedOrModifiedRTInWebX.getInvoiceLine() == null || addedOrModifiedRTInWebX.getInvoiceLine().isSubjectToMinimum()) {
                invoiceHeadersIDList = Arrays.asList(addedOrModifiedRTInWebX.getInvoiceHeader().getID());
            }
        }
        List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, true);
        calculateMinimumInvoiceValue(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices, reasonCodesPerRTType);
    }

    private void calculateMinimumInvoiceValue(List<Long> invoiceHeadersIDList,
            List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

        // Per header: the customer minimum minus the total subject to minimum gives the
        // difference, which is applied to the header's minimum invoice amount line (type 17) if
        // there is one. Example: minimum 100 and total 80 give 20.
        for (Long invoiceHeaderID : invoiceHeadersIDList) {
            List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
                    .filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID)
                    .collect(Collectors.toList());
            double customerMinimumInvoiceAmount = getCustomerMinimumInvoiceAmount(routeTransactionsAndInvoiceLinesForProcessedInvoices, invoiceHeaderID);

            double totalSubjectToMin = calculateTotalSubjectToMinimum(allRouteTransactionsAndInvoiceLinesForInvoice);
            double difference = customerMinimumInvoiceAmount - totalSubjectToMin;

            Optional<DTOMinInvoiceAmount> routeTransactionForMinimumInvoiceAmount = allRouteTransactionsAndInvoiceLinesForInvoice
                    .stream()
                    .filter(rt -> rt.getInvoiceLineTypeID() == 17)
                    .findFirst();

            if (routeTransactionForMinimumInvoiceAmount.isPresent()) {
                calculateMinimumInvoiceLineAmount(difference, routeTransactionForMinimumInvoiceAmount.get(), reasonCodesPerRTType);
            }
        }
    }

    public void updateInvoiceHeaderAmounts(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) throws ServerArchipelException {
        // Recomputes the stored header totals for the headers of the given transactions; see
        // getInvoiceHeadersIDList for which headers are included.
        List<Long> invoiceHeadersIDList = getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);
        List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, false);
        updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
    }

    private double getPayThisAmountForCurrentLine(DTOMinInvoiceAmount currentInvLineRouteTrx) {
        // Pay-this share of one row. Non-extending lines add only the adjustment of a type 9 line
        // with route transaction type 703 that is pending (0) or approved (1). Extending lines add
        // their amount plus the adjustment when a route transaction exists and is pending or
        // approved. Example: amount 50 with an approved -10 adjustment gives 40, and a rejected
        // one (status 2) gives 50.
        if (!currentInvLineRouteTrx.isExtend()) {
            if (currentInvLineRouteTrx.getInvoiceLineTypeID() == 9 &&
                    currentInvLineRouteTrx.getRouteTransactionTypeID() == 703 &&
                    (currentInvLineRouteTrx.getApprovalStatus() == 1 ||
                            currentInvLineRouteTrx.getApprovalStatus() == 0)) {
                return currentInvLineRouteTrx.getDoubleValue1();
            }
        } else {
            if (currentInvLineRouteTrx.getRouteTransactionTypeID() > 0 &&
                    (currentInvLineRouteTrx.getApprovalStatus() == 1 ||
                            currentInvLineRouteTrx.getApprovalStatus() == 0)) {
                return currentInvLineRouteTrx.getAmount() + currentInvLineRouteTrx.getDoubleValue1();
            } else {
                return currentInvLineRouteTrx.getAmount();
            }
        }
        return 0;
    }

    private void updateInvoiceHeaderAmounts(List<Long> invoiceHeadersIDList,
            List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
        for (Long invoiceHeaderID : invoiceHeadersIDList) {
            updateInvoiceHeaderAmounts(invoiceHeaderID, routeTransactionsAndInvoiceLinesForProcessedInvoices);
        }
    }

    private double updateInvoiceHeaderAmounts(Long invoiceHeaderID,
            List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
        List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
                .filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());

        // Totals for one header; minus and plus adjustments sum every negative or positive
        // adjustment whatever its approval status. payThisAmount is also returned.
        double payThisAmount = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .mapToDouble(rt -> getPayThisAmountForCurrentLine(rt)).sum();
        // Types 18 and 14 are left out of the pre-VAT total even though they extend. As in
        // payThisAmount, a rejected adjustment (status 2) is left out.
        double totalAmountExcludingVat = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.isExtend() && rt.getInvoiceLineTypeID() != 18 && rt.getInvoiceLineTypeID() != 14)
                .mapToDouble(rt -> rt.getAmount() + (rt.getApprovalStatus() == 1 || rt.getApprovalStatus() == 0 ? rt.getDoubleValue1() : 0)).sum();
        double totalMinusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.getDoubleValue1() < 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
        double totalPlusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.getDoubleValue1() > 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
        pdInvoiceHeader.updateInvoiceHeaderAmounts(payThisAmount, totalAmountExcludingVat, totalMinusAdjustments, totalPlusAdjustments, invoiceHeaderID, null, -1.0);
        return payThisAmount;
    }

    /**
     * Distinct header IDs: the headers of all transactions when changeApprovalStatus is false,
     * otherwise only of those whose status changed; null gives an empty list.
     */
    protected static List<Long> getInvoiceHeadersIDList(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) {
        List<Long> invoiceHeadersIDList = new ArrayList<>();
        if (routeTransactions != null) {
            invoiceHeadersIDList = routeTransactions.stream()
                    .filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() || !changeApprovalStatus)
                    .map(rt -> rt.getInvoiceHeader().getID()) .distinct().collect(Collectors.toList());
        }
        return invoiceHeadersIDList;
    }

    /**
     * Total subject to minimum, leaving out the minimum line (type 17) itself and counting only
     * lines subject to minimum. Type 9 lines count amount plus adjustment when they have no route
     * transaction and extend, or a pending or approved one; other types go through
     * calculateTotalSubjectToMin. Transactions not linked to an existing invoice line add their
     * adjustment value.
     */
    private static double calculateTotalSubjectToMinimum(List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice) {
        double totalSubjectToMin = 0;

        // Lines subject to minimum, excluding the minimum invoice amount line itself
        for (DTOMinInvoiceAmount rt : allRouteTransactionsAndInvoiceLinesForInvoice) {
            if (rt.getInvoiceLineTypeID() != 17 && rt.isSubjectToMinimum() && rt.isRouteTransactionLinkedToExistingInvoiceLine()) {
                if (rt.getInvoiceLineTypeID() == 9 && ((rt.getRouteTransactionID() <= 0 && rt.isExtend())
                        || (rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1 || rt.getApprovalStatus() == 0)))) {
                    totalSubjectToMin += rt.getAmount() + rt.getDoubleValue1();
                } else if (rt.getInvoiceLineTypeID() != 9) {
                    totalSubjectToMin += calculateTotalSubjectToMin(rt);
                }
            }
        }

        totalSubjectToMin += allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.isSubjectToMinimum() && !rt.isRouteTransactionLinkedToExistingInvoiceLine()).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();

        return totalSubjectToMin;
    }

    private static double calculateTotalSubjectToMin(DTOMinInvoiceAmount rt) {
        // Amount plus adjustment for a pending or approved route transaction, the bare amount
        // otherwise.
        return rt.getRouteTransactionID() > 0
                && (rt.getApprovalStatus() == 1
                || rt.getApprovalStatus() == 0)
                ? rt.getAmount() + rt.getDoubleValue1()
                : rt.getAmount();
    }

    private static double getCustomerMinimumInvoiceAmount(List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices,
            Long invoiceHeaderID) {
        // Minimum amount from the header's first row, 0 when the header has no rows.
        return routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
                .filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID)
                .mapToDouble(DTOMinInvoiceAmount::getMinInvoiceAmount).findFirst().orElse(0);
    }

    private static List<Long> filterWebXTransactionsByStatusAndGroupByInvoiceHeader(List<RouteTransaction> routeTransactions) {
        // Changed transactions whose invoice has minimum lines linked and whose own invoice line,
        // which must not be null here, is subject to minimum.
        return routeTransactions.stream()
                .filter(
                        rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() && rt.invoiceHasMinInvLinesLinked() && rt.getInvoiceLine().isSubjectToMinimum())
                .map(rt -> rt.getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
    }

    /**
     * Brings the minimum invoice amount line to the difference between the customer minimum and the total
     * subject to minimum, creating a route transaction when none exists yet or updating the existing one.
     *
     * @param difference                   diff
     * @param minInvoiceAmountTrans        min inv amount trans
     * @param reasonCodesPerRTType map containing reason codes per route trans type
     * @throws ServerArchipelException exception
     */
    private void calculateMinimumInvoiceLineAmount(double difference, DTOMinInvoiceAmount minInvoiceAmountTrans, Map<Integer, Long> reasonCodesPerRTType)
            throws ServerArchipelException {

        double minAmountLineValue = (difference <= 0) ? -minInvoiceAmountTrans.getAmount() : difference - minInvoiceAmountTrans.getAmount();

        if (minInvoiceAmountTrans.getRouteTransactionID() == 0L) {
            if (minAmountLineValue != 0) {
                InvoiceHeader ih = new InvoiceHeader(minInvoiceAmountTrans.getInvoiceHeaderID());
                ih.setStop(new Stop(minInvoiceAmountTrans.getStopID()));
                ih.setRouteControl(new RouteControl(minInvoiceAmountTrans.getRouteControlID()));
                InvoiceLine il = new InvoiceLineProduct();
                il.setID(minInvoiceAmountTrans.getInvoiceLineID());
                createRouteTransaction(ih, il, minAmountLineValue, reasonCodesPerRTType);
            }
        } else {
            updateRouteTransaction(minInvoiceAmountTrans.getRouteTransactionID(), minAmountLineValue, reasonCodesPerRTType);
        }
    }

    /**
     * 701 for zero or negative adjustments, 702 for positive ones; the callers' reason code maps
     * need both keys, because the Long looked up is unboxed.
     */
    protected static int getRTType(double doubleValue1) {
        return (doubleValue1 <= 0) ? 701
                : 702;
    }

    /**
     * New adjustment transaction, approved at once by the session user, with type and reason taken
     * from the sign of the value.
     */
    protected void createRouteTransaction(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, double doubleValue1, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
        long reasonCodeID = reasonCodesPerRTType.get(getRTType(doubleValue1));

        RouteTransaction rt = new RouteTransaction();
        rt.setRouteControl(invoiceHeader.getRouteControl());
        rt.setReasonCode(new ReasonCode(reasonCodeID));
        rt.setStop(invoiceHeader.getStop());
        rt.setInvoiceHeader(invoiceHeader);
        rt.setInvoiceLine(invoiceLine);
        rt.setDoubleValue1(doubleValue1);
        rt.setDoubleValue6(0.0);
        rt.setStringValue10("N");
        rt.setRouteTransactionType(new RouteTransactionType(getRTType(doubleValue1)));
        rt.setApprovalStatus(1);
        rt.setApprovedBySystemUserID(getSession().getSysUserProfile().getID());
        rt.setApprovalTimestamp(LocalDateTime.now());
        pdRouteTransaction.create(rt);
    }

    /**
     * Updates the value, user, time, reason code and type, which follow the sign of the new value.
     */
    private void updateRouteTransaction(long routeTransactionID, double doubleValue1, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
        long reasonCodeID = reasonCodesPerRTType.get(getRTType(doubleValue1));

        HashMap<String, Object> updateColumns = new HashMap<>();
        updateColumns.put("DOUBLEVALUE1", doubleValue1);
        updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
        updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
        updateColumns.put("REASONCODE_ID", reasonCodeID);
        updateColumns.put("ROUTETRANSACTIONTYPE_ID", getRTType(doubleValue1));
        helperService.updateColumns("ROUTETRANSACTION", "ROUTETRANSACTION_ID", routeTransactionID, updateColumns);
    }


	public void updateSpecialChargesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType,
			boolean changeApprovalStatus) throws ServerArchipelException {
		// Finds the invoices whose special charges must be recalculated: with approval changes,
		// distinct headers of changed transactions that have a real invoice line (ID not -1);
		// otherwise the first transaction's header, only when it has such a line and line type 16
		// is defined for the plant.
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
			return;
		}
		List<InvoiceHeader> invoicesWithRTs = new ArrayList<>();
		if (changeApprovalStatus) {
			invoicesWithRTs = approveRejectRouteTransactionsChanged.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() && rt.getInvoiceLine() != null && rt.getInvoiceLine().getID() != -1).map(rt -> rt.getInvoiceHeader())
					.distinct().collect(Collectors.toList());
		} else {
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);
			if (processedRouteTransInWebX.getInvoiceLine() == null || processedRouteTransInWebX.getInvoiceLine().getID() == -1
					|| !pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(16)) {
				return;
			}
			// The web hands the header by its id alone: its customer, invoice date and currency
			// are loaded for the price lookup. A header without a stop takes the transaction's
			// stop before recalculation.
			pdInvoiceHeader.loadInfo(processedRouteTransInWebX.getInvoiceHeader());
			// Loaded first so that the header's customer, invoice date and currency are filled for
			// the price lookup.
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null) {
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			}
			invoicesWithRTs = Arrays.asList(processedRouteTransInWebX.getInvoiceHeader());
		}
		for (InvoiceHeader invoiceHeader : invoicesWithRTs) {
			updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType);
		}
	}

	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		// Active special charge price lists (type 10) at the invoice date, shared by both passes.
		// The second pass, for charges applied over special charges, reads its amounts after the
		// first pass has written its adjustments.
		List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(),
				10, invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, false);
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, true);
	}

	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType,
			List<PriceListPerCustomer> specialChargePriceLists, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		Map<CustomerSpecialChargeComparable, Double> getOverAmounts = pdRouteTransaction.getOverAmountsPerSpecialCharge(invoiceHeader.getID(),
				appliedOverSpecialCharges);
		for (Map.Entry<CustomerSpecialChargeComparable, Double> entry : getOverAmounts.entrySet()) {
			updateRouteTransactionForSpecialCharge(invoiceHeader, (CustomerSpecialCharge) entry.getKey(), entry.getValue(), reasonCodesPerRTType,
					specialChargePriceLists);
		}
	}

	private void updateRouteTransactionForSpecialCharge(InvoiceHeader invoiceHeader, CustomerSpecialCharge csc, Double overAmount,
			Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists) throws ServerArchipelException {
		// The special charge line (type 16) for the charge code; the query returns its route
		// transaction ID in temporarDummyID and the current adjustment in adjustmentPDAAmount.
		// Without a line there is nothing to do.
		InvoiceLine specialChargeInvoiceLine = pdRouteTransaction.getInvoiceLineAndRouteTransaction(invoiceHeader.getID(),
				16, csc.getCode());
		if (specialChargeInvoiceLine == null) {
			return;
		}
		GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, csc,
				invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		long routeTransactionID = specialChargeInvoiceLine.getTemporarDummyID();
		double routeTransactionDoubleValue1 = specialChargeInvoiceLine.getAdjustmentPDAAmount();

		double newSpecialChargeAmount = calculateSpecialChargeAmount(overAmount, csc, currentPrice, invoiceHeader.getInvoiceDate(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		// Adjustment is the recalculated charge minus the invoiced amount. Example: invoiced 12
		// and new 15 give +3, and an existing transaction already at +3 is not written again. A
		// zero adjustment resets an existing transaction to 0.
		double adjustedAmount = newSpecialChargeAmount - specialChargeInvoiceLine.getAmount();
		if (ABSNumberUtils.compareDoubles(adjustedAmount, 0) != 0) {
			if (routeTransactionID <= 0) {
				createRouteTransaction(invoiceHeader, specialChargeInvoiceLine, adjustedAmount, reasonCodesPerRTType);
			} else if (ABSNumberUtils.compareDoubles(adjustedAmount, routeTransactionDoubleValue1) != 0) {
				updateRouteTransaction(routeTransactionID, adjustedAmount, reasonCodesPerRTType);
			}
		} else if (routeTransactionID > 0) {
			updateRouteTransaction(routeTransactionID, 0, reasonCodesPerRTType);
		}
	}

	private static double calculateSpecialChargeAmount(double overAmount, CustomerSpecialCharge csc, GenericSpecialChargePrice currentPrice, Date invoiceDate,
			int invoiceAmountDecimals) {
		// Percentage from the current price, else the charge's active percentage. The minimum
		// applies only for a positive base, and the maximum only when it is above the minimum.
		// Example: base 5000 at 2 percent gives 100, which a maximum of 80 caps to 80; base 1000
		// gives 20, which a minimum of 25 raises to 25. The result is rounded to the invoice
		// decimals.
		double percentage = currentPrice != null ? currentPrice.getPercentage() : csc.getActivePercentage(invoiceDate);
		double amount = overAmount * percentage / 100;
		double spcMinAmount = 0;
		double spcMaxAmount = 0;
		if ((csc.isHasMinim() || (currentPrice != null && currentPrice.getMinimumAmount() > 0))) {
			spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
			if (amount < spcMinAmount && overAmount > 0) {
				amount = spcMinAmount;
			}
		}
		if ((csc.isHasMaxim()) || (currentPrice != null && currentPrice.getMaximumAmount() > 0)) {
			spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
			if (amount > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount) {
				amount = spcMaxAmount;
			}
		}
		amount = ABSNumberUtils.round(amount, invoiceAmountDecimals);
		return amount;
	}

	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		// Transactions are recreated for adjust-all-to-0, then the header totals are recalculated
		// from what the database now holds.
		pdRouteTransaction.deleteAndRecreateRouteTransactionsForAdjustAllTo0(routeTransaction);

		List<Long> invoiceHeadersIDList = Arrays.asList(routeTransaction.getInvoiceHeader().getID());

		// pull all route transactions and their invoice lines for all the invoices
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(routeTransaction.getInvoiceHeader().getID()), false);
		// update header amounts
		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}

	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		// Deletes the full credit transactions and returns the recalculated pay-this amount of the
		// header.
		pdRouteTransaction.deleteRouteTransactionsForFullCreditOnWebX(invoiceHeaderDto);		
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(invoiceHeaderDto.getID()), false);
		// update invoice Header, totalAmountExcl
        return updateInvoiceHeaderAmounts(Long.valueOf(invoiceHeaderDto.getID()), routeTransactionsAndInvoiceLinesForProcessedInvoices);		
	}

	public void updateRouteTransactionAdditionalFromWebX(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) throws ServerArchipelException {
		// pull reason code per change approval status of route transactions
		List<Integer> routeTransactionTypeIDs = Arrays.asList(702, 701);
		Map<Integer, Long> reasonCodesPerRTType = pdRouteTransTypeReasonCode.getReasonCodeIDsPerRTTypes(routeTransactionTypeIDs);

		updateSpecialChargesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		calculateMinimumInvoiceValue(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		Main.getBean(VertexCalculateTaxService.class).calculateTaxesForVertexTax(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		updateInvoiceHeaderAmounts(routeTransactions, changeApprovalStatus);

	}

	public void markReadyForTransferToPDA(RouteControl routeControl) throws ServerArchipelException {
		// Only eligible route controls are marked; errors go to the handler with the route number.
		if (isRouteEligible(routeControl)) {
			try {
				pdRouteControl.updateMarkReadyForTransfer(routeControl.getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, "Error in marking route control as ready to transfer with number = " + routeControl.getRoute().getRouteNumber());
			}
		}
	}

	public boolean isRouteEligible(RouteControl routeControl) {
		// Eligible means PDA status 0, invoice generation status 3, and a route driver with a
		// mobile device.
		return routeControl.getPocketPCStatus() == 0 && routeControl.getInvoicesGenStatus() == 3
				&& routeControl.getRoute().getDriver() != null && routeControl.getRoute().getDriver().getMobileDevice() != null;
	}

	public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
		List<StopVO> ret = new ArrayList<>();
		// DELETENOTVISITEDSTOPS 4 returns the not-visited stops per route control and ignores sc;
		// otherwise each route control gets its own copy of sc with its ID added.
		int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
		for (Long id : rcIds) {
			SelectionCriteria localSC = (SelectionCriteria) sc.makeCopy();

			localSC.addCondition("routeControl", 1, id, 9);
			if (deleteNotVisitedStopsValue == 4) {
				ret.addAll(pdStop.getNotVisitedStops(id));
			} else {
				ret.addAll((Collection<? extends StopVO>) pdStop.getCollection(localSC, true, id, false));
			}
		}
		return ret;
	}

	private void putAllAdjustmentsToRejectForVisitUndeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
		// Rejects (status 2) the in-memory adjustments of one invoice, except special charge (16),
		// minimum (17) and tax (18) lines and transactions without invoice line, then stores
		// status 2 and recalculates the header with approval-change rules.
		if (ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
			return;
		}
		List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream().filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID).collect(Collectors.toList());
		lstRTOnInv.forEach(rt -> {
			if (rt.getInvoiceLine() != null && rt.getInvoiceLine().getInvoiceLineType().getID() != 18L
					&& rt.getInvoiceLine().getInvoiceLineType().getID() != 16L
					&& rt.getInvoiceLine().getInvoiceLineType().getID() != 17L) {
				rt.setApprovalStatus(2);
			}
		});

		pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 2);

		// update header
		updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
	}

	private void putAllAdjustmentsToApproveForVisitDeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
		// Turns rejected adjustments of the invoice back to approved and recalculates its totals.
		if (ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
			return;
		}
		List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream().filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID).collect(Collectors.toList());
		lstRTOnInv.forEach(rt -> {
			if (rt.getApprovalStatus() == 2) {
				rt.setApprovalStatus(1);
			}
		});

		pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 1);
		updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
	}

	private void calculateTotalAmtExclVatForVisit(long invoiceHeaderID, double payThisAmount) throws ServerArchipelException {
		// Total excluding VAT is pay-this minus amount and adjustment of the tax lines (type 18).
		// Example: pay-this 121 with tax 21 gives 100.
		List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader
				.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceHeaderID, false, true).stream().filter(dto -> dto.getInvoiceLineTypeId() == 18L)
				.collect(Collectors.toList());
		double amountAndAdjForTaxes = 0;
		for (DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
			amountAndAdjForTaxes += dtoElem.getAmount() + dtoElem.getAdjValue();
		}
		double totalAmtExclVat = payThisAmount - amountAndAdjForTaxes;
		HashMap<String, Object> updateFields = new HashMap<String, Object>();
		updateFields.put("TOTALAMOUNTEXCLVAT", totalAmtExclVat);

		helperService.updateColumns("INVOICEHEADER", "INVOICEHEADER_ID", invoiceHeaderID, updateFields);
	}

	/**
	 * 
	 * @param stop
	 * @param unableToDeliver
	 * @param reasonCode
	 * @param routeControlID
	 * @param rejectRTWearerMaintenance - Flag used to also reject the wearer maintenance route transactions of the stop when it is set as undeliverable.
	 * @throws ServerArchipelException
	 */
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance)
			throws ServerArchipelException {
		// A null stop changes nothing.
		if (stop == null) {
			return;
		}

		// Adjustments of the stop on this route control, including special charge and tax lines.
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
		conditions.addCondition("stop", 1, Long.valueOf(stop.getID()), 9);
		conditions.addCondition("showAdjustedSpecialChargeLines", 1, Boolean.TRUE, 9);
		conditions.addCondition("showAdjustedTaxLines", 1, Boolean.TRUE, 9);

		List<RouteTransaction> lstRtPerStop = pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);

		stop.setReasonCode(unableToDeliver ? reasonCode : null);
		long stopReasonId = -1;
		if (stop.getReasonCode() != null) {
			stopReasonId = stop.getReasonCode().getID();
		}
		// The stop reason is -1 when delivering, and the last argument tells the update that the
		// stop has no reason.
		pdStop.updateStopReasonAndArrivalTime(stop.getID(), stopReasonId, stopReasonId <= 0);
		pdSoilTicket.cleanRouteStopInfo(stop.getID());

		// Invoices locked for auto-settle on the route assistant are left alone.
		List<InvoiceHeader> lstIh = stop.getInvoiceHeaders().stream().filter(ih -> !ih.isLockAndAutoSettleOnRA()).collect(Collectors.toList());

		for (InvoiceHeader invoiceHeader : lstIh) {
			if (unableToDeliver) {
				changeVisitStatusToUndeliverable(stop, lstRtPerStop, invoiceHeader, rejectRTWearerMaintenance);
			} else {
				changeVisitStatusToDeliverable(stop, lstRtPerStop, invoiceHeader);
			}
		}
		// Route control totals are refreshed once, after all invoices.
		if (ABSCollectionsUtils.isNotEmpty(lstIh)) {
			pdInvoiceHeader.updateRouteControlAfterChangeVisitStatusForStop(routeControlID);
		}

		// With UNFCUSTOM an undeliverable stop also gets an approved and processed route
		// transaction of type 202 carrying the stop's reason.
		if (unableToDeliver && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
			createUndeliverableRouteTransaction(stop, routeControlID);
		}
	}

	private void createUndeliverableRouteTransaction(Stop stop, long routeControlID) throws ServerArchipelException {
		RouteTransaction routeTransaction = new RouteTransaction();
		routeTransaction.setRouteTransactionType(new RouteTransactionType(202L));
		routeTransaction.setStop(stop);
		routeTransaction.setRouteControl(new RouteControl(routeControlID));
		routeTransaction.setProcessStatus(2);
		routeTransaction.setReasonCode(stop.getReasonCode());
		routeTransaction.setApprovalStatus(1);

		long currentSysUserID = getSession().getSysUserProfile().getID();
		routeTransaction.setCreationSystemUserID(currentSysUserID);
		routeTransaction.setApprovedBySystemUserID(currentSysUserID);
		routeTransaction.setApprovalTimestamp(LocalDateTime.now());
		routeTransaction.setProcessedBySystemUserID(currentSysUserID);
		routeTransaction.setProcessedTimestamp(LocalDateTime.now());
		pdRouteTransaction.create(routeTransaction);
	}

	private void changeVisitStatusToDeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Deliverable: pay-this goes back to the prebilled amount and is stored, adjustments are
		// approved again, which recalculates the header, and the total excluding VAT is derived
		// from the recalculated pay-this read back from the database.
		invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());

		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(), invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(),
				invoiceHeader.getTotalPlusAdjustment(), invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1",
				invoiceHeader.getCashCollected());

		putAllAdjustmentsToApproveForVisitDeliver(invoiceHeader.getID(), lstRtPerStop);
		double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());
		calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);
	}

	private void changeVisitStatusToUndeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader, boolean rejectRTWearerMaintenance)
			throws ServerArchipelException {
		// Undeliverable: adjustments are rejected and the header recalculated first; that pay-this
		// is read back before the header is zeroed, and it is the basis for the total excluding
		// VAT below.
		putAllAdjustmentsToRejectForVisitUndeliver(invoiceHeader.getID(), lstRtPerStop);

		double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());

		// generate invoice header amounts and update in db
		invoiceHeader.setCashCollected(0);
		invoiceHeader.setPayThisAmount(0);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);

		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(), invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(),
				invoiceHeader.getTotalPlusAdjustment(), invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1",
				invoiceHeader.getCashCollected());

		pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());
	
		calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);

		// Wearer maintenance transactions are rejected only with UNFCUSTOM and when the caller
		// asks for it.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && rejectRTWearerMaintenance) {
			pdRouteTransaction.rejectRTWearerMaintenance(stop.getID());
		}
	}

	/**
	 * Get the {@link InvoiceHeader} payThisAmount from the DB
	 * 
	 * @param invoiceHeaderId the {@link InvoiceHeader} ID
	 * @return the {@link InvoiceHeader} payThisAmount
	 * @throws ServerArchipelException
	 */
	public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
		// Reads the stored PAYTHISAMOUNT and parses it from its text form.
		return Double.parseDouble(HelperService.getObjectByCode("INVOICEHEADER", "PAYTHISAMOUNT", 1, new String[] { "INVOICEHEADER_ID" },
				new Long[] { Long.valueOf(invoiceHeaderId) }).toString());
	}

	public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
		pdRouteTransaction.updateNewRouteForUndeliverableStop(rtIds);

	}
}
