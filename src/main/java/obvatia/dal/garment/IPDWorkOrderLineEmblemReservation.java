package obvatia.dal.garment;

/** Persistence delegate for the stock reservations of work order line emblems. */
public interface IPDWorkOrderLineEmblemReservation
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
