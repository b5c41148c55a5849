package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of unique bundles. */
public interface IPDUniqueBundle extends IPersistenceDelegate<UniqueBundle>
{
}
