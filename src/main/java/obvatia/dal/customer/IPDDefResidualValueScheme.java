package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the default residual value scheme per market segment and product group.
 */
public interface IPDDefResidualValueScheme
{
	/**
	 * Returns a bare ID for a pair of market segment and product group.
	 */
	public long getDefaultResidualValueID(long marketSegmentID, long productGroupID) throws ServerArchipelException;
}
