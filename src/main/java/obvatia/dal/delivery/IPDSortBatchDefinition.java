/*
 * Persistence contract for sort batch definitions, with no members beyond IPersistenceDelegate.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSortBatchDefinition extends IPersistenceDelegate<SortBatchDefinition>
{
}
