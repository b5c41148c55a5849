/*
 * Carries the parameters of a replacement work order: dates, a customer reference, ids for
 * customer, priority, stockroom, route transaction and special grade, reason codes, the selected
 * replacement renewals, and a set of boolean options. Both constructors fill the customer
 * reference, the ordered and requested dates and the reason code, and the longer one also sets
 * deliverFrom, customerOwned and customerRelated. Every other field is set through its setter, and
 * the accessors read or write one field directly with no validation.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;

public class DTOWoReplacement implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * No constructor takes expectedDate, so it stays null until setExpectedDate; orderedDate and
	 * requestedDate come from the constructors.
	 */
	private Date expectedDate;
	private Date orderedDate;
	private long workOrderReferenceNumberID;

	/**
	 * A plain int with no range check; it is 0 after every constructor.
	 */
	private int activateFlag;
	/**
	 * Serializing with a non-null businessUnit, reasonCode, specialGrade or selections entry needs
	 * each of those objects to be Serializable, as with every non-transient field.
	 */
	private BusinessUnit businessUnit;
	/**
	 * customerID, priorityID, routeTransactionID, specialGradeID, stockroomID and
	 * routeTransactionTypeID are primitive longs defaulting to 0, so an unset id reads as 0, not
	 * null.
	 */
	private long customerID;
	private String customerReference;
	/**
	 * Set only by the seven-argument constructor or setDeliverFrom; otherwise it is 0.
	 */
	private int deliverFrom;
	private String dlgCode;
	private long priorityID;
	/**
	 * reasonCode comes from the constructors, while reasonCodeFreeOfCharge is a separate field set
	 * only through its setter; neither falls back to the other.
	 */
	private ReasonCode reasonCode;
	private String remark;
	private Date requestedDate;
	private long routeTransactionID;
	/**
	 * Stored and returned as the same list reference without copying, and null until setSelections
	 * is called.
	 */
	private List<ReplacementRenewal> selections;
	/**
	 * specialGrade as a QualityGrade object and specialGradeID as a long are independent. Setting
	 * one leaves the other unchanged, so callers must keep them in step themselves.
	 */
	private QualityGrade specialGrade;
	private long specialGradeID;
	private long stockroomID;
	private WearerEmployment we;
	/**
	 * Every boolean option defaults to false; only customerOwned and customerRelated can be set
	 * through a constructor.
	 */
	private boolean allowPhasedDelivery;
	private boolean customerOwned;
	private boolean customerRelated;
	private boolean expressOrder;
	private boolean fromOutscanSortBatch;
	private boolean ragAfterReplacement;
	private boolean test;
	private UniqueItem ui;
	private boolean waitingForApproval;
	/**
	 * Separate from routeTransactionID; setting one leaves the other at its own value.
	 */
	private long routeTransactionTypeID;
	private ReasonCode reasonCodeFreeOfCharge;

	/**
	 * Leaves all fields at their defaults: references null, numbers 0, booleans false.
	 */
	public DTOWoReplacement()
	{
	}

	/** A replacement order with the customer's reference, ordered and requested dates and reason. */
	public DTOWoReplacement(String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode)
	{
		this.customerReference = customerReference;
		this.orderedDate = orderedDate;
		this.requestedDate = requestedDate;
		this.reasonCode = reasonCode;
	}

	/**
	 * Delegates the first four values to the four-argument constructor through this(...), then
	 * sets the three extra fields. For example, new DTOWoReplacement(ref, d1, d2, rc, 2, true,
	 * false) yields deliverFrom 2, customerOwned true and customerRelated false, with every other
	 * option false.
	 */
	public DTOWoReplacement(String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated)
	{
		this(customerReference, orderedDate, requestedDate, reasonCode);
		this.deliverFrom = deliverFrom;
		this.customerOwned = customerOwned;
		this.customerRelated = customerRelated;
	}

	public int getActivateFlag()
	{
		return activateFlag;
	}

	public void setActivateFlag(int activateFlag)
	{
		this.activateFlag = activateFlag;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerReference()
	{
		return customerReference;
	}

	public void setCustomerReference(String customerReference)
	{
		this.customerReference = customerReference;
	}

	public int getDeliverFrom()
	{
		return deliverFrom;
	}

	public void setDeliverFrom(int deliverFrom)
	{
		this.deliverFrom = deliverFrom;
	}

	public String getDlgCode()
	{
		return dlgCode;
	}

	public void setDlgCode(String dlgCode)
	{
		this.dlgCode = dlgCode;
	}

	public long getPriorityID()
	{
		return priorityID;
	}

	public void setPriorityID(long priorityID)
	{
		this.priorityID = priorityID;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public Date getRequestedDate()
	{
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate)
	{
		this.requestedDate = requestedDate;
	}

	public long getRouteTransactionID()
	{
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID)
	{
		this.routeTransactionID = routeTransactionID;
	}

	public List<ReplacementRenewal> getSelections()
	{
		return selections;
	}

	public void setSelections(List<ReplacementRenewal> selections)
	{
		this.selections = selections;
	}

	public QualityGrade getSpecialGrade()
	{
		return specialGrade;
	}

	public void setSpecialGrade(QualityGrade specialGrade)
	{
		this.specialGrade = specialGrade;
	}

	public long getSpecialGradeID()
	{
		return specialGradeID;
	}

	public void setSpecialGradeID(long specialGradeID)
	{
		this.specialGradeID = specialGradeID;
	}

	public long getStockroomID()
	{
		return stockroomID;
	}

	public void setStockroomID(long stockroomID)
	{
		this.stockroomID = stockroomID;
	}

	public WearerEmployment getWe()
	{
		return we;
	}

	public void setWe(WearerEmployment we)
	{
		this.we = we;
	}

	public boolean isAllowPhasedDelivery()
	{
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(boolean allowPhasedDelivery)
	{
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isExpressOrder()
	{
		return expressOrder;
	}

	public void setExpressOrder(boolean expressOrder)
	{
		this.expressOrder = expressOrder;
	}

	public boolean isFromOutscanSortBatch()
	{
		return fromOutscanSortBatch;
	}

	public void setFromOutscanSortBatch(boolean fromOutscanSortBatch)
	{
		this.fromOutscanSortBatch = fromOutscanSortBatch;
	}

	public boolean isRagAfterReplacement()
	{
		return ragAfterReplacement;
	}

	public void setRagAfterReplacement(boolean ragAfterReplacement)
	{
		this.ragAfterReplacement = ragAfterReplacement;
	}

	public boolean isTest()
	{
		return test;
	}

	public void setTest(boolean test)
	{
		this.test = test;
	}

	public void setUi(UniqueItem ui)
	{
		this.ui = ui;
	}

	public void setWaitingForApproval(boolean waitingForApproval)
	{
		this.waitingForApproval = waitingForApproval;
	}

	public UniqueItem getUi()
	{
		return ui;
	}

	public boolean isWaitingForApproval()
	{
		return waitingForApproval;
	}

	public void setReasonCodeFreeOfCharge(ReasonCode reasonCodeFreeOfCharge)
	{
		this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;
	}

	public ReasonCode getReasonCodeFreeOfCharge()
	{
		return reasonCodeFreeOfCharge;
	}

	public Date getExpectedDate()
	{
		return expectedDate;
	}

	public void setExpectedDate(Date expectedDate)
	{
		this.expectedDate = expectedDate;
	}

	public Date getOrderedDate()
	{
		return orderedDate;
	}

	public void setOrderedDate(Date orderedDate)
	{
		this.orderedDate = orderedDate;
	}

	public long getWorkOrderReferenceNumberID()
	{
		return workOrderReferenceNumberID;
	}

	public void setWorkOrderReferenceNumberID(long workOrderReferenceNumberID)
	{
		this.workOrderReferenceNumberID = workOrderReferenceNumberID;
	}

	public long getRouteTransactionTypeID()
	{
		return routeTransactionTypeID;
	}

	public void setRouteTransactionTypeID(long routeTransactionTypeID)
	{
		this.routeTransactionTypeID = routeTransactionTypeID;
	}
}
