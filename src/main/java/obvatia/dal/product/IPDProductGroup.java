package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/** Persistence delegate for ProductGroup. */
public interface IPDProductGroup extends IPersistenceDelegate<ProductGroup>
{
	/**
	 * All descriptions of the product group.
	 */
	ArrayList<DescriptionObject> getAllDescriptions(long productGroupID) throws ServerArchipelException;

	/** The description of the product group in the language. */
	String getDescription(long productGroupID, long languageID) throws ServerArchipelException;

	/** The product group with only its id, code and activity loaded. */
	ProductGroup getMinimalProductGroupInfo(long productGroupID) throws ServerArchipelException;

	/**
	 * The code of the group that the product belongs to; the parameter is a product id, not a
	 * group id.
	 */
	String getProductGroupCode(long productID) throws ServerArchipelException;

	/**
	 * The product group that the product belongs to.
	 */
	ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException;
}
