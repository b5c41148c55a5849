package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    private IPDRouteControl pdRouteControl;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDStop pdStop;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public int getOpenDebitARTransactionsCount(long routeControlId) throws ServerArchipelException {
        int count = 0;

        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(routeControlId);
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        // Loads the AR transactions of each stop's customer into the map up front, one query per
        // stop, so aging below reads from the map. A lookup failure is only logged and leaves that
        // customer missing from the map.
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(),custIdArTranssMap));
        int rciArDebtDaysOverdue =  systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod =  systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        for (Stop stop : stops) {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            // Aging is measured as of the driving date moved back by the configured overdue days,
            // so recent debt is not counted.
            DTOAccountsReceivable dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);

            if(isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt)) count++;
        }

        return count;
    }

    private boolean isOpenDebitArTransByAgingValues(int arAgingMethod, DTOAccountsReceivable dtoARDebt) {
        // Current-period debt counts as open only under aging method 1. Any non-zero older bucket
        // always counts, and so do credit (negative) balances.
        return (arAgingMethod == 1 && dtoARDebt.getCurrent() != 0) ||
                dtoARDebt.getAge30() != 0 ||
                dtoARDebt.getAge60() != 0 ||
                dtoARDebt.getAge90() != 0 ||
                dtoARDebt.getAge120() != 0;
    }

    private void updateCustIdArTransactionsMap(long custId, Map<Long, List<ARTransaction>> custIdArTransactionsMap) {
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
        dtoAccountsReceivable.setUnappliedCredit(ABSNumberUtils.round(arAgingControlDTO.getAmountUnapplied(), cust.getCurrency().getInvoiceAmountDecimals()));
        // The total is the sum of the aging buckets minus unapplied credit. It uses the unrounded
        // credit even though the stored credit is rounded to the currency's invoice decimals.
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

        dtoBlockSettlement.setHasInvoiceAdjustmentsNotApproved(pdRouteTransaction.hasInvoiceAdjustmentsNotApproved(routeControlIDList));
        dtoBlockSettlement.setHasRoutesAlreadySettled(pdRouteControl.hasRoutesAlreadySettled(routeControlIDList));
        dtoBlockSettlement.setHasOpenTransactionsForContract(pdRouteTransaction.hasOpenTransactionsForContract(routeControlIDList));

        return dtoBlockSettlement;
    }

    public void updateRouteTransactionsFromWebXReasonCodeAndRebill(List<RouteTransaction> linesChanged) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(linesChanged)) {
            return;
        }

        pdRouteTransaction.updateRouteTransactionsReasonCodeAndRebill(linesChanged);

        // Invoice line reason codes are copied only when this setting is 0. For any other value
        // they stay on the route transactions alone.
        if (systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE") == 0) {
            // Collectors.toMap throws IllegalStateException if two changed transactions share one
            // invoice line.
            Map<Long, Long> invoiceLineReasonCodeIds = linesChanged.stream()
                    .collect(Collectors.toMap(rt -> rt.getInvoiceLine().getID(), rt -> rt.getReasonCode().getID()));
            pdInvoiceLine.updateInvoiceLineReasonCode(invoiceLineReasonCodeIds);
        }
    }

    public void updateRouteTransactionsFromWebXApproveReject(List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
            return;
        }

        // Only transactions whose status really changed are written, in one batch per new status.
        Map<Integer, List<RouteTransaction>> routeTransactions = approveRejectRouteTransactionsChanged.parallelStream()
                .filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
                .collect(Collectors.groupingBy(e -> e.getApprovalStatus()));

        for (Map.Entry<Integer, List<RouteTransaction>> entry : routeTransactions.entrySet()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(entry.getValue(), entry.getKey());
        }
    }

    public void calculateMinimumInvoiceValue(List<RouteTransaction> routeTransactions, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus) throws ServerArchipelException {
        List<Long> invoiceHeadersIDList = new ArrayList<>();

        if (changeApprovalStatus) {
            invoiceHeadersIDList = filterWebXTransactionsByStatusAndGroupByInvoiceHeader(routeTransactions);
        } else {
            // Outside approval changes, only the first transaction is looked at. It triggers
            // recalculation when it has no invoice line or its line is subject to minimum. An
            // empty list throws here.
            RouteTransaction addedOrModifiedRTInWebX = routeTransactions.get(0);
            if (addedOrModifiedRTInWebX.getInvoiceLine() == null || addedOrModifiedRTInWebX.getInvoiceLine().isSubjectToMinimum()) {
                invoiceHeadersIDList = Arrays.asList(addedOrModifiedRTInWebX.getInvoiceHeader().getID());
            }
        }
        // This still runs when the header list is empty; the query is then given an empty list.
        List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, true);
        calculateMinimumInvoiceValue(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices, reasonCodesPerRTType);
    }

    private void calculateMinimumInvoiceValue(List<Long> invoiceHeadersIDList,
            List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

        for (Long invoiceHeaderID : invoiceHeadersIDList) {
            List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
                    .filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID)
                    .collect(Collectors.toList());
            // The minimum is taken from the first row of this header. If no row exists, it is 0,
            // which makes the difference zero or negative, so the minimum line is driven back to
            // zero.
            double customerMinimumInvoiceAmount = getCustomerMinimumInvoiceAmount(routeTransactionsAndInvoiceLinesForProcessedInvoices, invoiceHeaderID);

            double totalSubjectToMin = calculateTotalSubjectToMinimum(allRouteTransactionsAndInvoiceLinesForInvoice);
            double difference = customerMinimumInvoiceAmount - totalSubjectToMin;

            // Only the first type 17 row is adjusted. An invoice without one is left untouched.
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
        List<Long> invoiceHeadersIDList = getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);
        List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, false);
        updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
    }

    private double getPayThisAmountForCurrentLine(DTOMinInvoiceAmount currentInvLineRouteTrx) {
        // Non-extending lines pay nothing, except a type 9 line carrying a 703 transaction with
        // status 0 or 1, which pays just its adjustment value. Extending lines pay their amount,
        // plus the adjustment when a transaction exists with status 0 or 1.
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

        double payThisAmount = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .mapToDouble(rt -> getPayThisAmountForCurrentLine(rt)).sum();
        // Types 18 and 14 are left out of the pre-VAT total even though they extend. Here, unlike
        // in payThisAmount, adjustments are added without checking approval status.
        double totalAmountExcludingVat = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.isExtend() && rt.getInvoiceLineTypeID() != 18 && rt.getInvoiceLineTypeID() != 14)
                .mapToDouble(rt -> rt.getAmount() + rt.getDoubleValue1()).sum();
        // Negative and positive adjustments are summed separately. Zero values fall into neither
        // total.
        double totalMinusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.getDoubleValue1() < 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
        double totalPlusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.getDoubleValue1() > 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
        pdInvoiceHeader.updateInvoiceHeaderAmounts(payThisAmount, totalAmountExcludingVat, totalMinusAdjustments, totalPlusAdjustments, invoiceHeaderID, null, -1.0);
        return payThisAmount;
    }

    protected static List<Long> getInvoiceHeadersIDList(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) {
        List<Long> invoiceHeadersIDList = new ArrayList<>();
        if (routeTransactions != null) {
            invoiceHeadersIDList = routeTransactions.stream()
                    .filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() || !changeApprovalStatus)
                    .map(rt -> rt.getInvoiceHeader().getID()) .distinct().collect(Collectors.toList());
        }
        return invoiceHeadersIDList;
    }

    private static double calculateTotalSubjectToMinimum(List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice) {
        double totalSubjectToMin = 0;

        // Lines subject to minimum, excluding the minimum invoice amount line itself
        for (DTOMinInvoiceAmount rt : allRouteTransactionsAndInvoiceLinesForInvoice) {
            // A line only counts when it is subject to minimum and linked to an existing invoice
            // line. Type 17 is skipped so the minimum line never feeds into its own target.
            if (rt.getInvoiceLineTypeID() != 17 && rt.isSubjectToMinimum() && rt.isRouteTransactionLinkedToExistingInvoiceLine()) {
                // For type 9, a line without a route transaction counts only when it extends. A
                // line with a route transaction counts only with status 0 or 1. Otherwise a type 9
                // row adds nothing, unlike other types, which fall back to the bare amount.
                if (rt.getInvoiceLineTypeID() == 9 && ((rt.getRouteTransactionID() <= 0 && rt.isExtend())
                        || (rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1 || rt.getApprovalStatus() == 0)))) {
                    totalSubjectToMin += rt.getAmount() + rt.getDoubleValue1();
                } else if (rt.getInvoiceLineTypeID() != 9) {
                    totalSubjectToMin += calculateTotalSubjectToMin(rt);
                }
            }
        }

        // Adjustments not tied to an existing invoice line add just their adjustment value,
        // because they have no line amount of their own.
        totalSubjectToMin += allRouteTransactionsAndInvoiceLinesForInvoice.stream()
                .filter(rt -> rt.isSubjectToMinimum() && !rt.isRouteTransactionLinkedToExistingInvoiceLine()).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();

        return totalSubjectToMin;
    }

    private static double calculateTotalSubjectToMin(DTOMinInvoiceAmount rt) {
        // The adjustment (doubleValue1) is added only for rows that have a route transaction with
        // status 0 or 1. Any other row contributes its line amount alone.
        return rt.getRouteTransactionID() > 0
                && (rt.getApprovalStatus() == 1
                || rt.getApprovalStatus() == 0)
                ? rt.getAmount() + rt.getDoubleValue1()
                : rt.getAmount();
    }

    private static double getCustomerMinimumInvoiceAmount(List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices,
            Long invoiceHeaderID) {
        return routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
                .filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID)
                .mapToDouble(DTOMinInvoiceAmount::getMinInvoiceAmount).findFirst().orElse(0);
    }

    /**
     * Keeps only transactions whose approval status actually changed, whose invoice has minimum
     * lines linked, and whose line is subject to minimum. Headers are de-duplicated so each
     * invoice is recalculated once.
     */
    private static List<Long> filterWebXTransactionsByStatusAndGroupByInvoiceHeader(List<RouteTransaction> routeTransactions) {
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

        // Computes the adjustment that moves the minimum line from its current amount to the
        // target. The target is the shortfall when the invoice is below the customer minimum,
        // otherwise zero. Example: minimum 100, subject total 70, line amount 20 gives difference
        // 30 and value 10; with subject total 120 the value is -20, which cancels the line.
        double minAmountLineValue = (difference <= 0) ? -minInvoiceAmountTrans.getAmount() : difference - minInvoiceAmountTrans.getAmount();

        // A route transaction ID of 0 means no adjustment exists yet for the minimum line. A new
        // one is only written when the value is non-zero. An existing one is always rewritten,
        // even with zero, so any earlier adjustment gets overwritten.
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
     * A value of zero or below maps to type 701, a positive value to 702. The same type picks the
     * reason code, so the caller's map needs an entry for both keys.
     */
    protected static int getRTType(double doubleValue1) {
        return (doubleValue1 <= 0) ? 701
                : 702;
    }

    protected void createRouteTransaction(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, double doubleValue1, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
        // Unboxing the map lookup throws a NullPointerException when no reason code is mapped for
        // the computed type.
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
        // Status 1 is one of the two statuses (0 and 1) that the totalling methods here count, so
        // this system-created adjustment is included at once.
        rt.setApprovalStatus(1);
        rt.setApprovedBySystemUserID(getSession().getSysUserProfile().getID());
        rt.setApprovalTimestamp(LocalDateTime.now());
        pdRouteTransaction.create(rt);
    }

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

}
