package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the active stock to deliver per route control. */
public interface IPDActiveStockDelivery extends IPersistenceDelegate<ActiveStockDelivery>
{
	/**
	 * Works on the active stock delivery lines of the given route control.
	 */
	void updateQuantityRequested(long routeControlID) throws ServerArchipelException;

	/**
	 * Removes the route control's lines whose quantity is zero.
	 */
	void removeAllZeroQuantities(long routeControlID) throws ServerArchipelException;
}
