package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the finishing methods of product conversions.
 */
public interface IPDProductConversionFM
{
	/**
	 * Returns an int rather than void. The source and destination ids pick the rows whose
	 * finishing method is replaced.
	 */
	public int updateFinishingMethodID(long productConversionID, long sourceFinishingMethodID, long destinationFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException;
}
