/*
 * Persistence contract for ARBalance objects. Beyond the inherited delegate methods, it adds one
 * call that returns a customer's aging balance from an external source as an ARAgingControlDTO.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.ARBalance;
import obvatia.dal.IPersistenceDelegate;

public interface IPDARBalance extends IPersistenceDelegate<ARBalance>
{

	ARAgingControlDTO getARAgingBalanceFromExternalSource(long customerId) throws ServerArchipelException;
}
