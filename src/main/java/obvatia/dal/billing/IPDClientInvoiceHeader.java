/*
 * Declares collection queries for client invoice headers, each taking SelectionCriteria and an
 * order-by column, and each returning a raw ArrayList.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDClientInvoiceHeader
{

	ArrayList getCollectionByRouteControlNotNull(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException;

	/**
	 * The memory-improvement variant below takes the same parameters.
	 */
	ArrayList getCollectionByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice) throws ServerArchipelException;

	ArrayList getCollectionMemoryImprovByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice) throws ServerArchipelException;

	/**
	 * The positional parameters between orderByColumn and missingPrice carry no descriptive names;
	 * missingPrice comes last, as in the two missing-price methods above.
	 */
	ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria, String orderByColumn, boolean flag3, Object object4, boolean flag5, int type6, boolean flag7, Object object8, boolean missingPrice) throws ServerArchipelException;
}
