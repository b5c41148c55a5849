package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence of the containers picked up on route controls.
 */
public interface IPDPickedUpContainers extends IPersistenceDelegate<PickedUpContainers>
{
	/** The containers to pick up on the route control that are not yet recorded for it. */
	List<PickedUpContainers> findContainerPickupToAddToRouteControl(RouteControl routeControl) throws ServerArchipelException;

	/**
	 * The route control's picked-up containers of the customer.
	 */
	List<PickedUpContainers> findContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException;

	/**
	 * All picked-up containers of the route control.
	 */
	List<PickedUpContainers> findContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException;
}
