package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"unchecked", "rawtypes", "UnusedDeclaration"})
public class ScanService extends GenericService {

    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDCustomer pdCustomer;
    private IPDScan pdScan;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    private IPDLabelPrinter pdLabelPrinter;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDResidualValueHistory pdResidualValueHistory;
    private IPDProduct pdProduct;
    private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    // Copies the customer-owned flag from the previous item state and clears the issue date and
    // distribution point, so the new scan never carries them over from the item.
    private void createScan(UniqueItem uniqueItem, UniqueItem oldUniqueItem, long transactionTypeID) throws ServerArchipelException {
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        scan.setCustomerOwned(oldUniqueItem.isCustomerOwned());
        scan.setIssueDate(null);
        scan.setDistributionPointLink(null);
        try {
            pdScan.create(scan);
        } catch (UniqueConstrainedException ue) {
            // A duplicate-key failure is retried only when the SMARTBARCODES module is on and the
            // primary ID is exactly 10 characters long. Every other duplicate is rethrown
            // unchanged.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES) && (scan.getPrimaryID().length() == 10)) {
                LocalDateTime ldt = LocalDateTime.now().plusSeconds(1);
                // The retry moves the scan timestamp one second later, or uses now plus one second
                // when it was null. There is a single retry, so a second duplicate propagates from
                // the create below.
                scan.setScanTimestamp(scan.getScanTimestamp() != null ? new Timestamp(scan.getScanTimestamp().getTime() + 1000) : Timestamp.valueOf(ldt));
                pdScan.create(scan);
            } else {
                throw ue;
            }
        }
    }

    // Without a scheme, the norm lifetime and percentage stay 0 and the history is still created.
    public void makeOutOfCircHistoryForCustOwned(UniqueItem uniqueItem, Date today, ResidualValueScheme rvs) throws ServerArchipelException {
        int normLifeTime = 0;
        double calculatedPercentage = 0d;
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

        if (rvs != null) {
            //1. Calculate the norm life time and residual value
            ArrayList normValueAndResValue = rvs.determineResidualValue(
                    today,
                    uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue(),
                    uniqueItem.getUniqueItemFixedInfo().getLastIssueDate(),
                    uniqueItem.getWashesTotal());

            // The result list is read positionally: index 0 must hold an Integer and index 1 a
            // Double, or the casts fail.
            normLifeTime = (Integer) normValueAndResValue.get(0);
            calculatedPercentage = (Double) normValueAndResValue.get(1);
        }

        //2. Determine the active price lists for the customer.
        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

        List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(
                uniqueItem.getCustomer(),
                3,
                today,
                PriceListPerCustomer.class);

        //3. Find the price from the proper price list, if defined.
        ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
        // This product list entry is built only as a lookup key for the price search and is not
        // stored here.
        dummyPlpc.setCustomerID(uniqueItem.getCustomer().getID());
        dummyPlpc.setProduct(uniqueItem.getProduct());
        dummyPlpc.setSizeDefinition(uniqueItem.getSizeDefinition());
        GenericPrice price = pdPrices.findPriceForPriceLists(
                3,
                prices,
                dummyPlpc,
                today,
                false);

        //4 add the currency
        uniqueItem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueItem.getCustomer().getID()));

        //5. Finally create the history
        OutOfCirculationHistory history = getScanProcedures().makeOutOfCirculationHistory(uniqueItem,
                null,
                new ResidualValueAmtPerc(calculatedPercentage),
                calculatedPercentage,
                normLifeTime,
                price,
                uniqueItem.getSizeDefinition(),
                false,
                uniqueItem.getPoolItem() == 1,
                0d,
                null,
                null);
        // The history is created with status 0.
        history.setStatus(0);
        //store the theoretical calculation in the history for info
        if (hasResidualValueHistory && (rvs != null) && (rvs.getCalculationBasis() == 3)) {
            ArrayList normValueAndResValue = getScanProcedures().calculateResidualValueActualWeeksInUse(
                    rvs,
                    uniqueItem,
                    (price != null) ? price.getPrice() : 0d,
                    null,
                    true);
            history.setTheoreticalPercentage((Double) normValueAndResValue.get(1));
            history.setAmount((Double) normValueAndResValue.get(0));
        }
        pdOutOfCirculationHistory.create(history);
        // Type 5 is passed, so the follow-up copies this history's theoretical percentage and
        // amount onto the item.
        createResidualValueHistory(uniqueItem, today, rvs, calculatedPercentage, history, 5);

    }

    public void createResidualValueHistory(UniqueItem uniqueItem, Date today, ResidualValueScheme rvs, double calculatedPercentage, OutOfCirculationHistory history, int transactionType) throws ServerArchipelException {
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
        // History rows are written only when the residual-value-history module is on and the item
        // has no lease weeks. Otherwise nothing is stored and the item is left untouched.
        if (hasResidualValueHistory && (uniqueItem.getLeaseWeeks() == null)) {
            ResidualValueHistory rvh = new ResidualValueHistory();
            rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            rvh.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            rvh.setDepartmentLink(new DepartmentLink(uniqueItem.getDepartment().getID()));
            rvh.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
            if (uniqueItem instanceof UniqueItemNonPool) {
                WearerEmployment we = ((UniqueItemNonPool) uniqueItem).getWearerEmployment();
                if (we != null) {
                    rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
                }
            }
            rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            rvh.setFinishingMethod(uniqueItem.getFinishingMethod());
            rvh.setCalculationDate(new Timestamp(today.getTime()));
            rvh.setYear(ABSDateUtils.getYearNumberOfWeek(today));
            rvh.setWeek(ABSDateUtils.getWeekNumber(today));
            ArrayList residValue = null;
            if (rvs != null) {
                rvh.setResidualValueScheme(rvs);
                rvh.setResidualValueSchemeCode(rvs.getCode());
                rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
                rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());
                // The scheme definition is picked by the item's age at the given date. When none
                // matches, the definition and range fields stay unset.
                int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, today);
                ResValSchemeDefinition def = rvs.getProperDefinition(age);
                if (def != null) {
                    rvh.setResValSchemeDefinition(def);
                    rvh.setDefinitionType((byte) def.getDefinitionType());
                    rvh.setStartRange(def.getRangeStart());
                    rvh.setEndRange(def.getRangeEnd());
                    rvh.setStartPercentage(def.getStartPercentage());
                    rvh.setEndPercentage(def.getEndPercentage());
                    rvh.setFixedPercentage(def.getFixedPercentage());
                }
            }
            // A missing finishing method is passed as -1 to the product-list lookup.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(today, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
            double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());
            rvh.setReplacementPrice(replacementPrice);
            rvh.setTransactionType(transactionType);
            // The amount is the percentage of the replacement price. For example, 40 percent of
            // 25.00 gives 10.00.
            rvh.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
            rvh.setOnPassiveStock((byte) 1);
            rvh.setResidualValuePercentage(calculatedPercentage);
            rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
            rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
            rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
            // Days in stock are turned into weeks by dividing by 7 and rounding up through
            // roundUp. For example, 10 days give 2 weeks.
            rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7.0));
            rvh.setWashes(uniqueItem.getWashesTotal());

            // For calculation basis 3, the amount and percentage computed above are overwritten by
            // the actual-weeks-in-use result: index 0 is the amount and index 1 the percentage.
            if ((rvs != null) && (rvs.getCalculationBasis() == 3)) {
                residValue = getScanProcedures().calculateResidualValueActualWeeksInUse(
                        rvs,
                        uniqueItem,
                        replacementPrice,
                        null,
                        true);
                rvh.setResidualValueAmount((Double)residValue.get(0));
                rvh.setResidualValuePercentage((Double)residValue.get(1));
                rvh.setCalculationBasis(3);
            }
            pdResidualValueHistory.create(rvh);
            // Transaction type 6 reloads the item before changing it, so only these fields change
            // on top of the stored state. The cast to long truncates the theoretical percentage,
            // so 37.9 becomes 37.
            if (transactionType == 6) {
                pdUniqueItem.load(uniqueItem);
                uniqueItem.setResidualValue((long) history.getTheoreticalPercentage()); //store the theoretical percentage
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(calculatedPercentage * replacementPrice / 100);
                pdUniqueItem.store(uniqueItem);
            } else if (transactionType == 5) {
                pdUniqueItem.load(uniqueItem);
                uniqueItem.setResidualValue(history.getTheoreticalPercentage());
                uniqueItem.setReplacementPrice(history.getResidualValue());
                uniqueItem.setResidualValueAmount(history.getAmount());
                pdUniqueItem.store(uniqueItem);
            }
        }
    }

    public ArrayList processScanWithinTrans(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate,
                                            long qualityTestType_ID, long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight, long sterilizationDate, long dpForPool, long deliveryLoadID)
            throws ServerArchipelException, ScanException {
        // The long dates are converted to dates here, and -1 is passed for the two arguments this
        // entry point does not supply.
        return getScanProcedures().processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber,
                ABSDateUtils.fromLongToDate(inscanlDate),
                qualityTestType_ID, pickListID, -1, -1,
                ABSDateUtils.fromLongToDate(outscanDate), outgoingRouteID, ABSDateUtils.fromLongToDate(outgoingRouteDate), outgoingStopId,
                cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
    }

    public void processCleanroomPackoutScanWithinTrans(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, String cleanroomBatchNumber) throws ServerArchipelException {
        getScanProcedures().processCleanroomPackoutScan(uniqueItem, scanFlags, accept, cleanroomBatchNumber);
    }

    public String generateIdCode(int packageType) throws ServerArchipelException {
        // The sequence name is per business unit and package type. For example, unit code AB and
        // package type 2 give SEQ_UNIQUEITEM_AB_2.
        String seqName = "SEQ_" + UniqueItem.class.getSimpleName().toUpperCase() + "_" + getSession().getCurrentBusinessUnit().getCode() + "_" + packageType;
        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
        try {
            // The sequence value is left-padded with zeros to the configured length. A missing
            // configuration surfaces as a NullPointerException and is reported as a configuration
            // that does not exist.
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
        } catch (SequenceNotFound snf) {
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException np) {
            ExceptionHandlerServer.handle(np, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        // Reached only if the handler returns instead of throwing. In that case the caller gets an
        // empty code.
        return "";
    }

    public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        // Container codes use one sequence per package type, shared by all business units.
        String seqName = "SEQ_" + UniqueItem.class.getSimpleName().toUpperCase() + "_" + "CONTAINER" + "_" + packageType;
        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
        try {
            return ABSStringUtils.LeftPad(pdUniqueItem.getStringSequenceNextVal(seqName), configuration.getLength(), '0');
        } catch (SequenceNotFound snf) {
            ExceptionHandlerServer.handle(snf, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (NullPointerException np) {
            ExceptionHandlerServer.handle(np, getResourceBundle().getString("msgConfigurationNotExist"));
        }
        catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle().getString("msgMaxCodeReached"));
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        return "";
    }

    public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
        return pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, workStationID);
    }

    public void ragUniqueItemOnTrans(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException {
        Flag activeFlag = appServerCache.getAutoFlag(4);
        Flag outFlag = appServerCache.getAutoFlag(7);
        Flag abndnFlag = appServerCache.getAutoFlag(16);
        // These three cached auto flags are passed on in this fixed order.
        List<Flag> flagsFromCache = Arrays.asList(activeFlag, outFlag, abndnFlag);
        // Emblems are detached before the item is ragged.
        getScanProcedures().detachEmblems(dto.getUniqueItem(), ragReason);
        getScanProcedures().ragUniqueItem(true, false, dto, ragReason, -1, false, flagsFromCache);
    }

    public void updateStockAndPurchaseOrderInfo(boolean issueDirect, WorkOrderLine workOrderLine, int qty, long qualityGradeID) throws ServerArchipelException {
        if (pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
            boolean updateUniqueOrderedSRPG = workOrderLine.getPurchaseOrderLine().isUniqueitem();
            long mOrdered = 0;
            if (issueDirect) {
                // Outstanding direct-issue quantity is ordered minus received, both for direct
                // issue.
                mOrdered = workOrderLine.getPurchaseOrderLine().getQuantityOrderedDirrectIssue() - workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue();
            } else {
                // Outstanding regular quantity leaves out the direct-issue part on both sides. For
                // example, ordered 10, direct ordered 4, received 5 and direct received 2 give 10
                // - 4 - 5 + 2 = 3.
                mOrdered = workOrderLine.getPurchaseOrderLine().getQuantityOrdered() - workOrderLine.getPurchaseOrderLine().getQuantityOrderedDirrectIssue() - workOrderLine.getPurchaseOrderLine().getQuantityReceived() + workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue();
            }
            // Clamps the reduction to the range [0, qty]. For example, qty 5 with 3 outstanding
            // gives 3, and an over-received line with -2 outstanding gives 0.
            mOrdered = Math.min(qty, mOrdered);
            mOrdered = Math.max(0, mOrdered);
            Customer cust = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer();
            long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom().getID(),
                    workOrderLine.getProduct().getID(),
                    workOrderLine.getSizeDefinition().getID(),
                    (cust != null) ? cust.getID() : -1L,
                    cust != null,
                    true,
                    workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getSupplier().getID());
            long srpgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID, qualityGradeID, true);
            StockReservationPerGrade srpg = new StockReservationPerGrade(srpgID);
            pdStockReservationPerGrade.loadInfo(srpg);
            if (!updateUniqueOrderedSRPG) {
                // Reservation counters are floored at zero, so an over-reduction never makes them
                // negative.
                srpg.setQtyNonUniqueOrdered(Math.max(0, srpg.getQtyNonUniqueOrdered() - mOrdered));
                if (issueDirect) {
                    srpg.setQtyNonUniqueOrderedDirectIssue(Math.max(0, srpg.getQtyNonUniqueOrderedDirectIssue() - mOrdered));
                }
            } else {
                srpg.setQtyUniqueOrdered(Math.max(0, srpg.getQtyUniqueOrdered() - mOrdered));
                if (issueDirect) {
                    srpg.setQtyUniqueOrderedDirectIssue(Math.max(0, srpg.getQtyUniqueOrderedDirectIssue() - mOrdered));
                }
            }
            pdStockReservationPerGrade.store(srpg);
        }
        // Received quantities grow by the full qty, not the clamped amount. This must come after
        // the reservation update, because the outstanding figures above read the received values
        // from before this scan.
        workOrderLine.getPurchaseOrderLine().setQuantityReceived(workOrderLine.getPurchaseOrderLine().getQuantityReceived() + qty);
        if (issueDirect) {
            workOrderLine.getPurchaseOrderLine().setQuantityReceivedDirectIssue(workOrderLine.getPurchaseOrderLine().getQuantityReceivedDirectIssue() + qty);
        }
        pdPurchaseOrderLine.storeInfo(workOrderLine.getPurchaseOrderLine());

        //Now we can check if every line is received.
        boolean existsLinesNotCompleted = pdPurchaseOrderLine.existsLinesNotCompleted(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());
        Date today = new Date(System.currentTimeMillis());
        // The first receiving date is set only when the stored value compares at or beyond the ABS
        // max date. Otherwise the existing date is kept.
        if (ABSDateUtils.compareSQLDates(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getFirstReceivingDate(), ABSDateUtils.getABSMaxDate())>=0) {
            workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setFirstReceivingDate(today);
        }
        long statusId = -1;
        // The header status depends on whether any line of this purchase order is still not
        // completed after the line store above. That store must therefore run first.
        if (existsLinesNotCompleted) {
            statusId = appServerCache.getStatusID("PO", "30", getSession().getLocale());
        } else {
            statusId = appServerCache.getStatusID("PO", "40", getSession().getLocale());
        }
        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setLastReceivingDate(today);
        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setStatus(new Status(statusId));
        // A creation business unit with an ID of zero or less is replaced by null before the
        // header is stored.
        if (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCreationBusinessUnit() != null && (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCreationBusinessUnit().getID() <= 0)) {
            workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().setCreationBusinessUnit(null);
        }
        pdPurchaseOrderHeader.storeInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
    }

    public int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {
        ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(wearerInventoryID);
        ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(wearerInventoryID);
        int totGarments = nuSequences.size() + uSequences.size();
        // Returns the lowest positive sequence number not used by either unique or non-unique
        // garments. For example, used {1, 2, 4} gives 3 garments, and the loop finds 3 free. With
        // no garments the loop is skipped and 1 is returned.
        for (int i = 1; i <= totGarments; i++) {
            if (uSequences.contains(i)) {
                continue;
            }
            if (nuSequences.contains(i)) {
                continue;
            }
            return i;
        }
        // Reached only when 1..n are all taken, as with used {1, 2, 3}, which yields 4.
        return totGarments + 1;
    }

	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String IDCode) throws ServerArchipelException {
		// Delegates with a null last argument.
		return isAssignIDCodeToSecondary(businessUnitID, packageType, IDCode, null);
	}

}
