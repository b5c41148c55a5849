package obvatia.dal.garment;

import java.util.ArrayList;

import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for the stock reservations of work order lines. */
public interface IPDWorkOrderLineReservation extends IPersistenceDelegate<WorkOrderLineReservation>
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteWorkOrderLineReservationForStockReservationPerGradeId(Long stockReservationPerGradeId);

	/**
	 * The quantity reserved for the work order line.
	 */
	int getQuantityReservedPerWOL(long workOrderLineID) throws ServerArchipelException;

	/** Locks and returns the reservations of the work order line. */
	ArrayList lockAllWorkOrderlineReservation(long workOrderLineID, boolean forUpdate) throws ServerArchipelException;

	/**
	 * Removes the line's reservation for the stock type, the stock reservation per grade and the
	 * sequence number.
	 */
	void removeWorkOrderLineReservation(long workOrderLineID, int stockType, long stockReservationPerGradeID, int sequenceNumber) throws ServerArchipelException;
}
