/*
 * Holds one invoice line as many plain fields: line type and merchandise codes, product, size and
 * wearer details, quantities, prices, amounts and percentages, tax settings, minimum and special
 * charge settings, and a few ids. Every field has a getter and setter that store or return it as
 * given, with no checks and no derived values, so any relation among quantities, price and amounts
 * is kept by the code that fills the line. A new line reads 0 or false in each primitive field and
 * null in each string and in the array.
 */
package obvatia.dto.ra;

/**
 * An invoice line as the route assistant gets it.
 */
public class InvoiceLineDTO
{
	/**
	 * The underscore stays in the JavaBeans property name original_id, as in InvoiceDTO.
	 */
	private long original_id;
	/**
	 * lineType is a bare int code and lineTypeDesc a separate string; setting one does not update
	 * the other.
	 */
	private int lineType;
	private String lineTypeDesc;
	private int typeOfMerchandise;
	private String code;
	private int lineNumber;
	private String description;
	private String sizeCode;
	private String finMethodCode;
	/**
	 * wearerNumber, wearerName and wearerLocker are held as separate values; nothing here keeps
	 * them consistent with each other.
	 */
	private long wearerNumber;
	private String wearerName;
	private String wearerLocker;
	private int taxType;
	private int billingMethod;
	private String frequencyCode;
	/**
	 * The five quantities from delQty to adjDelQty are ints, while qtyToPick and pickUpQty further
	 * down are longs and minQty is a double, so copying between them may need a cast or rounding.
	 */
	private int delQty;
	private int invQty;
	private int prebilledQty;
	private int adjQty;
	private int adjDelQty;
	/**
	 * Amounts, price and percentages are doubles, and the class computes none of them from the
	 * quantities. For example, a delQty of 3 and a price of 2.5 leave prebilledAmt at whatever was
	 * last set, not at 7.5.
	 */
	private double prebilledAmt;
	private double adjAmt;
	private double price;
	private double percentage;
	private double overAmt;
	/**
	 * transactionDate is a long, like invoiceDate in InvoiceDTO; this class does no date
	 * conversion.
	 */
	private long transactionDate;
	private long adjReason_id;
	/**
	 * extend and subjectToMin are plain flags that default to false; this class does not apply
	 * minAmount or maxAmount to any amount.
	 */
	private boolean extend;
	private boolean subjectToMin;
	private double minAmount;
	private double maxAmount;
	/**
	 * Because the field name starts with is, JavaBeans naming turns isIsFixedAmountSpecialCharge
	 * and setIsFixedAmountSpecialCharge into the property isFixedAmountSpecialCharge, so renaming
	 * either method changes that property name for any bean-based mapping.
	 */
	private boolean isFixedAmountSpecialCharge;
	/**
	 * The array and the five specialChargeCode fields are each set on their own; setting one does
	 * not fill or change the others. The array setter keeps the given array, so later changes to
	 * its elements show through the getter.
	 */
	private String[] specialChargeCodes;
	private String specialChargeCode1;
	private String specialChargeCode2;
	private String specialChargeCode3;
	private String specialChargeCode4;
	private String specialChargeCode5;
	/**
	 * minQty, minFreq and minPerc are held as given, as a double, an int and a double; nothing
	 * here uses them to limit a quantity or amount.
	 */
	private double minQty;
	private int minFreq;
	private double minPerc;
	private int ser;
	/**
	 * qtyToPick and pickUpQty are separate longs; neither is derived from the other or from
	 * delQty.
	 */
	private long qtyToPick;
	private long pickUpQty;
	/**
	 * suppressStateTax, totalTax and taxPercentage are stored as given, so a totalTax set here is
	 * not checked against taxPercentage or any amount.
	 */
	private boolean suppressStateTax;
	/**
	 * srcMethod is a bare int code beside srcPercentage; the class defines no values for it.
	 */
	private int srcMethod;
	private double srcPercentage;
	private double totalTax;
	private double taxPercentage;
	/**
	 * lossWeeksToGo is an int count and lossSpecialCharge a string code; the class neither counts
	 * the weeks down nor ties the code to the special charge fields above.
	 */
	private int lossWeeksToGo;
	private String lossSpecialCharge;
	/**
	 * extWearerInventoryID is a long, so an unset value reads 0.
	 */
	private long extWearerInventoryID;

