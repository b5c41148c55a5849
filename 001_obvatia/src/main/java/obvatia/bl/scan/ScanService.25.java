package obvatia.bl.scan;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.scan.IPDOutOfCircHistExtraInfo;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTOOrderPriority;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;
	private IPDRaggedItem pdRaggedItem;
	private IPDScan pdScan;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDCurrency pdCurrency;
	private IPDUniqueItemEmblem pdUniqueItemEmblem;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDOutOfCircHistExtraInfo pdOutOfCircHistExtraInfo;
	private PDRouteReturns pdRouteReturns;

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// for emblems
	public ArrayList<UniqueItemEmblem> getUniqueIemEmblemsToAttachWOL(long woLineID, long uniqueItemID) throws ServerArchipelException {
		final WorkOrderLine wol = new WorkOrderLine(woLineID);
		pdWorkOrderLine.loadInfo(wol);
		final List<WorkOrderLineEmblem> etLines = pdWorkOrderLineEmblem.loadAll(woLineID);
		// get all emblems already attached to the unique item
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		final ArrayList<UniqueItemEmblem> uieLines = pdUniqueItemEmblem.getCollection(sc);
		// Lines for which no emblem is offered are skipped, so the result can be shorter than the
		// emblem line list.
		ArrayList<UniqueItemEmblem> result = new ArrayList<>(etLines.size());
		for (WorkOrderLineEmblem wole : etLines) {
			// The per-garment base is ordered minus cancelled; e.g. 10 ordered, 2 cancelled gives
			// 8.
			UniqueItemEmblem uie = getUniqueItemEmblemForWOLEToAttach((wol.getQuantityOrdered() - wol.getQuantityCancelled()),
					uieLines, wole);
			if (uie != null) {
				result.add(uie);
			}
		}
		return result;
	}

	public UniqueItemEmblem getUniqueItemEmblemForWOLEToAttach(int workOrderLineQtyRequested, ArrayList<UniqueItemEmblem> uieLines,
			WorkOrderLineEmblem wole) throws ServerArchipelException {
		// A work order line with nothing left after cancellations gets no emblem, which also keeps
		// the per-garment division below from dividing by zero or a negative count.
		if (workOrderLineQtyRequested <= 0) {
			return null;
		}
		// Declare parameters and counters
		long attachedBeforeQty = 0L;
		// -1 marks the returned emblem as new unless a matching product-less emblem is found
		// below.
		long uieID = -1L;
		int emblemType = 0;
		Product product = null;
		SizeDefinition sizeDefinition = null;

		// Initialize parameters with EMBLEM PRODUCT vs EMBLEM TEMPLATE info
		if (wole.getProduct() != null) {
			// 1) Emblem product without any related emblem template
			if (wole.getProduct().getEmblemProduct() == null) {
				// A product on the emblem line must carry emblem data, since the emblem type is
				// read from it.
				throw new ServerArchipelException("WRONG DATA: Emblem product without emblem part !!!");
			} else {
				emblemType = wole.getProduct().getEmblemProduct().getEmblemType();
				product = wole.getProduct();
				sizeDefinition = wole.getSizeDefinition();
			}
		} else {
			// 2) Emblem template without any related emblem product
			if (wole.getEmblemTemplateLine() == null) {
				// A line with neither product nor template line has no source for type, product or
				// size.
				throw new ServerArchipelException("WRONG DATA: Work Order Line without product and emblem line !!!");
			} else {
				emblemType = wole.getEmblemTemplateLine().getEmblemType();
				product = wole.getEmblemTemplateLine().getProduct();
				sizeDefinition = wole.getEmblemTemplateLine().getSizeDefinition();
			}
		}

		// Check if we find a unique item emblem with the same emblem product or same emblem type and property, from WOL emblem lines
		String description = null;
		if (wole.getEmblemTemplateLine() != null) {
			description = wole.getEmblemTemplateLine().getDescription();
		}

		// For every already-attached emblem matching this line's product, size, description and
		// type, its quantity is summed into attachedBeforeQty; when no template line exists the
		// emblem's own description is used, so description never blocks the match.
		for (UniqueItemEmblem uie : uieLines) {
			// Always check if emblem line already attached uses the same emblem, type and product
			final boolean sameProduct = uie.belongsTo(product, sizeDefinition,
					wole.getEmblemTemplateLine() == null ? uie.getDescription() : description, emblemType);
			if (sameProduct) {
				// Only product-less (template) emblems reuse an existing ID; with a product the
				// returned emblem keeps ID -1 and is a new line, even if a match was found.
				if (product == null) {
					// Without a product the existing emblem line is reused
					uieID = uie.getID();
				}
				// But always include in the count, use to always prevent offering more
				// than the requested qty
				attachedBeforeQty += uie.getQuantity();
			}
		}
		final UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
		// Stays -999 only when the work order emblem line has no template line.
		uie.setEmblemTemplateLineID(-999L);
		if (wole.getEmblemTemplateLine() != null) {
			EmblemTemplateLine e = wole.getEmblemTemplateLine();
			uie.setEmblemTemplateLineID(e.getID());
			// Currently they can change the lettering info of the emblem line, so better use the
			// ones they assigned to the order, not the ones predefined
			e.setEmbroideryLettering(wole.isEmbroideryLettering());
			e.setEmbroideryLetteringLine1(wole.getEmbroideryLetteringLine1());
			e.setEmbroideryLetteringLine2(wole.getEmbroideryLetteringLine2());
			e.setEmbroideryLetteringLine3(wole.getEmbroideryLetteringLine3());
			uie.setEmblemTemplateLine(e);
		}
		uie.setWOEmblemLineID(wole.getID());

		// Requested qty per ordered garment, rounded up
		uie.setRequestedQty(ABSNumberUtils.roundUp((double) wole.getQtyRequested() / workOrderLineQtyRequested));
		// Already attached qty
		uie.setAttachedBeforeQty(attachedBeforeQty);
		// Quantity to attach now, starts at zero
		uie.setQuantity(0L);

		// Check here if it's possible use the emblem passive stock
		uie.setFromStock(wole.getProduct() != null && wole.getProduct().isRecordPassiveStock());
		uie.setEmblemType(emblemType);
		uie.setProduct(product);
		uie.setSizeDefinition(sizeDefinition);
		uie.setDescription(description);
		uie.setAttachDate(new Date(System.currentTimeMillis()));
		return uie;
	}

	/**
	 * Failures per line are only logged, so one bad line does not stop the others from being
	 * stored.
	 */
	public void updateOutOfCirculationHistoryPerCustomer(List<OutOfCirculationHistoryPerCustomer> list) {
		list.forEach((och) -> {
			try {
				OutOfCirculationHistory obj = garmentService.genericLoad(och.getID(), OutOfCirculationHistory.class);
				obj.setStatus(och.getStatus());
				obj.setAmount(och.getAmount());
				obj.setResidualValue(och.getResidualValue());
				obj.setToBeChargePercentage(och.getToBeChargePercentage());
				garmentService.genericStore(obj);
				// Extra info is written only when a residual value charge reason code is set.
				if (och.getExtraInfo().getRvChargeReasonCodeID() > 0)
					pdOutOfCircHistExtraInfo.createOrStore(och.getExtraInfo());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
	}

	public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
		// Each line is handled on its own; a failure is logged and the remaining lines still run.
		selectedLines.forEach((och) -> {
			try {
				Currency c = pdCurrency.getCurrencyInfoBasedOnCustomerID(och.getCustomerLinkID());
				int decimals = c.getInvoiceAmountDecimals();
				double amt;
				if (och.getExtraInfo().isForgiveAmountSelected())
					amt = ABSNumberUtils.round((och.getAmount() - och.getExtraInfo().getForgivenessAmount()), decimals);
				else
					amt = ABSNumberUtils.round(((100.0 - och.getExtraInfo().getForgivenessPercentage()) / 100.0) * och.getAmount(),
							decimals);
				// Forgiveness larger than the amount is clamped to zero; e.g. amount 50, forgiven
				// 80 gives 0, not -30.
				och.setAmount((amt > 0.0) ? amt : 0.0);
				pdOutOfCirculationHistory.updateColumn("OUTOFCIRCULATIONHISTORY", "AMOUNT", och.getID(),
						Double.valueOf(och.getAmount()), 8);
				// The charge percentage is recomputed from the new amount, to three decimals; e.g.
				// 150.00 on a residual value of 300.00 gives 50.000. With no residual value it is
				// 0 to avoid dividing by zero.
				och.setToBeChargePercentage(
						(och.getResidualValue() > 0.0) ? ABSNumberUtils.round((och.getAmount() / och.getResidualValue()) * 100.0, 3)
								: 0.0);
				pdOutOfCirculationHistory.updateColumn("OUTOFCIRCULATIONHISTORY", "TOBECHARGEDPERCENTAGE", och.getID(),
						Double.valueOf(och.getToBeChargePercentage()), 8);
				pdOutOfCircHistExtraInfo.createOrStore(och.getExtraInfo());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
	}

	public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc)
			throws ServerArchipelException {
		long itemID = -1;
		// The code is treated as ragged only when no unique item has it and a ragged item does, so
		// a unique item always wins a shared code.
		boolean isRaggedItem = isRaggedItemForTS(idCodeStr);
		if (isRaggedItem) {
			RaggedItem raggedItem = getRaggedItem(idCodeStr, false);
			if (raggedItem != null) {
				return raggedItem;
			}
		} else {
			itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false);
		}
		String msg;
		if (itemID != -1) {
			return loadUniqueItem(loadAll, false, forBatchJobAndInternalCalc, itemID);
		} else {
			// Retries the ragged lookup once before reporting the code as not found.
			if (isRaggedItem) {
				RaggedItem raggedItem = getRaggedItem(idCodeStr, false);
				if (raggedItem != null) {
					return raggedItem;
				}
			}
			msg = getResourceBundle().getString("ID_Code") + " " + idCodeStr + " "
					+ getResourceBundle().getString("msghas_not_been_found_");
			throw new ServerArchipelException(msg, msg);
		}
	}

	private boolean isRaggedItemForTS(String idCodeStr) {
		long uniqueItemID = -1;
		// An empty code is never ragged; lookup failures are logged and also count as not ragged.
		if (idCodeStr.isEmpty()) {
			return false;
		}
		try {
			uniqueItemID = pdUniqueItem.getUniqueItemID(idCodeStr, false);
			if (uniqueItemID < 0) {
				return (pdRaggedItem.getRaggedItemIDByCode(idCodeStr) > 0);
			} else {
				return false;
			}
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, getResourceBundle().getString("msgCouldNotDetermineItemType"));
			return false;
		}

	}

	public void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID)
			throws ServerArchipelException {
		// Status and stay are written to the database and to the loaded object, so the scan made
		// next reflects the new values.
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemScanInfoID);
		pdUniqueItem.updateStayAndStatusForUniqueItem(uniqueItem.getID(), stayID, statusID);
		uniqueItem.updateUniqueItemObjectStayAndStatus(stayID, statusID);
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 413);
		pdScan.create(scan);
	}

	public DTOOrderPriority validateUniqueItemForReceiveItemsFromPOMultiRead(String idCode, int purchaseOrderType,
			boolean isUniqueItemPOL) {
		// Purchase order type 1 is treated as internal; every other value as external.
		final boolean isInternalPurchaseOrderType = purchaseOrderType == 1;
		DTOOrderPriority validIdCodeAndMessage = new DTOOrderPriority(-1);
		if (!isInternalPurchaseOrderType) { // For external purchase order type
			try {
				if (!pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(idCode, isUniqueItemPOL)) {
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgIdCodeDoesNotMatch");
					return validIdCodeAndMessage;
				}
			} catch (ServerArchipelException e) {
				setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "ID_Code_not_found_ ");
				return validIdCodeAndMessage;
			}
		} else { // For internal purchase order type
			boolean hasMatchInPrimaryId = false;
			boolean hasMatchInSecondaryId = false;
			UniqueItem uniqueItem = null;
			/**
			 * In this method we are trying to handle all the possible scenarios and return
			 * proper message code to the UI.
			 */
			try {
				hasMatchInPrimaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
				hasMatchInSecondaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			try {
				uniqueItem = getUniqueItemForIssue(idCode);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			if (isUniqueItemPOL) {
				// In this case we have a match in Only secondary ID range configuration, and we
				// dont have this in the system so we show an error message.
				if (hasMatchInSecondaryId && uniqueItem == null) {
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgErrorPrimaryIdCodeRange");
					return validIdCodeAndMessage;
				}
			} else { // Internal PO without unique item POL: the scanned ID must not match a secondary ID range.
				// Without unique item lines any secondary-range code is rejected, whether or not
				// the item exists.
				if (hasMatchInSecondaryId) {
					validIdCodeAndMessage.setActive(false);
					setDTOOrderPriorityParameters(validIdCodeAndMessage, false, "msgErrorPrimaryIdCodeRange");
					return validIdCodeAndMessage;
				}
				/*
				 * In this case we have a match in primary configuration range and we have also
				 * this Id code in our system, so we need to show an error to user showing that
				 * this Id already exists in the system.
				 */
				else if (hasMatchInPrimaryId && uniqueItem != null) {
					validIdCodeAndMessage.setActive(false);
					validIdCodeAndMessage.setDescription("msgIDCodeAlreadyExists");
					return validIdCodeAndMessage;
				}
			}

		}
		// If we have successfully handled all our scenarios we return the OK message
		setDTOOrderPriorityParameters(validIdCodeAndMessage, true, "lblApproved");
		return validIdCodeAndMessage;
	}

	private void setDTOOrderPriorityParameters(DTOOrderPriority validIDCodeAndMessage, boolean isValid, String errorMessage) {
		validIDCodeAndMessage.setActive(isValid);
		validIDCodeAndMessage.setDescription(errorMessage);
	}

	/**
	 * Mirrors the internal unique item line case of the validation above: a known secondary-range
	 * code is swapped for its item's primary ID, otherwise the scanned code is returned unchanged.
	 */
	public String getPrimaryIDForCode(String idCode, int purchaseOrderType, boolean isUniqueItemPOL) {
		// If scanned ID exists in secondary ID then we return the primary id
		if (purchaseOrderType == 1 && isUniqueItemPOL) {
			boolean hasMatchInSecondaryId = false;
			UniqueItem uniqueItem = null;
			try {
				hasMatchInSecondaryId = pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			try {
				uniqueItem = getUniqueItemForIssue(idCode);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			if (hasMatchInSecondaryId && uniqueItem != null) {
				return uniqueItem.getPrimaryID();
			}
		}
		return idCode;
	}

	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem,
			long customerID) throws ServerArchipelException {
		getScanProcedures().createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	public void updateStatusAndDecreaseWIForRouteReturnedToStock(UniqueItem ui) throws ServerArchipelException {
		// Only non-pool items with wearer inventory are touched; pool items are left as they are.
		if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
			// decrease WI
			WearerEmployment wearerEmployment = ((UniqueItemNonPool) ui).getWearerEmployment();
			if (wearerEmployment != null && wearerEmployment.getWearer() != null
					&& wearerEmployment.getWearer().getCustomer() != null) {
				long custID = wearerEmployment.getWearer().getCustomer().getID();
				Date currentDate = new Date(System.currentTimeMillis());
				// The price list entry is looked up for today, with -1 standing for no finishing
				// method.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(currentDate, custID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(),
						ui.getFinishingMethod() == null ? -1L : ui.getFinishingMethod().getID());
				getScanProcedures().createOrUpdateWearerInvAndInvCredit(ui, plpc.getID(), -1, currentDate);
			}
			// Automatic to-stock items keep their status and flags here; toStockFromRouteReturns
			// returns them to stock instead.
			if (!isAutomaticToStock(ui.getPrimaryID())) {
				// update status
				pdUniqueItem.updateStatusForRouteReturnedToStock(ui.getID());
				// remove auto replacement flag
				Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
				if (autoReplacementFlag != null) {
					pdUniqueItemFlag.removeUniqueItemFlag(ui.getID(), autoReplacementFlag.getID());
				}
			}
		}
	}

	/**
	 * Picks the first free location in the priority default stockroom and the configured to-stock
	 * reason code; fails when no location is free.
	 */
	private ReturnToStockUIPO fillReturnToStockUiPo(UniqueItem uniqueItem) throws ServerArchipelException {
		StockRoom defaultStockroomBasedOnPriority = getDefaultStockroomBasedOnPriority();
		StockRoomLocation srl = getDefaultStockRoomLocation(defaultStockroomBasedOnPriority.getID(), uniqueItem);
		srl.setStockRoom(defaultStockroomBasedOnPriority);
		uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(getSsREASONCODEFORTOSTOCK());

		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		dto.setUniqueItem(uniqueItem);
		dto.setSize(uniqueItem.getSizeDefinition());
		dto.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		dto.setAction(1);
		dto.setReplacementWorkOrderID(-1);
		dto.setTransactionType(2);
		return dto;
	}

	protected StockRoomLocation getDefaultStockRoomLocation(long stockRoomID, UniqueItem uniqueItem)
			throws ServerArchipelException {
		StockRoomLocation result = null;
		SelectionCriteria sc = createSelectionCriteria(stockRoomID, uniqueItem);

		ArrayList<StockRoomLocation> locations = pdStockRoomLocation.getAvailableLocations(sc, true);
		if (locations.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoStockLocationAvailable"));
		}
		// Only the first available location is used.
		result = locations.get(0);

		return result;
	}

	protected SelectionCriteria createSelectionCriteria(long stockRoomID, UniqueItem uniqueItem) {
		SelectionCriteria sc = new SelectionCriteria();
		// normal stockroom locations
		sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);
		// stockroom
		sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoomID), 9);
		// product and size
		sc.addCondition("productID", 1, Long.valueOf(uniqueItem.getProduct().getID()), 9);
		sc.addCondition("productCode", 1, uniqueItem.getProduct().getCode(), 9);
		sc.addCondition("sizeDefinitionID", 1, Long.valueOf(uniqueItem.getSizeDefinition().getID()), 9);
		// related customer and debtor
		if (uniqueItem.getRelatedCustomer() != null) {
			sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);
			sc.addCondition("customerDebtorID", 1, Long.valueOf(
					uniqueItem.getRelatedCustomer().getDebtor() != null ? uniqueItem.getRelatedCustomer().getDebtor().getID() : -1L),
					9);
		}
		// customer owned item
		sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);
		// block and service stays
		sc.addCondition("noBlock", 2, Long.valueOf(11L), 9);
		sc.addCondition("noService", 2, Long.valueOf(8L), 9);
		return sc;
	}

	private ReasonCode getSsREASONCODEFORTOSTOCK() throws ServerArchipelException {
		// A missing setting yields a reason code with ID -1 rather than an error; only a failed
		// lookup throws.
		String reasonCodeCode = systemSettingsAndModulesMgr.getStringSettingValue("REASONCODEFORTOSTOCK");
		long reasonCodeID = -1;
		try {
			if (reasonCodeCode != null) {
				reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCodeCode);
			}
		} catch (Exception ex) {
			String errMsg = MessageFormat.format(getResourceBundle().getString("msgCouldNotDetermineDefaultReasonCode"),
					"REASONCODEFORTOSTOCK",
					ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getCode());
			throw new ServerArchipelException(errMsg);
		}
		return new ReasonCode(reasonCodeID);
	}

	public void toStockFromRouteReturns(UniqueItemNonPool uniqueItem, RaggedItem raggedItem, long routeTransactionID)
			throws ServerArchipelException {
		UniqueItem uiFromRaggedItem = null;
		// A ragged item is first turned into a unique item; an existing item only has its wearer
		// inventory reduced.
		if (uniqueItem == null && raggedItem != null) {// IF here we need to create the new Unique Item before return it to
														// stock
			uiFromRaggedItem = toStockRaggedItemFromRouteReturns(raggedItem);
		} else if (uniqueItem != null && uniqueItem.getWearerInventory() != null) {
			updateStatusAndDecreaseWIForRouteReturnedToStock(uniqueItem);
		}
		// update route transaction type
		if (routeTransactionID > 0) {
			pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionID, 2);
		}

		UniqueItem ui = uiFromRaggedItem != null ? uiFromRaggedItem : uniqueItem;
		// Automatic return to stock requires the product to keep passive stock; otherwise no
		// location applies and the call fails.
		if (ui != null && isAutomaticToStock(ui.getPrimaryID())) {
			if (ui.getProduct().isRecordPassiveStock()) {
				getScanProcedures().returnToStockUniqueItem(fillReturnToStockUiPo(ui));
			} else {
				throw new ServerArchipelException(getResourceBundle().getString("msgNoStockLocationAvailable"));
			}
		}
	}

}
