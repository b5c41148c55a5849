/*
 * Counts the image rows stored for one unique item with a single parameterised count query and
 * returns the count as an int; an item without images gives 0.
 */
package obvatia.dal.scan;

import org.springframework.stereotype.Repository;

import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ServerArchipelException;

/** The images of unique items (UNIQUEITEMIMAGE). */
@Repository
public class PDUniqueItemImage implements IPDUniqueItemImage
{
	@Override
	public int getNumberOfImages(long uniqueItemID) throws ServerArchipelException
	{
		return (int) ORSSql.queryLong("select count(*) from UNIQUEITEMIMAGE where UNIQUEITEM_ID = ?", uniqueItemID);
	}
}
