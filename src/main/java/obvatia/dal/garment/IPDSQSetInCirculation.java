package obvatia.dal.garment;

import obvatia.bl.garment.SQSetInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the status quo of sets in circulation. */
public interface IPDSQSetInCirculation extends IPersistenceDelegate<SQSetInCirculation>
{
}
