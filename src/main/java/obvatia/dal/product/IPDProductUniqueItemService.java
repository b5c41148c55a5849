package obvatia.dal.product;

import java.sql.Date;
import java.util.List;

import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ProductUniqueItemService. */
public interface IPDProductUniqueItemService extends IPersistenceDelegate<ProductUniqueItemService>
{
	/**
	 * The unique item services of the products that the customers use on the route date, for the
	 * route assistant download of the route control.
	 */
	List<ProductUniqueItemService> loadAllUniqueItemServiceForRA(List<Long> productIDs, List<Long> customerIDs, Date minRouteDate, long routeControlID) throws ServerArchipelException;
}
