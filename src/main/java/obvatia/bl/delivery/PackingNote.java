/*
 * Holds one packing note as a persisted object: its number and status, where and when it goes
 * (distribution and delivery point, route, stop, dates), invoicing and consignment links, totals,
 * flags, and its lines and containers. Nearly every member is a plain field with a getter and
 * setter that stores and returns the value unchanged, with no checks and no link between related
 * fields. Only getDepartment and getCustomer derive values, by walking from distribution point to
 * department to customer. The two child lists start null and are created on the first add, so
 * callers that read them before loading or adding must handle null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The id reaches PersistentObject only through the one-argument constructor; the no-argument one
 * leaves it to PersistentObject's own default.
 */
public class PackingNote extends PersistentObject
{
	/**
	 * A long, 0 until set; it is a field of its own, apart from the id passed to the constructor,
	 * so the two are set independently.
	 */
	private long noteNumber;
	/**
	 * Null until set; nothing in this class changes or checks it besides its own setter.
	 */
	private Status status;
	/**
	 * The sole input of getDepartment and getCustomer; since neither caches its result, replacing
	 * this reference changes both on their next call, and leaving it null makes both return null.
	 */
	private DistributionPoint distributionPoint;
	/**
	 * Held apart from distributionPoint; getCustomer never looks at it, so a customer is found
	 * only through the distribution point.
	 */
	private DeliveryPoint deliveryPoint;
	private PlantDepartment plantDepartment;
	private TransportArticle transportArticle;
	private Employee employee;
	/**
	 * The four dates are java.sql.Date values, null until set; none of them is derived from week,
	 * year or dayNumber, nor the other way round.
	 */
	private Date productionDate;
	private Date deliveryDate;
	private Date originalDate;
	private Date endDateForUse;
	private Date returnDateLoan;
	private String remark;
	private String pnRemark;
	private String referenceNumber;
	private String parcelTraceCode;
	/**
	 * Three separate business unit references; setting one leaves the other two as they were, so
	 * code that needs them equal must set each.
	 */
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	private BusinessUnit internalProcessingBU;
	/**
	 * Route, routeControl and stop are held independently; the class does not check that the stop
	 * or route control belongs to the route.
	 */
	private Route route;
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * Kept apart from the stop reference above: setStop does not update it and setStopNumber does
	 * not touch the stop, so both must be set to stay in step.
	 */
	private int stopNumber;
	/**
	 * Plain ints with no range checks, 0 until set; for example setWeek(60) is stored as given.
	 */
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * A byte, so it holds only -128 to 127; a caller casting a larger int wraps it, as (byte) 200
	 * becomes -56.
	 */
	private byte sequenceNumber;
	private Time deadline;
	/**
	 * A short, range -32768 to 32767, 0 until set.
	 */
	private short occupancy;
	private int origin;
	/**
	 * An int code stored as given; 0 until set, and nothing here checks which codes are allowed.
	 */
	private int invoiceStatus;
	/** -999: no consignment note. */
	private long consignmentNoteID = -999;
	/**
	 * 0 until set, while consignmentNoteID starts at -999, so a fresh note shows the marker only
	 * on the id.
	 */
	private long consignmentNoteNr;
	private int consNoteEmailStatus;
	private boolean correctConsignmentNote;
	/** -1: not part of a bulk packing note. */
	private long bulkPackingNoteID = -1;
	/**
	 * 0 until set, while bulkPackingNoteID starts at -1; the marker for no bulk packing note lives
	 * on the id alone.
	 */
	private long bulkPackingNoteNumber;
	/** -999: no combined transportation number. */
	private long combinedTransportationNr = -999;
	/**
	 * Both 0 until set; no method here links correctedNoteNumber or correctionForNoteID to
	 * noteNumber or the id.
	 */
	private long correctedNoteNumber;
	private long correctionForNoteID;
	/**
	 * Two separate reason codes, each null until set.
	 */
	private ReasonCode correctionReasonCode;
	private ReasonCode freeOfChargeReason;
	private DeliveryNoteRemark deliveryNoteRemark;
	private WeighingTicket weighingTicket;
	private WorkOrder salesNote;
	/**
	 * A reference to an invoice header, null until set; nothing here keeps it in step with
	 * invoiceStatus or maxInvoiceNumber.
	 */
	private InvoiceHeader invoiceHeaderShortCut;
	/**
	 * maxInvoiceNumber and noOfInvoiceHeaderIds are boxed, unlike the other numeric fields, so
	 * they can be null and tell an unset value apart from 0; unboxing a null into a long or int
	 * throws NullPointerException.
	 */
	private Long maxInvoiceNumber;
	private Integer noOfInvoiceHeaderIds;
	/**
	 * The timestamps here are null until set; the user ids beside them are longs that read 0 until
	 * set.
	 */
	private Timestamp creationTimestamp;
	private long creationSystemUserID;
	private Timestamp processedTimestamp;
	private long processedBySystemUserID;
	/**
	 * Workstation and start timestamp are set separately; clearing one does not clear the other.
	 */
	private Workstation inProcessAtWorkStation;
	private Timestamp inProcessStartTimestamp;
	private Employee parkedByEmployee;
	private Timestamp truckLoadTimestamp;
	/**
	 * A long, 0 until set, unlike parkedByEmployee, which holds an Employee reference.
	 */
	private long truckLoadedBy;
	/**
	 * The three totals are stored as given; nothing here sums them from allPackingNoteLines or
	 * allPNContainers, so they change only through their setters.
	 */
	private double totalAmount;
	private double totalAmountExcludingVat;
	private double totalCalculatedWeight;
	private long numberOfColli;
	/**
	 * noOfGarmentsInLocker and noOfLockers are independent ints; neither is derived from the
	 * other.
	 */
	private int noOfGarmentsInLocker;
	private int noOfLockers;
	private int loadSequenceNr;
	/**
	 * These six int fields, through emailStatus, hold codes or counts as given, 0 until set, with
	 * no checks on their values.
	 */
	private int reduceFactor;
	private int finishedPacking;
	private int availableForOutscan;
	private int externalPackingStatus;
	private int standardDeliveryIncluded;
	private int emailStatus;
	/**
	 * Each boolean flag in this class starts false; setting one never changes another, nor
	 * emailStatus.
	 */
	private boolean emailMayBeSent;
	private boolean signed;
	private boolean signatureRequired;
	private boolean cleanReturn;
	private boolean straightEvenReturn;
	private boolean pricesCalculated;
	private boolean showOnInvoiceAppendix;
	private boolean deliveryRemark;
	private boolean exported;
	private boolean pickListPrinted;
	private boolean calculateTransportCosts;
	private boolean cleanroomBatch;
	/**
	 * Set apart from cleanroomBatch: the list may stay null while that flag is true, or hold
	 * entries while it is false.
	 */
	private List<String> cleanroomBatchNumbersList;
	private boolean linkedNote;
	private boolean customerPNWithProcessedLinkedNotes;
	private boolean forDeliveredNotInvoicedQty;
	private boolean hasLinesWithPutUp;
	private boolean residentialCorrection;
	private boolean omdExportStatus;
	/**
	 * An export info value, null until set; no method here reads it.
	 */
	private ExportInfoVO dummyExportInfo;
	/**
	 * Null until setAllPackingNoteLines or the first addPackingNoteLine call creates it.
	 */
	private List<PackingNoteLine> allPackingNoteLines;
	/**
	 * Null until setAllPNContainers or the first addPackingNoteContainer call creates it.
	 */
	private List<PackingNoteContainer> allPNContainers;

