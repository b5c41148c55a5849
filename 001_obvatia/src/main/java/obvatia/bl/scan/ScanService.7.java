package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.Product;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockRoom pdStockRoom;
	private IPDQualityGrade pdQualityGrade;
	private IPDPickListLineOrigin pdPickListLineOrigin;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Releases this work order line's reservations up to the given quantity, oldest first as
	 * returned by the lock call, and then deducts stock per grade reservation in the passed list.
	 * Returns issued quantity per stock room as Long values.
	 */
	public Hashtable updateNonUniqueStockWOAndReservations(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID,
			List<?> stockReservations, boolean isStockUpdate, int quantDirect, boolean fromPLBasedIssue, 
			int createTransaction, String referenceImmediateIssue, boolean isGenerate, boolean fromIssuePool)
					throws ServerArchipelException {
		try {
			Hashtable htable = new Hashtable();
			long qtyRequestedSum = quantity;
			long qtyToissue = quantity;
			long qtyToDecreaseOneIteration = 0;
			WorkOrder wo = null;
			int originWo = 0;
			boolean isRegisterPickingWO = false;
			if (workOrderID > -1) {
				wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				
				if(wo.getProcessingStockRoom() != null)
					pdStockRoom.loadInfo(wo.getProcessingStockRoom());
				
				originWo = wo.getOrigin();
				isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORWORKORDER");
			}
			// Under work order picking the line reservations are left untouched and only the stock
			// reservations list is handled.
			if(!isUseWorkorderPicking(wo)){
				ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID, false);
				if (woReservations != null && !woReservations.isEmpty()) {
					Iterator it = woReservations.iterator();
					long prevSrgId = -1;
					long prevSeqNr = -1;
					int prevStockType = -1;
					boolean deleted = false;
					while (it.hasNext() && qtyToissue > 0) {
						WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
						StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
						// Skip further rows of a reservation that has already been removed
						if (prevSrgId == srg.getID() && prevSeqNr == wolr.getSequenceNumber() && prevStockType == wolr.getStocktype() && deleted) {
							continue;
						} else {
							prevSrgId = srg.getID();
							prevSeqNr = wolr.getSequenceNumber();
							prevStockType = wolr.getStocktype();
							deleted = false;
						}
						// The whole reservation is consumed and removed; otherwise it is only
						// reduced by the remaining quantity and kept.
						if (qtyToissue >= wolr.getQuantity()) {
							if (isStockUpdate) {
								if (wolr.getStocktype() == 1) {
									// Stock type 1 adjusts the non-unique reserved count, type 2
									// the unique one; the cached value is floored at 0 while the
									// database is changed by the full amount.
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), -1 * wolr.getQuantity(), 0);
									srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - wolr.getQuantity());
									if (srg.getQtyNonUniqueReserved() < 0) {
										srg.setQtyNonUniqueReserved(0);
									}
								} else if (wolr.getStocktype() == 2) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), 0, -1 * wolr.getQuantity());
									srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - wolr.getQuantity());
									if (srg.getQtyUniqueReserved() < 0) {
										srg.setQtyUniqueReserved(0);
									}
								}
							}
							pdWorkOrderLineReservation.removeWorkOrderLineReservation(workOrderLineID, wolr.getStocktype(), srg.getID(), wolr.getSequenceNumber());
							deleted = true;
							qtyToissue = qtyToissue - wolr.getQuantity();
							Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
							if (iQty == null)
								iQty = wolr.getQuantity();
							else
								iQty = iQty + wolr.getQuantity();
							htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
						} else {
							if (isStockUpdate) {
								if (wolr.getStocktype() == 1) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), -1 * qtyToissue, 0);
									srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - qtyToissue);
									if (srg.getQtyNonUniqueReserved() < 0) {
										srg.setQtyNonUniqueReserved(0);
									}
								} else if (wolr.getStocktype() == 2) {
									pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), 0, -1 * qtyToissue);
									srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - qtyToissue);
									if (srg.getQtyUniqueReserved() < 0) {
										srg.setQtyUniqueReserved(0);
									}
								}
							}
							wolr.setQuantity(wolr.getQuantity() - qtyToissue);
							pdWorkOrderLineReservation.storeInfo(wolr);

							// Pick list issued quantities are only updated for register-picking
							// work orders or origins 6, 8 and 9, and never when the issue comes
							// from a pick list itself.
							if (!fromPLBasedIssue && (isRegisterPickingWO || originWo == 6 
									|| originWo == 8
									|| originWo == 9))
								pdPickListLineOrigin.updatePickListIssuedQuantity(qtyToissue,
										wolr.getWorkOrderLineID(), originWo, wolr.getStockReservationPerGrade().getID(),
										wolr.getStocktype(), workOrderID);

							Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
							if (iQty == null)
								iQty = qtyToissue;
							else
								iQty = iQty.intValue() + qtyToissue;
							htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
								
							// A partial reservation always absorbs the rest of the request, which
							// ends the loop.
							qtyToissue = 0;
						}
					}
				}
			}
			long qtyToDecreaseAllIterationForStockTransaction = 0;
			if (stockReservations != null && !stockReservations.isEmpty() && isStockUpdate) {
				Iterator it = stockReservations.iterator();
				while (it.hasNext()) {
					StockReservationPerGrade srg = (StockReservationPerGrade) it.next();
					//can only deduct from stock what is in stock

					int qtyExistingOnStock = (int) srg.getQtyNonUnique();
					// Stock is deducted when part of the request is not covered by a direct
					// quantity, or when a non-generate call has no direct quantity at all.
					// Example: quantity 10 with quantDirect 4 still deducts.
					if ((qtyRequestedSum - quantDirect) > 0 || (!isGenerate && qtyRequestedSum > 0 && quantDirect == 0)) {
						if (!calledFromReceiveItemsFromPO) {
							if(srg.getQtyNonUnique() >= srg.getQtyNonUniqueOrdered()){
								// Each pass takes at most the ordered quantity, or the stock on
								// hand if that is lower, and never more than the requested
								// quantity. Example: stock 3, ordered 5, quantity 10 gives 3.
								qtyToDecreaseOneIteration = quantity >= srg.getQtyNonUniqueOrdered() ? srg.getQtyNonUniqueOrdered() : quantity;
							}else{
								qtyToDecreaseOneIteration = quantity >= srg.getQtyNonUnique() ? srg.getQtyNonUnique() : quantity;
							}
							qtyToDecreaseAllIterationForStockTransaction += qtyToDecreaseOneIteration;
							// The running total, not only this pass, is recorded on the stock
							// transaction below unless isGenerate, which records the ordered
							// quantity instead.
							stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(), srg.getFirstLocation().getID(), (int) -qtyToDecreaseOneIteration, true);
							qtyRequestedSum = qtyRequestedSum - qtyToDecreaseOneIteration;
						}
						// Fifo valuation work orders
						if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
							Long workOrderNumber = null;
							// wo is only set when a work order ID above -1 was given, so this path
							// needs a work order.
							workOrderNumber = wo.getWorkOrderNumber();
							QualityGrade qualityGrade = srg.getQualityGrade();
							pdQualityGrade.loadInfo(qualityGrade);
							if (qualityGrade.isNewGarment() && createTransaction != 1) {
								stockRoomService.decreaseStockValueFifo(srg, srg.getQtyNonUniqueOrdered(), 1, workOrderNumber, null, null);
							}
						}
					}
					if(createTransaction != 1)
						updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID, srg.getID(),
							reasonCodeID, isGenerate ? (int) srg.getQtyNonUniqueOrdered() : (int) qtyToDecreaseAllIterationForStockTransaction, 
									qtyExistingOnStock, false, srg.getFirstLocation() != null ? srg.getFirstLocation().getID() : -1, -1,
											referenceImmediateIssue);
					
					// With a direct quantity only the first reservation is processed, unless issued from the pool
					if(quantDirect > 0 && !fromIssuePool)
						break;
				}
				
			}
			return htable;
		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("msgScanMgr6"));
		}
	}
	
	/**
	 * DEDUCT STOCK and RELEASE RESERVATIONS for a work order line
	 * @param quantDirect: if the quantity that has been issued is > 0 it will be reduced only once
	 */
	public Hashtable updateNonUniqueStockWO(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID, boolean isStockUpdate,
			int quantDirect, long qualityGradeID, boolean fromPLBasedIssue,
			String referenceImmediateIssue)

					throws ServerArchipelException {
		return updateNonUniqueStockWO(quantity, workOrderLineID, workOrderID, customerOwned,
				calledFromReceiveItemsFromPO, reasonCodeID, purchaseOrderLineID, isStockUpdate,
				quantDirect, qualityGradeID, fromPLBasedIssue, 0, referenceImmediateIssue, true);
	}
	
	/**
	 * Same release-and-deduct flow but driven by the line's reservations alone; qualityGradeID
	 * above 0 moves the deduction to that grade's first-location record of the same stock
	 * definition when one exists.
	 */
	public Hashtable updateNonUniqueStockWO(int quantity, long workOrderLineID, long workOrderID, boolean customerOwned,
			boolean calledFromReceiveItemsFromPO, long reasonCodeID, long purchaseOrderLineID, boolean isStockUpdate,
			int quantDirect, long qualityGradeID, boolean fromPLBasedIssue, int createTransaction, 
			String referenceImmediateIssue, boolean isGenerate)
					throws ServerArchipelException {
		try {
			StockReservationPerGrade srgTmp = null;
			boolean isRegisterPickingWO = false;
			Long workOrderNumber = null;
			WorkOrder wo = null;
			int originWo = 0;
			int qtyToReduce = 0;
			StockReservationPerGrade srgGradeRequested = null;
			if (workOrderID > -1) {
				wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				
				if(wo.getProcessingStockRoom() != null)
					pdStockRoom.loadInfo(wo.getProcessingStockRoom());
				
				originWo = wo.getOrigin();
				isRegisterPickingWO = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderID, "REGISTERPICKINGFORWORKORDER");
			
			}
			// Fifo valuation work orders
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned)
				workOrderNumber = wo.getWorkOrderNumber();
			// woReservations is iterated without a null check, so the lock call is expected to
			// return a list here.
			ArrayList<WorkOrderLineReservation> woReservations = pdWorkOrderLineReservation
					.lockAllWorkOrderlineReservation(workOrderLineID, false);
			Hashtable htable = new Hashtable();
			Iterator<WorkOrderLineReservation> it = woReservations.iterator();
			long oldIdSrg = 0;
			// This is done because it will ensure we don't remove one more item
			// from the database for a particular combination
			WorkOrderLineReservation wolrTemp = new WorkOrderLineReservation();
			while (it.hasNext() && quantity > 0) {
				WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
				// A reservation row whose stock type, grade reservation and sequence number match
				// the one just removed is skipped, so the same reservation is not removed twice;
				// wolrTemp stays empty (line ID 0) until a removal happens, so nothing is skipped
				// before that.
				if(wolrTemp.getWorkOrderLineID() != 0 && wolrTemp.getWorkOrderLineID() == wolr.getWorkOrderLineID()
						&& wolrTemp.getStocktype() == wolr.getStocktype()
						&& wolrTemp.getStockReservationPerGrade().getID() == wolr.getStockReservationPerGrade().getID()
						&& wolrTemp.getSequenceNumber() == wolr.getSequenceNumber()){
					continue;
				} else {
					wolrTemp = new WorkOrderLineReservation();
				}

				if (quantity >= wolr.getQuantity()) {

					StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
					// The same grade reservation seen again in this loop is reloaded, because the
					// previous pass already stored new quantities and the row held by this
					// reservation may be outdated.
					if (oldIdSrg == srg.getID()) {
						srgTmp = new StockReservationPerGrade(oldIdSrg);
						pdStockReservationPerGrade.load(srgTmp);
						srg.setQtyNonUnique(srgTmp.getQtyNonUnique());
						srg.setQtyNonUniqueReserved(srgTmp.getQtyNonUniqueReserved());
						srg.setQtyUniqueReserved(srgTmp.getQtyUniqueReserved());
					}
					oldIdSrg = srg.getID();
					if (qualityGradeID > 0)
						srgGradeRequested = pdStockReservationPerGrade.getStockReservationPerGradeFirstLocation(srg.getStockDefinitionPerItem().getID(), qualityGradeID);
					else
						srgGradeRequested = null;
					if (srgGradeRequested == null)
						srgGradeRequested = srg;
					if (isStockUpdate || calledFromReceiveItemsFromPO) {
						if(!isUseWorkorderPicking(wo) || calledFromReceiveItemsFromPO){
							if (wolr.getStocktype() == 1) {
								
								srg.setQtyNonUniqueReserved(Math.max(srg.getQtyNonUniqueReserved() - wolr.getQuantity(), 0));
							}else if (wolr.getStocktype() == 2) {
								srg.setQtyUniqueReserved(Math.max(srg.getQtyUniqueReserved() - wolr.getQuantity(), 0));
							}
						}
						if (quantity - quantDirect > 0 && !calledFromReceiveItemsFromPO) {
							// Deducting stock needs a first location; a missing one stops the
							// whole issue with an error.
							if (srgGradeRequested.getFirstLocation().getID() <= 0) {
								throw new ServerArchipelException(getResourceBundle().getString("msgNoLocationDefined"));
							}
							stockRoomService.createOrStoreStockQuantityNonUnique(srgGradeRequested.getID(), srgGradeRequested
									.getFirstLocation().getID(), (int) -wolr.getQuantity(), true);
							srgGradeRequested.setQtyNonUnique(quantity);
						}
						long qtyTemp = srg.getQtyNonUnique();
						// The requested-grade record is stored with a non-unique quantity of 0 and
						// the original value is put back afterwards, so the in-memory value still
						// feeds the stock transaction below. When no other grade was requested,
						// both references point to the same object, and the second store writes
						// that same record.
						srgGradeRequested.setQtyNonUnique(0);
						pdStockReservationPerGrade.storeInfo(srgGradeRequested);
						pdStockReservationPerGrade.storeInfo(srg);
						srgGradeRequested.setQtyNonUnique(qtyTemp);
					}
					
					// Transactions are written only when createTransaction is not 1, and for
					// non-generate calls only without a direct quantity.
					if(createTransaction != 1 && (isGenerate || (!isGenerate && quantDirect == 0))){
						if(quantDirect != quantity)
							updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID,
								srgGradeRequested.getID(), reasonCodeID, (int) wolr.getQuantity(), 
										isStockUpdate ? (int) srgGradeRequested.getQtyNonUnique() : quantity, false,
												referenceImmediateIssue);
					}
					if(!isUseWorkorderPicking(wo)){
						pdWorkOrderLineReservation.removeWorkOrderLineReservation(workOrderLineID, wolr.getStocktype(), srg
								.getID(), wolr.getSequenceNumber());
						wolrTemp.setWorkOrderLineID(wolr.getWorkOrderLineID());
						wolrTemp.setStocktype(wolr.getStocktype());
						wolrTemp.setStockReservationPerGrade(wolr.getStockReservationPerGrade());
						wolrTemp.setSequenceNumber(wolr.getSequenceNumber());
					}

					// Fifo valuation work orders
					if (isStockUpdate && createTransaction != -1 &&  systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
						QualityGrade qualityGrade = srg.getQualityGrade();
						pdQualityGrade.loadInfo(qualityGrade);
						if (qualityGrade.isNewGarment())
							stockRoomService.decreaseStockValueFifo(srgGradeRequested, wolr.getQuantity(), 1, workOrderNumber, null, null);
					}
					quantity = (int) (quantity - wolr.getQuantity());
					qtyToReduce = (int) wolr.getQuantity();
					Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
					if (iQty == null)
						iQty = wolr.getQuantity();
					else
						iQty = iQty + wolr.getQuantity();
					htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);

				} else {
					StockReservationPerGrade srg = wolr.getStockReservationPerGrade();
					if (qualityGradeID > 0)
						srgGradeRequested = pdStockReservationPerGrade
								.getStockReservationPerGradeFirstLocation(srg.getStockDefinitionPerItem().getID(),
										qualityGradeID);
					else
						srgGradeRequested = null;
					// On reload the stock room and product are kept and set back on the stock
					// definition, because loadInfo replaces them and they key the result table
					// below.
					if (srg.getID() == oldIdSrg) {
						StockRoom stockRoom = srg.getStockDefinitionPerItem().getStockRoom();
						Product prod = srg.getStockDefinitionPerItem().getProduct();
						pdStockReservationPerGrade.loadInfo(srg);
						srg.getStockDefinitionPerItem().setStockRoom(stockRoom);
						srg.getStockDefinitionPerItem().setProduct(prod);
					}
					if (srgGradeRequested == null)
						srgGradeRequested = srg;
					if (isStockUpdate || calledFromReceiveItemsFromPO) {
						if(!isUseWorkorderPicking(wo) || calledFromReceiveItemsFromPO){
							if (wolr.getStocktype() == 1) {
									srg.setQtyNonUniqueReserved(Math.max(srg.getQtyNonUniqueReserved() - quantity, 0));
							}else if (wolr.getStocktype() == 2) {
								srg.setQtyUniqueReserved(Math.max(srg.getQtyUniqueReserved() - quantity, 0));
							}
						}
						if (quantity - quantDirect > 0 && !calledFromReceiveItemsFromPO) {
							stockRoomService.createOrStoreStockQuantityNonUnique(srgGradeRequested.getID(), srgGradeRequested.getFirstLocation()
									.getID(), -quantity, true);
							srgGradeRequested.setQtyNonUnique(quantity);
						}
						long qtyTemp = srgGradeRequested.getQtyNonUnique();
						srgGradeRequested.setQtyNonUnique(0);
						pdStockReservationPerGrade.storeInfo(srgGradeRequested);
						
						pdStockReservationPerGrade.storeInfo(srg);
						srgGradeRequested.setQtyNonUnique(qtyTemp);
						// Fifo valuation work orders
						if (systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned) {
							QualityGrade qualityGrade = srg.getQualityGrade();
							pdQualityGrade.loadInfo(qualityGrade);
							if (qualityGrade.isNewGarment())
								stockRoomService.decreaseStockValueFifo(srgGradeRequested, quantity, 1, workOrderNumber, null, null);
						}
					}
					// In the partial branch only createTransaction 0 writes a transaction, unlike
					// the full branch.
					if(createTransaction == 0 && quantity != quantDirect)
						updateStockTransactionsWO(calledFromReceiveItemsFromPO, workOrderLineID, purchaseOrderLineID,srgGradeRequested.getID(), 
							reasonCodeID, quantity, isStockUpdate ? (int) srgGradeRequested.getQtyNonUnique() : quantity, false,
							referenceImmediateIssue);

					wolr.setQuantity(wolr.getQuantity() - quantity);
					pdWorkOrderLineReservation.storeInfo(wolr);
					qtyToReduce = quantity;
					Long iQty = (Long) htable.get(srg.getStockDefinitionPerItem().getStockRoom());
					if (iQty == null)
						iQty = (long) quantity;
					else
						iQty = (long) (iQty.intValue() + quantity);
					htable.put(srg.getStockDefinitionPerItem().getStockRoom(), iQty);
					quantity = 0;
				}
				
				// qtyToReduce is the quantity released by this pass, whether the reservation was
				// consumed or reduced.
				if (!fromPLBasedIssue
						&& (isRegisterPickingWO || originWo == 6 
						|| originWo == 8
						|| originWo == 9))
					pdPickListLineOrigin.updatePickListIssuedQuantity(qtyToReduce, wolr
							.getWorkOrderLineID(), originWo, srgGradeRequested.getID(), wolr.getStocktype(), workOrderID);
			}
			return htable;
		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("msgScanMgr6"));
		}
	}
	
	/**
	 * The processing stock room's own setting wins; without a work order or stock room the system
	 * setting decides.
	 */
	private boolean isUseWorkorderPicking(WorkOrder wo) throws ServerArchipelException{
		if(wo != null && wo.getProcessingStockRoom() != null){
			return wo.getProcessingStockRoom().isUseWorkorderPicking();
		}else{
			return systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");
		}
	}

}
