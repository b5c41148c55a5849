package obvatia.dal.customer;

import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerSalesPrice records.
 */
public interface IPDCustomerSalesPrice extends IPersistenceDelegate<CustomerSalesPrice>
{

}
