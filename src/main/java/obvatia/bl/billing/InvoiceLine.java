/*
 * Holds one line of an invoice as a persistent object: quantities, prices and amounts, adjustment
 * and credit references, tax, turnover and cost-center data, and child collections such as
 * activities, taxes, currencies and special charges. It does no calculation. Each value is stored
 * as set and read back, except that fillDefaultValuesTaxGroup creates an empty TaxGroup when none
 * is set, and the two cost-center list setters copy any list that is not an ArrayList. Child
 * objects such as InvoiceLineActivity hold their own reference back to the line, and the setters
 * here do not fill it, so callers link both sides themselves. The dbFlag starts as 'X' and is read
 * and written through the overridden flag accessors.
 */
package obvatia.bl.billing;

import java.util.Map;
import obvatia.bl.IPOChild;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.rentbm1cpwmax.InvoiceLineRent;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

public class InvoiceLine extends PersistentObject implements IPOChild
{
	/**
	 * Refers to the adjusted line by id only, and is 0 until set; nothing in this class looks that
	 * line up or checks that it exists.
	 */
	private long adjustedInvoiceLineID;
	/**
	 * The adjustment values are kept apart from amount, billedQty and price; no method here
	 * combines them with the base values.
	 */
	private double adjustmentAmount;
	private double adjustmentBilledQty;
	private double adjustmentPDAAmount;
	private double adjustmentPrice;
	private ReasonCode adjustmentReason;
	/**
	 * Raw ArrayList, like the other untyped lists here, so any element type can be stored; a wrong
	 * element shows up only as a ClassCastException where a caller casts it.
	 */
	private ArrayList allAdjustments;
	private ArrayList allCostCenterInvoiceLines;
	private ArrayList allCostCenterReportLines;
	private ArrayList allCostReportExtraInfoLines;
	private ArrayList<InvoiceLineActivity> allInvoiceLineActivities;
	private ArrayList allInvoiceLineAdditions;
	private List<SpecialCharge> allSpecialCharges;
	private double amount;
	private double billedQty;
	private String budgetCode;
	private String code;
	private double contractCoefficient;
	private ContractPurchaseOrder contractPO;
	private ContractPurchaseOrderLine contractPOLine;
	private CostCenter costCenter;
	/**
	 * Holds another InvoiceLine object, while adjustedInvoiceLineID holds a plain id; each is set
	 * on its own, and neither is checked against the other.
	 */
	private InvoiceLine creditedInvoiceLine;
	/**
	 * Every new line starts at 'X', whichever constructor runs, because field initializers run
	 * after super(id); for example, new InvoiceLine(7).getDbFlag() returns 'X'.
	 */
	private char dbFlag = 'X';
	private String description;
	private double discountPercentage;
	private String inventoryCategoryCode;
	private long inventoryCategoryID;
	/**
	 * The parent header; setting it only changes this reference and does not register the line
	 * anywhere on the header side.
	 */
	private InvoiceHeader invoiceHeader;
	private InvoiceLineDetail invoiceLineDetail;
	private InvoiceLineExtraInfo invoiceLineExtraInfo;
	private InvoiceLineRent invoiceLineRent;
	private long invoiceLineSubType;
	private List<InvoiceLineTax> invoiceLineTaxes;
	private InvoiceLineType invoiceLineType;
	/**
	 * Stored apart from invoiceLineSubType, so nothing keeps this text in step with that number;
	 * the accessors keep the lowercase 'line' spelling of the field.
	 */
	private String invoicelineSubTypeDescription;
	private int lineNumber;
	private int lossWeeksToGo;
	/**
	 * Kept next to amount; neither setter updates the other, so after setAmount the previous
	 * figure survives only if setOriginalAmount was called.
	 */
	private double originalAmount;
	private double price;
	private BusinessUnit processingBusinessUnit;
	private String remark;
	/**
	 * The repair minutes and the price per minute are stored separately; no product of the two is
	 * written into amount by this class.
	 */
	private int repairNumberOfMinutes;
	private double repairPricePerMinute;
	private String salesWearerName;
	private int serviceFromInvoiceLineType;
	private TaxGroup taxGroup;
	private int taxType;
	private long temporarDummyID;
	private TurnoverGroup turnoverGroup;
	private int typeOfMerchandise;
	/**
	 * All the boolean flags below default to false for both constructors.
	 */
	private boolean credit;
	private boolean extend;
	private boolean generated;
	private boolean reBill;
	private boolean selected;
	private boolean subjectToMinimum;
	private ArrayList allBusinessUnitsForInvoiceLineActivities;
	private long invoiceNumberForAdjustedInvoiceLineID;
	private long invoiceNumberForRebilledInvoiceLineID;
	private Timestamp lossRechargeCancelTimestamp;
	private long lossRechargeCancelUserID;
	private boolean sumToPayThisAmount;
	private double totalTaxInvoiceLineExtraInfo;
	private double totalTaxPercentageInvoiceLineExtraInfo;

