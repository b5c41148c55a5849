/*
 * Extends IPDPOChild for CustomerCostReportPrice with a dated price lookup that answers with the
 * garment IPOPrice interface.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerCostReportPrice records.
 */
public interface IPDCustomerCostReportPrice extends IPDPOChild<CustomerCostReportPrice>
{
	/**
	 * Keyed by a plpc id and a java.sql.Date.
	 */
	public IPOPrice getActualPrice(long plpcID, Date date) throws ServerArchipelException;
}
