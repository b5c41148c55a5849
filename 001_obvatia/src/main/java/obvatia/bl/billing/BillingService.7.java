package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.PDCashInSummary;
import obvatia.dal.billing.PDLossChargeMonitor;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PDResponseCodeTranslation;
import obvatia.dal.plant.IPDCreditCardFixedPayDates;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    private IPDARTransaction pdARTransaction;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCreditCardTransaction pdCreditCardTransaction;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDCreditCardFixedPayDates pdCreditCardFixedPayDates;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDCashInSummary pdCashInSummary;
    private PDLossChargeMonitor pdLossChargeMonitor;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Calculate loss quantity from flagged items
     * @param wearerInv
     * @param invLine
     * @return Loss quantity
     * @throws ServerArchipelException 
     */
    private int calculateLossQuantity(WearerInventory wearerInv, InvoiceLineProduct invLine) throws ServerArchipelException {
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
                return foundQty;
            }
            // invoiceLine is an InventoryAdjustment for increase or decrease and there are more items than the invoiceLine's quantity, take invoiceLine's Qty
            else if (!invLine.isCredit() && foundQty >= -invLine.getAdjustmentBilledQty()) {
                // For example, an adjusted quantity of -3 with 5 flagged items returns 3.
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
        // Subtypes without a case of their own fall through to the invoice date.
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
        // A value of -1 marks a filter that is not set. Each value that is present is parsed as a
        // number, so text that is not numeric throws a NumberFormatException.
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
            // The route filter is parsed as an int and then widened, so a value beyond the int
            // range fails here even though the field is a long.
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
        Map<WearerInventory, InvoiceLineProduct> allWearerInventories = new HashMap<>();
        // Separate the invoiceLines per customer
        Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer  = invoiceLineSet.stream()
                .collect(Collectors.groupingBy(ilp -> ilp.getInvoiceHeader().getCustomer().getID()));
        // get list of customer IDs
        List<Long> customerIDs = new ArrayList<>();
        // Customers with no matching DTO are left out of the bulk query, but their invoice lines
        // are still matched below against the empty result.
        getListOfCustomerIDs(dtoList, invLinesPerCustomer, customerIDs);

        // Inventories for every customer are fetched in one call and then split in memory per
        // customer.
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
                        // Subtype 33 lines add the incoming dummy items, which depend on the next
                        // billing date. These are appended to the customer's list, so later lines
                        // of the same customer also see them.
                        boolean allGarmentRentSecification = CustomerInvoiceGeneratorRouteControlUS.isAllGarmentRentSpecification(ilp.getInvoiceHeader().getCustomer());
                        listOfWearerInventoriesForCustomer.addAll(pdLossChargeMonitor.getWearerInvToInvoiceForLossChargeMonitor(customerID, invLineDTO.getNextBillingDate(), allGarmentRentSecification, chargeLossUsingStay == 1, ilp, pdProductListPerCustomer.getSpecialSizeID(), false));
                    }
                }

                // The matching wearer inventories must equal the line on product, size, finishing
                // method, employment and wearer number.
                List<WearerInventory> tempList = filteredWearerInvListMatchingInvoiceLine(ilp, listOfWearerInventoriesForCustomer);
                addPairOfWearerInventoryAndInvoiceLineProductToMap(allWearerInventories, ilp, tempList);
            }
        }
        return allWearerInventories;
    }

    /**
     * The result is written into customerIDs, and each customer ID appears at most once because
     * the IDs come from map keys.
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
        return wiList.stream()
                .filter(wInv -> wInv.getProduct().getID() == ilp.getProduct().getID() &&
                        wInv.getSizeDefinition().getID() == ilp.getSizeDefinition().getID() &&
                        wInv.getFinishingMethod().getID() == ilp.getFinishingMethod().getID() &&
                        wInv.getWearerEmployment().getID() == ilp.getWearerEmployment().getID() &&
                        wInv.getWearerEmployment().getWearer().getWearerNumber() == ilp.getWearerEmployment().getWearer().getWearerNumber())
                .collect(Collectors.toList());
    }

    private void addPairOfWearerInventoryAndInvoiceLineProductToMap(Map<WearerInventory, InvoiceLineProduct> map, InvoiceLineProduct ilp, List<WearerInventory> wiList) throws ServerArchipelException {
        // If the setting cannot be read, the error is only logged and 0 is used, which disables
        // charging on the decrease.
        int chargeLossForDecreaseMax = 0;
        try {
            chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
        }
        // Don't add the Wearer Inventory if it is already mapped to an invoice line
        for (WearerInventory wInv : wiList) {
            // The first invoice line mapped to an inventory keeps it, so the order of iteration
            // decides which line wins.
            if (map.get(wInv) == null) {
                // reset the lossChargedQty
                wInv.setLossChargedQty(0);
                // Inventories with no chargeable circulating quantity are skipped unless the
                // decrease setting is 1 and a decrease quantity exists.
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
        ScheduledProcessLogFile logProcessing = null;

        try {
            // A new log process job is created for every call.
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
        // The file name carries a minute-level timestamp such as 20240105_14h30, so two calls
        // within the same minute produce the same timestamp.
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
            // An existing link is updated instead of duplicated.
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
        // A negative result means no schedule matches, so a new one is created.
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
        long creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);
        // Unlike the customer variant, the ID always goes through the lookup and the contract ID
        // is not checked.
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
        LocalDate nextDate = null;
        if (creditCardChargeSchedule != null) {
            LocalDate estimatedNextDate = null;
            LocalDate routeDate = drivingDate.toLocalDate();
            //Get the date based on the cc charge schedule
            switch (creditCardChargeSchedule.getType()) {
                //Monthly, same date
                case 1:
                    // If the day of month exceeds the month's length, atDay throws a
                    // DateTimeException, for example day 31 in April. When the day is not after
                    // the route date, the same day in the next month is taken instead.
                    estimatedNextDate = YearMonth.from(routeDate).atDay(creditCardChargeSchedule.getDayOfMonth());
                    // The result is strictly after the route date. A route date of 15 March with
                    // day 15 gives 15 April, and with day 20 it gives 20 March.
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : YearMonth.from(routeDate.plusMonths(1)).atDay(creditCardChargeSchedule.getDayOfMonth());
                    break;
                    //Monthly, last day
                case 2:
                    estimatedNextDate = routeDate.with(TemporalAdjusters.lastDayOfMonth());
                    // On the last day of a month the next month's last day is used. For example,
                    // 31 January gives 28 or 29 February.
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : routeDate.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
                    break;
                    //Monthly, specific DayInWeek and X month in month
                case 3:
                    // dayOfWeekInMonth also accepts negative or zero ordinals, counting back from
                    // the end of the month. DayOfWeek.of throws for any value outside 1 to 7.
                    TemporalAdjuster temporalAdjuster = TemporalAdjusters.dayOfWeekInMonth(creditCardChargeSchedule.getDayOfWeekInMonth(), DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek()));
                    estimatedNextDate = routeDate.with(temporalAdjuster);
                    // If the matching weekday has already passed, or is the route date itself, the
                    // same ordinal weekday in the next month is used.
                    nextDate = estimatedNextDate.isAfter(routeDate) ? estimatedNextDate : routeDate.plusMonths(1).with(temporalAdjuster);
                    break;
                    //Weekly
                case 4:
                    // TemporalAdjusters.next is always strictly after the route date, so a route
                    // on Monday with a Monday schedule gives the following Monday.
                    nextDate = routeDate.with(TemporalAdjusters.next(DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek())));
                    break;
                    //Monthly, the next day following the billing day
                case 5:
                    // nextDate is still null here, so the helper returns null when the customer
                    // has no billing days.
                    nextDate = getDateOfDayAfterBillingDay(customerID, nextDate, routeDate);
                    break;
                    //CC Fixed pay dates
                case 6:
                    nextDate = pdCreditCardFixedPayDates.getNextCreditCardPaymentDate(drivingDate);
                    break;
            }
        }
        // A version of -1 means no route assistant version was given, and then the generic
        // date-to-long conversion applies. A null nextDate gives -1 in both branches, for example
        // for an unknown schedule type or when no schedule is stored.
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
        List<Integer> billingDayList = pdCustomerDeliveryScheme.getAllBillingDaysForCustomer(customerID);
        // Driving day-ID is seen as 1 for monday ... 7 for Sunday
        int drivingDayID = routeDate.getDayOfWeek().getValue();
        if (billingDayList != null && !billingDayList.isEmpty()) {
            // When the route day is itself a billing day, the payment date is the next calendar
            // day.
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
                // next() moves to the next occurrence of the billing weekday, and one day is added
                // for the day after it. For example, a Saturday route with a Tuesday billing day
                // yields the following Wednesday.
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
        pdCreditCardTransaction.load(creditCardTransaction);
        // Get the Profile Process status message since it is only the Status code of the creditcardtransaction
        // Use the REMARK field of the response code translation
        int ssCreditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY");
        // With gateway 2 the numeric status code is translated into its REMARK text. A non-numeric
        // code throws a NumberFormatException.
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
            // Document type 1 takes the open debit of the invoice and type 2 that of the
            // statement. Other types leave the amount at 0.
            if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1) {
                creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID()).get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
            } else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2) {
                creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerStatement(creditCardTransaction.getInvoiceHeader().getID()).get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
            }
        }
        // Link the bill-to customer and its payment type
        if (creditCardTransaction.getBillToCustomerLink() != null) {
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
        DTOCashInSummary dto = new DTOCashInSummary(routeControlID);
        // All three parts must be loaded before computeTotals.
        pdCashInSummary.loadDTOCashInSummaryForCOD(dto);
        pdCashInSummary.loadDTOCashInSummaryForCharge(dto);
        pdCashInSummary.loadDTOCashInSummaryForTotalSettled(dto);
        dto.computeTotals();
        return dto;
    }

}
