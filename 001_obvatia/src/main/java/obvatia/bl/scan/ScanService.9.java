package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDCustomer pdCustomer;
	private IPDScan pdScan;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProduct pdProduct;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDReasonCode pdReasonCode;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDReceiveInStockHistory pdReceiveInStockHistory;
	private IPDPickListLineOrigin pdPickListLineOrigin;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Issues one work order line: a single scanned item when idCode is non-empty, otherwise
	 * quantity pieces. It writes stock, sales, issue and receive history, then the filled
	 * quantity, and returns the work order status ID from updateWorkOrderStatus.
	 */
	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID, List reservations, List emblems, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, boolean calledFromReceiveItemsFromPO, int quantityDirect, long pickListId, long pickListLineOriginId, long purchaseOrderLineID, String referenceImmediateIssue) throws ServerArchipelException {
		UniqueItem uniqueItem                   = null;
		boolean    fromModifiedStock            = false;
		boolean    oldCustomerOwned             = false;
		long       oldQualityGradeID            = -1;
		Customer   oldCustomerRelated           = null;
		SizeDefinition unfinishedSDef           = null;
		boolean    isValueChangedForWO          = false;
		boolean    fromPLBasedIssue             = false;
		// The issue counts as pick list based only when both the pick list ID and the origin line
		// ID are positive. The pick list issued quantity is then updated at the end.
		if (pickListId > 0 && pickListLineOriginId > 0) {
			fromPLBasedIssue = true;
		}
		WorkOrderLine workOrderLine           = new WorkOrderLine(workOrderLineID);
		// The work order line row is locked before it is read, so two issues on the same line
		// cannot both use the same open quantity.
		pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
		pdCustomer.loadInfo(workOrderLine.getWorkOrder().getCustomer());
		pdDistributionPoint.loadInfo(workOrderLine.getWorkOrder().getDistributionPoint());
		pdProduct.loadInfo(workOrderLine.getProduct());
		int        qtyToIssue                   = (int) workOrderLine.getQuantityTODO();
		// A non-empty idCode means one uniquely coded item, so the passed quantity is ignored and
		// set to 1.
		boolean    unique                       = ( idCode != null && !"".equals(idCode) );
		if ( unique )   {
			quantity = 1;
		}
		BusinessUnit processBusinessUnit       = new BusinessUnit(processBusinessUnitID);
		pdReasonCode.loadInfo(workOrderLine.getReasonCode());
        Customer relatedCustomer                = null;
        // Sales go to the related customer only when the work order bills to it and one exists.
        // Otherwise they go to the work order's own customer.
        if (workOrderLine.getWorkOrder().isBillToCustomerRelated())  {
        	relatedCustomer = workOrderLine.getWorkOrder().getCustomer().getRelatedCustomer();
        }
       	if ( relatedCustomer == null )  {
       		relatedCustomer = workOrderLine.getWorkOrder().getCustomer();
       	}
        StockRoomLocation oldSrl = null;
        boolean isPickingSalesNotes = pdWorkOrder.isStockroomRegisterPickingFlag(workOrderLine.getWorkOrder().getID(),"REGISTERPICKINGFORSALESNOTE");

        // When called from a purchase order receipt, a line without its own purchase order line is
        // linked to the given one for this call only. The flag records this so the link can be
        // taken off again before storing.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() == null && purchaseOrderLineID != -1) {
        	workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
        	isValueChangedForWO = true;
        }
        
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
        	pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
    	    pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());

    	    // The purchase order line and header are locked before their quantities are updated
    	    // later in this call.
    	    pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
    	    pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
        }

        if ( unique )   {

            uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			// These values are read before the item is changed, so the stock update below can undo
			// or move stock based on the item's state before the issue.
			oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
			oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			oldCustomerOwned = uniqueItem.isCustomerOwned();
			oldCustomerRelated = uniqueItem.getRelatedCustomer();
            unfinishedSDef = uniqueItem.getSizeDefinition();

            Timestamp cTimestamp = new Timestamp(System.currentTimeMillis());
          	Date      cDate      = new Date(System.currentTimeMillis());
          	UniqueItemPool uip = new UniqueItemPool(uniqueItem);
          	//  Issue the sales item
          	uip.setPrevStatus(uniqueItem.getStatus());
          	uip.setStatus(new Status(appServerCache.getStatusID("UI", "50", getSession().getLocale())));
          	uip.setStatusChangeDate(cTimestamp);
          	uip.setPrevStay(uniqueItem.getStay());
          	uip.setStay(new Stay(appServerCache.getStayID(1, 20, getSession().getLocale())));
          	uip.setStayChangeDate(cTimestamp);
          	uip.setCustomerOwned(true);
          	uip.setDistributionPoint(workOrderLine.getWorkOrder().getDistributionPoint());
          	uip.setRelatedCustomer(relatedCustomer);
          	uip.setFinishingMethod(workOrderLine.getFinishingMethod());
          	uip.setPoolItem(0);
          	uip.setStartRentFrom(0);
          	uip.setLastScanDate(cTimestamp);
          	uip.setItemInfoUpdateDate(cDate);
            pdUniqueItem.storeInfo(uip);

            uip.getUniqueItemFixedInfo().setIssuedByWorkOrder(workOrderLine.getWorkOrder());
            uip.getUniqueItemFixedInfo().setStockRoomLocation(null);
            uip.getUniqueItemFixedInfo().setReasonCode(workOrderLine.getReasonCode());
            // Adds the days between the last on-stock date and today to the running total before
            // the stock room location is cleared. Example: 5 earlier days plus 3 days now gives 8.
            uip.getUniqueItemFixedInfo().setDaysInStockPrevious(uip.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getNoDaysInBetween(uip.getUniqueItemFixedInfo().getLastOnStockDate(), cDate));
            pdUniqueItemFixedInfo.storeInfo(uip.getUniqueItemFixedInfo());

            Scan scan = uip.makeScan(getSession().toUserSession(), 50L);
            // The scan time is set one second ahead of the other timestamps from this call, so the
            // scan sorts after the status and stay change stored above.
            scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
            pdScan.create(scan);
            ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
          	if (modificatons != null && !modificatons.isEmpty()) {
          		Iterator it = modificatons.iterator();
          		// Stops at the first modification that is not stock with standard size. One such
          		// modification marks the whole item as coming from modified stock.
          		while (it.hasNext() && !fromModifiedStock) {
          			Modification m = (Modification) it.next();
          			if (m != null) {
          				if (!m.isStockWithStandardSize()) {
          					fromModifiedStock = true;
          				}
          			}
          		}
          	}
          	// The item is marked as a pool item only for the rag call and reset to 0 afterwards.
          	// The stored pool value set above stays 0.
          	if ( ragReasonID != -1 )  {
          	    uip.setPoolItem(1);
          	    getScanProcedures().ragUniqueItemFromStock(uip, new RagReason(ragReasonID), fromModifiedStock);
          	    uip.setPoolItem(0);
          	}
        }

        // The immediate issue reference is kept only when the line has a purchase order header
        // with order type 0. Otherwise it is cleared before any stock or receive history uses it.
        if ((  workOrderLine.getPurchaseOrderLine() == null )||(  workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null)) {
        	referenceImmediateIssue= null;	
        }
        else 
        	if(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
        		referenceImmediateIssue= null;	
        	}
        
        if ( unique )   {
            // When the work order has no distribution point, the customer's first one is filled
            // in, because the department is read from it just below.
            if ( workOrderLine.getWorkOrder().getDistributionPoint() == null )   {
          	    workOrderLine.getWorkOrder().setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(workOrderLine.getWorkOrder().getCustomer().getID()));
            }
            getScanProcedures().createGarmentSalesHistory(uniqueItem,
                                                          workOrderLine.getWorkOrder().getCustomer(),
                                                          workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                                                          workOrderLine.getWorkOrder().getDistributionPoint(),
                                                          null,
                                                          workOrderLine.getProduct(),
                                                          workOrderLine.getSizeDefinition(),
                                                          uniqueItem.getUniqueItemFixedInfo().getQualityGrade(),
                                                          uniqueItem.getRelatedCustomer() != null,
                                                          1,      //  Quantity
                                                          100.0,
                                                          oldSrl.getStockRoom(),
                                                          workOrderLine,
                                                          1,
                                                          workOrderLine.getReasonCode());
       	    // Stock is updated only when the work order delivers from mode 2 and the product
       	    // records passive stock. Otherwise only the histories are written.
       	    if(workOrderLine.getWorkOrder().getDeliverFrom() == 2L && 
       	       workOrderLine.getProduct().isRecordPassiveStock()) {
       	    	uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
    	        // The old stock room location is put back on the item only for this call, because
    	        // the stored fixed info above already has it cleared.
    	        updateUniqueStockWO(uniqueItem, unfinishedSDef , fromModifiedStock,
    	                            oldQualityGradeID, workOrderLine.getID(), oldCustomerOwned, 
    	                            oldCustomerRelated, workOrderLine.getRequestedGrade().getID(),  
    	                            workOrderLine.getWorkOrder().getID(), calledFromReceiveItemsFromPO, null,
    	                            (long) workOrderLine.getReasonCode().getID(), -1, !workOrderLine.isCodeUniquely(), 
    	                            uniqueItem.getProduct(), !isPickingSalesNotes, fromPLBasedIssue, referenceImmediateIssue);
       	    }
            if (calledFromReceiveItemsFromPO){
        	    ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(getSession().toUserSession(), workOrderLine.getPurchaseOrderLine(), 0, referenceImmediateIssue);
       	        pdReceiveInStockHistory.create(receiveInStockHistory);
            }
        } else {
            Hashtable htable = null;
       	    if(workOrderLine.getWorkOrder().getDeliverFrom() == 2L && workOrderLine.getProduct().isRecordPassiveStock()) {
       	    	// Reservations decide which stock is used: a non-empty list goes to the
       	    	// reservation update, and null or empty uses the plain stock update.
       	    	if (reservations != null && !reservations.isEmpty()){
       	    		htable = updateNonUniqueStockWOAndReservations(quantity, workOrderLine.getID(), workOrderLine.getWorkOrder().getID(), oldCustomerOwned, calledFromReceiveItemsFromPO, (long) workOrderLine.getReasonCode().getID(), (workOrderLine.getPurchaseOrderLine()==null)?-1:workOrderLine.getPurchaseOrderLine().getID(), reservations, !isPickingSalesNotes, 0, fromPLBasedIssue, 0, referenceImmediateIssue, true, false);
       	    	} else {
       	            htable =  updateNonUniqueStockWO(quantity, workOrderLine.getID(), workOrderLine.getWorkOrder().getID(), oldCustomerOwned, calledFromReceiveItemsFromPO, (long) workOrderLine.getReasonCode().getID(), (workOrderLine.getPurchaseOrderLine()==null)?-1:workOrderLine.getPurchaseOrderLine().getID(), !isPickingSalesNotes, quantityDirect, -1, fromPLBasedIssue, 0, referenceImmediateIssue, true);
       	    	}
       	    	
       	    }
       	    
       	    // Each stock room returned by the stock update lowers this count by what it supplied,
       	    // starting from the open quantity. Example: 10 open and rooms giving 4 and 3 leave 3.
       	    int stilltoIssue = qtyToIssue;
       	    
            if ( workOrderLine.getWorkOrder().getDistributionPoint() == null )   {
          	    workOrderLine.getWorkOrder().setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(workOrderLine.getWorkOrder().getCustomer().getID()));
            }
     	    
     	    // htable maps each StockRoom to the Long quantity taken from it. It stays null when no
     	    // stock update ran, and then the whole quantity is booked on the processing stock
     	    // room.
     	    if(htable != null && htable.keys()!= null && htable.keys().hasMoreElements()){
     	    	int totalQty = 0;
                for (Enumeration enumIter = htable.keys(); enumIter.hasMoreElements(); ) {
                	StockRoom stockRoom = (StockRoom) enumIter.nextElement();
                	Long iQty = (Long)htable.get(stockRoom);
                	getScanProcedures().createGarmentSalesHistory(null,
                            workOrderLine.getWorkOrder().getCustomer(),
                            workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                            workOrderLine.getWorkOrder().getDistributionPoint(),
                            null,
                            workOrderLine.getProduct(),
                            workOrderLine.getSizeDefinition(),
                            workOrderLine.getRequestedGrade(), 
                            workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                            iQty.intValue(),
                            0.0,
                            stockRoom, 
                            workOrderLine,
                            1,
                            workOrderLine.getReasonCode());
                	totalQty += iQty.intValue();
                	stilltoIssue -= iQty.intValue();
                }
                // When the stock rooms together did not cover the issued quantity, one more sales
                // history row goes on the processing stock room. Its quantity is the rest of the
                // open work order quantity, which is not always equal to quantity minus totalQty.
                if (totalQty != quantity){
                	getScanProcedures().createGarmentSalesHistory(null,
                            workOrderLine.getWorkOrder().getCustomer(),
                            workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                            workOrderLine.getWorkOrder().getDistributionPoint(),
                            null,
                            workOrderLine.getProduct(),
                            workOrderLine.getSizeDefinition(),
                            workOrderLine.getRequestedGrade(), 
                            workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                            stilltoIssue,
                            0.0,
                            workOrderLine.getWorkOrder().getProcessingStockRoom(), 
                            workOrderLine,
                            1,
                            workOrderLine.getReasonCode());
                	
                }
     	    } else {
     	    	getScanProcedures().createGarmentSalesHistory(null,
                        workOrderLine.getWorkOrder().getCustomer(),
                        workOrderLine.getWorkOrder().getDistributionPoint().getDepartment(),
                        workOrderLine.getWorkOrder().getDistributionPoint(),
                        null,
                        workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(),
                        workOrderLine.getRequestedGrade(), 
                        workOrderLine.getWorkOrder().isBillToCustomerRelated(),
                        quantity,
                        0.0,
                        workOrderLine.getWorkOrder().getProcessingStockRoom(), 
                        workOrderLine,
                        1,
                        workOrderLine.getReasonCode());
     	    }
     	    
            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null){
        	
        	    ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(), workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(), workOrderLine.getReasonCode(), workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(), workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), workOrderLine.getRequestedGrade(), (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 0, 0, quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(), getSession().getWorkstationCode());
                receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue); 
                receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());

       	        pdReceiveInStockHistory.create(receiveInStockHistory);
            }
        }

        // create Issue History
        IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), processBusinessUnit, workOrderLine.getWorkOrder().getCustomer(), relatedCustomer, new Date(System.currentTimeMillis()), false, false, workOrderLine.getRequestedGrade(), workOrderLine.getRequestedGrade(), workOrderLine.getReasonCode(), workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), null);
        issueHistory.setQuantity(quantity);
        issueHistory.setDistributionPoint(workOrderLine.getWorkOrder().getDistributionPoint());
        issueHistory.setIssueStatus(1);
        getScanProcedures().updateUIEmblems(emblems, uniqueItem, workOrderLine.getProduct(), issueHistory, workOrderLine.getWorkOrder().getCustomer(), workOrderLine.getWorkOrder().getDistributionPoint(), workOrderLine.getWorkOrder().getWearerEmployment(), workOrderLine.getReasonCode(), 1, quantity, workOrderLineID, true);

        // Flag for missing emblem
        if (putMissingFlag) {
      		Flag flagMissingEmblem = getScanProcedures().getAutomaticFlag(11);
      		if (flagMissingEmblem != null) {
      			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, ABSDateUtils.fromLongToDate(missingFlagDate), missingFlagRemark);
      	  	    uniqueItemFlag.setDbFlag('I');
                // The flag list is created on first use, and the whole list is stored again with
                // the new flag marked 'I'. This needs a unique item, because a non-unique issue
                // has none.
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                	uniqueItem.setAllUniqueItemFlags(new ArrayList());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
      		}
     	}
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
        	updateStockAndPurchaseOrderInfo( (workOrderLine.getWorkOrder().getDeliverFrom()==1L), workOrderLine, quantity, workOrderLine.getRequestedGrade().getID());
        	
        	//transfering stock
        	
        	boolean hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
        	if (hasTransferStock && workOrderLine.getPurchaseOrderLine()!= null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader()!=null){
        		// Stock transfer objects are updated only when the transfer stock module is
        		// present and the purchase order type is 1. The header customer ID is passed as -1
        		// when the header has no customer.
        		if(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1){
        		 updateStockTranferObjectsIssuePO(false, true, "", workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getRequestedGrade().getID(), (workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null ? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer().getID() : -1), quantity,workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID());             		
        		}
        	}
        	//end transfering stock
        }
        workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
        // The completion date is set once the open quantity reaches zero or less, using the
        // quantity filled just above.
        if (workOrderLine.getQuantityTODO()<=0) {
        	workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
        }
        
        PurchaseOrderLine pol = null;
        // The purchase order line linked earlier in this call is detached before storing, so the
        // stored work order line keeps no link it did not have before. It is put back right after
        // the store so later code still sees it.
        if (calledFromReceiveItemsFromPO && (isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine!= null) && workOrderLine.getPurchaseOrderLine()!= null ){
			 pol = workOrderLine.getPurchaseOrderLine(); 
			workOrderLine.setPurchaseOrderLine(null);
		}
		
		 // This runs after every history and stock write, so quantity filled, completion date and
		 // line data are stored last.
		 pdWorkOrderLine.storeInfo(workOrderLine);
		 if (calledFromReceiveItemsFromPO && (isValueChangedForWO && purchaseOrderLineID != -1 && workOrderLine != null)){
 			workOrderLine.setPurchaseOrderLine(pol);
 		}
    	long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderLine.getWorkOrder().getID());
    	//update PickList info
		if (fromPLBasedIssue) {
			pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity,
					pickListId, pickListLineOriginId, workOrderLine.getWorkOrder().getID());
		}

    	return newWorkOrderStatusID;
	}


}
