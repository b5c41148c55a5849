/*
 * Declares container type persistence with only the inherited generic operations.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContainerType extends IPersistenceDelegate<ContainerType>
{
}
