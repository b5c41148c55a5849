package obvatia.bl.webservices.ra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

/** The deliveries and pick-ups of the route assistant: soil tickets of the routes, the packing notes to deliver, the delivery transactions. */
@Service
@Scope("prototype")
public class RAMobileDelivery extends RAMobileTransactionImport
{
	/** Creates the soil tickets of the route controls of the stops (those not having them yet). */
	public void createSoilCount(List<Stop> stops) throws ServerArchipelException
	{
		// Keyed by route control ID, so a route control shared by many stops is loaded and passed
		// once, in the order first met.
		Map<Long, RouteControl> routeControls = new LinkedHashMap<>();
		for (Stop stop : stops)
		{
			// Stops without a route control are skipped.
			if (stop.getRouteControl() != null && !routeControls.containsKey(stop.getRouteControl().getID()))
			{
				RouteControl rc = new RouteControl(stop.getRouteControl().getID());
				pdRouteControl.load(rc);
				routeControls.put(rc.getID(), rc);
			}
		}
		// Nothing is created when no stop has a route control.
		if (!routeControls.isEmpty())
			settlementAndSoilCountProcessing.createSoilTickets(null, new ArrayList<>(routeControls.values()), "RouteAssistant");
	}

	/** The deliveries and pick-ups at the stops. */
	public List<DeliveryPickUpDTO> exportDelPickUpInfo(List<Long> stopIDs) throws ServerArchipelException
	{
		// A null or empty list gives a new empty list without a query.
		return stopIDs == null || stopIDs.isEmpty() ? new ArrayList<>() : pdPackingNote.getDelPickUpInfoForRAMobile(stopIDs);
	}

	/** Stores the delivery transactions as route transactions to be processed with the route. */
	public void processDeliveryTransactions(List<TransactionDTO> deliveryTransactions)
	{
		// The transactions are only stored here and are processed later with the route.
		storeTransactions(deliveryTransactions, "Delivery");
	}
}
