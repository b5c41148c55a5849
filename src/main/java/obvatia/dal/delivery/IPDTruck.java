package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of trucks; a truck's mileage is set by its code within a plant, and its capacity is
 * read through the route control it drives.
 */
public interface IPDTruck extends IPersistenceDelegate<Truck>
{
	/** The container capacity of the truck driving the route control. */
	long getTruckCapacityForRouteControl(long routeControlID) throws ServerArchipelException;

	/** The active trucks of the plant, for the route assistant. */
	ArrayList getActiveTrucksforRA(long plantID) throws ServerArchipelException;

	/** Sets the mileage of the plant's truck with the code. */
	void updateTruckMileage(String code, long plantID, double mileage) throws ServerArchipelException;
}
