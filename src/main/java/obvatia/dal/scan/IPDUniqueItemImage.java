/*
 * Extends the basic persistence contract with one count of the images stored for a unique item id.
 */
package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The images of unique items. */
public interface IPDUniqueItemImage extends IPersistenceDelegateBasic
{
	int getNumberOfImages(long uniqueItemID) throws ServerArchipelException;
}
