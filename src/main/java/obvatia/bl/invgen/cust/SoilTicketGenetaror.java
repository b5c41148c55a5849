/*
 * Makes the soil tickets of one route control and, if the parameters ask for it, exports them. The
 * route control is wrapped in a one-element list for SettlementAndSoilCountProcessing, and its ID
 * in a one-element list for ExportSoilTicket. Both calls get the callback object and dialog code
 * from the parameters. Progress goes to the invoice generator's log.
 */
package obvatia.bl.invgen.cust;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.ExportSoilTicket;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ServerArchipelException;

/** Makes the soil tickets of an invoiced route control and, when asked, exports them. */
@Service
public class SoilTicketGenetaror {

	/**
	 * The route control and its route must be non-null, since the route number is read for the log
	 * before any work.
	 */
	public void doGenerate(AbstractInvoiceGenerator<?> invoiceGenerator, RouteControl routeControl, boolean routeList,
			InvoiceParametersForDirectDTO param) throws ServerArchipelException {
		invoiceGenerator.writeMessageLOG("Generate soil tickets for route " + routeControl.getRoute().getRouteNumber() + ", date "
				+ routeControl.getDrivingDate() + (routeList ? " (route list)" : ""));
		List<RouteControl> routeControls = new ArrayList<>();
		routeControls.add(routeControl);
		// Creation comes before the export check, so tickets are made whether or not an export is
		// asked for.
		Main.getBean(SettlementAndSoilCountProcessing.class).createSoilTickets(param.getCallbackobject(), routeControls, param.getDialogcode());
		if (param.isExportsoilticket()) {
			ArrayList<Long> routeControlIDs = new ArrayList<>();
			routeControlIDs.add(routeControl.getID());
			Main.getBean(ExportSoilTicket.class).exportSoilTicketsFromRouteControlList(param.getCallbackobject(), routeControlIDs,
					param.getDialogcode());
			invoiceGenerator.writeMessageLOG("Soil tickets exported for route " + routeControl.getRoute().getRouteNumber());
		}
	}
}
