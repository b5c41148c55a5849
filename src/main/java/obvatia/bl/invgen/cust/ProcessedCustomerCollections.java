/*
 * Holds, for one customer's invoice generation, a separate list for each kind of source record or
 * item taken onto an invoice. These cover delivery notes, weighing tickets, history lines, wearer
 * inventories, order lines, buyout and loss items, and not-charged lines. Each getter returns the
 * list it holds, not a copy, so line generators record what they charged by adding to it directly.
 * Each setter replaces the held list with the one given. Several lists share an element type and
 * differ only in which list a record is in, so the charge a record went to is known only from the
 * list chosen.
 */
package obvatia.bl.invgen.cust;

import java.util.ArrayList;

import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;

/**
 * The source documents and items the invoices of one customer took in; after the invoice is saved they are
 * marked as invoiced. Every list starts empty.
 */
public class ProcessedCustomerCollections {

	/** delivery notes invoiced */
	private ArrayList<PackingNote> processedDeliveryNotes = new ArrayList<>();
	/** soil weighing tickets invoiced */
	private ArrayList<WeighingTicket> processedSoilTickets = new ArrayList<>();
	/** clean weighing tickets invoiced */
	private ArrayList<WeighingTicket> processedCleanTickets = new ArrayList<>();
	/** garment sales history lines invoiced */
	private ArrayList<GarmentSalesHistory> salesHistoryLines = new ArrayList<>();
	/** miscellaneous charges invoiced */
	private ArrayList<MiscellaneousCharge> miscLines = new ArrayList<>();
	/** issue history lines invoiced */
	private ArrayList<IssueHistory> issueHistories = new ArrayList<>();
	/** issue history lines invoiced for the special size charge */
	private ArrayList<IssueHistory> issueHistoriesForSpecialSizeCharge = new ArrayList<>();
	/** issue history lines invoiced for the exchange charge */
	private ArrayList<IssueHistory> issueHistoriesForExchangeCharge = new ArrayList<>();
	/** emblem history lines invoiced */
	private ArrayList<EmblemHistory> emblemHistories = new ArrayList<>();
	/** restocking charges invoiced */
	private ArrayList<OutOfCirculationHistory> restockingLines = new ArrayList<>();
	/** remaining value charges invoiced */
	private ArrayList<OutOfCirculationHistory> remainingValueLines = new ArrayList<>();
	/** lease lines invoiced */
	private ArrayList<SQLease> sqLeaseItemsLines = new ArrayList<>();
	/** repairs invoiced */
	private ArrayList<RepairHistory> repairLines = new ArrayList<>();
	/** wearer inventories whose swing suit set was charged */
	private ArrayList<WearerInventory> processedWearerInventories = new ArrayList<>();
	/** wearer inventories whose delivered quantity was invoiced */
	private ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<>();
	/** wearer inventories charged for loss */
	private ArrayList<WearerInventory> processedLossWearerInventories = new ArrayList<>();
	/** wearer inventories charged for loss of replaced items */
	private ArrayList<WearerInventory> processedLossWearerInventoriesR = new ArrayList<>();
	/** wearer inventories charged for loss on their max inventory */
	private ArrayList<WearerInventory> processedLossWearerInventoriesBasedOnMax = new ArrayList<>();
	/** wearer inventories charged for loss of a max inventory decrease */
	private ArrayList<WearerInventory> processedLossDecreaseWearerInventories = new ArrayList<>();
	/** wearer inventories registered as not charged loss on a periodical invoice */
	private ArrayList<WearerInventory> processedNotChargedPeriodicalLossWearerInventories = new ArrayList<>();
	/** sales and credit note lines invoiced */
	private ArrayList<WorkOrderLine> salesAndCreditNotesInvoiced = new ArrayList<>();
	/** sales order lines invoiced */
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced = new ArrayList<>();
	/** emblems of sales order lines invoiced */
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced = new ArrayList<>();
	/** unique items charged for merchandise buyout */
	private ArrayList<Object> processedUniqueItemMBYO = new ArrayList<>();
	/** non unique items charged for merchandise buyout */
	private ArrayList<Object> processedNonUniqueItemMBYO = new ArrayList<>();
	/** non garment items charged for merchandise buyout */
	private ArrayList<Object> processedNonGarmentItemMBYO = new ArrayList<>();
	/** unique item losses credited (loss for pool) */
	private ArrayList<Object> uiLossCredit = new ArrayList<>();
	/** unique item losses charged (loss for pool) */
	private ArrayList<Object> uiLossForPool = new ArrayList<>();
	/** not charged invoice lines to store with the invoice */
	private ArrayList<NotChargedInvoiceLine> notChargedInvoiceLineCollection = new ArrayList<>();
	/** not charged lines of a periodical invoice */
	private ArrayList<DTONotChargedPeriodicalInvoiceLine> processedNotChargedPeriodicalInvoiceLines = new ArrayList<>();

