/*
 * Writes a semicolon-separated CSV pairing each route control id with its soil ticket numbers, one
 * line per number, querying one route control at a time. The folder comes from PDFEXPORTPATH and
 * falls back to the log folder when that setting cannot be read or is blank. The file name carries
 * the first id of the list. Progress runs through a listener started first and ended in finally,
 * and a write failure is reported to it and rethrown as ServerArchipelException.
 */
package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

/** Exports the soil tickets of route controls: a CSV file of their soil ticket numbers per route control. */
@Service
public class ExportSoilTicket implements MethodObject
{
	/**
	 * Source of the soil ticket numbers, asked once per route control id.
	 */
	private IPDSoilTicket pdSoilTicket;

	/** Writes SoilTickets_<first route control>.csv (ROUTECONTROL_ID;SOILTICKETNUMBER) into the export folder (PDFEXPORTPATH, else the log folder). */
	public File exportSoilTicketsFromRouteControlList(CallbackObject pl, List routeControlIDs, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		String folder = null;
		try
		{
			// A lookup failure is swallowed and leaves folder null, which the check below turns
			// into the log folder.
			folder = getStringSettingValue("PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		// A setting that is present but empty or whitespace is treated the same as a missing one.
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// A null or empty list gives SoilTickets_0.csv; ids 57 and 12 give SoilTickets_57.csv.
		// Since the writer truncates an existing file, a later export starting with the same id
		// replaces the earlier one.
		long first = routeControlIDs == null || routeControlIDs.isEmpty() ? 0 : ((Number) routeControlIDs.get(0)).longValue();
		File file = new File(folder, "SoilTickets_" + first + ".csv");
		try
		{
			// Creates missing parent folders so the writer can open a file in a new export path;
			// if creation fails, opening the writer raises the IOException handled below.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			// Counts data lines only; the header line is not included in the reported number.
			int lines = 0;
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				writer.write("ROUTECONTROL_ID;SOILTICKETNUMBER");
				writer.newLine();
				if (routeControlIDs != null)
				{
					for (Object id : routeControlIDs)
					{
						List<RouteControl> routeControls = new ArrayList<>();
						// Wraps each id in a one-element list, so lines stay grouped per route
						// control in the order the ids were given.
						routeControls.add(new RouteControl(((Number) id).longValue()));
						List<?> numbers = pdSoilTicket.getSoilTicketNumbersForRouteControls(routeControls, false);
						// A null answer skips that id without writing a line for it.
						if (numbers == null)
							continue;
						for (Object number : numbers)
						{
							writer.write(id + ";" + number);
							writer.newLine();
							lines++;
						}
					}
				}
			}
			proxyPL.setMessage("Soil tickets exported: " + lines + " to " + file.getPath());
		}
		catch (IOException e)
		{
			// The listener gets the same text as the thrown exception; endProcess still runs
			// afterwards in finally.
			proxyPL.setErrorMessage("Soil tickets cannot be exported to " + file.getPath() + ": " + e.getMessage());
			throw new ServerArchipelException("Soil tickets cannot be exported to " + file.getPath() + ": " + e.getMessage());
		}
		finally
		{
			proxyPL.endProcess(null);
		}
		// Only reached when the file was written completely.
		return file;
	}
}
