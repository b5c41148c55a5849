package obvatia.dal.product;

import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/** Persistence delegate for ProductFinishingMethod, the finishing methods of a product. */
public interface IPDProductFinishingMethod extends IPDPOChild<ProductFinishingMethod>
{
	/**
	 * Whether the product has the finishing method in some size.
	 */
	boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * customerID and sizeDefinitionID of -1 stand for any customer and any size, as the shorter
	 * overload passes them.
	 */
	ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean withDescriptions, long customerID, long sizeDefinitionID) throws ServerArchipelException;

	/** The special charges linked to the product and finishing method, of the given kind. */
	ArrayList loadRelatedSpecialCharges(long productID, long finishingMethodID, int kind) throws ServerArchipelException;

	/** Runs the remove statement and then the add statement for each of the special charges. */
	void updateRelatedSpecialCharges(String addSqlStatement, String removeSqlStatement, Long productID, Long finishingMethodID, List specialCharges) throws ServerArchipelException;

	/** As loadAll for any customer and size. */
	default ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean withDescriptions) throws ServerArchipelException
	{
		// Implementations must read -1 as no restriction, never as a real id.
		return loadAll(productID, onlyActive, withDescriptions, -1, -1);
	}
}
