package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartReplacement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Test the results for a value above 0, since "none" may be 0 or negative.
 */
public interface IPDExchangeCartReplacement extends IPersistenceDelegate<ExchangeCartReplacement>
{
	/** The id of the container's exchange cart replacement (filterID -1: no further filter); 0 or less when none. */
	long getExchangeCartReplacement(long containerID, long filterID) throws ServerArchipelException;

	/** As getExchangeCartReplacement, the replacement's own id. */
	long getExchangeCartReplacementID(long containerID, long filterID) throws ServerArchipelException;
}
