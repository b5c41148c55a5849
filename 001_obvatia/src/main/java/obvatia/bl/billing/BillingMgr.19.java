package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineSubType;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerCreditCardHist;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private IPDSpecialCharge pdSpecialCharge;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDRouteControl pdRouteControl;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDARTransaction pdARTransaction;
    private IPDCustomer pdCustomer;
    private IPDSoilTicket pdSoilTicket;
    private IPDCreditCardTransaction pdCreditCardTransaction;
    private IPDContact pdContact;
    private IPDReasonCode pdReasonCode;
    private IPDWorkOrder pdWorkOrder;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDPlantProcess pdPlantProcess;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDCustomerCreditCardHist pdCustomerCreditCardHist;
    private IPDInvoiceLineTax pdInvoiceLineTax;
    private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDInvoiceLineSubType pdInvoiceLineSubType;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;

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

}
