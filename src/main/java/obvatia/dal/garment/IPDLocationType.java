package obvatia.dal.garment;

import obvatia.bl.garment.LocationType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of location types. */
public interface IPDLocationType extends IPersistenceDelegate<LocationType>
{
}
