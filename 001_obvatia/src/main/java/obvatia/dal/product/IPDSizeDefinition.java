package obvatia.dal.product;

import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for size definitions.
 */
public interface IPDSizeDefinition extends IPersistenceDelegate<SizeDefinition>
{
	/**
	 * The id of the size "*" that stands for all sizes.
	 */
	public long getSizeStarID() throws ServerArchipelException;
}
