/*
 * Holds the state of one work order as a mutable bean: references to related customer, plant,
 * delivery and garment objects, its dates, numeric codes and boolean flags, plus the list of its
 * lines. No method derives, validates or cross-checks a value; each setter stores its argument and
 * each getter returns the stored value or reference. Any rule that links two fields therefore has
 * to be kept by the callers.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class WorkOrder extends PersistentObject
{
	/**
	 * Stays null until setAllWorkOrderLines is called; unlike the list in
	 * WorkOrderGenerationResult it has no empty default, so code that walks it must check for null
	 * first.
	 */
	private List<WorkOrderLine> allWorkOrderLines;
	private BusinessUnit businessUnit;
	private Customer customer;
	/**
	 * A plain id rather than an object reference; it reads 0 until set, because a long field
	 * defaults to zero.
	 */
	private long deliverFrom;
	private DistributionPoint distributionPoint;
	private Date entryDate;
	private Date expectedCompleteDate;
	private BusinessUnit internalProcessingBU;
	private Date internalShippingDate;
	private Date neededDate;
	/**
	 * origin, startRentFrom and activateReplacementFlag are bare int codes whose allowed values
	 * are not checked anywhere in this class; each reads 0 when never set.
	 */
	private int origin;
	private StockRoom processingStockRoom;
	private ReasonCode reasonCode;
	private QualityGrade specialGrade;
	private Status status;
	private WearerEmployment wearerEmployment;
	private long workOrderNumber;
	/**
	 * Every boolean flag in this class starts false when the object is built and changes only
	 * through its own setter.
	 */
	private boolean createForReplacementNow;
	private boolean directInvoice;
	private boolean replacement;
	private boolean workOrderPrinted;
	private boolean approvedByCustomer;
	/**
	 * creationUserID and dialogID are kept as ids, not objects, and read 0 until their setters
	 * run.
	 */
	private long creationUserID;
	private long dialogID;
	private Employee driverEmployee;
	private boolean fixedStockRoom;
	private boolean notCreatedBecauseOfGarmentBudget;
	private PlantDepartment plantDepartment;
	private Date startRentDate;
	private int startRentFrom;
	private String webUserName;
	private boolean allowPhasedDelivery;
	private boolean billToCustomerRelated;
	private Date completionDate;
	private boolean customerOwned;
	private boolean expressOrder;
	private OrderPriority orderPriority;
	private String referenceNumber;
	private String remark;
	private Route route;
	private int activateReplacementFlag;
	private Date requestDate;
	/**
	 * Kept apart from the boolean approvedByCustomer: setting one never changes the other, so code
	 * that reads both must write both.
	 */
	private int iApprovedByCustomer;

	/**
	 * Passes -1 as the id, the same value every no-argument constructor in this package passes;
	 * what that id means is decided by PersistentObject.
	 */
	public WorkOrder()
	{
		super(-1);
	}

	/**
	 * Hands the given id straight to PersistentObject with no range check, so any long is accepted
	 * here.
	 */
	public WorkOrder(long id)
	{
		super(id);
	}

	/**
	 * Returns the stored list itself, not a copy, so adding or removing lines through it changes
	 * this work order's lines.
	 */
	public List<WorkOrderLine> getAllWorkOrderLines()
	{
		return allWorkOrderLines;
	}

	/**
	 * Keeps the caller's list by reference; later changes the caller makes to it show through
	 * getAllWorkOrderLines, and passing null puts the field back to null.
	 */
	public void setAllWorkOrderLines(List<WorkOrderLine> allWorkOrderLines)
	{
		this.allWorkOrderLines = allWorkOrderLines;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public long getDeliverFrom()
	{
		return deliverFrom;
	}

	public void setDeliverFrom(long deliverFrom)
	{
		this.deliverFrom = deliverFrom;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	/**
	 * The date getters return the stored java.sql.Date objects, which are mutable, so changing one
	 * through the returned reference alters the work order's value.
	 */
	public Date getEntryDate()
	{
		return entryDate;
	}

	public void setEntryDate(Date entryDate)
	{
		this.entryDate = entryDate;
	}

	public Date getExpectedCompleteDate()
	{
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(Date expectedCompleteDate)
	{
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public BusinessUnit getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public Date getInternalShippingDate()
	{
		return internalShippingDate;
	}

	public void setInternalShippingDate(Date internalShippingDate)
	{
		this.internalShippingDate = internalShippingDate;
	}

	public Date getNeededDate()
	{
		return neededDate;
	}

	public void setNeededDate(Date neededDate)
	{
		this.neededDate = neededDate;
	}

	/**
	 * Returns the raw code exactly as set, with no mapping; 0 if setOrigin was never called.
	 */
	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public StockRoom getProcessingStockRoom()
	{
		return processingStockRoom;
	}

	public void setProcessingStockRoom(StockRoom processingStockRoom)
	{
		this.processingStockRoom = processingStockRoom;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public QualityGrade getSpecialGrade()
	{
		return specialGrade;
	}

	public void setSpecialGrade(QualityGrade specialGrade)
	{
		this.specialGrade = specialGrade;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public long getWorkOrderNumber()
	{
		// Separate from the persistent id given to the constructor; nothing here ties the two
		// together, so each must be set on its own.
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}

	public boolean isCreateForReplacementNow()
	{
		return createForReplacementNow;
	}

	public void setCreateForReplacementNow(boolean createForReplacementNow)
	{
		this.createForReplacementNow = createForReplacementNow;
	}

	public boolean isDirectInvoice()
	{
		return directInvoice;
	}

	public void setDirectInvoice(boolean directInvoice)
	{
		this.directInvoice = directInvoice;
	}

	public boolean isReplacement()
	{
		return replacement;
	}

	public void setReplacement(boolean replacement)
	{
		this.replacement = replacement;
	}

	public boolean isWorkOrderPrinted()
	{
		return workOrderPrinted;
	}

	public void setWorkOrderPrinted(boolean workOrderPrinted)
	{
		this.workOrderPrinted = workOrderPrinted;
	}

	public void setApprovedByCustomer(boolean approvedByCustomer)
	{
		this.approvedByCustomer = approvedByCustomer;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public void setDialogID(long dialogID)
	{
		this.dialogID = dialogID;
	}

	public void setDriverEmployee(Employee driverEmployee)
	{
		this.driverEmployee = driverEmployee;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public void setNotCreatedBecauseOfGarmentBudget(boolean notCreatedBecauseOfGarmentBudget)
	{
		this.notCreatedBecauseOfGarmentBudget = notCreatedBecauseOfGarmentBudget;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public void setStartRentFrom(int startRentFrom)
	{
		this.startRentFrom = startRentFrom;
	}

	public void setWebUserName(String webUserName)
	{
		this.webUserName = webUserName;
	}

	public void setAllowPhasedDelivery(boolean allowPhasedDelivery)
	{
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public void setBillToCustomerRelated(boolean billToCustomerRelated)
	{
		this.billToCustomerRelated = billToCustomerRelated;
	}

	public void setCompletionDate(Date completionDate)
	{
		this.completionDate = completionDate;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setExpressOrder(boolean expressOrder)
	{
		this.expressOrder = expressOrder;
	}

	public void setOrderPriority(OrderPriority orderPriority)
	{
		this.orderPriority = orderPriority;
	}

	/**
	 * Stores a text reference in its own field, distinct from workOrderReferenceNumber; setting
	 * one leaves the other unchanged.
	 */
	public void setReferenceNumber(String referenceNumber)
	{
		this.referenceNumber = referenceNumber;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public boolean isApprovedByCustomer()
	{
		return approvedByCustomer;
	}

	/**
	 * Reads 0 when setCreationUserID was never called, which callers cannot tell apart from an id
	 * of 0.
	 */
	public long getCreationUserID()
	{
		return creationUserID;
	}

	public long getDialogID()
	{
		return dialogID;
	}

	public Employee getDriverEmployee()
	{
		return driverEmployee;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public boolean isNotCreatedBecauseOfGarmentBudget()
	{
		return notCreatedBecauseOfGarmentBudget;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public int getStartRentFrom()
	{
		return startRentFrom;
	}

	public String getWebUserName()
	{
		return webUserName;
	}

	public boolean isAllowPhasedDelivery()
	{
		return allowPhasedDelivery;
	}

	public boolean isBillToCustomerRelated()
	{
		return billToCustomerRelated;
	}

	public Date getCompletionDate()
	{
		return completionDate;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public boolean isExpressOrder()
	{
		return expressOrder;
	}

	public OrderPriority getOrderPriority()
	{
		return orderPriority;
	}

	public String getReferenceNumber()
	{
		return referenceNumber;
	}

	public String getRemark()
	{
		return remark;
	}

	public Route getRoute()
	{
		return route;
	}

	/**
	 * Stored as an int rather than a boolean, so any value is kept as given, not only 0 or 1.
	 */
	public void setActivateReplacementFlag(int activateReplacementFlag)
	{
		this.activateReplacementFlag = activateReplacementFlag;
	}

	public int getActivateReplacementFlag()
	{
		return activateReplacementFlag;
	}

	public Date getRequestDate()
	{
		return requestDate;
	}

	public void setRequestDate(Date requestDate)
	{
		this.requestDate = requestDate;
	}

	/** 1 when the customer approved the work order. */
	public int getiApprovedByCustomer()
	{
		return iApprovedByCustomer;
	}

	public void setiApprovedByCustomer(int iApprovedByCustomer)
	{
		this.iApprovedByCustomer = iApprovedByCustomer;
	}

	/**
	 * Declared among the methods but an ordinary instance field like the others; it starts null.
	 */
	private WorkOrderReferenceNumber workOrderReferenceNumber;

	public WorkOrderReferenceNumber getWorkOrderReferenceNumber()
	{
		return workOrderReferenceNumber;
	}

	public void setWorkOrderReferenceNumber(WorkOrderReferenceNumber workOrderReferenceNumber)
	{
		this.workOrderReferenceNumber = workOrderReferenceNumber;
	}

	/**
	 * Both fields start null until their setters run; neither is filled from any other field.
	 */
	private Employee respLaundryEmployee;
	private String axaptaVKONr;

	/** The laundry employee responsible for the work order. */
	public Employee getRespLaundryEmployee()
	{
		return respLaundryEmployee;
	}

	public void setRespLaundryEmployee(Employee respLaundryEmployee)
	{
		this.respLaundryEmployee = respLaundryEmployee;
	}

	/** The sales order number of the work order in the ERP (Axapta). */
	public String getAxaptaVKONr()
	{
		return axaptaVKONr;
	}

	public void setAxaptaVKONr(String axaptaVKONr)
	{
		this.axaptaVKONr = axaptaVKONr;
	}
}
