package obvatia.dal.product;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/** Persistence delegate for FinishingMethod. */
public interface IPDFinishingMethod extends IPersistenceDelegate<FinishingMethod>
{
	/** The finishing methods of the product that the customer's product conversion allows. */
	ArrayList<ProductFinishingMethod> getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	/**
	 * The finishing methods that can be chosen for the product under the contract.
	 */
	ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException;

	/** The id of the '*' finishing method, which stands for any finishing method. */
	long getFinishingMethodStarID() throws ServerArchipelException;

	/** The description in the language; null when it has none in it. */
	String getDescription(long id, long languageID) throws ServerArchipelException;

	/** Marks whether the product is defined in the size with the finishing method for the customer. */
	void loadProductSizeFMDefined(FinishingMethod finishingMethod, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException;

	/** All finishing methods, for the route assistant download. */
	java.util.List<FinishingMethod> getAllFinishingMethodsForRA() throws ServerArchipelException;
}
