package obvatia.bl.applicationaccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;

/**
 * The log of one run of a process. Its destination (system setting LOGDESTINATION of the plant):
 * 1 a file only, 2 the database only (the lines go to a part of the run's log job), 3 both. Without
 * a log job the lines go to the file. The file is named after the process, the run's timestamp and
 * a suffix (e.g. "_Failed"), in the given folder or the server's log folder.
 */
public class ScheduledProcessLogFile extends PersistentObject
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ScheduledProcessLogFile.class);

	public static final String SETTING_LOG_DESTINATION = "LOGDESTINATION";
	public static final int DESTINATION_FILE = 1;
	public static final int DESTINATION_DATABASE = 2;
	public static final int DESTINATION_FILE_AND_DATABASE = 3;

	private String processName;
	private File file;
	private transient BufferedWriter writer;
	/** the priority of lines written without one */
	private int defaultPriority;
	/**
	 * -1 means there is no log job or part. The checks test > 0, so 0 also means none.
	 */
	private long absLogProcessJobID = -1;
	private long absLogProcessJobPartID = -1;
	/**
	 * Counts every line written, whether to file, database or both, starting at 1. It is the line
	 * number of the database lines.
	 */
	private int lineNumber;
	private boolean loggingRouteControlId;
	private long routeControlID = -1;
	private boolean ended;

	public ScheduledProcessLogFile()
	{
		super();
	}

	public ScheduledProcessLogFile(long id)
	{
		super(id);
	}

	/** A log written to file only. */
	public ScheduledProcessLogFile(String processName, String timestamp, String suffix, int defaultPriority) throws ServerArchipelException
	{
		this(processName, timestamp, suffix, defaultPriority, -1, DESTINATION_FILE, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String suffix, int defaultPriority, int settingLogDestination) throws ServerArchipelException
	{
		this(processName, timestamp, suffix, defaultPriority, -1, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String suffix, int defaultPriority, long absLogProcessJobID, int settingLogDestination) throws ServerArchipelException
	{
		this(processName, timestamp, suffix, defaultPriority, absLogProcessJobID, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, long absLogProcessJobID, int settingLogDestination) throws ServerArchipelException
	{
		this(processName, timestamp, null, 0, absLogProcessJobID, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, long absLogProcessJobID, int settingLogDestination, String folder) throws ServerArchipelException
	{
		this(processName, timestamp, null, 0, absLogProcessJobID, settingLogDestination, folder);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String suffix, int defaultPriority, long absLogProcessJobID, int settingLogDestination,
			String folder) throws ServerArchipelException
	{
		this.processName = processName;
		this.defaultPriority = defaultPriority;
		// With a job id of 0 or less, the log goes to file whatever the setting. With a job,
		// setting 2 means database only, 3 means both, and any other value means file only.
		boolean toDatabase = absLogProcessJobID > 0 && (settingLogDestination == DESTINATION_DATABASE || settingLogDestination == DESTINATION_FILE_AND_DATABASE);
		boolean toFile = !toDatabase || settingLogDestination == DESTINATION_FILE_AND_DATABASE;
		if (toDatabase)
		{
			this.absLogProcessJobID = absLogProcessJobID;
			// The part is named after the process and suffix, without the timestamp.
			this.absLogProcessJobPartID = getLogProcessJob().createAbsLogProcessJobPart(absLogProcessJobID, processName + (suffix == null ? "" : suffix));
		}
		if (toFile)
			openFile(folder, processName + (timestamp == null || timestamp.isEmpty() ? "" : "_" + timestamp) + (suffix == null ? "" : suffix) + ".log");
	}

	/** The plant's log destination (setting LOGDESTINATION); a file when the setting has no value. */
	public static int getSettingLogDestination(Plant plant)
	{
		try
		{
			SystemSettingsAndModulesMgr settings = Main.getBean(SystemSettingsAndModulesMgr.class);
			// Without a plant the global setting is read. Any lookup failure falls back to the
			// file.
			return plant != null ? settings.getIntSettingValue(plant, SETTING_LOG_DESTINATION) : settings.getIntSettingValue(SETTING_LOG_DESTINATION);
		}
		catch (ServerArchipelException e)
		{
			return DESTINATION_FILE;
		}
	}

	private void openFile(String folder, String fileName) throws ServerArchipelException
	{
		String dir = folder;
		// An empty folder counts as none. If the log folder is empty too, the file is relative to
		// the working directory.
		if (dir == null || dir.isEmpty())
			dir = ABSFolders.getInstance().getLogFolder();
		file = dir == null || dir.isEmpty() ? new File(fileName) : new File(dir, fileName);
		try
		{
			// The result of mkdirs is not checked. A missing directory shows up when the stream is
			// opened.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			// Opened in append mode, so a second run with the same name adds to the file rather
			// than replacing it.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new ServerArchipelException("Failed to create the log file " + file.getPath(), e.getMessage());
		}
	}

	public void addMessageLine(String message) throws ServerArchipelException
	{
		write(message, defaultPriority, true, true);
	}

	/** Writes a timestamped line; newLine ends it with a line break. */
	public void addMessageLine(String message, int priority, boolean newLine) throws ServerArchipelException
	{
		write(message, priority, true, newLine);
	}

	public void addMessageLinePlusNewLine(String message) throws ServerArchipelException
	{
		write(message, defaultPriority, true, true);
	}

	/** Writes a timestamped line ended by a line break. */
	public void addMessageLinePlusNewLine(String message, int priority) throws ServerArchipelException
	{
		write(message, priority, true, true);
	}

	public void addMessageLineWithNoTimestamp(String message, int priority, boolean newLine) throws ServerArchipelException
	{
		write(message, priority, false, newLine);
	}

	/**
	 * Synchronized, so lines from several threads neither interleave nor share a line number.
	 * After end, lines are dropped without error.
	 */
	private synchronized void write(String message, int priority, boolean withTimestamp, boolean newLine) throws ServerArchipelException
	{
		if (ended)
			return;
		String text = message == null ? "" : message;
		// The prefix is added only for an id above 0. The prefixed text goes to both the file and
		// the database.
		if (loggingRouteControlId && routeControlID > 0)
			text = "[" + routeControlID + "] " + text;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		lineNumber++;
		if (writer != null)
		{
			try
			{
				if (withTimestamp)
					writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " ");
				writer.write(text);
				if (newLine)
					writer.newLine();
				// Flushing each line keeps the file current while the process runs.
				writer.flush();
			}
			catch (IOException e)
			{
				throw new ServerArchipelException("Failed to write to log file " + file.getPath(), e.getMessage());
			}
		}
		// The file is written first. If that fails, the exception skips the database line.
		if (absLogProcessJobPartID > 0)
		{
			AbsLogProcessJobLine line = new AbsLogProcessJobLine();
			line.setAbsLogProcessJobPartID(absLogProcessJobPartID);
			line.setLineNumber(lineNumber);
			line.setPriority(priority);
			line.setRouteControlID(routeControlID);
			line.setMessage(text);
			line.setLogTimestamp(now);
			getLogProcessJob().addAbsLogProcessJobLine(line);
		}
	}

	/** Closes the log; endJob also stamps the end of the run's log job. */
	public void end(boolean endJob)
	{
		// The part is ended before the job. The job's end is stamped on every call with endJob,
		// even when the log had already ended.
		end();
		if (endJob && absLogProcessJobID > 0)
		{
			try
			{
				getLogProcessJob().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
			}
			catch (ServerArchipelException e)
			{
				logger.error("Failed to end the log job of " + processName + ": " + e.getMessage());
			}
		}
	}

	/** Closes the log: the file is closed and the database part stamped with its end. */
	public synchronized void end()
	{
		// A second end does nothing, so callers may end in several places.
		if (ended)
			return;
		ended = true;
		if (writer != null)
		{
			try
			{
				// Close failures are only logged, so end never throws and the database part is
				// still ended.
				writer.close();
			}
			catch (IOException e)
			{
				logger.error("Failed to close log file " + file.getPath() + ": " + e.getMessage());
			}
			writer = null;
		}
		if (absLogProcessJobPartID > 0)
		{
			try
			{
				getLogProcessJob().endAbsLogProcessJobPart(absLogProcessJobPartID);
			}
			catch (ServerArchipelException e)
			{
				logger.error("Failed to end log " + processName + ": " + e.getMessage());
			}
		}
	}

	private static LogProcessJob getLogProcessJob()
	{
		return Main.getBean(LogProcessJob.class);
	}

	/** the log file, or null when the log goes to the database only */
	public File getFile()
	{
		return file;
	}

	public long getAbsLogProcessJobID()
	{
		return absLogProcessJobID;
	}

	/** the database part of this log, or -1 when it is written to file only */
	public long getAbsLogProcessJobPartID()
	{
		return absLogProcessJobPartID;
	}

	public boolean isLoggingRouteControlId()
	{
		return loggingRouteControlId;
	}

	/** when set, each line carries the route control id */
	public void setLoggingRouteControlId(boolean loggingRouteControlId)
	{
		this.loggingRouteControlId = loggingRouteControlId;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}
}
