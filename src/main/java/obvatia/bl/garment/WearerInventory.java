/*
 * Persistent child record of one inventory line of a wearer employment. It holds the product,
 * size, finishing and emblem, the active period, and stock counts such as maximum, circulating and
 * temporary inventory. It also holds return and loss-charge quantities, invoice lines for charges,
 * rent-stop dates, product-conversion data, price records, and modification and credit lists.
 * Almost every member is a plain accessor that stores or returns a value unchanged and never
 * updates a related object. The two methods with logic are hasFlagReturnOldestOrNewestItems, which
 * reads selectFlagReturn, and fillDefaultValues, which resets the active period and four counters
 * for a new line.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class WearerInventory extends PersistentObject implements IPOChild
{
	/**
	 * actualPrice is held apart from defaultPrices; nothing checks that it is one of them or that
	 * its wearerInventory link points back to this line.
	 */
	private WearerInvPrice actualPrice;
	/**
	 * Null until set. The getter returns the stored list itself, so changes made through it change
	 * this line.
	 */
	private ArrayList<WearerInventoryModification> allModifications;
	/**
	 * changesPerWeek and maxInventory have old counterparts (oldChangesPerWeek, oldMaxInventory).
	 * Setting a current value does not copy the previous one, so each old field holds only what
	 * was last set there.
	 */
	private int changesPerWeek;
	/**
	 * circInvCOG, circInventory and circInvLease are three separate ints. None is computed from
	 * the others, so a total across them has to be summed by the reader.
	 */
	private int circInvCOG;
	private int circInventory;
	private ContractPurchaseOrder contractPurchaseOrder;
	/**
	 * Order and order line are separate references; nothing checks that the line belongs to the
	 * order.
	 */
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	/**
	 * The active period is two java.sql.Date objects returned as stored; nothing here checks that
	 * dateActive is before dateInActive.
	 */
	private Date dateActive;
	private Date dateInActive;
	/**
	 * Plain int, 0 until set, that nothing in this class subtracts from maxInventory.
	 */
	private int decreaseInventory;
	/**
	 * Null until set, and returned as the same list.
	 */
	private List<WearerInvPrice> defaultPrices;
	/**
	 * deliveredQtyPerInventory and returnedQty are separate ints; neither is updated when the
	 * other changes.
	 */
	private int deliveredQtyPerInventory;
	private int dispenseCredit;
	/**
	 * emblemTemplate and finishingMethod are plain references, null until set; nothing here checks
	 * that they fit the product.
	 */
	private EmblemTemplate emblemTemplate;
	private FinishingMethod finishingMethod;
	/**
	 * freeOfChargeQty and maxFreeOfCharge are separate ints; nothing keeps the first at or below
	 * the second.
	 */
	private int freeOfChargeQty;
	/**
	 * Declared long, unlike the int quantities around it, and 0 until set.
	 */
	private long issuedQuit;
	/**
	 * lossChargeDate, lossChargeInvoiceLine, lossChargeMaxInvoiceLine and lossChargedQty are
	 * independent, so recording an invoice line does not fill the date or quantity.
	 */
	private Date lossChargeDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private InvoiceLineProduct lossChargeMaxInvoiceLine;
	private int lossChargedQty;
	private int maxFreeOfCharge;
	private int maxInventory;
	/**
	 * Plain int, 0 until set, not checked against maxInventory.
	 */
	private int numberOfSubstitutes;
	private int oldChangesPerWeek;
	private int oldMaxInventory;
	/**
	 * Phase-in product and size are kept as code strings, not as Product or SizeDefinition
	 * objects, so they are not resolved or checked here.
	 */
	private String phaseInProductCode;
	private String phaseInSizeCode;
	private Product product;
	/**
	 * The three to-be-returned quantities are independent ints. fillDefaultValues resets only the
	 * decrease-max one, leaving the other two as they were.
	 */
	private int qtyToBeReturnedDecreaseFree;
	private int qtyToBeReturnedDecreaseMax;
	private int qtyToBeReturnedReplacement;
	private String remark;
	/**
	 * Holds an item id as a long, 0 until set.
	 */
	private long rentStopDeactivatedByItemID;
	/**
	 * A string held next to the boolean storeReplStillToBeCharged; setting one leaves the other
	 * unchanged.
	 */
	private String replStillToBeCharged;
	private int returnedQty;
	/**
	 * Season link, null until set; the active dates are not derived from it.
	 */
	private Season season;
	/**
	 * Plain int code. hasFlagReturnOldestOrNewestItems treats 2 and 3 specially, and the default 0
	 * counts as neither.
	 */
	private int selectFlagReturn;
	private SizeDefinition sizeDefinition;
	private QualityGrade specialGrade;
	/**
	 * A short, so an int value cast to short wraps outside -32768 to 32767.
	 */
	private short swingSuitStatus;
	/**
	 * temporaryMaxInventory is a separate int from maxInventory. fillDefaultValues sets both to 0,
	 * and nothing else relates them.
	 */
	private int temporaryMaxInventory;
	/**
	 * The start and end of the temporary rent stop are independent dates; nothing here checks
	 * their order or that both are set.
	 */
	private Date temporaryRentStopEndDate;
	private Date temporaryRentStopStartDate;
	/**
	 * Back link to the owning employment; setting it does not add this line to that employment's
	 * inventory list.
	 */
	private WearerEmployment wearerEmployment;
	/**
	 * Invoice category link, null until set, independent of the loss-charge invoice lines.
	 */
	private WearerInvoiceCategory wearerInvoiceCategory;
	/**
	 * The work order is held as one reference, while canceledWorkOrderNumbers keeps only numbers;
	 * setting either leaves the other unchanged.
	 */
	private WorkOrder workOrder;
	private boolean personalizedGarment;
	/**
	 * Boolean switches such as reactivate, personalizedGarment and orderViaWeb are false until
	 * set.
	 */
	private boolean reactivate;
	private boolean storeReplStillToBeCharged;
	/**
	 * Plain int counts, 0 until set, with no range check. assignedPoolItems, pendingOrder and
	 * toBeOrdered are not derived from maxInventory or circInventory.
	 */
	private int assignedPoolItems;
	/**
	 * Product conversion is described by a destination string and a start date; neither is checked
	 * against the phase-in codes.
	 */
	private String destinationProductConversion;
	private boolean orderViaWeb;
	private int pendingOrder;
	/**
	 * Raw ArrayList for the phase-in product and size descriptions. Element types are unchecked,
	 * so readers cast each element, and a mismatched element fails only when it is cast.
	 */
	private ArrayList phaseInProductDescriptions;
	private ArrayList phaseInSizeDescriptions;
	private Date startDateProductConversion;
	private int toBeOrdered;
	/**
	 * Null until set, and returned as the same list, not a copy.
	 */
	private ArrayList<WearerInventoryCredit> allWearerInventoryCredits;
	/**
	 * Holds the zero char until set; this class never writes a value here itself.
	 */
	private char dbFlag;
	/**
	 * Two extra dates held apart from dateActive and dateInActive; fillDefaultValues does not set
	 * them.
	 */
	private Date dummyFlagStartDate;
	private Date dummyFlagDecreaseStartDate;
	/**
	 * An int, not a boolean, and 0 until set.
	 */
	private int remove;
	/**
	 * The four loss maps are keyed by boxed Double, so lookups use Double.equals. This makes 0.0
	 * and -0.0 different keys, and a key computed as 0.1 + 0.2 does not match 0.3. Each map is
	 * null until set and is returned as the same object.
	 */
	private Map<Double, Integer> hashLossDecreaseInv;
	private Map<Double, Integer> hashLossInactivePLPC;
	private Map<Double, Integer> hashLossInactiveWearer;
	private Map<Double, Integer> hashLossReplacement;
	private int circInvLease;
	/**
	 * Two further invoice lines kept apart from lossChargeInvoiceLine and
	 * lossChargeMaxInvoiceLine; setting any one leaves the others unchanged.
	 */
	private InvoiceLineProduct decreaseLossChargeInvoiceLine;
	private InvoiceLineProduct dummyLossChargeInvoiceLine;
	/**
	 * One movement object per line, null until set.
	 */
	private WearerInventoryMovement movement;
	/**
	 * Boxed Long elements should be compared with equals, since == can fail outside the -128 to
	 * 127 range that the Long cache shares.
	 */
	private List<Long> canceledWorkOrderNumbers;

	public WearerInventory()
	{
		// A new line passes -1 as its id; the other constructor takes the id of an existing
		// record.
		super(-1);
	}

	public WearerInventory(long id)
	{
		super(id);
	}

	public WearerInvPrice getActualPrice()
	{
		return actualPrice;
	}

	public void setActualPrice(WearerInvPrice actualPrice)
	{
		this.actualPrice = actualPrice;
	}

	public ArrayList<WearerInventoryModification> getAllModifications()
	{
		return allModifications;
	}

	public void setAllModifications(ArrayList<WearerInventoryModification> allModifications)
	{
		this.allModifications = allModifications;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public int getCircInvCOG()
	{
		return circInvCOG;
	}

	public void setCircInvCOG(int circInvCOG)
	{
		this.circInvCOG = circInvCOG;
	}

	public int getCircInventory()
	{
		return circInventory;
	}

	public void setCircInventory(int circInventory)
	{
		this.circInventory = circInventory;
	}

	public ContractPurchaseOrder getContractPurchaseOrder()
	{
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder)
	{
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine()
	{
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine)
	{
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInActive()
	{
		return dateInActive;
	}

	public void setDateInActive(Date dateInActive)
	{
		this.dateInActive = dateInActive;
	}

	public int getDecreaseInventory()
	{
		return decreaseInventory;
	}

	public void setDecreaseInventory(int decreaseInventory)
	{
		this.decreaseInventory = decreaseInventory;
	}

	public List<WearerInvPrice> getDefaultPrices()
	{
		return defaultPrices;
	}

	public void setDefaultPrices(List<WearerInvPrice> defaultPrices)
	{
		this.defaultPrices = defaultPrices;
	}

	public int getDeliveredQtyPerInventory()
	{
		return deliveredQtyPerInventory;
	}

	public void setDeliveredQtyPerInventory(int deliveredQtyPerInventory)
	{
		this.deliveredQtyPerInventory = deliveredQtyPerInventory;
	}

	public int getDispenseCredit()
	{
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit)
	{
		this.dispenseCredit = dispenseCredit;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getFreeOfChargeQty()
	{
		return freeOfChargeQty;
	}

	public void setFreeOfChargeQty(int freeOfChargeQty)
	{
		this.freeOfChargeQty = freeOfChargeQty;
	}

	public long getIssuedQuit()
	{
		return issuedQuit;
	}

	public void setIssuedQuit(long issuedQuit)
	{
		this.issuedQuit = issuedQuit;
	}

	public Date getLossChargeDate()
	{
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate)
	{
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine()
	{
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
	{
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public InvoiceLineProduct getLossChargeMaxInvoiceLine()
	{
		return lossChargeMaxInvoiceLine;
	}

	public void setLossChargeMaxInvoiceLine(InvoiceLineProduct lossChargeMaxInvoiceLine)
	{
		this.lossChargeMaxInvoiceLine = lossChargeMaxInvoiceLine;
	}

	public int getLossChargedQty()
	{
		return lossChargedQty;
	}

	public void setLossChargedQty(int lossChargedQty)
	{
		this.lossChargedQty = lossChargedQty;
	}

	public int getMaxFreeOfCharge()
	{
		return maxFreeOfCharge;
	}

	public void setMaxFreeOfCharge(int maxFreeOfCharge)
	{
		this.maxFreeOfCharge = maxFreeOfCharge;
	}

	public int getMaxInventory()
	{
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory)
	{
		this.maxInventory = maxInventory;
	}

	public int getNumberOfSubstitutes()
	{
		return numberOfSubstitutes;
	}

	public void setNumberOfSubstitutes(int numberOfSubstitutes)
	{
		this.numberOfSubstitutes = numberOfSubstitutes;
	}

	public int getOldChangesPerWeek()
	{
		return oldChangesPerWeek;
	}

	public void setOldChangesPerWeek(int oldChangesPerWeek)
	{
		this.oldChangesPerWeek = oldChangesPerWeek;
	}

	public int getOldMaxInventory()
	{
		return oldMaxInventory;
	}

	public void setOldMaxInventory(int oldMaxInventory)
	{
		this.oldMaxInventory = oldMaxInventory;
	}

	public String getPhaseInProductCode()
	{
		return phaseInProductCode;
	}

	public void setPhaseInProductCode(String phaseInProductCode)
	{
		this.phaseInProductCode = phaseInProductCode;
	}

	public String getPhaseInSizeCode()
	{
		return phaseInSizeCode;
	}

	public void setPhaseInSizeCode(String phaseInSizeCode)
	{
		this.phaseInSizeCode = phaseInSizeCode;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQtyToBeReturnedDecreaseFree()
	{
		return qtyToBeReturnedDecreaseFree;
	}

	public void setQtyToBeReturnedDecreaseFree(int qtyToBeReturnedDecreaseFree)
	{
		this.qtyToBeReturnedDecreaseFree = qtyToBeReturnedDecreaseFree;
	}

	public int getQtyToBeReturnedDecreaseMax()
	{
		return qtyToBeReturnedDecreaseMax;
	}

	public void setQtyToBeReturnedDecreaseMax(int qtyToBeReturnedDecreaseMax)
	{
		this.qtyToBeReturnedDecreaseMax = qtyToBeReturnedDecreaseMax;
	}

	public int getQtyToBeReturnedReplacement()
	{
		return qtyToBeReturnedReplacement;
	}

	public void setQtyToBeReturnedReplacement(int qtyToBeReturnedReplacement)
	{
		this.qtyToBeReturnedReplacement = qtyToBeReturnedReplacement;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public long getRentStopDeactivatedByItemID()
	{
		return rentStopDeactivatedByItemID;
	}

	public void setRentStopDeactivatedByItemID(long rentStopDeactivatedByItemID)
	{
		this.rentStopDeactivatedByItemID = rentStopDeactivatedByItemID;
	}

	public String getReplStillToBeCharged()
	{
		return replStillToBeCharged;
	}

	public void setReplStillToBeCharged(String replStillToBeCharged)
	{
		this.replStillToBeCharged = replStillToBeCharged;
	}

	public int getReturnedQty()
	{
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty)
	{
		this.returnedQty = returnedQty;
	}

	public Season getSeason()
	{
		return season;
	}

	public void setSeason(Season season)
	{
		this.season = season;
	}

	public int getSelectFlagReturn()
	{
		return selectFlagReturn;
	}

	public void setSelectFlagReturn(int selectFlagReturn)
	{
		this.selectFlagReturn = selectFlagReturn;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public QualityGrade getSpecialGrade()
	{
		return specialGrade;
	}

	public void setSpecialGrade(QualityGrade specialGrade)
	{
		this.specialGrade = specialGrade;
	}

	public short getSwingSuitStatus()
	{
		return swingSuitStatus;
	}

	public void setSwingSuitStatus(short swingSuitStatus)
	{
		this.swingSuitStatus = swingSuitStatus;
	}

	public int getTemporaryMaxInventory()
	{
		return temporaryMaxInventory;
	}

	public void setTemporaryMaxInventory(int temporaryMaxInventory)
	{
		this.temporaryMaxInventory = temporaryMaxInventory;
	}

	public Date getTemporaryRentStopEndDate()
	{
		return temporaryRentStopEndDate;
	}

	public void setTemporaryRentStopEndDate(Date temporaryRentStopEndDate)
	{
		this.temporaryRentStopEndDate = temporaryRentStopEndDate;
	}

	public Date getTemporaryRentStopStartDate()
	{
		return temporaryRentStopStartDate;
	}

	public void setTemporaryRentStopStartDate(Date temporaryRentStopStartDate)
	{
		this.temporaryRentStopStartDate = temporaryRentStopStartDate;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInvoiceCategory getWearerInvoiceCategory()
	{
		return wearerInvoiceCategory;
	}

	public void setWearerInvoiceCategory(WearerInvoiceCategory wearerInvoiceCategory)
	{
		this.wearerInvoiceCategory = wearerInvoiceCategory;
	}

	public WorkOrder getWorkOrder()
	{
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
	}

	public boolean isPersonalizedGarment()
	{
		return personalizedGarment;
	}

	public void setPersonalizedGarment(boolean personalizedGarment)
	{
		this.personalizedGarment = personalizedGarment;
	}

	public boolean isReactivate()
	{
		return reactivate;
	}

	public void setReactivate(boolean reactivate)
	{
		this.reactivate = reactivate;
	}

	public boolean isStoreReplStillToBeCharged()
	{
		return storeReplStillToBeCharged;
	}

	public void setStoreReplStillToBeCharged(boolean storeReplStillToBeCharged)
	{
		this.storeReplStillToBeCharged = storeReplStillToBeCharged;
	}

	public void setAssignedPoolItems(int assignedPoolItems)
	{
		this.assignedPoolItems = assignedPoolItems;
	}

	public void setDestinationProductConversion(String destinationProductConversion)
	{
		this.destinationProductConversion = destinationProductConversion;
	}

	public void setOrderViaWeb(boolean orderViaWeb)
	{
		this.orderViaWeb = orderViaWeb;
	}

	public void setPendingOrder(int pendingOrder)
	{
		this.pendingOrder = pendingOrder;
	}

	public void setPhaseInProductDescriptions(ArrayList phaseInProductDescriptions)
	{
		this.phaseInProductDescriptions = phaseInProductDescriptions;
	}

	public void setPhaseInSizeDescriptions(ArrayList phaseInSizeDescriptions)
	{
		this.phaseInSizeDescriptions = phaseInSizeDescriptions;
	}

	public void setStartDateProductConversion(Date startDateProductConversion)
	{
		this.startDateProductConversion = startDateProductConversion;
	}

	public void setToBeOrdered(int toBeOrdered)
	{
		this.toBeOrdered = toBeOrdered;
	}

	public void setAllWearerInventoryCredits(ArrayList<WearerInventoryCredit> allWearerInventoryCredits)
	{
		this.allWearerInventoryCredits = allWearerInventoryCredits;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public int getAssignedPoolItems()
	{
		return assignedPoolItems;
	}

	public String getDestinationProductConversion()
	{
		return destinationProductConversion;
	}

	public boolean isOrderViaWeb()
	{
		return orderViaWeb;
	}

	public int getPendingOrder()
	{
		return pendingOrder;
	}

	public ArrayList getPhaseInProductDescriptions()
	{
		return phaseInProductDescriptions;
	}

	public ArrayList getPhaseInSizeDescriptions()
	{
		return phaseInSizeDescriptions;
	}

	public Date getStartDateProductConversion()
	{
		return startDateProductConversion;
	}

	public int getToBeOrdered()
	{
		return toBeOrdered;
	}

	public ArrayList<WearerInventoryCredit> getAllWearerInventoryCredits()
	{
		return allWearerInventoryCredits;
	}

	public void setDummyFlagStartDate(Date dummyFlagStartDate)
	{
		this.dummyFlagStartDate = dummyFlagStartDate;
	}

	public void setDummyFlagDecreaseStartDate(Date dummyFlagDecreaseStartDate)
	{
		this.dummyFlagDecreaseStartDate = dummyFlagDecreaseStartDate;
	}

	public Date getDummyFlagStartDate()
	{
		return dummyFlagStartDate;
	}

	public Date getDummyFlagDecreaseStartDate()
	{
		return dummyFlagDecreaseStartDate;
	}

	public int getRemove()
	{
		return remove;
	}

	public void setRemove(int remove)
	{
		this.remove = remove;
	}

	/** Whether the items to return are picked by their days in circulation: the oldest (2) or the newest (3) first. */
	public boolean hasFlagReturnOldestOrNewestItems()
	{
		// Any other code, including the default 0, gives false: a selectFlagReturn of 1 returns
		// false, and 3 returns true.
		return selectFlagReturn == 2 || selectFlagReturn == 3;
	}

	public Map<Double, Integer> getHashLossDecreaseInv()
	{
		return hashLossDecreaseInv;
	}

	public void setHashLossDecreaseInv(Map<Double, Integer> hashLossDecreaseInv)
	{
		this.hashLossDecreaseInv = hashLossDecreaseInv;
	}

	public Map<Double, Integer> getHashLossInactivePLPC()
	{
		return hashLossInactivePLPC;
	}

	public void setHashLossInactivePLPC(Map<Double, Integer> hashLossInactivePLPC)
	{
		this.hashLossInactivePLPC = hashLossInactivePLPC;
	}

	public Map<Double, Integer> getHashLossInactiveWearer()
	{
		return hashLossInactiveWearer;
	}

	public void setHashLossInactiveWearer(Map<Double, Integer> hashLossInactiveWearer)
	{
		this.hashLossInactiveWearer = hashLossInactiveWearer;
	}

	public Map<Double, Integer> getHashLossReplacement()
	{
		return hashLossReplacement;
	}

	public void setHashLossReplacement(Map<Double, Integer> hashLossReplacement)
	{
		this.hashLossReplacement = hashLossReplacement;
	}

	public int getCircInvLease()
	{
		return circInvLease;
	}

	public void setCircInvLease(int circInvLease)
	{
		this.circInvLease = circInvLease;
	}

	public InvoiceLineProduct getDecreaseLossChargeInvoiceLine()
	{
		return decreaseLossChargeInvoiceLine;
	}

	public void setDecreaseLossChargeInvoiceLine(InvoiceLineProduct decreaseLossChargeInvoiceLine)
	{
		this.decreaseLossChargeInvoiceLine = decreaseLossChargeInvoiceLine;
	}

	public InvoiceLineProduct getDummyLossChargeInvoiceLine()
	{
		return dummyLossChargeInvoiceLine;
	}

	public void setDummyLossChargeInvoiceLine(InvoiceLineProduct dummyLossChargeInvoiceLine)
	{
		this.dummyLossChargeInvoiceLine = dummyLossChargeInvoiceLine;
	}

	public WearerInventoryMovement getMovement()
	{
		return movement;
	}

	public void setMovement(WearerInventoryMovement movement)
	{
		this.movement = movement;
	}

	public List<Long> getCanceledWorkOrderNumbers()
	{
		return canceledWorkOrderNumbers;
	}

	public void setCanceledWorkOrderNumbers(List<Long> canceledWorkOrderNumbers)
	{
		this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
	}

	/** The values of a new line: active from today until the maximum date, nothing in circulation or to return yet. */
	public void fillDefaultValues()
	{
		// Both dates come from ABSDateUtils and replace whatever was set before, so
		// caller-specific dates must be set after this call, not before.
		setDateActive(obvatia.util.ABSDateUtils.getTruncSysdate());
		setDateInActive(obvatia.util.ABSDateUtils.getABSMaxDate());
		// Only these four counters are reset. changesPerWeek, the return quantities for
		// replacement and decrease-free, the dispense credit and the loss counts keep their
		// values.
		setMaxInventory(0);
		setCircInventory(0);
		setQtyToBeReturnedDecreaseMax(0);
		setTemporaryMaxInventory(0);
	}
}
