package obvatia.dal.customer;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PredefinedContactNotes records.
 */
public interface IPDPredefinedContactNotes extends IPersistenceDelegate<PredefinedContactNotes>
{

}
