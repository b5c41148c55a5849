package obvatia.util;

import org.apache.log4j.Logger;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;

/**
 * A progress listener that also writes the process's messages to the process log (log4j logger
 * "processlog.NAME"), each line with the dialog the process was started from, its user and, when
 * the process runs under a log process job, the job's id. A process started in a session gets a log
 * process job of its own, whose lines (priority 1 messages, 2 warnings, 3 errors) its caller can read back.
 */
public class ProxyCallbackProgressListenerWithLogger extends ProxyCallbackProgressListener
{
	private final Logger logger;
	private final String dialogCode;
	private final String userName;
	private final boolean logDebugMessages;
	/**
	 * -1 until a job is created or given; line() shows it only when above 0.
	 */
	private long absLogProcessJobID = -1;
	private long routeControlID = -1;
	/**
	 * Above 0 only for a part this listener created in a session; store() and endLogJob() do
	 * nothing otherwise.
	 */
	private long absLogProcessJobPartID = -1;
	private int lineNumber;

	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String processName, Session session)
	{
		this(callbackObject, dialogCode, processName, session, false);
	}

	/** logDebugMessages: also write the debug messages. */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String processName, Session session,
			boolean logDebugMessages)
	{
		super(callbackObject);
		this.logger = Logger.getLogger("processlog." + processName);
		this.dialogCode = dialogCode;
		// Null when there is no session or no user profile; line() then leaves the user out.
		this.userName = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getName() : null;
		this.logDebugMessages = logDebugMessages;
		if (session != null)
		{
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			// Outside the try: a failure here reaches the constructor's caller.
			AbsLogProcessJob job = logProcessJob.createAbsLogProcessJobObject(new ContextAbsLogProcessJobCreation(dialogCode != null ? dialogCode : processName));
			try
			{
				if (job != null)
				{
					// The part is made before the job id is kept, so if it fails the lines carry
					// no job id at all.
					absLogProcessJobPartID = logProcessJob.createAbsLogProcessJobPart(job.getID(), processName);
					absLogProcessJobID = job.getID();
				}
			}
			catch (Exception e)
			{
				logger.error(line("No process log job"), e);
			}
		}
	}

	/** For a scheduled process: the lines go with its log process job. */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, AbsLogProcessJob absLogProcessJob, String processName,
			boolean logDebugMessages)
	{
		// No session, so no part is made: the lines show the job's id in the log text but nothing
		// is stored in the job.
		this(callbackObject, null, processName, null, logDebugMessages);
		if (absLogProcessJob != null)
			this.absLogProcessJobID = absLogProcessJob.getID();
	}

	/** The id of the log process job the lines go with; -1 when there is none. */
	public long getAbsLogProcessJobID()
	{
		return absLogProcessJobID;
	}

	/** The route control the following lines are about. */
	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	@Override
	public void startProcess()
	{
		super.startProcess();
		logger.info(line("Started"));
		store(1, "Started");
	}

	@Override
	public void endProcess(Session session)
	{
		super.endProcess(session);
		logger.info(line("Ended"));
		// Stored before endLogJob, so "Ended" is in the part before its end is stamped.
		store(1, "Ended");
		endLogJob();
	}

	/** Stamps the end of the process's own log job, when it has one. */
	public void endLogJob()
	{
		if (absLogProcessJobPartID > 0)
		{
			try
			{
				// The part is ended first, then the job's end timestamp.
				Main.getBean(LogProcessJob.class).endAbsLogProcessJobPart(absLogProcessJobPartID);
				Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
			}
			catch (Exception e)
			{
				logger.error(line("Process log job not ended"), e);
			}
		}
	}

	@Override
	public void setMessage(String message)
	{
		// Logged and stored before super, which may throw ProcessCancelledException, so the
		// message is kept even when it stops the process.
		logger.info(line(message));
		store(1, message);
		super.setMessage(message);
	}

	@Override
	public void setErrorMessage(String message)
	{
		logger.error(line(message));
		store(3, message);
		super.setErrorMessage(message);
	}

	@Override
	public void setWarningMessage(String message)
	{
		logger.warn(line(message));
		store(2, message);
		super.setWarningMessage(message);
	}

	/** A message for the log only, written when debug messages are logged. */
	public void setDebugMessage(String message)
	{
		if (logDebugMessages)
		{
			logger.debug(line(message));
			store(1, message);
		}
	}

	/** A line of the process's own log process job, when it has one. */
	private void store(int priority, String message)
	{
		if (absLogProcessJobPartID <= 0)
			return;
		AbsLogProcessJobLine logLine = new AbsLogProcessJobLine();
		logLine.setAbsLogProcessJobPartID(absLogProcessJobPartID);
		// Numbers start at 1 and count only the lines stored in this part.
		logLine.setLineNumber(++lineNumber);
		logLine.setPriority(priority);
		// -1 when no route control was set.
		logLine.setRouteControlID(routeControlID);
		logLine.setMessage(message);
		logLine.setLogTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		try
		{
			Main.getBean(LogProcessJob.class).addAbsLogProcessJobLine(logLine);
		}
		catch (Exception e)
		{
			// A failed store is only logged, so the process goes on.
			logger.error(line("Log line not stored: " + message), e);
		}
	}

	private String line(String message)
	{
		StringBuilder sb = new StringBuilder();
		// E.g. job 42, dialog D1, user U and route control 7 give "[job 42] [D1] [U] [route
		// control 7] Started".
		if (absLogProcessJobID > 0)
			sb.append("[job ").append(absLogProcessJobID).append("] ");
		if (dialogCode != null)
			sb.append('[').append(dialogCode).append("] ");
		if (userName != null)
			sb.append('[').append(userName).append("] ");
		if (routeControlID > 0)
			sb.append("[route control ").append(routeControlID).append("] ");
		return sb.append(message).toString();
	}
}
