package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate for size definitions.
 */
public interface IPDSizeDefinition extends IPersistenceDelegate<SizeDefinition>
{
	/**
	 * The id of the size "*" that stands for all sizes.
	 */
	public long getSizeStarID() throws ServerArchipelException;

	/**
	 * All descriptions of the size definition; getDescription gives the one for a single language.
	 */
	ArrayList<DescriptionObject> getAllDescriptions(long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The code of the size definition. The '*' code marks the size that stands for all sizes, and
	 * getSizeStarID gives its id.
	 */
	String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException;

	/** The description in the language; null when it has none in it. */
	String getDescription(long id, long languageID) throws ServerArchipelException;

	/** The sizes of the product that the customer's product conversion allows. */
	ArrayList<ProductSize> getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	/** The sizes the customer has the product in on the delivery date, when the customer has no '*' size for it. */
	List<SizeDefinition> getAllSizesFromPlpcWhenSizeStarNotExists(long customerID, long productID, Date deliveryDate) throws ServerArchipelException;

	/** The sizes of the product, when the customer has it in the '*' size. */
	List<SizeDefinition> getAllSizesFromProductSizeWhenPlpcSizeStarExists(long customerID, long productID) throws ServerArchipelException;

	/** Marks each size of the list that the product is defined in. */
	void loadProductAllSizeDefined(ArrayList<SizeDefinition> sizeDefinitions, long customerID, long productID) throws ServerArchipelException;

	/** Marks whether the product is defined in the size for the customer. */
	void loadProductSizeDefined(SizeDefinition sizeDefinition, long customerID, long productID) throws ServerArchipelException;

	/** The sizes used in the customers' product lists or in the contract products, for the route assistant download. */
	List<SizeDefinition> getAllSizesForRA(List<Long> customerIDs, List<Long> rsContractProdIDs) throws ServerArchipelException;
}
