package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IssueFromSDOBackOrdersProcessing;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {


	/** Data-access delegates reused by transaction and reservation handling. */
	private IPDUniqueItem pdUniqueItem;
	private IPDProductConversion pdProductConversion;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockRoom  pdStockRoom;
	private IPDQualityGrade pdQualityGrade;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDStockTransaction pdStockTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Issues each selected non-unique reservation in full against its first location. An empty or
	 * null list writes nothing.
	 */
	public void updateNonUniqueStockWONoReservations(long workOrderLineID, long workOrderID, ArrayList stockReservations, boolean customerOwned, long reasonCodeID, boolean isSales)
	throws ServerArchipelException {

		try {

			//no stock reservations selected
			if ( stockReservations == null || stockReservations.isEmpty() )
				return;

			Long workOrderNumber = null;

			// The work order number is needed only for FIFO valuation, so the load is skipped for
			// customer-owned stock or when the module is absent.
			if ( systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned ) {
				WorkOrder wo = new WorkOrder(workOrderID);
				pdWorkOrder.loadInfo(wo);
				workOrderNumber = wo.getWorkOrderNumber();
			}

			long transactionTypeIssueID;
			long transactionTypeCorrectionID;

			//issue for sales or issue for routing
			if ( isSales )
				transactionTypeIssueID = 50L;
			else
				transactionTypeIssueID = 22L;

			//correction issue
			transactionTypeCorrectionID = 84L;

			StockReservationPerGrade srg;
			for( Iterator it = stockReservations.iterator(); it.hasNext(); ){

				srg=(StockReservationPerGrade)it.next();
				// Fails with RecordChangedException when the reservation was changed elsewhere.
				// That exception is rethrown below with a user message, so a stale list stops the
				// loop partway through.
				pdStockReservationPerGrade.checkTimestamp(srg);

				//Update stock now
				stockRoomService.createOrStoreStockQuantityNonUnique(
						srg.getID(),
						srg.getFirstLocation().getID(),
						(int)-srg.getQtyNonUniqueOrdered(),
						true);

				// Narrowed to int; quantities beyond the int range would wrap.
				int quantityIssued = (int)srg.getQtyNonUniqueOrdered();
				long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
						srg.getID(),
						reasonCodeID,
						-quantityIssued,
						false,
						transactionTypeIssueID);

				pdStockTransaction.updateStockTransaction(
						stockTransactionID,							
						isSales ? ABSNumberUtils.toLong(100050L,-1)
								: ABSNumberUtils.toLong(100022L,-1),
								srg.getID(), 
								pdWorkOrderLine.getParentWONumber(workOrderLineID),
								3);

				// The shortfall is booked as a positive correction first so stock on hand cannot
				// stay negative. Example: ordered 10 with 7 non-unique on stock gives a correction
				// of +3.
				if ( quantityIssued > srg.getQtyNonUnique() ) {

					stockTransactionID = stockRoomService.createOrStoreStockTransaction(
							srg.getID(),
							reasonCodeID,
							quantityIssued-srg.getQtyNonUnique(),
							false,
							transactionTypeCorrectionID);

					pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCorrectionID, srg.getID(), pdWorkOrderLine.getParentWONumber(workOrderLineID), 3);
				}

				// FIFO stock value is reduced by the ordered quantity, and only for new garment
				// grades.
				if ( systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && !customerOwned ) {
					QualityGrade qualityGrade = srg.getQualityGrade();
					pdQualityGrade.loadInfo(qualityGrade);
					//only applicable to new garment
					if ( qualityGrade.isNewGarment() )
						stockRoomService.decreaseStockValueFifo(srg, srg.getQtyNonUniqueOrdered(), 1, workOrderNumber, null, null);

				}

			}
		}catch (RecordChangedException rce){
			throw new RecordChangedException(rce.getPOUpdateInfo(),getResourceBundle().getString("msgScanMgr6"));
		}

	}

	/**
	 * Same as the full overload, with no location restriction, a derived transaction type and no
	 * unique item.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, String referenceImmediateIssue) 
	throws ServerArchipelException {

		updateStockTransactionsWO(calledFromReceiveItemsFromPO,
				workOrderLineID,
				purchaseOrderLineID,
				srgID,
				reasonCodeID,
				qtyToIssue,
				qtyExistingOnStock,
				unique,
				-1,
				-1,
				referenceImmediateIssue);
	}

	/**
	 * Same as the full overload, with the transaction type derived from the work order origin and
	 * no unique item.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, long fromStockRoomLocationID, long toStockRoomLocationID, String referenceImmediateIssue) 
	throws ServerArchipelException {

		updateStockTransactionsWO(calledFromReceiveItemsFromPO,
				workOrderLineID,
				purchaseOrderLineID,
				srgID,
				reasonCodeID,
				qtyToIssue,
				qtyExistingOnStock,
				unique,
				fromStockRoomLocationID,
				toStockRoomLocationID,
				-1,
				-1,
				referenceImmediateIssue);
	}

	/**
	 * Full issue routine: writes the issue transaction, links it to the work order line, then may
	 * add a correction for any shortfall and, on purchase order receipts, a matching receipt.
	 * Every transaction it writes shares one timestamp taken at entry.
	 */
	public void updateStockTransactionsWO(boolean calledFromReceiveItemsFromPO, long workOrderLineID, long purchaseOrderLineID, long srgID, long reasonCodeID, int qtyToIssue, int qtyExistingOnStock, boolean unique, 
			long fromStockRoomLocationID, long toStockRoomLocationID, long transactionTypeIssueID, long uniqueItemID, String referenceImmediateIssue) 
	throws ServerArchipelException {

		//correction issue
		long transactionTypeCorrectionID = 84L;
		long time = System.currentTimeMillis();
		int woOrigin = pdWorkOrderLine.getParentOrigin(workOrderLineID);

		// Passing -1 lets the type be derived from the work order origin. Origins 8 and 9 take
		// precedence over the sales check, and a unique item with status "30" overrides the
		// routing issue type.
		if ( transactionTypeIssueID == -1 ) {

			if ( woOrigin == 8
					|| woOrigin == 9 ) {

				transactionTypeIssueID = 409L;

			}else if ( woOrigin == 6 || pdWorkOrderLine.isSales(reasonCodeID, workOrderLineID) ) {

				transactionTypeIssueID = 50L;

			}else {

				String uniqueItemStatusCode = pdUniqueItem.getStatusForUniqueItem(uniqueItemID);

				if ( "30".equals(uniqueItemStatusCode) ) {
					transactionTypeIssueID = 32L;
				}else {
					transactionTypeIssueID = 22L;
				}

			}
		}

		long transactionTypeReceivePOID = 12L;
		int documentTypePO = 0;
		long documentNumberPO = -999;
		String documentPrefixPO = null;
		int stockValuationMethodPO = -999;

		ArrayList psqL = null;

		// Reading the grade's valuation method here keeps it available to the receipt written at
		// the end. A unique item always counts as quantity 1.
		if ( calledFromReceiveItemsFromPO ) {

			QualityGrade qg = pdStockReservationPerGrade.getSRGQuality(srgID);
			stockValuationMethodPO = qg.getStockValuationMethod();

			if ( purchaseOrderLineID > 0 ) {

				PurchaseOrderHeader poh = pdPurchaseOrderHeader.getPOHMinimalInfoForPOLine(purchaseOrderLineID);
				documentNumberPO = poh.getPurchaseOrderNumber();
				// A purchase order of type 0 maps to document type 2, and any other type maps to
				// 1. Type 1 also switches the receipt transaction type and the prefix.
				documentTypePO = poh.getPurchaseorderType() == 0 ? 2 : 1;

				boolean hasModuleHTSSTOCKTRANSACTIONS = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);

				if ( poh.getPurchaseorderType() == 1 ) {
					documentPrefixPO =  hasModuleHTSSTOCKTRANSACTIONS ? "E" : null;
					transactionTypeReceivePOID = 411L;
				}else {
					documentPrefixPO =  hasModuleHTSSTOCKTRANSACTIONS ? "Z" : null;
					transactionTypeReceivePOID = 12L;
				}

			}

			ProductSizeQuality psq = new ProductSizeQuality();
			psq.setQualityGradeId(qg.getID());
			psq.setStockReservationPerGrade_ID(srgID);
			psq.setValuationMethod(qg.getStockValuationMethod());
			psq.setQuantity(unique ? 1 : qtyToIssue);

			psqL = new ArrayList(1);
			psqL.add(psq);

		}

		int stockValuationMethod = 0;
		double stockTransactionPrice = 0;

		/*
		 * Issue from SDO back orders: valuation method and price come from the back order processing
		 */
		boolean calledFromIssueItemsFromSDO = hasAdvancedPurchasing() &&
				( woOrigin == 8
				|| woOrigin == 9 ) ;

		if ( calledFromIssueItemsFromSDO ) {

			WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
			pdWorkOrderLine.loadInfo(wol);
			pdWorkOrder.loadInfo(wol.getWorkOrder());
			stockValuationMethod = wol.getRequestedGrade().getStockValuationMethod();
			StockValueDTO stv = Main.getBean(IssueFromSDOBackOrdersProcessing.class).calculateStockTransactionPrice(wol, srgID, qtyToIssue);
			stockTransactionPrice = stv.getCalculationPrice();

		}


		//Update stock transaction history now
		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
				srgID, 
				reasonCodeID, 
				-qtyToIssue, 
				unique, 
				transactionTypeIssueID,
				false,
				new Date(time), 
				new Timestamp(time), 
				fromStockRoomLocationID,
				toStockRoomLocationID,
				0, 
				0, 
				null,
				stockValuationMethod,
				stockTransactionPrice,
				uniqueItemID,
				-1,
				""
				);


		// Document type follows the origin here, 8 or 9 as is.
		if ( woOrigin == 8
				|| woOrigin == 9 ) {

			int documentType = -999 ;

			if ( woOrigin == 8 ) 
				documentType = 8;
			else if ( woOrigin == 9 ) 
				documentType = 9;

			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					transactionTypeIssueID, 
					srgID, 
					pdWorkOrderLine.getParentWONumber(workOrderLineID),
					documentType);

		}else if ( woOrigin == 6 || pdWorkOrderLine.isSales(reasonCodeID, workOrderLineID) ) {

			// Inside this branch origin 1 happens only when the sales check is true; origin 6
			// always gets document type 6.
			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					woOrigin == 1 
					? ABSNumberUtils.toLong(100250L, -1) 
							: ABSNumberUtils.toLong(100150L,-1),
							srgID, 
							pdWorkOrderLine.getParentWONumber(workOrderLineID),
							woOrigin == 1  ? 3 : 6);

		}else {


			pdStockTransaction.updateStockTransaction(
					stockTransactionID,
					ABSNumberUtils.toLong(100122L, -1),
					srgID, 
					pdWorkOrderLine.getParentWONumber(workOrderLineID),
					3);

		}

		//If the reservation's size differs from the work order line's size, store the new size on the stock transaction
		if ( woOrigin != 8 ) {

			long wolSizeDefID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "SIZEDEFINITION_LINK_ID", workOrderLineID);
			SizeDefinition szW = new SizeDefinition(wolSizeDefID);
			pdSizeDefinition.loadInfo(szW);
			SizeDefinition srgSize = pdStockReservationPerGrade.getSRGSize(srgID);

			long sizedefID = wolSizeDefID;

			if ( existsProdConversionForWol(workOrderLineID, uniqueItemID) )
				sizedefID = srgSize.getID();

			// The size is stored when it differs from the line's size or the line's size is an
			// unfinished length. When a product conversion exists, the reservation's size is
			// stored instead of the line's size.
			if ( ( wolSizeDefID != srgSize.getID() ) || szW.isUnfinishedLength() ){

				pdStockTransaction.updateColumn("STOCKTRANSACTION", "NEWSIZEDEFINITION_ID", stockTransactionID, sizedefID);

			}


		}

		stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, -qtyToIssue);


		// Receipt and back order issues skip this, so stock is never topped up twice. Example:
		// issuing 5 with 3 on stock books a correction of +2 against the source location.
		if ( !calledFromReceiveItemsFromPO && !calledFromIssueItemsFromSDO && qtyToIssue > qtyExistingOnStock ) {

			stockTransactionID = stockRoomService.createOrStoreStockTransaction(
					srgID,
					reasonCodeID,
					(long) qtyToIssue - qtyExistingOnStock,
					unique,
					transactionTypeCorrectionID,
					false,
					new Date(time),
					new Timestamp(time),
					fromStockRoomLocationID,
					fromStockRoomLocationID,
					0,
					0,
					null,
					0,
					0,
					-1,
					-1,
					"");

			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCorrectionID, srgID);
		}

		// The receipt books the same quantity back in, priced from the product value of the single
		// size and quality row built above, so the issue and the receipt balance each other.
		if ( calledFromReceiveItemsFromPO ) {
			//receive the issued quantity from the purchase order

			StockValueDTO stv = pdStockRoom.getProductValue(psqL, -1);

			stockTransactionID = stockRoomService.createOrStoreStockTransaction(
					srgID,
					reasonCodeID,
					qtyToIssue,
					unique,
					transactionTypeReceivePOID,
					false,
					new Date(time),
					new Timestamp(time),
					-1,
					-1,
					documentTypePO,
					documentNumberPO,
					documentPrefixPO, 
					stockValuationMethodPO,  
					stv.getCalculationPrice(),
					-1,
					-1,
					""
					);

			if ( purchaseOrderLineID > 0 ) {

				//immediate issue
				stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, qtyToIssue, referenceImmediateIssue);

			}

		}

	}

	/**
	 * Checks whether a product conversion exists for the customer of the work order,
	 * from the product of the work order line to the product of the unique item.
	 */
	public boolean existsProdConversionForWol(long workOrderLineID, long uniqueItemID) throws ServerArchipelException {

		// Negative IDs mean no line or no unique item, so there is nothing to convert.
		if ( workOrderLineID < 0 || uniqueItemID < 0 )
			return false;

		if ( !systemSettingsAndModulesMgr.hasModule(ABSModules.PHASEINOUTPLPC) )
			return false;

		long custN = pdWorkOrder.getCustomerNumberForWO(pdWorkOrderLine.getParentWOID(workOrderLineID));

		// A work order without a positive customer number cannot have a customer-specific
		// conversion.
		if ( custN <= 0 )
			return false;

		long wolProdID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "PRODUCT_LINK_ID", workOrderLineID);
		long custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", custN);
		long uiProdID = pdUniqueItem.getProductForUniqueItem(uniqueItemID);

		return pdProductConversion.existsProductConversion(custID, wolProdID, uiProdID);

	}

	//issue sales
	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID, ArrayList reservations, ArrayList emblems,
			boolean putMissingFlag, long missingFlagDate,String missingFlagRemark,
			boolean calledFromReceiveItemsFromPO, int quantityDirect,
			long pickListId, long pickListLineOriginId)
	throws ServerArchipelException {

		// Delegates with -1 and null for the two trailing arguments.
		return issueSalesItem(workOrderLineID, processBusinessUnitID, idCode, quantity, ragReasonID, reservations, emblems,
				putMissingFlag, missingFlagDate, missingFlagRemark, 
				calledFromReceiveItemsFromPO, quantityDirect, pickListId, pickListLineOriginId, -1, null);

	}
}
