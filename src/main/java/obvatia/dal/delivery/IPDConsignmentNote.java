/*
 * Declares consignment note persistence with only the inherited generic operations.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ConsignmentNote;
import obvatia.dal.IPersistenceDelegate;

public interface IPDConsignmentNote extends IPersistenceDelegate<ConsignmentNote>
{
}
