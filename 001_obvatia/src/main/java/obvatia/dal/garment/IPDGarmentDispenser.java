package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of garment dispensers. */
public interface IPDGarmentDispenser extends IPersistenceDelegate<GarmentDispenser>
{
}
