package obvatia.dal.garment;

import obvatia.bl.garment.GDTransaction;
import obvatia.bl.product.Product;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for GDTransaction. */
public interface IPDGDTransaction extends IPersistenceDelegate<GDTransaction>
{
	/** Creates the garment dispenser transactions of the product's sizes. */
	void createGDTransactionsForProductSizes(Product product) throws ServerArchipelException;
}
