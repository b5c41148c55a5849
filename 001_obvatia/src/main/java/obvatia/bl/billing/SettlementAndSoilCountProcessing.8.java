package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	protected BillingService billingService;

	private IPDRouteControl pdRouteControl;

	private IPDRoute pdRoute;

	private IPDInvoiceHeader pdInvoiceHeader;

	private IPDCustomer pdCustomer;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDStop pdStop;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private IPDSoilCountLine pdSoilCountLine;

	private IPDBagTag pdBagTag;
	private IPDEmployee pdEmployee;

	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket, boolean setNotExitForNotVistingDate) throws ServerArchipelException
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		boolean recordOnSiteInventory = false;
		// If the setting cannot be read, the error is handled and on-site inventory is not
		// recorded.
		try {
			recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		// The route control is locked before it is loaded, so that concurrent completions of the
		// same ticket are serialized.
		pdRouteControl.lockRouteControl(routeControlID);
		RouteControl routeControl = new RouteControl(routeControlID);

		pdRouteControl.loadInfo(routeControl);

		processCompleteSoilHeader(routeControl.getRoute().getID(), soilTicket, recordOnSiteInventory, setNotExitForNotVistingDate, res);

	}

	public Date processCompleteSoilCount(SoilCount soilCount, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		// Soil counts carry no route, so -999 is passed as the route ID.
		Date date = processCompleteSoilHeader(-999, soilCount, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer, setNotExitForNotVistingDate, requiredSterilizationDate, res);

		return date;
	}

	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean setNotExitForNotVistingDate, ABSResourceBundle res) throws ServerArchipelException
	{
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, false, -1, null, setNotExitForNotVistingDate, null, res);
	}

	public Date processCompleteSoilHeader(boolean isFromRouteAssistant, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean setNotExitForNotVistingDate) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, false, isFromRouteAssistant, -1, null, setNotExitForNotVistingDate, null, res);
	}

	public void processCompleteSoilHeaderBagTag(SoilCount soilHeader, boolean recordOnSiteInventory, long customerID) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		long dipID = soilHeader.getDistributionPoint().getID();

		if (soilHeader.getBagTag() != null) {
			pdBagTag.load(soilHeader.getBagTag());
		}

		List soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && !soilLines.isEmpty()) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilCountLine soilLine = (SoilCountLine) itl.next();
				pdSoilCountLine.load(soilLine);
				// Pending soil count is the keypad total minus what earlier runs already
				// processed. A result of exactly -999 is read as the "no entry" marker and treated
				// as zero. So keypad 10 with 4 processed yields 6, and only those 6 are booked on
				// this run.
				int noSoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
				if (noSoilCount == -999) {
					noSoilCount = 0;
				}

				int noHeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
				int noCleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();

				if (noSoilCount != 0 || noHeavySoil != 0 || noCleanReturn != 0) {

					// The quantity returned to the product list is the sum of all three pending
					// kinds. For example, 6 soil, 1 heavy and 2 clean returns give 9.
					int qtySoil = noSoilCount + noHeavySoil + noCleanReturn;
					try {
						writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, 0, noHeavySoil, noCleanReturn, 0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					long plpcID = -1;
					plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
					if (plpcID > -1) {
						pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil);
					}

					try {
						writeDeliveryVariationsSoilCountBagTag(soilHeader, soilLine, noSoilCount, noHeavySoil, noCleanReturn, res);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					if (recordOnSiteInventory && qtySoil != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 4, null, -qtySoil);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
				}
			}
		}

		// After the line loop, every line is marked processed up to its current counts, including
		// lines that booked nothing. A second call therefore books only increments entered since
		// this run. This loop dereferences getAllSoilLines() without the null check used above.
		Iterator it = soilHeader.getAllSoilLines().iterator();
		while (it.hasNext()) {
			SoilCountLine scl = (SoilCountLine) it.next();
			scl.setProcessedSoilCount(scl.getCountKeyPad());
			scl.setProcessedHeavySoil(scl.getCountHeavySoil());
			scl.setProcessedCleanReturn(scl.getCountCleanReturn());
			scl.setDbFlag('U');
		}
		try {
			pdSoilCountLine.storeAll(soilHeader.getID(), soilHeader.getAllSoilLines());
		} catch (RecordChangedException ex) {
			List newSoilCountLines = pdSoilCountLine.loadAll(soilHeader.getID());
			BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);
		}
		if (soilHeader.getBagTag() != null) {
			BagTag bt = soilHeader.getBagTag();
			pdBagTag.updateColumn("BAGTAG", "STATUS", bt.getID(), Integer.valueOf(1));
			if (bt.getStop() != null) {
				// The stop's sorting status and the route control's soil count status are set to 3
				// only once no bags remain attached to the stop. The last bag tag completed for a
				// stop triggers this.
				int nrBags = pdBagTag.getNumberOfBagsAttachedToStop(bt.getStop().getID());
				if (nrBags == 0) {
					pdStop.updateColumn("STOP", "SORTINGSTATUS", bt.getStop().getID(), Integer.valueOf(3));
					if (bt.getStop().getRouteControl() != null) {
						RouteControl routeControl = bt.getStop().getRouteControl();
						pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
						pdRouteControl.loadInfo(routeControl);
						pdRoute.loadInfo(routeControl.getRoute());
						if (routeControl.getRoute().getDriver() != null) {
							pdEmployee.loadInfo(routeControl.getRoute().getDriver());
						}
						RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
						int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
						// The next week's route control is created only if none exists and
						// ROUTECONTROLCREATION is 3 or 4. A UniqueConstrainedException means
						// another process created it first, and it is deliberately ignored.
						if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4)) {
							try {
								billingService.createRouteControl(routeControl, false);
							} catch (UniqueConstrainedException e) {
								// route control already exists
							}
						}

					}
				}
			}
		}
	}

	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate, ABSResourceBundle res) throws ServerArchipelException
	{
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer, setNotExitForNotVistingDate, requiredSterilizationDate, res);
	}

	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, boolean isFromRouteAssistant, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate, ABSResourceBundle res) throws ServerArchipelException {
        Date date = null;
        long sizeStarID = 0;
        long bkrouteID = routeID;
        long plantIdOfRoute = 0;
        // The route's plant is looked up only for a real route. processCompleteSoilCount passes
        // -999 to mean "no route".
        if(routeID>0){
        	plantIdOfRoute =HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", routeID);
		}

        String referenceNumberUnrelatedLoan = null;
        String referenceNumber = null;
        long customerID = -1;
        long dipID = -1;
        long deptID = -1;
        long currencyID = -1;

		sizeStarID = pdSizeDefinition.getSizeStarID();

		int ssDelVarDateDetermination = getIntSettingValue("DELVARDATEDETERMINATION");

		if (soilHeader instanceof SoilTicket) {
			InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(((SoilTicket) soilHeader).getInvoiceNumber());
			referenceNumberUnrelatedLoan = (ih != null) ? ih.getSplitUpDesc() : null;
			referenceNumber = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());
			customerID = ((SoilTicket) soilHeader).getCustomer().getID();
			// For a soil ticket, the distribution point is taken as the customer's last
			// distribution point of the last department. The department is then looked up from
			// that point.
			dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
			if (deptID == -1)
				deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
		}
		if (soilHeader instanceof SoilCount) {
			dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
			customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);
			if (((SoilCount) soilHeader).getDistributionPoint().getDepartment() != null)
				deptID = ((SoilCount) soilHeader).getDistributionPoint().getDepartment().getID();
			else
				deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
		}

		List soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && !soilLines.isEmpty()) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilLine soilLine = (SoilLine) itl.next();

				// -999 marks an empty counted or abused field and counts as zero. A line is
				// processed when anything was counted, abused, rejected or short. Rejected or
				// short alone still writes history with a soil quantity of 0.
				int qtyCounted = (soilLine.getCounted() == -999) ? 0 : soilLine.getCounted();
				int qtyAbused = (soilLine.getAbused() == -999) ? 0 : soilLine.getAbused();

				if (qtyCounted != 0 || qtyAbused != 0 || soilLine.getRejectedTyped() != 0 || soilLine.getShortageTyped() != 0) {
					int qtySoil = qtyCounted + qtyAbused;

					try {
						writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, 0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					// For a regular line, returns are booked against the most recent inactive
					// product list entry when one exists. Otherwise a delivery variation is
					// written, and its date may schedule a route. Failures inside this branch are
					// handled per line, so the remaining lines are still processed.
					if (!soilLine.isUnrelatedLoan()) {
                        long plpcID = -1;
                        plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                        if (plpcID > -1) {
							pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtyCounted);
						} else
						{
							// The reference date defaults to today. For a soil ticket, the driving
							// date of its route control is used instead.
							Date date2 = new Date(System.currentTimeMillis());
							if (soilHeader instanceof SoilTicket) {
								RouteControl routeControl = ((SoilTicket) soilHeader).getRouteControl();
								pdRouteControl.loadInfo(routeControl);
								date2 = routeControl.getDrivingDate();
							}
							try {
								// routeID is restored from the caller's value before each line,
								// because an earlier line may have replaced it with the route
								// found for that line's delivery date.
								routeID=bkrouteID;
								DeliveryVariations dvSoilCount = writeDeliveryVariationsSoilCount(soilHeader, soilLine, routeID, sizeStarID, qtySoil, qtyAbused, date2, futureDeliveryDate, isFromRouteAssistant, 0, ssDelVarDateDetermination, cleanroomBatchID, setNotExitForNotVistingDate, res);
								// The returned date is the last one computed over all lines. It is
								// null when no line reached this branch.
								date = dvSoilCount.getDeliveryDate();

								Route route = null;
								int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
								// With ROUTECONTROLCREATION 3 or 4, or with a cleanroom batch, the
								// delivery date is moved to the customer's next scheduled delivery
								// and the route stop for that date is looked up. A route control
								// is created only under setting 3 or 4, and only when none exists
								// for that route and date.
								if (settingRouteControl == 3 || settingRouteControl == 4 || cleanroomBatchID > 0 ) {
									RouteStop routeStop = null;

									DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
									date = deliverySchemeProcedures.getNextDeliveryDate(date, customerID, deptID, soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
									routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, customerID, -1, getCurrentPlant(), 0);

									if (routeStop != null)
										route = routeStop.getRoute();

									if (route != null) {
										pdRoute.loadInfo(route);
										if (route.getDriver() != null) {
											pdEmployee.loadInfo(route.getDriver());
										}

										routeID = route.getID();
										if (settingRouteControl == 3 || settingRouteControl == 4) {
											RouteControl rc = null;
											if (routeID > 0)
												rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, date);
											if (routeID > 0 && rc == null) {
												PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
												// From the route assistant, the plant is taken from
												// the caller's route; otherwise it comes from the
												// newly found route. plantIdOfRoute stays 0 when
												// routeID was not positive.
												packingNoteGenerator.createNewRouteControl(route, date, isFromRouteAssistant?new Plant(plantIdOfRoute):route.getPlant(), 1, true);
											}
										}
									}
								}


								if(cleanroomBatchID > 0 && soilHeader instanceof SoilCount && ((SoilCountLine) soilLine).getPlpc() != null){
									processingForCleanroomBatch(soilHeader, cleanroomBatchID, customerContainer, (SoilCountLine) soilLine, qtySoil, dvSoilCount, route, requiredSterilizationDate, customerID);
								}

							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					}

					if (soilLine.isUnrelatedLoan()) {
						try {
							// Unrelated loans book counted plus abused quantity. qtySoil already
							// includes qtyAbused, so abused items are added a second time here.
							pdUnrelatedLoan.processUnrelatedLoan(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), qtySoil + qtyAbused, referenceNumberUnrelatedLoan, "returnedqty", true, soilHeader.getCountDate());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}

					// On-site inventory is reduced under a separate adjustment code for each kind.
					// Code 4 is used for returned soil, 10 for shortage and 11 for rejected. The
					// amounts are passed as negative values.
					if (recordOnSiteInventory && qtyCounted + qtyAbused != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 4, referenceNumber, -(qtyCounted + qtyAbused));
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					if (recordOnSiteInventory && soilLine.getShortageTyped() != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 10, referenceNumber, -soilLine.getShortageTyped());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					if (recordOnSiteInventory && soilLine.getRejectedTyped() != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 11, referenceNumber, -soilLine.getRejectedTyped());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}

					// The customer currency is looked up once, on the first line with a positive
					// shortage plus rejected total. currencyID is not read afterwards in this
					// method.
					if (soilLine.getShortageTyped() + soilLine.getRejectedTyped() > 0 && currencyID == -1) {
						Currency currency = pdCustomer.getCustomerCurrency(customerID);
						currencyID = (currency != null) ? currency.getID() : -1;

					}
				}

			}
		}
		// Stops for the distribution point are updated only for soil counts, never for soil
		// tickets.
		if (soilHeader instanceof SoilCount) {
			pdStop.updateStopsForCompleteSoilCount(dipID);
		}
		return date;
	}
}
