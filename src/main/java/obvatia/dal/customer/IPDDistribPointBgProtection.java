/*
 * Extends the generic DistribPointBgProtection delegate with a yes-or-no check, per distribution
 * point id, of protection for garment loss.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DistribPointBgProtection records.
 */
public interface IPDDistribPointBgProtection extends IPersistenceDelegate<DistribPointBgProtection>
{
	public boolean isDistribPointProtectedForGarmentLoss(long distributionPointID) throws ServerArchipelException;
}
