package obvatia.dal.customer;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CommunicationMethod records.
 */
public interface IPDCommunicationMethod extends IPersistenceDelegate<CommunicationMethod>
{

}
