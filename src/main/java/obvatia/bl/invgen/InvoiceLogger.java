package obvatia.bl.invgen;

import org.apache.log4j.Logger;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * The log of an invoice generation run: its lines go to the run's process log and, when asked, to
 * the progress listener of the user who runs it. It remembers whether an error was logged. A
 * failure to write the log never stops the run: it is reported to the server log.
 */
public class InvoiceLogger
{
	private static final Logger logger = Logger.getLogger(InvoiceLogger.class);
	public static final int PRIORITY_MESSAGE = 1;
	public static final int PRIORITY_ERROR = 3;

	private final ScheduledProcessLogFile logFile;
	private final ProxyCallbackProgressListener proxyPL;
	private final long absLogProcessJobID;
	/**
	 * Set by every setErrorMessage, even when there is no log file or the write fails, so
	 * hasErrors reports the error anyway. It is never reset.
	 */
	private boolean errors;

	public InvoiceLogger(ScheduledProcessLogFile logFile, ProxyCallbackProgressListener proxyPL, long absLogProcessJobID)
	{
		this.logFile = logFile;
		this.proxyPL = proxyPL;
		this.absLogProcessJobID = absLogProcessJobID;
	}

	/** Logs a message; showInProgress also shows it to the user. */
	public void writeMessage(String message, boolean showInProgress)
	{
		write(message, PRIORITY_MESSAGE);
		// With no progress listener, only the log gets the line.
		if (showInProgress && proxyPL != null)
			proxyPL.setMessage(message);
	}

	/** Logs an error and shows it to the user. */
	public void setErrorMessage(String message)
	{
		setErrorMessage(true, message);
	}

	/** Logs an error; showInProgress also shows it to the user. */
	public void setErrorMessage(boolean showInProgress, String message)
	{
		// This is set before the write, so a failed write still counts as an error.
		errors = true;
		write(message, PRIORITY_ERROR);
		if (showInProgress && proxyPL != null)
			proxyPL.setErrorMessage(message);
	}

	private void write(String message, int priority)
	{
		// Without a log file the line is dropped. The progress listener still gets it from the
		// callers.
		if (logFile == null)
			return;
		try
		{
			logFile.addMessageLinePlusNewLine(message, priority);
		}
		catch (ServerArchipelException e)
		{
			// The failure is only written to the server log, so the run goes on. The lost line is
			// kept in the server log message.
			logger.error("Failed to write the invoice log: " + e.getMessage() + " (" + message + ")");
		}
	}

	/** Closes the log and the log job of the run's progress listener. */
	public void end()
	{
		if (logFile != null)
			logFile.end();
		// Only a listener with its own logger has a log job to end. Other listeners and null are
		// skipped.
		if (proxyPL instanceof ProxyCallbackProgressListenerWithLogger)
			((ProxyCallbackProgressListenerWithLogger) proxyPL).endLogJob();
	}

	/** whether an error was logged */
	public boolean hasErrors()
	{
		return errors;
	}

	public ScheduledProcessLogFile getLogFile()
	{
		return logFile;
	}

	public ProxyCallbackProgressListener getProxyPL()
	{
		return proxyPL;
	}

	/** the process log job of the run, or -1 */
	public long getAbsLogProcessJobID()
	{
		return absLogProcessJobID;
	}

	/** when set, each line carries the route control id */
	public void setLoggingRouteControlId(boolean loggingRouteControlId)
	{
		if (logFile != null)
			logFile.setLoggingRouteControlId(loggingRouteControlId);
	}

	/** the route control the next lines are about */
	public void setRouteControlID(long routeControlID)
	{
		if (logFile != null)
			logFile.setRouteControlID(routeControlID);
	}
}
