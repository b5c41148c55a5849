package obvatia.dal.customer;

import obvatia.bl.customer.EDIInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for EDIInfo records.
 */
public interface IPDEDIInfo extends IPersistenceDelegate<EDIInfo>
{

}
