/*
 * Adds one update to the generic WorkOrderLineReplacement persistence delegate, keyed by a work
 * order line and naming an inventory line and two unique items.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineReplacement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the replacements of work order lines. */
public interface IPDWorkOrderLineReplacement extends IPersistenceDelegate<WorkOrderLineReplacement>
{
	void updateWorkOrderLineReplacementForIssue(long workOrderLineID, long wearerInventoryID, long uniqueItemID, long replacedUniqueItemID) throws ServerArchipelException;
}
