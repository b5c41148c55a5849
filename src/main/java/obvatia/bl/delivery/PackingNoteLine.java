/*
 * Holds one line of a packing note: the product, size and finishing method it covers, its
 * quantities, prices, tax and reasons, and the per delivery-scheme lines under it. It is a
 * persistent child object with a back reference to its note. dbFlag records the pending database
 * change, which the line creator and the generation run set before the note is saved. The
 * accessors only read or write fields, and the collection getters hand out the live lists, so
 * changes made through them reach the line.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines of one note are told apart by product, size and finishing method; the line creator matches
 * them by ID, counting a missing size or finishing method as ID -1.
 */
public class PackingNoteLine extends PersistentObject implements IPOChild
{
	/**
	 * The line creator sets this on the lines it makes; lines built elsewhere carry whatever their
	 * builder sets.
	 */
	private PackingNote packingNote;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ProductListPerCustomer productListPerCustomer;
	private InvoiceHeader invoiceHeader;
	/**
	 * The line creator copies this from the note's origin when it makes a new line.
	 */
	private int origin;
	private int packingSequence;
	private int putUpType;
	private int standardAmount;
	private int variationAmount;
	private int toBeDeliveredAmount;
	/**
	 * Each clean count and each added item raises this. Clean counts also raise
	 * toBeDeliveredAmount by the same quantity, but added items leave it unchanged.
	 */
	private int deliveredAmount;
	private int deliveredCogQty;
	private int deliveredExclExcessQty;
	private int actualDelivery;
	private int prevActualDelivery;
	private int bundleQty;
	private long scannedBundles;
	/**
	 * Raised by the same quantity as deliveredAmount, but only for items added as scanned: adding
	 * 3 scanned and 2 unscanned items gives delivered 5 and scanned 3.
	 */
	private int scannedQty;
	/**
	 * amount is a primitive that starts at 0.0. price and priceCOG are Double objects that stay
	 * null until set, so unboxing them without a check throws NullPointerException.
	 */
	private double amount;
	private Double price;
	private Double priceCOG;
	/**
	 * A byte holds -128 to 127; a wider int cast into it wraps around, so 200 becomes -56.
	 */
	private byte discount;
	private String taxGroupCode;
	private double taxPercentage;
	private String customCode;
	private String customDesc;
	private String location;
	private String remarkForPackingInstructions;
	/**
	 * Both reason codes stay null until set; a line without an adjustment or free-of-charge reason
	 * keeps null.
	 */
	private ReasonCode adjustmentReason;
	private ReasonCode freeOfChargeReason;
	private int autoReplacementQty;
	private int replacementQty;
	private int replacementLossQty;
	private int cleanLoadQty;
	private int heavySoilQty;
	private int qtyFreeCleanChange;
	private int qtySold;
	private int updateRentQty;
	private int noChargeActiveSeason;
	private int noChargeFirstIssue;
	private int noChargeFirstIssueCog;
	private int noChargeGDDeliveryForPool;
	private int noChargeGDDeliveryForPoolCOG;
	private int noChargePrevRejected;
	private int noChargePrevShortage;
	private int noDeliveryAmount;
	private int noDeliveryAmountCOG;
	private boolean noDepartmentBudget;
	private boolean detPlantProductSettings;
	/**
	 * The substitute product and size IDs are primitives and start at 0 until set.
	 */
	private long substituteProductID;
	private long substituteSizeID;
	private Timestamp creationTimestamp;
	private long creationSystemUserId;
	/**
	 * Starts empty rather than null; the add method appends without checks, so repeats and null
	 * entries are kept.
	 */
	private List<PackingNoteLinePerDelScheme> allPackingNoteLinesPerDeliveryScheme = new ArrayList<>();
	private List<PnLinePerDelSchemeNonSee> allPnLinesPerDelSchemeNonSee = new ArrayList<>();
	/**
	 * Null until set, while rqaIDS and the work order ID lists start as empty lists.
	 */
	private DTONumber dtoRQA;
	private List<Long> rqaIDS = new ArrayList<>();
	private List<Long> workOrderLineIds = new ArrayList<>();
	private List<Long> workOrderLineEmblemIds = new ArrayList<>();
	/**
	 * 'X' until marked. The line creator flags a new line 'I' and a changed stored line 'U'. The
	 * generation run turns 'X' into 'U' or 'I', depending on whether its note already has an ID.
	 */
	private char dbFlag = 'X';

