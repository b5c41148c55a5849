package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDEDI_O_Invoice;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

    private ProductService productService;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDARTransaction pdARTransaction;
    private IPDCustomer pdCustomer;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDWearerInventory pdWearerInventory;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContract pdContract;
    private IPDContractProduct pdContractProduct;
    private IPDContractCustomer pdContractCustomer;
    private IPDWearer pdWearer;

    /**
     * Sets the flags on garments and wearerinventory items to 0 for the selected invoice line of the invoice.
     *
     * @param invoice     - the invoice currently being adjusted
     * @param invoiceline - the invoice line selected
     * @param wearerInv   - list of wearer inventory records that have loss billed on in this adjustment line
     * @throws ServerArchipelException if an error occurs on the DB layer
     */
    private void resetFlags(InvoiceHeader invoice, InvoiceLineProduct invoiceline, List<WearerInventory> wearerInv) throws ServerArchipelException {
        // a negative adjustment quantity is reset as a positive quantity
        double qtyToReset = invoiceline.getAdjustmentBilledQty() < 0 ? -invoiceline.getAdjustmentBilledQty() : 0;//for full credit amount the real qty
        // Full credit overrides the adjustment quantity with the whole billed quantity. For
        // example, an adjustment of -2 on a line billed for 5 resets 5 when full credit is set,
        // and 2 otherwise; a positive adjustment resets 0.
        qtyToReset = invoiceline.isFullCreditAmount() ? invoiceline.getBilledQty() : qtyToReset;
        resetFlagsForItems(invoice, invoiceline, wearerInv, qtyToReset);
        // The loss invoice line on the inventory records is cleared only after the item flags are
        // reset, because getWearerInventoryIDForUpdate selects records by getLossChargeInvoiceLine
        // and would find nothing if this ran first.
        pdWearerInventory.updateLossInvoiceLine(wearerInv, true);
    }

    private void resetFlagsForItems(InvoiceHeader invoice, InvoiceLineProduct invoiceline, List<WearerInventory> wearerInv, double qtyToReset) throws ServerArchipelException {
        int quantityReturnedFromRA = resetFlagsForItemsReturnedFromRA(wearerInv);
        // Items returned from RA are reset first. If they already cover the quantity to reset,
        // nothing more is reset; for example, 3 to reset with 5 returned from RA stops here. A
        // quantity of 0 does not stop here.
        if (qtyToReset > 0 && qtyToReset <= quantityReturnedFromRA) {
            return;
        }
        // Only the remainder goes on to unique and non-unique items. For example, 5 to reset with
        // 2 returned from RA leaves 3; a quantity of 0 stays 0.
        qtyToReset = qtyToReset > 0 && qtyToReset > quantityReturnedFromRA ? qtyToReset - quantityReturnedFromRA : 0;
        boolean chargeLossBasedOnStay = getIntSettingValue("CHARGELOSSUSINGSTAY") == 1;
        //UNIQUE ITEMS
        int qtyUniqueReseted = resetToZeroLossInvoiceLineFromSettlement(invoice, chargeLossBasedOnStay, wearerInv, qtyToReset, (int) invoiceline.getInvoiceLineSubType());
        //NON UNIQUE
        updateChargeForLoss(invoice, chargeLossBasedOnStay, (int) invoiceline.getInvoiceLineSubType(), wearerInv, qtyToReset, qtyUniqueReseted);
    }

    /**
     * Returns how many unique items were reset so the caller can take them off the non-unique
     * quantity. Other subtypes return 0, and their unique count is worked out later in
     * resetFlagsForAllGarmentsPerWearerInv.
     */
    private int resetToZeroLossInvoiceLineFromSettlement(InvoiceHeader invoice, boolean chargeLossBasedOnStay, List<WearerInventory> wearerInv, double qtyToReset, int invoiceLineSubType) throws ServerArchipelException {
        if (isSubTypeReplacementOrDecrease(invoiceLineSubType)) {
            return pdUniqueItem.resetToZeroLossReplacementOrDecreaseInvoiceLineFromSettlement(wearerInv, invoice.getInvoiceDate(), chargeLossBasedOnStay, qtyToReset, getAutomaticFlag(invoiceLineSubType));
        } else {
            pdUniqueItemFixedInfo.resetToZeroLossInvoiceLineFromSettlement(wearerInv, qtyToReset);
            return 0;
        }
    }

    private void updateChargeForLoss(InvoiceHeader invoice, boolean chargeLossBasedOnStay, int invoiceLineSubType, List<WearerInventory> wearerInv, double qtyToReset, int qtyUniqueReseted) throws ServerArchipelException {
        // A replacement or decrease line with nothing left to reset falls through to the general
        // reset with quantity 0.
        if (qtyToReset > 0 && isSubTypeReplacementOrDecrease(invoiceLineSubType)) {
            pdUniqueItemNonPool.updateChargedForLossToNoForReplacementOrDecrease(wearerInv, chargeLossBasedOnStay, qtyUniqueReseted, invoice.getInvoiceDate(), true, getAutomaticFlag(invoiceLineSubType));
            // Non-unique items take what the unique items did not cover. For example, 4 to reset
            // with 1 unique item reset leaves 3.
            pdNonUniqueItem.updateChargedForLossToNoForReplacementOrDecrease(wearerInv, qtyToReset - qtyUniqueReseted, invoice.getInvoiceDate(), getAutomaticFlag(invoiceLineSubType));
        } else {
            resetFlagsForAllGarmentsPerWearerInv(chargeLossBasedOnStay, wearerInv, qtyToReset);
        }
    }

    // sub types 36 and 39 are the replacement and decrease adjustments
    private int getAutomaticFlag(int invoiceLineSubType) {
        // Maps the subtype to the automatic flag passed to the data layer; any other subtype gives
        // 0.
        switch (invoiceLineSubType) {
            case 36:
                return 4;
            case 39:
                return 7;
            default:
                return 0;
        }
    }

    private boolean isSubTypeReplacementOrDecrease(int invoiceLineSubType) {
        return invoiceLineSubType == 36
                || invoiceLineSubType == 39;
    }

    private int resetFlagsForItemsReturnedFromRA(List<WearerInventory> wearerInventories) throws ServerArchipelException {
        pdUniqueItemFixedInfo.resetToZeroLossInvoiceLineForItemsReturnedFromRA(wearerInventories);
        Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
        if (wearerInventory.isPresent()) {
            return pdUniqueItemNonPool.updateUniqueItemsReturnedFromRA(wearerInventory.get().getID());
        }
        return 0;
    }

    private void resetFlagsForAllGarmentsPerWearerInv(boolean chargeLossBasedOnStay, List<WearerInventory> wearerInventories, double qtyToReset) throws ServerArchipelException {
        // A negative quantity is treated as 0.
        qtyToReset = qtyToReset > 0 ? qtyToReset : 0;
        int qtyUniqueReseted = 0;
        Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
        if (wearerInventory.isPresent()) {
            // Only the first matching inventory record's ID is used for unique items; non-unique
            // items below get the whole list.
            qtyUniqueReseted = pdUniqueItemNonPool.updateChargedForLossToNo(wearerInventory.get().getID(), chargeLossBasedOnStay, qtyToReset);
        }
        // For example, 4 to reset with 1 unique item reset leaves 3 for non-unique items.
        pdNonUniqueItem.updateChargedForLossToNo(wearerInventories, qtyToReset - qtyUniqueReseted);
    }

    private Optional<WearerInventory> getWearerInventoryIDForUpdate(List<WearerInventory> wearerInventories){
        // && binds tighter than ||, so a record matches if it has a loss charge line, or if it has
        // a dummy flag start date and that date is not the ABS max date or its decrease inventory
        // is above 0.
        return wearerInventories.stream()
                .filter(wi -> wi.getLossChargeInvoiceLine() != null || wi.getDummyFlagStartDate() != null && (ABSDateUtils.compareSQLDates(wi.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0 || wi.getDecreaseInventory() > 0))
                .findFirst();
    }

    /**
     * Creates the edi record for an invoice line.
     *
     * @param pdEDIOInvoice session
     * @param invoice
     * @param il
     * @throws ServerArchipelException
     */
    private void createEdiRecordForInvoiceLine(IPDEDI_O_Invoice pdEDIOInvoice, InvoiceHeader invoice, InvoiceLine il) throws ServerArchipelException {

        EDI_O_Invoice ediOInvoice = new EDI_O_Invoice();

        // Line records use record type 2 and header records use type 1; both share the supplier
        // and transaction set values.
        ediOInvoice.setSupplierId(19723535L);
        ediOInvoice.setTransactionSetID(870);
        ediOInvoice.setRecordTypeID(2);
        ediOInvoice.setShipmentID(invoice.getInvoiceNumber());
        ediOInvoice.setInvoiceNumber(invoice.getInvoiceNumber());
        ediOInvoice.setContractNumber("3CMROP-13-B-0019");	// Hard coded.
        ediOInvoice.setContractLineNumber(0);				// Hard coded.
        ediOInvoice.setUspsOrderNumber(il.getContractPO().getPurchaseOrderNumber());
        ediOInvoice.setSupplierOrderNumber(String.valueOf(invoice.getInvoiceNumber()));
        ediOInvoice.setUspsOrderLine(il.getContractPOLine().getLineNumber());
        ediOInvoice.setUnitOfMeasure("EA");				// Hard coded.
        ediOInvoice.setInvoiceQuantity(il.getBilledQty());
        ediOInvoice.setInvoiceAmount(il.getAmount());
        // Shipment quantity is set only for product lines; other line types leave it unset.
        if (il instanceof InvoiceLineProduct)
            ediOInvoice.setShipmentQuantity(((InvoiceLineProduct) il).getDeliveredQty());
        ediOInvoice.setShipmentTax(0.0);
        ediOInvoice.setShipmentFreight(0);
        ediOInvoice.setItemSerialNumber("");
        ediOInvoice.setPropertyControlNo("");
        pdEDIOInvoice.create(ediOInvoice);
    }

    /**
     * Creates the edi record for an invoice header.
     *
     * @param invoice
     * @throws ServerArchipelException
     */
    private void createEdiRecordForInvoiceHeader(IPDEDI_O_Invoice pdEDI_O_Invoice, InvoiceHeader invoice) throws ServerArchipelException {

        EDI_O_Invoice edi_O_Invoice = new EDI_O_Invoice();

        edi_O_Invoice.setSupplierId(19723535L);
        edi_O_Invoice.setTransactionSetID(870);
        edi_O_Invoice.setRecordTypeID(1);
        edi_O_Invoice.setShipmentID(invoice.getInvoiceNumber());
        edi_O_Invoice.setShipmentCity(invoice.getCustomer().getInvoiceAddress().getCity());
        edi_O_Invoice.setShipmentZipCode(invoice.getCustomer().getInvoiceAddress().getState());
        edi_O_Invoice.setTrackingNumber("");
        edi_O_Invoice.setBillofLadingNumber("");
        edi_O_Invoice.setCarrierInvoiceNumber("");
        edi_O_Invoice.setCarrierId("");
        edi_O_Invoice.setShipDate(ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
        edi_O_Invoice.setFedstripNumber(invoice.getCustomer().getCustomerExtraInfo().getStoreNumber());
        edi_O_Invoice.setTransactionStatus("P");

        pdEDI_O_Invoice.create(edi_O_Invoice);
    }

    /**
     * Updates the install date on contract customer and contract dates .
     *
     * @param arTrans
     * @param settingSettlementActive
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    public void updateContractCustomerInstallDateAndContractDates(boolean settingSettlementActive, InvoiceHeader invoice, ARTransaction arTrans) throws ServerArchipelException {

        // Runs only when settlement is active, the invoice's customer has an active contract
        // customer without an install date, and the AR amount is positive.
        if (settingSettlementActive && pdContractCustomer.existsActiveContractCustomerWithoutInstallDate(invoice.getCustomer().getID()) && arTrans.getAmount() > 0) {
            int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");
            int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");
            Map<Long, Long> contractCustomerList = pdInvoiceHeader.getContractCustomersForCustomerID(invoice.getCustomer().getID());
            // Each entry maps a contract customer ID (key) to its contract ID (value). A failure
            // on one entry is printed and the loop goes on, so the other entries are still updated
            // and nothing is thrown from the loop.
            contractCustomerList.entrySet().forEach(contractCustomerInfo -> {
                try {
                    pdContractCustomer.updateInstallDate(contractCustomerInfo.getKey().longValue(), ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
                    //check contract
                    if (!pdContract.hasOtherCustomersWithInstallDate(contractCustomerInfo.getKey().longValue(), contractCustomerInfo.getValue().longValue())) {
                        updateContractDates(invoice, ssContractStartDateControl, ssContractEndDateControl, contractCustomerInfo);
                    }
                } catch (ServerArchipelException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void updateContractDates(InvoiceHeader invoice, int ssContractStartDateControl, int ssContractEndDateControl, Map.Entry<Long, Long> contractCustomerInfo) throws ServerArchipelException {
        ContractDTO contract = pdContract.getContractMinimalInfo(contractCustomerInfo.getValue().longValue());
        if (contract != null) {
            // All three updates use the invoice date. Product end dates are updated before the
            // contract dates, and purchase orders after them.
            if (ssContractEndDateControl == 1) { // endDateControl = 1 , then ss : end date = install date.
                pdContractProduct.updateContractProductsEndDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractEndDateControl == 1);
            }
            if (ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
                pdContract.updateContractDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractStartDateControl == 1, ssContractEndDateControl == 1);
            }
            if (ssContractStartDateControl == 1) {
                pdContractPurchaseOrder.updateContractPurchaseOrdersStartDateEndDate(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
            }
        }
    }


    /**
     * Updates install date on all wearers from the customer of the invoice
     *
     * @param invoice
     * @param prepAndEmbChargeOn1stInv
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    private void updateWearerInstallDate(boolean settlementActive, int prepAndEmbChargeOn1stInv, InvoiceHeader invoice) throws ServerArchipelException {
        // Needs settlement active, the prep and embroidery setting at 1 or 2, invoice type 1 and a
        // positive amount to pay. Errors are handled here and not rethrown.
        if (settlementActive && (prepAndEmbChargeOn1stInv == 1 || prepAndEmbChargeOn1stInv == 2) &&
                invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0) {
            try {
                pdWearer.updateWearerInstallDate(invoice);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Updates first service date for invoice's customer
     *
     * @param invoice
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    private void updateFirstServiceDate(boolean settlementActive, InvoiceHeader invoice) throws ServerArchipelException {
        // Same conditions as the wearer install date apart from the prep and embroidery setting;
        // errors are handled and not rethrown.
        if (settlementActive && invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0) {
            try {
                pdCustomer.updateFirstServiceDate(invoice.getCustomer().getID(), invoice.getInvoiceDate());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Creates ARTransactionDetail objects, one per turnover group and business unit, out of the list
     * of InvoiceLines given.
     *
     * @param invoicelines list of InvoiceLine objects associated with the InvoiceHeader
     * @param arTransBU    the current ARTransaction's BusinessUnit reference
     */
    public List<ARTransactionDetail> createARDetails(long invoiceHeaderID, ArrayList<InvoiceLine> invoicelines, BusinessUnit arTransBU, boolean updateArTrans) {
        // A null or empty list returns a new empty list and stores nothing.
        if (ABSSystemUtils.isEmpty(invoicelines)) {
            return new ArrayList<>();
        }
        List<ARTransactionDetail> arDetails = new ArrayList<>();
        // Only lines with a turnover group that are marked extend contribute.
        invoicelines.stream()
                .filter(line -> line.getTurnoverGroup() != null && line.isExtend())
                .forEach(line -> buildARTRansactionDetailForInvoiceLine(line, arTransBU, arDetails));
        if (updateArTrans) {
            stareARTransactionDetails(invoiceHeaderID, arDetails);

        }
        return arDetails;
    }

    protected void buildARTRansactionDetailForInvoiceLine(InvoiceLine line, BusinessUnit arTransBU, List<ARTransactionDetail> arDetails) {
        // Adjusted lines contribute their adjustment amount instead of their amount.
        double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();
        boolean exists = false;
        if (arDetails != null && !arDetails.isEmpty()) {
            for (ARTransactionDetail detail : arDetails) {
                BusinessUnit bu = (line.getProcessingBusinessUnit() != null) ?
                        line.getProcessingBusinessUnit() : arTransBU;
                // Details are merged per turnover group and business unit; a line without a
                // processing unit counts under the AR transaction's unit. For example, two lines
                // of the same group and unit for 100 and 50 give one detail of 150.
                if (detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() &&
                        detail.getBusinessUnit().getID() == bu.getID()) {
                    //update detail
                    exists = true;
                    detail.setAmount(amount + detail.getAmount());
                    break;
                }
            }
        }
        if (!exists) {
            //create new detail
            ARTransactionDetail detail = new ARTransactionDetail();
            detail.setTurnoverGroup(line.getTurnoverGroup());
            detail.setAmount(amount);
            // 'I' marks the detail as new, to be inserted.
            detail.setDbFlag('I');
            detail.setBusinessUnit((line.getProcessingBusinessUnit() != null) ?
                    line.getProcessingBusinessUnit() : arTransBU);
            // With a null list the detail is built but dropped.
            if (arDetails != null)
                arDetails.add(detail);
        }
    }

    protected void stareARTransactionDetails(long invoiceHeaderID, List<ARTransactionDetail> arDetails) {
        ARTransaction artrans = null;
        try {

            // If the lookup fails, the log shows -1 because artrans was never built.
            long artransID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceHeaderID);
            artrans = new ARTransaction(artransID);
            artrans.setAllARTransactionDetails(arDetails);
            pdARTransaction.storeDetailsInProcessBCI(artrans);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.addToLog("Error in creating ar details for artrans: " + (artrans != null ? artrans.getID() : -1L));
        }
    }

    /**
     * Linear search by ID; returns null when no code matches.
     */
    private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID) {
        Iterator it = reasonCodes.iterator();
        ReasonCode r;
        while (it.hasNext()) {
            r = (ReasonCode) it.next();
            if (r.getID() == reasonCodeID) {
                return r;
            }
        }
        return null;
    }

    public ArrayList<RentalQuantityAdjustment> getRentalQtyAdjustmentQty(long plpdpID, Date adjDate) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(plpdpID), 9);
        sc.addCondition("adjustmentDate", 1, adjDate, 9);
        return pdRentalQuantityAdjustment.getCollection(sc);
    }

    /**
     * Creates or stores the record of rental quantity adjustment for a ProductListPerDistributionPoint and Date.
     *
     * @param rentQty
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void updateRentalQtyAdjustment(RentalQuantityAdjustment rentQty) throws ServerArchipelException {
        try {
            // The create is tried first; a duplicate for the same plpdp and adjustment date lands
            // in the catch and is merged.
            pdRentalQuantityAdjustment.create(rentQty, false);
        } catch (UniqueConstrainedException ex) {
            //unique index constraint does not permit to have more records with the same plpdp and adjustment date
            ArrayList<RentalQuantityAdjustment> al = getRentalQtyAdjustmentQty(rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
            if (al != null && !al.isEmpty()) {
                Iterator<RentalQuantityAdjustment> it = al.iterator();
                // Only the first existing record is merged. For example, an existing 4 plus a new
                // 2 stores 6 under the existing ID, with a new timestamp and the current user. If
                // the lookup finds nothing, nothing is stored.
                RentalQuantityAdjustment existingRentQty = it.next();
                long id = existingRentQty.getID();
                int q = existingRentQty.getQuantity();
                rentQty.setID(id);
                rentQty.setQuantity(rentQty.getQuantity() + q);
                rentQty.setTimestamp(new Timestamp(System.currentTimeMillis()));
                rentQty.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
                try {
                    // A failed store is handled here, so autosoil is still recalculated.
                    pdRentalQuantityAdjustment.store(rentQty);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        // Autosoil is recalculated on every path that does not throw, including when the merge
        // found no existing record.
        productService.updateAutosoilForPLPC(rentQty.getProductListPerDistributionPoint().getID());
    }

    /**
     * Creates or stores a DeliveryVariation record.
     *
     * @param delVar
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void updateDeliveryVariations(DeliveryVariations delVar) throws ServerArchipelException {
        // Every variation is given origin 8 before it is created or stored.
        delVar.setOrigin(8);
        pdDeliveryVariations.createOrStoreDV(delVar, true);
    }
}
