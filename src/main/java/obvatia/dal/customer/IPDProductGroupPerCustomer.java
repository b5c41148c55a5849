/*
 * Adds per-customer product group operations to the generic delegate: existence checks, a
 * language-dependent listing of ProductGroup records, removal by customer and group ID, and a bulk
 * inactivation for a customer and activity that takes a progress listener.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Persistence delegate for ProductGroupPerCustomer records.
 */
public interface IPDProductGroupPerCustomer extends IPersistenceDelegate<ProductGroupPerCustomer>
{
	/**
	 * The table to check is passed as a string argument, next to the customer and group IDs; the
	 * result is a long.
	 */
	public long checkForActiveLines(String tableName, long customerID, long productGroupID) throws ServerArchipelException;
	public boolean existsProductGroupPerCustomer(long productGroupID, long customerID) throws ServerArchipelException;
	/**
	 * Returns ProductGroup records rather than ProductGroupPerCustomer rows, for one language ID.
	 */
	public ArrayList<ProductGroup> getAllProductGroupsPerCustomer(long customerID, long languageID, boolean onlyActive) throws ServerArchipelException;
	public void removeProductGroupPerCustomer(long customerID, long productGroupID) throws ServerArchipelException;
	/**
	 * Takes a ProxyCallbackProgressListener alongside the customer and activity objects, not their
	 * IDs.
	 */
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Activity activity) throws ServerArchipelException;
}
