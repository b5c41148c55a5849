package obvatia.dal.applicationaccess;

import obvatia.bl.billing.RouteControl;
import obvatia.exceptions.ServerArchipelException;

/** The queue of route documents to generate per route control. */
public interface IPDRouteDocumentGenerationQ
{
	/** Takes the route control's documents out of the queue after its invoices were cancelled. */
	void deleteRouteAfterCancelInvoice(RouteControl routeControl) throws ServerArchipelException;
}
