package obvatia.bl.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * The objects the server's REST services share, each loaded once through its persistence
 * delegate and kept: the plants.
 */
@Service
public class RestAppServerCache
{
	private final Map<Long, Plant> plants = new ConcurrentHashMap<>();

	/** The plant with the id, loaded with its details on first use. */
	public Plant getPlant(long plantID) throws ServerArchipelException
	{
		Plant plant = plants.get(plantID);
		if ( plant == null )
		{
			plant = new Plant(plantID);
			IPersistenceDelegate<Plant> pd = PersistenceDelegate.getPersistenceDelegateByPO(Plant.class);
			// A failing load throws before the put, so nothing is cached and the next call loads
			// again.
			pd.load(plant);
			plants.put(plantID, plant);
		}
		// Every caller gets the same Plant instance, so a change made to it is seen by all.
		return plant;
	}
}
