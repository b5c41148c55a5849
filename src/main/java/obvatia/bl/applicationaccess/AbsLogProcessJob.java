package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/**
 * One run of a logged process (a job of the process log), to which its log lines belong.
 */
public class AbsLogProcessJob extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Stays -1 until a user profile is set.
	 */
	private long sysUserProfileID = -1;
	/**
	 * Both timestamps stay null until set; ApplicationAccessMgr sets the end through
	 * updateAbsLogProcessJobForEndTimestamp once its part is ended.
	 */
	private Timestamp startTimestamp;
	private Timestamp endTimestamp;

	public AbsLogProcessJob()
	{
	}

	public AbsLogProcessJob(long id)
	{
		super(id);
	}

	/** the process (or dialog code) the job logs */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getSysUserProfileID()
	{
		return sysUserProfileID;
	}

	public void setSysUserProfileID(long sysUserProfileID)
	{
		this.sysUserProfileID = sysUserProfileID;
	}

	public Timestamp getStartTimestamp()
	{
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp)
	{
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getEndTimestamp()
	{
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp)
	{
		this.endTimestamp = endTimestamp;
	}
}
