package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWashingProcessAlternative;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

    private IPDARTransaction pdARTransaction;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDSoilCount pdSoilCount;
    private IPDSoilCountLine pdSoilCountLine;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDWashingProcessAlternative pdWashingProcessAlternative;

    protected SoilCount getSoilCount(long dipID, long customerID, Date date) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, false, null);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public List<SoilCount> loadOrCreateSoilCount(long dipID, Date date) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
        sc.addCondition("countDate", 1, date, 9);
        sc.addCondition("processBusinessUnit", 1, Long.valueOf(getCurrentBusinessUnit().getID()), 9);
        List<SoilCount> soilCountList = pdSoilCount.getCollection(sc);
        // If no count exists for this distribution point, date and current business unit, one is
        // created and stored right away. The returned list therefore always holds at least one
        // count.
        if (soilCountList.isEmpty()) {
            SoilCount soilCount = new SoilCount();
            soilCount.setDistributionPoint(new DistributionPoint(dipID));
            soilCount.setCountDate(date);
            soilCount.setProcessBusinessUnit(getCurrentBusinessUnit());
            // The ID returned by create is set before loadInfo, because loadInfo reads the stored
            // record by that ID.
            soilCount.setID(pdSoilCount.create(soilCount));
            pdSoilCount.loadInfo(soilCount);
            soilCountList.add(soilCount);
        }
        return soilCountList;
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean isForRouteAssistant) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, isForRouteAssistant, false, false, -1L, -1L);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount,
                                     boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount,
                isForRouteAssistant, fromSoilCountEntryPerCons, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount,
                                     boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
        DTOSoilCountProcessing soilCountDTO = new DTOSoilCountProcessing();
        soilCountDTO.setDistributionPointID(dipID);
        soilCountDTO.setCustomerID(customerID);
        soilCountDTO.setCountDate(date);
        soilCountDTO.setLoadCircInv(loadCircInv);
        soilCountDTO.setOnlyExisting(onlyExisting);
        soilCountDTO.setAlsoLoanProducts(alsoLoanProd);
        soilCountDTO.setSoilCount(soilCount);
        soilCountDTO.setForRouteAssistant(isForRouteAssistant);
        soilCountDTO.setFromSoilCountEntryPerConsPoint(fromSoilCountEntryPerCons);
        soilCountDTO.setFromCleanroomBatch(calledFromCleanroomBatch);
        soilCountDTO.setWashingProcessID(washingProcessID);
        soilCountDTO.setCleanroomBatchID(cleanroomBatchID);
        soilCountDTO.setFromInscan(fromInscan);
        // Calling through the proxy instead of on this object directly lets the @AbsTransactional
        // settings on getSoilCount(DTO) take effect, so the work runs in its own committed
        // transaction.
        return runThroughProxy(this).getSoilCount(soilCountDTO);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public SoilCount getSoilCount(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<SoilCount> soilCountList = loadOrCreateSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        // When the caller passes no soil count, or the call is for the route assistant, the first
        // count for the distribution point and date is used. The list is never empty because
        // loadOrCreateSoilCount creates a count when none exists.
        if (soilCountDTO.getSoilCount() == null || soilCountDTO.isForRouteAssistant()) {
            soilCountDTO.setSoilCount(soilCountList.get(0));
        }
        List<SoilCountLine> initialLines = loadInitialSoilCountLines(soilCountDTO, soilCountList);
        soilCountDTO.getSoilCount().setAllSoilLines(initialLines);
        // This runs on the lines loaded before any new lines are added, so only lines that already
        // exist have their delayed even exchange brought up to date.
        storeDelayEvenExchangeForInitialSCL(soilCountDTO.getCustomerID(), initialLines);
        if (!soilCountDTO.isOnlyExisting() || soilCountDTO.isForRouteAssistant()) {
            addSoilCountLines(soilCountDTO);
        }
        // The lines are loaded again after adding, because addSoilCountLines stores the count and
        // the reloaded lines carry the stored state and the load filters.
        List<SoilCountLine> allSoilCountLines = loadSoilCountLines(soilCountDTO);
        soilCountDTO.getSoilCount().setAllSoilLines(allSoilCountLines);
        return soilCountDTO.getSoilCount();
    }

    private void addSoilCountLines(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        // Candidate lines from the product list per customer come first, then unrelated-loan
        // lines. Both are set as the count's lines and stored together.
        List<SoilCountLine> allLines = getSoilCountLinesFromPLPC(soilCountDTO);
        allLines.addAll(getSoilCountLinesFromUnrelatedLoans(soilCountDTO));
        soilCountDTO.getSoilCount().setAllSoilLines(allLines);
        pdSoilCount.store(soilCountDTO.getSoilCount());
        pdSoilCount.loadInfo(soilCountDTO.getSoilCount());
    }

    private List<SoilCountLine> loadSoilCountLines(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasModule(ABSModules.INTERNALCALC) && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // The date is passed only for circulating inventory or cleanroom batch loads. Otherwise it
        // is null and no date filter applies.
        Date countDate = (soilCountDTO.isLoadCircInv() || soilCountDTO.isFromCleanroomBatch()) ? soilCountDTO.getCountDate() : null;
        // Without internal calculation and without circulating inventory, -1 is passed for
        // customer and distribution point. For example, customerID 42 is sent as -1, so lines are
        // not narrowed by customer.
        long customerID = (!hasInternalCalc && !soilCountDTO.isLoadCircInv()) ? -1L : soilCountDTO.getCustomerID();
        long distributionPointID = (!hasInternalCalc && !soilCountDTO.isLoadCircInv()) ? -1L : soilCountDTO.getDistributionPointID();
        return pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.isLoadCircInv(),
                customerID, distributionPointID, countDate, hasInternalCalc, soilCountDTO.isFromCleanroomBatch(),
                soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob);
    }

    /**
     * Returns true when the loan must be left out: either the product has no finishing method, or
     * an identical line already exists, which getUnique shows by returning an ID greater than -1.
     * As a side effect this sets the finishing method and the unrelated-loan flag on scl.
     */
    private boolean shouldSkipUnrelatedLoan(UnrelatedLoan unrelatedLoan, SoilCountLine scl) throws ServerArchipelException {
        // get finishing method (might be more than 1 but you only want 1)
        ArrayList<ProductFinishingMethod> prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true, false);
        if (prodFinMeths != null && !prodFinMeths.isEmpty()) {
            // set a finishing method (because one is required -> the first one)
            scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
            scl.setUnrelatedLoan(true);
            // if soiltype already exist at the current defaultcustomer + DIP, then disregard (is  already for soil counting)
            return pdSoilCountLine.getUnique(scl) > -1L;
        } else {
            return true;
        }
    }

    private List<SoilCountLine> getSoilCountLinesFromUnrelatedLoans(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        // get all soiltypes which are unrelated loans (fixed for current defaultcustomerID)
        List<UnrelatedLoan> allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(), soilCountDTO.isFromCleanroomBatch());
        List<SoilCountLine> soilCountLines = new ArrayList<>();
        for (UnrelatedLoan unrelatedLoan : allUnrelatedLoans) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(unrelatedLoan.getProduct());
            scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());
            if(shouldSkipUnrelatedLoan(unrelatedLoan, scl)) {
                continue;
            }
            // -999 marks a count as not yet entered, while the abused count starts at 0. The PLPC
            // lines use the same values.
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            // The finishing method cannot be null here, because shouldSkipUnrelatedLoan set it
            // when it returned false.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(soilCountDTO.getCountDate(), soilCountDTO.getCustomerID(), scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
            scl.setPlpc(plpc);
            if (soilCountDTO.isFromCleanroomBatch()) {
                if (scl.getPlpc() == null) {
                    scl.setPlpc(new ProductListPerCustomer());
                }
                // For cleanroom batches, a soil weight that is not positive is replaced by the
                // product's theoretical weight. A PLPC that is missing is first replaced by an
                // empty one, so scl always gets a weight.
                scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
            }
            scl.setDbFlag('I');
            // -1 means no washing-process filter. This is only set differently for cleanroom
            // batches, where the PLPC always exists at this point.
            long washingProcessToCheck = -1L;
            if (soilCountDTO.isFromCleanroomBatch() && scl.getPlpc() != null) {
                washingProcessToCheck = (scl.getPlpc().getWashProcess() != null) ?
                        scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
            }
            // A loan line is kept when no filter applies or when its washing process matches the
            // requested one or one of its alternatives.
            if (washingProcessToCheck == -1L ||
                    pdWashingProcessAlternative.washingProcessMatchesAlternative(washingProcessToCheck, soilCountDTO.getWashingProcessID())) {
                soilCountLines.add(scl);
            }
        }
        return soilCountLines;
    }

    private List<SoilCountLine> getSoilCountLinesFromPLPC(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<ProductListPerCustomer> allPLPC = getPLPCForSoil(soilCountDTO);
        List<SoilCountLine> soilCountLines = new ArrayList<>();
        for (ProductListPerCustomer plpc : allPLPC) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(plpc.getProduct());
            scl.setSizeDefinition(plpc.getSizeDefinition());
            scl.setFinishingMethod(plpc.getFinishingMethod());
            scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            scl.setUnrelatedLoan(false);
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            scl.setPlpc(plpc);
            // 'I' flags the line for insertion when the count is stored.
            scl.setDbFlag('I');
            soilCountLines.add(scl);
        }
        return soilCountLines;
    }

    /*
     Selects all soiltypes out of PLPC for current defaultcustomer, business unit,
     date and distribution point - no matter if these soiltypes are
     already in the soilcount or not
     */
    private List<ProductListPerCustomer> getPLPCForSoil(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // With internal calculation, the query receives the whole soil count. Otherwise it
        // receives the count ID and the count's process business unit.
        List<ProductListPerCustomer> allPLPC = (hasInternalCalc)
                ? pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), internalCalcAndBatchJob)
                : pdProductListPerCustomer.getCollectionForSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount().getID(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.getSoilCount().getProcessBusinessUnit().getID(), soilCountDTO.isFromCleanroomBatch(),
                soilCountDTO.getWashingProcessID());
        // When the setting SOILCOUNTCHECKDELSCHEME is 1, the list is narrowed further by the
        // distribution point's delivery scheme for the count date. Any other value leaves the list
        // unchanged.
        int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
        if (soilCountCheckDelScheme == 1) {
            allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(allPLPC, soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        }
        return allPLPC;
    }

    private void storeDelayEvenExchangeForInitialSCL(long customerID, List<SoilCountLine> initialLines) throws ServerArchipelException {
        for (SoilCountLine soilCountLine : initialLines) {
            int delayEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, soilCountLine.getProduct().getID(),
                    soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
            // Update DelayedEvenExchange value if it is different
            if (soilCountLine.getDelayedEvenExchange() != delayEvenExchange) {
                soilCountLine.setDelayedEvenExchange(delayEvenExchange);
                pdSoilCountLine.store(soilCountLine);
            }
        }
    }

    private List<SoilCountLine> loadInitialSoilCountLines(DTOSoilCountProcessing soilCountDTO, List<SoilCount> soilCountList) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // The date is used only for cleanroom batches; otherwise null is passed.
        Date countDate = soilCountDTO.isFromCleanroomBatch() ? soilCountDTO.getCountDate() : null;
        List<SoilCountLine> initialLines = new ArrayList<>();
        if (hasInternalCalc) {
            // With internal calculation, lines are gathered from every count for the distribution
            // point and date, not only from the selected count.
            for (SoilCount soilCountTemp : soilCountList) {
                initialLines.addAll(pdSoilCountLine.loadAll(soilCountTemp.getID(), false, soilCountDTO.getCustomerID(), soilCountDTO.getDistributionPointID(), countDate, true,
                        soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob));
            }
        } else {
            initialLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.getDistributionPointID(), soilCountDTO.isFromSoilCountEntryPerConsPoint());
        }
        return initialLines;
    }

    /**
     * Returns the new ID, or -1 on any failure. The exception is logged and never rethrown.
     */
    public long createArTransactionWithExtraLog(ARTransaction arTrans, InvoiceHeader invoice) {
        long otherArTransactionID = -1;
        try {
            // The origin is set and the invoice header updated before create, so the stored
            // transaction includes both.
            arTrans.setOrigin(3);
            arTrans.updateInvoiceHeader();
            return pdARTransaction.create(arTrans);
        } catch (Exception e) {
            /* add more data to Exception */
            Date date = new Date(System.currentTimeMillis());
            // This exception is never thrown. It only gives the log entries below something to
            // attach to.
            Exception exe = new Exception();
            if (invoice != null) {
                ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date +
                        " BusinessUnit_id : " + ((getCurrentBusinessUnit() != null) ? getCurrentBusinessUnit().getID() : -1) + " For invoice nr : " + invoice.getInvoiceNumber() +
                        " invoice_id" + invoice.getID() + " invoice status" + ((invoice.getStatus() != null) ? invoice.getStatus().getID() : -1));
            }
            // The lookup for another existing transaction is wrapped in its own try, so that a
            // failure there cannot hide the original error. When the lookup fails, the logged ID
            // stays -1.
            try {
                otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(arTrans.getBusinessUnit().getID(), arTrans.getARTransactionType().getID(),
                        arTrans.getDebitCredit(), arTrans.getOriginalArtransaction());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error in finding the other artransaction that exists !");
            }
            ExceptionHandlerServer.handleWithLogOnly(exe, "ARTransaction_id for the existing one is : " + otherArTransactionID);
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return -1;
    }

    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        return getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
    }

    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
        // ldate is converted to a date here. Circulating inventory is loaded and the call is
        // marked as coming from per-consumption-point entry; passing null as the count means the
        // first count for the date is used.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        try {
            return getSoilCount(dipID, customerID, date, true, false,
                    false, null, false, true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);
        } catch (Exception e) {
            // On error the exception is handled and null is returned, so callers must check for
            // null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
}
