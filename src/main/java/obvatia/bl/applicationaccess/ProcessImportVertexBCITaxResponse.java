/*
 * Runs as a scheduled plant process that reconciles Vertex batch-control records after the BCI tax
 * service has answered. It loads the current plant's batches with status 3 or 4, sends status 4
 * batches through the failed path and status 3 batches through the completed path, then hands off
 * to route finalization for pending taxation. Each batch is handled in its own REQUIRES_NEW
 * transaction entered through runThroughProxy, so one batch's rollback does not undo another's. On
 * the completed path, invoices are sorted into successful and failed ones; successful invoices get
 * their tax lines rebuilt from the logs, failed ones get failed tax statuses, and the batch ends
 * at status 7 (or 3 for a distribution batch that failed mid-way). The two service fields are
 * filled in by execute, so it must run before any path that uses them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.bl.billing.VertexCalculateTaxService;
import obvatia.bl.billing.VertexTransactionLog;
import obvatia.bl.customer.Currency;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDVertexBatchControl;
import obvatia.dal.billing.IPDVertexTransactionLog;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ProcessImportVertexBCITaxResponse implements MethodObject, IScheduledProcessProcessor {

    /**
     * Prefix of the error stored for an invoice whose logs do not all carry one accepted status;
     * extractFailedVertexTransactionLog appends the status set to it.
     */
    public static final String MIXED_TAX_STATUSES_ERROR_MSG = "Mixed Tax status(es)";
    /**
     * Two-space indent put before per-invoice log lines; doubled, it nests per-step messages under
     * the invoice line.
     */
    private static final String SPACE = "  ";
    /**
     * Data-access objects for batches, logs, invoices, route control and tax reference data,
     * shared by both paths; this class reads them but never assigns them.
     */
    private IPDVertexBatchControl pdVertexBatchControl;
    private IPDVertexTransactionLog pdVertexTransactionLog;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
    private IPDInvoiceLineTax pdInvoiceLineTax;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private IPDRouteControl pdRouteControl;
    private IPDStates pdStates;
    private IPDCityCounty pdCityCounty;
    private IPDCountry pdCountry;
    private IPDCurrency pdCurrency;
    /**
     * Looked up from Main.getBean at the start of execute; the distribution and quotation tax
     * steps rely on that having happened first.
     */
    private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
    private VertexCalculateTaxService vertexCalculateTaxService;

    public ProcessImportVertexBCITaxResponse() {
    }

    /**
     * Performs no checks, so the scheduler always goes on to execute.
     */
    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
        return true;
    }

    @Override
    public void execute(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessImportVertexBCITaxResponse_Res");

        // The services are resolved here rather than at construction, and every later step that
        // uses them runs inside this call.
        settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
        vertexCalculateTaxService = Main.getBean(VertexCalculateTaxService.class);
        // Statuses 3 and 4 are the only batch statuses selected, together with the current plant's
        // ID; the result is split by status in memory below.
        ArrayList<Integer> validBatchStatusList = new ArrayList<>(2);
        validBatchStatusList.add(3);
        validBatchStatusList.add(4);
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("BATCHSTATUS", 17, validBatchStatusList, 9);
        sc.addEqualCondition("PLANT_ID", getCurrentPlant().getID());
        List<VertexBatchControl> vertexBatchControlList = pdVertexBatchControl.getCollection(sc);
        //only look at batches in failed status
        List<VertexBatchControl> vertexBatchControlListWithStatusFailed = filteredList(vertexBatchControlList, 4);
        // Failed batches are handled before completed ones, and each group is skipped when empty.
        if (!vertexBatchControlListWithStatusFailed.isEmpty()) {
            processVertexBatchControlLinesThatFailed(vertexBatchControlListWithStatusFailed, processingLog, plantProcess, res);
        }

        // On later runs this group also holds distribution batches that a failed completed run put
        // back to status 3.
        List<VertexBatchControl> vertexBatchControlListWithStatusCompleted = filteredList(vertexBatchControlList, 3);
        if (!vertexBatchControlListWithStatusCompleted.isEmpty()) {
            processVertexBatchControlLinesThatWereCompleted(vertexBatchControlListWithStatusCompleted, processingLog, plantProcess, res);
        }
        // for any previous successfull bci import that still have to be rc taxed and finalized!
        getBean(ProcessRouteFinalization.class).processPendingTaxationForRouteFinalization(processingLog);
    }

    /**
     * Returns a new list of the batches whose status equals the given one, in input order; an
     * empty input gives an empty list.
     */
    private static List<VertexBatchControl> filteredList(List<VertexBatchControl> vertexBatchControlList, int status) {
        Predicate<VertexBatchControl> filterByStatus = vertexBatchControl
                -> vertexBatchControl.getBatchStatus() == status;
        return vertexBatchControlList
                .stream()
                .filter(filterByStatus)
                .collect(Collectors.toList());
    }

    /**
     * Each batch has its own try block, so an exception on one batch logs an error, sets the plant
     * process status to 3 and moves on to the next batch.
     */
    public void processVertexBatchControlLinesThatFailed(List<VertexBatchControl> vertexBatchControlList, ScheduledProcessLogFile processingLog, PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException {
        processingLog.addMessageLinePlusNewLine(res.getString("msgFailedBatches"));
        for (VertexBatchControl vbc : vertexBatchControlList) {
            try {
                addLogMessageForTypeOfBatch(processingLog, vbc, res);
                // The status is re-read from the database, and a batch no longer at 4 is logged
                // and left alone. The call passes no failed-log map and
                // fromCompleteFlowJumpingToFailed false, so invoice headers (and for distribution
                // batches the settlement status) are reset.
                if (checkBatchStatus(processingLog, vbc, 4, res)) {
                    runThroughProxy(this).processVertexBatchControlLinesThatFailedForASingleVBCTransaction(vbc, processingLog, null, false, res);
                }
            } catch (ServerArchipelException e) {
                processingLog.addMessageLinePlusNewLine(res.getString("msgFailedToUpdateInvoiceWhenFailed"), 3);
                plantProcess.setStatus(3);
                ExceptionHandler.handle(e, "Failed to update invoice header tax status for vertex batch control with status failed!");
            }
        }
    }

    /**
     * Logs the start of a batch with its batch ID, choosing the distribution or quotation message
     * by batch type.
     */
    protected void addLogMessageForTypeOfBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
        String message;
        if (vbc.isDistributionBatch()) {
            message = res.getString("msgStartedBatchDistribution");
        } else {
            message = res.getString("msgStartedBatchQuotation");
        }
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(message, vbc.getBatchID()));
    }

    /**
     * Runs the failed-batch updates in a new transaction and then sets the batch status: 3 for a
     * distribution batch arriving from the completed flow, so the next run picks it up again as a
     * completed batch, and 7 in every other case.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processVertexBatchControlLinesThatFailedForASingleVBCTransaction(VertexBatchControl vbc, ScheduledProcessLogFile processingLog, Map<String, String> failedVertexTransactionLogMap, boolean fromCompleteFlowJumpingToFailed, ABSResourceBundle res) throws ServerArchipelException {
        processVertexBatchControlLinesThatFailedForASingleVBC(vbc, processingLog, failedVertexTransactionLogMap, fromCompleteFlowJumpingToFailed, res);
        pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(), vbc.isDistributionBatch() && fromCompleteFlowJumpingToFailed ? 3 : 7);
    }

    /**
     * Distribution and quotation batches differ in the header status code passed ("2" or "1") and
     * the route-control tax status (6 or 3). When coming from the completed flow the header reset
     * is skipped, because processCompleteBatch has already marked the failing invoice itself.
     */
    private void processVertexBatchControlLinesThatFailedForASingleVBC(VertexBatchControl vbc, ScheduledProcessLogFile processingLog, Map<String, String> failedVertexTransactionLogMap, boolean fromCompleteFlowJumpingToFailed, ABSResourceBundle res) throws ServerArchipelException {
        if (vbc.isDistributionBatch()) {
            if (!fromCompleteFlowJumpingToFailed) {
                pdVertexBatchControl.updateInvoiceHeaderTaxStatusToFailed(vbc, "2");
                // For distribution batches the route control settlement status for this batch ID
                // also returns to not started.
                pdRouteControl.updateSettlementStatusNotStartedUsingTheBatchID(vbc.getBatchID());
                processingLog.addMessageLinePlusNewLine(res.getString("msgSettlementBackNotStarted"));
            }
            updateToFailed(vbc, 6, failedVertexTransactionLogMap);
            processingLog.addMessageLinePlusNewLine(res.getString("msgRCSetToFailed"));
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgSettledBatchComplete"), vbc.getBatchID()));
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCfailedSetToComplete"), vbc.getBatchID()));
        } else {
            if (!fromCompleteFlowJumpingToFailed) {
                pdVertexBatchControl.updateInvoiceHeaderTaxStatusToFailed(vbc, "1");
            }
            updateToFailed(vbc, 3, failedVertexTransactionLogMap);
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUnsettledBatchFinalized"), vbc.getBatchID()));
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCfailed"), vbc.getBatchID()));
        }
    }

    /**
     * Sets the route-control extra info tax status for the batch, logging and swallowing any
     * exception so the per-invoice updates still run. A null or empty map skips the invoice step.
     * Each key is a document number parsed as a long to find the header, whose tax status becomes
     * 6 for distribution or 3 otherwise, with the map value as its error text.
     */
    private void updateToFailed(VertexBatchControl vbc, int taxStatusFailed, Map<String, String> failedVertexTransactionLogMap) throws ServerArchipelException {
        try {
            pdRouteControlExtraInfo.updateRouteControlExtraInfoTaxStatus(vbc.getBatchID(), taxStatusFailed);
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, "");
        }
        // update failed VertexTransactionLog on InvoiceHeader also
        if (!CollectionUtils.isEmpty(failedVertexTransactionLogMap)) {
            for (Map.Entry<String, String> vtlEntry : failedVertexTransactionLogMap.entrySet()) {
                Long invoiceNr = Long.parseLong(vtlEntry.getKey());
                long invoiceHeaderID = pdInvoiceHeader.geInvoiceHeaderIDByNumber(invoiceNr);
                int taxStatus = vbc.isDistributionBatch() ? 6 : 3;
                String error = vtlEntry.getValue();
                pdInvoiceHeader.updateTaxStatusAndError(invoiceHeaderID, taxStatus, error);
            }
        }
    }

    /**
     * For each batch: skip it if the log DAO reports partial processing, otherwise group its logs
     * by document number, split the invoices into failed, skipped and successful ones, and hand
     * the result to processCompleteBatch.
     */
    private void processVertexBatchControlLinesThatWereCompleted(List<VertexBatchControl> vertexBatchControlList, ScheduledProcessLogFile processingLog, PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException {
        processingLog.addMessageLinePlusNewLine(res.getString("msgCompleteBatches"));
        for (VertexBatchControl vbc : vertexBatchControlList) {
            addLogMessageForTypeOfBatch(processingLog, vbc, res);
            if (skipBatchPartiallyProcessedByBCI(vbc, res, processingLog)) {
                continue;
            }
            List<VertexTransactionLog> allVertexBatchTransactionLogList = getVertexTransactionLogList(vbc);
            //  get a map with invoiceNumber, List<VertexTransactionLog>
            HashMap<String, List<VertexTransactionLog>> allVTLMap = (HashMap<String, List<VertexTransactionLog>>) allVertexBatchTransactionLogList.stream().collect(Collectors.groupingBy(VertexTransactionLog::getDocumentNumber));
            // group logs on each invoice by vertexTransactionLog status to evaluate success
            // build a map of failed txtransaction log
            Map<String, String> failedVTLMap = new HashMap<>();
            // Invoices whose logs all have status 3 are collected here; they are neither failed
            // nor processed as successful.
            Set<String> invoiceNumberSkippedStatusSet = new HashSet<>();
            for (Map.Entry<String, List<VertexTransactionLog>> vtlEntry : allVTLMap.entrySet()) {
                extractFailedVertexTransactionLog(vtlEntry, failedVTLMap, invoiceNumberSkippedStatusSet);
            }
            // build a map of success txtransaction log
            HashMap<String, List<VertexTransactionLog>> successfullVTLMap = (HashMap<String, List<VertexTransactionLog>>) allVTLMap.clone();
            successfullVTLMap.keySet().removeAll(failedVTLMap.keySet());
            successfullVTLMap.keySet().removeAll(invoiceNumberSkippedStatusSet);
            // Successful invoices are processed when the batch is a distribution batch with at
            // least one of them, or when no invoice failed. Example: a quotation batch with
            // invoice A ok and B failed gives false, so A is not taxed and only the failed path
            // runs; a distribution batch in the same case gives true.
            boolean hasToProcessSuccessfullVTL = (!successfullVTLMap.isEmpty() && vbc.isDistributionBatch()) || failedVTLMap.isEmpty();
            processCompleteBatch(processingLog, vbc, successfullVTLMap, failedVTLMap, hasToProcessSuccessfullVTL, plantProcess, res);
        }
    }

    /**
     * Checks whether the batch was only partially processed by the bci service and has to be skipped for now.
     *
     * @param vbc
     * @return true if the batch should be skipped
     */
    private boolean skipBatchPartiallyProcessedByBCI(VertexBatchControl vbc, ABSResourceBundle res, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
        // A skipped batch is not updated, so it keeps status 3 and is checked again on a later
        // run.
        boolean shouldSkipBatch = pdVertexTransactionLog.shouldSkipBatch(vbc.getBatchID());
        if (shouldSkipBatch) {
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCSkipped"), vbc.getBatchID()), 2);
        }
        return shouldSkipBatch;
    }

    /**
     * Loads every log row for the batch ID and drops rows with a null document number or one
     * ending in "LD". The null check also keeps the later grouping by document number from
     * receiving a null key, which Collectors.groupingBy rejects.
     */
    protected List<VertexTransactionLog> getVertexTransactionLogList(VertexBatchControl vbc) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("BATCHID", 1, vbc.getBatchID(), 9);
        List<VertexTransactionLog> vertexTransactionLogList = pdVertexTransactionLog.getCollection(sc);
        // ignore the look/down tax creation
        vertexTransactionLogList
                = vertexTransactionLogList
                .stream()
                .filter(vtl -> vtl.getDocumentNumber() != null && !vtl.getDocumentNumber().endsWith("LD"))
                .collect(Collectors.toList());
        return vertexTransactionLogList;
    }

    /**
     * Classifies one invoice by the set of its log statuses. A set of exactly {4} yields the first
     * log's error text, or its root exception when the text is empty. Exactly {2} or {3} yields no
     * error. Any other single status, or a mix such as {2, 4}, keeps the mixed-status message with
     * the set appended. A non-null error puts the invoice in the failed map, and {3} alone also
     * adds it to the skipped set.
     */
    private static void extractFailedVertexTransactionLog(Map.Entry<String, List<VertexTransactionLog>> vtlEntry, Map<String, String> failedVTLMap, Set<String> invoiceNumberSkippedStatusSet) {
        String invoiceNumber = vtlEntry.getKey();
        List<VertexTransactionLog> vtlList = vtlEntry.getValue();
        Set<Integer> vtlStatusSet = vtlList.stream().map(vtl -> vtl.getStatus()).collect(Collectors.toSet());
        String vtlError = MIXED_TAX_STATUSES_ERROR_MSG + " : " + vtlStatusSet;
        if (vtlStatusSet.size() == 1) {
            if (vtlStatusSet.contains(4)) {
                vtlError = ABSStringUtils.isEmpty(vtlList.get(0).getErrorText()) ? vtlList.get(0).getRootException() : vtlList.get(0).getErrorText();
            } else if (vtlStatusSet.contains(2)
                    || vtlStatusSet.contains(3)) {
                vtlError = null;
            }
        }
        if (vtlError != null) {
            failedVTLMap.put(invoiceNumber, vtlError);
        }
        if (vtlStatusSet.size() == 1 && vtlStatusSet.contains(3)) {
            invoiceNumberSkippedStatusSet.add(invoiceNumber);
        }
    }


    /**
     * Runs the batch transaction, and any exception out of it turns the batch into a failure in a
     * second transaction. The invoice recorded on the batch as failing, if any, gets tax status 6
     * (distribution) or 3 with the exception message. The failed path then runs with
     * fromCompleteFlowJumpingToFailed true, and the plant process status is set to 3. The
     * exception is logged, not rethrown, so the next batch is still processed.
     */
    public void processCompleteBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, Map<String, List<VertexTransactionLog>> successfullVertexTransactionLogMap, Map<String, String> failedVertexTransactionLogMap, boolean hasToProcessSuccessfullVTL, PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException {
        try {
            runThroughProxy(this).processCompleteBatchTransaction(processingLog, vbc, successfullVertexTransactionLogMap, failedVertexTransactionLogMap, hasToProcessSuccessfullVTL, plantProcess, res);
        } catch (Exception e) {
            if (vbc.getFaillingInvoiceID() > 0) {
                if (vbc.isDistributionBatch()) {
                    pdInvoiceHeader.updateTaxStatusAndError(vbc.getFaillingInvoiceID(), 6, e.getMessage());
                } else {
                    pdInvoiceHeader.updateTaxStatusAndError(vbc.getFaillingInvoiceID(), 3, e.getMessage());
                }
            }
            runThroughProxy(this).processVertexBatchControlLinesThatFailedForASingleVBCTransaction(vbc, processingLog, null, true, res);
            plantProcess.setStatus(3);
            ExceptionHandlerServer.writeExceptionToLog(e, "");
        }
    }

    /**
     * Locks and re-checks the batch first, and a locked or changed batch returns without updates.
     * Distribution per-invoice errors are stored on the batch and surface only after the loop,
     * while quotation errors throw at once. Either way the catch rethrows them as RuntimeException
     * for processCompleteBatch to handle.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processCompleteBatchTransaction(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, Map<String, List<VertexTransactionLog>> successfullVertexTransactionLogMap, Map<String, String> failedVertexTransactionLogMap, boolean hasToProcessSuccessfullVTL, PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException {
        if (!lockAndCheckShouldProcessBatch(processingLog, vbc, res)) {
            return;
        }
        if (hasToProcessSuccessfullVTL) {
            // Holds the ID of the invoice being processed; it stays -1 if the loop never reaches a
            // header.
            long faillingInvoiceID = -1;
            try {
                for (Map.Entry<String, List<VertexTransactionLog>> entry : successfullVertexTransactionLogMap.entrySet()) {
                    Long invoiceNr = Long.parseLong(entry.getKey());
                    InvoiceHeader invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceNr);
                    List<VertexTransactionLog> vertexTransLogList = entry.getValue();
                    faillingInvoiceID = invoiceHeader.getID(); //remember last it is the culprit
                    // The batch type is read from the invoice's first log only; the other logs of
                    // that invoice are not consulted.
                    if (vertexTransLogList.get(0).getBatchType() == 2) {
                        // quotation batch: only the status of the vertex batch control is updated here
                        pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(), 7);
                        continue;
                    }
                    processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgProcessingInvoice"), invoiceNr, invoiceHeader.getID()));
                    // Lines must be on the header first, because the distribution steps iterate
                    // invoiceHeader.getInvoiceLines() and both builders pass the header to the tax
                    // service.
                    pdInvoiceHeader.loadInvoiceLinesForVertexBCITax(invoiceHeader, vbc.isDistributionBatch());
                    if (vbc.isDistributionBatch()) {
                        createInvoiceLineTaxFromBCIDistribution(processingLog, vbc, invoiceHeader, vertexTransLogList, res);
                    } else {
                        createInvoiceLineTaxFromBCIQuotation(processingLog, vbc, invoiceHeader, vertexTransLogList, res);
                    }
                }
                // The distribution builder does not throw; it records the failing invoice on the
                // batch instead. This check turns such a failure into an exception after all
                // invoices have been attempted.
                if (vbc.getFaillingInvoiceID() > 0) {
                    faillingInvoiceID = vbc.getFaillingInvoiceID(); //it is finally the culprit
                    throw new ServerArchipelException(MessageFormat.format(res.getString("msgInvoiceHeaderFailed"), vbc.getFaillingInvoiceID()));
                }
                // Route control extra info gets tax status 5 for distribution batches (a failure
                // is only logged) or 2 for quotation batches.
                if (vbc.isDistributionBatch()) {
                    updateRouteControlExtraInfoTaxStatusForDistribution(processingLog, vbc, res);
                } else {
                    pdRouteControlExtraInfo.updateRouteControlExtraInfoTaxStatus(vbc.getBatchID(), 2);
                }
                processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCCompleted"), vbc.getBatchID()));
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.writeExceptionToLog(e, "");
                // Records the failing invoice on the batch so processCompleteBatch can mark that
                // header after this transaction ends.
                vbc.setFaillingInvoiceID(faillingInvoiceID);
                processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgError"), e.getMessage(), e.getOriginalMessage(), 3));
                processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCFailedToComplete"), vbc.getBatchID()), 3);
                // Rethrown unchecked with only the message, which processCompleteBatch's catch of
                // Exception picks up.
                throw new RuntimeException(e.getMessage());
            }
        }
        // Failed invoices are marked even after successful ones were taxed, using the
        // non-transactional variant so they share this transaction. Passing false means the header
        // reset (and for distribution batches the settlement reset) runs too; the batch status is
        // then set to 7.
        if (!failedVertexTransactionLogMap.isEmpty()) {
            processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgBatchCompletedWithFailedLines"), vbc.getBatchID()));
            processVertexBatchControlLinesThatFailedForASingleVBC(vbc, processingLog, failedVertexTransactionLogMap, false, res);
        }

        pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(), 7);
    }

    /**
     * Route control is locked first (quotation batches only), then the batch row. The status is
     * re-read only when both locks succeed and must still be 3, and a busy lock is logged and
     * yields false.
     */
    private boolean lockAndCheckShouldProcessBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
        if (lockRouteControl(processingLog, vbc, res) && lockVertexBatchControl(processingLog, vbc, res)) {
            return checkBatchStatus(processingLog, vbc, 3, res);
        }
        return false;
    }

    private boolean lockVertexBatchControl(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
        try {
            pdVertexBatchControl.lockAndGetUpdateInfo(vbc);
            return true;
        } catch (ResourceBusyException e) {
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCLocked"), vbc.getBatchID()));
            return false;
        }
    }

    /**
     * Distribution batches take no route control lock and always pass this step.
     */
    private boolean lockRouteControl(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
        if (!vbc.isDistributionBatch()) {
            try {
                pdRouteControl.lockRouteControlForVBC(vbc.getBatchID());
            } catch (ResourceBusyException e) {
                processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgRouteControlLocked"), vbc.getBatchID()));
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the status stored now, not the one loaded at the start of the run, so a batch
     * changed by another process in the meantime is logged with its new status and skipped.
     */
    private boolean checkBatchStatus(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, int validBatchStatus, ABSResourceBundle res) throws ServerArchipelException {
        int batchStatus = pdVertexBatchControl.getBatchStatus(vbc.getBatchID());
        if (validBatchStatus != batchStatus) {
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCStatusChanged"), vbc.getBatchID(), batchStatus));
            return false;
        }
        return true;
    }

    private void updateRouteControlExtraInfoTaxStatusForDistribution(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
        // update the route control tax status of the distribution batch; a failure is only logged
        try {
            pdRouteControlExtraInfo.updateRouteControlExtraInfoTaxStatus(vbc.getBatchID(), 5);
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, "");
            processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgErrorUpdatingRCE"), e.getMessage()), 3);
        }
    }

    /**
     * Rebuilds an invoice's taxes from the BCI logs in a fixed order. It loads customer country
     * and currency, records the total tax, deletes old tax records and lines, and flags tax-only
     * adjustment products. It then recreates tax records and lines, assigns turnover groups from
     * the tax area, creates AR details, sets the header tax status to 5 and compares totals. Any
     * exception is logged and stored as the batch's failing invoice instead of being thrown.
     */
    private void createInvoiceLineTaxFromBCIDistribution(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, InvoiceHeader invoiceHeader, List<VertexTransactionLog> vertexTransLogList, ABSResourceBundle res) throws ServerArchipelException {
        try {
            invoiceHeader.getCustomer().setCountry(pdCountry.getCountryOfCustomer(invoiceHeader.getCustomer().getID()));
            pdCurrency.loadInfo(invoiceHeader.getCurrency());
            // Taken before the delete so it can be compared with the total after recreation; a
            // difference only produces a warning line.
            double totalTaxBeforeDistribution = getVAT(invoiceHeader.getID());
            // Only logs a warning; processing continues even when the routes differ.
            checkIfInvoicesAreFromCurrentRoute(vbc, invoiceHeader, processingLog, res);
            deleteTaxLinesForInvoiceHeader(invoiceHeader);
            processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgDeletingTaxes"));
            processInvoiceLineTypeProductVertexTaxOnly(invoiceHeader);
            vertexCalculateTaxService.createInvoiceLineTaxRecordsAfterBCI(invoiceHeader, vertexTransLogList, false);
            vertexCalculateTaxService.createInvoiceLinesForTaxAndUpdateInvoiceHeader(vbc.getBatchID(), invoiceHeader, false);
            processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgNewTaxesRecreated"));
            // Throws when no log has a tax area ID, which the catch below turns into a failing
            // invoice.
            TaxAuthoritiesDTO taxAuthoritiesUS = getTaxAuthoritiesUS(invoiceHeader.getCurrency(), vertexTransLogList, res);
            settlementAndSoilCountProcessing.updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(null, taxAuthoritiesUS, invoiceHeader);
            settlementAndSoilCountProcessing.createARDetails(invoiceHeader.getID(), (ArrayList<InvoiceLine>) invoiceHeader.getInvoiceLines(), getCurrentBusinessUnit(), true);
            processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgSettingTurnoverGroupsPerLines"));
            pdInvoiceHeader.updateTaxStatusAndError(invoiceHeader.getID(), 5, null);
            processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgInvoiceTaxSuccessful"));
            double totalTaxAfterDistribution = getVAT(invoiceHeader.getID());
            // The comparison is exact on doubles, so 12.5 before and 12.50000001 after still logs
            // the warning.
            if (totalTaxBeforeDistribution != totalTaxAfterDistribution) {
                processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgDifferentTaxesBeforeAndAfterDistribution"), totalTaxBeforeDistribution, totalTaxAfterDistribution), 3);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, "Error Processing invoice = " + invoiceHeader.getInvoiceNumber());
            processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgErrorProcessingInvoice"), invoiceHeader.getInvoiceNumber(), e.getMessage()), 3);
            vbc.setFaillingInvoiceID(invoiceHeader.getID());
        }
    }

    /**
     * Removes the tax records first, then the invoice lines of tax type, both keyed by header ID.
     */
    private void deleteTaxLinesForInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        pdInvoiceLineTax.deleteTaxesForInvoiceHeader(invoiceHeader.getID());
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(invoiceHeader.getID());
    }

    /**
     * For each product line whose product is flagged for tax-only adjustment, EXTEND becomes false
     * on the object and "N" in the INVOICELINE table, and the loaded line's type ID is set to
     * Integer.MAX_VALUE. Lines without a product are left unchanged.
     */
    private void processInvoiceLineTypeProductVertexTaxOnly(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        List<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
        for (InvoiceLine invoiceLine : invoiceLines) {
            if (invoiceLine instanceof InvoiceLineProduct
                    && ((InvoiceLineProduct) invoiceLine).getProduct() != null
                    && pdVertexTransactionLog.isProductForTaxOnlyAdjustmentInd(((InvoiceLineProduct) invoiceLine).getProduct().getID())) {
                invoiceLine.setExtend(false);
                invoiceLine.getInvoiceLineType().setID(Integer.MAX_VALUE);
                pdInvoiceLine.updateColumn("INVOICELINE", "INVOICELINE_ID", invoiceLine.getID(), "EXTEND", "N", Types.VARCHAR);
            }
        }
    }

    /**
     * Total tax for the header, summed by the line extra info DAO.
     */
    private double getVAT(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceLineExtraInfo.getSumTotalTax(invoiceHeaderID);
    }

    /**
     * Looks up the batch's route control with status 5 and logs a warning when the invoice's route
     * control differs, except for invoice types 2 and 4; it never stops processing.
     */
    private void checkIfInvoicesAreFromCurrentRoute(VertexBatchControl vbc, InvoiceHeader invoiceHeader, ScheduledProcessLogFile processingLog, ABSResourceBundle res) throws ServerArchipelException {
        long routeControlID = pdRouteControlExtraInfo.getRouteControlID(vbc.getBatchID(), 5);
        if (routeControlID != invoiceHeader.getRouteControl().getID()
                && invoiceHeader.getInvoiceType() != 2
                && invoiceHeader.getInvoiceType() != 4) {
            processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgDifferentRoutesOnInvoiceAndBCI"), invoiceHeader.getInvoiceNumber(), vbc.getBatchID()), 3);
        }
    }

    /**
     * Takes the tax area ID from any log that has one and pads it on the left with zeros to nine
     * characters, so "1234567" becomes "001234567". For currencies other than CAD the state is
     * looked up by the first two characters ("00"). For CAD the first five characters ("00123")
     * select both state and county.
     */
    private TaxAuthoritiesDTO getTaxAuthoritiesUS(Currency currency, List<VertexTransactionLog> vertexTransLogLinesForCurrentInv, ABSResourceBundle res) throws ServerArchipelException {
        Optional<VertexTransactionLog> taxAreaIDOptionalVTL = vertexTransLogLinesForCurrentInv.stream()
                .filter(t -> t.getTaxAreaID() != null).findAny();
        String taxAreaID = taxAreaIDOptionalVTL.isPresent() ? taxAreaIDOptionalVTL.get().getTaxAreaID() : "";
        // Also covers the case where no log has a tax area ID, since the default is an empty
        // string.
        if (taxAreaID.isBlank()) {
            throw new ServerArchipelException(res.getString("msgTaxAreaIsBlank"));
        }
        if (taxAreaID.length() < 9) {
            taxAreaID = String.format("%9s", taxAreaID);
            taxAreaID = taxAreaID.replace(' ', '0');
        }
        TaxAuthoritiesDTO taxAuthoritiesUS = new TaxAuthoritiesDTO();
        if (!"CAD".equals(currency.getCode())) {
            String taxAuthorityCode = taxAreaID.substring(0, 2);
            taxAuthoritiesUS.setState(pdStates.getStateByTaxAuthority(taxAuthorityCode));
        } else {
            String taxAuthorityCode = taxAreaID.length() > 6 ? taxAreaID.substring(0, 5) : "";
            taxAuthoritiesUS.setState(pdStates.getStateByTaxAuthority(taxAuthorityCode));
            taxAuthoritiesUS.setCounty(pdCityCounty.getCityCountyByTaxAuthority(taxAuthorityCode));
        }
        return taxAuthoritiesUS;
    }

    /**
     * Calls the tax service with the quotation flag true and also adds extra tax lines. Unlike the
     * distribution builder it rethrows, so the batch transaction aborts at the first failing
     * invoice.
     */
    private void createInvoiceLineTaxFromBCIQuotation(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, InvoiceHeader invoiceHeader, List<VertexTransactionLog> vertexTransLogList, ABSResourceBundle res) throws ServerArchipelException {
        try {
            vertexCalculateTaxService.createInvoiceLineTaxRecordsAfterBCI(invoiceHeader, vertexTransLogList, true);
            vertexCalculateTaxService.createInvoiceLinesForTaxAndUpdateInvoiceHeader(vbc.getBatchID(), invoiceHeader, true);
            vertexCalculateTaxService.createExtraInvoiceLinesTaxWhenQuotation(invoiceHeader);
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgInvoiceIsTaxed"), invoiceHeader.getInvoiceNumber()));
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, "");
            String message = MessageFormat.format(res.getString("msgFailedToCreateInvoiceLineTax"), vbc.getBatchID(), invoiceHeader.getInvoiceNumber());
            processingLog.addMessageLinePlusNewLine(message, 3);
            // The route ID is added only when the route stop has a route; the invoice date is
            // always logged.
            processingLog.addMessageLinePlusNewLine((invoiceHeader.getRouteStop().getRoute() != null ? MessageFormat.format(res.getString("msgRouteId"), invoiceHeader.getRouteStop().getRoute().getID()) + ", " : "")
                    + MessageFormat.format(res.getString("msgInvoiceDate"), invoiceHeader.getInvoiceDate()), 3);
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCFailedToComplete"), vbc.getBatchID()), 3);
            throw new ServerArchipelException(message);
        }
    }
}
