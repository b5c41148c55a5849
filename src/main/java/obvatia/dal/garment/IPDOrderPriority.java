/*
 * Persistence contract for order priorities, adding a default per order type and rush flag plus a
 * full list for the RA download.
 */
package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of order priorities. */
public interface IPDOrderPriority extends IPersistenceDelegate<OrderPriority>
{
	OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean rush) throws ServerArchipelException;

	List<OrderPriority> getAllOrderPrioritiesForRA() throws ServerArchipelException;
}
