package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferHelper;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDStockTransferUniqueItem;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	

	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;

	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDReceiveInStockHistory pdReceiveInStockHistory;
	private IPDResidualValueScheme pdResidualValueScheme;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDStockTransaction pdStockTransaction;
	private IPDStockTransferHeader pdStockTransferHeader;
	private IPDStockTransferLine pdStockTransferLine;
	private IPDStockTransferUniqueItem pdStockTransferUniqueItem;

	private AppServerCache appServerCache;

	public void updateStockTranferObjectsIssuePO(boolean forUnique, boolean isGenerate, 
			String primaryID, long productID,	long sizeDefinitionID,
			long qualityGradeID, long customerRelatedID, int quantity, long purchaseOrderID) 
			throws ServerArchipelException {
		try {
			PurchaseOrderHeader po = new PurchaseOrderHeader(purchaseOrderID);
			pdPurchaseOrderHeader.loadInfo(po);
			boolean isBillToCustomerRelated = false;
			StockTransferHelper sth = Main.getBean(StockTransferHelper.class);
			String sqlSTH = " select STOCKTRANSFERHEADER_ID  from STOCKTRANSFERHEADER STH where STH.INTERNALPURCHASEORDERHEADER_ID = "
									+ purchaseOrderID
									+ " and STH.ACCEPTED='N' ";
			// A missing or non-numeric result becomes 0, which means no open (ACCEPTED='N')
			// transfer header exists for this purchase order; that case is only logged, not
			// raised.
			long stockTransferHeaderID = ABSNumberUtils.toInt(pdStockTransferHeader.selectOneColumnGeneric(sqlSTH),0);
			if (stockTransferHeaderID!= 0) {
				boolean result = sth.updateTransferStock(quantity, customerRelatedID,
						productID,  sizeDefinitionID,
						qualityGradeID, stockTransferHeaderID, primaryID, forUnique,
						isBillToCustomerRelated, isGenerate, primaryID != null && primaryID.length()>0);
				// A false result is turned into a user-facing error naming the purchase order, but
				// the surrounding catch passes it to ExceptionHandlerServer rather than letting it
				// propagate directly.
				if (!result) {
					ABSResourceBundle res2 = null;
					res2 = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res",getSession().getLocale()); 
					throw new ServerArchipelException(res2.getString("msgSelectedItem")+res2.getString("msgSelectedGradeBelongsWO2")+" "+po.getPurchaseOrderNumber());
				}
			} else 
				ExceptionHandlerServer.addToLog("TransferHeader not found, for purchaseOrderID : "+purchaseOrderID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Issues each scanned item to the work order and stock transfer: one work order line unit, one
	 * transfer line unit and one transfer unique item per item, then a scan and a stock decrease.
	 * Returns -1 in every case, including for null or empty input.
	 */
	public long issuePushOrderProcessing(List scannedItems, WorkOrder workOrder, StockTransferHeader sth, boolean complete)
		throws ServerArchipelException {
		if (scannedItems==null || scannedItems.isEmpty())
			return -1;
		{
			// One timestamp is taken for the whole batch so every item and stock transaction from
			// this call carries the same time.
			long time = System.currentTimeMillis();
			long prevFinMethID = -1;
			long srlID = -1;
			UniqueItem ui;
			for (Iterator it = scannedItems.iterator(); it.hasNext(); ) {
				ui = (UniqueItem) it.next();
				// each item decreases stock only from its own location
				srlID = -1;
				long productID = ui.getProduct().getID();
				long sizeID = ui.getSizeDefinition().getID();			
				long finMethID = (ui.getFinishingMethod() != null) ? 
					ui.getFinishingMethod().getID() : -1;
				long gradeID = (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null) ?  
					ui.getUniqueItemFixedInfo().getQualityGrade().getID() : -1;
				// create WorkOrderLine
				WorkOrderLine wol = pdWorkOrderLine.createOrUpdateWOLForPushOrder(workOrder, 1, productID, sizeID, 
						finMethID, gradeID, true, -1);
				// create StockTransferLine + StockTransferUniqueItem
				StockTransferLine stl = pdStockTransferLine.createOrUpdateStockTransferlineForPushOrder(sth.getID(),
						1, productID, sizeID, gradeID);
				StockTransferUniqueItem stui = new StockTransferUniqueItem();
				stui.setStockTransferHeader(new StockTransferHeader(sth.getID()));
				stui.setStockTransferLine(new StockTransferLine(stl.getID()));
				stui.setUniqueItemLink(new UniqueItemPool(ui.getID()));
				stui.setPrimaryId(ui.getPrimaryID());
				pdStockTransferUniqueItem.create(stui);
				ui.setPrevStatus(ui.getStatus());
				ui.setStatus(new Status(
						appServerCache.getStatusID("UI", "35", getSession().getLocale())));
				ui.setStatusChangeDate(new Timestamp(time));
				ui.setPrevStay(ui.getStay());
				ui.setStay(new Stay(appServerCache.getStayID(1, 26, getSession().getLocale())));
				ui.setStayChangeDate(new Timestamp(time));
				ui.setPoolItem(0);
				ui.setStartRentFrom(0);
				ui.setLastScanDate(new Timestamp(time));
				ui.setItemInfoUpdateDate(new java.sql.Date(time));			
				// The stock room location must be read before it is cleared on the next line; the
				// stock decrease below depends on this value.
				if (ui.getUniqueItemFixedInfo() != null) {
					ui.getUniqueItemFixedInfo().setIssuedByWorkOrder(workOrder);
					srlID = ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
					ui.getUniqueItemFixedInfo().setStockRoomLocation(null);
					ui.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());	
					// Days in stock accumulate: the days since the last on-stock date are added to
					// the previous total, e.g. 10 previous plus 5 more gives 15.
					ui.getUniqueItemFixedInfo().setDaysInStockPrevious(ui.getUniqueItemFixedInfo().getDaysInStockPrevious()+ ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastOnStockDate(),new Date(time)));
				} else {
					ExceptionHandlerServer.addToLog("Unique item with code " +
							ui.getPrimaryID() + " has no uniqueitemfixedinfo linked. Stock will not decrease!" );
				}
				pdUniqueItem.store(ui);
				//create Scan				
				long transactionTypeID = 409;
				Scan scan = ui.makeScan(getSession().toUserSession(), 	transactionTypeID);
				scan.setSecondaryID(null);
				scan.setCustomerLink(new CustomerLink(workOrder.getCustomer().getID()));
				scan.setCustomerOwned(ui.isCustomerOwned());
				pdScan.create(scan);
				long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(
						workOrder.getProcessingStockRoom().getID(), productID, sizeID, -1, false, true);
				long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, gradeID, true);

				// Any modification that is not stock with standard size marks the item as coming
				// from modified stock; the loop stops at the first such one.
				boolean fromModifiedStock = false;
				ArrayList modificatons = pdUniqueItem.loadAllModifications(ui.getID());
				if (modificatons != null && !modificatons.isEmpty()) {
					Iterator itModif = modificatons.iterator();
					while (itModif.hasNext() && !fromModifiedStock) {
						Modification m = (Modification) itModif.next();
						if (m != null && ! m.isStockWithStandardSize())
							fromModifiedStock = true;
					}
				}
				// Stock is only decreased when a location was found, that is when the item had
				// fixed info.
				if (srlID != -1) {
					long stockTransactionID = -1;
					// The -1 quantity removes one unit from this grade and location; the last flag
					// tells standard stock apart from modified stock.
					stockRoomService.createOrStoreStockQuantity(srgID, srlID, -1, !fromModifiedStock);
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(srgID, 
							workOrder.getReasonCode().getID(), -1, true, 
							transactionTypeID, 
							false, new Date(time),  new Timestamp(time), srlID, -1, 0, 0, null, 0, 0, 
							ui.getID(), -1, "");
					int documentType = 9; // 9 => work order
					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srgID, 
							workOrder.getWorkOrderNumber(), documentType);
					stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), -1);
				}
				Status statusNew = new Status(
						appServerCache.getStatusID("WO", "10", getSession().getLocale()));
				// The work order is reloaded for every item so the status check sees changes
				// stored for earlier items.
				pdWorkOrder.loadInfo(workOrder);
				// Without completion, a work order still in status 10 moves to 20 on its first
				// issued item and later items leave it unchanged; with completion it is marked
				// completed for each item.
				if (!complete) {
					if (workOrder.getStatus().getID() == statusNew.getID()) {
						Status statusInProgress = new Status(
								appServerCache.getStatusID("WO", "20", getSession().getLocale()));
						workOrder.setStatus(statusInProgress);
						pdWorkOrder.storeInfo(workOrder);
					}
				} else {
					pdWorkOrder.updateWorkOrderStatusToCompleted(workOrder.getID());
				}
			}//for
		}
		return -1;
	}
	
	
	
	/**
	 * Returns null when flags is null. Each flag must be present in showFlagsOptions, since
	 * indexOf returning -1 makes the get call throw; only flags whose option asks for confirmation
	 * are turned into scan flags marked "Y".
	 */
	private ArrayList makeScanFlags(ArrayList showFlagsOptions, List flags) {
		ArrayList list = null;		
		if (flags == null) {
			return list;
		}
		list = new ArrayList();
		for( int i=0; i<flags.size();i++) {
			Flag flag = (Flag)flags.get(i);
			int foIndex = showFlagsOptions.indexOf(flag);
			FlagOptions options = (FlagOptions)showFlagsOptions.get(foIndex);	
			if (options.isConfirm()) {
				ScanFlag sf = new ScanFlag(flag, "Y"); 				
				list.add(sf.createVO());
			}
		}
		return list;
	}
	
	public void removeUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID)
			throws ServerArchipelException {
		// The star size is stored as -1, so passing the star size ID targets the same rows as -1.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		if (sizeStarID == sdID) {
			sdID =-1;
		}
		pdUniqueItemFlag.removeUniqueItemFlagForPLPC(customer_ID, prodID, fmID, sdID);
	}

	public void createOrUpdateUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		if (sizeStarID == sdID) {
			sdID =-1;
		}
		Main.getBean(UniqueItemProcessor.class)
				.createOrUpdateUniqueItemFlagForPLPC(customer_ID, prodID, fmID, sdID, flagStartDate);
	}

	/**
	 * Unlike the plain flag methods, the size ID is passed through without mapping the star size
	 * to -1.
	 */
	public void removeUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID)
			throws ServerArchipelException {
		pdUniqueItemFlag.removeUniqueItemServiceFlagForPLPC(customerID, prodID, fmID, sdID);
	}

	public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		Main.getBean(UniqueItemProcessor.class)
				.createOrUpdateUniqueItemServiceFlagForPLPC(customerID, prodID, fmID, sdID, flagStartDate);
	}


	/**
	 * Synchronizes the sorting colors, creates the batch job content and CPL
	 * and returns the last sorting color.
	 * @throws ServerArchipelException 
	 */
	public SortingColor createBatchJobContentAndCpl(Department dep, Date date)
	throws ServerArchipelException
	{
		// Sorting colors are synchronized first so the batch job content and CPL are built from
		// current colors; the returned color is read after both steps.
		getScanProcedures().synchronizeSortingColorsForBatchJob();
		getScanProcedures().createBatchJobContentAndCpl(dep, date);
		return getScanProcedures().getLastSortingColor();
	}

	public void createNewTransactionWithStatusCancelled(UniqueItem uniqueItem, String batchNumber) throws ServerArchipelException {
		try {
			// Transaction type 0 is used for the cancelled transaction; the batch number is kept
			// from the scan unless one is given.
			Scan scan =  uniqueItem.makeScan(getSession().toUserSession(), 0);
			if (batchNumber != null)
				scan.setBatchnumber(batchNumber);
			pdScan.create(scan);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
	}

	/**
	 * The list holds two values in fixed order: first whether the product is in an active season
	 * with charged washings, then whether charge washing applies only to customer-owned goods. The
	 * second is always false for items not customer owned. When a lookup fails, the error is only
	 * logged and the list may hold fewer than two values.
	 */
	public ArrayList<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM) throws ServerArchipelException {
		
		ArrayList<Boolean> listBool = new ArrayList<Boolean>();
		try {

			//Check active charge washings
			boolean addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(pn.getDeliveryDate(), cust.getID(), uisi.getProductID(), uisi.getSizeID(), useFM ? uisi.getFinishingMethodID():-1, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
			listBool.add(addAll);

			//Check Cog only charge washings
			boolean addCog = false;
			if (uisi.isCustomerOwned()) {
				addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(pn.getDeliveryDate(),cust.getID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
			}
			listBool.add(addCog);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}		
		return listBool;
	}

	public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		return pdUniqueItem.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
	}

	public boolean isValidForStockTransfer(long purchaseOrderId, String idCode) throws ServerArchipelException {
		return pdUniqueItem.isValidForStockTransfer(purchaseOrderId, idCode);
	}

	/**
	 *  check if scanned item is already received.
	 * 
	 * */
	public boolean isIDCodeAlreadyReceivedForPOLine(long  purchaseOrderLineId, String idCode) throws ServerArchipelException{
		return pdReceiveInStockHistory.isIDCodeAlreadyReceivedForPOLine(purchaseOrderLineId, idCode);
	}

	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) 
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			// The size definition is loaded without a null check, so a matched entry is expected
			// to carry one.
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}
	
	public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) 
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID,-1, true, true, false, true);
		if (plpc != null) {
			if (plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		return plpc;
	}
	
	public ProductListPerCustomer getProductListPerCustomerForResidualValueScheme(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// The trailing false changes the lookup; only the residual value scheme is loaded, not the
		// size definition.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, 
				productID, sizeDefinitionID, finishingMethodID, false);
		if (plpc != null && plpc.getResidualValueScheme() != null) 
			pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		return plpc;
	}
	

}
