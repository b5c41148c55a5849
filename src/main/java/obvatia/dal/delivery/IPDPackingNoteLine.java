package obvatia.dal.delivery;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of packing note lines: delivered quantities, finishing methods, invoice links and
 * bulk packing note synchronisation. Both line lookups return an id where 0 or less means none, so
 * callers test for a value above 0. The finishing method changes return two counts: the lines
 * updated, then the lines not updated.
 */
public interface IPDPackingNoteLine extends IPDPOChild<PackingNoteLine>
{
	/** The lines to count for the distribution point: the note's existing lines with the contract's product lines that it lacks. */
	List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Date deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException;

	/** Moves the processed lines of the product to the new finishing method; returns the numbers of lines updated and not updated. */
	List<Integer> changePNLFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException;

	/** As changePNLFinishingMethod, for the lines of not processed packing notes only. */
	List<Integer> changePNLFinishingMethodNotProcessed(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException;

	/** Whether the line has scanned unique items, and how many. */
	List<Object> checkScansPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException;

	/** Creates the line; with the flag, after the before and after actions. */
	long create(PackingNoteLine packingNoteLine, boolean withActions) throws ServerArchipelException;

	/**
	 * Deletes the lines of the bulk packing note; synchronizeBulkPackingNoteLineAdd is the call
	 * that adds quantities to such a note's lines.
	 */
	void deleteLinesOnBulkPackingNote(PackingNote bulkPackingNote) throws ServerArchipelException;

	/** The id of the packing note's line for the product; 0 or less when there is none. */
	long existsPackingNoteLineForPNAndUI(long packingNoteID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * The customer's lines between the two dates for the average delivery standard calculation;
	 * standardsBasedOn and averageBasedCalc choose the basis of that calculation.
	 */
	List<PackingNoteLine> getAllLinesForAverageCalcDelStd(long customerID, Date fromDate, Date toDate, int standardsBasedOn, int averageBasedCalc) throws ServerArchipelException;

	/** The lines of the route control's active stock deliveries, one per line. */
	ArrayList getLinesForActiveStockDelivery(long routeControlID) throws ServerArchipelException;

	/** The line with its stored no-charge pool quantities. */
	PackingNoteLine getNoChargeGDDeliveryForPool(long packingNoteLineID) throws ServerArchipelException;

	/** The id of the packing note's line for the product; 0 or less when there is none. */
	long getPackingNoteLine(long packingNoteID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * All lines of the packing note, for a multiread shipment.
	 */
	List<PackingNoteLine> loadALLForMultireadShipment(long packingNoteID) throws ServerArchipelException;

	/** The line with what invoicing its delivery on the invoice date needs. */
	PackingNoteLine loadMinimalInfoForPNLDelivInv(long packingNoteLineID, Date invoiceDate) throws ServerArchipelException;

	/** Adds the line's quantities to the matching line of the bulk packing note. */
	void synchronizeBulkPackingNoteLineAdd(long bulkPackingNoteID, PackingNoteLine packingNoteLine) throws ServerArchipelException;

	/** Sets (or, with add, adds to) the delivered amount of the line, or without deliveredAmount its delivered COG quantity. */
	void updateDeliveredQty(boolean deliveredAmount, int quantity, long packingNoteLineID, boolean add) throws ServerArchipelException;

	/** Sets the delivered quantities of the linked note's lines from their parent lines. */
	void updateDeliveredQtyOnLinkedPNline(long packingNoteID) throws ServerArchipelException;

	/** Sets the delivered amount of every line of the packing note to its ordered amount. */
	void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException;

	/** Sets the auto replacement and minimum quantities of the product's lines on the route control's packing note. */
	void updateLinesForUNIAutoReplacement(long routeControlID, long productID, long sizeID, long finishingMethodID, long customerID, int autoReplacementQty, int minimumQty, long packingNoteNumber) throws ServerArchipelException;

	/** The lines of the packing note for the packing assistant, with the customer's product settings. */
	ArrayList getPackingNoteLinesForPASA(long packingNoteID, long customerID, String status) throws ServerArchipelException;

	/** Links the packing note lines of the invoiced sales order lines to the invoice. */
	void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> salesHistoryLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** The ids of the packing notes of the invoiced sales order lines. */
	List<Long> getPackingNoteFromSalesOrder(ArrayList<DTOGarmentSalesHistory> salesHistoryLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Links the delivered wash lines of the invoice's customer and period to the invoice. */
	void updateInvoiceHeaderForDeliveredWashLines(long invoiceHeaderID) throws ServerArchipelException;

	/** Unlinks the delivered wash lines from the invoice. */
	void removeInvoiceHeaderForDeliveredWashLines(long invoiceHeaderID) throws ServerArchipelException;
}
