package obvatia.dal.plant;

import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for Plant. */
public interface IPDPlant extends IPersistenceDelegate<Plant>
{
	/** The code of the plant the business unit belongs to, or null when there is none. */
	String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	/** The id of the plant the business unit belongs to. */
	long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException;
}
