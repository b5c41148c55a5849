/*
 * Describes a batch job as a persistent, serializable record: its plant department, batch number,
 * workstation and an integer status, each stored and returned as given.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;

public class BatchJob extends PersistentObject implements Serializable
{
	/**
	 * Fixed serialization version; changing it makes earlier serialized BatchJob instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Passes -1 as the id to PersistentObject, while BatchJob(long) passes the given id.
	 */
	public BatchJob()
	{
		super(-1);
	}

	public BatchJob(long id)
	{
		super(id);
	}
	private PlantDepartment plantDepartment;
	private long batchNumber;
	private Workstation workstation;
	/**
	 * Integer status code with no default set here, so a new job holds 0 until setStatus is
	 * called.
	 */
	private int status;

	public long getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}
}
