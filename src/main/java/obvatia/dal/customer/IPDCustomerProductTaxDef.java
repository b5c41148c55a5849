/*
 * Extends the generic CustomerProductTaxDef delegate with two operations keyed by the same
 * customer id and product id pair: one reads every matching definition and one deletes them.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerProductTaxDef records.
 */
public interface IPDCustomerProductTaxDef extends IPersistenceDelegate<CustomerProductTaxDef>
{
	/**
	 * Returns a raw ArrayList, so the compiler does not check element types and callers must cast
	 * each element.
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException;
	public void deleteCustomerProductTax(long customerID, long productID) throws ServerArchipelException;
}
