package obvatia.dal.garment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

/**
 * The log of a run of a garment procedure (replacement, renewal, ...): a text file in the server's
 * log folder named after the run's title and start time, one line per addLine.
 */
public class ProcessLogFile
{
	private final String title;
	private File file;
	private BufferedWriter writer;

	public ProcessLogFile(String title)
	{
		this.title = title;
	}

	/** Opens the file in the character set (UTF-8 when the name is empty or unknown). */
	public void start(String charsetName) throws ServerArchipelException
	{
		Charset charset = StandardCharsets.UTF_8;
		try
		{
			// An illegal name makes isSupported throw IllegalArgumentException. An unsupported but
			// legal name just leaves UTF-8.
			if ( charsetName != null && !charsetName.isEmpty() && Charset.isSupported(charsetName) )
				charset = Charset.forName(charsetName);
		}
		catch ( IllegalArgumentException e )
		{
			// an illegal charset name: the file is written in UTF-8
		}
		String dir = ABSFolders.getInstance().getLogFolder();
		// Characters other than letters, digits, "_", "." and "-" become "_", so "Renewal run/2"
		// gives "Renewal_run_2". The title must not be null.
		String name = title.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".log";
		// With no log folder, the file is relative to the working directory.
		file = dir == null || dir.isEmpty() ? new File(name) : new File(dir, name);
		try
		{
			if ( file.getAbsoluteFile().getParentFile() != null )
				file.getAbsoluteFile().getParentFile().mkdirs();
			// The file is opened for append, so runs with the same title started within one second
			// share a file.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), charset));
		}
		catch ( IOException e )
		{
			throw new ServerArchipelException("Failed to create the log file " + file.getPath(), e.getMessage());
		}
	}

	/** Writes the line; nothing when the file is not open. */
	public void addLine(String line) throws ServerArchipelException
	{
		if ( writer == null )
			return;
		try
		{
			// Null writes an empty line. Lines reach the disk only when flushed or closed, so end
			// must be called.
			writer.write(line == null ? "" : line);
			writer.newLine();
		}
		catch ( IOException e )
		{
			throw new ServerArchipelException("Failed to write the log file " + file.getPath(), e.getMessage());
		}
	}

	/** Closes the file. */
	public void end() throws ServerArchipelException
	{
		if ( writer == null )
			return;
		try
		{
			writer.close();
		}
		catch ( IOException e )
		{
			throw new ServerArchipelException("Failed to close the log file " + file.getPath(), e.getMessage());
		}
		finally
		{
			// The writer is cleared even when close fails, so later addLine and end calls do
			// nothing.
			writer = null;
		}
	}

	/** The file written to; null before start. */
	public File getFile()
	{
		return file;
	}
}