	/**
	 * Callers add to the returned list directly; the held list and the caller's reference are the
	 * same object.
	 */
	public ArrayList<PackingNote> getProcessedDeliveryNotes() {
		return processedDeliveryNotes;
	}

	/**
	 * Keeps the given list itself. A list fetched from the getter before this call is no longer
	 * the one held, and anything added to it afterwards is not seen by this object.
	 */
	public void setProcessedDeliveryNotes(ArrayList<PackingNote> processedDeliveryNotes) {
		this.processedDeliveryNotes = processedDeliveryNotes;
	}

	/**
	 * Soil and clean tickets share the WeighingTicket type; these two lists keep which side of the
	 * weighing a ticket was invoiced for.
	 */
	public ArrayList<WeighingTicket> getProcessedSoilTickets() {
		return processedSoilTickets;
	}

	public void setProcessedSoilTickets(ArrayList<WeighingTicket> processedSoilTickets) {
		this.processedSoilTickets = processedSoilTickets;
	}

	/**
	 * Adding a ticket here rather than to the soil list is what records it as a clean ticket; the
	 * code here does not look at the ticket itself.
	 */
	public ArrayList<WeighingTicket> getProcessedCleanTickets() {
		return processedCleanTickets;
	}

	public void setProcessedCleanTickets(ArrayList<WeighingTicket> processedCleanTickets) {
		this.processedCleanTickets = processedCleanTickets;
	}

	/**
	 * Holds GarmentSalesHistory entities, unlike the two sales order lists further down, which
	 * hold DTOGarmentSalesHistory objects.
	 */
	public ArrayList<GarmentSalesHistory> getSalesHistoryLines() {
		return salesHistoryLines;
	}

	public void setSalesHistoryLines(ArrayList<GarmentSalesHistory> salesHistoryLines) {
		this.salesHistoryLines = salesHistoryLines;
	}

	public ArrayList<MiscellaneousCharge> getMiscLines() {
		return miscLines;
	}

	public void setMiscLines(ArrayList<MiscellaneousCharge> miscLines) {
		this.miscLines = miscLines;
	}

	/**
	 * Three lists hold IssueHistory records: one for the issue charge itself, and one each for the
	 * special size and exchange charges. Nothing here keeps a record out of more than one of them.
	 */
	public ArrayList<IssueHistory> getIssueHistories() {
		return issueHistories;
	}

	public void setIssueHistories(ArrayList<IssueHistory> issueHistories) {
		this.issueHistories = issueHistories;
	}

	public ArrayList<IssueHistory> getIssueHistoriesForSpecialSizeCharge() {
		return issueHistoriesForSpecialSizeCharge;
	}

	public void setIssueHistoriesForSpecialSizeCharge(ArrayList<IssueHistory> issueHistoriesForSpecialSizeCharge) {
		this.issueHistoriesForSpecialSizeCharge = issueHistoriesForSpecialSizeCharge;
	}

	public ArrayList<IssueHistory> getIssueHistoriesForExchangeCharge() {
		return issueHistoriesForExchangeCharge;
	}

	public void setIssueHistoriesForExchangeCharge(ArrayList<IssueHistory> issueHistoriesForExchangeCharge) {
		this.issueHistoriesForExchangeCharge = issueHistoriesForExchangeCharge;
	}

	public ArrayList<EmblemHistory> getEmblemHistories() {
		return emblemHistories;
	}

	public void setEmblemHistories(ArrayList<EmblemHistory> emblemHistories) {
		this.emblemHistories = emblemHistories;
	}

