package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

    private IPDWeighingTicket pdWeighingTicket;
    private IPDWeighingTicketLine pdWeighingTicketLine;
    private IPDWeighingHistory pdWeighingHistory;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDCustomer pdCustomer;
    private IPDDepartment pdDepartment;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDRoute pdRoute;
    private IPDRouteStop pdRouteStop;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDDepot pdDepot;
    private IPDSortBatchDefinition pdSortBatchDefinition;
    private IPDSortBatch pdSortBatch;
    private IPDSortBatchContents pdSortBatchContents;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
        return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true,
                false, false, null);
    }

    /**
     * Walks forward day by day from today until a weekday with a garments route stop falls on a
     * date the customer is open. It returns [RouteStop, Date], or null when there are no stops. If
     * the customer is closed on every matching date, the loop never ends.
     */
    public ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID) throws ServerArchipelException {
        ArrayList infoRoute = null;
        ArrayList routeStops = pdRouteStop.getRouteStopForCustomerForGarments(customerID, deliveryPointID);
        if (routeStops != null && !routeStops.isEmpty()) {
            Date date = new Date(System.currentTimeMillis());
            while (true) {
                int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
                RouteStop rs = null;
                // Takes the first stop whose route drives on this weekday; later stops for the
                // same day are ignored.
                for (Object routeStop : routeStops) {
                    RouteStop rs1 = (RouteStop) routeStop;
                    if (rs1.getRoute().getDrivingDay().getID() == dayOfWeek) {
                        rs = rs1;
                        break;
                    }
                }
                if (rs != null) {
                    int closeStatus = pdNonBusinessDay.getCloseStatusForCustomer(customerID, date);
                    // close statuses 1, 2 and 4 mean the customer is not open on this date
                    if (closeStatus != 1 && closeStatus != 2 &&
                            closeStatus != 4) {
                        infoRoute = new ArrayList();
                        infoRoute.add(rs);
                        infoRoute.add(date);
                        break;
                    }
                }
                date = ABSDateUtils.getDatePlusDays(date, 1);
            }
        }
        return infoRoute;
    }

    /**
     * Applies only with a sorting module. A stop-specific definition takes precedence over the
     * route's. An error is thrown while the batch for this stop is still unsorted; msg is appended
     * to the text.
     */
    public void checkCanChangeRouteStopSortBatch(RouteStop routeStop, String msg) throws ServerArchipelException {
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) && !systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT)) {
            return;
        }
        SortBatchDefinition sbd = routeStop.getSpecificSortBatchDefinition();
        if (sbd == null) {
            sbd = routeStop.getRoute().getSortBatchDefinition();
        }
        if (sbd == null)
            return;
        if (!pdSortBatch.isSortBatchSorted(routeStop.getID(), sbd.getID())) {
            // Loaded only so the error text can show the batch number.
            pdSortBatchDefinition.loadInfo(sbd);
            throw new ServerArchipelException(getResourceBundle().getString("msgSortBatch")
                    + " " + sbd.getBatchNumber() + " " +
                    getResourceBundle().getString("msgMustBeSorted") + " " + msg);
        }
    }

    /**
     * Moves unsorted contents of one route stop onto the sort batch that matches the target stop.
     * It also shifts the forecast counts from each source batch to the destination. If the source
     * has no sort batch definition, nothing is done. If only the target has none, an error is
     * thrown.
     */
    public void moveSortBatchContents(RouteStop fromRouteStop, RouteStop toRouteStop, boolean moveStop) throws ServerArchipelException {
        SortBatchDefinition oldSortBatchDefinition = fromRouteStop.getSpecificSortBatchDefinition();
        SortBatchDefinition newSortBatchDefinition = toRouteStop.getSpecificSortBatchDefinition();
        int noCMoved;
        int noInscanMoved = 0;
        if (oldSortBatchDefinition == null)
            oldSortBatchDefinition = fromRouteStop.getRoute().getSortBatchDefinition();
        if (newSortBatchDefinition == null)
            newSortBatchDefinition = toRouteStop.getRoute().getSortBatchDefinition();
        if (oldSortBatchDefinition == null)
            return;
        if (newSortBatchDefinition == null) {
            throw new ServerArchipelException(getResourceBundle().getString("msgSBnotDefinedForRouteStop"));
        }
        pdSortBatchDefinition.loadInfo(newSortBatchDefinition);
        ArrayList sbcs = pdSortBatchContents.getNewSortBatchesForRouteStop(fromRouteStop.getID(), null);
        if (sbcs != null && !sbcs.isEmpty()) {
            Customer cust = toRouteStop.getCustomer();
            pdCustomer.loadInfo(cust);
            Date destDate;
            SortBatch sourceSB = null;
            SortBatch sb = null;
            int noOfItems = 0;
            for (Object sbc1 : sbcs) {
                SortBatchContents sbc = (SortBatchContents) sbc1;
                // The contents arrive grouped by source batch, so the destination date and batch
                // are only worked out again when the source batch changes; interleaved batches
                // would repeat this work and split the counts.
                if (sourceSB == null || sourceSB.getID() != sbc.getSortBatch().getID()) {
                    pdSortBatch.loadInfo(sbc.getSortBatch());
                    destDate = determineDestDate(fromRouteStop, toRouteStop, sbc.getSortBatch());
                    sb = determineDestSortBatch(moveStop, destDate, toRouteStop, newSortBatchDefinition);

                }
                noOfItems++;
                pdSortBatchContents.updateSortBatchAndRS(sbc.getID(), sb.getID(), toRouteStop.getID());
                // When the source batch changes, noOfItems already includes the first item of the
                // new batch, because it was incremented above. That item is credited to the
                // previous batch's correction.
                if (sourceSB != null && sourceSB.getID() != sbc.getSortBatch().getID()) {
                    noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
                    pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(), -noCMoved);
                    noInscanMoved += noCMoved;
                    noOfItems = 0;
                }
                sourceSB = sbc.getSortBatch();
            }
            // Settles the last source batch, which the loop never closes. sourceSB and sb are
            // non-null here because the list was non-empty.
            noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
            pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(), -noCMoved);
            noInscanMoved += noCMoved;
            // All corrections are credited to sb, the destination of the last group only, even
            // when earlier groups went to other destination batches.
            pdSortBatch.updateSortBatchMoveStop(sb.getID(), noInscanMoved);
        }
    }


    /**
     * Shifts the source batch date by the difference in driving days. A move to an earlier weekday
     * goes into the following week unless that weekday is still ahead of today. Example: from day
     * 5 to day 2, with today being day 1, gives +(2-5) = -3 days. If today is day 3, it gives
     * +(2+7-5) = +4 days.
     */
    private Date determineDestDate(RouteStop fromRS, RouteStop toRS, SortBatch sourceSB) {
        Date destDate = null;
        if (fromRS.getRoute().getDrivingDay().getID() == toRS.getRoute().getDrivingDay().getID()) {
            return sourceSB.getBatchDate();
        } else if (fromRS.getRoute().getDrivingDay().getID() < toRS.getRoute().getDrivingDay().getID()) {
            destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                    (int) toRS.getRoute().getDrivingDay().getID() -
                            (int) fromRS.getRoute().getDrivingDay().getID());
        } else {
            int today = ABSDateUtils.getABSDayOfWeek(new Date(System.currentTimeMillis()));
            if (toRS.getRoute().getDrivingDay().getID() > today) {
                destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                        (int) toRS.getRoute().getDrivingDay().getID() -
                                (int) fromRS.getRoute().getDrivingDay().getID());
            } else {
                // the target driving day in the following week
                destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
                        (int) toRS.getRoute().getDrivingDay().getID() + 7 -
                                (int) fromRS.getRoute().getDrivingDay().getID());
            }

        }
        return destDate;
    }

    /**
     * Converts an item count into the forecast quantity to take off a sort batch. Both the
     * percentage and the FORECASTCORRECTION setting are treated as percentages, hence the division
     * by 10000. Example: 40 items at 90% with a correction of 110 gives round(40*90*110/10000) =
     * round(39.6) = 40.
     */
    private int getNoMoved(int noOfItems, double expectedSortPercentage, boolean inscanBasedForecast) throws ServerArchipelException {
        // Batches forecast from inscan counts are not adjusted by moves, so nothing is subtracted
        // or added.
        if (inscanBasedForecast) {
            return 0;
        }
        double forecastCorrection = systemSettingsAndModulesMgr.getFloatSettingValue("FORECASTCORRECTION").doubleValue();
        return (int) Math.round(noOfItems * expectedSortPercentage * forecastCorrection / 10000);
    }


    /**
     * When the whole stop is moved, reuses a batch the target stop already has for that date.
     * Otherwise it looks for an open (status 0) batch of the definition on that date. Failing
     * both, it creates one.
     */
    private SortBatch determineDestSortBatch(boolean moveStop, Date destDate, RouteStop toRouteStop, SortBatchDefinition newSBD) throws ServerArchipelException {
        if (moveStop) {
            ArrayList sbcsTo = pdSortBatchContents.getNewSortBatchesForRouteStop(toRouteStop.getID(), destDate);
            if (sbcsTo != null && !sbcsTo.isEmpty()) {
                return ((SortBatchContents) sbcsTo.get(0)).getSortBatch();
            }
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("PLANT", newSBD.getPlant().getID());
        sc.addEqualCondition("STATUS", 0L);
        sc.addEqualCondition("DAY", newSBD.getDay().getID());
        sc.addEqualCondition("BATCHNUMBER", (long) newSBD.getBatchNumber());
        sc.addEqualCondition("BATCHDATE", destDate);
        ArrayList sbs = pdSortBatch.getCollection(sc);
        if (sbs != null && !sbs.isEmpty()) {
            return (SortBatch) sbs.get(0);
        } else {
            SortBatch sb = new SortBatch();
            sb.setStatus(0);
            // The plant comes from the session's business unit, while the lookup above filtered on
            // the definition's plant.
            sb.setPlant(getSession().getCurrentBusinessUnit().getPlant());
            sb.setDay(newSBD.getDay());
            sb.setBatchNumber(newSBD.getBatchNumber());
            sb.setDescription(newSBD.getDescription());
            sb.setSharedBufferRail(newSBD.isSharedBufferRail());
            sb.setByPasssorting(newSBD.isByPasssorting());
            // The new batch is dated to the next occurrence of the definition's weekday from
            // today, not to destDate. A later lookup by destDate can therefore miss it.
            sb.setBatchDate(ABSDateUtils.getNextDayAfterDate(new Date(System.currentTimeMillis()),
                    ABSDateUtils.fromABSToJavaDayOfWeek((int) newSBD.getDay().getID())));
            sb.setNumberOfGarments(0L);
            sb.setNumberOfGarmentsInscan(0L);
            sb.setNumberOfGarmentsNoInscan(0L);
            sb.setNumberOfGarmentsTotal(0L);
            sb.setColor(newSBD.getColor());
            sb.setSortBatchDefinition(newSBD);
            pdSortBatch.create(sb);
            return sb;
        }
    }

    /**
     * Falls back to a lookup with -2 and -1 as the delivery point and process unit arguments when
     * the exact lookup finds no stop.
     */
    public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
        if (rs != null) {
            pdRoute.loadInfo(rs.getRoute());
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
            return rs;
        }
        rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, -2L, -1L);
        if (rs != null) {
            pdRoute.loadInfo(rs.getRoute());
            if (rs.getRoute().getDepot() != null)
                pdDepot.loadInfo(rs.getRoute().getDepot());
        }
        return rs;
    }

    /**
     * Marks the ticket processed (status WN/30) before any weight history is written. Tickets with
     * no lines, processed tickets and cancelled tickets (WN/40) are rejected. An exception thrown
     * later is expected to roll back the whole transaction, as the method name indicates.
     */
    public void processWeighingTicketWithinTrans(WeighingTicket wt) throws ServerArchipelException {
        pdWeighingTicket.load(wt);
        if (wt.getWeighingTicketLines() == null || wt.getWeighingTicketLines().isEmpty()) {
            throw new ServerArchipelException(getResourceBundle().getString("Ticket_has_no_lines"));
        }
        Status statusProcessed  = getStatusWithinTrans("WN", "30");
        if (statusProcessed.equals(wt.getStatus())) {
            throw new ServerArchipelException(getResourceBundle().getString("msgErrorProcessedTicket"));
        }
        Status statusCancelled  = getStatusWithinTrans("WN", "40");
        if (statusCancelled.equals(wt.getStatus())) {
            throw new ServerArchipelException(getResourceBundle().getString("msgErrorCancelledTicket"));
        }
        wt.setStatus(statusProcessed);
        pdWeighingTicket.storeInfo(wt);
        boolean hasSoilToDeliveryNoteModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SOILTODELIVERYNOTE);
        // Origin 2 tickets are not turned into packing notes.
        if (hasSoilToDeliveryNoteModule && wt.isTransfer() && wt.isSoilTicket() && wt.getOrigin() != 2) {
            processWeighingTicketToPackingNote(wt);
        }
        String s = wt.isSoilTicket() ? "ABSDOSWRITESWEIGHTHIST" : "ABSDOSWRITECWEIGHTHIST";
        boolean writeToDos = systemSettingsAndModulesMgr.getBooleanSettingValue(s);
        pdCustomer.loadInfo(wt.getCustomer());
        // When weight history is also written for the legacy side, the customer, department and
        // category legacy codes must be filled in. A missing one aborts processing part way
        // through.
        if (writeToDos && wt.getCustomer().getLegacyCustomerNumber() == null) {
            throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of") + " " + wt.getCustomer().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
        }
        Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        double soilPerc = 0;
        long firstActiveDistrPointID = -1;
        int noOfDecimals = 0;
        for (Object o : wt.getWeighingTicketLines()) {
            WeighingTicketLine wtl = (WeighingTicketLine) o;
            // Department and category data are reloaded only when they differ from the previous
            // line, so lines sorted by these keys save lookups.
            if (!wtl.getDepartment().equals(lastDepartment)) {
                pdDepartment.loadInfo(wtl.getDepartment());
                if (writeToDos && wtl.getDepartment().getLegacyDepartmentCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of1") + " " + wtl.getDepartment().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }
                if (wtl.getDistributionPoint() == null) {
                    try {
                        // A line without a distribution point is booked on the department's first
                        // one. A department with none aborts processing.
                        firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(wtl.getDepartment().getID());
                    } catch (ExhaustedResultSetException erse) {
                        throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "");
                    }
                } else {
                    firstActiveDistrPointID = wtl.getDistributionPoint().getID();
                }
                lastDepartment = wtl.getDepartment();
            }
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
                pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
                if (writeToDos && wtl.getWeighingCategory().getLegacyWeighingCategoryCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of2") + " " + wtl.getWeighingCategory().getCode() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1, wt.getCustomer().getID(),
                        9);
                sc.addCondition("weighingcategory_id", 1, wtl.getWeighingCategory().getID(),
                        9);
                ArrayList al = pdWeighingCategoryPerCustomer.getCollection(sc);
                if (al != null && !al.isEmpty()) {
                    // The soil percentage comes from the first match for the customer and
                    // category; with no match, no soil portion is added.
                    soilPerc = ((WeighingCategoryPerCustomer) al.get(0)).getSoilPercentage();
                } else {
                    soilPerc = 0;
                }
                lastWeighingCategory = wtl.getWeighingCategory();
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer().getID(),
                        lastWeighingCategory.getID(), wt.getWeighingDate());
                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    // Invoice method 4 means the category is booked elsewhere, so its lines are
                    // skipped here unless the ticket has origin 2.
                    transferToClean = wcpc.getInvoiceMethod() == 4;
                }
            }
            if (!transferToClean || wt.getOrigin() == 2) {
                // There is one history row per customer, department, distribution point, category,
                // weighing date and process unit. Lines with the same key add to that row.
                WeighingHistory wHistory = (WeighingHistory) pdWeighingHistory.getUnique(
                        wt.getCustomer().getID(),
                        wtl.getDepartment().getID(),
                        firstActiveDistrPointID,
                        wtl.getWeighingCategory().getID(),
                        wt.getWeighingDate(),
                        wt.getProcessBU().getID()
                );
                if (wHistory == null) {
                    wHistory = new WeighingHistory(-1L);
                    wHistory.setCustomerLink(new CustomerLink(wt.getCustomer().getID()));
                    wHistory.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
                    wHistory.setDistributionPointLink(new DistributionPointLink(firstActiveDistrPointID));
                    wHistory.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory().getID()));
                    wHistory.setWeighingDate(wt.getWeighingDate());
                    wHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(wt.getWeighingDate()));
                    wHistory.setWeek(ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
                    wHistory.setYear(ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
                    wHistory.setProcessBusinessUnit(wt.getProcessBU());
                    wHistory.setInvoiceBusinessUnit(wt.getInvoiceBU());
                    wHistory.setSoilWeight(0.0);
                    wHistory.setCleanWeight(0.0);
                }
                double amountToAdd = 0.0;
                if (wt.isSoilTicket()) {
                    // Soil tickets add net weight to the soil total. Clean tickets add net weight
                    // to the clean total and raise the line's gross weight by the soil portion.
                    wHistory.setSoilWeight(wHistory.getSoilWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
                } else {
                    // One decimal is the default when the line gives no decimals. Example: net
                    // 12.0 at 8% gives a soil portion of 0.96, which rounds to 1.0.
                    noOfDecimals = 1;
                    if (wtl.getWeightDecimals() > 0) {
                        noOfDecimals = wtl.getWeightDecimals();
                    }
                    amountToAdd = ABSNumberUtils.round((wtl.getGrossWeight() - wtl.getTareWeight()) * soilPerc / 100, noOfDecimals);
                    wHistory.setCleanWeight(wHistory.getCleanWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
                    wtl.setSoilPortion(amountToAdd);
                    wtl.setGrossWeight(wtl.getGrossWeight() + amountToAdd);
                    wtl.setDbFlag('U');
                }
                if (wHistory.getID() == -1) {
                    pdWeighingHistory.create(wHistory);
                } else {
                    pdWeighingHistory.store(wHistory);
                }
                // The line is stored only when a soil portion was added; a zero portion leaves it
                // unchanged.
                if (amountToAdd != 0) {
                    pdWeighingTicketLine.store(wtl);
                }
            }
        }
    }


}
