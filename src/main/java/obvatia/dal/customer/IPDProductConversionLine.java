/*
 * Adds two lookups of conversion lines to the generic delegate: a list filtered by source and
 * destination list-per-customer ID, conversion and status, and a single-line form.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ProductConversionLine records.
 */
public interface IPDProductConversionLine extends IPersistenceDelegate<ProductConversionLine>
{
	public List<ProductConversionLine> getProductLineToConvertTo(long sourcePLPCID, long destinationPLPCID, long productConversionID, long status) throws ServerArchipelException;
	/**
	 * The single-result overload takes neither the destination ID nor the status filter.
	 */
	public ProductConversionLine getProductLineToConvertTo(long sourcePLPCID, long productConversionID) throws ServerArchipelException;
}