	/**
	 * Restocking and remaining value lines are both OutOfCirculationHistory records; which charge
	 * a record was invoiced for shows only by the list it sits in.
	 */
	public ArrayList<OutOfCirculationHistory> getRestockingLines() {
		return restockingLines;
	}

	public void setRestockingLines(ArrayList<OutOfCirculationHistory> restockingLines) {
		this.restockingLines = restockingLines;
	}

	public ArrayList<OutOfCirculationHistory> getRemainingValueLines() {
		return remainingValueLines;
	}

	public void setRemainingValueLines(ArrayList<OutOfCirculationHistory> remainingValueLines) {
		this.remainingValueLines = remainingValueLines;
	}

	public ArrayList<SQLease> getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	public void setSqLeaseItemsLines(ArrayList<SQLease> sqLeaseItemsLines) {
		this.sqLeaseItemsLines = sqLeaseItemsLines;
	}

	public ArrayList<RepairHistory> getRepairLines() {
		return repairLines;
	}

	public void setRepairLines(ArrayList<RepairHistory> repairLines) {
		this.repairLines = repairLines;
	}

	/**
	 * First of six lists of WearerInventory, each for a different charge: set charge, delivered
	 * quantity, loss, loss of replaced items, loss on max inventory, and loss of a max decrease.
	 */
	public ArrayList<WearerInventory> getProcessedWearerInventories() {
		return processedWearerInventories;
	}

