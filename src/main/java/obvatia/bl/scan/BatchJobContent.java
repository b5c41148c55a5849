/*
 * One content line of a batch job: it links back to its BatchJob and carries the department, a
 * bulk switch, the planned delivery date and an integer status.
 */
package obvatia.bl.scan;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

public class BatchJobContent extends PersistentObject
{
	/**
	 * Parent batch job, held by reference, so changes made to that object show through
	 * getBatchJob.
	 */
	private BatchJob batchJob;
	private boolean bulk;
	/**
	 * A java.sql.Date that stays null until setPlannedDeliveryDate is called.
	 */
	private Date plannedDeliveryDate;
	private Department department;
	private int status;

	public BatchJobContent()
	{
		super(-1);
	}

	public BatchJobContent(long id)
	{
		super(id);
	}

	public BatchJob getBatchJob()
	{
		return batchJob;
	}

	public void setBatchJob(BatchJob batchJob)
	{
		this.batchJob = batchJob;
	}

	public void setBulk(boolean bulk)
	{
		this.bulk = bulk;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public boolean isBulk()
	{
		return bulk;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public int getStatus()
	{
		return status;
	}
}
