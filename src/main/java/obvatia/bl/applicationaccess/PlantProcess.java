package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/** A scheduled process of a plant: what runs, when it last ran, how its run ended and the log job of the run. */
public class PlantProcess extends PersistentObject
{
	public PlantProcess()
	{
		super();
	}

	public PlantProcess(long id)
	{
		super(id);
	}

	private Plant plant;
	private ScheduledProcess process;
	private Timestamp lastRun;
	/** how the last run ended; 3 marks a failed run */
	private int status;
	private AbsLogProcessJob absLogProcessJob;

	/** The plant this process runs for. */
	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public ScheduledProcess getProcess()
	{
		return process;
	}

	public void setProcess(ScheduledProcess process)
	{
		this.process = process;
	}

	/** when the current (or last) run started; names the run's log files */
	public Timestamp getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun)
	{
		this.lastRun = lastRun;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/** the log job of the current run, or null when the run logs to file only */
	public AbsLogProcessJob getAbsLogProcessJob()
	{
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob)
	{
		this.absLogProcessJob = absLogProcessJob;
	}
}