	public void setProcessedWearerInventories(ArrayList<WearerInventory> processedWearerInventories) {
		this.processedWearerInventories = processedWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedWearerInventoriesForDeliveredQty() {
		return processedWearerInventoriesForDeliveredQty;
	}

	public void setProcessedWearerInventoriesForDeliveredQty(ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty) {
		this.processedWearerInventoriesForDeliveredQty = processedWearerInventoriesForDeliveredQty;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventories() {
		return processedLossWearerInventories;
	}

	public void setProcessedLossWearerInventories(ArrayList<WearerInventory> processedLossWearerInventories) {
		this.processedLossWearerInventories = processedLossWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesR() {
		return processedLossWearerInventoriesR;
	}

	public void setProcessedLossWearerInventoriesR(ArrayList<WearerInventory> processedLossWearerInventoriesR) {
		this.processedLossWearerInventoriesR = processedLossWearerInventoriesR;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesBasedOnMax() {
		return processedLossWearerInventoriesBasedOnMax;
	}

	public void setProcessedLossWearerInventoriesBasedOnMax(ArrayList<WearerInventory> processedLossWearerInventoriesBasedOnMax) {
		this.processedLossWearerInventoriesBasedOnMax = processedLossWearerInventoriesBasedOnMax;
	}

	public ArrayList<WearerInventory> getProcessedLossDecreaseWearerInventories() {
		return processedLossDecreaseWearerInventories;
	}

	public void setProcessedLossDecreaseWearerInventories(ArrayList<WearerInventory> processedLossDecreaseWearerInventories) {
		this.processedLossDecreaseWearerInventories = processedLossDecreaseWearerInventories;
	}

	/**
	 * The five inventory lists above record charges made; this one records losses left uncharged,
	 * so its entries mean something different from theirs.
	 */
	public ArrayList<WearerInventory> getProcessedNotChargedPeriodicalLossWearerInventories() {
		return processedNotChargedPeriodicalLossWearerInventories;
	}

	public void setProcessedNotChargedPeriodicalLossWearerInventories(ArrayList<WearerInventory> processedNotChargedPeriodicalLossWearerInventories) {
		this.processedNotChargedPeriodicalLossWearerInventories = processedNotChargedPeriodicalLossWearerInventories;
	}

	/**
	 * WorkOrderLine entries from both sales notes and credit notes go into this one list.
	 */
	public ArrayList<WorkOrderLine> getSalesAndCreditNotesInvoiced() {
		return salesAndCreditNotesInvoiced;
	}

	public void setSalesAndCreditNotesInvoiced(ArrayList<WorkOrderLine> salesAndCreditNotesInvoiced) {
		this.salesAndCreditNotesInvoiced = salesAndCreditNotesInvoiced;
	}

	/**
	 * The two sales order lists hold DTOGarmentSalesHistory objects, one for the lines and one for
	 * their emblems.
	 */
	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLinesInvoiced() {
		return gshForSalesOrderLinesInvoiced;
	}

	public void setGshForSalesOrderLinesInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced) {
		this.gshForSalesOrderLinesInvoiced = gshForSalesOrderLinesInvoiced;
	}

	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLineEmblemsInvoiced() {
		return gshForSalesOrderLineEmblemsInvoiced;
	}

	public void setGshForSalesOrderLineEmblemsInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced) {
		this.gshForSalesOrderLineEmblemsInvoiced = gshForSalesOrderLineEmblemsInvoiced;
	}

	/**
	 * The three buyout lists and the two loss lists below are typed ArrayList<Object>. Any object
	 * can be added to them, the compiler checks nothing, and readers must cast what they take out.
	 */
	public ArrayList<Object> getProcessedUniqueItemMBYO() {
		return processedUniqueItemMBYO;
	}

	/**
	 * Only an ArrayList<Object> is accepted; an ArrayList with a narrower element type does not
	 * compile as the argument.
	 */
	public void setProcessedUniqueItemMBYO(ArrayList<Object> processedUniqueItemMBYO) {
		this.processedUniqueItemMBYO = processedUniqueItemMBYO;
	}

	public ArrayList<Object> getProcessedNonUniqueItemMBYO() {
		return processedNonUniqueItemMBYO;
	}

	public void setProcessedNonUniqueItemMBYO(ArrayList<Object> processedNonUniqueItemMBYO) {
		this.processedNonUniqueItemMBYO = processedNonUniqueItemMBYO;
	}

	public ArrayList<Object> getProcessedNonGarmentItemMBYO() {
		return processedNonGarmentItemMBYO;
	}

	public void setProcessedNonGarmentItemMBYO(ArrayList<Object> processedNonGarmentItemMBYO) {
		this.processedNonGarmentItemMBYO = processedNonGarmentItemMBYO;
	}

	/**
	 * uiLossCredit and uiLossForPool split unique item losses into credited and charged, again by
	 * list alone.
	 */
	public ArrayList<Object> getUiLossCredit() {
		return uiLossCredit;
	}

	public void setUiLossCredit(ArrayList<Object> uiLossCredit) {
		this.uiLossCredit = uiLossCredit;
	}

	public ArrayList<Object> getUiLossForPool() {
		return uiLossForPool;
	}

	public void setUiLossForPool(ArrayList<Object> uiLossForPool) {
		this.uiLossForPool = uiLossForPool;
	}

	/**
	 * NotChargedInvoiceLine entities collected to be stored with the invoice, kept apart from the
	 * periodical lines of the last list.
	 */
	public ArrayList<NotChargedInvoiceLine> getNotChargedInvoiceLineCollection() {
		return notChargedInvoiceLineCollection;
	}

	/**
	 * Passing null here, as to any setter of this class, makes the getter return null, and a
	 * caller that then adds to the list throws NullPointerException. The empty starting lists hold
	 * only until a setter replaces them.
	 */
	public void setNotChargedInvoiceLineCollection(ArrayList<NotChargedInvoiceLine> notChargedInvoiceLineCollection) {
		this.notChargedInvoiceLineCollection = notChargedInvoiceLineCollection;
	}

	/**
	 * The last list holds DTONotChargedPeriodicalInvoiceLine objects, a different type from the
	 * NotChargedInvoiceLine entities of the list above.
	 */
	public ArrayList<DTONotChargedPeriodicalInvoiceLine> getProcessedNotChargedPeriodicalInvoiceLines() {
		return processedNotChargedPeriodicalInvoiceLines;
	}

	/**
	 * Like every setter here it swaps the reference and keeps no copy, so later changes the caller
	 * makes to the list show up through the getter.
	 */
	public void setProcessedNotChargedPeriodicalInvoiceLines(ArrayList<DTONotChargedPeriodicalInvoiceLine> processedNotChargedPeriodicalInvoiceLines) {
		this.processedNotChargedPeriodicalInvoiceLines = processedNotChargedPeriodicalInvoiceLines;
	}
}
