package obvatia.bl.scan;
import obvatia.bl.GenericService;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDCustomer pdCustomer;
	private IPDScan pdScan;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDStockRoom pdStockRoom;
	private IPDReasonCode pdReasonCode;
	private IPDUniqueItemEmblem pdUniqueItemEmblem;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDAutomaticFlag pdAutomaticFlag;
	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Moves the given unique items from one wearer inventory to another, creating the destination
	 * inventory when destWearerInventoryID is 0 or less. uniqueItems holds Long IDs and
	 * pendingWorkorders holds WorkOrderLine objects sorted by work order. Returns false only when
	 * there is nothing to move; a ServerArchipelException is passed to the handler and the method
	 * still returns true.
	 */
	public boolean moveUniqueItems(final CallbackObject pl, final ArrayList uniqueItems, final long sourceWearerInventoryID, final long destCustomerID,
			final long destEmploymentID, final long destFinMethodID, final long destWearerInventoryID, final boolean increaseDestMaxInventory,
			final boolean decreaseSourceMaxInventory, final boolean makeSourceInventoryInactive, final boolean makeCustomerOwned, final long reasonCodeID,
			final long flagID, ArrayList pendingWorkorders) throws ServerArchipelException {
		final String TAB = "\t";
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
		}
		try {
			if (uniqueItems == null || uniqueItems.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(getResourceBundle().getString("moveUniqueItems_NothingToMove"));
				}
				return false;
			}
			final Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime()); //both source & dest.
			final int noOfMovedItems = uniqueItems.size();
			int freeOfChargeQty = 0;
			UniqueItemNonPool uinp = null;
			long id = -1;
			// First pass over the items only counts free extra garments; the items are loaded
			// again in the move loop below.
			Iterator it = uniqueItems.iterator();
			while (it.hasNext()) {
				id = (Long) it.next();
				uinp = new UniqueItemNonPool(id);
				pdUniqueItem.loadInfo(uinp);
				pdUniqueItemNonPool.loadInfo(uinp);
				if (uinp.isFreeExtraGarment()) {
					freeOfChargeQty++;
				}
			}
			// Free extra garments count only toward the free-of-charge quantity, so the
			// circulating quantity is the rest. Example: 5 items with 2 free gives
			// circInventoryQty 3 and freeOfChargeQty 2.
			final int circInventoryQty = noOfMovedItems - freeOfChargeQty;
			if (proxyPL != null) {
				// One bar step per item plus two for the work order and inventory phases. Example:
				// 4 items gives a bar of 6.
				proxyPL.setNoOfUnitsBar(noOfMovedItems + 2);
			}// for each unique item 1 step & for opening 2 steps
			if (proxyPL != null) {
				proxyPL.setMessage(" ");
			}

			final int chngPerWeekRelatedtoMax = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
			final WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
			pdWearerInventory.loadInfo(sourceWearerInventory);
			final WearerEmployment destWE = pdWearerEmployment.getWearerEmploymentForMovingUniqueItems(destEmploymentID);
			final WearerEmployment sourceWE = pdWearerEmployment.getWearerEmploymentForMovingUniqueItems(sourceWearerInventory.getWearerEmployment().getID());
			final ReasonCode rc = new ReasonCode(reasonCodeID);
			// Descriptions are loaded and the summary is written only when progress is reported;
			// without a listener the reason code is never loaded here.
			if (proxyPL != null) {
				pdWearerInventory.loadAdditionalInfoForMoveUniqueItems(sourceWearerInventory);//to take the descriptions
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Source"));
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Customer") + " " + sourceWE.getWearer().getCustomer().getNumber() + " " + sourceWE.getWearer().getCustomer().getName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Wearer") + " " + sourceWE.getWearer().getWearerNumber() + " " + sourceWE.getWearer().getFullName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Employment") + " " + sourceWE.getSequenceNumber());
				String hlp = sourceWearerInventory.getProduct().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Product") + " " + sourceWearerInventory.getProduct().getCode() + " " + hlp);
				hlp = sourceWearerInventory.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Size") + " " + sourceWearerInventory.getSizeDefinition().getCode() + " " + hlp);
				hlp = sourceWearerInventory.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null ? sourceWearerInventory.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_FinMeth") + " " + sourceWearerInventory.getFinishingMethod().getCode() + " " + hlp);
				proxyPL.setMessage(" ");
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Destination"));
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Customer") + " " + destWE.getWearer().getCustomer().getNumber() + " " + destWE.getWearer().getCustomer().getName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Wearer") + " " + destWE.getWearer().getWearerNumber() + " " + destWE.getWearer().getFullName());
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_Employment") + " " + destWE.getSequenceNumber());
				if (destFinMethodID > 0) {
					final FinishingMethod destFinM = genericLoad(destFinMethodID, FinishingMethod.class);
					hlp = destFinM.getDescription(getSession().getCurrentLanguage()) != null ? destFinM.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_FinMeth") + " " + destFinM.getCode() + " " + hlp);
				}
				if (makeCustomerOwned) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_MakeCustomerOwned"));
				}
				pdReasonCode.loadInfo(rc);
				hlp = rc.getDescription(getSession().getCurrentLanguage()) != null ? rc.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ReasonCode") + " " + rc.getCode() + " " + hlp);
				if (flagID > 0) {
					final Flag flag = genericLoad(flagID, Flag.class);
					hlp = flag.getDescription(getSession().getCurrentLanguage()) != null ? flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_PutFlag") + " " + flag.getCode() + " " + hlp);
				}
				proxyPL.setMessage(" ");
			}
			//progess: checking pending work orders
			it = null;
			if (pendingWorkorders != null && !pendingWorkorders.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ProcessingWorkOrders"));
				}
				it = pendingWorkorders.iterator();
				final ArrayList workordersToCheck = new ArrayList();
				long prevWorkOrderID = -1;
				WorkOrder wo = null;
				WorkOrderLine wol = null;
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// A new work order is collected only when the ID changes from the previous
					// line, so lines of one order must be adjacent or the order is added and
					// checked twice.
					if (wol.getWorkOrder().getID() != prevWorkOrderID) {
						prevWorkOrderID = wol.getWorkOrder().getID();
						wo = new WorkOrder(prevWorkOrderID);
						workordersToCheck.add(wo);
					}
					pdWorkOrderLine.loadInfo(wol);
					// Cancels whatever is still open on the line. Example: 10 ordered, 6 filled
					// gives 4 cancelled.
					wol.setQuantityCancelled(wol.getQuantityOrdered() - wol.getQuantityFilled());
					garmentService.updateWorkOrderLine(wol);
				}
				if (workordersToCheck != null && !workordersToCheck.isEmpty()) {
					final long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
					it = workordersToCheck.iterator();
					while (it.hasNext()) {
						wo = (WorkOrder) it.next();
						pdWorkOrder.loadInfo(wo);
						wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
						// With one line or none, that line has just been cancelled, so the whole
						// work order gets status "40" of type "WO".
						if (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().size() <= 1) {
							if (proxyPL != null) {
								proxyPL.setMessage(TAB + getResourceBundle().getString("moveUniqueItems_WorkOrder") + " " + wo.getWorkOrderNumber() + " " + getResourceBundle().getString("moveUniqueItems_WorkOrderCancelled"));
							}
							wo.setStatus(new Status(statusCancelledID));
							pdWorkOrder.store(wo);
						} else {//more than 1 line
							//set complete if all lines are completed.
							if (proxyPL != null) {
								proxyPL.setMessage(TAB + getResourceBundle().getString("moveUniqueItems_WorkOrder") + " " + wo.getWorkOrderNumber());
							}
							Iterator itLines = wo.getAllWorkOrderLines().iterator();
							boolean foundLineInProgress = false;
							// Stops at the first line whose ordered quantity differs from filled
							// plus cancelled; only when none does is the order marked completed.
							while (!foundLineInProgress && itLines.hasNext()) {
								wol = (WorkOrderLine) itLines.next();
								if (wol.getQuantityOrdered() != wol.getQuantityFilled() + wol.getQuantityCancelled()) {
									foundLineInProgress = true;
								}
							}
							if (!foundLineInProgress) {
								pdWorkOrder.updateWorkOrderStatusToCompleted(wo.getID());
							}
						}
					}
				}
			}
			pendingWorkorders = null;
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}

			//progess: changing wearer inventories
			if (proxyPL != null) {
				proxyPL.setMessage(" ");
				proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_ChangingWearerInventories"));
				proxyPL.setMessage(" ");
			}
			WearerInventory destWearerInventory = null;
			// A new destination inventory starts from a copy of the source and then has its
			// quantities, maximums, dates and loss charge reset, so nothing from the source's
			// counts carries over.
			if (destWearerInventoryID <= 0) {//create
				destWearerInventory = (WearerInventory) sourceWearerInventory.makeCopy();
				destWearerInventory.setWearerEmployment(new WearerEmployment(destEmploymentID));
				destWearerInventory.setFinishingMethod(new FinishingMethod(destFinMethodID));
				destWearerInventory.setCircInventory(circInventoryQty);
				destWearerInventory.setFreeOfChargeQty(freeOfChargeQty);
				destWearerInventory.setMaxInventory(circInventoryQty);
				destWearerInventory.setMaxFreeOfCharge(freeOfChargeQty);
				// Setting value 2 ties changes per week to the maximum inventory, which for a new
				// inventory equals the circulating quantity.
				if (chngPerWeekRelatedtoMax == 2) {
					destWearerInventory.setChangesPerWeek(circInventoryQty);
				}
				destWearerInventory.setDateActive(currentDate);
				destWearerInventory.setDateInActive(ABSDateUtils.getABSMaxDate());
				destWearerInventory.setReturnedQty(0);
				destWearerInventory.setQtyToBeReturnedReplacement(0);
				destWearerInventory.setQtyToBeReturnedDecreaseMax(0);
				destWearerInventory.setLossChargeDate(null);
				destWearerInventory.setLossChargeInvoiceLine(new InvoiceLineProduct(0L));
				// Emblem templates belong to a customer, so the copied template is dropped when
				// the items move to another customer.
				if (sourceWE.getWearer().getCustomer().getID() != destCustomerID) {
					destWearerInventory.setEmblemTemplate(null);
				}
				destWearerInventory.setID(pdWearerInventory.create(destWearerInventory));
				if (destWE.getGarmentDispenser() != null) {//create gd transactions for the wearer inventory creation
					pdWearerEmployment.setWearer(destWE.getWearer());
					pdWearerEmployment.createGDTransactionsProductWearerInventory(destWE, destWearerInventory, false);
				}
			} else {//modify
				destWearerInventory = new WearerInventory(destWearerInventoryID);
				pdWearerInventory.loadInfo(destWearerInventory);
				destWearerInventory.setCircInventory(destWearerInventory.getCircInventory() + circInventoryQty);
				destWearerInventory.setFreeOfChargeQty(destWearerInventory.getFreeOfChargeQty() + freeOfChargeQty);
				if (increaseDestMaxInventory) {
					// Decides which pair of values the progress message reports, old and new max
					// inventory or old and new max free of charge. The circulating inventory was
					// already raised above, so circInventoryQty is counted twice in this test.
					final boolean isCircInvIncreased = destWearerInventory.getCircInventory() + circInventoryQty > destWearerInventory.getMaxInventory();
					if (proxyPL != null) {
						proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_DestWI") + " " + (isCircInvIncreased ? destWearerInventory.getMaxInventory() : destWearerInventory.getMaxFreeOfCharge()) + " " + getResourceBundle().getString("To") + " " + (isCircInvIncreased ? destWearerInventory.getMaxInventory() + circInventoryQty : destWearerInventory.getMaxFreeOfCharge() + freeOfChargeQty));
					}
					destWearerInventory.setMaxInventory(destWearerInventory.getMaxInventory() + circInventoryQty);
					destWearerInventory.setMaxFreeOfCharge(destWearerInventory.getMaxFreeOfCharge() + freeOfChargeQty);
				}
				// Runs after the maximum may have been raised, so changes per week follows the new
				// maximum.
				if (chngPerWeekRelatedtoMax == 2) {
					destWearerInventory.setChangesPerWeek(destWearerInventory.getMaxInventory());
				}
				pdWearerInventory.store(destWearerInventory);
			}
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
			//progess: moving unique items now
			uinp = null;
			UniqueItemFixedInfo uif = null;
			Scan scan = null;
			id = -1;
			it = uniqueItems.iterator();
			while (it.hasNext()) {
				id = (Long) it.next();
				uinp = new UniqueItemNonPool(id);
				pdUniqueItem.loadInfo(uinp);
				pdUniqueItemNonPool.loadInfo(uinp);
				pdUniqueItem.loadDetails(uinp);
				uif = uinp.getUniqueItemFixedInfo();
				uif.setReasonCode(rc);
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("moveUniqueItems_MoveItem") + " " + uinp.getPrimaryID());
				}
				uinp.setItemInfoUpdateDate(currentDate);
				uinp.setFinishingMethod(new FinishingMethod(destFinMethodID));
				if (makeCustomerOwned && !uinp.isCustomerOwned()) {
					uinp.getUniqueItemFixedInfo().setEndDateFullRent(currentDate);
					uinp.setCustomerOwned(true);
					if (uinp.getRelatedCustomer() == null) {
						uinp.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(destCustomerID));
					}
				}
				// Items leave a source garment dispenser before their employment changes; the
				// current dispenser is recorded as the previous one for that transaction.
				if (sourceWE.getGarmentDispenser() != null) {//removing from source gd
					pdWearerEmployment.setWearer(sourceWE.getWearer());
					sourceWE.setPrevGarmentDispenser(sourceWE.getGarmentDispenser());
					pdWearerEmployment.createGDTransactionsRagOrDisconnectUniqueItems(sourceWE, sourceWearerInventory, true, uinp);
				}
				// The sequence is requested with destWearerInventoryID as passed in, which is 0 or
				// less when the destination inventory was just created.
				uinp.setGarmentSequenceNumber(getNextSequenceWI(destWearerInventoryID));//this is updated on unique item level
				uinp.setWearerEmployment(destWE);
				uinp.setWearerInventory(destWearerInventory);
				// A chosen flag replaces all existing flags on the item: the list is emptied and
				// one new flag with database flag 'I' is added.
				if (flagID > 0) {//first delete all + then create the new one
					uinp.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
					UniqueItemFlag f = new UniqueItemFlag(flagID);
					f.setDbFlag('I');
					f.setStartDate(currentDate);
					f.setFreeText(null);
					uinp.getAllUniqueItemFlags().add(f);
				}
				// The item is stored before the dispenser issue transaction and the scan, so both
				// see the item already on the destination employment.
				pdUniqueItem.store(uinp);
				if (destWE.getGarmentDispenser() != null) {//create issue gd transaction.
					pdWearerEmployment.setWearer(destWE.getWearer());
					pdWearerEmployment.createGDTransactionsIssueUniqueItems(destWE, destWearerInventory, uinp);
				}
				scan = uinp.makeScan();
				scan.setBusinessUnit(uinp.getBusinessUnit());
				scan.setScanStation(getSession().getWorkstationCode());
				scan.setRoute(null);
				scan.setReasonCode(rc);
				// Every move is recorded as a scan with transaction type 94 and no route, followed
				// by a web service transaction of kind "U" that refers to the scan ID.
				scan.setTransactionType(new TransactionType(94L));
				pdScan.create(scan);
				pdUniqueItem.createWebServiceTransaction(uinp, "U", scan.getID());
				pdUniqueItem.updateBuWithProcessingBuOfCustomer(uinp.getID(), destCustomerID, uinp.getProduct().getID());
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			// Emblem links to template lines are removed for all moved items at once, only when
			// the customer changes.
			if (sourceWE.getWearer().getCustomer().getID() != destCustomerID) {
				pdUniqueItemEmblem.removeEmblemTemplateLineLink(uniqueItems);
			}
			// The source inventory is updated last, after all items have moved.
			modifySourceWearerInventory(decreaseSourceMaxInventory, makeSourceInventoryInactive, currentDate, freeOfChargeQty, circInventoryQty, chngPerWeekRelatedtoMax, sourceWearerInventory);
		} catch (final ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
			// The error is shown on the listener and handed to the handler, but the caller still
			// gets true.
			return true;
		} finally {
			if (proxyPL != null) {
				// The progress process is ended on every path, including the early return for an
				// empty list.
				proxyPL.endProcess(getSession());
			}
		}
		return true;
	}

	/**
	 * Subtracts the moved quantities from the source inventory; maximums drop only on request.
	 * Example: circulating 8 minus 3 moved leaves 5. No lower bound is enforced, so the values can
	 * go negative.
	 */
	private void modifySourceWearerInventory(final boolean decreaseSourceMaxInventory, final boolean makeSourceInventoryInactive, final Date currentDate, final int freeOfChargeQty, final int circInventoryQty, final int chngPerWeekRelatedtoMax, final WearerInventory sourceWearerInventory) throws ServerArchipelException {
		sourceWearerInventory.setCircInventory(sourceWearerInventory.getCircInventory() - circInventoryQty);
		sourceWearerInventory.setFreeOfChargeQty(sourceWearerInventory.getFreeOfChargeQty() - freeOfChargeQty);
		if (decreaseSourceMaxInventory) {
			sourceWearerInventory.setMaxInventory(sourceWearerInventory.getMaxInventory() - circInventoryQty);
			sourceWearerInventory.setMaxFreeOfCharge(sourceWearerInventory.getMaxFreeOfCharge() - freeOfChargeQty);
		}
		if (makeSourceInventoryInactive) {
			sourceWearerInventory.setDateInActive(currentDate);
		}
		// Done after any maximum decrease, so with setting value 2 changes per week follows the
		// reduced maximum.
		if (chngPerWeekRelatedtoMax == 2) {
			sourceWearerInventory.setChangesPerWeek(sourceWearerInventory.getMaxInventory());
		}
		pdWearerInventory.store(sourceWearerInventory);
	}

	/**
	 * Links the batch to the packing note first, so the stack check validation runs against the
	 * updated batch.
	 */
	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
		pdMultiReadScanBatch.updateColumn("MULTIREADSCANBATCH", "PACKINGNOTE_ID", multiReadScanBatchID, packingNoteID);
		return pdMultiReadScanBatch.doStackCheckValidation(multiReadScanBatchID, stackSize);
	}

	/**
	 * Setting RECEIVESTOCKROOMSELECTION picks the rule: 0 for highest priority stockroom of the
	 * current business unit, 1 for the default stockroom serviced and managed by a business unit.
	 * Any other value, or any exception, gives null.
	 */
	public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
		int receiveStockroomSelection = systemSettingsAndModulesMgr.getIntSettingValue("RECEIVESTOCKROOMSELECTION");
		try {
			if (receiveStockroomSelection == 0) {//based on priority
				return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			} else if (receiveStockroomSelection == 1) {//based on bu of stockroom
				return pdStockRoomServicingBU.getDefaultStockroomServicingAndManagedBYBU();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return null;
	}

	public void unlinkFlagIDFromAutomaticFlags(long flagID) throws ServerArchipelException {
		pdAutomaticFlag.unlinkFlag_idFromAutomaticFlags(flagID);
	}

}
