/*
 * Persistence contract for product sort groups, adding a lookup of a group's description from its
 * code.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ProductSortGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of product sort groups. */
public interface IPDProductSortGroup extends IPersistenceDelegate<ProductSortGroup>
{
	String getDescriptionByCode(String code) throws ServerArchipelException;
}