	/**
	 * Used for a new line that has no database ID yet; the line creator makes lines this way.
	 */
	public PackingNoteLine()
	{
	}

	/**
	 * For a line that already has a database ID; the ID is handed to the PersistentObject
	 * constructor.
	 */
	public PackingNoteLine(long id)
	{
		super(id);
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}

	public int getPutUpType()
	{
		return putUpType;
	}

	public void setPutUpType(int putUpType)
	{
		this.putUpType = putUpType;
	}

	public int getStandardAmount()
	{
		return standardAmount;
	}

	public void setStandardAmount(int standardAmount)
	{
		this.standardAmount = standardAmount;
	}

	public int getVariationAmount()
	{
		return variationAmount;
	}

	public void setVariationAmount(int variationAmount)
	{
		this.variationAmount = variationAmount;
	}

	/**
	 * Raised together with deliveredAmount by clean count deliveries; items added one by one leave
	 * it as it is.
	 */
	public int getToBeDeliveredAmount()
	{
		return toBeDeliveredAmount;
	}

	public void setToBeDeliveredAmount(int toBeDeliveredAmount)
	{
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}

	public int getDeliveredAmount()
	{
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount)
	{
		this.deliveredAmount = deliveredAmount;
	}

	public int getDeliveredCogQty()
	{
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(int deliveredCogQty)
	{
		this.deliveredCogQty = deliveredCogQty;
	}

	public int getDeliveredExclExcessQty()
	{
		return deliveredExclExcessQty;
	}

	public void setDeliveredExclExcessQty(int deliveredExclExcessQty)
	{
		this.deliveredExclExcessQty = deliveredExclExcessQty;
	}

	public int getActualDelivery()
	{
		return actualDelivery;
	}

	public void setActualDelivery(int actualDelivery)
	{
		this.actualDelivery = actualDelivery;
	}

	public int getPrevActualDelivery()
	{
		return prevActualDelivery;
	}

	public void setPrevActualDelivery(int prevActualDelivery)
	{
		this.prevActualDelivery = prevActualDelivery;
	}

	public int getBundleQty()
	{
		return bundleQty;
	}

	public void setBundleQty(int bundleQty)
	{
		this.bundleQty = bundleQty;
	}

	public long getScannedBundles()
	{
		return scannedBundles;
	}

	public void setScannedBundles(long scannedBundles)
	{
		this.scannedBundles = scannedBundles;
	}

	public int getScannedQty()
	{
		return scannedQty;
	}

	public void setScannedQty(int scannedQty)
	{
		this.scannedQty = scannedQty;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	/**
	 * May return null for a line without a price; callers must check before doing arithmetic with
	 * it.
	 */
	public Double getPrice()
	{
		return price;
	}

	public void setPrice(Double price)
	{
		this.price = price;
	}

	public Double getPriceCOG()
	{
		return priceCOG;
	}

	public void setPriceCOG(Double priceCOG)
	{
		this.priceCOG = priceCOG;
	}

	public byte getDiscount()
	{
		return discount;
	}

	public void setDiscount(byte discount)
	{
		this.discount = discount;
	}

	public String getTaxGroupCode()
	{
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode)
	{
		this.taxGroupCode = taxGroupCode;
	}

	public double getTaxPercentage()
	{
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage)
	{
		this.taxPercentage = taxPercentage;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDesc()
	{
		return customDesc;
	}

	public void setCustomDesc(String customDesc)
	{
		this.customDesc = customDesc;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getRemarkForPackingInstructions()
	{
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions)
	{
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public ReasonCode getAdjustmentReason()
	{
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason)
	{
		this.adjustmentReason = adjustmentReason;
	}

	public ReasonCode getFreeOfChargeReason()
	{
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason)
	{
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public int getAutoReplacementQty()
	{
		return autoReplacementQty;
	}

	public void setAutoReplacementQty(int autoReplacementQty)
	{
		this.autoReplacementQty = autoReplacementQty;
	}

	public int getReplacementQty()
	{
		return replacementQty;
	}

	public void setReplacementQty(int replacementQty)
	{
		this.replacementQty = replacementQty;
	}

	public int getReplacementLossQty()
	{
		return replacementLossQty;
	}

	public void setReplacementLossQty(int replacementLossQty)
	{
		this.replacementLossQty = replacementLossQty;
	}

	public int getCleanLoadQty()
	{
		return cleanLoadQty;
	}

	public void setCleanLoadQty(int cleanLoadQty)
	{
		this.cleanLoadQty = cleanLoadQty;
	}

	public int getHeavySoilQty()
	{
		return heavySoilQty;
	}

	public void setHeavySoilQty(int heavySoilQty)
	{
		this.heavySoilQty = heavySoilQty;
	}

	public int getQtyFreeCleanChange()
	{
		return qtyFreeCleanChange;
	}

	public void setQtyFreeCleanChange(int qtyFreeCleanChange)
	{
		this.qtyFreeCleanChange = qtyFreeCleanChange;
	}

	public int getQtySold()
	{
		return qtySold;
	}

	public void setQtySold(int qtySold)
	{
		this.qtySold = qtySold;
	}

	public int getUpdateRentQty()
	{
		return updateRentQty;
	}

	public void setUpdateRentQty(int updateRentQty)
	{
		this.updateRentQty = updateRentQty;
	}

	public int getNoChargeActiveSeason()
	{
		return noChargeActiveSeason;
	}

	public void setNoChargeActiveSeason(int noChargeActiveSeason)
	{
		this.noChargeActiveSeason = noChargeActiveSeason;
	}

	public int getNoChargeFirstIssue()
	{
		return noChargeFirstIssue;
	}

	public void setNoChargeFirstIssue(int noChargeFirstIssue)
	{
		this.noChargeFirstIssue = noChargeFirstIssue;
	}

	public int getNoChargeFirstIssueCog()
	{
		return noChargeFirstIssueCog;
	}

	public void setNoChargeFirstIssueCog(int noChargeFirstIssueCog)
	{
		this.noChargeFirstIssueCog = noChargeFirstIssueCog;
	}

	public int getNoChargeGDDeliveryForPool()
	{
		return noChargeGDDeliveryForPool;
	}

	public void setNoChargeGDDeliveryForPool(int noChargeGDDeliveryForPool)
	{
		this.noChargeGDDeliveryForPool = noChargeGDDeliveryForPool;
	}

	public int getNoChargeGDDeliveryForPoolCOG()
	{
		return noChargeGDDeliveryForPoolCOG;
	}

	public void setNoChargeGDDeliveryForPoolCOG(int noChargeGDDeliveryForPoolCOG)
	{
		this.noChargeGDDeliveryForPoolCOG = noChargeGDDeliveryForPoolCOG;
	}

	public int getNoChargePrevRejected()
	{
		return noChargePrevRejected;
	}

	public void setNoChargePrevRejected(int noChargePrevRejected)
	{
		this.noChargePrevRejected = noChargePrevRejected;
	}

	public int getNoChargePrevShortage()
	{
		return noChargePrevShortage;
	}

	public void setNoChargePrevShortage(int noChargePrevShortage)
	{
		this.noChargePrevShortage = noChargePrevShortage;
	}

	public int getNoDeliveryAmount()
	{
		return noDeliveryAmount;
	}

	public void setNoDeliveryAmount(int noDeliveryAmount)
	{
		this.noDeliveryAmount = noDeliveryAmount;
	}

	public int getNoDeliveryAmountCOG()
	{
		return noDeliveryAmountCOG;
	}

	public void setNoDeliveryAmountCOG(int noDeliveryAmountCOG)
	{
		this.noDeliveryAmountCOG = noDeliveryAmountCOG;
	}

	public boolean isNoDepartmentBudget()
	{
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget)
	{
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public boolean isDetPlantProductSettings()
	{
		return detPlantProductSettings;
	}

	public void setDetPlantProductSettings(boolean detPlantProductSettings)
	{
		this.detPlantProductSettings = detPlantProductSettings;
	}

	public long getSubstituteProductID()
	{
		return substituteProductID;
	}

	public void setSubstituteProductID(long substituteProductID)
	{
		this.substituteProductID = substituteProductID;
	}

	public long getSubstituteSizeID()
	{
		return substituteSizeID;
	}

	public void setSubstituteSizeID(long substituteSizeID)
	{
		this.substituteSizeID = substituteSizeID;
	}

	/**
	 * Null until set; nothing in this class fills it when the line is created.
	 */
	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public DTONumber getDtoRQA()
	{
		return dtoRQA;
	}

	public void setDtoRQA(DTONumber dtoRQA)
	{
		this.dtoRQA = dtoRQA;
	}

	/**
	 * Returns the field's list itself, not a copy; adding to it changes this line.
	 */
	public List<Long> getRqaIDS()
	{
		return rqaIDS;
	}

	/**
	 * Stores the given list itself; passing null makes later getRqaIDS calls return null instead
	 * of an empty list.
	 */
	public void setRqaIDS(List<Long> rqaIDS)
	{
		this.rqaIDS = rqaIDS;
	}

	/**
	 * Returns the live list, the same way getRqaIDS does; it is empty on a new line.
	 */
	public List<Long> getWorkOrderLineIds()
	{
		return workOrderLineIds;
	}

	/**
	 * Replaces the list reference; null is stored as given.
	 */
	public void setWorkOrderLineIds(List<Long> workOrderLineIds)
	{
		this.workOrderLineIds = workOrderLineIds;
	}

	/**
	 * Returns the live list, empty on a new line; callers share it with the line.
	 */
	public List<Long> getWorkOrderLineEmblemIds()
	{
		return workOrderLineEmblemIds;
	}

	/**
	 * Replaces the list reference; null is stored as given.
	 */
	public void setWorkOrderLineEmblemIds(List<Long> workOrderLineEmblemIds)
	{
		this.workOrderLineEmblemIds = workOrderLineEmblemIds;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	/**
	 * Any char is accepted; the shown code uses only 'X', 'I' and 'U', and treats 'X' as not yet
	 * marked.
	 */
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/**
	 * 0 until set, like the other primitive ID fields.
	 */
	public long getCreationSystemUserId()
	{
		return creationSystemUserId;
	}

	public void setCreationSystemUserId(long creationSystemUserId)
	{
		this.creationSystemUserId = creationSystemUserId;
	}

	/** The line's delivered quantities per delivery scheme. */
	public List<PackingNoteLinePerDelScheme> getAllPackingNoteLinesPerDeliveryScheme()
	{
		return allPackingNoteLinesPerDeliveryScheme;
	}

	/**
	 * Appends to the live list; the added line is not linked back to this line here.
	 */
	public void addPackingNoteLinePerDeliveryScheme(PackingNoteLinePerDelScheme linePerDeliveryScheme)
	{
		allPackingNoteLinesPerDeliveryScheme.add(linePerDeliveryScheme);
	}

	/**
	 * Returns the live list, which is empty on a new line.
	 */
	public List<PnLinePerDelSchemeNonSee> getAllPnLinesPerDelSchemeNonSee()
	{
		return allPnLinesPerDelSchemeNonSee;
	}

	/**
	 * Appends without checks, so a repeat or a null entry is kept.
	 */
	public void addPnLinePerDelSchemeNonSee(PnLinePerDelSchemeNonSee lineNonSee)
	{
		allPnLinesPerDelSchemeNonSee.add(lineNonSee);
	}
}
