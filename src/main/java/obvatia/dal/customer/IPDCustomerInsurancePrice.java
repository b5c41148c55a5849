/*
 * Extends IPDPOChild for CustomerInsurancePrice with a dated price lookup that answers with the
 * garment IPOPrice interface.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerInsurancePrice records.
 */
public interface IPDCustomerInsurancePrice extends IPDPOChild<CustomerInsurancePrice>
{
	/**
	 * Keyed by a customer id and a java.sql.Date.
	 */
	public IPOPrice getActualPrice(long customerID, Date date) throws ServerArchipelException;
}
