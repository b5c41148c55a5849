package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

    private ContractService contractService;

    private ApplicationAccessService applicationAccessService;

    private IPDRoute pdRoute;

    private IPDCustomer pdCustomer;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDeliveryVariations pdDeliveryVariations;

    private IPDProduct pdProduct;

    private IPDPlant pdPlant;

    private IPDDeliveryScheme pdDeliveryScheme;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDBusinessUnit pdBusinessUnit;

    private IPDCustomerActivities pdCustomerActivities;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDUniqueItemRoute pdUniqueItemRoute;

    private IPDPlantDepartment pdPlantDepartment;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    private IPDCleanroomBatch pdCleanroomBatch;

    /**
     * Writes delivery variations for a soil count or soil ticket.
     *
     * @param bRouteAssistant if true (and internal calculation is active) the plant department is retrieved from
     *                        the customer product, otherwise the default plant department of the plant is used
     * @return a copy of the soil count delivery variation
     * @throws Exception
     */
    protected DeliveryVariations writeDeliveryVariationsSoilCount(SoilHeader soilHeader, SoilLine soilLine,
                                                                  long routeID, long sizeStarID, int qtySoil,
                                                                  int qtyAbused, Date drivingDate,
                                                                  boolean futureDeliveryDate,
                                                                  boolean bRouteAssistant, int qtyLoss,
                                                                  int ssDelVarDateDetermination,
                                                                  long cleanroomBatchID,
                                                                  boolean setNotExitForNotVistingDate,
                                                                  ABSResourceBundle res) throws Exception {

        // Kept null; it is only used as the date argument of the product-list lookup in the
        // SOILCOUNTCHECKDELSCHEME block.
        final Date date = null;
        // Set before each store step so the log in the outer catch names the step that failed.
        String errorMessage = "";

        // Returned to the caller. If the method returns normally it holds the state of the soil
        // count variation as it was after the main store step.
        DeliveryVariations dvSoilCountCopy = new DeliveryVariations();
        try {
            // The date the processing runs, used both as the default delivery date and as the
            // lower bound when checking dates.
            Date currentDate = new Date(System.currentTimeMillis());
            Calendar cal = ABSCalendar.getInstance();

            DeliveryVariations dvSoilCount = new DeliveryVariations();
            DeliveryVariations dvReplacement = new DeliveryVariations();

            long dipID = -1;
            long customerID = -1;
            long delPointID = -1;
            long departmentID = -1;
            String reference = null;
            Date dvDate = null; // is de datum waarop we moeten kijken naar de rittenschema's om te bepalen wanneer de inwasserij het artikel terug verwacht (deliveryDate).
            Date lastVisitDate = null;
            Route lastInRoute = null;
            final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            // Internal calculation changes where the plant and plant department come from, both
            // for counts and in the plant department choice below.
            boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
            // A soil ticket has no distribution point of its own, so the last distribution point
            // of the customer's last department is used. The ticket's invoice date is the
            // reference date.
            if (soilHeader instanceof SoilTicket) {
                customerID = ((SoilTicket) soilHeader).getCustomer().getID();
                dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
                reference = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());
                dvDate = ((SoilTicket) soilHeader).getInvoiceDate();
            }

            // Stays -1 for soil tickets because only the SoilCount branch sets it. The default
            // plant department lookup and the PlantID message part then get -1.
            long plantID = -1;

            // Stays -1 unless the line's delayed exchange is DEE. Later date lookups use it to
            // filter on that delivery scheme.
            long filterOnDeliverySchemeIdFromCpl = -1;

            if (soilHeader instanceof SoilCount) {
                dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
                customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);

                // The distribution point may arrive without its department loaded; loading it here
                // keeps the next line from failing on a null department.
                if (((SoilCount) soilHeader).getDistributionPoint().getDepartment() == null) {
                    pdDistributionPoint.loadInfo(((SoilCount) soilHeader).getDistributionPoint());
                }
                departmentID = ((SoilCount) soilHeader).getDistributionPoint().getDepartment().getID();
                dvDate = soilHeader.getCountDate();


                // delPointID is set inside this block only after a reload. The check at line 203
                // covers the case where the delivery point was already loaded.
                if (((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint() == null) {
                    pdDistributionPoint.loadInfo(((SoilCount) soilHeader).getDistributionPoint());
                    delPointID = ((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint().getID();
                }
                // Merchandise type 0 is taken to mean the product is not loaded yet, so its info
                // is loaded before the type is used below.
                if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                    pdProduct.loadInfo(soilLine.getProduct());
                }

                // als de klant niet op de leggerkendatum langskomt, dan wordt de laatste leverdatum gebruikt.
                boolean isVisited = false;
                try {
                    isVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(dvDate, customerID, true);
                    // With date determination 0, a visit counts only if the count date's weekday
                    // is one of the customer's visit days for this merchandise type. An empty or
                    // missing list leaves isVisited as it is.
                    if (ssDelVarDateDetermination == 0) {
                        ArrayList custDays =
                            pdCustomer.getVisitDaysOfCustomer(customerID, departmentID,
                                                              soilLine.getProduct().getTypeOfMerchandise());
                        if (isVisited && (custDays != null) && (!custDays.isEmpty())) {
                            int visitDay = ABSDateUtils.getABSDayOfWeek(dvDate);
                            if (!custDays.contains(visitDay)) {
                                isVisited = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
                }
                if (!isVisited && soilHeader.getLastDeliveryDate() != null) {
                    dvDate = soilHeader.getLastDeliveryDate();
                }


                // Without a process business unit for this customer and product, plantID stays -1
                // and the route lookup runs with that value.
                if (hasInternalCalc) {
                    // plant of the business unit that processes this product for the customer
                    BusinessUnit processBU =
                        pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(customerID, soilLine.getProduct().getID());
                    if (processBU != null) {
                        plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processBU.getID());
                    }
                } else
                    plantID = pdPlant.getPlantForBusinessUnit(soilHeader.getProcessBusinessUnit().getID());

                if (ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(soilLine.getDelayedEvenExchange())) {
                    filterOnDeliverySchemeIdFromCpl =
                            pdProductListPerCustomer.getHighestFreqDeliverySchemeIdFromSdl(customerID, dipID, dvDate, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                }

                if (((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint() != null)
                    delPointID = ((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint().getID();

                // Element 0 is the last inbound route and element 1 its date. Later steps use that
                // date as the base for the next delivery date of a count.
                ArrayList al =
                    pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, dvDate,
                                                                        soilLine.getProduct().getTypeOfMerchandise(),
                                                                        delPointID, false, plantID, true,
                                                                        filterOnDeliverySchemeIdFromCpl);
                lastInRoute = (Route) al.get(0);
                lastVisitDate = (Date) al.get(1);

                // For count lines, a non-empty location on the customer product list entry
                // replaces the reference. Soil tickets keep their ticket number.
                if (soilLine instanceof SoilCountLine) {
                    SoilCountLine scl = (SoilCountLine) soilLine;
                    if ((scl.getPlpc() != null) && (scl.getPlpc().getLocation() != null) &&
                        (scl.getPlpc().getLocation().length() > 0)) {
                        reference = scl.getPlpc().getLocation();
                    }

                }
            }

            // Used only by exchange method 3 to find the customer's delivery weekdays around the
            // reference date.
            int maxDayNumber = -1;
            int actualDayNumber = -1;
            int dayNumber = ABSDateUtils.getABSDayOfWeek(dvDate);
            //write the delivery variation for the soil count
            dvSoilCount.setDistributionPoint(new DistributionPoint(dipID));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            // The soil count variation has origin 1 and starts as subtype 1. The same object is
            // reused later for shortage and reject subtypes.
            dvSoilCount.setOrigin(1);
            dvSoilCount.setSoilCountSubType(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setDeliveryDate(currentDate);
            dvSoilCount.setReference(reference);
            // When a cleanroom batch is given, its number replaces the reference on the soil count
            // variation only. The replacement variation keeps the earlier reference.
            if (cleanroomBatchID > 0) {
                dvSoilCount.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                dvSoilCount.setReference(String.valueOf(pdCleanroomBatch.getNumber(cleanroomBatchID)));
            }

            PlantDepartment plantDep = null;
            // Choice order: the customer product's internal department (internal calculation and
            // route assistant only), then the plant's default department for the route assistant,
            // otherwise the current workstation's department.
            if (hasInternalCalc && bRouteAssistant) {
                plantDep =
                        pdCustomerActivities.getCustProductPlantDepartForInternal(soilLine.getProduct().getID(), customerID);
            }
            if (plantDep == null) {
                if (bRouteAssistant)
                    plantDep = pdPlantDepartment.getDefaultPlantDepartment(plantID);
                else
                    plantDep = getCurrentWorkstation().getPlantDepartment();
            }
            dvSoilCount.setPlantDepartment(plantDep);
            dvSoilCount.setOldPlantDepartment(plantDep);
            if (soilHeader instanceof SoilCount)
                dvSoilCount.setSoilCountDate(((SoilCount) soilHeader).getCountDate());

            //write the delivery variation that tells how many articels should be replaced
            dvReplacement.setDistributionPoint(new DistributionPoint(dipID));
            dvReplacement.setProduct(new Product(soilLine.getProduct().getID()));
            dvReplacement.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvReplacement.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            // Origin 7 marks the replacement variation. It gets no soil count date, and its
            // delivery date is copied from the soil count variation later.
            dvReplacement.setOrigin(7);
            dvReplacement.setFixedAmount(false);
            dvReplacement.setProcessed(false);
            dvReplacement.setPackingNote(null);
            dvReplacement.setCauseNote(null);
            dvReplacement.setUpdateRentQty(false);
            dvReplacement.setAdjustmentReason(null);
            dvReplacement.setDeliveryDate(currentDate);
            dvReplacement.setReference(reference);
            dvReplacement.setPlantDepartment(plantDep);

            // Date determination 1 skips the exchange-method switch. The date comes from the
            // unique item route planning instead.
            if (ssDelVarDateDetermination == 1) {
                ProductListPerCustomer plpc =
                    pdProductListPerCustomer.getProductListPerCustomerLoadInfo(soilHeader instanceof SoilCount ?
                                                                               lastVisitDate : currentDate, customerID,
                                                                               soilLine.getProduct().getID(),
                                                                               soilLine.getSizeDefinition().getID(),
                                                                               soilLine.getFinishingMethod().getID());
                // If no entry exists for the exact size, the lookup is tried again with the star
                // size.
                if (plpc == null) {
                    plpc =
pdProductListPerCustomer.getProductListPerCustomerLoadInfo(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                    currentDate,
                                                                                               customerID,
                                                                                               soilLine.getProduct().getID(),
                                                                                               sizeStarID,
                                                                                               soilLine.getFinishingMethod().getID());
                }
                // Without a product list entry, the current plant and plpc id -1 are passed
                // instead.
                long paramPlantID = (plpc != null ? pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpc.getID()) : getCurrentPlant().getID());
                long paramPlpcID = (plpc != null ? plpc.getID() : -1);

                UniqueItemRoute uir =
pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, customerID, delPointID, departmentID,
							     soilLine.getProduct().getTypeOfMerchandise(), dvDate, paramPlpcID,
							     dipID, "N",
 							     true);
                // A planned date before today triggers one more planning run, starting from that
                // planned date. The method does not loop until the date is in the future.
                if (ABSDateUtils.compareSQLDates(uir.getPlannedOutDate(), currentDate) < 0) {
                    uir =
pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, customerID, delPointID, departmentID,
								     soilLine.getProduct().getTypeOfMerchandise(),
								     uir.getPlannedOutDate(), paramPlpcID, dipID, "N",
								     true);

                }
                // A missing planned date is only logged; the delivery date is then set to null and
                // filled by the fallback after the switch.
                if (uir.getPlannedOutDate() == null) {
                    applicationAccessService.logNoPackdeterminedelivery(ServerSessionMgr.getCurrentSession(),
                                                                        "NOPACKDETERMDELIVERY",
                                                                        Thread.currentThread().getStackTrace()[2],
                                                                        null);
                }
                dvSoilCount.setDeliveryDate(uir.getPlannedOutDate());
            } else {
                // The line's delayed-even-exchange value picks how the delivery date is derived.
                // Values not listed leave today's date, set earlier, in place.
                int soilLineDelayedExchange = soilLine.getDelayedEvenExchange();
                switch (soilLineDelayedExchange) {
                case 0: //Use the current date
                    dvSoilCount.setDeliveryDate(currentDate);
                    break;
                case 1://Next day
                // Value 1 starts the search one day after the last visit. Value 8 starts on the
                // last visit day itself, so that same day can qualify.
                case 8:
                {
                    if (soilHeader instanceof SoilTicket) {
                        dvSoilCount.setDeliveryDate(currentDate);
                    }
                    if (soilHeader instanceof SoilCount) {
                        try {
                            lastVisitDate =
                                deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate,
                                                                                                          soilLine.getDelayedEvenExchange() ==
                                                                                                          1 ? 1 : 0),
                                                                             customerID,
                                                                             departmentID,
                                                                             soilLine.getProduct().getTypeOfMerchandise(),
                                                                             true,
                                                                             filterOnDeliverySchemeIdFromCpl, true);
                        }
                        catch (Exception ex) {
                            // The error is only swallowed when setNotExitForNotVistingDate is set.
                            // Otherwise the whole method fails.
                            if (!setNotExitForNotVistingDate)
                                throw ex;
                            ExceptionHandlerServer.addToLogOnly("lastVisitDate not use the next del date, for reason : " +
                                                                ex.getMessage());
                            if (lastVisitDate == null)
                                lastVisitDate = currentDate;
                        }
                        if (lastVisitDate == null) {
                            lastVisitDate = currentDate;
                        }
                        dvSoilCount.setDeliveryDate(lastVisitDate);
                    }
                }
                    break;

                case 2://Next week
                    if (soilHeader instanceof SoilTicket) {
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                                 7));
                    }
                    if (soilHeader instanceof SoilCount) {
                        // Without a DEE scheme filter a count simply adds 7 days to the last
                        // visit. With a filter it takes the next scheme delivery after the last
                        // visit, and today if that lookup fails.
                        if (filterOnDeliverySchemeIdFromCpl <= 0)
                            dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate, 7));
                        else {
                            Date nextVisitDate = currentDate;
                            try {
                                nextVisitDate =
                                        deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate, 1),
                                                customerID,
                                                departmentID,
                                                soilLine.getProduct().getTypeOfMerchandise(),
                                                true,
                                                filterOnDeliverySchemeIdFromCpl, false);
                            } catch (Exception ex) {
                                ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : "
                                        + ex.getMessage());
                            }
                            dvSoilCount.setDeliveryDate(nextVisitDate);
                        }

                    }
                    break;

                case 4: {//Based on plan

                    // Routes are resolved by plan here; -999 with no last inbound route means no
                    // route could be found. The method then stops with a message naming the
                    // customer, delivery point and scheme.
                    if (routeID == -999 && lastInRoute == null) {

                        Customer customer = new Customer(customerID);
                        pdCustomer.loadInfo(customer);
                        String deliverySchemeCode = null;
                        String deliveryPointCode = null;
                        try {
                            deliverySchemeCode = (String) HelperService.getObjectByCode("deliveryscheme",
                                    "code", 1, new String[] { "deliveryscheme_id" },
                                    new Object[] { filterOnDeliverySchemeIdFromCpl });
                            deliveryPointCode = (String) HelperService.getObjectByCode("deliverypoint",
                                    "code", 1, new String[] { "deliverypoint_id" },
                                    new Object[] { delPointID });
                        } catch (ExhaustedResultSetException e) {
                            // For garment type 2 with no scheme filter, a missing code lookup is
                            // reported as a missing garment delivery day only when no such day
                            // exists. Otherwise the message is built with the codes that were
                            // found, possibly null.
                            if (filterOnDeliverySchemeIdFromCpl < 0)
	                            if (soilLine.getProduct().getTypeOfMerchandise() == 2)
	                            	if (!pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(customerID, 2)) {
				    					final String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
	                                	throw new ServerArchipelException(msg);
	                            	}
                        }
                        // This check also runs when both code lookups succeed, so a missing
                        // garment delivery day always takes priority over the general message.
                        if (soilLine.getProduct().getTypeOfMerchandise() == 2)
                        	if (!pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(customerID, 2)) {
			    					final String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                	throw new ServerArchipelException(msg);
                            	}

                        String msg = res.getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() +
                                " / " + soilHeader.getCountDate();
                        msg += ".\n" + res.getString("msgCompleteSoilTicket_17_1") + " "
                                + deliveryPointCode + " "
                                + res.getString("msgCompleteSoilTicket_17_2") + " "
                                + deliverySchemeCode + " "
                                + res.getString("msgCompleteSoilTicket_17_3");

                        final String msg2 = msg + (plantID > 0 ? " PlantID=" + plantID : "");
                        throw new ServerArchipelException(msg, msg2);
                    }

                    if (lastInRoute != null) {
                        routeID = lastInRoute.getID();
                    }
                    Date nextDeliveryDate =
pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, delPointID,
						                                                (soilHeader instanceof SoilCount ?
						                                                 lastVisitDate : dvDate), cal,
						                                                filterOnDeliverySchemeIdFromCpl);
				    // A planned date before both today and the reference date is worked out again
				    // from the reference date. The retry is done once only.
				    if (ABSDateUtils.compareSQLDates(nextDeliveryDate, currentDate) < 0 &&
				    		ABSDateUtils.compareSQLDates(nextDeliveryDate, dvDate) < 0) {
                        nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, delPointID, dvDate, cal, filterOnDeliverySchemeIdFromCpl);
				    }
                    dvSoilCount.setDeliveryDate(nextDeliveryDate);
                }
                    break;
                case 5: //Next two weeks
                    // Simple offsets from the reference date: 14 days for value 5 and 28 days for
                    // value 6. Neither takes delivery schemes into account.
                    dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                             14));
                    break;
                case 6: //Next four weeks
                    dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                             28));
                    break;
                case 7: {
                    // use DEE delivery scheme.
                    ProductListPerCustomer plpc = null;
                    plpc =
pdProductListPerCustomer.getProductListPerCustomer(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                           currentDate,
                                                                                                   customerID,
                                                                                                   soilLine.getProduct().getID(),
                                                                                                   soilLine.getSizeDefinition().getID(),
                                                                                                   soilLine.getFinishingMethod().getID());
                    // As above, the exact size is tried first and the star size second.
                    if (plpc == null) {
                        plpc =
pdProductListPerCustomer.getProductListPerCustomer(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                           currentDate,
                                                                                                   customerID,
                                                                                                   soilLine.getProduct().getID(),
                                                                                                   sizeStarID,
                                                                                                   soilLine.getFinishingMethod().getID());
                    }
                    if (plpc != null && plpc.getDeeDeliveryScheme() != null) {
                        if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                            pdProduct.loadInfo(soilLine.getProduct());
                        }

                        // The DELIVERYDAYS_US setting picks a plant-based scheme lookup starting
                        // today for counts. Otherwise a department-based lookup starts from the
                        // count's reference date; tickets use drivingDate in both cases.
                        boolean deliveryDaysUS = getBooleanSettingValue(getCurrentPlant(), "DELIVERYDAYS_US");

                        Date deliveryDate = null;
                        if (deliveryDaysUS) {
                            deliveryDate =
                                deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                                                                                                      getCurrentPlant(),
                                                                                                      customerID, plpc,
                                                                                                      soilLine.getProduct().getTypeOfMerchandise(),
                                                                                                      (soilHeader instanceof SoilCount ? currentDate :
                                                                                                       drivingDate));
                        } else {
                            deliveryDate =
                                    deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(),
                                            customerID,
                                            soilLine.getProduct().getTypeOfMerchandise(),
                                            (soilHeader instanceof SoilCount ? dvDate : drivingDate),
                                            departmentID);
                        }
                        if (deliveryDate != null) {
                            dvSoilCount.setDeliveryDate(deliveryDate);
                        } else {
                            // no delivery date found: for merchandise type 3 retry without a merchandise type
                            if (soilLine.getProduct().getTypeOfMerchandise() == 3) {
                                if (deliveryDaysUS) {
                                    deliveryDate =
                                            deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                                                    getCurrentPlant(),
                                                    customerID, plpc,
                                                    -1,
                                                    currentDate);
                                } else {
                                    deliveryDate =
                                            deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(),
                                                    customerID,
                                                    -1,
                                                    dvDate,
                                                    departmentID);
                                }
                                dvSoilCount.setDeliveryDate(deliveryDate);
                            }
                        }
                    } else {
                        // could not find a DEE delivery scheme
                        if (soilHeader instanceof SoilTicket) {
                            dvSoilCount.setDeliveryDate(currentDate);
                        }
                        if (soilHeader instanceof SoilCount) {
                            dvSoilCount.setDeliveryDate(lastVisitDate);
                        }
                    }
                }
                    break;
                // Works from weekday numbers in the application's own numbering. If the customer
                // has a delivery day earlier in the week than the reference date, the date is
                // moved to the latest such day and 10 days are added. Otherwise it is moved to the
                // highest delivery day and 7 days are added.
                case 3: {//Next relevant deliveryday for that merchandise
                    Product product = dvSoilCount.getProduct();
                    pdProduct.loadInfo(product);
                    errorMessage = ("\t\t" + res.getString("msgCompleteSoilTicket_12") + " ");
                    ArrayList customerDeliveryDays =
                        pdCustomer.getAllDeliveryDays(customerID,
                                                      product.getTypeOfMerchandise());

                    // An empty delivery day list leaves maxDayNumber at -1. The else branch then
                    // converts -1 to a weekday, which the code does not guard against.
                    Iterator it = customerDeliveryDays.iterator();
                    Day day;
                    while (it.hasNext()) {
                        day = (Day) it.next();
                        if (day.getID() > maxDayNumber)
                            maxDayNumber = (int) day.getID();
                        if (day.getID() < dayNumber && actualDayNumber <= day.getID()) {
                            actualDayNumber = (int) day.getID();
                        }
                    }


                    // Example: reference day 4 with delivery days 2 and 5 gives actual day 2. The
                    // date moves to day 2 of that week, and adding 10 days lands on day 5 of the
                    // next week.
                    if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                        cal.setTime(dvDate);
                        cal.set(Calendar.DAY_OF_WEEK,
                                ABSDateUtils.fromABSToJavaDayOfWeek(actualDayNumber));
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(cal.getTime().
                                getTime()), 10));
                    } else {
                        cal.setTime(dvDate);
                        cal.set(Calendar.DAY_OF_WEEK,
                                ABSDateUtils.fromABSToJavaDayOfWeek(maxDayNumber));
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(cal.getTime().
                                getTime()), 7));

                    }
                }
                    break;

                }
            }

            // Applies only to soil counts: if the chosen delivery date is today or earlier, it is
            // pushed to the first delivery date with a route stop from tomorrow on. This runs
            // after the switch, so it overrides whatever the exchange method produced.
            if(futureDeliveryDate && soilHeader instanceof SoilCount && ABSDateUtils.compareSQLDates(dvSoilCount.getDeliveryDate(), currentDate) <= 0 ){
                    SoilCount soilCount = (SoilCount)soilHeader;
                    Date deldate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(currentDate, 1), soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID());
                    dvSoilCount.setDeliveryDate(deldate);
                }

            // Last fallback so the variation always gets a date when possible: tickets use today,
            // counts use the last visit date. For a count, lastVisitDate can itself be null, so a
            // null date can still get through.
            if (dvSoilCount.getDeliveryDate() == null) {
                if (soilHeader instanceof SoilTicket) {
                    dvSoilCount.setDeliveryDate(currentDate);
                }
                if (soilHeader instanceof SoilCount) {
                    dvSoilCount.setDeliveryDate(lastVisitDate);
                }
            }

            
            // With SOILCOUNTCHECKDELSCHEME = 1 the date is worked out again from the standard
            // delivery line's scheme. This replaces every date chosen above, including the
            // future-date shift, but only when both the scheme and the customer product list are
            // found.
            int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
            if (soilCountCheckDelScheme == 1) {
                long productID = dvSoilCount.getProduct().getID();
                long sizeDefinitionID = dvSoilCount.getSizeDefinition().getID();
                long finishingMethodID = dvSoilCount.getFinishingMethod().getID();
                long distributionPointID = dvSoilCount.getDistributionPoint().getID();
                DeliveryScheme deliveryScheme =
                    pdStandardDeliveryLine.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(productID,
                                                                                                                    sizeDefinitionID,
                                                                                                                    finishingMethodID,
                                                                                                                    distributionPointID);
                // The lookup date here is the local `date`, which is declared final and null at
                // the top of the method.
                ProductListPerCustomer productListPerCustomer =
                    pdProductListPerCustomer.getProductListPerCustomer(date, customerID,
                                                                       productID);
                if (deliveryScheme != null && productListPerCustomer != null) {
                    Date deliveryDate =
                        deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(deliveryScheme,
                                                                                              dvSoilCount.getPlantDepartment().getPlant(),
                                                                                              customerID,
                                                                                              productListPerCustomer,
                                                                                              pdProduct.getTypeOfMerchandise(productID),
                                                                                              ABSDateUtils.getMaxDate(soilHeader.getCountDate(),
                                                                                                                      new Date(System.currentTimeMillis())));
                    dvSoilCount.setDeliveryDate(deliveryDate);
                }
            }

            // The replacement variation takes the soil count's final date. It must run after every
            // date rule above, or the two would disagree.
            dvReplacement.setDeliveryDate(dvSoilCount.getDeliveryDate());

            // Setting value 2 marks both variations as processed when a temporary delivery stop
            // covers this product, size, finishing method and distribution point on the chosen
            // date. They are still stored below, but already processed.
            int ssAlwaysConsiderDelStopCPL = getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL");
            if (ssAlwaysConsiderDelStopCPL == 2) { // skip the matching if it hits a delivery stop
                boolean hasTempDeliveryStop =
                    pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(dvSoilCount.getProduct().getID(),
                                                                     dvSoilCount.getSizeDefinition().getID(),
                                                                     dvSoilCount.getFinishingMethod().getID(),
                                                                     dvSoilCount.getDistributionPoint().getID(),
                                                                     dvSoilCount.getDeliveryDate());
                if (hasTempDeliveryStop) {
                    dvSoilCount.setProcessed(true);
                    dvReplacement.setProcessed(true);
                }
            }

            // the soil count delivery variation is only stored when delayedEvenExchange is not 0 and qtySoil is not 0
            if (soilLine.getDelayedEvenExchange() != 0 &&
                qtySoil != 0) {
                dvSoilCount.setAmount(qtySoil);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13") + " ");
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
            }
            // The copy is taken after the main soil count variation is stored and before
            // dvSoilCount is reused for shortage and reject amounts. The caller therefore gets the
            // subtype 1 state with qtySoil, or with no amount set if nothing was stored.
            dvSoilCountCopy = (DeliveryVariations) dvSoilCount.makeCopy();

            //write the delivery variation for the shortage
            if (soilLine.getShortageTyped() != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvSoilCount.setAmount(soilLine.getShortageTyped());
                dvSoilCount.setSoilCountSubType(2);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13_2") + " ");
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount,
                                                     true);
            }

            if (soilLine.getRejectedTyped() != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                // If the NODELIVERYOFREJECTS setting cannot be read, the error is logged and
                // rejects are delivered normally, treated as value 0.
                int noDeliveryOFRejects;
                try {
                    noDeliveryOFRejects = getIntSettingValue("NODELIVERYOFREJECTS");
                } catch (Exception exception) {
                    ExceptionHandlerServer.handleWithLogOnly(exception,
                                                             "Error getting system setting NODELIVERYOFREJECTS");
                    noDeliveryOFRejects =
                            0;
                }
                dvSoilCount.setAmount(soilLine.getRejectedTyped());
                dvSoilCount.setSoilCountSubType(3);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13_3") + " ");

                // With value 1, rejects are stored as already processed and a process correction
                // ticket is created instead. This processed flag stays on dvSoilCount only; the
                // replacement variation is separate.
                if (noDeliveryOFRejects == 1) {
                    dvSoilCount.setProcessed(true);
                    createProcessCorrectionTicketForRejects(dvSoilCount,
                                                            soilHeader,
                                                            customerID, res);
                }
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount,
                                                     true);
            }

            //write the delivery variation that tells what is the replacement amount for the used articels
            if (qtyAbused != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyAbused);
                dvReplacement.setSoilCountSubType(0);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_14_1") + " ");
                checkPhaseOutProductAndCreateDV(dvReplacement); // use dvReplacement here since dvSoilCount was already stored
                pdDeliveryVariations.createOrStoreDV(dvReplacement,
                                                     true);
            }

            // write the delivery variation that tells what is the lost replacement amount

            if ((soilHeader instanceof SoilTicket) && qtyLoss != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyLoss);
                dvReplacement.setSoilCountSubType(6);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_14_2") + " ");
                checkPhaseOutProductAndCreateDV(dvReplacement); // use dvReplacement here since dvSoilCount was already stored
                pdDeliveryVariations.createOrStoreDV(dvReplacement,
                                                     true);
            }
            return dvSoilCountCopy;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }
}
