package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of work orders. */
public interface IPDWorkOrder extends IPersistenceDelegate<WorkOrder>
{
	/** The start rent setting of the work order (when rent starts for the items it issues). */
	int getStartRentForWorkOrderID(long workOrderID) throws ServerArchipelException;

	/** The number of work orders of the wearer. */
	long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;

	/** Whether the database has the sequence (work order numbers run per business unit: SEQ_WORKORDER_ and its code). */
	boolean existsSequence(String sequenceName) throws ServerArchipelException;

	/**
	 * The open replacement work order of the employment that a replacement of the product, size
	 * and finishing method can be added to (in a fixed stock room or not); null when there is none.
	 */
	WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, boolean fixedStockRoom,
			DTOWoReplacement dto) throws ServerArchipelException;

	/** Stores the status the work order has now. */
	void updateWorkOrderStatus(WorkOrder workOrder) throws ServerArchipelException;
}