	public InvoiceLine()
	{
	}

	public InvoiceLine(long id)
	{
		super(id);
	}

	public long getAdjustedInvoiceLineID()
	{
		return adjustedInvoiceLineID;
	}

	public void setAdjustedInvoiceLineID(long adjustedInvoiceLineID)
	{
		this.adjustedInvoiceLineID = adjustedInvoiceLineID;
	}

	public double getAdjustmentAmount()
	{
		return adjustmentAmount;
	}

	public void setAdjustmentAmount(double adjustmentAmount)
	{
		this.adjustmentAmount = adjustmentAmount;
	}

	public double getAdjustmentBilledQty()
	{
		return adjustmentBilledQty;
	}

	public void setAdjustmentBilledQty(double adjustmentBilledQty)
	{
		this.adjustmentBilledQty = adjustmentBilledQty;
	}

	public double getAdjustmentPDAAmount()
	{
		return adjustmentPDAAmount;
	}

	public void setAdjustmentPDAAmount(double adjustmentPDAAmount)
	{
		this.adjustmentPDAAmount = adjustmentPDAAmount;
	}

	public double getAdjustmentPrice()
	{
		return adjustmentPrice;
	}

	public void setAdjustmentPrice(double adjustmentPrice)
	{
		this.adjustmentPrice = adjustmentPrice;
	}

