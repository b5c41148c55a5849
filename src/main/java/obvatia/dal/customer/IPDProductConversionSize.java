/*
 * Adds to the generic delegate a lookup of one conversion size by conversion and size ID, and a
 * size query that also takes a wearer inventory.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ProductConversionSize records.
 */
public interface IPDProductConversionSize extends IPersistenceDelegate<ProductConversionSize>
{
	public ProductConversionSize getProductConversionSize(long productConversionID, long sizeID) throws ServerArchipelException;
	/**
	 * Returns a plain long ID rather than a ProductConversionSize record.
	 */
	public long getSizeToConvertTo(long productConversionID, long sizeID, long wearerInventoryID) throws ServerArchipelException;
}
