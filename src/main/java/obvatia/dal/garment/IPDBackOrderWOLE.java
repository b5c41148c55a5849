package obvatia.dal.garment;

/** Persistence delegate for the back orders of work order line emblems. */
public interface IPDBackOrderWOLE
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteBackOrderWOLEForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
