package obvatia.util;

import java.util.ArrayList;

/**
 * Turns the objects of a search result into table rows for the client: the object's id first,
 * then one cell per column.
 */
public interface ITableRowHelper
{
	/**
	 * A raw list, as the cells may be of any type; index 0 holds the id.
	 */
	ArrayList mapObjectToRow(Object obj);
}
