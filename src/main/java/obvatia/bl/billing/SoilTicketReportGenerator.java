/*
 * Prints one report per soil ticket id, reporting progress to the caller through a proxy listener
 * that is started first and ended in the finally block.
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

/** Prints the soil ticket report (SoilTicket.rpt) of each soil ticket in the language given, on the report server's default printer. */
@Service
public class SoilTicketReportGenerator extends GenericService
{
	public static final String SOIL_TICKET_RPT = "SoilTicket.rpt";

	private ServerMgr serverMgr;

	public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode) throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintSoilTicket", getSession(), true);
		proxyPL.startProcess();
		try
		{
			// At least one unit, so an empty list still gives a bar of 1 instead of 0.
			proxyPL.setNoOfUnitsBar(Math.max(soilTicketIDList.size(), 1));
			for (Object id : soilTicketIDList)
			{
				// A fresh ordered map per ticket puts SOILTICKET_ID before LANGUAGE_ID, both as
				// text from String.valueOf.
				Map<String, String> parameters = new LinkedHashMap<>();
				parameters.put("SOILTICKET_ID", String.valueOf(id));
				parameters.put("LANGUAGE_ID", String.valueOf(languageID));
				ReportPrinting.print(serverMgr, SOIL_TICKET_RPT, null, parameters);
				proxyPL.setMessage("Soil ticket " + id + " printed");
				proxyPL.incrementBar();
			}
		}
		finally
		{
			// Runs even when printing throws, so the process is ended and the exception still
			// reaches the caller.
			proxyPL.endProcess(getSession());
		}
	}
}
