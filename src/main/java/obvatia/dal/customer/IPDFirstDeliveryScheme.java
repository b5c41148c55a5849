package obvatia.dal.customer;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the first delivery schemes the route assistant offers per plant.
 */
public interface IPDFirstDeliveryScheme
{
	/**
	 * Returns a raw List, so callers cast each element. The signature does not fix the element
	 * type.
	 */
	public List getAllFirstDeliverySchemesForRA(long plantID) throws ServerArchipelException;
}
