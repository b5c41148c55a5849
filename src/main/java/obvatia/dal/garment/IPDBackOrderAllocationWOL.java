package obvatia.dal.garment;

/** Persistence delegate for the back order allocations of work order lines. */
public interface IPDBackOrderAllocationWOL
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteBackOrderAllocationWOLForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
