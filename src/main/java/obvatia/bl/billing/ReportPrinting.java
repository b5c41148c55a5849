/*
 * Prints a named report on a given printer with text parameters, through the shared
 * PrintingEngineManager instance.
 */
package obvatia.bl.billing;

import java.util.Map;

import obvatia.bl.ServerMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;

/** Prints a report on the report server of the server settings (connected on first use), with its parameters. */
public final class ReportPrinting
{
	private ReportPrinting()
	{
	}

	public static void print(ServerMgr serverMgr, String reportName, String printerName, Map<String, String> parameters) throws ServerArchipelException
	{
		PrintingEngineManager engine = PrintingEngineManager.getInstance();
		// The report server's host and RMI port are read from serverMgr only while the engine is
		// not connected. Once connected, later calls reuse that connection even if the settings
		// have changed.
		if (!engine.isConnected())
		{
			engine.setReportServerName(serverMgr.getReportServerHost());
			engine.setReportServerRMIport(serverMgr.getReportServerRMIPort());
			engine.connectReportServer();
		}
		ReportEngineNew ren = new ReportEngineNew(reportName);
		ren.setPrinterName(printerName);
		// Every entry of the map is set as a report parameter, so the map must not be null; an
		// empty map prints with no parameters.
		for (Map.Entry<String, String> parameter : parameters.entrySet())
			ren.setParameter(parameter.getKey(), parameter.getValue());
		engine.print(ren);
	}
}
