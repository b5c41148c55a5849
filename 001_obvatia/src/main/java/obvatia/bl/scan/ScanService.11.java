package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {

	private IPDUniqueItem pdUniqueItem;

	private IPDStockReservationPerGrade pdStockReservationPerGrade;

	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;

	private IPDQualityGrade pdQualityGrade;
	private IPDStockTransaction pdStockTransaction;

	private IPDStockQuantity pdStockQuantity;

	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This method will create 2 StockTransactionentries.
	 * 
	 * - 1 will be showing that the stock is increase
	 * 
	 * - 2 will be showing that the stock is decreased as it is issued to the
	 * customer.
	 */
	public void createStockCorrectionsForPL(PickListLine pll, int quantity, long reasonCodeId, boolean moduleHTSStockTrans,
			UniqueItem ui, long processingStockID, long issuedQualityGradeId, boolean fromModifiedStock, int reference)
			throws ServerArchipelException {
		int stockValuationMethInc = -1;
		int stockValuationMethDec = -1;
		double calcPriceIncrease = 0;
		double calcPriceDecrease = 0;
		PickListLineLocation plloc = new PickListLineLocation(0);
		StockTransaction st = null;

		// A reference of 0 means no source for the issued item was chosen, so no stock correction
		// is made at all.
		if (reference == 0)
			return;

		final ABSResourceBundle corrRes = ABSResourceBundle.getBundle("Scan_Res", getSession().getLocale());
		try {
			long transactionTypeId = 84L;
			// Load Reservation and STock definition per item for the aproapriate
			// information.
			StockReservationPerGrade srg = pll.getStockReservationPerGrade();
			pdStockReservationPerGrade.load(srg);
			StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem();
			pdStockDefinitionPerItem.load(sdi);

			// Only the first pick list line location is used, so a line without locations is
			// rejected before any stock is touched.
			if (pll.getAllPickListLineLocation() == null || pll.getAllPickListLineLocation().isEmpty())
				throw new ServerArchipelException(corrRes.getString("msgNoPickListLocation"));

			plloc = (PickListLineLocation) pll.getAllPickListLineLocation().get(0);
			StockQuantity sq = pdStockQuantity
					.getStockQuantityInfoForPickingAssistant(plloc.getStockRoomLocation().getID(), srg.getID());
			if (sq == null)
				throw new ServerArchipelException(corrRes.getString("msgNoStockQuantityFound"));
			QualityGrade issuedQG = new QualityGrade(issuedQualityGradeId);
			pdQualityGrade.loadInfo(issuedQG);

			stockValuationMethInc = pll.getStockReservationPerGrade().getQualityGrade().getStockValuationMethod();
			stockValuationMethDec = issuedQG.getStockValuationMethod();
			// Stock type 1 adds to non-unique stock, 2 to unique stock and 3 to unique stock with
			// modifications; any other type changes no quantity but still gets both transactions.
			if (pll.getStockType() == 1)
				sq.setQtyNonUnique(sq.getQtyNonUnique() + quantity);
			else if (pll.getStockType() == 2)
				sq.setQtyUnique(sq.getQtyUnique() + quantity);
			else if (pll.getStockType() == 3)
				sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() + quantity);

			pdStockQuantity.store(sq);

			// A valuation method outside 0 to 3 leaves the price at 0 for the increase
			// transaction.
			switch (stockValuationMethInc) {
			case 0:
				calcPriceIncrease = pdQualityGrade.callPurchasePrice(sdi);
				break;
			case 1:
				calcPriceIncrease = pdQualityGrade.calcPriceIncreaseFifo(srg);
				break;
			case 2:
				calcPriceIncrease = pdQualityGrade.callGetAvgPurchasePrice(srg);
				break;
			case 3:
				calcPriceIncrease = pdQualityGrade.callGetFixedSettlePriceAtDate(srg);
				break;
			}

			// Create the document that shows stock was increased for the
			// business unit.
			st = new StockTransaction(srg.getID(), new Date(System.currentTimeMillis()), reasonCodeId,
					transactionTypeId, pll.getStockType() != 1,
					new java.sql.Timestamp(System.currentTimeMillis()), -1, plloc.getStockRoomLocation().getID(), 0, 0,
					moduleHTSStockTrans ? "S" : null, stockValuationMethInc, calcPriceIncrease, null, quantity);
			// The new id is used as the document number, so the transaction is created, reloaded
			// and stored again to save that number.
			long stId = pdStockTransaction.create(st);
			pdStockTransaction.load(st);
			st.setDocumentNumber(stId);
			pdStockTransaction.store(st);

			// Establish second StockReservationPerGrade, this depends on
			// reference value.
			StockReservationPerGrade srgSq = new StockReservationPerGrade();
			StockDefinitionPerItem sdiSq = new StockDefinitionPerItem();
			long stockRoomLocId = -1;
			// References 1, 4, 5 and 6 take the stock of the scanned unique item from the
			// processing stock at the item's own fixed location, so ui must not be null here.
			if (reference == 1 || reference == 4 || reference == 5 || reference == 6) {

				sdiSq = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(processingStockID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.isCustomerOwned(),
						ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1);

				srgSq = (StockReservationPerGrade) pdStockReservationPerGrade
						.getStockReservationPerGrade(sdiSq.getID(), issuedQualityGradeId);
				stockRoomLocId = ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
			}

			// check if the SearchForItemManual was used
			if (reference == 2) {
				srgSq = srg;
				sdiSq = sdi;
				stockRoomLocId = plloc.getStockRoomLocation().getID();
			}

			// check if reference is SearchBuyItem that will be used.
			if (reference == 3 || reference == 7) {
				sdiSq = sdi;
				srgSq = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(sdiSq.getID(),
						issuedQualityGradeId);
				stockRoomLocId = plloc.getStockRoomLocation().getID();
			}

			// For any reference other than 1 to 7, stockRoomLocId stays -1 and srgSq is the new
			// empty reservation, so the lookup is expected to find nothing and the method throws.
			sq = pdStockQuantity.getStockQuantityInfoForPickingAssistant(stockRoomLocId, srgSq.getID());
			// Validate the StockQuantity object
			if (sq == null)
				throw new ServerArchipelException(getResourceBundle().getString("msgNoStockQuantityFound"));

			// Set one item issued on the correct quantity place.
			if (reference == 2 || (reference == 3 || reference == 7)) {
				sq.setQtyNonUnique(Math.max(sq.getQtyNonUnique() - quantity, 0));
			} else if (((reference == 1 || reference == 4) && fromModifiedStock) || reference == 5)
				sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1);
			else
				sq.setQtyUnique(sq.getQtyUnique() - 1);
			pdStockQuantity.store(sq);
			// The price still comes from the first reservation and item definition, even when the
			// decrease is booked on another reservation; only the valuation method follows the
			// issued grade.
			switch (stockValuationMethDec) {
			case 0:
				calcPriceDecrease = pdQualityGrade.callPurchasePrice(sdi);
				break;
			case 1:
				calcPriceDecrease = pdQualityGrade.calcPriceIncreaseFifo(srg);
				break;
			case 2:
				calcPriceDecrease = pdQualityGrade.callGetAvgPurchasePrice(srg);
				break;
			case 3:
				calcPriceDecrease = pdQualityGrade.callGetFixedSettlePriceAtDate(srg);
				break;
			}

			// Create second StockTransaction.
			st = new StockTransaction(srgSq.getID(), new Date(System.currentTimeMillis()), reasonCodeId,
					transactionTypeId, reference != 2 && (reference != 3 && reference != 7),
					new java.sql.Timestamp(System.currentTimeMillis()), stockRoomLocId, -1, 0, 0,
					moduleHTSStockTrans ? "S" : null, stockValuationMethDec, calcPriceDecrease, null, quantity * -1);
			stId = pdStockTransaction.create(st);
			pdStockTransaction.load(st);
			st.setDocumentNumber(stId);
			pdStockTransaction.store(st);

		} catch (Exception ex) {
			throw new ServerArchipelException(ex.getMessage());
		}
	}

	/**
	 * This method should return the the uniqueItem that should be used for the
	 * issue process. Use the correct method depending on the database setting.
	 * 
	 * @throws ServerArchipelException 
	 */
	public UniqueItem getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		// With unique garment IDs over all business units the current item is looked up first, and
		// only if it is missing and central stock is active are all business units searched.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			// If no unique item is found and the central stock module is
			// active, then search the ui in all bu's.
			if (uniqueItem == null && systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)) {
				// The -1 business unit id asks for a search over all business units.
				uniqueItem = getScanProcedures().getUniqueItemByIDCode(-1L, idCode, true, true,
						false);
				// If the unique item is found, load the available info for
				// issue
				if (uniqueItem != null) {
					pdUniqueItem.loadInfoForIssue(uniqueItem);
				}
			}
			return uniqueItem;
		} else {
			// Without that setting the search is limited to the business unit of the current
			// session.
			UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(),
					idCode, true);
			if (ui != null) {
				pdUniqueItem.loadInfoForIssue(ui);
				return ui;
			}

			return null;
		}
	}

	/**
	 * This overload passes -1L, null, 0 and null for the four trailing parameters of the full
	 * version.
	 */
	public ArrayList issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID, long wearerInventoryID,
			long workOrderLineID, long workOrderID, long wearerEmploymentID, long processBusinessUnitID,
			boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, int startRentFrom,
			long lstartDateFullRent, long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge,
			boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock,
			ArrayList typeOfStock, String IDCode, int quantity, ArrayList modifications, ArrayList emblems,
			long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, long lmissingFlagDate,
			String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			ArrayList reservations, final boolean updateUniqueItemsProductSize,
			boolean calledFromDirectIssue, int quantDirect, long uniqueItemToBeReplacedId,
			ArrayList uiFlagMissingModifications, int optionSelected, long pickListId, long pickListLineOriginId,
			DTONumber2 dtoPhaseInQty, String secondaryIDCode, long stopID, boolean isWorkOrderLineLinkedToPickList)
			throws ServerArchipelException {

		return issueNonPoolItemFromStockWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID, workOrderID,
				wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
				qualityGradeID, startRentFrom, lstartDateFullRent, lendDateFullRent, lflagStartDate, itemFreeOfCharge,
				itemWillBeSold, customerRelated, outscanDelivery, fromUniqueStock, typeOfStock, IDCode, quantity,
				modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO,
				issueAsLeaseItem, replacementPrice, putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct,
				substSize, reservations, updateUniqueItemsProductSize, calledFromDirectIssue, quantDirect,
				uniqueItemToBeReplacedId, uiFlagMissingModifications, optionSelected, pickListId, pickListLineOriginId,
				dtoPhaseInQty, secondaryIDCode, stopID, isWorkOrderLineLinkedToPickList, -1L, null, 0, null);
	}
}
