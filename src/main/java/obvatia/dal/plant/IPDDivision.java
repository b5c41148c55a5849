package obvatia.dal.plant;

import obvatia.bl.plant.Division;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for Division. */
public interface IPDDivision extends IPersistenceDelegate<Division>
{
}
