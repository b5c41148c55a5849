/*
 * Declares delivery term persistence with only the inherited generic operations.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.IPersistenceDelegate;

public interface IPDDeliveryTerm extends IPersistenceDelegate<DeliveryTerm>
{
}
