package obvatia.dal.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for MatOrderingInfo records.
 */
public interface IPDMatOrderingInfo extends IPersistenceDelegate<MatOrderingInfo>
{

}
