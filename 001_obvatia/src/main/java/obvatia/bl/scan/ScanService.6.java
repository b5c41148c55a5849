package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDStockRoom pdStockRoom;
	private IPDQualityGrade pdQualityGrade;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDStockTransaction pdStockTransaction;
	private IPDPickListLineOrigin pdPickListLineOrigin;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * In the context of stock management on UIDs, updates the stock in case the
	 * UID is moved to another SG.
	 * 
	 * @param uniqueItem
	 * @param sdef
	 * @param fromModifiedStock
	 * @param oldQualityGradeID
	 * @param customerOwned
	 * @param customerRelated
	 * @param reasonCodeID
	 * @param oldProduct
	 * @param isSales
	 * @param transactionTypeID
	 * @return old SRG
	 * @throws ServerArchipelException
	 */
	public StockReservationPerGrade updateUniqueStockNoWO(
			UniqueItem uniqueItem, SizeDefinition sdef,
			boolean fromModifiedStock, long oldQualityGradeID,
			boolean customerOwned, Customer customerRelated, long reasonCodeID,
			Product oldProduct, boolean isSales, long transactionTypeID)
			throws ServerArchipelException {

		boolean bIsUseWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");

		// The location is required because the stock group is looked up by its stock room.
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			throw new ServerArchipelException(getResourceBundle().getString(
					"msgScanMgr4"), getResourceBundle().getString(
					"msgScanMgr4"));
		}

		StockRoomLocation srl = uniqueItem.getUniqueItemFixedInfo()
				.getStockRoomLocation();
		pdStockRoomLocation.loadInfo(srl);
		StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade
				.getStockReservationPerGrade(
						srl.getStockRoom().getID(),
						oldProduct.getID(),
						sdef.getID(),
						customerOwned,
						customerRelated == null ? -1 : customerRelated.getID(),
						oldQualityGradeID);

		// Without work order picking, a missing group is an error. With it, null is returned and
		// nothing is recorded.
		if (srg == null) {
			if (!bIsUseWorkOrderPicking) {
				throw new ServerArchipelException(getResourceBundle().getString("msgScanMgr5"),
												  getResourceBundle().getString("msgScanMgr5"));
			} else {
				return null;
			}
		}

		long time = System.currentTimeMillis();

		// 50: UID issue for sales, 23: UID issue
		if (isSales) {

			// A sales issue always uses type 50, whatever was passed. A negative type falls back
			// to 23.
			transactionTypeID = 50L;

		} else if (transactionTypeID < 0) {

			transactionTypeID = 23L;
		}

		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
						srg.getID(), reasonCodeID, -1, true,
						transactionTypeID, false, new Date(time),
						new Timestamp(time), -1, -1, 0, 0, null, 0, 0, uniqueItem.getID(), -1,"");

		// sales issues are stored as sales correction transactions (100050)
		pdStockTransaction.updateStockTransaction(stockTransactionID,
				(transactionTypeID == 50L ? 100050L
						: transactionTypeID), srg.getID());

		// An unfinished length always records the new size, even when the size ID is unchanged.
		if ((uniqueItem.getSizeDefinition().getID() != sdef.getID())
				|| uniqueItem.getSizeDefinition().isUnfinishedLength()) {
			// size changed
			pdStockTransaction.updateColumn("STOCKTRANSACTION",
					"NEWSIZEDEFINITION_ID", stockTransactionID, uniqueItem
							.getSizeDefinition().getID());
		}

		// Takes one unit out of the item's location.
		stockRoomService.createOrStoreStockQuantity(srg.getID(),
				srl.getID(), -1, !fromModifiedStock);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION)
				&& !customerOwned) {

			// FIFO value is reduced only for new-garment grades and non-customer-owned stock.
			QualityGrade qualityGrade = new QualityGrade(oldQualityGradeID);
			pdQualityGrade.loadInfo(qualityGrade);

			if (qualityGrade.isNewGarment()) {

				stockRoomService.decreaseStockValueFifo(
						srg, 1, 2, null,
						null, null);
			}
		}
		return srg;

	}

	/**
	 * In the context of work orders, updates the stock in case the UID is moved
	 * to another SG.
	 * 
	 * @param uniqueItem
	 * @param sdef
	 * @param fromModifiedStock
	 * @param oldQualityGradeID
	 * @param workOrderLineID
	 * @param customerOwned
	 * @param customerRelated
	 * @param newQualityGradeID
	 * @param workOrderID
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param reasonCodeID
	 * @param purchaseOrderLineID
	 * @param nuReservation
	 * @param oldProduct
	 * @param isStockUpdate
	 * @param fromPLBasedIssue
	 * @param referenceImmediateIssue
	 * @throws ServerArchipelException
	 */
	public void updateUniqueStockWO(UniqueItem uniqueItem, SizeDefinition sdef,
									boolean fromModifiedStock, long oldQualityGradeID,
									long workOrderLineID, boolean customerOwned,
									Customer customerRelated,
									long newQualityGradeID, long workOrderID,
									boolean calledFromReceiveItemsFromPO,
									SubstituteProduct substProduct, long reasonCodeID,
									long purchaseOrderLineID, boolean nuReservation,
									Product oldProduct, boolean isStockUpdate,
									boolean fromPLBasedIssue,
									String referenceImmediateIssue) throws ServerArchipelException{
		// Passes -1 for moveItemsIntoTransit, so the stock transaction is still generated.
		updateUniqueStockWO( uniqueItem,  sdef,
							 fromModifiedStock,  oldQualityGradeID,
							 workOrderLineID,  customerOwned,
							 customerRelated,
							 newQualityGradeID,  workOrderID,
							 calledFromReceiveItemsFromPO,  substProduct,
							 reasonCodeID, purchaseOrderLineID,  nuReservation,
							 oldProduct,  isStockUpdate,
							 fromPLBasedIssue,-1,
							 referenceImmediateIssue);
	}

	public void updateUniqueStockWO(UniqueItem uniqueItem, SizeDefinition sdef,
			boolean fromModifiedStock, long oldQualityGradeID,
			long workOrderLineID, boolean customerOwned,
			Customer customerRelated, long newQualityGradeID, long workOrderID,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct,
			long reasonCodeID, long purchaseOrderLineID,
			boolean nuReservation, Product oldProduct,
			boolean isStockUpdate, boolean fromPLBasedIssue,
			int moveItemsIntoTransit, String referenceImmediateIssue) throws ServerArchipelException {

		boolean isRegisterPickingWO = false;
		StockRoomLocation srl = null;
		StockReservationPerGrade srgRequested = null, srg = null;
		WorkOrder wo = null;
		int originWo = 0;
		int optionSelected = 0; // Do not update it by default
		boolean optionSelectedFixed = true;
		
		// Get update grade option
		try {
			// If reading the setting fails, it is only logged. The defaults stay: option 0,
			// meaning no grade update, and treated as fixed.
			optionSelected = systemSettingsAndModulesMgr.getIntSettingValue("UPDATEGRADEUPONISSUE");
			
			optionSelectedFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(
					this.getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}

		// In case purchase receipts
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {

			srl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			pdStockRoomLocation.loadInfo(srl);
			
			// Stock Reservation Group Object for the requested quality grade
			srgRequested = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
										srl.getStockRoom().getID(),
										oldProduct.getID(),
										sdef.getID(),
										customerOwned,
										customerRelated == null ? -1 : customerRelated.getID(),
										newQualityGradeID);

			// Stock Reservation Group Object for the current quality grade
			srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
										srl.getStockRoom().getID(),
										oldProduct.getID(),
										sdef.getID(),
										customerOwned,
										customerRelated == null ? -1 : customerRelated.getID(),
										oldQualityGradeID);

			// Each grade falls back to the other. If neither group exists, both stay null: no
			// transaction, no stock quantity and no FIFO update happen, and only reservations are
			// adjusted.
			if (srgRequested == null){
				srgRequested = srg;
			}
			if (srg == null){
				srg = srgRequested;
			}
			
			
		}
		if (workOrderID > -1) {

			wo = new WorkOrder(workOrderID);
			pdWorkOrder.loadInfo(wo);

			if (wo.getProcessingStockRoom() != null) {

				pdStockRoom.loadInfo(wo.getProcessingStockRoom());
			}

			originWo = wo.getOrigin();

			isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID,"REGISTERPICKINGFORWORKORDER");
		}

		// Generate a stock transaction
		if (srg != null && moveItemsIntoTransit != 1) {

			updateStockTransactionsWO(calledFromReceiveItemsFromPO,
					workOrderLineID, purchaseOrderLineID,
					srg.getID(), reasonCodeID,
					1, 1, true, srl != null ? srl
							.getID() : -1, -1, -1,
					uniqueItem.getID(),referenceImmediateIssue);
		}

		if (isStockUpdate) {

			if (!calledFromReceiveItemsFromPO && srg != null) {

				// srl is non-null here, because srg is only ever assigned inside the location
				// block.
				stockRoomService.createOrStoreStockQuantity(
						srg.getID(), srl.getID(), -1,
						!fromModifiedStock);
			}

			// if any, decrease value on corresponding PO (fifo only)
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION)
					&& !customerOwned && srg != null) {

				// decrease value fifo, only required if new garment
				QualityGrade qualityGrade = new QualityGrade(
						oldQualityGradeID);
				pdQualityGrade.loadInfo(qualityGrade);

				if (qualityGrade.isNewGarment()) {

					if (workOrderID > -1) {

						// Without a purchase order line the number is -1, and it is passed on as
						// null because only positive numbers are forwarded.
						long poNumber = uniqueItem.getUniqueItemFixedInfo()
								.getPurchaseOrderLine() != null ? pdPurchaseOrderLine.getPurchaseOrderNumber(uniqueItem
								.getUniqueItemFixedInfo()
								.getPurchaseOrderLine()
								.getID()) : -1;

								stockRoomService.decreaseStockValueFifo(
										srg,
										1,
										1,
										Long.valueOf(wo.getWorkOrderNumber()),
										poNumber > 0 ? Long.valueOf(poNumber)
												: null, null);

					} else {

						stockRoomService.decreaseStockValueFifo(
								srg,
								1,
								2,
								null, null, null);
					}
				}
			}
		}

		// With work order picking, the stock and value updates above are kept, but reservations
		// are left untouched.
		if (isUseWorkorderPicking(wo)) {

			// when using work order picking,
			// the work order issue is not considered as a valid issue
			// the valid issue is the material request issue
			// the work order issue is only useful to update the value
			return;
		}

		// reservations are only updated when no substitute product is given
		if (substProduct != null) {
			// A substitute product leaves reservations unchanged. The stock updates above have
			// already run.
			return;
		}

			// simulate reservation
			boolean oneReservationDecreased = false, updateGradeUponIssue1_4Fixed;
			// stock types: 1 non-unique, 2 unique, 3 unique with modifications
			int stockType = 3;

			// A non-unique reservation takes precedence over modified stock when both flags are
			// set.
			if (nuReservation) {
				stockType = 1;
			} else if (fromModifiedStock) {
				stockType = 3;
			} else {
				stockType = 2;
			}

			// if a quality grade is specified, the wol res. must match this
			// type, no matter
			// what is required by the qty. on workorder
			
			// Keep quantity on reservations when we are going to change the grade and the option to update it is not fixed
			updateGradeUponIssue1_4Fixed = (optionSelected == 2 ||  optionSelected == 4) && optionSelectedFixed;
			
			ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(
					workOrderLineID, updateGradeUponIssue1_4Fixed);
			// No reservations on the line: nothing more to do after the stock update.
			if (woReservations == null || woReservations.isEmpty()) {
				return;
			}

			Iterator it = woReservations.iterator();
			
			// this is needed if the location is not passed as a parameter: we need to get the correct reservation per grade in case the there are 
			// reservations of different quality grades with the same quantity...
			int positionSrgOld = 0;
			int counter = 0;
			for (WorkOrderLineReservation wolrExact : (ArrayList<WorkOrderLineReservation>) woReservations) {
				if (srg != null && wolrExact.getStockReservationPerGrade().getID() == srg.getID() ) {
					positionSrgOld = counter;
					break;
				}
				counter++;
			}
			// Collections.swap only sets elements, so the iterator created above stays valid and
			// walks the new order. The reservation on the item's current grade is tried first. A
			// position of 0 means it is already first or was not found, and the order is kept.
			if (positionSrgOld > 0) {
				Collections.swap(woReservations, positionSrgOld, 0);
			}
			while (it.hasNext() && !oneReservationDecreased) {

				WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
				
				if (srgRequested == null){// new quality grade not specified??
					srgRequested = wolr.getStockReservationPerGrade();
					pdStockReservationPerGrade.loadInfo(wolr.getStockReservationPerGrade());
				}

				// A reservation qualifies when it is on the requested grade, or on any grade when
				// option 2 or 4 is fixed. Its stock type must also equal the computed one. Only
				// the first qualifying reservation is decreased, because the flag ends the loop.
				if ((wolr.getStockReservationPerGrade().getID() == srgRequested.getID() || updateGradeUponIssue1_4Fixed)
						&& wolr.getStocktype() == stockType) {

					oneReservationDecreased = true;
					wolr.setQuantity(wolr.getQuantity() - 1);

					// If we are using this reservation reserved in another quality grade we will later update srg
					if (updateGradeUponIssue1_4Fixed) {
						// With option 2 or 4 fixed, the grade of the reservation actually used
						// becomes the target. The reserved counters and pick-list updates below
						// then apply to that grade, not the requested one.
						srgRequested = wolr.getStockReservationPerGrade();
					}
					
					// A reservation that reaches zero is deleted. It is also removed from the list
					// so the fallback below never picks a deleted row.
					if (wolr.getQuantity() > 0) {
						pdWorkOrderLineReservation.storeInfo(wolr);
					} else {
						pdWorkOrderLineReservation.removeWorkOrderLineReservation(
								wolr.getWorkOrderLineID(), wolr.getStocktype(),
								wolr.getStockReservationPerGrade().getID(), wolr.getSequenceNumber());
						it.remove();
					}

					// work order origins 6, 8 and 9 are external direct issues
					if (!fromPLBasedIssue && (isRegisterPickingWO
							|| originWo == 6
							|| originWo == 8
							|| originWo == 9)) {

						// when using stockroom register picking,
						// the work order issue is not considered as a valid issue
						// the valid issue is the material request issue
						// the work order issue is only useful to update the value
						pdPickListLineOrigin.updatePickListIssuedQuantity(1,
								wolr.getWorkOrderLineID(),
								originWo,
								srgRequested.getID(),
								stockType,
								workOrderID);
					}
				}

				// Runs in the same pass as the decrease and never after a non-matching
				// reservation. The loop ends once a reservation is decreased.
				if ((isStockUpdate || calledFromReceiveItemsFromPO)
						&& oneReservationDecreased) {

					// in case of purchase order receipt,
					// reset srg reservations
					if (wolr.getStocktype() == 1) {

						// Reserved counters are floored at 0. For example, 0 reserved minus 1 is
						// stored as 0, not -1.
						srgRequested.setQtyNonUniqueReserved(srgRequested.getQtyNonUniqueReserved() - 1);

						// we can have values before quantities > where we
						// want to go...
						if (srgRequested.getQtyNonUniqueReserved() < 0) {
							srgRequested.setQtyNonUniqueReserved(0);
						}

					} else {

						if (fromModifiedStock
								&& (wolr == null || wolr.getStocktype() != 2)) {

							srgRequested.setQtyUniqueWithModifReserved(srgRequested
									.getQtyUniqueWithModifReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueWithModifReserved() < 0) {
								srgRequested.setQtyUniqueWithModifReserved(0);
							}

						} else {

							srgRequested.setQtyUniqueReserved(srgRequested.getQtyUniqueReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueReserved() < 0) {
								srgRequested.setQtyUniqueReserved(0);
							}
						}
					}

					srgRequested.setQtyNonUnique(0);
					pdStockReservationPerGrade.store(srgRequested);
				}
			}

			WorkOrderLineReservation wolr = null;
			// Fallback: when no reservation matched grade and type, the first one absorbs the
			// issue whatever its grade or type. After the swap that is the reservation on the
			// current grade, if there is one.
			if (!oneReservationDecreased) {

				wolr = (WorkOrderLineReservation) woReservations.get(0);
				wolr.setQuantity(wolr.getQuantity() - 1);

				if (wolr.getQuantity() > 0) {
					pdWorkOrderLineReservation.storeInfo(wolr);
				} else {
					pdWorkOrderLineReservation.removeWorkOrderLineReservation(
							wolr.getWorkOrderLineID(), wolr.getStocktype(),
							wolr.getStockReservationPerGrade().getID(), wolr
									.getSequenceNumber());
				}
				if (!fromPLBasedIssue && (isRegisterPickingWO
						|| originWo == 6
						|| originWo == 8
						|| originWo == 9)) {

					// when using stockroom register picking,
					// the work order issue is not considered as a valid issue
					// the valid issue is the material request issue
					// the work order issue is only useful to update the value
					pdPickListLineOrigin.updatePickListIssuedQuantity(1,
							wolr.getWorkOrderLineID(),
							originWo,
							wolr.getStockReservationPerGrade().getID(),
							stockType,
							workOrderID);
				}

				oneReservationDecreased = true;
				srgRequested = wolr.getStockReservationPerGrade();

				if ((isStockUpdate || calledFromReceiveItemsFromPO) && oneReservationDecreased) {

					// in case of purchase order receipt,
					// reset srg reservations
					nuReservation = wolr.getStocktype() == 1;
					if (nuReservation) {

						srgRequested.setQtyNonUniqueReserved(srgRequested.getQtyNonUniqueReserved() - 1);

						// we can have values before quantities > where we
						// want to go...
						if (srgRequested.getQtyNonUniqueReserved() < 0) {
							srgRequested.setQtyNonUniqueReserved(0);
						}

					} else {

						if (fromModifiedStock
								&& wolr.getStocktype() != 2) {

							srgRequested.setQtyUniqueWithModifReserved(srgRequested.getQtyUniqueWithModifReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueWithModifReserved() < 0) {
								srgRequested.setQtyUniqueWithModifReserved(0);
							}

						} else {

							srgRequested.setQtyUniqueReserved(srgRequested.getQtyUniqueReserved() - 1);

							// we can have values before quantities > where
							// we want to go...
							if (srgRequested.getQtyUniqueReserved() < 0) {
								srgRequested.setQtyUniqueReserved(0);
							}
						}
					}

					srgRequested.setQtyNonUnique(0);
					pdStockReservationPerGrade.store(srgRequested);
				}
			}
		}

	/**
	 * In the context of stock management on non-UIDs, updates the stock in case
	 * the item is moved to another SG.
	 * 
	 * @param stockReservations
	 * @param customerOwned
	 * @param reasonCodeID
	 * @param isSales
	 * @throws ServerArchipelException
	 */
	public void updateNonUniqueStockNoWO(List stockReservations, boolean customerOwned,
			long reasonCodeID, boolean isSales) throws ServerArchipelException {
				// Without a wearer inventory, no size change is recorded.
				updateNonUniqueStockNoWO(stockReservations,customerOwned,
						 reasonCodeID,isSales,null);
	}
	
	
	/**
	 * In the context of stock management on non-UIDs, updates the stock in case
	 * the item is moved to another SG.
	 * 
	 * @param stockReservations
	 * @param customerOwned
	 * @param reasonCodeID
	 * @param isSales
	 * @param wearerInventory
	 * @throws ServerArchipelException
	 */
	public void updateNonUniqueStockNoWO(List stockReservations, boolean customerOwned,
			long reasonCodeID, boolean isSales, WearerInventory wearerInventory) throws ServerArchipelException {

		try {
			// A null or empty list does nothing.
			if (stockReservations == null || stockReservations.isEmpty()) {return;}

			// 84: stock correction
			long transactionTypeCorrectionID = 84L,
					transactionTypeIssueID;

			// 50: issue for sales, 23: issue
			if (isSales) {
				transactionTypeIssueID = 50L;
			} else {
				transactionTypeIssueID = 23L;
			}

			Iterator it = stockReservations.iterator();
			StockReservationPerGrade srg = null;
			while (it.hasNext()) {
				srg = (StockReservationPerGrade) it.next();
				// The timestamp is checked before any write. A RecordChangedException is rethrown
				// below with this service's message.
				pdStockReservationPerGrade.checkTimestamp(srg);

				// The ordered quantity is cast to int and taken out of the first location of the
				// group.
				stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(),
						srg.getFirstLocation().getID(),
						(int) -srg.getQtyNonUniqueOrdered(), true);

				int quantityIssued = (int) srg.getQtyNonUniqueOrdered();

				long stockTransactionID = stockRoomService
						.createOrStoreStockTransaction(srg.getID(),
								reasonCodeID, -quantityIssued, false,
								transactionTypeIssueID);
				// The issue transaction is always re-typed to 100050, for sales and non-sales
				// alike.
				pdStockTransaction.updateStockTransaction(
						stockTransactionID,
						ABSNumberUtils.toLong(
								Long.valueOf(100050L),
								-1), srg.getID());
				if (wearerInventory!=null){
					long wiSizeDefID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID","SIZEDEFINITION_ID",Long.valueOf(wearerInventory.getID()));
					SizeDefinition srgSize = pdStockReservationPerGrade.getSRGSize(srg.getID());
					// A new size is recorded when the wearer inventory size differs from the group
					// size, or when the group size is an unfinished length.
					if (wiSizeDefID!=srgSize.getID() || srgSize.isUnfinishedLength()){
						pdStockTransaction.updateColumn("STOCKTRANSACTION",
								"NEWSIZEDEFINITION_ID", stockTransactionID, srgSize.getID());
					}
					
				}

				// When ordered > received, stock must be corrected (corner case)
				if (quantityIssued > srg.getQtyNonUnique()) {

					// Correction for the surplus. For example, ordered 5 and quantity 3 give issue
					// -5 and correction +2, with type 84.
					stockTransactionID = stockRoomService
							.createOrStoreStockTransaction(srg.getID(),
									reasonCodeID, quantityIssued
									- srg.getQtyNonUnique(), false,
									transactionTypeCorrectionID);

					pdStockTransaction.updateStockTransaction(stockTransactionID,
							transactionTypeCorrectionID, srg.getID());
				}

				// if any, decrease value on corresponding PO (fifo only)
				if (systemSettingsAndModulesMgr
						.hasModule(ABSModules.FIFOVALUATION)
						&& !customerOwned) {

					// decrease value fifo, only required if new garment
					QualityGrade qualityGrade = srg.getQualityGrade();
					pdQualityGrade.loadInfo(qualityGrade);

					if (qualityGrade.isNewGarment()) {

						// The value is reduced by the full ordered quantity, not by the quantity
						// actually in stock.
						stockRoomService.decreaseStockValueFifo(srg,
								srg.getQtyNonUniqueOrdered(),
								2, null, null, null);
					}
				}
			}
		} catch (RecordChangedException rce) {
			// Keeps the purchase order update info but replaces the message.
			throw new RecordChangedException(rce.getPOUpdateInfo(),
					getResourceBundle().getString("msgScanMgr6"));
		}

	}

	/**
	 * In the context of work orders, updates the stock in case the item is
	 * moved to another SG. Attention: no session call here, objects must be
	 * initialized before calling this method
	 * 
	 * @param quantity
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param customerOwned
	 * @param calledFromReceiveItemsFromPO
	 * @param reasonCodeID
	 * @param purchaseOrderLineID
	 * @param stockReservations
	 * @param isStockUpdate
	 * @param quantDirect
	 * @param fromPLBasedIssue
	 * @param referenceImmediateIssue
	 * @return new stock reservations list
	 * @throws ServerArchipelException
	 */
	public Hashtable updateNonUniqueStockWOAndReservations(int quantity,
													long workOrderLineID,
													long workOrderID,
													boolean customerOwned,
													boolean calledFromReceiveItemsFromPO,
													long reasonCodeID,
													long purchaseOrderLineID,
													List stockReservations,
													boolean isStockUpdate,
													int quantDirect,
													boolean fromPLBasedIssue,
													String referenceImmediateIssue) throws ServerArchipelException {

		// Passes 0 and the flags true and false for the extra parameters of the full overload.
		return updateNonUniqueStockWOAndReservations(quantity,
				workOrderLineID,
				workOrderID,
				customerOwned,
				calledFromReceiveItemsFromPO,
				reasonCodeID,
				purchaseOrderLineID,
				stockReservations, 
				isStockUpdate, 
				quantDirect, 
				fromPLBasedIssue, 
				0,
				referenceImmediateIssue,
				true,
				false);
	}

}
