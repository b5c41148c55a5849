/*
 * Carries one invoice line together with its adjustment values, route transaction data and wearer
 * details as a flat set of fields. Callers create it empty or with an id, then fill the remaining
 * values one setter at a time. Only the adjustment value, amount, line type id and id have
 * getters. Nothing is checked or derived, so each field holds exactly what its last setter stored,
 * and an unset field keeps the Java default of 0, false or null.
 */
package obvatia.dto.billing;

import java.sql.Timestamp;

public class DTOInvoiceLineForInvoiceAdj
{
	/**
	 * Stored as a double and returned unchanged by getAdjValue; neither this value nor amount is
	 * rounded or recomputed here.
	 */
	private double adjValue;
	private double amount;
	/**
	 * adjDelQty and adjQty are set independently of each other and of billedQty and deliveredQty;
	 * no method keeps these quantities consistent.
	 */
	private long adjDelQty;
	private long adjQty;
	private long adjustmentReasonId;
	private String approvalStatus;
	private long billedQty;
	private String code;
	private long deliveredQty;
	private String description;
	/**
	 * extend, rebill and rebillAdjustment all default to false, so a line built without their
	 * setters reads as none of the three.
	 */
	private boolean extend;
	private long invoiceHeaderId;
	private boolean invoiceLineSubjectToMinimum;
	private String invoiceLineTypeDesc;
	private long invoiceLineTypeId;
	private int lineNumber;
	private long mobileDeviceId;
	/**
	 * origAdjAmt, origAdjDelQty and origAdjQty are separate from adjValue, adjDelQty and adjQty,
	 * and no method copies one set into the other, so a caller that needs both sets must set both.
	 */
	private double origAdjAmt;
	private long origAdjDelQty;
	private long origAdjQty;
	private long parentRouteTransactionId;
	private double price;
	private String productDescription;
	private String productFinMetCode;
	private String productSizeCode;
	private boolean rebill;
	private boolean rebillAdjustment;
	private long routeTransactionId;
	private String rtReasonCodeDescr;
	private long rtRebillId;
	private String rtTypeDescr;
	private long rtTypeId;
	private String subTypeDescription;
	private long systemUserID;
	/**
	 * Holds the Timestamp reference it was given, which may be null; because Timestamp is mutable,
	 * later changes to that object by the caller also show up here.
	 */
	private Timestamp timestamp;
	private long wearerId;
	private long wearerInventoryId;
	private String wearerLocker;
	private String wearerName;
	private long wearerNumber;

	/**
	 * The id has no setter, so only the constructor can set it; with the no-argument constructor
	 * it stays 0 for the life of the object.
	 */
	private long id;

	/**
	 * Leaves every field at its default, including id at 0, for callers that fill everything
	 * through setters.
	 */
	public DTOInvoiceLineForInvoiceAdj()
	{
	}

	/**
	 * Sets only the id; every other field still needs its own setter.
	 */
	public DTOInvoiceLineForInvoiceAdj(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public double getAdjValue()
	{
		return adjValue;
	}

	public void setAdjValue(double adjValue)
	{
		this.adjValue = adjValue;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setAdjDelQty(long adjDelQty)
	{
		this.adjDelQty = adjDelQty;
	}

	public void setAdjQty(long adjQty)
	{
		this.adjQty = adjQty;
	}

	public void setAdjustmentReasonId(long adjustmentReasonId)
	{
		this.adjustmentReasonId = adjustmentReasonId;
	}

	public void setApprovalStatus(String approvalStatus)
	{
		this.approvalStatus = approvalStatus;
	}

	public void setBilledQty(long billedQty)
	{
		this.billedQty = billedQty;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDeliveredQty(long deliveredQty)
	{
		this.deliveredQty = deliveredQty;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setExtend(boolean extend)
	{
		this.extend = extend;
	}

	public void setInvoiceHeaderId(long invoiceHeaderId)
	{
		this.invoiceHeaderId = invoiceHeaderId;
	}

	public void setInvoiceLineSubjectToMinimum(boolean invoiceLineSubjectToMinimum)
	{
		this.invoiceLineSubjectToMinimum = invoiceLineSubjectToMinimum;
	}

	public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc)
	{
		this.invoiceLineTypeDesc = invoiceLineTypeDesc;
	}

	/**
	 * Returns the line type id as last set, or 0 if setInvoiceLineTypeId was never called; no
	 * range check is done on it.
	 */
	public long getInvoiceLineTypeId()
	{
		return invoiceLineTypeId;
	}

	public void setInvoiceLineTypeId(long invoiceLineTypeId)
	{
		this.invoiceLineTypeId = invoiceLineTypeId;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public void setMobileDeviceId(long mobileDeviceId)
	{
		this.mobileDeviceId = mobileDeviceId;
	}

	public void setOrigAdjAmt(double origAdjAmt)
	{
		this.origAdjAmt = origAdjAmt;
	}

	public void setOrigAdjDelQty(long origAdjDelQty)
	{
		this.origAdjDelQty = origAdjDelQty;
	}

	public void setOrigAdjQty(long origAdjQty)
	{
		this.origAdjQty = origAdjQty;
	}

	public void setParentRouteTransactionId(long parentRouteTransactionId)
	{
		this.parentRouteTransactionId = parentRouteTransactionId;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setProductFinMetCode(String productFinMetCode)
	{
		this.productFinMetCode = productFinMetCode;
	}

	public void setProductSizeCode(String productSizeCode)
	{
		this.productSizeCode = productSizeCode;
	}

	public void setRebill(boolean rebill)
	{
		this.rebill = rebill;
	}

	public void setRebillAdjustment(boolean rebillAdjustment)
	{
		this.rebillAdjustment = rebillAdjustment;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	public void setRtReasonCodeDescr(String rtReasonCodeDescr)
	{
		this.rtReasonCodeDescr = rtReasonCodeDescr;
	}

	public void setRtRebillId(long rtRebillId)
	{
		this.rtRebillId = rtRebillId;
	}

	public void setRtTypeDescr(String rtTypeDescr)
	{
		this.rtTypeDescr = rtTypeDescr;
	}

	public void setRtTypeId(long rtTypeId)
	{
		this.rtTypeId = rtTypeId;
	}

	public void setSubTypeDescription(String subTypeDescription)
	{
		this.subTypeDescription = subTypeDescription;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setWearerId(long wearerId)
	{
		this.wearerId = wearerId;
	}

	public void setWearerInventoryId(long wearerInventoryId)
	{
		this.wearerInventoryId = wearerInventoryId;
	}

	public void setWearerLocker(String wearerLocker)
	{
		this.wearerLocker = wearerLocker;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}
}
