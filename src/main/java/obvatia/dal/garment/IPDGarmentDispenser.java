package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of garment dispensers. */
public interface IPDGarmentDispenser extends IPersistenceDelegate<GarmentDispenser>
{

	/** The code of the first garment dispenser of the customer for the interface type. */
	String getFirstGarmentDispenserCode(long customerID, int interfaceType, boolean activeOnly) throws ServerArchipelException;
}
