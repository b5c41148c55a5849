/*
 * Extends the generic delegate for ProductConversion with queries keyed by customer and by source
 * and destination product, lookups through a wearer inventory and size star, a count of records
 * that depend on a product list per customer, and a phase-out query over product, size definition,
 * finishing method and distribution point.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ProductConversion records.
 */
public interface IPDProductConversion extends IPersistenceDelegate<ProductConversion>
{
	public boolean existsProductConversion(long customerID, long sourceProductID, long destinationProductID) throws ServerArchipelException;
	public int getNumberOfDependentRecords(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;
	public DTOProductConversion getProductConversionDTOByCheckingType(long customerID, long productID, boolean onlyActive, int type, boolean checkType) throws ServerArchipelException;
	public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizeStarID) throws ServerArchipelException;
	/**
	 * The two overloads differ only by onlyActive; the two-argument form takes no activity filter.
	 */
	public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizeStarID, boolean onlyActive) throws ServerArchipelException;
	/**
	 * Returns a list, not one record, for the same customer, source and destination triple that
	 * existsProductConversion takes.
	 */
	public List<ProductConversion> getProductConversion(long customerID, long sourceProductID, long destinationProductID) throws ServerArchipelException;
	public List<Long> getPhaseOutDestinationProdSizeFM(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID) throws ServerArchipelException;
}
