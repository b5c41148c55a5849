package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ResidualValueHistory records.
 */
public interface IPDResidualValueHistory extends IPersistenceDelegate<ResidualValueHistory>
{

}
