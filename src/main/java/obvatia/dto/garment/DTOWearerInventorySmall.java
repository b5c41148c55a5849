/*
 * Carries one wearer inventory line: the owning employment, the product with its size, finishing
 * method and up to three modifications, quantity limits, active and temporary rent-stop dates,
 * season data, price and the contract purchase order it falls under. The long constructor sets
 * twenty-seven of these fields. issuedQuit, lockerBank, lockerLocker, oldMaxInventory,
 * replStillToBeCharged, systemUserID, timestamp, wearerInvoiceCategory and the three
 * product...Defined flags are filled only through setters. Every accessor reads or writes one
 * field without validation, so this class enforces no ordering between quantities or dates.
 */
package obvatia.dto.garment;

import obvatia.dto.DTOCode;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOWearerInventorySmall implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Named dispensecredit here, with getDispensecredit/setDispensecredit, while
	 * DTOWearerEmploymentSmall has its own dispenseCredit; the two are separate values on separate
	 * objects.
	 */
	private int dispensecredit;
	/**
	 * A boxed Double, so unlike the primitive fields it may hold null; unboxing a null into a
	 * double throws NullPointerException.
	 */
	private Double actualPrice;
	private String seasonTypeDescription;

	private int changesPerWeek;
	private int circInventory;
	/**
	 * The order and its line are stored separately, and nothing here checks that the line belongs
	 * to the order.
	 */
	private DTOContractPurchaseOrder contractPurchaseOrder;
	private DTOContractPurchaseOrderLine contractPurchaseOrderLine;
	/**
	 * java.sql.Date values as used by JDBC; no check keeps dateInactive on or after dateActive.
	 */
	private Date dateActive;
	private Date dateInactive;
	private DTOCode emblemTemplate;
	private DTOCode finishingMethod;
	/**
	 * freeOfChargeQty, maxFreeOfCharge and maxInventory are independent ints, and no code here
	 * keeps freeOfChargeQty at or below maxFreeOfCharge.
	 */
	private int freeOfChargeQty;
	private long id;
	/**
	 * Only setIssuedQuit writes this field, so it is 0 after every constructor.
	 */
	private int issuedQuit;
	/**
	 * lockerBank and lockerLocker are free strings filled only through setters; this class does
	 * not link them to the employment's locker code.
	 */
	private String lockerBank;
	private String lockerLocker;
	private int maxFreeOfCharge;
	private int maxInventory;
	/**
	 * Declared long while maxInventory is int. Copying maxInventory into this field widens without
	 * loss, but copying this value back into maxInventory needs an explicit cast and truncates
	 * above Integer.MAX_VALUE.
	 */
	private long oldMaxInventory;
	private DTOCode product;
	private String remark;
	/**
	 * Stored as a String rather than a number or boolean; only setReplStillToBeCharged fills it.
	 */
	private String replStillToBeCharged;
	private String seasonCode;
	private DTOCode sizeDefinition;
	private DTOCode specialGrade;
	/**
	 * systemUserID and timestamp are filled only through setters and stay 0 and null after
	 * construction.
	 */
	private long systemUserID;
	/**
	 * The end date is declared before the start date, while the constructor takes the start date
	 * first; nothing here checks that the start falls on or before the end.
	 */
	private Date temporaryRentStopEndDate;
	private Date temporaryRentStopStartDate;
	private Timestamp timestamp;
	/**
	 * Links to the small employment form, which holds no reference back to this line; only
	 * DTOWearerEmployment carries a link from an employment to an inventory line.
	 */
	private DTOWearerEmploymentSmall wearerEmployment;
	/**
	 * The three modification codes are fixed slots rather than a list, so a fourth modification
	 * has no place to go.
	 */
	private DTOCode wearerInventoryModification1;
	private DTOCode wearerInventoryModification2;
	private DTOCode wearerInventoryModification3;
	/**
	 * Not taken by the long constructor, so it stays null until setWearerInvoiceCategory is
	 * called.
	 */
	private DTOCode wearerInvoiceCategory;
	private boolean personalizedGarment;
	/**
	 * Plain booleans; the three product...Defined flags are false after every constructor and
	 * change only through their setters.
	 */
	private boolean productDefined;
	private boolean productSizeDefined;
	private boolean productSizeFmDefined;

	/**
	 * Parameters follow the order of the assignments below, not the order of the field
	 * declarations. Several adjacent parameters share the DTOCode, int or Date type, so a swapped
	 * pair compiles without error.
	 */
	public DTOWearerInventorySmall(long id, DTOWearerEmploymentSmall wearerEmployment, int circInventory, int changesPerWeek, DTOCode product, DTOCode sizeDefinition, DTOCode finishingMethod, DTOCode wearerInventoryModification1, DTOCode wearerInventoryModification2, DTOCode wearerInventoryModification3, int maxInventory, int freeOfChargeQty, int maxFreeOfCharge, DTOCode specialGrade, DTOCode emblemTemplate, Date dateActive, Date dateInactive, String seasonCode, String seasonTypeDescription, Date temporaryRentStopStartDate, Date temporaryRentStopEndDate, String remark, int dispensecredit, boolean personalizedGarment, Double actualPrice, DTOContractPurchaseOrder contractPurchaseOrder, DTOContractPurchaseOrderLine contractPurchaseOrderLine)
	{
		this.id = id;
		this.wearerEmployment = wearerEmployment;
		this.circInventory = circInventory;
		this.changesPerWeek = changesPerWeek;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		this.wearerInventoryModification1 = wearerInventoryModification1;
		this.wearerInventoryModification2 = wearerInventoryModification2;
		this.wearerInventoryModification3 = wearerInventoryModification3;
		this.maxInventory = maxInventory;
		this.freeOfChargeQty = freeOfChargeQty;
		this.maxFreeOfCharge = maxFreeOfCharge;
		this.specialGrade = specialGrade;
		this.emblemTemplate = emblemTemplate;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.seasonCode = seasonCode;
		this.seasonTypeDescription = seasonTypeDescription;
		this.temporaryRentStopStartDate = temporaryRentStopStartDate;
		this.temporaryRentStopEndDate = temporaryRentStopEndDate;
		this.remark = remark;
		this.dispensecredit = dispensecredit;
		this.personalizedGarment = personalizedGarment;
		this.actualPrice = actualPrice;
		this.contractPurchaseOrder = contractPurchaseOrder;
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	/**
	 * Leaves every field null, 0 or false, including wearerEmployment and product.
	 */
	public DTOWearerInventorySmall()
	{
	}

	/**
	 * Sets only the id; all other fields keep their defaults.
	 */
	public DTOWearerInventorySmall(long id)
	{
		this.id = id;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public int getCircInventory()
	{
		return circInventory;
	}

	public void setCircInventory(int circInventory)
	{
		this.circInventory = circInventory;
	}

	public DTOContractPurchaseOrder getContractPurchaseOrder()
	{
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(DTOContractPurchaseOrder contractPurchaseOrder)
	{
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public DTOContractPurchaseOrderLine getContractPurchaseOrderLine()
	{
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(DTOContractPurchaseOrderLine contractPurchaseOrderLine)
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

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public DTOCode getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(DTOCode emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public DTOCode getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(DTOCode finishingMethod)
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

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public int getIssuedQuit()
	{
		return issuedQuit;
	}

	public void setIssuedQuit(int issuedQuit)
	{
		this.issuedQuit = issuedQuit;
	}

	public String getLockerBank()
	{
		return lockerBank;
	}

	public void setLockerBank(String lockerBank)
	{
		this.lockerBank = lockerBank;
	}

	public String getLockerLocker()
	{
		return lockerLocker;
	}

	public void setLockerLocker(String lockerLocker)
	{
		this.lockerLocker = lockerLocker;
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

	public long getOldMaxInventory()
	{
		return oldMaxInventory;
	}

	public void setOldMaxInventory(long oldMaxInventory)
	{
		this.oldMaxInventory = oldMaxInventory;
	}

	public DTOCode getProduct()
	{
		return product;
	}

	public void setProduct(DTOCode product)
	{
		this.product = product;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getReplStillToBeCharged()
	{
		return replStillToBeCharged;
	}

	public void setReplStillToBeCharged(String replStillToBeCharged)
	{
		this.replStillToBeCharged = replStillToBeCharged;
	}

	public String getSeasonCode()
	{
		return seasonCode;
	}

	public void setSeasonCode(String seasonCode)
	{
		this.seasonCode = seasonCode;
	}

	public DTOCode getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(DTOCode sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public DTOCode getSpecialGrade()
	{
		return specialGrade;
	}

	public void setSpecialGrade(DTOCode specialGrade)
	{
		this.specialGrade = specialGrade;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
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

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public DTOWearerEmploymentSmall getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(DTOWearerEmploymentSmall wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public DTOCode getWearerInventoryModification1()
	{
		return wearerInventoryModification1;
	}

	public void setWearerInventoryModification1(DTOCode wearerInventoryModification1)
	{
		this.wearerInventoryModification1 = wearerInventoryModification1;
	}

	public DTOCode getWearerInventoryModification2()
	{
		return wearerInventoryModification2;
	}

	public void setWearerInventoryModification2(DTOCode wearerInventoryModification2)
	{
		this.wearerInventoryModification2 = wearerInventoryModification2;
	}

	public DTOCode getWearerInventoryModification3()
	{
		return wearerInventoryModification3;
	}

	public void setWearerInventoryModification3(DTOCode wearerInventoryModification3)
	{
		this.wearerInventoryModification3 = wearerInventoryModification3;
	}

	public DTOCode getWearerInvoiceCategory()
	{
		return wearerInvoiceCategory;
	}

	public void setWearerInvoiceCategory(DTOCode wearerInvoiceCategory)
	{
		this.wearerInvoiceCategory = wearerInvoiceCategory;
	}

	public boolean isPersonalizedGarment()
	{
		return personalizedGarment;
	}

	public void setPersonalizedGarment(boolean personalizedGarment)
	{
		this.personalizedGarment = personalizedGarment;
	}

	public boolean isProductDefined()
	{
		return productDefined;
	}

	public void setProductDefined(boolean productDefined)
	{
		this.productDefined = productDefined;
	}

	public boolean isProductSizeDefined()
	{
		return productSizeDefined;
	}

	public void setProductSizeDefined(boolean productSizeDefined)
	{
		this.productSizeDefined = productSizeDefined;
	}

	public boolean isProductSizeFmDefined()
	{
		return productSizeFmDefined;
	}

	public void setProductSizeFmDefined(boolean productSizeFmDefined)
	{
		this.productSizeFmDefined = productSizeFmDefined;
	}

	public int getDispensecredit()
	{
		return dispensecredit;
	}

	public void setDispensecredit(int dispensecredit)
	{
		this.dispensecredit = dispensecredit;
	}

	public Double getActualPrice()
	{
		return actualPrice;
	}

	public void setActualPrice(Double actualPrice)
	{
		this.actualPrice = actualPrice;
	}

	public String getSeasonTypeDescription()
	{
		return seasonTypeDescription;
	}

	public void setSeasonTypeDescription(String seasonTypeDescription)
	{
		this.seasonTypeDescription = seasonTypeDescription;
	}
}
