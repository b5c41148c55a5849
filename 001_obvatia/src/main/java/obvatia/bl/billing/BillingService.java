package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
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
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.delivery.IPDUnrelatedLoan;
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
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
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd'_'HH'h'mm";

    public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
        try {
            InvoiceHeader invoiceHeader = new InvoiceHeader(id);

            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);

            // The database info for manual invoice maintenance is refreshed before the header is
            // loaded.
            invoiceManualMaintenance.refreshDBInfoForManualIH();
            pdInvoiceHeader.load(invoiceHeader);

            pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());

            // Payment terms are loaded only when the customer has a debtor that carries billing
            // info.
            if (invoiceHeader.getCustomer().getDebtor() != null
                    && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(
                        invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }

            // debtor is loaded in the invoice header
            pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());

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

            if (invoiceHeader.getCustomer().getStates() != null) {
                pdStates.load(invoiceHeader.getCustomer().getStates());
            }

            if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
                pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());
            }

            if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
                pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());
            }

            if (invoiceHeader.getInvoiceHeaderClient() != null) {
                pdCustomer.loadCustomerResidentialSettings(invoiceHeader.getCustomer());
                Client clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                Client client;
                // If the client was deleted, a bare client with empty billing info stands in, and
                // the header carries an exception naming the client. The invoice can still be
                // shown, and the name and number are copied from the header either way.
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
                client.setName(clientFromIH.getName());
                client.setClientNumber(clientFromIH.getClientNumber());

                if (client.getBillingInfo().getInvoiceCategory() != null) {
                    pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
                }

                // The client gets the invoice date of this header.
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);
            }

            // Purchase order data is attached only when the contract PO module is licensed.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
                setDummyPOAndContractPOList(invoiceHeader);
            }

            invoiceManualMaintenance.refreshTaxableCountry(invoiceHeader.getCustomer().getID());

            return invoiceHeader;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public void setDummyPOAndContractPOList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(invoiceHeader.getCustomer().getID());
        invoiceHeader.getCustomer().setContractPurchaseOrderType(contractPOType);
        // Only contract purchase order types 0 and 3 get the invoice's purchase order and the list
        // of contract POs with remaining values. For other types these fields are left unset,
        // although the type itself is always stored on the customer.
        if (contractPOType == 0 || contractPOType == 3) {
            invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
            invoiceHeader.setContractPOList(
                    pdContractPurchaseOrder.getListDtoContractPOWithRemainedValues(
                            invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate()));
        }
    }

    public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoForExport(obj);
    }

    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID);
    }

    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID, languageCode);
    }

    public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        Date refferenceDate = null;
        boolean lowerDateOnly = false;
        try {
            // Both date conditions are read and then removed from the criteria so they are not
            // passed on as filters to the AR transaction query. When both are present, "from_date"
            // wins because it is read second.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("from_date");
            if (co != null) {
                refferenceDate = java.sql.Date.valueOf((LocalDate) co.value);
                sc.removeCondition(co);
            }

            // The flag is taken out of the criteria before the query runs, for the same reason as
            // the dates.
            co = sc.getConditionForField("lowerDateOnly");
            if (co != null) {
                lowerDateOnly = (Boolean) co.value;
                sc.removeCondition(co);
            }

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

    public ARAgingControlDTO getFinancialAggingInformationForWebRCI(SelectionCriteria sc, List<ARTransaction> data)
            throws ServerArchipelException {
        // An empty or null list returns an empty DTO before any conditions are read or removed
        // from the criteria.
        if (ABSSystemUtils.isEmpty(data)) {
            return new ARAgingControlDTO();
        }

        Date refferenceDate = null;
        boolean lowerDateOnly = false;
        try {
            // Conditions are removed while being read, so the same criteria object cannot supply
            // these values to a later call.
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
        return (ARAgingControlDTO) Collections.emptyList();
    }

    public ARAgingControlDTO getFinancialAggingInformationForExternalARTable(long customerId) {
        ARAgingControlDTO arbalance = null;
        try {
            // Failures are logged only and give a null result instead of being raised to the
            // caller.
            arbalance = pdArBalance.getARAgingBalanceFromExternalSource(customerId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ARAging Data for customerID " + customerId);
        }
        return arbalance;
    }

    public ARAgingControlDTO populateAgeAmounts(List data, Date refferenceDate, boolean lowerDateOnly)
            throws ServerArchipelException {
        if (data == null || data.isEmpty()) {
            return new ARAgingControlDTO();
        }

        // With no reference date the aging runs against the current system time; "from_date" and
        // the delinquency-letter date are the only sources of a reference date.
        Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
        Date dueDate;
        Date dueDateMin = null;
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        // One DTO accumulates the totals for all transactions, so every bucket is a running sum
        // across the list.
        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO(); //initialized only once

        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;
        int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumber(currentDate);

        // Method 1 ages linearly by days since the transaction date, method 2 buckets by calendar
        // months, and any other value ages by days past the payment-terms due date.
        int settingAragingMethod = getARAggingMethod();
        // The four month boundaries are only computed for method 2; for the other methods they
        // stay null and are never read.
        if (settingAragingMethod == 2) {
            startDate = getStartDate(1, currentMonth, currentYear);
            startDate30 = getStartDate(2, currentMonth, currentYear);
            startDate60 = getStartDate(3, currentMonth, currentYear);
            startDate90 = getStartDate(4, currentMonth, currentYear);
        }

        for (Iterator it = data.iterator(); it.hasNext(); ) {
            ARTransaction at = (ARTransaction) it.next();
            // The open amount is the original amount minus what has already been applied, so fully
            // applied transactions add zero to every bucket.
            double amount = at.getAmount() - at.getTotalAppliedAmount();
            boolean continueLoop = true;
            switch (settingAragingMethod) {
                case 1:
                    long age;
                    if (currentDate != null && at.getArtransactionDate() != null) {
                        // age in days
                        age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / 86400000L;
                    } else {
                        age = 0;
                    }

                    // With lowerDateOnly set, transactions dated after the reference date are
                    // skipped entirely, including their credit amount, because continueLoop stays
                    // false and the unapplied total below is not touched.
                    if (lowerDateOnly && age < 0) {
                        continueLoop = false;
                    } else {
                        setArAgingControlAmountsMethodLinear(age, amount, arAgingControlDTO, at);
                    }

                    break;
                case 2:
                    // Only debits are bucketed in the month-based and due-date methods; credits go
                    // only to the unapplied amount below.
                    if ("D".equals(at.getDebitCredit())) {
                        setArAgingControlAmountsMethodMonthBased(
                                amount, arAgingControlDTO, startDate, startDate30, startDate60, startDate90, at);
                    }
                    break;
                default:
                    // A transaction without an invoice header is aged from its own date, since
                    // there are no payment terms to take a due date from.
                    if (at.getInvoiceHeader() == null) { //the transaction could be a payment
                        dueDate = at.getArtransactionDate();
                    } else {
                        dueDate = at.getInvoiceHeader() != null
                                ? ((InvoiceHeader) at.getInvoiceHeader()).getPaymentTermsDueDate() : null;
                    }

                    // Transactions with no due date are left out of every bucket and, being
                    // skipped, are also not added to the unapplied credit total.
                    if (dueDate == null) {
                        continueLoop = false;
                    } else {
                        // The earliest due date is tracked only for the AMM company code, and only
                        // set on the result at the end for that company. Any failure while
                        // comparing dates is ignored, so the earlier minimum is kept.
                        if (isAMM) {
                            try {
                                Date dueDateSql = new Date(dueDate.getTime());
                                dueDateMin = dueDateMin == null ? dueDateSql : ABSServerUtils.getMinDate(dueDateMin,
                                                                                                         dueDateSql);
                            } catch (Exception ignore) {
                            }
                        }

                        long days = ABSDateUtils.getNoDaysInBetween(currentDate, dueDate);
                        // A due date on or after the reference date counts as current no matter
                        // how many days apart the two dates are.
                        boolean currentDayMinor = ABSDateUtils.compareSQLDates(currentDate, dueDate) <= 0;
                        if ("D".equals(at.getDebitCredit())) {
                            setArAgingControlAmountsBasedOnCurrentDayMinor(amount, arAgingControlDTO, days,
                                                                           currentDayMinor);
                        }
                    }
                    break;
            }

            // Credits add their open amount to the unapplied total unless this transaction was
            // skipped above; with method 2, credits are never skipped.
            if (continueLoop && "C".equals(at.getDebitCredit())) {
                arAgingControlDTO.setAmountUnapplied(arAgingControlDTO.getAmountUnapplied() + amount);
            }
        }

        if (isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }

        return arAgingControlDTO;
    }

    /**
     * Exactly one bucket gets the amount. Current applies when the due date is not yet passed.
     * Otherwise days past due choose the bucket: up to 30, 31 to 60, 61 to 90, or over 90 into the
     * 120 bucket. For example, 45 days overdue lands in amount60.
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
     * Each boundary is exclusive on its lower side and inclusive on its upper side, so a
     * transaction dated exactly on a boundary falls into the older bucket. The last branch catches
     * everything on or before startDate90.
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
}
