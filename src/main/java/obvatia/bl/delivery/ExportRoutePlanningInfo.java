/*
 * Works out the target folder, loads the plant's active routes, and then handles each route that
 * has a driving day for each week from minWeek to maxWeek. For each such route week it derives the
 * driving date, looks up the route control on that date, counts its normal or moved-in stops and
 * writes one UTF-8 row under a fixed header. The progress listener is started first and ended in
 * finally, so a failed export still closes its progress.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the route planning of the current plant for a range of weeks as a semicolon separated
 * file: per active route and week, its driving date, route control and number of stops. The
 * file goes to the PDF export folder (setting PDFEXPORTPATH), else the log folder.
 */
@Service
@Scope("prototype")
public class ExportRoutePlanningInfo implements MethodObject
{
	private IPDRoute pdRoute;
	private IPDRouteControl pdRouteControl;
	private IPDStop pdStop;

	public File doExport(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		String folder = null;
		try
		{
			folder = getStringSettingValue("PDFEXPORTPATH");
		}
		catch (ServerArchipelException e)
		{
			// not set: the log folder
		}
		// A path of only spaces is treated like a missing setting and also falls back to the log
		// folder.
		if (folder == null || folder.trim().isEmpty())
			folder = ABSFolders.getInstance().getLogFolder();
		// The same arguments always give the same name, so a rerun overwrites the earlier file,
		// because newBufferedWriter truncates it by default.
		File file = new File(folder, "RoutePlanning_" + year + "_" + minWeek + "_" + maxWeek + ".csv");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		try
		{
			List<Route> routes = pdRoute.getAllActiveRoutesForPlant(getCurrentPlant().getID());
			// The result of mkdirs is ignored; if the folder still cannot be written, opening the
			// file throws an IOException that is handled below.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			int lines = 0;
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
			{
				writer.write("YEAR;WEEK;DRIVINGDATE;ROUTENUMBER;ROUTEDESCRIPTION;ROUTECONTROL_ID;STOPS");
				writer.newLine();
				for (Route route : routes)
				{
					// the plant's routes come with their number only: their driving day and description are loaded
					pdRoute.loadInfo(route);
					pdRoute.loadDetails(route);
					// A route without a driving day gets no rows at all, even after its details
					// are loaded.
					if (route.getDrivingDay() == null)
						continue;
					// The week range is inclusive; when minWeek is greater than maxWeek, no rows
					// are written for the route.
					for (int week = minWeek; week <= maxWeek; week++)
					{
						Date drivingDate = ABSDateUtils.getDateFromYearWeekDay(year, week, route.getDrivingDay().getDayNumber());
						RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), drivingDate);
						// With no route control on the driving date, the row shows 0 stops and
						// route control ID -1.
						int stops = 0;
						if (rc != null)
						{
							List<Stop> stopList = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(rc.getID());
							stops = stopList != null ? stopList.size() : 0;
						}
						writer.write(year + ";" + week + ";" + dateFormat.format(drivingDate) + ";" + route.getRouteNumber() + ";"
								+ (route.getDescription() != null ? route.getDescription() : "") + ";" + (rc != null ? rc.getID() : -1) + ";" + stops);
						writer.newLine();
						// Counts data rows only; the header row is not included in the total shown
						// in the message.
						lines++;
					}
				}
			}
			proxyPL.setMessage(lines + " route weeks exported to " + file.getPath());
		} catch (IOException e)
		{
			// Only IOException is wrapped here; a ServerArchipelException from the lookups passes
			// through unchanged, and progress is still ended in finally.
			throw new ServerArchipelException("Failed to write the route planning to " + file.getPath(), e.getMessage());
		} finally
		{
			proxyPL.endProcess(null);
		}
		return file;
	}
}