	public long getOriginal_id()
	{
		return original_id;
	}

	public void setOriginal_id(long original_id)
	{
		this.original_id = original_id;
	}

	public int getLineType()
	{
		return lineType;
	}

	public void setLineType(int lineType)
	{
		this.lineType = lineType;
	}

	public String getLineTypeDesc()
	{
		return lineTypeDesc;
	}

	public void setLineTypeDesc(String lineTypeDesc)
	{
		this.lineTypeDesc = lineTypeDesc;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getFinMethodCode()
	{
		return finMethodCode;
	}

	public void setFinMethodCode(String finMethodCode)
	{
		this.finMethodCode = finMethodCode;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public String getWearerLocker()
	{
		return wearerLocker;
	}

	public void setWearerLocker(String wearerLocker)
	{
		this.wearerLocker = wearerLocker;
	}

	public int getTaxType()
	{
		return taxType;
	}

	public void setTaxType(int taxType)
	{
		this.taxType = taxType;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public String getFrequencyCode()
	{
		return frequencyCode;
	}

	public void setFrequencyCode(String frequencyCode)
	{
		this.frequencyCode = frequencyCode;
	}

	public int getDelQty()
	{
		return delQty;
	}

	public void setDelQty(int delQty)
	{
		this.delQty = delQty;
	}

	public int getInvQty()
	{
		return invQty;
	}

	public void setInvQty(int invQty)
	{
		this.invQty = invQty;
	}

	public int getPrebilledQty()
	{
		return prebilledQty;
	}

	public void setPrebilledQty(int prebilledQty)
	{
		this.prebilledQty = prebilledQty;
	}

	public int getAdjQty()
	{
		return adjQty;
	}

	public void setAdjQty(int adjQty)
	{
		this.adjQty = adjQty;
	}

	public int getAdjDelQty()
	{
		return adjDelQty;
	}

	public void setAdjDelQty(int adjDelQty)
	{
		this.adjDelQty = adjDelQty;
	}

	public double getPrebilledAmt()
	{
		return prebilledAmt;
	}

	public void setPrebilledAmt(double prebilledAmt)
	{
		this.prebilledAmt = prebilledAmt;
	}

	public double getAdjAmt()
	{
		return adjAmt;
	}

	public void setAdjAmt(double adjAmt)
	{
		this.adjAmt = adjAmt;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public double getOverAmt()
	{
		return overAmt;
	}

	public void setOverAmt(double overAmt)
	{
		this.overAmt = overAmt;
	}

	public long getTransactionDate()
	{
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public long getAdjReason_id()
	{
		return adjReason_id;
	}

	public void setAdjReason_id(long adjReason_id)
	{
		this.adjReason_id = adjReason_id;
	}

	public boolean isExtend()
	{
		return extend;
	}

	public void setExtend(boolean extend)
	{
		this.extend = extend;
	}

	public boolean isSubjectToMin()
	{
		return subjectToMin;
	}

	public void setSubjectToMin(boolean subjectToMin)
	{
		this.subjectToMin = subjectToMin;
	}

	public double getMinAmount()
	{
		return minAmount;
	}

	public void setMinAmount(double minAmount)
	{
		this.minAmount = minAmount;
	}

	public double getMaxAmount()
	{
		return maxAmount;
	}

	public void setMaxAmount(double maxAmount)
	{
		this.maxAmount = maxAmount;
	}

	public boolean isIsFixedAmountSpecialCharge()
	{
		return isFixedAmountSpecialCharge;
	}

	public void setIsFixedAmountSpecialCharge(boolean isFixedAmountSpecialCharge)
	{
		this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
	}

	public String[] getSpecialChargeCodes()
	{
		return specialChargeCodes;
	}

	public void setSpecialChargeCodes(String[] specialChargeCodes)
	{
		this.specialChargeCodes = specialChargeCodes;
	}

	public String getSpecialChargeCode1()
	{
		return specialChargeCode1;
	}

	public void setSpecialChargeCode1(String specialChargeCode1)
	{
		this.specialChargeCode1 = specialChargeCode1;
	}

	public String getSpecialChargeCode2()
	{
		return specialChargeCode2;
	}

	public void setSpecialChargeCode2(String specialChargeCode2)
	{
		this.specialChargeCode2 = specialChargeCode2;
	}

	public String getSpecialChargeCode3()
	{
		return specialChargeCode3;
	}

	public void setSpecialChargeCode3(String specialChargeCode3)
	{
		this.specialChargeCode3 = specialChargeCode3;
	}

	public String getSpecialChargeCode4()
	{
		return specialChargeCode4;
	}

	public void setSpecialChargeCode4(String specialChargeCode4)
	{
		this.specialChargeCode4 = specialChargeCode4;
	}

	public String getSpecialChargeCode5()
	{
		return specialChargeCode5;
	}

	public void setSpecialChargeCode5(String specialChargeCode5)
	{
		this.specialChargeCode5 = specialChargeCode5;
	}

	public double getMinQty()
	{
		return minQty;
	}

	public void setMinQty(double minQty)
	{
		this.minQty = minQty;
	}

	public int getMinFreq()
	{
		return minFreq;
	}

	public void setMinFreq(int minFreq)
	{
		this.minFreq = minFreq;
	}

	public double getMinPerc()
	{
		return minPerc;
	}

	public void setMinPerc(double minPerc)
	{
		this.minPerc = minPerc;
	}

	public int getSer()
	{
		return ser;
	}

	public void setSer(int ser)
	{
		this.ser = ser;
	}

	public long getQtyToPick()
	{
		return qtyToPick;
	}

	public void setQtyToPick(long qtyToPick)
	{
		this.qtyToPick = qtyToPick;
	}

	public long getPickUpQty()
	{
		return pickUpQty;
	}

	public void setPickUpQty(long pickUpQty)
	{
		this.pickUpQty = pickUpQty;
	}

	public boolean isSuppressStateTax()
	{
		return suppressStateTax;
	}

	public void setSuppressStateTax(boolean suppressStateTax)
	{
		this.suppressStateTax = suppressStateTax;
	}

	public int getSrcMethod()
	{
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod)
	{
		this.srcMethod = srcMethod;
	}

	public double getSrcPercentage()
	{
		return srcPercentage;
	}

	public void setSrcPercentage(double srcPercentage)
	{
		this.srcPercentage = srcPercentage;
	}

	public double getTotalTax()
	{
		return totalTax;
	}

	public void setTotalTax(double totalTax)
	{
		this.totalTax = totalTax;
	}

	public double getTaxPercentage()
	{
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage)
	{
		this.taxPercentage = taxPercentage;
	}

	public int getLossWeeksToGo()
	{
		return lossWeeksToGo;
	}

	public void setLossWeeksToGo(int lossWeeksToGo)
	{
		this.lossWeeksToGo = lossWeeksToGo;
	}

	public String getLossSpecialCharge()
	{
		return lossSpecialCharge;
	}

	public void setLossSpecialCharge(String lossSpecialCharge)
	{
		this.lossSpecialCharge = lossSpecialCharge;
	}

	public long getExtWearerInventoryID()
	{
		return extWearerInventoryID;
	}

	public void setExtWearerInventoryID(long extWearerInventoryID)
	{
		this.extWearerInventoryID = extWearerInventoryID;
	}
}
