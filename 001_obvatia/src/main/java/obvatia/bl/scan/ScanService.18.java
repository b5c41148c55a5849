package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	
	
	private IPDUniqueItem pdUniqueItem;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDCustomer pdCustomer;
	private IPDIssueHistory pdIssueHistory;
	private IPDProduct pdProduct;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDReasonCode pdReasonCode;
	private IPDDepartment pdDepartment;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDReceiveInStockHistory pdReceiveInStockHistory;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDPickListLineOrigin pdPickListLineOrigin;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ProductService productService;

	/**
	 * Issues one or more items against a work order line and updates the work order, stock,
	 * purchase order, pick list and rental records that depend on it. Unique items are handled one
	 * per loop pass; fungible items are booked as a single issue history with the full quantity.
	 * The returned list holds the new work order status at index 0, followed by any print queues
	 * produced for unique items. On any exception the error is handed to ExceptionHandlerServer
	 * and an empty list is returned, so callers must not assume index 0 exists.
	 */
	public ArrayList issuePoolItem(boolean loadWorkOrderData, boolean isUniqueItem, boolean isDirectIssue, boolean isGenerate, int quantity, long workOrderID,
							  long workOrderLineID, long customerID, long productID, long sizeDefID, long finMethodID,
							  long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID,
							  String primaryID, long codeLabelLayoutID, ArrayList emblemTemplateLines,
							  long lendDateFullRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock,
							  long uniqueItemID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
							  double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
							  boolean itemWillBeSold,
							  ArrayList reservations, int quantDirect, boolean fromUniqueStock, WorkOrder wo, WorkOrderLine wol, long pickListId, long pickListLineOriginId,
							  boolean isWorkOrderLineLinkedToPickList, PickListLine pll, int reference, long purchaseOrderLineId, String secondaryID, String referenceImmediateIssue, long[] fabricCharges)
			
		 throws ServerArchipelException {
		
		
		
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
		
		boolean customerOwned = false;
		Customer customerRelated = null;
		
		ArrayList valueToReturn = new ArrayList();
		
		// A pick list based issue needs both the pick list and the origin line id to be positive;
		// one of them alone does not trigger the pick list updates at the end.
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0;
		boolean fromModifiedStock = false;
		
		boolean hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
		
		try {
			// An existing unique item (uniqueItemID > 0, not generated) always counts as exactly
			// one piece, whatever quantity was passed. Generated items keep the requested
			// quantity, e.g. quantity 3 with isGenerate creates three new codes.
			int qty = ((uniqueItemID > 0) && !isGenerate ) ? 1 : quantity;
			long oldQualityGrade = -1;
			StockRoomLocation oldSrl = null;
			
			WorkOrderLine workOrderLine = null;
			WorkOrder workOrder = null;
			
			if (loadWorkOrderData) {
				// Get work order line
				workOrderLine = new WorkOrderLine(workOrderLineID);
				workOrder = new WorkOrder(workOrderID);
				// The work order line is locked before it is loaded, so its quantity cannot change
				// between this read and updateQuantity below.
				pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
				pdWorkOrderLine.loadInfo(workOrderLine);
				pdWorkOrder.loadInfo(workOrder);
				
				workOrderLine.setWorkOrder(workOrder);
				
				// A sale without a distribution point is bound to the customer's first active one,
				// since later steps (rental adjustment, sales history) read the department from
				// it.
				if ((itemWillBeSold) && workOrder.getDistributionPoint() == null && workOrder.getCustomer() != null) {
					// We have a sales order --> we take the first active DP for the customer
					workOrder.setDistributionPoint(pdDistributionPoint.getFirstActiveDistrbutionPoints(workOrder.getCustomer().getID()));
				}
				
				if (workOrder.getDistributionPoint() != null) {
					pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
					pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
				}
			} else {
				workOrder = wo;
				workOrderLine = wol;
			}
			if (uniqueItemID > 0) {
				oldSrl = pdStockRoomLocation.getStockRoomLocationForUI(uniqueItemID);
			}
			
			Date today = new Date(System.currentTimeMillis());
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
			// Load the purchase order line if necessary
			if (calledFromReceiveItemsFromPO) {
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineId));
				if (workOrderLine.getPurchaseOrderLine() != null && purchaseOrderLineId > 0 ) {
					pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
					pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
					// Both the line and its header are locked because receiving updates purchase
					// order quantities later in this call.
					pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
					pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
				}
			}
			
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			// The processing business unit can be overridden per customer and product; -1 from the
			// lookup keeps the session's unit.
			if (customerID != -1 && productID != -1) {
				long buID = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
				if (buID != -1) {
					bu = new BusinessUnit(buID);
				}
			}
			// Get the code label layout and the printer out of it, if it exists
			long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
			
			// Get the supplier info
			Supplier supplier = null;
			
			if (hasAdvancedPurchasing()) {
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(bu.getID());
			}
			
			// The product's own supplier is used whenever advanced purchasing is off or gives no
			// default supplier.
			if (supplier == null) {
				supplier = pdProduct.getSupplierInfo(productID);
			}
			
			UniqueItem currentUI = null;
			UniqueItem oldUniqueItem = null;
			
			// The immediate issue reference is only kept for purchase orders of order type 0
			if (workOrderLine.getPurchaseOrderLine() == null || 
					workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null ||
					workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
				referenceImmediateIssue = null;
			}
			
			// When a purchase order line is present, its header's stock room wins over the work
			// order's processing stock room.
			StockRoom stockRoom = workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom() : workOrder.getProcessingStockRoom();
			if (isUniqueItem) {
				
				if (!isGenerate ) {
					// Get the existing UI, for assigning the quality grade, supplier, cost price etc...
					qty = 1;
					currentUI = getScanProcedures().getCurrentUniqueItem(uniqueItemID);
					
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && currentUI.getUniqueItemFixedInfo().getQualityGrade() != null) {
						oldQualityGrade = currentUI.getUniqueItemFixedInfo().getQualityGrade().getID();
					}
					
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null) {
						oldSrl = currentUI.getUniqueItemFixedInfo().getStockRoomLocation();
					}
					
					if (currentUI != null) {
						customerOwned = currentUI.isCustomerOwned();
						customerRelated = currentUI.getRelatedCustomer();
						// The deep copy keeps the item's state from before the issue; the pick
						// list stock corrections at the end use it.
						oldUniqueItem = (UniqueItem) currentUI.makeDeepCopy();
					}
					
					ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItemID);
					if (modificatons != null && !modificatons.isEmpty()) {
						Iterator it = modificatons.iterator();
						// Scanning stops at the first modification that is not stock with a
						// standard size; one such modification is enough to mark the item as
						// modified stock.
						while (it.hasNext() && !fromModifiedStock) {
							Modification m = (Modification) it.next();
							if (m != null && !m.isStockWithStandardSize()) {
								fromModifiedStock = true;
							}
						}
					}
				}
				
				
				for (int i = 1; i <= qty; i++) {
					
					if (isGenerate) {
					 	primaryID = scanService.generateIdCode(1);
					}
					
					ArrayList processedEmblems = new ArrayList();
					if (emblemTemplateLines != null) {
						Iterator ite = emblemTemplateLines.iterator();
						while (ite.hasNext()) {
							UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
							UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
							// Each generated item gets an equal share of the template emblem
							// quantity. This is integer division, so 5 emblems over qty 2 gives 2
							// per item and the remainder is dropped.
							uie1.setQuantity(uie.getQuantity() / qty);
							processedEmblems.add(uie1);
						}
					}
					
					ArrayList uiAndPrintQueue = getScanProcedures().issuePoolItem(isDirectIssue, workOrderID, customerID,
																					productID, sizeDefID, finMethodID,
																					reasonCodeID, requestedQualityGradeID,
																					issuedQualityGradeID, primaryID, codeLabelLayoutID,
																					processedEmblems,
																					endDateFullRent,
																					isCustomerOwnedStock,
																					isCustomerRelatedStock,
																					bu, supplier, codeLabelPrinterID,
																					uniqueItemID, calledFromReceiveItemsFromPO,
																					workOrderLine.getPurchaseOrderLine(), issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, workOrderLine, workOrder.getDistributionPoint(), itemWillBeSold, secondaryID, fabricCharges);
					if (uiAndPrintQueue != null) {
						
						currentUI = (UniqueItem) uiAndPrintQueue.get(0);
						if (uiAndPrintQueue.size() == 2) {
							PrintQueue printQueue = (PrintQueue) uiAndPrintQueue.get(1);
							valueToReturn.add(printQueue);
						}							
					}
					
					if (calledFromReceiveItemsFromPO && currentUI != null) {
						PurchaseOrderLine polForRSH;
						if (workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null) {
							polForRSH = workOrderLine.getPurchaseOrderLine();
							if (polForRSH.getPurchaseOrderHeader().getStockRoom() == null || polForRSH.getPurchaseOrderHeader().getCustomer() == null) {
								pdPurchaseOrderHeader.load(polForRSH.getPurchaseOrderHeader());
							}
						} else {
							// Items received without a purchase order line get placeholder line
							// and header ids of -1, so the receive history can still be written
							// with the processing stock room.
							polForRSH = new PurchaseOrderLine(-1L);
							polForRSH.setPurchaseOrderHeader(new PurchaseOrderHeader(-1L));
						}
						
						if (polForRSH.getPurchaseOrderHeader().getStockRoom() == null) {
							polForRSH.getPurchaseOrderHeader().setStockRoom(workOrder.getProcessingStockRoom());
						}
						
						ReceiveInStockHistory receiveInStockHistory = currentUI.makeReceiveInStockHistory(getSession().toUserSession(), polForRSH, 0, referenceImmediateIssue);
						pdReceiveInStockHistory.create(receiveInStockHistory);
					}

					// The procedure-level unique item is released after each pass, before the next
					// item is generated.
					getScanProcedures().removeUI(currentUI);
				}
			
			} else {
				Product product = new Product(productID);
				SizeDefinition sizeDefinition = new SizeDefinition(sizeDefID);
				FinishingMethod finishingMethod = new FinishingMethod(finMethodID);
				
				if (workOrder.getCustomer() != null) {
					pdCustomer.loadInfo(workOrder.getCustomer());
				}
				/*
				 * Rental adjustments (for billing based on delivered items)
				 */
				
				if (!itemWillBeSold && workOrder.getDistributionPoint() != null) {
					
					// check if the product is present in PLPDP
					long pldpcID = -1;
					
					try {
						pldpcID = pdProductListPerDistributionPoint.getPLPDPID(workOrder.getDistributionPoint().getID(), productID, sizeDefID, finMethodID);
					} catch (Exception e) {
						// here wheneven something is wrong --> doesn't exist
						pldpcID = -1;
					}
					
					// -1 here covers both "not found" and any failure of the lookup, so a missing
					// product list entry is created on the fly.
					if (pldpcID == -1) {
						// we take the highest order number
						short maxCountSequence = 0;
						try {
							maxCountSequence = pdProductListPerDistributionPoint.getMaxCountSequence(workOrder.getDistributionPoint().getID());
						} catch (Exception exx) {
							ExceptionHandlerServer.handleWithLogOnly(exx, "");
							maxCountSequence = 0;
						}
						// A negative or failed maximum is treated as 0, so the first entry for a
						// distribution point gets count sequence 1 and later ones get max + 1.
						if (maxCountSequence < 0) {
							maxCountSequence = 0;
						}
						maxCountSequence++;
						
						// Create a PLPDP entry since it does not exist
						ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
						plpdp.setDistributionPoint(workOrder.getDistributionPoint());
						plpdp.setProduct(product);
						plpdp.setSizeDefinition(sizeDefinition);
						plpdp.setFinishingMethod(finishingMethod);
						plpdp.setCountSequence(maxCountSequence);
						plpdp.setOrderingMethod((byte) 2);
						plpdp.setHolydayUsageFactor(100);
						
						pldpcID = pdProductListPerDistributionPoint.create(plpdp);
						pdStandardDeliveryLine.createNotExistingSDL(pldpcID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());
	
						
					}
					
					RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
					rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(pldpcID));
					rqa.setAdjustmentDate(today);
					rqa.setReasonCode(workOrder.getReasonCode());
					
					long rqaID = pdRentalQuantityAdjustment.getUnique(rqa);
					boolean sampleIssue = false;
					
					if (workOrder.getReasonCode() != null) {
						pdReasonCode.loadInfo(workOrder.getReasonCode());
						sampleIssue = workOrder.getReasonCode().isSampleIssue();
						
						rqa.setSampleItem(sampleIssue);
					}
					
					// One adjustment exists per product list entry, date and reason code. A repeat
					// issue on the same day adds to it, e.g. an existing 4 plus qty 2 stores 6,
					// rather than creating a second row.
					if (rqaID > 0) {
						rqa.setID(rqaID);
						pdRentalQuantityAdjustment.loadInfo(rqa);
						
						rqa.setQuantity(qty + rqa.getQuantity());
						
						rqa.setSampleItem(sampleIssue);
						
						pdRentalQuantityAdjustment.storeInfo(rqa);
					} else {
						rqa.setQuantity(qty);
						
						pdRentalQuantityAdjustment.create(rqa);
					}
					
					// then update the autosoil
					
					productService.updateAutosoilForPLPC(rqa.getProductListPerDistributionPoint().getID());
				}
				
				
				//  Create an issue history for fungibles without associating it with a unique item
				IssueHistory issueHistory = new IssueHistory();
				issueHistory.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
				issueHistory.setForBusinessUnit(bu);
				issueHistory.setUniqueItem(null);
				issueHistory.setReasonCode(new ReasonCode(reasonCodeID));
				issueHistory.setCustomer(workOrder.getCustomer());
				issueHistory.setWearerEmployment(null);
				issueHistory.setDistributionPoint(workOrder.getDistributionPoint());
				issueHistory.setProduct(product);
				issueHistory.setSizeDefinition(sizeDefinition);
				issueHistory.setAssignDate(timestamp);
				issueHistory.setAssignYear(ABSDateUtils.getYearNumberOfWeek(today));
				issueHistory.setAssignWeek(ABSDateUtils.getWeekNumber(today));
				issueHistory.setAssignDay(ABSDateUtils.getABSDayOfWeek(today));
				issueHistory.setInCircDate(today);
				issueHistory.setInCircYear(ABSDateUtils.getYearNumberOfWeek(today));
				issueHistory.setInCircWeek(ABSDateUtils.getWeekNumber(today));
				issueHistory.setInCircDay(ABSDateUtils.getABSDayOfWeek(today));
				// Status 1 is used only for a customer that is not charged in advance; precharged
				// customers and issues without a customer get 0.
				issueHistory.setIssueStatus(workOrder.getCustomer() != null && !workOrder.getCustomer().isChargePreCharge() ? 1 : 0);
				issueHistory.setInvoiceHeaderID(0L);
				issueHistory.setWorkstationCode(getSession().getWorkstationCode());
				issueHistory.setCustomerOwned(itemWillBeSold);
				issueHistory.setCustomerRelated(workOrder.getCustomer() != null);
				issueHistory.setIssueGrade(new QualityGrade(issuedQualityGradeID));
				issueHistory.setRequestedGrade(new QualityGrade(requestedQualityGradeID));
				issueHistory.setQuantity(qty);
				
				// A direct issue records no stock room unless the call comes from purchase order
				// receipt, in which case the purchase order stock room is used.
				StockRoom stockRoom2 = !isDirectIssue ? workOrder.getProcessingStockRoom() : null;
				issueHistory.setStockRoom(calledFromReceiveItemsFromPO ? stockRoom : stockRoom2);
				issueHistory.setWorkOrder(workOrder);
				if (issueHistory.getCustomer() != null) {
					issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
				} else {
					issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L, issueHistory.getProduct().getID(), true, false));
				}
				
				
				
				issueHistory.setOriginalGrade(new QualityGrade(issuedQualityGradeID));
				// For fungibles oldSrl is set only when a uniqueItemID was passed in.
				issueHistory.setStockRoomLocation(oldSrl);
				
				issueHistory.setFromNonUniqueStock(!isUniqueItem);
				
				pdIssueHistory.create(issueHistory);
				
				if (itemWillBeSold) {
					// also create a sales history
					pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
					
					// The sales history uses the opposite rule to the issue history above: the
					// processing stock room is set only for a direct issue.
					StockRoom stockRoom3 = isDirectIssue ? workOrder.getProcessingStockRoom() : null;
					getScanProcedures().createGarmentSalesHistory(null,
							workOrder.getCustomer(),
							workOrder.getDistributionPoint().getDepartment(),
							workOrder.getDistributionPoint(),
							null,
							product,
							sizeDefinition,
							new QualityGrade(requestedQualityGradeID),
							workOrder.getCustomer() != null,
							qty,
							0.0,
							calledFromReceiveItemsFromPO ? stockRoom : stockRoom3,
							workOrderLine,
							0,
							new ReasonCode(reasonCodeID));
					
				}
				
				if (calledFromReceiveItemsFromPO) {
					ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(),
																							stockRoom,
																							new ReasonCode(reasonCodeID), 
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() : null,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getProduct() : product,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getSizeDefinition() : sizeDefinition,
																							new QualityGrade(requestedQualityGradeID),
																							(workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null),
																							0,
																							0,
																							qty,
																							workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber() : -1L,
																							getSession().getWorkstationCode());
					
					receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
					receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
					pdReceiveInStockHistory.create(receiveInStockHistory);
				}
				
			
				
			}
			
			// Update the workorderline quantity
			pdWorkOrderLine.updateQuantity(workOrderLineID, qty);
			
			// Update the workorder status
			long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);
			// The status goes in front of any print queues already added in the loop, keeping
			// index 0 reserved for it.
			valueToReturn.add(0, Long.valueOf(newWorkOrderStatusID));
			
			if (!isDirectIssue && pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
				
				// A scanned code with quantity 0 still stands for one piece in the passive stock
				// update. This changes only the local quantity; qty used for the work order line
				// is not affected.
				if (quantity == 0 && primaryID != null && !"".equals(primaryID) ) {
					quantity = 1;
				}
				
				if (fromUniqueStock) {
					
					// A unique item that lost its location during the issue gets back the location
					// it had before, so the stock update books it against the right place.
					if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && 
						currentUI.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
						currentUI.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
					}
					
					// If the loop above did not produce an item, such as a fungible issue from
					// unique stock, the existing item and its old grade, location and ownership
					// are loaded here.
					if (!isGenerate && currentUI == null) {
						currentUI = getScanProcedures().getCurrentUniqueItem(uniqueItemID);
						if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null && currentUI.getUniqueItemFixedInfo().getQualityGrade() != null) {
							oldQualityGrade = currentUI.getUniqueItemFixedInfo().getQualityGrade().getID();
						}
						
						if (currentUI != null && currentUI.getUniqueItemFixedInfo() != null) {
							oldSrl = currentUI.getUniqueItemFixedInfo().getStockRoomLocation();
						}
						
						if (currentUI != null) {
							customerOwned = currentUI.isCustomerOwned();
							customerRelated = currentUI.getRelatedCustomer();
						}
						
					}
					
					if (currentUI != null) {
						currentUI.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl != null ? oldSrl : currentUI.getUniqueItemFixedInfo().getStockRoomLocation());
						
						scanService.updateUniqueStockWO(currentUI, 
														currentUI.getSizeDefinition(), 
														false,
														oldQualityGrade,
														workOrderLineID,
														customerOwned,
														customerRelated,
														issuedQualityGradeID,
														workOrderID,
														calledFromReceiveItemsFromPO,
														null,
														reasonCodeID,
														calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : 0L,
														false,
														currentUI.getProduct(),
														!isWorkOrderLineLinkedToPickList,
														fromPLBasedIssue, referenceImmediateIssue);
					}	
				} else if (reservations != null && !reservations.isEmpty()) {
					// call create reservation for barcode + quantity
					scanService.updateNonUniqueStockWOAndReservations(quantity, workOrderLineID, workOrderID, customerOwned, calledFromReceiveItemsFromPO, reasonCodeID, calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : 0L, reservations, true /* from issue*/, quantDirect, fromPLBasedIssue, (quantDirect != 0 && (quantDirect <= 0 || (quantity == quantDirect)) ? 1 : 0), referenceImmediateIssue, isGenerate, true);
					
				} else {
					// just call the update - no reservation
					scanService.updateNonUniqueStockWO(quantity,
													   workOrderLineID,
													   workOrderID,
													   customerOwned,
													   calledFromReceiveItemsFromPO,
													   reasonCodeID,
													   workOrderLine.getPurchaseOrderLine() != null ? workOrderLine.getPurchaseOrderLine().getID() : -1L,
													   !isWorkOrderLineLinkedToPickList,
													   quantDirect, -1L, fromPLBasedIssue, (quantDirect != 0 && (quantDirect <= 0 || (quantity == quantDirect)) ? 1 : 0), referenceImmediateIssue, isGenerate);
				}
				
			} 
			
			if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
				//Update the stockroomlocation, stocklist lines, purchase order
				scanService.updateStockAndPurchaseOrderInfo(isDirectIssue, workOrderLine, qty, requestedQualityGradeID);
				
				// Stock transfer objects are updated only for purchase order type 1, and only when
				// the transfer stock module is active.
				if (hasTransferStock && workOrderLine.getPurchaseOrderLine() != null && 
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null &&
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1) {
					
					scanService.updateStockTranferObjectsIssuePO(isUniqueItem, isGenerate, primaryID, productID, sizeDefID, issuedQualityGradeID, 
							customerRelated != null ? customerRelated.getID() : -1L, quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());
				}
				
			}
			
			if (fromPLBasedIssue) {
				// update the issued quantities in the PL
				pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(qty, pickListId, pickListLineOriginId, workOrderID);
				
				// create the stock corrections for the pick list
				boolean hasHtsStockTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);
				// When no earlier grade was read from the item, the issued grade is used for the
				// correction. The work order's reason code and processing stock room must be set
				// on this path.
				scanService.createStockCorrectionsForPL(pll, quantity, workOrder.getReasonCode().getID(), hasHtsStockTransactions, oldUniqueItem, workOrder.getProcessingStockRoom().getID(), oldQualityGrade > -1 ? oldQualityGrade : issuedQualityGradeID, fromModifiedStock, reference);
			}
			
			
			return valueToReturn;
		} catch (Exception ex) {
			// The exception is handled here and not rethrown, so a failure partway through leaves
			// any earlier writes to whatever ExceptionHandlerServer and the surrounding
			// transaction do.
			ExceptionHandlerServer.handle(ex);
			return new ArrayList();
		}

	}

}
