package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the lines of work orders. */
public interface IPDWorkOrderLine extends IPDPOChild<WorkOrderLine>
{
	/** The work order line with just what a replacement needs: its work order, product, size and quantities. */
	WorkOrderLine getMinimumInfoForReplacementPerWol(long workOrderLineID) throws ServerArchipelException;

	/** The line of the work order for the product, size, finishing method and reason code; null when it has none. */
	WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID)
			throws ServerArchipelException;
}
