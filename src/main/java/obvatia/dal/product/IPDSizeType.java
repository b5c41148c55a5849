package obvatia.dal.product;

import obvatia.bl.product.SizeType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of size types (SIZETYPE). */
public interface IPDSizeType extends IPersistenceDelegate<SizeType>
{
	/** The code of the product's size type; null when the product has none. */
	String getSizeTypeCodeForProduct(long productID) throws ServerArchipelException;
}
