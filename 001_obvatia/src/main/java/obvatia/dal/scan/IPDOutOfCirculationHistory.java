package obvatia.dal.scan;

import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the out-of-circulation history of garments. */
public interface IPDOutOfCirculationHistory extends IPersistenceDelegate<OutOfCirculationHistory>
{
}
