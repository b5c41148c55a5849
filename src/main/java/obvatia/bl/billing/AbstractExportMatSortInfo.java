package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/** Exports the routes to sort mats for, for the mat sorting system: one row per route control in a text file of the mat sort folder (setting MATSORTEXPORTPATH). */
public abstract class AbstractExportMatSortInfo implements MethodObject
{
	protected IPDRouteControl pdRouteControl;
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public File exportMatSortInfo(ProxyCallbackProgressListener proxyPL, List<RouteControl> routes) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		// One row per route control, in list order; an empty list still writes an empty file.
		for (RouteControl rc : routes)
			rows.add(row(load(rc)));
		// The setting MATSORTEXPORTPATH, else PDFEXPORTPATH, else the log folder.
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "MATSORTEXPORTPATH"), fileName(), "txt"), rows);
		proxyPL.setMessage(rows.size() + " routes exported to " + file.getPath());
		return file;
	}

	protected RouteControl load(RouteControl rc) throws ServerArchipelException
	{
		// Only a route control without its route is read, so ones passed in already loaded are not
		// read again.
		if (rc.getRoute() == null)
			pdRouteControl.load(rc);
		return rc;
	}

	/**
	 * Subclasses give the file prefix and the row of one route control.
	 */
	protected abstract String fileName();

	protected abstract String row(RouteControl rc);
}
