package obvatia.bl.webservices.ra;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.garment.MobileDevice;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.ServerArchipelException;

/** The customers of the downloaded routes, off-cycle customers included, for the route assistant. */
@Service
@Scope("prototype")
public class RAMobileOffCycle extends RouteAssistantMobileBasicWS
{
	/** The customers of the route controls of the routes, as of the earliest route date. */
	public List<CustomerDTO> exportAllCustomers(List<RouteDTO> routes, MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException
	{
		// No query is run for a null or empty route list. The caller gets a new, modifiable empty
		// list instead.
		if (routes == null || routes.isEmpty())
			return new java.util.ArrayList<>();
		// Original route IDs are joined without repeats. For example, routes 12, 12 and 15 give
		// "12,15".
		String routeControlIDs = routes.stream().map(r -> String.valueOf(r.getOriginalRouteID())).distinct().collect(Collectors.joining(","));
		return pdCustomer.getAllCustomersForRa(routeControlIDs, mobileDevice, minRouteDate);
	}
}
