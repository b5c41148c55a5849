/*
 * Persistence contract for RouteTransactionType with only the generic IPersistenceDelegate
 * operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRouteTransactionType extends IPersistenceDelegate<RouteTransactionType>
{
}
