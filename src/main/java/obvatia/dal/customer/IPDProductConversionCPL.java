package obvatia.dal.customer;

import java.sql.Date;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of product conversions of distribution points (phase-out of products).
 */
public interface IPDProductConversionCPL
{
	/**
	 * Returns a primitive long, so a missing conversion cannot be null. The date picks which
	 * conversion applies.
	 */
	public long getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException;
}
