package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.util.ABSFolders;

/**
 * The log file of one route assistant (mobile device) call: one file per call in the server's
 * log folder, named after the plant, the device, the web service function and the time of the call.
 * Priorities: 1 message, 2 warning, 3 error, 5 stack trace.
 */
public class RALogFile
{
	private static final Logger logger = Logger.getLogger(RALogFile.class);

	private final File file;
	private BufferedWriter writer;
	private boolean loggingRouteControlId;
	private long routeControlID = -1;

	public RALogFile(Plant plant, String pdaCode, String username, Session session, String calledFromDialog, String webServiceFunctionName)
			throws IOException
	{
		// Milliseconds in the stamp keep calls made within the same second in separate files.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new java.util.Date());
		StringBuilder name = new StringBuilder("RA");
		if (plant != null)
			name.append('_').append(plant.getCode());
		if (pdaCode != null && !pdaCode.isEmpty())
			name.append('_').append(pdaCode);
		if (webServiceFunctionName != null && !webServiceFunctionName.isEmpty())
			name.append('_').append(webServiceFunctionName);
		name.append('_').append(stamp).append(".log");
		String dir = ABSFolders.getInstance().getLogFolder();
		// Characters not allowed in file names become "_", so a device code "A/1" gives "A_1". The
		// folder part is kept as is.
		file = dir == null || dir.isEmpty() ? new File(name.toString().replaceAll("[\\\\/:*?\"<>|]", "_"))
				: new File(dir, name.toString().replaceAll("[\\\\/:*?\"<>|]", "_"));
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		// Opened in append mode, so a second call with the same name adds to the file rather than
		// replacing it.
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
		write("User: " + username + (session != null && session.getWorkstationCode() != null ? ", workstation: " + session.getWorkstationCode() : "")
				+ (calledFromDialog != null && !calledFromDialog.isEmpty() ? ", called from: " + calledFromDialog : ""));
	}

	/** Writes a message line (priority 1). */
	public void write(String msg)
	{
		write(msg, 1);
	}

	/** Writes a timestamped line marked with its priority; a closed log writes nothing. */
	public synchronized void write(String msg, int priority)
	{
		// After close, lines are dropped without notice.
		if (writer == null)
			return;
		String level;
		switch (priority)
		{
			case 2:
				level = "WARNING";
				break;
			case 3:
				level = "ERROR";
				break;
			case 5:
				level = "TRACE";
				break;
			// Any other priority, 4 included, is written as INFO.
			default:
				level = "INFO";
		}
		try
		{
			// The route control prefix appears only when enabled and the ID is positive. The
			// default of -1 gives none.
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + " " + level + " "
					+ (loggingRouteControlId && routeControlID > 0 ? "[" + routeControlID + "] " : "") + (msg == null ? "" : msg));
			writer.newLine();
			// Flushed per line, so the file holds everything up to the last line written.
			writer.flush();
		}
		catch (IOException e)
		{
			// A write failure goes to the server log and is not thrown to the caller.
			logger.error("Failed to write to RA log file " + file.getPath() + ": " + e.getMessage());
		}
	}

	public synchronized void close()
	{
		if (writer == null)
			return;
		try
		{
			writer.close();
		}
		catch (IOException e)
		{
			logger.error("Failed to close RA log file " + file.getPath() + ": " + e.getMessage());
		}
		// Cleared even when close fails, so a second close does nothing.
		writer = null;
	}

	public File getFile()
	{
		return file;
	}

	/** when set, each line carries the route control id */
	public void setLoggingRouteControlId(boolean loggingRouteControlId)
	{
		this.loggingRouteControlId = loggingRouteControlId;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}
}
