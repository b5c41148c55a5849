package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the default prices of wearer functions. */
public interface IPDDefaultWearerPrice extends IPersistenceDelegate<DefaultWearerPrice>
{
	/**
	 * All default prices stored for the wearer function with this id.
	 */
	List<DefaultWearerPrice> loadAll(long wearerFunctionID) throws ServerArchipelException;
}
