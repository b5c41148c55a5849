/*
 * Holds one stored log line: the log part it belongs to, its number and priority within that part,
 * an optional route control id, its text and when it was logged.
 * ApplicationAccessMgr.createClientLogPriorityMessage builds one such line per client message,
 * numbers it 1 and hands it to LogProcessJob.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** One line of a process log part, as stored in the database. */
public class AbsLogProcessJobLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set from the id that LogProcessJob.createAbsLogProcessJobPart returns, before the line is
	 * added to that part.
	 */
	private long absLogProcessJobPartID;
	private int lineNumber;
	private int priority;
	/**
	 * -1 until set; client message lines never set it, so they keep -1.
	 */
	private long routeControlID = -1;
	private String message;
	private Timestamp logTimestamp;

	public AbsLogProcessJobLine()
	{
	}

	public AbsLogProcessJobLine(long id)
	{
		super(id);
	}

	public long getAbsLogProcessJobPartID()
	{
		return absLogProcessJobPartID;
	}

	public void setAbsLogProcessJobPartID(long absLogProcessJobPartID)
	{
		this.absLogProcessJobPartID = absLogProcessJobPartID;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Timestamp getLogTimestamp()
	{
		return logTimestamp;
	}

	public void setLogTimestamp(Timestamp logTimestamp)
	{
		this.logTimestamp = logTimestamp;
	}
}
