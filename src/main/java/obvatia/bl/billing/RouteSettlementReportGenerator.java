/*
 * Prints one settlement report per route control id in the list, in list order. Each id goes to
 * ReportPrinting.print as the single ROUTECONTROL_ID parameter. A progress listener wraps the
 * callback and gets one message and one bar step per printed report.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.ServerMgr;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** Prints the route settlement report (RouteSettlement.rpt) of each route control, on the report server's default printer. */
@Service
public class RouteSettlementReportGenerator extends GenericService
{
	public static final String ROUTE_SETTLEMENT_RPT = "RouteSettlement.rpt";

	private ServerMgr serverMgr;

	public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintRouteSettlement", getSession(), true);
		proxyPL.startProcess();
		try
		{
			// An empty list still gets a bar of one unit, which the loop then never advances;
			// three ids give three units, one per report.
			proxyPL.setNoOfUnitsBar(Math.max(routeControlIDList.size(), 1));
			for (Object id : routeControlIDList)
			{
				Map<String, String> parameters = new LinkedHashMap<>();
				// String.valueOf turns a Long 42 into "42" and a null element into "null".
				parameters.put("ROUTECONTROL_ID", String.valueOf(id));
				ReportPrinting.print(serverMgr, ROUTE_SETTLEMENT_RPT, null, parameters);
				proxyPL.setMessage("Route settlement of route control " + id + " printed");
				proxyPL.incrementBar();
			}
		}
		finally
		{
			// Runs in finally, so the process is ended even when a print throws.
			proxyPL.endProcess(getSession());
		}
	}
}
