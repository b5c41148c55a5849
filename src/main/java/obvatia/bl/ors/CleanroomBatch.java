/*
 * Holds the state of one cleanroom batch as plain fields with getters and setters and no logic of
 * its own. Each setter stores its argument as given and each getter returns it, so object fields
 * stay null and numeric fields 0 until set. The persistent identity comes from PersistentObject
 * and is separate from the batch number kept here.
 */
package obvatia.bl.ors;

import obvatia.bl.plant.Employee;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;

import java.sql.Timestamp;

/**
 * A cleanroom (sterilization) batch (CLEANROOMBATCH): number, status, treatment, workstations, cart and dates.
 */
public class CleanroomBatch extends PersistentObject
{
	/**
	 * The batch number is a long held apart from the persistent id that the id constructor passes
	 * to the super constructor.
	 */
	private long cleanRoomBatchNumber;
	/**
	 * The status is a raw int; no range check or enum is applied here, so any value is accepted.
	 */
	private int batchStatus;
	private BusinessUnit businessUnit;
	private PlantDepartment plantDepartment;
	private TreatmentType treatmentType;
	private String remark;
	private String characteristicsFile;
	/**
	 * The wash cycle number is held as text, not as a number.
	 */
	private String washCycleNumber;
	private Cart internalCart;
	/**
	 * There are three separate workstation links: this one, the closing one and the completion
	 * one. Setting one leaves the others untouched.
	 */
	private Workstation workstation;
	private Workstation closingWorkstation;
	private Workstation completionWorkstation;
	private ReasonCode rejectionReasonCode;
	/**
	 * The creating user is kept only as a numeric id, whereas the closing employee is a full
	 * Employee object.
	 */
	private long creationUser;
	/**
	 * Creation and closing dates are Timestamps, so they carry a time of day, unlike the
	 * java.sql.Date fields of batch customers.
	 */
	private Timestamp creationDate;
	private Timestamp closingDate;

	public CleanroomBatch()
	{
	}

	/**
	 * Builds a batch for an existing id by passing it to PersistentObject.
	 */
	public CleanroomBatch(long id)
	{
		super(id);
	}

	public long getCleanRoomBatchNumber()
	{
		return cleanRoomBatchNumber;
	}

	public void setCleanRoomBatchNumber(long cleanRoomBatchNumber)
	{
		this.cleanRoomBatchNumber = cleanRoomBatchNumber;
	}

	public int getBatchStatus()
	{
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus)
	{
		this.batchStatus = batchStatus;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getCharacteristicsFile()
	{
		return characteristicsFile;
	}

	public void setCharacteristicsFile(String characteristicsFile)
	{
		this.characteristicsFile = characteristicsFile;
	}

	public String getWashCycleNumber()
	{
		return washCycleNumber;
	}

	public void setWashCycleNumber(String washCycleNumber)
	{
		this.washCycleNumber = washCycleNumber;
	}

	public Cart getInternalCart()
	{
		return internalCart;
	}

	public void setInternalCart(Cart internalCart)
	{
		this.internalCart = internalCart;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public Workstation getClosingWorkstation()
	{
		return closingWorkstation;
	}

	public void setClosingWorkstation(Workstation closingWorkstation)
	{
		this.closingWorkstation = closingWorkstation;
	}

	public Workstation getCompletionWorkstation()
	{
		return completionWorkstation;
	}

	public void setCompletionWorkstation(Workstation completionWorkstation)
	{
		this.completionWorkstation = completionWorkstation;
	}

	public ReasonCode getRejectionReasonCode()
	{
		return rejectionReasonCode;
	}

	public void setRejectionReasonCode(ReasonCode rejectionReasonCode)
	{
		this.rejectionReasonCode = rejectionReasonCode;
	}

	public long getCreationUser()
	{
		return creationUser;
	}

	public void setCreationUser(long creationUser)
	{
		this.creationUser = creationUser;
	}

	public Timestamp getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate)
	{
		this.creationDate = creationDate;
	}

	public Timestamp getClosingDate()
	{
		return closingDate;
	}

	public void setClosingDate(Timestamp closingDate)
	{
		this.closingDate = closingDate;
	}

	/**
	 * The closing employee is independent of closingDate and closingWorkstation; nothing here sets
	 * them together.
	 */
	private Employee closingEmployee;

	public Employee getClosingEmployee()
	{
		return closingEmployee;
	}

	public void setClosingEmployee(Employee closingEmployee)
	{
		this.closingEmployee = closingEmployee;
	}
}
