/*
 * Persistence contract for plant flag options: the generic delegate plus a lookup by flag id,
 * parallel to the flag options lookup.
 */
package obvatia.dal.garment;

import java.util.ArrayList;

import obvatia.bl.garment.PlantFlagOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of plant flag options. */
public interface IPDPlantFlagOptions extends IPersistenceDelegate<PlantFlagOptions>
{
	ArrayList<PlantFlagOptions> getPlantFlagOptionsForFlag(long flagID) throws ServerArchipelException;
}
