package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRouteAssistantTransaction extends IPersistenceDelegate<RouteAssistantTransaction>
{

	/**
	 * Overloaded on what the transaction led to: a standard delivery line here, a product list
	 * line or quantity adjustment below.
	 */
	void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, StandardDeliveryLine sdl) throws ServerArchipelException;

	/** Updates the route assistant transaction with the product list line added for it. */
	void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, obvatia.bl.customer.ProductListPerCustomer plpc) throws ServerArchipelException;

	/** Updates the route assistant transaction with the rental quantity adjustment made for it. */
	void updateRouteAssistantTransaction(long routeAssistantTransaction_ID, obvatia.bl.customer.RentalQuantityAdjustment rqa) throws ServerArchipelException;

	RouteAssistantTransaction loadRATforPermanentStopChange(long ratID) throws ServerArchipelException;

	/**
	 * Raw ArrayList of the route's stops on one date.
	 */
	ArrayList getRouteStops(long routeID, Date date) throws ServerArchipelException;
}
