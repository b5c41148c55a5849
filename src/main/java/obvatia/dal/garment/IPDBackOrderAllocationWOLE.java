package obvatia.dal.garment;

/** Persistence delegate for the back order allocations of work order line emblems. */
public interface IPDBackOrderAllocationWOLE
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteBackOrderAllocationWOLEForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
