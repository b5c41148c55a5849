package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.applicationaccess.IPDWorkstationPLCConfig;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartCycle;
import obvatia.dal.delivery.IPDExchangeCartReplacement;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDWeighingTicket pdWeighingTicket;
	private IPDWeighingTicketLine pdWeighingTicketLine;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDRouteControl pdRouteControl;
	private IPDSortBatch pdSortBatch;
	private IPDSortBatchContents pdSortBatchContents;
	private IPDUniqueItem pdUniqueItem;
	private IPDCleanroomBatchContent pdCleanroomBatchContent;
	private IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
	private IPDPackingNoteBox pdPackingNoteBox;
	private IPDWorkstationPLCConfig pdWorkstationPLCConfig;
	private IPDExchangeCartCycle pdExchangeCartCycle;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDExchangeCart pdExchangeCart;
	private IPDExchangeCartReplacement pdExchangeCartReplacement;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Status 3 is written only when it differs, so repeat calls issue no update.
	 */
	private void updatePackingNoteStatusForRouteControl(PackingNote pn) throws ServerArchipelException {
		RouteControl rc = pn.getRouteControl();
		if (rc != null && rc.getPackingstatus() != 3) {
			rc.setPackingstatus(3);
			pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID",
					rc.getID(), "PACKINGSTATUS", rc.getPackingstatus(), 1);
		}
	}

	private void printPackingNoteLines(ProxyCallbackProgressListener proxyPL,
			ABSResourceBundle res, PackingNote pn) {
		for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
			// Lines flagged 'X' are skipped.
			if (pnl.getDbFlag() != 'X') {
				proxyPL.setMessage(res.getString("PackingNoteLineID")
						+ pnl.getID() + " "
						+ res.getString("Product") + " "
						+ pnl.getProduct().getCode() + " "
						+ res.getString("Size1") + " "
						+ pnl.getSizeDefinition().getCode() + " "
						+ res.getString("Finishing_Method") + " "
						+ pnl.getFinishingMethod().getCode() + " "
						+ res.getString("msgQuantity") + " "
						+ pnl.getDeliveredAmount());
			}
		}
	}

	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(
			long packingNoteID, int boxNumber, SelectionCriteria conditions)
			throws ServerArchipelException {
		return pdPackingNoteBoxQuantity.loadAllDeliveryBoxesForDeliveryNote(
				packingNoteID, boxNumber, conditions, getSSBoxlabelsUsage());
	}
	
	private int getSSBoxlabelsUsage() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
	}

	/**
	 * Asks for the next box label number and passes whether the packing note is fully boxed. That
	 * flag can only be true when BOXLABELSUSAGE is 1; otherwise it is always false.
	 */
	public int getNextBoxLabelNumber(long packingNoteID)
			throws ServerArchipelException {
		boolean completed = false;
		if (getSSBoxlabelsUsage() == 1) {
			// Sums delivered amount minus boxed quantity over all lines. Example: lines delivering
			// 10 and 5 with 10 and 3 boxed give 0 + 2 = 2, not completed. Surpluses and shortages
			// on different lines can cancel to 0, and the exact double comparison needs the sums
			// to match precisely.
			double totalBalance = 0;
			List<PackingNoteLine> pnlList = pdPackingNoteLine
					.loadAll(packingNoteID);
			for (PackingNoteLine pnl : pnlList) {
				double sum = pdPackingNoteBoxQuantity
						.getPackingNoteBoxQuantitySum(pnl.getID());
				double balance = pnl.getDeliveredAmount() - sum;
				totalBalance += balance;
			}
			if (totalBalance == 0) {
				completed = true;
			}
		}
		return pdPackingNoteBox.getNextBoxLabelNumber(packingNoteID, completed);
	}

	/**
	 * Copies the stored no-charge pool quantities onto the given lines in place. Every line ID
	 * must exist in storage.
	 */
	public void loadNoChargeGDDeliveryForPool(List<PackingNoteLine> pnLines)
			throws ServerArchipelException {
		if (pnLines == null || pnLines.isEmpty()) {
			return;
		}

		for (PackingNoteLine pnl : pnLines) {
			PackingNoteLine storedPNL = pdPackingNoteLine
					.getNoChargeGDDeliveryForPool(pnl.getID());
			pnl.setNoChargeGDDeliveryForPool(storedPNL
					.getNoChargeGDDeliveryForPool());
			pnl.setNoChargeGDDeliveryForPoolCOG(storedPNL
					.getNoChargeGDDeliveryForPoolCOG());
		}
	}

	/**
	 * Tries the three lookups in priority order and returns the first match, or null when none
	 * match.
	 */
	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
		WorkstationPLCConfig workstationPLCConfig = null;

		workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio1(workstationID, workorderID);
		if (workstationPLCConfig == null)
			workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio2(workstationID, workorderID);
		if (workstationPLCConfig == null)
			workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio3(workstationID, workorderID);
		return workstationPLCConfig;
	}

	/****************************************************************************
	 * Returns true when the merchandise type is 1, or 2 with rental quantity
	 * adjustment lines, and no positive rent amount is found for the
	 * delivery date.
	 ********************************************************* */
	public boolean checkRentAmount(ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
		return checkRentAmount(deliveryDate, plpd.getProduct().getTypeOfMerchandise(),
				plpd.getID(),
				(plpd.getDistributionPoint() == null ? -1 : plpd.getDistributionPoint().getID()),
				plpd.getProduct().getID(),
				plpd.getSizeDefinition().getID(),
				plpd.getFinishingMethod().getID());
	}

	/**
	 * Merchandise type 2 counts only when rental quantity adjustment lines exist. A rent amount of
	 * zero or less then yields true.
	 */
	public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise,
			long plpdID, long distributionPointID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {

		int rentAmountPLPD = getRentAmountPLPD(deliveryDate, plpdID,
				distributionPointID, productID, sizeID, finishingMethodID);
		return (typeOfMerchandise == 1 || (typeOfMerchandise == 2 && getRQALineCountPLPD(
				plpdID, distributionPointID, productID, sizeID,
				finishingMethodID) > 0))
				&& rentAmountPLPD <= 0;
	}

	/**
	 * A positive plpdID looks up by product list entry; otherwise it looks up by distribution
	 * point, product, size and finishing method. A missing distribution point arrives here as -1.
	 */
	public int getRentAmountPLPD(Date deliveryDate, long plpdID,
			long distributionPointID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		return plpdID > 0 ? pdRentalQuantityAdjustment.getRentAmountPerPLPDip(
				plpdID, deliveryDate)
				: pdRentalQuantityAdjustment.getRentAmountForProduct(
						distributionPointID, productID, sizeID,
						finishingMethodID, deliveryDate);
	}

	public int getRQALineCountPLPD(long plpdID, long distributionPointID,
			long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return plpdID > 0 ? pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdID)
				: pdRentalQuantityAdjustment.getLineCountPerPLPDP(
						distributionPointID, productID, sizeID,
						finishingMethodID);
	}

	/**
	 * Keeps only customers whose first delivery scheme delivers in the week of the selected date,
	 * using that scheme's frequency and offset week. The "selectedDate" condition and at least one
	 * delivery scheme per customer are required. Passing through a HashSet drops duplicates by
	 * their equals and loses the query order.
	 */
	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(
			SelectionCriteria sc, long exchangeCartAction, String dialogName)
			throws ServerArchipelException {
		Date selectedDate = null;
		SelectionCriteria.ConditionObject co = sc
				.getConditionForField("selectedDate");
		if (co != null) {
			selectedDate = (Date) co.value;
		}
		List<DTOCustomerPerExchangeCarts> customersList = pdExchangeCart
				.getCustomersForDate(sc, exchangeCartAction, dialogName);
		Set<DTOCustomerPerExchangeCarts> customerSet = new HashSet<DTOCustomerPerExchangeCarts>();
		for (DTOCustomerPerExchangeCarts customerDto : customersList) {
			DeliveryScheme ds = (DeliveryScheme) customerDto.getCustomer()
					.getAllDeliverySchemes().get(0);
			if (DeliverySchemeProcedures.isWeekDeliveryWeek(
					ABSDateUtils.getYearNumber(selectedDate),
					ABSDateUtils.getMonthNumber(selectedDate),
					ds.getFrequency(), ds.getOffsetWeek())) {
				customerSet.add(customerDto);
			}
		}
		return new ArrayList<DTOCustomerPerExchangeCarts>(customerSet);
	}

	public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
		pdDeliveryPoint.load(deliveryPoint);
		return deliveryPoint;
	}

	/**
	 * Colors the calculated weight against the clean return weight. Example: clean 200, calculated
	 * 180 gives (200-180)/200*100 = 10; with a setting of 5 that is RED, with 15 it is GREEN. The
	 * color stays empty when the setting or the clean return weight is 0, which also avoids
	 * dividing by zero.
	 */
	public DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
		double calculatedWeight = pdExchangeCartCycle.getCalculatedWeight(containerID);
		String color = "";

		double cleanReturnWeight = pdWeighingTicketLine.getCleanReturnWeight(containerID).getNumber2();
		// RED when the calculated weight deviates from the clean return weight
		// by more than the configured percentage, GREEN otherwise
		double weightDeviationPercSS = systemSettingsAndModulesMgr.
				getFloatSettingValue("WEIGHTDEVIATIONPERC");
		if (weightDeviationPercSS != 0 && cleanReturnWeight != 0) {
			// Positive when the calculated weight is below the clean return weight and negative
			// when above; only the absolute value is compared.
			double deviation = (cleanReturnWeight - calculatedWeight)
					/ (cleanReturnWeight) * 100;
			if (Math.abs(deviation) > weightDeviationPercSS) {
				color = "RED";
			} else {
				color = "GREEN";
			}
		}
		return new DTODouble(-1, -1, calculatedWeight, color);
	}

	/**
	 * Stores the exported contents and the target sort batch first, then deletes every sort batch
	 * in the list. The list is expected to hold only SortBatch objects.
	 */
	public void exportSortBatches_StandardInterface(ArrayList batches,
			SortBatch sortbatch, boolean alternatesorting)
			throws ServerArchipelException {
		pdSortBatchContents.updateSortbatchContentsFromExport(batches,
				sortbatch.getID(), alternatesorting);
		pdSortBatch.store(sortbatch);
		if (batches != null && !batches.isEmpty()) {
			Iterator it = batches.iterator();
			while (it.hasNext()) {
				SortBatch sb = (SortBatch) it.next();
				pdSortBatch.removeRecords("SORTBATCH", "SORTBATCH_ID",
						sb.getID());
			}
		}
	}
	
	public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
		ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
		for (Stop stop : stopList) {
			RouteStop routeStop = new RouteStop();
			routeStop.setStopNumber(stop.getStopNumber());
			routeStop.setCustomer(stop.getCustomer());
			// The delivery point is copied only when present, leaving the RouteStop default
			// otherwise.
			if(stop.getDeliveryPoint() != null)
				routeStop.setDeliveryPoint(stop.getDeliveryPoint());
			routeStopList.add(routeStop);
		}
		return routeStopList;
	}
	
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			addToLog(fw, message, 1);
		}
	}
	
	/**
	 * A failure to write the log file is only logged, so it never aborts the calling process.
	 */
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
		if(logger.isInfoEnabled())
			logger.info(message);
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
	
	/**
	 * An exchange cart takes precedence over a replacement; null when the container has neither.
	 */
	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			ExchangeCart exchangeCart = new ExchangeCart(containerID);
			pdExchangeCart.load(exchangeCart);
			return exchangeCart;
		} else {
			long exchangeCartReplacementID = pdExchangeCartReplacement.getExchangeCartReplacementID(containerID, -1);
			if (exchangeCartReplacementID > 0) {
				ExchangeCartReplacement exchangeCartReplacement = new ExchangeCartReplacement(exchangeCartReplacementID);
				pdExchangeCartReplacement.load(exchangeCartReplacement);
				return exchangeCartReplacement;
			}
		}
		return null;
	}
	
	public Container getContainer(long containerID) throws ServerArchipelException {
		Container container = genericLoad(containerID, Container.class);
		// The exchange cart flags are set only when the EXCHANGECARTS module is active, and at
		// most one of them is set.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS)) {
			if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
				container.setExchangeCart(true);
			} else {
				long exchangeCartReplacementID = pdExchangeCartReplacement.getExchangeCartReplacement(containerID, -1);
				if (exchangeCartReplacementID > 0) {
					container.setExchangeCartReplacement(true);
				}
			}
		}
		return container;
	}
	
	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
        WeighingTicket wt = new WeighingTicket(wtID);
        pdWeighingTicket.loadInfo(wt);
        pdWeighingTicket.loadDetailsForMaintain(wt);
        wt.setDeliveryNoteNumber(pdWeighingTicket.getDeliveryNoteNumber(wt.getID()));
        return wt;
	}
	
	/**
	 * Reverses an out-scan. The DTO carries the packing note line ID as its ID and the packing
	 * note ID as its number. The delivered amount goes down by one on the customer packing note,
	 * which is either the current note or the parent linked to the scanned note, before the
	 * no-charge quantities, the scan itself and the wash count are undone.
	 */
	public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long currentPackingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException {
		PackingNoteLine pnlLinkedToDeliveryScan = new PackingNoteLine(packingNoteLine.getID());
		pnlLinkedToDeliveryScan.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
		// The line must be loaded first because product, size and finishing method are used to
		// find the matching customer packing note line.
		pdPackingNoteLine.loadInfo(pnlLinkedToDeliveryScan);
		if (pnHasCustomerPNOrigin) {
			updateDeliveredAmountForCustomerPackingNote(currentPackingNoteID, pnlLinkedToDeliveryScan, -1);
		} else {
			long parentPackingNoteID = pdPackingNote.getPNLinkedToCustomerPackingNote(packingNoteLine.getNumber());
			// When no parent customer packing note is linked, no delivered amount is adjusted.
			if (parentPackingNoteID > 0) {
				updateDeliveredAmountForCustomerPackingNote(parentPackingNoteID, pnlLinkedToDeliveryScan, -1);
			}
		}
		updateNoChargeQuantitiesOnPackingNoteLine(
				pnlLinkedToDeliveryScan.getPackingNote().getID(), uniqueItemID, pnlLinkedToDeliveryScan);
		undoOutscan(pnlLinkedToDeliveryScan, uniqueItemID);
		updateUniqueItemWashes(uniqueItemID);
	}
	
	/**
	 * A returned number of -1 means the cleanroom batch content record for this item and line is
	 * deleted; any other result only clears its OUTSCANRECORD_ID. When no info is found, cleanroom
	 * content is left unchanged.
	 */
	public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dto); 
		if(dtoNo != null) {
			if(dtoNo.getNumber() == -1) {
				pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dto.getID(), dto.getPackingNoteLine().getID());
			}
			else {
				pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoNo.getID(), null, 2);
			}
		}
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(dto.getID());
		// The last distribution point is restored only for pool items; the previous state is
		// restored for every item before the cancelling transaction is written.
		if(uniqueItem.getPoolItem() == 1) {
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}
		pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		updateUniqueItemWashes(dto.getID());
	}
	
	/**
	 * Adds addedQty, which may be negative, to DELIVEREDAMOUNT of the line on the given packing
	 * note with the same product, size and finishing method.
	 */
	private void updateDeliveredAmountForCustomerPackingNote(long currentPackingNoteID, PackingNoteLine pnlLinkedToDeliveryScan, int addedQty) throws ServerArchipelException {
		long parentPackingNoteLineID = pdPackingNoteLine.getPackingNoteLine(currentPackingNoteID, 
				pnlLinkedToDeliveryScan.getProduct().getID(), pnlLinkedToDeliveryScan.getSizeDefinition().getID(), 
				pnlLinkedToDeliveryScan.getFinishingMethod().getID());
		pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE", "PACKINGNOTELINE_ID", parentPackingNoteLineID, "DELIVEREDAMOUNT", addedQty);
	}

	/**
	 * When only a department is given, the line is assigned that department's first distribution
	 * point, with the true argument passed for active ones. An empty result becomes a
	 * ServerArchipelException naming the department number, and nothing is created.
	 */
	public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
		if (wtl.getDistributionPoint() == null && wtl.getDepartment() != null) {
			try {
				long firstActiveDistrPointID = pdDistributionPoint
						.getFirstDistributionPointOfDepartment(wtl
								.getDepartment().getID(), true);
				wtl.setDistributionPoint(new DistributionPoint(
						firstActiveDistrPointID));
			} catch (ExhaustedResultSetException erse) {
				throw new ServerArchipelException(getResourceBundle().getString(
						"There_are_no")
						+ " " + wtl.getDepartment().getNumber() + " !", "");
			}
		}
		pdWeighingTicketLine.create(wtl);
	}
}
