package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A process the scheduler can run for a plant (see PlantProcess), with the name of its log file. */
public class ScheduledProcess extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String logFileName;

	public ScheduledProcess()
	{
	}

	/**
	 * Only the id is set; code, description and log file name stay null.
	 */
	public ScheduledProcess(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** the base name of the process's log files (the run's timestamp and a suffix are added) */
	public String getLogFileName()
	{
		return logFileName;
	}

	public void setLogFileName(String logFileName)
	{
		this.logFileName = logFileName;
	}
}
