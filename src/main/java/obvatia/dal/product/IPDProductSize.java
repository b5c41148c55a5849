package obvatia.dal.product;

import obvatia.bl.product.ProductSize;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Persistence delegate for ProductSize, the sizes of a product. */
public interface IPDProductSize extends IPDPOChild<ProductSize>
{
	/** The sizes of the list that are not active for the product. */
	List<Long> filterInactiveSizes(long productID, List<Long> sizeDefinitionIDList) throws ServerArchipelException;

	/** The sizes of the product by size definition id. */
	Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException;

	/**
	 * The size of the product in the given size definition.
	 */
	ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The sizes of the product for the customer and size definition. onlyActive and onlyDefined
	 * narrow the result, and withDescriptions also loads each size's descriptions.
	 */
	ArrayList<ProductSize> loadAll(long productID, long customerID, long sizeDefinitionID, boolean onlyActive, boolean onlyDefined, boolean withDescriptions) throws ServerArchipelException;

	/** The product sizes of the customers' product lists, the contract products and the packing notes, for the route assistant download. */
	List<ProductSize> getAllProductSizesForRA(List<Long> customerIDs, List<Long> rsContractProdIDs, List<Long> packingNoteIDs) throws ServerArchipelException;

	/** All sizes of the product (with their size codes). */
	List<ProductSize> getAllProductSizes(long productID) throws ServerArchipelException;
}
