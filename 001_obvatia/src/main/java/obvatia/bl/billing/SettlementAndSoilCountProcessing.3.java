package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SettlementNeedRefreshPageException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

    private IPDRouteControl pdRouteControl;
    private IPDRoute pdRoute;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDARTransaction pdARTransaction;
    private IPDDepartment pdDepartment;
    private IPDReasonCode pdReasonCode;
    private IPDRemitBatch pdRemitBatch;
    private IPDTaxGroup pdTaxGroup;
    private IPDProductListPerDistributionPoint pdPLPDP;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDUniqueItem pdUniqueItem;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDCurrency pdCurrency;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;

    private IPDContractPurchaseOrder pdContractPurchaseOrder;

    private IPDRouteTransaction pdRouteTransaction;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Settles one invoice: either moves it to another route control, reverses it, or runs normal
     * settlement (loss handling, inventory adjustments, AR transactions, contract PO checks).
     * Returns a two-element list: a Boolean result, then the remit batch, which may have been
     * created here and must be passed to the next invoice so cash stays in one batch.
     */
    private List<Object> completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, BusinessUnit theOnlyBU, RemitBatch remitbatch, TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
                                                        HashMap turnoverGroupsPerSubtypesEmblem, TurnoverGroup[] turnoverGroups, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, ABSResourceBundle res, ABSResourceBundle resSettlement, ArrayList<InvoiceLineType> invoiceLineTypes) throws Exception {
        boolean result = true;
        ARTransaction arTrans = new ARTransaction();
        ARTransactionShadow arTransShadow = new ARTransactionShadow();
        boolean settingARTransForZeroInvoice = getBooleanSettingValue("ARTRANSFORZEROINVOICE");
        List<InvoiceLine> invoiceLinesAdj = null;
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
        ReasonCode reasonCode = null;
        boolean generateARTransaction = true;
        List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>(); //batch loss
        List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();//lines with a make cog when the grace period setting has been set
        boolean moveInvoice = false;
        List<TaxGroup> taxGroups = null;
        TaxAuthoritiesDTO taxAuthoritiesUS = null;
        int weeksWarnLossCharge = getIntSettingValue("WEEKSWARNLOSSCHARGE");
        int processLossInSettlement = getIntSettingValue("PROCESSLOSSINSETTLEMENT");
        int weeksLossGracePeriod = getIntSettingValue("WEEKSLOSSGRACEPERIOD");
        int fillARTransactionDateSysSetting = getIntSettingValue("FILLARTRANSDATESETTLEMENT");
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
        boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
        boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
        int prepAndEmbChargeOn1stInv = getIntSettingValue("PREPANDEMBCHARGEON1STINV");
        boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
        InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        invoiceUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
        Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
        ArrayList<ContractPurchaseOrderLine> contractPOLineList = new ArrayList<>();
        long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getCurrentLocale());
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());

        Status statusCancelledInvoice = new Status(statusCancelledInvoiceID);
        Flag lossFlag = appServerCache.getAutoFlag(14);
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);
        boolean hasModuleUnfCustom = hasModule(ABSModules.UNFCUSTOM);
        boolean skip = false;
        long arTransID = 0;
        long arTransIDForInvoiceD1 = 0;
        long packingNoteIDForSpecialOrder;

        CustomerLink billToCustomer = new CustomerLink();
        CustomerLink delToCustomer = new CustomerLink();
        DistributionPoint dip = new DistributionPoint();
        ReasonCode reasonCodeProcessLostItems = getProcessLossItemsReasonCode();
        RagReason ragReasonProcessLostItems = getRagReasonCodeForProcessLostItems();
        ArrayList<ReasonCode> allReasonCodes = pdReasonCode.getCollection(null);
        List<Object> result2 = new ArrayList<>();
        long arTypeD1ID = Main.getBean(SettlementUtilityBean.class).getArType1();
        long arTypeC5ID = Main.getBean(SettlementUtilityBean.class).getArType5();

        pdInvoiceHeader.loadInfo(invoice);

        pdInvoiceHeader.getInvoiceExtraInfo(invoice);

        // No AR transaction is created for an already settled invoice, or for a zero invoice
        // unless ARTRANSFORZEROINVOICE is set. Cash collected can still create a payment further
        // down.
        if ((invoice.getPayThisAmount() == 0 && !settingARTransForZeroInvoice) || invoice.getStatus().getID() == statusSettledInvoiceID) {
            generateARTransaction = false;
        }

        // Check if invoice needs to be moved to a new RC/Shipment
        if (invoice.getAdjustmentReason() != null) {
            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());

            if (reasonCode != null) {
                // Cancel-invoice values 3 and 4 move the invoice; 1 and 2 reverse it without an AR
                // transaction. Any other value on a present reason code reverses the invoice with
                // AR generation left as decided above.
                if (reasonCode.getCancelInvoice() == 3 || reasonCode.getCancelInvoice() == 4) {
                    moveInvoice = true;
                }
                if (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2) {
                    generateARTransaction = false;
                }
            }
        }
        loadCustomersOnInvoice(invoice);
        packingNoteIDForSpecialOrder = getPackingNoteIDForSpecialOrder(invoice);
        if (invoice.getAdjustmentReason() != null) {
            if (moveInvoice) {
                if (reasonCode.getCancelInvoice() == 3) { // move the invoice but keep the RC of the invoice
                    pdBusinessUnit.loadInfo(invoice.getInvoiceBusinessUnit());
                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(invoice.getInvoiceBusinessUnit().getPlant().getID(), invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());
                    // When no route control exists for the same plant, driving date and route
                    // number, the invoice is detached and only a warning is shown; settlement of
                    // the batch continues.
                    if (newRouteControl == null) {
                        // make sure it is not linked to a route/rc
                        disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
                        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(List.of(invoice.getInvoiceNumber()), true);
                        proxyPL.setWarningMessage(resSettlement.getString("msgCompleteSettlement_31"));
                    } else {
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                } else if (reasonCode.getCancelInvoice() == 4) { //move RC
                    // Only a route transaction of type 202 on the invoice's stop names the target
                    // route control; when none is found, nothing is moved, yet the header update
                    // below is still skipped because moveInvoice is true.
                    long routeControlFromRouteTransactionID = pdRouteTransaction.getRouteControlFromRouteTransaction(invoice.getStop().getID(), 202L);
                    if (routeControlFromRouteTransactionID > 0) {
                        RouteControl newRouteControl = new RouteControl(routeControlFromRouteTransactionID);
                        pdRouteControl.loadInfo(newRouteControl);
                        // A nonzero handheld status on the target route is checked for
                        // undeliverable stops already sent to another route; if any are found,
                        // settlement stops with a refresh-page error rather than moving the
                        // invoice.
                        if (newRouteControl.getPocketPCStatus() != 0) {
                            List<DTOUndeliverableInfo> undeliverableStopsWithWrongNewRoute = checkAndUpdateUndeliverableStopsWithWrongNewRoute(invoice.getRouteControl().getID());
                            if (ABSCollectionsUtils.isNotEmpty(undeliverableStopsWithWrongNewRoute)) {
                                String errorMsg = MessageFormat.format(res.getString("msgRoute_already_transferred"), DTOUndeliverableInfo.getUndeliverableStopNbForErrorMsg(undeliverableStopsWithWrongNewRoute));
                                throw new SettlementNeedRefreshPageException(errorMsg);
                            }
                        }
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                }
            }//end if moveInvoice
            else { //reverse invoice
                disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
            }
        }//end if reverse/move
        else { //normal processing on an invoice
            if (isUseTurnoverGroup && !hasVertexTax()) {
                if (isTaxDefinitionUS) {
                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoice);
                } else {//EU
                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoice.getCustomer().getCountry().getID());
                    if (null == taxGroups || taxGroups.isEmpty()) {
                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                    }
                }//end else (no USA)
            }//end if
            pdCurrency.loadInfo(invoice.getCurrency());
            getFirstDistributionPointAndLoadInfo(dip, pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
            boolean exportToPDF = invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null && invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
            if (exportToPDF) {
                // With an amount still to pay, email status 3 marks the mail as informational
                // only; the PDF-created flag below is set only when the email status is still 0.
                if (invoice.getPayThisAmount() != 0) { //If amount is cashed upfront, send email is only shown for informational purposes instead of sending
                    invoice.setEmailStatus(3);
                }
            }

            // Check loss for each invoice
            if (!invoice.getCustomer().isChargeLossCharge()) {
                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), weeksWarnLossCharge, processLossInSettlement > 0);
                if (al != null && !al.isEmpty()) {
                    pdUniqueItemNonPool.updateChargedForLoss(al, null, null, false);
                    pdNonUniqueItem.updateChargedForLoss(al, null, null);
                    if (processLossInSettlement > 0) {
                        Iterator itt = al.iterator();
                        while (itt.hasNext()) {
                            WearerInventory wi = (WearerInventory) itt.next();
                            // A negative max inventory is rag-processed or made COG at once; other
                            // lines are collected and handled after the invoice lines, so they are
                            // not changed before the line loss processing runs.
                            if (wi.getMaxInventory() < 0) {
                                List<Long> wiList = new ArrayList<>();
                                wiList.add(wi.getID());
                                if (processLossInSettlement == 1) {
                                    // Mode 1 needs a rag reason; without one the whole invoice
                                    // fails instead of ragging the items with no reason.
                                    if (ragReasonProcessLostItems == null) {
                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                    }
                                    // The rag date is set back by the warning weeks. For example,
                                    // an invoice dated on the 29th with WEEKSWARNLOSSCHARGE 2
                                    // gives a date 14 days earlier, the 15th.
                                    pdUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true, -1);//invoicedATDate (not DelDat!)
                                    pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true);
                                } else if (processLossInSettlement == 2) { //make COG
                                    pdUniqueItem.makeCOGFromCompleteSettlement(wiList, reasonCodeProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7));
                                }
                            } else {
                                wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                            }
                        }
                    }
                }
            }
            //1st time COG 
            ragInBatchForMBYO(proxyPL, invoice, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
            boolean invoiceSettled = true;
            Map<Long, Double> contractPOLinkedToInvoice = new HashMap<>();
            ArrayList<InvoiceLine> invoiceLines = getInvoiceLines(invoice);
            if (invoiceLines != null && !invoiceLines.isEmpty()) {
                if (isUseTurnoverGroup && !hasVertexTax()) {
                    updateTurnoverGroupForInvoiceLines(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS,
                            turnoverGroupForInvoiceLineProcessing, invoiceLines, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
                }//end if
                // The pay amount is rebuilt from the extended lines: the base amount, plus for an
                // adjusted line the difference from the adjustment amount. For example, amount 100
                // with adjustment amount 80 contributes 100 + (80 - 100) = 80.
                double invoicePayThisAmount = 0;
                for (InvoiceLine line : invoiceLines) {
                    skip = false;
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode() + "/" + line.getDescription());
                    if (line instanceof InvoiceLineProduct) {
                        InvoiceLineProduct invoiceline = (InvoiceLineProduct) line;
                        //----LOSS----
                        //2nd time COG
                        processLossInvoiceLine(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, wiLinesForMakeCOGGracePeriod, weeksWarnLossCharge, processLossInSettlement, weeksLossGracePeriod, statusCancelledInvoice, lossFlag, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoiceline);

                        //----end LOSS----
                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                            if (invoiceline.getProduct() == null || invoiceline.getSizeDefinition() == null || invoiceline.getFinishingMethod() == null) {
                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                            } else {
                                if (invoiceLinesAdj == null) {
                                    invoiceLinesAdj = new ArrayList();
                                }
                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                pdInvoiceLine.loadInfo(il);
                                invoiceLinesAdj.add(il);
                            }
                        }
                        List invoiceLineAdj = invoiceline.getAllAdjustments();
                        int sizevector;
                        // Slot 0 holds the header adjustment when one exists, and the line's
                        // adjustment records follow it. For example, a header reason plus 2
                        // records gives 3 slots, and record i is read at index i - 1.
                        sizevector = invoiceline.getAdjustmentReason() != null ? 1 : 0;
                        sizevector = sizevector + (invoiceLineAdj != null ? invoiceLineAdj.size() : 0);
                        long[] adjID = new long[sizevector];
                        int[] qty = new int[sizevector];
                        Date[] dtStart = new Date[sizevector];
                        Date[] dtEnd = new Date[sizevector];
                        int startIndex = 0;
                        if (invoiceline.isExtend()) {
                            invoicePayThisAmount += invoiceline.getAmount();
                        }
                        //if header reason not null
                        if (invoiceline.getAdjustmentReason() != null) {
                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                            // The billed quantity is cast to int, so any fraction is dropped.
                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                            // The header adjustment is dated one week after the invoice date for
                            // both its start and its end.
                            dtStart[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            dtEnd[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            if (invoiceline.isExtend()) {
                                invoicePayThisAmount += invoiceline.getAdjustmentAmount() - invoiceline.getAmount();
                            }
                            startIndex++;
                        }
                        for (int i = startIndex; i < sizevector; i++) {
                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                        }
                        Product product = new Product();
                        SizeDefinition size = new SizeDefinition();
                        FinishingMethod finMethod = new FinishingMethod();
                        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                        RentalQuantityAdjustment rentQty = new RentalQuantityAdjustment();
                        DeliveryVariations delVar = new DeliveryVariations();
                        createDelVarAndRentalQTY(dip, product, size, finMethod, plpdp, rentQty, delVar);
                        // The single ampersand evaluates both sides without short-circuit; the
                        // result is the same as && here because both operands are plain booleans.
                        if ((sizevector > 0) & !skip) {
                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null
                                    && invoiceline.getFinishingMethod() != null) {

                                product.setID(invoiceline.getProduct().getID());
                                size.setID(invoiceline.getSizeDefinition().getID());
                                finMethod.setID(invoiceline.getFinishingMethod().getID());
                                // The product-list lookup is skipped only for lines of invoice
                                // line type 1 whose related-product value is 1 or 2; every other
                                // line must exist in the distribution point's product list or it
                                // is skipped.
                                if (!((invoiceline.getRelatedProduct() == 1)
                                        && invoiceline.getInvoiceLineType().getID() == 1)
                                        && !((invoiceline.getRelatedProduct() == 2)
                                        && invoiceline.getInvoiceLineType().getID() == 1)) {
                                    plpdp.setID(pdPLPDP.getPLPDPID(dip.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
                                    if (plpdp.getID() < 0) {
                                        skip = true;
                                        proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " "
                                                + dip.getDistributionPointNumber() + "/" + invoiceline.getProduct().getCode() + "/"
                                                + invoiceline.getSizeDefinition().getCode() + "/" + invoiceline.getFinishingMethod().getCode());
                                        // Skipping leaves the line out of the adjustment loop, the
                                        // contract PO update and the PO checks, and its amount is
                                        // not added to the recomputed pay amount beyond what was
                                        // already added above.
                                        continue;
                                    }
                                }
                            }
                        }
                        if (!skip) {
                            for (int i = 0; i < sizevector; i++) {
                                // Each slot reuses the same rentQty and delVar objects; trigger 3
                                // negates the amount and trigger 6 changes the origin and date, so
                                // the values are set again at the top of each pass.
                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                rentQty.setReasonCode(reasonCode);
                                rentQty.setQuantity(qty[i]);
                                rentQty.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
                                delVar.setAdjustmentReason(reasonCode);
                                delVar.setAmount(qty[i]);
                                delVar.setDeliveryDate(dtStart[i]);
                                delVar.setOrigin(8);
                                delVar.setUpdateRentQty(true);
                                if (invoiceline.getProduct() != null && invoiceline.getProduct().getTypeOfMerchandise() == 1) {
                                    // These rules apply only to merchandise type 1. Trigger 1
                                    // updates the delivered amount and the rental quantity; 2
                                    // records a variation; 3 records a temporary variation that
                                    // starts at the start date and is reversed at the end date; 4
                                    // also raises the customer minimum quantity; 6 records a
                                    // variation dated today with origin 7 that leaves the rental
                                    // quantity unchanged.
                                    if (reasonCode.getInventoryTrigger() == 1) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                            pdInvoiceHeader.updateDeliveredAmountForInvoice(invoice.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    invoiceline.getFinishingMethod().getID(), invoiceline.getAdjustmentBilledQty());
                                        }
                                        updateRentalQtyAdjustment(rentQty);
                                    }
                                    if (reasonCode.getInventoryTrigger() == 2) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                        updateDeliveryVariations(delVar);
                                    }
                                    if (reasonCode.getInventoryTrigger() == 3) {
                                        if (invoiceline.getInvoiceLineType().getID() == 1 && invoiceline.getRelatedProduct() == 2) {
                                            //nothing to do
                                        } else {
                                            // On a special-order invoice, a type 1 line does not
                                            // record the start variation, but its reversing entry
                                            // at the end date is still written.
                                            if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1) {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                            } else {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                updateDeliveryVariations(delVar);
                                            }
                                            delVar.setDeliveryDate(dtEnd[i]);
                                            delVar.setAmount(-delVar.getAmount());
                                            updateDeliveryVariations(delVar);
                                        }
                                    }
                                    if (reasonCode.getInventoryTrigger() == 4) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                        updateDeliveryVariations(delVar);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                            pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(invoice.getCustomer().getID(), invoiceline.getProduct().getID(),
                                                    invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), qty[i], dtStart[i]);
                                        }
                                    }
                                    if (reasonCode.getInventoryTrigger() == 6) {
                                        delVar.setUpdateRentQty(false);
                                        delVar.setOrigin(7);
                                        delVar.setDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                                if (invoiceline.getProduct() != null && (invoiceline.getProduct().getTypeOfMerchandise() == 1 || invoiceline.getProduct().getTypeOfMerchandise() == 3)) {
                                    // Trigger 10 applies to merchandise types 1 and 3 and records
                                    // a variation without updating the rental quantity.
                                    if (reasonCode.getInventoryTrigger() == 10) {
                                        delVar.setUpdateRentQty(false);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                            }
                        }
                    } else //any other invoiceline
                    if (line.getAdjustmentReason() != null) {
                        // For a non-product line with an adjustment, the two additions together
                        // come to the adjustment amount.
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAmount();
                        }
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAdjustmentAmount() - line.getAmount();
                        }
                    } else {
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAmount();
                        }
                    }

                    // Contract PO handling
                    updateInvoicedAmountOnPurchaseOrder(line, contractPOLinkedToInvoice);

                    // The PO check runs on every extended line whose type includes it; one failing
                    // line is enough to leave invoiceSettled false.
                    if (hasModule(ABSModules.CONTRACTPO) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                        String iltDescription = "";
                        if (invoiceLineTypes != null && invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1) {
                            iltDescription = invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType())).getFactoryDescription();
                        }
                        invoiceSettled = contractPOChecks(invoice, proxyPL, invoiceSettled, line, iltDescription, resSettlement, contractPOLineList);
                    }

                }
                invoice.setPayThisAmount(invoicePayThisAmount);
            }//end if (invoice lines not empty)
            if (!invoiceSettled) {
                //restore the initial invoiced amounts of the contract POs
                if (hasModule(ABSModules.CONTRACTPO)) {
                    contractPOLinkedToInvoice.forEach((cpoID, cpoInitialInvoicedAmount) -> {
                        // Restoring is best effort: a failure on one PO is only logged, so the
                        // other POs are still restored and the method still returns false.
                        try {
                            pdContractPurchaseOrder.updateColumn("CONTRACTPURCHASEORDER", "INVOICEDAMOUNT", cpoID, cpoInitialInvoicedAmount);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    });

                }

                // An unsettled invoice returns before any AR transaction, status change or header
                // update, so it stays unsettled and can be settled again later.
                result2.add(false);
                result2.add(remitbatch);
                return result2;
            }
            if (generateARTransaction || invoice.getCashCollected() != 0) {
                //create arTransaction
                String companyName = getCompanyShortName();
                Route route = null;
                if (routeControl != null) {
                    route = routeControl.getRoute();
                } else {
                    route = invoice.getRouteStop().getRoute();
                    pdRoute.loadInfo(route);
                }
                proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));
                arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                billToCustomer.setID(invoice.getDebtor().getID());
                delToCustomer.setID(invoice.getCustomer().getID());
                arTrans.setBillToCustomerLinK(billToCustomer);
                arTrans.setDelToCustomerLink(delToCustomer);
                // With FILLARTRANSDATESETTLEMENT set to 1 and a route control present, the AR date
                // is the driving date; otherwise it is the invoice date.
                arTrans.setArtransactionDate(fillARTransactionDateSysSetting == 1 && routeControl != null ? routeControl.getDrivingDate() : invoice.getInvoiceDate());
                arTrans.setCurrency(invoice.getCurrency());
                arTrans.setRoute(route);
                arTrans.setInvoiceHeader(invoice);
                arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                arTrans.setRemitBatch(null);
                arTrans.setExportStatus(0);
                arTrans.setProcessBusinessUnit(getCurrentBusinessUnit());
                // The processing business unit is taken first from the single business unit passed
                // in, then from the invoice lookup, and otherwise falls back to the current
                // business unit.
                BusinessUnit processingBusinessUnit = (theOnlyBU != null ? theOnlyBU : pdInvoiceHeader.getProcessBUForARTransaction(invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID()));
                if (processingBusinessUnit == null) {
                    processingBusinessUnit = getCurrentBusinessUnit();
                }
                ARTransactionType arType = new ARTransactionType();
                boolean hasBlueMartiniModule = systemSettingsAndModulesMgr.hasModuleForPlant(getCurrentPlant().getCode(), ABSModules.BLUEMARTINI);
                if (generateARTransaction) {
                    if (invoice.getRealCollectionType() == 1) {
                        arTrans.setPaymenttype(0);

                        if (invoice.getCheckNumber() == null) {
                            arTrans.setRemitIdentification("Settlement");
                        } else {
                            arTrans.setRemitIdentification(invoice.getCheckNumber());
                        }
                        // Only invoices with the BM layout on route 1000 carry the giro reference
                        // as the remark, and only when the module is active for the plant.
                        if (hasBlueMartiniModule && route.getRouteNumber() == 1000
                                && invoice.getFormLayoutCode().equals("BM")) // BM invoice on route 1000
                        {
                            arTrans.setRemark(invoice.getAcceptGiroReference());
                        } else {
                            arTrans.setRemark("Payment by route");
                        }
                    } else {
                        arTrans.setPaymenttype(1);
                    }
                    arTrans.setDebitCredit("D");
                    arType.setID(arTypeD1ID);
                    arTrans.setARTransactionType(arType);
                    arTrans.setAmount(invoice.getPayThisAmount());
                    arTrans.setTotalAppliedAmount(0);
                    arTrans.setIsOpen_YN(invoice.getPayThisAmount() != 0);
                    List<ARTransactionDetail> arDetails = null;
                    // With Vertex tax, AR details are built only for credit invoices; otherwise a
                    // null detail list is stored.
                    if (!hasVertexTax() || invoice.getCreditedInvoiceHeader() != null) {
                        arDetails = createARDetails(invoice.getID(), invoiceLines, (BusinessUnit) arTrans.getBusinessUnit(), false);
                    }
                    arTrans.setAllARTransactionDetails(arDetails);
                    arTrans.setProcessBusinessUnit(processingBusinessUnit);
                    arTransID = createArTransactionWithExtraLog(arTrans, invoice);
                    if (!hasVertexTax()) { //VERTEX:no need for this double check
                        checkARDetailsBalance(proxyPL, arTransID, invoice, resSettlement);
                    }
                    arTransIDForInvoiceD1 = arTransID;
                    processApplyOpenPaymentToInvoice(proxyPL, invoice, arTransID, resSettlement);
                }//end if generateARTransaction
                //create aR - C5
                if (CustomerCode.CUS.getCode().equalsIgnoreCase(companyName)) {
                    ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = Main.getBean(ProcessPaymentTransForArTransShadow.class);
                    processPaymentTransForArTransShadow.createPaymentTransForArTransShadow(hasBlueMartiniModule, arTransIDForInvoiceD1, billToCustomer, delToCustomer, arType, arTypeC5ID, routeControl, arTransShadow, invoice);
                } else if (invoice.getCashCollected() != 0) {
                    if (hasModuleUnfCustom && routeControl != null) {
                        ARTransaction arTransPayment = pdARTransaction.getPaymentARTransactionfromRouteTransaction(752, routeControl.getID(), delToCustomer.getID(), invoice.getID());
                        if (arTransPayment == null) {
                            createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                        } else {
                            // An existing type 752 payment for this route control, customer and
                            // invoice is reused, so a second payment is not created.
                            arTrans = arTransPayment;// work with existing RT 752-
                        }
                    } else {
                        createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                    }

                    if (invoice.getRealCollectionType() == 2 && !hasModuleUnfCustom) {
                        if (remitbatch == null) {
                            remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());//create or defined the new remit batch
                            pdRemitBatch.loadInfo(remitbatch);
                        }
                        arTrans.setRemitBatch(remitbatch);
                        // The batch total grows by each payment, and the same batch object is
                        // returned so later invoices add to it.
                        remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                        arTrans.setIsOpen_YN(true);

                        pdARTransaction.storeInfo(arTrans);
                    } else if (arTransIDForInvoiceD1 > 0) {
                        CashApplication ca = new CashApplication();
                        if (getInvoiceTotalAmountToPay(invoice) != 0) {
                            if (arTransIDForInvoiceD1 > 0) {
                                createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(arTransIDForInvoiceD1, arTrans, invoice, hasModuleUnfCustom, ca);
                            }
                        }
                        remitbatch = processCashDelays(invoice, remitbatch, arTrans, hasModuleUnfCustom, arTransIDForInvoiceD1, arTypeD1ID);
                    }
                }//end else
            }//end if
            updateContractCustomerInstallDateAndContractDates(settingSettlementActive, invoice, arTrans);
            updateWearerInstallDate(settingSettlementActive, prepAndEmbChargeOn1stInv, invoice);//Check if prep and embellishments are to be invoiced on the 1st invoice, only then install date have to be set
            updateFirstServiceDate(settingSettlementActive, invoice);

            invoice.setStatus(statusSettledInvoice);
            // -999 clears any earlier rejection reason on a settled invoice.
            invoice.setSettlementRejectReason(-999);
        }

        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
        //update invoice header

        if (!moveInvoice) {
            pdInvoiceHeader.updateInvoiceForCompleteSettlement(invoice);
            if (systemSettingsAndModulesMgr.getIntSettingValue("CREATEPDFINVOICE") == 1 && invoice.getEmailStatus() == 0) {
                pdInvoiceHeader.updatePdfCreatedStatus(invoice.getID(), 0, 1);
            }
        }

        // The billing info is dereferenced without a null check, so a debtor with payment type 2
        // must have billing info.
        if (hasCreditCardInterface && invoice.getCustomer().getDebtor() != null
                && invoice.getCustomer().getDebtor().getPaymentType() == 2
                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1
                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1
                && invoice.getPreBilledAmount() > 0 && generateARTransaction) {
            //create a payment ARTransaction and a credit card transaction
            ARTransaction ar = createARTransactionForPaymentWhenPaymentIsNotClosed(invoice);
            createCreditCardTransaction(invoice, ar);
        }
        // Correction delivery notes are made only for original invoices, not for credit notes.
        if (invoice.getCreditedInvoiceHeader() == null && invoiceLinesAdj != null && !invoiceLinesAdj.isEmpty()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
            createCorrectionDeliveryNote(invoice, (ArrayList) invoiceLinesAdj, resSettlement, dip);
            invoiceLinesAdj = null;
        }
        // The collected wearer-inventory lines are processed only after all lines, so no item is
        // ragged or made COG while its loss line is still being read.
        processWiLinesForRagInBatchOrMakeCOG(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, processLossInSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
        processWiLinesForMakeCOGGracePeriod(invoice, resSettlement, wiLinesForMakeCOGGracePeriod, weeksLossGracePeriod, lossFlag, reasonCodeProcessLostItems);

        createEdiRecordsForUSPS(invoice);

        generateContactForReBillInvoice(invoice, proxyPL);
        proxyPL.incrementBar();
        result2.add(result);
        result2.add(remitbatch);

        return result2;
    }


}
