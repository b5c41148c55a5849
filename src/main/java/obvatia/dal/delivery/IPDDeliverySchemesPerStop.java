package obvatia.dal.delivery;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * getRouteStopsForCustomer returns a raw ArrayList, and there deliveryPointID -2 is a flag, not an
 * id. The day is an int in both methods.
 */
public interface IPDDeliverySchemesPerStop extends IPersistenceDelegate<DeliverySchemesPerStop>
{
	/** Route stops (RouteStop) of the customer for the scheme on that day, active on date; deliveryPointID -2 means stops without delivery point. */
	ArrayList getRouteStopsForCustomer(long customerID, long deliverySchemeID, int dayOfWeek, long deliveryPointID, Date date) throws ServerArchipelException;

	/** The delivery scheme with the highest frequency linked to the route stop for that day. */
	DeliveryScheme getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException;
}
