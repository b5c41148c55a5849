/*
 * Extends the generic CustomerProductTogDef delegate with a lookup that splits an invoice line
 * over turnover groups as a String-to-Double map, and a delete narrowed by customer, product, type
 * and turnover group.
 */
package obvatia.dal.customer;

import java.util.Map;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerProductTogDef records.
 */
public interface IPDCustomerProductTogDef extends IPersistenceDelegate<CustomerProductTogDef>
{
	/**
	 * Returns String keys mapped to Double amounts; decimals is an int passed in next to the
	 * customer, product and invoice line.
	 */
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, long productID, int decimals, InvoiceLine invoiceLine) throws ServerArchipelException;
	public void deleteCustomerProductTog(long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException;
}
