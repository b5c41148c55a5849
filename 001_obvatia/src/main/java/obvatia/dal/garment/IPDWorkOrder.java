package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of work orders. */
public interface IPDWorkOrder extends IPersistenceDelegate<WorkOrder>
{
	/** The start rent setting of the work order (when rent starts for the items it issues). */
	int getStartRentForWorkOrderID(long workOrderID) throws ServerArchipelException;

	/** The number of work orders of the wearer. */
	long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;
}
