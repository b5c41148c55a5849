/*
 * Flat, displayable copy of a packing note: its numbers, delivery date and deadline, route and
 * stop, the distribution point, department and customer it belongs to, its delivery point and
 * status, and proof-of-delivery flags and IDs. It extends PersistentObject, so it carries the
 * note's ID, and DTOPackingNoteAssembler fills it field by field from a loaded note. Fields the
 * assembler skips because a related object is missing keep Java defaults: 0 for numbers, false for
 * flags, null for texts and dates.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Time;

public class DTOPackingNote extends PersistentObject
{
	private long noteNumber;
	private long correctedNoteNumber;
	/**
	 * The assembler writes 0 here when the note's max invoice number is null, so 0 stands for
	 * none.
	 */
	private long maxInvoiceNumber;
	/**
	 * These are java.sql types: a calendar date and a time of day.
	 */
	private Date deliveryDate;
	private Time deadline;
	/**
	 * The email statuses and the origin are plain ints copied from the note; no meaning is
	 * attached to their values here.
	 */
	private int consNoteEmailStatus;
	private int stopNumber;
	/**
	 * Stays 0 when the note has no route.
	 */
	private int routeNumber;
	/**
	 * The distribution point, department and customer fields come from the chain note,
	 * distribution point, department, customer; a missing link leaves its own fields and every
	 * field after it at defaults.
	 */
	private long distributionPointNumber;
	private String distributionPointDescription;
	private long departmentNumber;
	private String departmentDescription;
	private long customerNumber;
	private String customerName;
	/**
	 * Null when the note has no delivery point.
	 */
	private String deliveryPointCode;
	private String deliveryPointDescription;
	/**
	 * Only the code of the free-of-charge reason is kept, not its description.
	 */
	private String freeOfChargeReasonCode;
	/**
	 * Both status fields stay null when the note has no status.
	 */
	private String statusCode;
	private String statusDescription;
	private int origin;
	private int emailStatus;
	/**
	 * The four proof-of-delivery fields stay false or null when no pod record was passed to the
	 * assembler.
	 */
	private boolean proofOfDelivery;
	private boolean internalProofOfDelivery;
	private String podExternalId;
	private String podInternalId;

	/**
	 * Leaves the ID at whatever PersistentObject's no-argument constructor sets.
	 */
	public DTOPackingNote()
	{
	}

	/**
	 * Passes the note's ID to PersistentObject; the assembler uses this constructor.
	 */
	public DTOPackingNote(long id)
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

	public long getCorrectedNoteNumber()
	{
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber)
	{
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public long getMaxInvoiceNumber()
	{
		return maxInvoiceNumber;
	}

	public void setMaxInvoiceNumber(long maxInvoiceNumber)
	{
		this.maxInvoiceNumber = maxInvoiceNumber;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Time getDeadline()
	{
		return deadline;
	}

	public void setDeadline(Time deadline)
	{
		this.deadline = deadline;
	}

	public int getConsNoteEmailStatus()
	{
		return consNoteEmailStatus;
	}

	public void setConsNoteEmailStatus(int consNoteEmailStatus)
	{
		this.consNoteEmailStatus = consNoteEmailStatus;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDescription()
	{
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription)
	{
		this.distributionPointDescription = distributionPointDescription;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDescription()
	{
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getDeliveryPointCode()
	{
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode)
	{
		this.deliveryPointCode = deliveryPointCode;
	}

	public String getDeliveryPointDescription()
	{
		return deliveryPointDescription;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription)
	{
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public String getFreeOfChargeReasonCode()
	{
		return freeOfChargeReasonCode;
	}

	public void setFreeOfChargeReasonCode(String freeOfChargeReasonCode)
	{
		this.freeOfChargeReasonCode = freeOfChargeReasonCode;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusDescription()
	{
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}

	public boolean isProofOfDelivery()
	{
		return proofOfDelivery;
	}

	public void setProofOfDelivery(boolean proofOfDelivery)
	{
		this.proofOfDelivery = proofOfDelivery;
	}

	public boolean isInternalProofOfDelivery()
	{
		return internalProofOfDelivery;
	}

	public void setInternalProofOfDelivery(boolean internalProofOfDelivery)
	{
		this.internalProofOfDelivery = internalProofOfDelivery;
	}

	public String getPodExternalId()
	{
		return podExternalId;
	}

	public void setPodExternalId(String podExternalId)
	{
		this.podExternalId = podExternalId;
	}

	public String getPodInternalId()
	{
		return podInternalId;
	}

	public void setPodInternalId(String podInternalId)
	{
		this.podInternalId = podInternalId;
	}
}
