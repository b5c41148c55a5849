package obvatia.dal.garment;

import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the standard stock room locations per product. */
public interface IPDStandardLocationPerProduct extends IPersistenceDelegate<StandardLocationPerProduct>
{
	/**
	 * Whether the customer's product comes from a customer-owned location.
	 */
	boolean isProductFromCustomerOwnedLocation(long stockRoomLocationID, long productID, long customerID) throws ServerArchipelException;
}