	public ReasonCode getAdjustmentReason()
	{
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason)
	{
		this.adjustmentReason = adjustmentReason;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this line's adjustments; the result is null until a list is set.
	 */
	public ArrayList getAllAdjustments()
	{
		return allAdjustments;
	}

	public void setAllAdjustments(ArrayList allAdjustments)
	{
		this.allAdjustments = allAdjustments;
	}

	/**
	 * Returns the same list object that was stored, which is the caller's own ArrayList whenever
	 * one was passed to the setter.
	 */
	public ArrayList getAllCostCenterInvoiceLines()
	{
		return allCostCenterInvoiceLines;
	}

	/** Takes the lines of any list (an ArrayList as it is). */
	public void setAllCostCenterInvoiceLines(java.util.List allCostCenterInvoiceLines)
	{
		// A null or an ArrayList is kept by reference, so later changes the caller makes to it
		// show up here. Any other List is copied, so a LinkedList of three lines becomes a new
		// ArrayList of three, and later edits to that LinkedList do not reach this line.
		this.allCostCenterInvoiceLines = allCostCenterInvoiceLines == null || allCostCenterInvoiceLines instanceof ArrayList ? (ArrayList) allCostCenterInvoiceLines : new ArrayList(allCostCenterInvoiceLines);
	}

	public ArrayList getAllCostCenterReportLines()
	{
		return allCostCenterReportLines;
	}

	/** Takes the lines of any list (an ArrayList as it is). */
	public void setAllCostCenterReportLines(java.util.List allCostCenterReportLines)
	{
		// Follows the same rule as the cost-center invoice lines: a null or an ArrayList is kept
		// as is, and any other List is copied, so List.of(a, b) becomes a new, modifiable
		// ArrayList holding a and b.
		this.allCostCenterReportLines = allCostCenterReportLines == null || allCostCenterReportLines instanceof ArrayList ? (ArrayList) allCostCenterReportLines : new ArrayList(allCostCenterReportLines);
	}

	public ArrayList getAllCostReportExtraInfoLines()
	{
		return allCostReportExtraInfoLines;
	}

	public void setAllCostReportExtraInfoLines(ArrayList allCostReportExtraInfoLines)
	{
		this.allCostReportExtraInfoLines = allCostReportExtraInfoLines;
	}

	/**
	 * Null until set; the activities in the list are returned by reference, and their own
	 * invoiceLine field is not filled by this class.
	 */
	public ArrayList<InvoiceLineActivity> getAllInvoiceLineActivities()
	{
		return allInvoiceLineActivities;
	}

	/**
	 * Replaces the list by reference and does not call setInvoiceLine on each activity, so that
	 * back-reference has to be set separately to keep both sides matching.
	 */
	public void setAllInvoiceLineActivities(ArrayList<InvoiceLineActivity> allInvoiceLineActivities)
	{
		this.allInvoiceLineActivities = allInvoiceLineActivities;
	}

	public ArrayList getAllInvoiceLineAdditions()
	{
		return allInvoiceLineAdditions;
	}

	public void setAllInvoiceLineAdditions(ArrayList allInvoiceLineAdditions)
	{
		this.allInvoiceLineAdditions = allInvoiceLineAdditions;
	}

	/**
	 * Returns the stored list, which may be null; nothing here adds the special charges to amount.
	 */
	public List<SpecialCharge> getAllSpecialCharges()
	{
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(List<SpecialCharge> allSpecialCharges)
	{
		this.allSpecialCharges = allSpecialCharges;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getBilledQty()
	{
		return billedQty;
	}

	public void setBilledQty(double billedQty)
	{
		this.billedQty = billedQty;
	}

	public String getBudgetCode()
	{
		return budgetCode;
	}

	public void setBudgetCode(String budgetCode)
	{
		this.budgetCode = budgetCode;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public double getContractCoefficient()
	{
		return contractCoefficient;
	}

	public void setContractCoefficient(double contractCoefficient)
	{
		this.contractCoefficient = contractCoefficient;
	}

	public ContractPurchaseOrder getContractPO()
	{
		return contractPO;
	}

	public void setContractPO(ContractPurchaseOrder contractPO)
	{
		this.contractPO = contractPO;
	}

	public ContractPurchaseOrderLine getContractPOLine()
	{
		return contractPOLine;
	}

	public void setContractPOLine(ContractPurchaseOrderLine contractPOLine)
	{
		this.contractPOLine = contractPOLine;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public InvoiceLine getCreditedInvoiceLine()
	{
		return creditedInvoiceLine;
	}

	public void setCreditedInvoiceLine(InvoiceLine creditedInvoiceLine)
	{
		this.creditedInvoiceLine = creditedInvoiceLine;
	}

	/**
	 * Reads this class's own field, which starts at 'X', and pairs with setDbFlag further down.
	 */
	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Stored as given, and nothing here applies it to price or amount, so whether ten percent is
	 * held as 10 or 0.10 is set by the callers.
	 */
	public double getDiscountPercentage()
	{
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage)
	{
		this.discountPercentage = discountPercentage;
	}

	public String getInventoryCategoryCode()
	{
		return inventoryCategoryCode;
	}

	public void setInventoryCategoryCode(String inventoryCategoryCode)
	{
		this.inventoryCategoryCode = inventoryCategoryCode;
	}

	public long getInventoryCategoryID()
	{
		return inventoryCategoryID;
	}

	public void setInventoryCategoryID(long inventoryCategoryID)
	{
		this.inventoryCategoryID = inventoryCategoryID;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	/**
	 * The single detail object; it is separate from the allInvoiceLineDetails list, and setting
	 * one leaves the other unchanged.
	 */
	public InvoiceLineDetail getInvoiceLineDetail()
	{
		return invoiceLineDetail;
	}

	public void setInvoiceLineDetail(InvoiceLineDetail invoiceLineDetail)
	{
		this.invoiceLineDetail = invoiceLineDetail;
	}

	public InvoiceLineExtraInfo getInvoiceLineExtraInfo()
	{
		return invoiceLineExtraInfo;
	}

	public void setInvoiceLineExtraInfo(InvoiceLineExtraInfo invoiceLineExtraInfo)
	{
		this.invoiceLineExtraInfo = invoiceLineExtraInfo;
	}

	public InvoiceLineRent getInvoiceLineRent()
	{
		return invoiceLineRent;
	}

	public void setInvoiceLineRent(InvoiceLineRent invoiceLineRent)
	{
		this.invoiceLineRent = invoiceLineRent;
	}

	public long getInvoiceLineSubType()
	{
		return invoiceLineSubType;
	}

	public void setInvoiceLineSubType(long invoiceLineSubType)
	{
		this.invoiceLineSubType = invoiceLineSubType;
	}

	/**
	 * Returned by reference and null until set; the taxes are not summed or applied to amount by
	 * this class.
	 */
	public List<InvoiceLineTax> getInvoiceLineTaxes()
	{
		return invoiceLineTaxes;
	}

	public void setInvoiceLineTaxes(List<InvoiceLineTax> invoiceLineTaxes)
	{
		this.invoiceLineTaxes = invoiceLineTaxes;
	}

	public InvoiceLineType getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public String getInvoicelineSubTypeDescription()
	{
		return invoicelineSubTypeDescription;
	}

	public void setInvoicelineSubTypeDescription(String invoicelineSubTypeDescription)
	{
		this.invoicelineSubTypeDescription = invoicelineSubTypeDescription;
	}

	/**
	 * Stored as given, with no check for range or for uniqueness among the lines of the same
	 * header.
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getLossWeeksToGo()
	{
		return lossWeeksToGo;
	}

	public void setLossWeeksToGo(int lossWeeksToGo)
	{
		this.lossWeeksToGo = lossWeeksToGo;
	}

	public double getOriginalAmount()
	{
		return originalAmount;
	}

	public void setOriginalAmount(double originalAmount)
	{
		this.originalAmount = originalAmount;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public BusinessUnit getProcessingBusinessUnit()
	{
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit)
	{
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getRepairNumberOfMinutes()
	{
		return repairNumberOfMinutes;
	}

	public void setRepairNumberOfMinutes(int repairNumberOfMinutes)
	{
		this.repairNumberOfMinutes = repairNumberOfMinutes;
	}

	public double getRepairPricePerMinute()
	{
		return repairPricePerMinute;
	}

	public void setRepairPricePerMinute(double repairPricePerMinute)
	{
		this.repairPricePerMinute = repairPricePerMinute;
	}

	public String getSalesWearerName()
	{
		return salesWearerName;
	}

	public void setSalesWearerName(String salesWearerName)
	{
		this.salesWearerName = salesWearerName;
	}

	public int getServiceFromInvoiceLineType()
	{
		return serviceFromInvoiceLineType;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}

	/** Gives the line an empty tax group (no code) when it has none. */
	public void fillDefaultValuesTaxGroup()
	{
		// An existing group is left untouched, so repeated calls create at most one TaxGroup, and
		// a group set earlier by setTaxGroup is never replaced.
		if (taxGroup == null)
			taxGroup = new TaxGroup();
	}

	public int getTaxType()
	{
		return taxType;
	}

	public void setTaxType(int taxType)
	{
		this.taxType = taxType;
	}

	public long getTemporarDummyID()
	{
		return temporarDummyID;
	}

	public void setTemporarDummyID(long temporarDummyID)
	{
		this.temporarDummyID = temporarDummyID;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public boolean isCredit()
	{
		return credit;
	}

	public void setCredit(boolean credit)
	{
		this.credit = credit;
	}

	public boolean isExtend()
	{
		return extend;
	}

	public void setExtend(boolean extend)
	{
		this.extend = extend;
	}

	public boolean isGenerated()
	{
		return generated;
	}

	public void setGenerated(boolean generated)
	{
		this.generated = generated;
	}

	public boolean isReBill()
	{
		return reBill;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public boolean isSubjectToMinimum()
	{
		return subjectToMinimum;
	}

	public void setSubjectToMinimum(boolean subjectToMinimum)
	{
		this.subjectToMinimum = subjectToMinimum;
	}

	public void setAllBusinessUnitsForInvoiceLineActivities(ArrayList allBusinessUnitsForInvoiceLineActivities)
	{
		this.allBusinessUnitsForInvoiceLineActivities = allBusinessUnitsForInvoiceLineActivities;
	}

	public void setInvoiceNumberForAdjustedInvoiceLineID(long invoiceNumberForAdjustedInvoiceLineID)
	{
		this.invoiceNumberForAdjustedInvoiceLineID = invoiceNumberForAdjustedInvoiceLineID;
	}

	public void setInvoiceNumberForRebilledInvoiceLineID(long invoiceNumberForRebilledInvoiceLineID)
	{
		this.invoiceNumberForRebilledInvoiceLineID = invoiceNumberForRebilledInvoiceLineID;
	}

	public void setLossRechargeCancelTimestamp(Timestamp lossRechargeCancelTimestamp)
	{
		this.lossRechargeCancelTimestamp = lossRechargeCancelTimestamp;
	}

	public void setLossRechargeCancelUserID(long lossRechargeCancelUserID)
	{
		this.lossRechargeCancelUserID = lossRechargeCancelUserID;
	}

	/** Whether the line's amount is already added to the pay-this amount. */
	public boolean hasSumToPayThisAmount()
	{
		return sumToPayThisAmount;
	}

	public void setSumToPayThisAmount(boolean sumToPayThisAmount)
	{
		this.sumToPayThisAmount = sumToPayThisAmount;
	}

	public void setTotalTaxInvoiceLineExtraInfo(double totalTaxInvoiceLineExtraInfo)
	{
		this.totalTaxInvoiceLineExtraInfo = totalTaxInvoiceLineExtraInfo;
	}

	public void setTotalTaxPercentageInvoiceLineExtraInfo(double totalTaxPercentageInvoiceLineExtraInfo)
	{
		this.totalTaxPercentageInvoiceLineExtraInfo = totalTaxPercentageInvoiceLineExtraInfo;
	}

	/**
	 * Accepts any char; no check limits the flag to particular values.
	 */
	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	/** Amount per turnover group and business unit of the customer's product, keyed by their codes. */
	private Map<String, Double> amountPerCustomerTurnoverGroupAndBU;

	/**
	 * Returns the stored map, not a copy, and null until set; get on a key that was never put
	 * returns null rather than 0.0.
	 */
	public Map<String, Double> getAmountPerCustomerTurnoverGroupAndBU()
	{
		return amountPerCustomerTurnoverGroupAndBU;
	}

	public void setAmountPerCustomerTurnoverGroupAndBU(Map<String, Double> amountPerCustomerTurnoverGroupAndBU)
	{
		this.amountPerCustomerTurnoverGroupAndBU = amountPerCustomerTurnoverGroupAndBU;
	}

	/**
	 * A list kept apart from the single invoiceLineDetail field; setting one does not touch the
	 * other.
	 */
	private ArrayList<InvoiceLineDetail> allInvoiceLineDetails;

	public void setAllInvoiceLineDetails(ArrayList<InvoiceLineDetail> allInvoiceLineDetails)
	{
		this.allInvoiceLineDetails = allInvoiceLineDetails;
	}

	/**
	 * The currency lines are held as an ArrayList, while the various-currency lines below accept
	 * any List; each setter stores the given object as is.
	 */
	private ArrayList<InvoiceLineCurrency> allInvoiceLineCurrency;
	private List<InvoiceLineVariousCurrency> allInvoiceLineVariousCurrency;

	/** The line's amounts in the other currencies of its invoice. */
	public ArrayList<InvoiceLineCurrency> getAllInvoiceLineCurrency()
	{
		return allInvoiceLineCurrency;
	}

	public void setAllInvoiceLineCurrency(ArrayList<InvoiceLineCurrency> allInvoiceLineCurrency)
	{
		this.allInvoiceLineCurrency = allInvoiceLineCurrency;
	}

	public List<InvoiceLineVariousCurrency> getAllInvoiceLineVariousCurrency()
	{
		return allInvoiceLineVariousCurrency;
	}

	public void setAllInvoiceLineVariousCurrency(List<InvoiceLineVariousCurrency> allInvoiceLineVariousCurrency)
	{
		this.allInvoiceLineVariousCurrency = allInvoiceLineVariousCurrency;
	}

	/** The parts of an invoice line that are billed again (re-bill adjustments). */
	public enum RebillInvoiceLineEntities
	{
		/**
		 * The order of the constants fixes ordinal() and values(): PRODUCT is 0, VARIOUS 1, DETAIL
		 * 2 and EXTRAINFO 3, so reordering them changes those numbers.
		 */
		PRODUCT,
		VARIOUS,
		DETAIL,
		EXTRAINFO
	}
}