	/**
	 * Leaves the field initializers to set the markers: consignmentNoteID and
	 * combinedTransportationNr -999 and bulkPackingNoteID -1, all others 0, false or null.
	 */
	public PackingNote()
	{
	}

	/**
	 * Field initializers run after super(id) returns, so the -999 and -1 markers hold here as
	 * well.
	 */
	public PackingNote(long id)
	{
		super(id);
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	public Date getProductionDate()
	{
		return productionDate;
	}

	public void setProductionDate(Date productionDate)
	{
		this.productionDate = productionDate;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Date getOriginalDate()
	{
		return originalDate;
	}

	public void setOriginalDate(Date originalDate)
	{
		this.originalDate = originalDate;
	}

	public Date getEndDateForUse()
	{
		return endDateForUse;
	}

	public void setEndDateForUse(Date endDateForUse)
	{
		this.endDateForUse = endDateForUse;
	}

	public Date getReturnDateLoan()
	{
		return returnDateLoan;
	}

	public void setReturnDateLoan(Date returnDateLoan)
	{
		this.returnDateLoan = returnDateLoan;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getPnRemark()
	{
		return pnRemark;
	}

	public void setPnRemark(String pnRemark)
	{
		this.pnRemark = pnRemark;
	}

	public String getReferenceNumber()
	{
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber)
	{
		this.referenceNumber = referenceNumber;
	}

	public String getParcelTraceCode()
	{
		return parcelTraceCode;
	}

	public void setParcelTraceCode(String parcelTraceCode)
	{
		this.parcelTraceCode = parcelTraceCode;
	}

	public BusinessUnit getProcessBU()
	{
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU)
	{
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU()
	{
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU)
	{
		this.invoiceBU = invoiceBU;
	}

	public BusinessUnit getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public int getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(int dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public byte getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Time getDeadline()
	{
		return deadline;
	}

	public void setDeadline(Time deadline)
	{
		this.deadline = deadline;
	}

	public short getOccupancy()
	{
		return occupancy;
	}

	public void setOccupancy(short occupancy)
	{
		this.occupancy = occupancy;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public int getInvoiceStatus()
	{
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus)
	{
		this.invoiceStatus = invoiceStatus;
	}

	/**
	 * Returns -999 until set, as the field initializer puts it.
	 */
	public long getConsignmentNoteID()
	{
		return consignmentNoteID;
	}

	/**
	 * Takes any long; passing -999 puts the note back in the no consignment note state.
	 */
	public void setConsignmentNoteID(long consignmentNoteID)
	{
		this.consignmentNoteID = consignmentNoteID;
	}

	public long getConsignmentNoteNr()
	{
		return consignmentNoteNr;
	}

	public void setConsignmentNoteNr(long consignmentNoteNr)
	{
		this.consignmentNoteNr = consignmentNoteNr;
	}

	public int getConsNoteEmailStatus()
	{
		return consNoteEmailStatus;
	}

	public void setConsNoteEmailStatus(int consNoteEmailStatus)
	{
		this.consNoteEmailStatus = consNoteEmailStatus;
	}

	public boolean isCorrectConsignmentNote()
	{
		return correctConsignmentNote;
	}

	public void setCorrectConsignmentNote(boolean correctConsignmentNote)
	{
		this.correctConsignmentNote = correctConsignmentNote;
	}

	/**
	 * Returns -1 until set.
	 */
	public long getBulkPackingNoteID()
	{
		return bulkPackingNoteID;
	}

	public void setBulkPackingNoteID(long bulkPackingNoteID)
	{
		this.bulkPackingNoteID = bulkPackingNoteID;
	}

	public long getBulkPackingNoteNumber()
	{
		return bulkPackingNoteNumber;
	}

	public void setBulkPackingNoteNumber(long bulkPackingNoteNumber)
	{
		this.bulkPackingNoteNumber = bulkPackingNoteNumber;
	}

	/**
	 * Returns -999 until set.
	 */
	public long getCombinedTransportationNr()
	{
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(long combinedTransportationNr)
	{
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public long getCorrectedNoteNumber()
	{
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber)
	{
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public long getCorrectionForNoteID()
	{
		return correctionForNoteID;
	}

	public void setCorrectionForNoteID(long correctionForNoteID)
	{
		this.correctionForNoteID = correctionForNoteID;
	}

	public ReasonCode getCorrectionReasonCode()
	{
		return correctionReasonCode;
	}

	public void setCorrectionReasonCode(ReasonCode correctionReasonCode)
	{
		this.correctionReasonCode = correctionReasonCode;
	}

	public ReasonCode getFreeOfChargeReason()
	{
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason)
	{
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public DeliveryNoteRemark getDeliveryNoteRemark()
	{
		return deliveryNoteRemark;
	}

	public void setDeliveryNoteRemark(DeliveryNoteRemark deliveryNoteRemark)
	{
		this.deliveryNoteRemark = deliveryNoteRemark;
	}

	public WeighingTicket getWeighingTicket()
	{
		return weighingTicket;
	}

	public void setWeighingTicket(WeighingTicket weighingTicket)
	{
		this.weighingTicket = weighingTicket;
	}

	public WorkOrder getSalesNote()
	{
		return salesNote;
	}

	public void setSalesNote(WorkOrder salesNote)
	{
		this.salesNote = salesNote;
	}

	public InvoiceHeader getInvoiceHeaderShortCut()
	{
		return invoiceHeaderShortCut;
	}

	public void setInvoiceHeaderShortCut(InvoiceHeader invoiceHeaderShortCut)
	{
		this.invoiceHeaderShortCut = invoiceHeaderShortCut;
	}

	/**
	 * May return null; a caller assigning it to a long unboxes it and throws NullPointerException
	 * when it is unset.
	 */
	public Long getMaxInvoiceNumber()
	{
		return maxInvoiceNumber;
	}

	public void setMaxInvoiceNumber(Long maxInvoiceNumber)
	{
		this.maxInvoiceNumber = maxInvoiceNumber;
	}

	public Integer getNoOfInvoiceHeaderIds()
	{
		return noOfInvoiceHeaderIds;
	}

	public void setNoOfInvoiceHeaderIds(Integer noOfInvoiceHeaderIds)
	{
		this.noOfInvoiceHeaderIds = noOfInvoiceHeaderIds;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationSystemUserID()
	{
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID)
	{
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getProcessedTimestamp()
	{
		return processedTimestamp;
	}

	public void setProcessedTimestamp(Timestamp processedTimestamp)
	{
		this.processedTimestamp = processedTimestamp;
	}

	public long getProcessedBySystemUserID()
	{
		return processedBySystemUserID;
	}

	public void setProcessedBySystemUserID(long processedBySystemUserID)
	{
		this.processedBySystemUserID = processedBySystemUserID;
	}

	public Workstation getInProcessAtWorkStation()
	{
		return inProcessAtWorkStation;
	}

	public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation)
	{
		this.inProcessAtWorkStation = inProcessAtWorkStation;
	}

	public Timestamp getInProcessStartTimestamp()
	{
		return inProcessStartTimestamp;
	}

	public void setInProcessStartTimestamp(Timestamp inProcessStartTimestamp)
	{
		this.inProcessStartTimestamp = inProcessStartTimestamp;
	}

	public Employee getParkedByEmployee()
	{
		return parkedByEmployee;
	}

	public void setParkedByEmployee(Employee parkedByEmployee)
	{
		this.parkedByEmployee = parkedByEmployee;
	}

	public Timestamp getTruckLoadTimestamp()
	{
		return truckLoadTimestamp;
	}

	public void setTruckLoadTimestamp(Timestamp truckLoadTimestamp)
	{
		this.truckLoadTimestamp = truckLoadTimestamp;
	}

	public long getTruckLoadedBy()
	{
		return truckLoadedBy;
	}

	public void setTruckLoadedBy(long truckLoadedBy)
	{
		this.truckLoadedBy = truckLoadedBy;
	}

	public double getTotalAmount()
	{
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount)
	{
		this.totalAmount = totalAmount;
	}

	public double getTotalAmountExcludingVat()
	{
		return totalAmountExcludingVat;
	}

	public void setTotalAmountExcludingVat(double totalAmountExcludingVat)
	{
		this.totalAmountExcludingVat = totalAmountExcludingVat;
	}

	public double getTotalCalculatedWeight()
	{
		return totalCalculatedWeight;
	}

	public void setTotalCalculatedWeight(double totalCalculatedWeight)
	{
		this.totalCalculatedWeight = totalCalculatedWeight;
	}

	public long getNumberOfColli()
	{
		return numberOfColli;
	}

	public void setNumberOfColli(long numberOfColli)
	{
		this.numberOfColli = numberOfColli;
	}

	public int getNoOfGarmentsInLocker()
	{
		return noOfGarmentsInLocker;
	}

	public void setNoOfGarmentsInLocker(int noOfGarmentsInLocker)
	{
		this.noOfGarmentsInLocker = noOfGarmentsInLocker;
	}

	public int getNoOfLockers()
	{
		return noOfLockers;
	}

	public void setNoOfLockers(int noOfLockers)
	{
		this.noOfLockers = noOfLockers;
	}

	public int getLoadSequenceNr()
	{
		return loadSequenceNr;
	}

	public void setLoadSequenceNr(int loadSequenceNr)
	{
		this.loadSequenceNr = loadSequenceNr;
	}

	public int getReduceFactor()
	{
		return reduceFactor;
	}

	public void setReduceFactor(int reduceFactor)
	{
		this.reduceFactor = reduceFactor;
	}

	public int getFinishedPacking()
	{
		return finishedPacking;
	}

	public void setFinishedPacking(int finishedPacking)
	{
		this.finishedPacking = finishedPacking;
	}

	public int getAvailableForOutscan()
	{
		return availableForOutscan;
	}

	public void setAvailableForOutscan(int availableForOutscan)
	{
		this.availableForOutscan = availableForOutscan;
	}

	public int getExternalPackingStatus()
	{
		return externalPackingStatus;
	}

	public void setExternalPackingStatus(int externalPackingStatus)
	{
		this.externalPackingStatus = externalPackingStatus;
	}

	public int getStandardDeliveryIncluded()
	{
		return standardDeliveryIncluded;
	}

	public void setStandardDeliveryIncluded(int standardDeliveryIncluded)
	{
		this.standardDeliveryIncluded = standardDeliveryIncluded;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}

	public boolean isEmailMayBeSent()
	{
		return emailMayBeSent;
	}

	public void setEmailMayBeSent(boolean emailMayBeSent)
	{
		this.emailMayBeSent = emailMayBeSent;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public void setSigned(boolean signed)
	{
		this.signed = signed;
	}

	public boolean isSignatureRequired()
	{
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired)
	{
		this.signatureRequired = signatureRequired;
	}

	public boolean isCleanReturn()
	{
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn)
	{
		this.cleanReturn = cleanReturn;
	}

	public boolean isStraightEvenReturn()
	{
		return straightEvenReturn;
	}

	public void setStraightEvenReturn(boolean straightEvenReturn)
	{
		this.straightEvenReturn = straightEvenReturn;
	}

	public boolean isPricesCalculated()
	{
		return pricesCalculated;
	}

	public void setPricesCalculated(boolean pricesCalculated)
	{
		this.pricesCalculated = pricesCalculated;
	}

	public boolean isShowOnInvoiceAppendix()
	{
		return showOnInvoiceAppendix;
	}

	public void setShowOnInvoiceAppendix(boolean showOnInvoiceAppendix)
	{
		this.showOnInvoiceAppendix = showOnInvoiceAppendix;
	}

	public boolean isDeliveryRemark()
	{
		return deliveryRemark;
	}

	public void setDeliveryRemark(boolean deliveryRemark)
	{
		this.deliveryRemark = deliveryRemark;
	}

	public boolean isExported()
	{
		return exported;
	}

	public void setExported(boolean exported)
	{
		this.exported = exported;
	}

	public boolean isPickListPrinted()
	{
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted)
	{
		this.pickListPrinted = pickListPrinted;
	}

	public boolean isCalculateTransportCosts()
	{
		return calculateTransportCosts;
	}

	public void setCalculateTransportCosts(boolean calculateTransportCosts)
	{
		this.calculateTransportCosts = calculateTransportCosts;
	}

	public boolean isCleanroomBatch()
	{
		return cleanroomBatch;
	}

	public void setCleanroomBatch(boolean cleanroomBatch)
	{
		this.cleanroomBatch = cleanroomBatch;
	}

	public List<String> getCleanroomBatchNumbersList()
	{
		return cleanroomBatchNumbersList;
	}

	public void setCleanroomBatchNumbersList(List<String> cleanroomBatchNumbersList)
	{
		this.cleanroomBatchNumbersList = cleanroomBatchNumbersList;
	}

	public boolean isLinkedNote()
	{
		return linkedNote;
	}

	public void setLinkedNote(boolean linkedNote)
	{
		this.linkedNote = linkedNote;
	}

	public boolean isCustomerPNWithProcessedLinkedNotes()
	{
		return customerPNWithProcessedLinkedNotes;
	}

	public void setCustomerPNWithProcessedLinkedNotes(boolean customerPNWithProcessedLinkedNotes)
	{
		this.customerPNWithProcessedLinkedNotes = customerPNWithProcessedLinkedNotes;
	}

	public boolean isForDeliveredNotInvoicedQty()
	{
		return forDeliveredNotInvoicedQty;
	}

	public void setForDeliveredNotInvoicedQty(boolean forDeliveredNotInvoicedQty)
	{
		this.forDeliveredNotInvoicedQty = forDeliveredNotInvoicedQty;
	}

	public boolean isHasLinesWithPutUp()
	{
		return hasLinesWithPutUp;
	}

	public void setHasLinesWithPutUp(boolean hasLinesWithPutUp)
	{
		this.hasLinesWithPutUp = hasLinesWithPutUp;
	}

	public boolean isResidentialCorrection()
	{
		return residentialCorrection;
	}

	public void setResidentialCorrection(boolean residentialCorrection)
	{
		this.residentialCorrection = residentialCorrection;
	}

	public boolean isOmdExportStatus()
	{
		return omdExportStatus;
	}

	public void setOmdExportStatus(boolean omdExportStatus)
	{
		this.omdExportStatus = omdExportStatus;
	}

	public ExportInfoVO getDummyExportInfo()
	{
		return dummyExportInfo;
	}

	public void setDummyExportInfo(ExportInfoVO dummyExportInfo)
	{
		this.dummyExportInfo = dummyExportInfo;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to or removing from it changes the
	 * note; returns null when no list is set yet.
	 */
	public List<PackingNoteLine> getAllPackingNoteLines()
	{
		return allPackingNoteLines;
	}

	/**
	 * Stores the caller's list reference; later addPackingNoteLine calls append to it, so it must
	 * accept add, and a list from List.of would throw UnsupportedOperationException there.
	 */
	public void setAllPackingNoteLines(List<PackingNoteLine> allPackingNoteLines)
	{
		this.allPackingNoteLines = allPackingNoteLines;
	}

	/**
	 * Returns the stored list itself or null; changes to it show up in the note.
	 */
	public List<PackingNoteContainer> getAllPNContainers()
	{
		return allPNContainers;
	}

	/**
	 * Stores the list reference as given; addPackingNoteContainer appends to this same list, so it
	 * must be modifiable.
	 */
	public void setAllPNContainers(List<PackingNoteContainer> allPNContainers)
	{
		this.allPNContainers = allPNContainers;
	}

	/** The customer department of the note's distribution point. */
	public Department getDepartment()
	{
		// Returns null when no distribution point is set; otherwise the distribution point's own
		// department.
		return distributionPoint == null ? null : distributionPoint.getDepartment();
	}

	/** The customer of the note's distribution point. */
	public Customer getCustomer()
	{
		// Goes through getDepartment, so a missing distribution point and a missing department
		// both end in null rather than an exception.
		Department department = getDepartment();
		return department == null ? null : department.getCustomer();
	}

	public void addPackingNoteLine(PackingNoteLine packingNoteLine)
	{
		// Creates the list on first use so a note built empty can take lines without a prior
		// setAllPackingNoteLines call.
		if (allPackingNoteLines == null)
			allPackingNoteLines = new ArrayList<>();
		// No duplicate or null check: adding the same line twice stores it twice, and a null entry
		// later breaks getPackingNoteLinesIds.
		allPackingNoteLines.add(packingNoteLine);
	}

	public void addPackingNoteContainer(PackingNoteContainer packingNoteContainer)
	{
		// Same lazy creation as for lines; the container's packingNoteID is not set here, so
		// callers set it themselves.
		if (allPNContainers == null)
			allPNContainers = new ArrayList<>();
		// Appends without checks, so duplicates and nulls are kept.
		allPNContainers.add(packingNoteContainer);
	}

	/** The ids of the loaded packing note lines; null when no lines are loaded. */
	public ArrayList<Long> getPackingNoteLinesIds()
	{
		// An empty but non-null list gives an empty id list, not null, so callers can tell no
		// lines loaded from zero lines.
		if (allPackingNoteLines == null)
			return null;
		ArrayList<Long> ids = new ArrayList<>();
		// Keeps list order and one id per element: lines with ids 5, 9 and 5 yield [5, 9, 5]; a
		// null element throws NullPointerException at getID.
		for (PackingNoteLine line : allPackingNoteLines)
			ids.add(line.getID());
		return ids;
	}
}
