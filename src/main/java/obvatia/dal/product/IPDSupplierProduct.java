package obvatia.dal.product;

import obvatia.bl.product.SupplierProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for SupplierProduct. */
public interface IPDSupplierProduct extends IPersistenceDelegate<SupplierProduct>
{
	/** The supplier product of the product that is shown on the web, or null. */
	SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException;
}
