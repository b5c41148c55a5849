package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDEDI_O_Invoice;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.RagInBatchParameter;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

    // services
    protected BillingService billingService;

    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDARTransaction pdARTransaction;
    private IPDCustomer pdCustomer;
    private IPDSoilTicket pdSoilTicket;
    private IPDRemitBatch pdRemitBatch;
    private IPDPackingNote pdPackingNote;
    private IPDStop pdStop;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDWearerInventory pdWearerInventory;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCashApplication pdCashApplication;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    private IPDContact pdContact;

    /**
     * Returns the undeliverable stops whose new route is wrong, and corrects them in a separate
     * committed transaction.
     */
    private List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
            // The call goes through the proxy so that the REQUIRES_NEW transaction annotation on
            // the target method takes effect. A direct self call would bypass it.
            runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
        }
        return undeliverableWithWrongNewRoute;
    }

    /**
     * Commits on its own, independent of the caller's transaction, so the route correction
     * persists even if the caller later rolls back.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    /**
     * The invoiced amount of each contract PO is loaded only once per invoice and cached in the
     * map, keyed by PO id. Adjusted lines add their adjustment amount instead of the line amount.
     */
    private void updateInvoicedAmountOnPurchaseOrder(InvoiceLine line, Map<Long, Double> contractPOLinkedToInvoice) throws ServerArchipelException {
        if (hasModule(ABSModules.CONTRACTPO) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck() && line.getContractPO() != null) {
            if (!contractPOLinkedToInvoice.containsKey(line.getContractPO().getID())) {
                pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
                contractPOLinkedToInvoice.put(line.getContractPO().getID(), line.getContractPO().getInvoicedAmount());
            }
            double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();
            pdContractPurchaseOrder.updateInvoicedAmount(line.getContractPO().getID(), amount);
        }
    }

    /**
     * rag in batch for MBYO
     *
     * @param proxyPL
     * @param invoice
     * @param resSettlement
     * @param reasonCodeProcessLostItems
     * @param ragReasonProcessLostItems
     * @throws Exception
     */
    private void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice, ABSResourceBundle resSettlement, ReasonCode reasonCodeProcessLostItems,
                                   RagReason ragReasonProcessLostItems) throws Exception {
        // Only customers using the merchandise buyout charge are processed, and a rag reason is
        // then mandatory.
        if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(invoice.getCustomer().getID())) {
            if (ragReasonProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
            }
            pdUniqueItem.ragInBatchForMBYO(proxyPL, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
            pdNonUniqueItem.ragInBatchForMBYO(reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
        }
    }

    /**
     * Handles loss charge lines, which are line type 9 on a non-cancelled invoice with a product,
     * excluding sub type 16 and lines that are not extended. The wearer inventory ids found are
     * either queued in the two lists for batch processing after all lines are done, or, for sub
     * types 36 and 39, ragged or made COG right away.
     */
    private void processLossInvoiceLine(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, List<Long> wiLinesForMakeCOGGracePeriod,
                                        int weeksWarnLossCharge, int processLossInSettlement, int weeksLossGracePeriod, Status statusCancelledInvoice, Flag lossFlag,
                                        ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems, InvoiceLineProduct invoiceline) throws Exception {
        if (invoiceline.getProduct() != null && invoice.getStatus().getID() != statusCancelledInvoice.getID() && invoiceline.getInvoiceLineType().getID() == 9
                && invoiceline.getInvoiceLineSubType() != 16 && invoiceline.isExtend()) {
            processResetFlags(invoice, invoiceline);

            String referenceNumber = null;
            if (invoiceline.getWearerEmployment() != null) {
                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
            }

            boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine = billingService.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline, invoice.getInvoiceType() == 2,
                    invoice.getCreditedInvoiceHeader());

            // RECHARGE LOSS AFTER CREDITING !!!
            double quantityReturned = processReChargeLossAfterCreditingNonGarment(invoiceline, hasToUpdateProductListPerCustomerForProcessLossInvoiceLine);

            List<Long> wiIds = pdInvoiceLine.processLossInvoiceLine(invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline
                    .getFinishingMethod().getID(), (invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0L), invoice.getInvoiceDate(), quantityReturned,
                    invoiceline.getInvoiceLineSubType(), invoiceline.getRelatedProduct(), referenceNumber, processLossInSettlement, weeksLossGracePeriod != 0, invoiceline.getID(),
                    hasToUpdateProductListPerCustomerForProcessLossInvoiceLine);

            if (wiIds != null && !wiIds.isEmpty()) {
                if (invoiceline.getInvoiceLineSubType() != 36 && invoiceline.getInvoiceLineSubType() != 39) {
                    pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
                    if (weeksLossGracePeriod != 0) {
                        // With a grace period, the items are only queued for the grace period COG
                        // step. Otherwise they are queued for the rag in batch or COG step chosen
                        // by processLossInSettlement.
                        wiLinesForMakeCOGGracePeriod.addAll(wiIds);
                    } else {
                        wiLinesForRagInBatchOrMakeCOG.addAll(wiIds);
                    }
                } else {

                    // processLossInSettlement 1 means rag in batch and 2 means make COG. Both need
                    // a reason code, and rag in batch also needs a rag reason.
                    if (processLossInSettlement > 0 && reasonCodeProcessLostItems == null) {
                        throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                    }
                    // When the line is not extended, the flag start date is moved back by the
                    // warning period. For example, 2 warning weeks gives the invoice date minus 14
                    // days.
                    Date flagStartDate = invoiceline.isExtend() ? invoice.getInvoiceDate() : ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7);
                    if (processLossInSettlement == 1) {

                        if (ragReasonProcessLostItems == null) {
                            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                        }

                        pdUniqueItem.ragInBatch(wiIds, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, flagStartDate, true, invoiceline.getID());

                        RagInBatchParameter ragInBatchParameter = new RagInBatchParameter().setAdjustmentReason(reasonCodeProcessLostItems).setRagReason(ragReasonProcessLostItems).setOnlyReplacedItems(true)
                                .setFlagStartDate(flagStartDate).setFromSettlement(true).setFlag(getAutomaticFlag((int) invoiceline.getInvoiceLineSubType()))
                                .setLossChargeInvoiceLineId(invoiceline.isExtend() ? invoiceline.getID() : -1);
                        pdNonUniqueItem.ragInBatch(wiIds, ragInBatchParameter);
                    } else if (processLossInSettlement == 2) {
                        pdUniqueItem.makeCOGFromCompleteSettlement(wiIds, reasonCodeProcessLostItems, true, flagStartDate);
                    }

                    if (lossFlag != null) {
                        pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
                    }
                    pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());

                    // Sub type 36 is passed as a boolean that selects how the quantity to be
                    // returned is updated from the billed quantity.
                    if (invoiceline.getWearerEmployment() != null && invoiceline.isExtend() && invoiceline.getBilledQty() > 0) {
                        for (Long wiId : wiIds) {
                            pdWearerInventory.updateQtytoBeReturned(wiId, invoiceline.getInvoiceLineSubType() == 36, invoiceline.getBilledQty());
                        }
                    }
                }
                pdWearerInventory.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
            }
        }
    }

    /**
     * Applies only when more cash was collected than the invoice asks for and the UNF custom
     * module is off. If the open D1 cash delays for this customer can absorb the surplus, each one
     * is closed against this payment. Otherwise the payment's AR transaction is parked, open, in a
     * remit batch. Returns the remit batch, which may be newly found or created, so the caller can
     * reuse it for later invoices.
     */
    private RemitBatch processCashDelays(InvoiceHeader invoice, RemitBatch remitbatch, ARTransaction arTrans, boolean hasModuleUnfCustom, long arTransIDForInvoiceD1, long arTypeD1ID)
            throws ServerArchipelException {
        if (invoice.getCashCollected() > getInvoiceTotalAmountToPay(invoice) && !hasModuleUnfCustom) {
            List<ARTransaction> cashDelays = new ArrayList<ARTransaction>();
            // The surplus is rounded to the invoice currency's decimals before the check. For
            // example, 100.004 collected against 100.00 with 2 decimals gives a surplus of 0.00.
            // canCloseCashDelaysTransactions fills cashDelays with the transactions to close.
            if (pdARTransaction.canCloseCashDelaysTransactions(invoice.getCustomer().getID(), arTypeD1ID, ABSNumberUtils.round((invoice.getCashCollected() - getInvoiceTotalAmountToPay(invoice)),
                    invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashDelays)) {

                if (!cashDelays.isEmpty()) {
                    for (ARTransaction arDelay : cashDelays) {
                        CashApplication ca = new CashApplication();
                        ca.setCreditARTransaction(arTrans);
                        ca.setDebitARTransaction(new ARTransaction(arDelay.getID()));
                        // Each delay is closed for its remaining unapplied balance. For example,
                        // amount 50 with 20 already applied gives an application of 30.
                        ca.setAmount(arDelay.getAmount() - arDelay.getTotalAppliedAmount());
                        ca.setApplyDate(new Date(System.currentTimeMillis()));
                        ca.setApplyTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                        ca.setApplySystemUserID(getCurrentSystemUser().getID());
                        ca.setUnapplied_YN(false);
                        ca.setUnapplyDate(null);
                        ca.setUnapplySystemUserID(-1);
                        ca.setUnapplyTimestamp(null);
                        ca.setOrigin((byte) 2);

                        pdCashApplication.create(ca);
                    }
                }
            } else {
                // The batch is created lazily and only once. A batch passed in from an earlier
                // call keeps accumulating the totals.
                if (remitbatch == null) {
                    remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                    pdRemitBatch.loadInfo(remitbatch);
                }
                // The transaction is reloaded before it is changed and stored, so storeInfo writes
                // its full persisted state rather than a partial object.
                pdARTransaction.loadInfo(arTrans);
                arTrans.setRemitBatch(remitbatch);
                remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                arTrans.setIsOpen_YN(true);
                pdARTransaction.storeInfo(arTrans);
            }
        }
        return remitbatch;
    }

    private void processWiLinesForMakeCOGGracePeriod(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForMakeCOGGracePeriod, int weeksLossGracePeriod, Flag lossFlag,
                                                     ReasonCode reasonCodeProcessLostItems) throws Exception {
        // Runs only when items were queued and a positive grace period is set. Items are made COG,
        // flagged when a loss flag exists, and their wearer inventories are set inactive as of the
        // invoice date.
        if (wiLinesForMakeCOGGracePeriod != null && !wiLinesForMakeCOGGracePeriod.isEmpty() && weeksLossGracePeriod > 0) {
            if (reasonCodeProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
            }

            pdUniqueItem.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);

            if (lossFlag != null) {
                pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
            }

            pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
        }
    }

    private void processWiLinesForRagInBatchOrMakeCOG(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, int processLossInSettlement,
                                                      ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems) throws Exception {
        if (wiLinesForRagInBatchOrMakeCOG != null && !wiLinesForRagInBatchOrMakeCOG.isEmpty() && processLossInSettlement > 0) {
            // The same wearer inventory id can be queued by several invoice lines, so duplicates
            // are removed before the batch updates. The cast requires the caller to pass an
            // ArrayList.
            wiLinesForRagInBatchOrMakeCOG = ABSSystemUtils.removeDuplicates((ArrayList<Long>) wiLinesForRagInBatchOrMakeCOG);
            if (reasonCodeProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
            }
            if (processLossInSettlement == 1) {
                if (ragReasonProcessLostItems == null) {
                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                }
                pdUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
            }
            // This is a separate if rather than an else. Values other than 1 and 2 only reach the
            // date inactive update below.
            if (processLossInSettlement == 2) {
                pdUniqueItem.makeCOGFromCompleteSettlement(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
            }
            pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
        }
    }

    private void createEdiRecordsForUSPS(InvoiceHeader invoice) throws ServerArchipelException {
        if (hasModule(ABSModules.USPS)) {
            IPDEDI_O_Invoice pdEDIOInvoice = Main.getBean(IPDEDI_O_Invoice.class);
            createEdiRecordForInvoiceHeader(pdEDIOInvoice, invoice);
            // The raw cast is needed because getInvoiceLines returns a list of a different element
            // type. It fails if that list is not an ArrayList.
            for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoice.getInvoiceLines()) {
                createEdiRecordForInvoiceLine(pdEDIOInvoice, invoice, il);
            }
        }
    }

    private void generateContactForReBillInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
        if (invoice.hasToReBill()) {
            // Types 1 and 2 share one contact generator and type 4 uses another. Other types
            // produce no contact.
            if (invoice.getInvoiceType() == 2 || invoice.getInvoiceType() == 1) {
                // generating contact for reBill invoices
                pdContact.generateContactForReBillInvoiceGeneratedOrManual(invoice, proxyPL);
            } else if (invoice.getInvoiceType() == 4) {
                pdContact.generateContactForReBillInvoiceAdditional(invoice, proxyPL);
            }
        }
    }

    private long getPackingNoteIDForSpecialOrder(InvoiceHeader invoice) {

        // Returns -1 when no packing note with origin 5 exists or the lookup throws, since the
        // exception is swallowed.
        long packingNoteIDForSpecialOrder = -1;
        try {
            packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoice.getID(), 5);
        } catch (Exception ex) {
        }
        return packingNoteIDForSpecialOrder;
    }

    private void loadCustomersOnInvoice(InvoiceHeader invoice) throws ServerArchipelException {
        // The name is captured before the reload so that it survives as the legal name after
        // loadCustomerInfoForInvoice overwrites the customer.
        String customerName = invoice.getCustomer().getName();

        pdCustomer.loadCustomerInfoForInvoice(invoice.getCustomer());
        invoice.getCustomer().setLegalName(customerName);

        if (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
            pdCustomerBillingInfo.loadInfo(invoice.getCustomer().getDebtor().getCustomerBillingInfo());
            // Pay by customer and send invoice by are copied only when a pay by customer is set,
            // so both stay together.
            if (invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
                invoice.setSendInvoiceBy(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendInvoiceBy());
            }
        }
    }

    /**
     * cancelInvoice value 0 keeps the invoice and resets its payable amount to the prebilled
     * amount. Value 2 restores the put up and cancels. Value 1 cancels. A null reason code only
     * detaches the invoice from the route control and the soil tickets.
     */
    private void disconnectInvoiceFromRouteControl(InvoiceHeader invoice, ReasonCode reasonCode, Status statusCancelledInvoice) throws ServerArchipelException {
        invoice.setRouteControl(null);
        pdSoilTicket.disconnectSoilTicketFromRouteControl(invoice.getInvoiceNumber(), invoice.getCustomer().getID());
        if (reasonCode != null && reasonCode.getCancelInvoice() == 0) {
            invoice.setAdjustmentReason(null);
            invoice.setPayThisAmount(invoice.getPreBilledAmount());
        }
        // The put up must be restored before cleanAdditionalInfo runs below, which is told not to
        // treat the invoice as a full cancel.
        if (reasonCode != null && reasonCode.getCancelInvoice() == 2) {
            pdInvoiceHeader.restorePutUpForInvoice(invoice.getID());
        }
        if (reasonCode != null && (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2)) {
            invoice.setStatus(statusCancelledInvoice);
            pdInvoiceHeader.cleanAdditionalInfo(invoice.getID(), reasonCode.getCancelInvoice() == 1);
        }
    }

}
