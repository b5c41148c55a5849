/*
 * Reason code as a persistent object with a description. It holds a code, many boolean switches
 * and a few int settings for callers to read, along with links to an external stock transaction
 * type, a purchase order priority and a rag reason link, and a list of stock rooms per reason
 * code. Every member is a plain getter or setter except addStockRoomsPerReasonCode, which appends
 * to the list; nothing is derived or checked.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class ReasonCode extends PersistentObjectDesc
{
	/**
	 * Kept as ints rather than booleans, so values other than 0 and 1 can be stored; they are 0
	 * until set.
	 */
	private int cancelInvoice;
	private int chargeResidualInsurance;
	private String code;
	/**
	 * Starts as an empty list, so adding works on a new reason code without calling the setter
	 * first.
	 */
	private ArrayList<StockroomsPerReasonCode> stockRoomsPerReasonCode = new ArrayList<StockroomsPerReasonCode>();
	/**
	 * This and the other references below are null until set and are stored as given.
	 */
	private ExtStockTransType extStockTransType;
	private int inventoryTrigger;
	private int invoiceAdjustment;
	private int invoiceCategory;
	private OrderPriority purchaseOrderPriority;
	private String reasonGroup;
	private ReasonLinkToRagReason reasonLinkToRagReason;
	private String sortAddress;
	/**
	 * Every boolean switch from here on is false on a new reason code until its setter runs.
	 */
	private boolean adjustCircFromFixedDelivery;
	private boolean adjustLoss;
	private boolean adjustReturned;
	private boolean affectCurrentInvoice;
	private boolean affectNextInvoice;
	private boolean allowPrepCharges;
	private boolean bypassInsuranceOnRA;
	private boolean calculateRentOnStock;
	private boolean cancelORPackDelNote;
	private boolean chargeEmblem;
	private boolean chargeExchangeCharge;
	private boolean chargeMBYO;
	private boolean chargeModification;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	private boolean correctDeliveryHistory;
	private boolean customerUndelivered;
	private boolean defaultReasonForLabeling;
	private boolean defaultReasonUndoReceivePO;
	private boolean defaultReceiveSDOPush;
	private boolean driverSales;
	private boolean excludeExcessCharge;
	private boolean excludeScrutinyCheck;
	private boolean exportToHandHeld;
	private boolean firstIssue;
	private boolean garmentReason;
	private boolean internetSelectable;
	private boolean linenReason;
	private boolean moveClientAdjustRent;
	private boolean multiReadRewash;
	private boolean packReason;
	private boolean phaseInOutProducts;
	private boolean processLostItems;
	private boolean reasonForAPO;
	private boolean reasonForCrediting;
	private boolean reasonForMainOrder;
	private boolean reasonMakeCOGUniqueItem;
	private boolean regPhysicalStockTrans;
	private boolean residentialReason;
	private boolean sampleIssue;
	private boolean serviceTruck;
	private boolean specialSizeCharge;
	private boolean stockInventoryTransaction;
	private boolean stockReplenishmentReason;
	/**
	 * getDescription and setDescription work on this field alone; it is null until set.
	 */
	private String description;
	/**
	 * The four priority fields are independent of purchaseOrderPriority above; setting one does
	 * not change the other.
	 */
	private boolean priorityActive;
	private String priorityCode;
	private String priorityColor;
	private String priorityDescription;
	/**
	 * 0 until set; nothing in this class orders reason codes by it.
	 */
	private int sequenceNumber;

	public ReasonCode()
	{
		// Passes -1 as the ID to the base class.
		super(-1);
	}

	public ReasonCode(long id)
	{
		// Takes the caller's ID; every other field starts at its default, and the list starts
		// empty.
		super(id);
	}

	public int getCancelInvoice()
	{
		return cancelInvoice;
	}

	/**
	 * Any int is stored unchanged.
	 */
	public void setCancelInvoice(int cancelInvoice)
	{
		this.cancelInvoice = cancelInvoice;
	}

	public int getChargeResidualInsurance()
	{
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance)
	{
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * The code text is stored as given, with no trimming or checks for null or duplicates.
	 */
	public void setCode(String code)
	{
		this.code = code;
	}

	public ExtStockTransType getExtStockTransType()
	{
		return extStockTransType;
	}

	public void setExtStockTransType(ExtStockTransType extStockTransType)
	{
		this.extStockTransType = extStockTransType;
	}

	public int getInventoryTrigger()
	{
		return inventoryTrigger;
	}

	public void setInventoryTrigger(int inventoryTrigger)
	{
		this.inventoryTrigger = inventoryTrigger;
	}

	public int getInvoiceAdjustment()
	{
		return invoiceAdjustment;
	}

	public void setInvoiceAdjustment(int invoiceAdjustment)
	{
		this.invoiceAdjustment = invoiceAdjustment;
	}

	public int getInvoiceCategory()
	{
		return invoiceCategory;
	}

	public void setInvoiceCategory(int invoiceCategory)
	{
		this.invoiceCategory = invoiceCategory;
	}

	public OrderPriority getPurchaseOrderPriority()
	{
		return purchaseOrderPriority;
	}

	/**
	 * Stores the caller's object itself, so later changes to that object show through this reason
	 * code.
	 */
	public void setPurchaseOrderPriority(OrderPriority purchaseOrderPriority)
	{
		this.purchaseOrderPriority = purchaseOrderPriority;
	}

	public String getReasonGroup()
	{
		return reasonGroup;
	}

	public void setReasonGroup(String reasonGroup)
	{
		this.reasonGroup = reasonGroup;
	}

	public ReasonLinkToRagReason getReasonLinkToRagReason()
	{
		return reasonLinkToRagReason;
	}

	public void setReasonLinkToRagReason(ReasonLinkToRagReason reasonLinkToRagReason)
	{
		this.reasonLinkToRagReason = reasonLinkToRagReason;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public boolean isAdjustCircFromFixedDelivery()
	{
		return adjustCircFromFixedDelivery;
	}

	public void setAdjustCircFromFixedDelivery(boolean adjustCircFromFixedDelivery)
	{
		this.adjustCircFromFixedDelivery = adjustCircFromFixedDelivery;
	}

	public boolean isAdjustLoss()
	{
		return adjustLoss;
	}

	public void setAdjustLoss(boolean adjustLoss)
	{
		this.adjustLoss = adjustLoss;
	}

	public boolean isAdjustReturned()
	{
		return adjustReturned;
	}

	public void setAdjustReturned(boolean adjustReturned)
	{
		this.adjustReturned = adjustReturned;
	}

	public boolean isAffectCurrentInvoice()
	{
		return affectCurrentInvoice;
	}

	public void setAffectCurrentInvoice(boolean affectCurrentInvoice)
	{
		this.affectCurrentInvoice = affectCurrentInvoice;
	}

	public boolean isAffectNextInvoice()
	{
		return affectNextInvoice;
	}

	public void setAffectNextInvoice(boolean affectNextInvoice)
	{
		this.affectNextInvoice = affectNextInvoice;
	}

	public boolean isAllowPrepCharges()
	{
		return allowPrepCharges;
	}

	public void setAllowPrepCharges(boolean allowPrepCharges)
	{
		this.allowPrepCharges = allowPrepCharges;
	}

	public boolean isBypassInsuranceOnRA()
	{
		return bypassInsuranceOnRA;
	}

	public void setBypassInsuranceOnRA(boolean bypassInsuranceOnRA)
	{
		this.bypassInsuranceOnRA = bypassInsuranceOnRA;
	}

	public boolean isCalculateRentOnStock()
	{
		return calculateRentOnStock;
	}

	public void setCalculateRentOnStock(boolean calculateRentOnStock)
	{
		this.calculateRentOnStock = calculateRentOnStock;
	}

	public boolean isCancelORPackDelNote()
	{
		return cancelORPackDelNote;
	}

	public void setCancelORPackDelNote(boolean cancelORPackDelNote)
	{
		this.cancelORPackDelNote = cancelORPackDelNote;
	}

	public boolean isChargeEmblem()
	{
		return chargeEmblem;
	}

	public void setChargeEmblem(boolean chargeEmblem)
	{
		this.chargeEmblem = chargeEmblem;
	}

	public boolean isChargeExchangeCharge()
	{
		return chargeExchangeCharge;
	}

	public void setChargeExchangeCharge(boolean chargeExchangeCharge)
	{
		this.chargeExchangeCharge = chargeExchangeCharge;
	}

	public boolean isChargeMBYO()
	{
		return chargeMBYO;
	}

	public void setChargeMBYO(boolean chargeMBYO)
	{
		this.chargeMBYO = chargeMBYO;
	}

	public boolean isChargeModification()
	{
		return chargeModification;
	}

	public void setChargeModification(boolean chargeModification)
	{
		this.chargeModification = chargeModification;
	}

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee()
	{
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee)
	{
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public boolean isCorrectDeliveryHistory()
	{
		return correctDeliveryHistory;
	}

	public void setCorrectDeliveryHistory(boolean correctDeliveryHistory)
	{
		this.correctDeliveryHistory = correctDeliveryHistory;
	}

	public boolean isCustomerUndelivered()
	{
		return customerUndelivered;
	}

	public void setCustomerUndelivered(boolean customerUndelivered)
	{
		this.customerUndelivered = customerUndelivered;
	}

	public boolean isDefaultReasonForLabeling()
	{
		return defaultReasonForLabeling;
	}

	public void setDefaultReasonForLabeling(boolean defaultReasonForLabeling)
	{
		this.defaultReasonForLabeling = defaultReasonForLabeling;
	}

	public boolean isDefaultReasonUndoReceivePO()
	{
		return defaultReasonUndoReceivePO;
	}

	public void setDefaultReasonUndoReceivePO(boolean defaultReasonUndoReceivePO)
	{
		this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
	}

	public boolean isDefaultReceiveSDOPush()
	{
		return defaultReceiveSDOPush;
	}

	public void setDefaultReceiveSDOPush(boolean defaultReceiveSDOPush)
	{
		this.defaultReceiveSDOPush = defaultReceiveSDOPush;
	}

	public boolean isDriverSales()
	{
		return driverSales;
	}

	public void setDriverSales(boolean driverSales)
	{
		this.driverSales = driverSales;
	}

	public boolean isExcludeExcessCharge()
	{
		return excludeExcessCharge;
	}

	public void setExcludeExcessCharge(boolean excludeExcessCharge)
	{
		this.excludeExcessCharge = excludeExcessCharge;
	}

	public boolean isExcludeScrutinyCheck()
	{
		return excludeScrutinyCheck;
	}

	public void setExcludeScrutinyCheck(boolean excludeScrutinyCheck)
	{
		this.excludeScrutinyCheck = excludeScrutinyCheck;
	}

	public boolean isExportToHandHeld()
	{
		return exportToHandHeld;
	}

	public void setExportToHandHeld(boolean exportToHandHeld)
	{
		this.exportToHandHeld = exportToHandHeld;
	}

	public boolean isFirstIssue()
	{
		return firstIssue;
	}

	public void setFirstIssue(boolean firstIssue)
	{
		this.firstIssue = firstIssue;
	}

	public boolean isGarmentReason()
	{
		return garmentReason;
	}

	public void setGarmentReason(boolean garmentReason)
	{
		this.garmentReason = garmentReason;
	}

	public boolean isInternetSelectable()
	{
		return internetSelectable;
	}

	public void setInternetSelectable(boolean internetSelectable)
	{
		this.internetSelectable = internetSelectable;
	}

	public boolean isLinenReason()
	{
		return linenReason;
	}

	public void setLinenReason(boolean linenReason)
	{
		this.linenReason = linenReason;
	}

	public boolean isMoveClientAdjustRent()
	{
		return moveClientAdjustRent;
	}

	public void setMoveClientAdjustRent(boolean moveClientAdjustRent)
	{
		this.moveClientAdjustRent = moveClientAdjustRent;
	}

	public boolean isMultiReadRewash()
	{
		return multiReadRewash;
	}

	public void setMultiReadRewash(boolean multiReadRewash)
	{
		this.multiReadRewash = multiReadRewash;
	}

	public boolean isPackReason()
	{
		return packReason;
	}

	public void setPackReason(boolean packReason)
	{
		this.packReason = packReason;
	}

	public boolean isPhaseInOutProducts()
	{
		return phaseInOutProducts;
	}

	public void setPhaseInOutProducts(boolean phaseInOutProducts)
	{
		this.phaseInOutProducts = phaseInOutProducts;
	}

	public boolean isProcessLostItems()
	{
		return processLostItems;
	}

	public void setProcessLostItems(boolean processLostItems)
	{
		this.processLostItems = processLostItems;
	}

	public boolean isReasonForAPO()
	{
		return reasonForAPO;
	}

	public void setReasonForAPO(boolean reasonForAPO)
	{
		this.reasonForAPO = reasonForAPO;
	}

	public boolean isReasonForCrediting()
	{
		return reasonForCrediting;
	}

	public void setReasonForCrediting(boolean reasonForCrediting)
	{
		this.reasonForCrediting = reasonForCrediting;
	}

	public boolean isReasonForMainOrder()
	{
		return reasonForMainOrder;
	}

	public void setReasonForMainOrder(boolean reasonForMainOrder)
	{
		this.reasonForMainOrder = reasonForMainOrder;
	}

	public boolean isReasonMakeCOGUniqueItem()
	{
		return reasonMakeCOGUniqueItem;
	}

	public void setReasonMakeCOGUniqueItem(boolean reasonMakeCOGUniqueItem)
	{
		this.reasonMakeCOGUniqueItem = reasonMakeCOGUniqueItem;
	}

	public boolean isRegPhysicalStockTrans()
	{
		return regPhysicalStockTrans;
	}

	public void setRegPhysicalStockTrans(boolean regPhysicalStockTrans)
	{
		this.regPhysicalStockTrans = regPhysicalStockTrans;
	}

	public boolean isResidentialReason()
	{
		return residentialReason;
	}

	public void setResidentialReason(boolean residentialReason)
	{
		this.residentialReason = residentialReason;
	}

	public boolean isSampleIssue()
	{
		return sampleIssue;
	}

	public void setSampleIssue(boolean sampleIssue)
	{
		this.sampleIssue = sampleIssue;
	}

	public boolean isServiceTruck()
	{
		return serviceTruck;
	}

	public void setServiceTruck(boolean serviceTruck)
	{
		this.serviceTruck = serviceTruck;
	}

	public boolean isSpecialSizeCharge()
	{
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge)
	{
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isStockInventoryTransaction()
	{
		return stockInventoryTransaction;
	}

	public void setStockInventoryTransaction(boolean stockInventoryTransaction)
	{
		this.stockInventoryTransaction = stockInventoryTransaction;
	}

	public boolean isStockReplenishmentReason()
	{
		return stockReplenishmentReason;
	}

	public void setStockReplenishmentReason(boolean stockReplenishmentReason)
	{
		this.stockReplenishmentReason = stockReplenishmentReason;
	}

	/**
	 * Stores the text as given, null included.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setPriorityActive(boolean priorityActive)
	{
		this.priorityActive = priorityActive;
	}

	public void setPriorityCode(String priorityCode)
	{
		this.priorityCode = priorityCode;
	}

	public void setPriorityColor(String priorityColor)
	{
		this.priorityColor = priorityColor;
	}

	public void setPriorityDescription(String priorityDescription)
	{
		this.priorityDescription = priorityDescription;
	}

	/**
	 * Any int is stored, negatives included.
	 */
	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	/** The stock rooms of this reason code per business unit. */
	public ArrayList<StockroomsPerReasonCode> getStockRoomsPerReasonCode()
	{
		// Returns the list itself rather than a copy, so changes made through it change this
		// reason code.
		return stockRoomsPerReasonCode;
	}

	public void setStockRoomsPerReasonCode(ArrayList<StockroomsPerReasonCode> stockRoomsPerReasonCode)
	{
		// Replaces the list with the caller's list; if that is null, a later
		// addStockRoomsPerReasonCode throws NullPointerException.
		this.stockRoomsPerReasonCode = stockRoomsPerReasonCode;
	}

	public void addStockRoomsPerReasonCode(StockroomsPerReasonCode stockRoomPerReasonCode)
	{
		// Appends without checking for null entries or duplicates, so an entry added twice appears
		// twice.
		stockRoomsPerReasonCode.add(stockRoomPerReasonCode);
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isPriorityActive()
	{
		return priorityActive;
	}

	public String getPriorityCode()
	{
		return priorityCode;
	}

	public String getPriorityColor()
	{
		return priorityColor;
	}

	public String getPriorityDescription()
	{
		return priorityDescription;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}
}
