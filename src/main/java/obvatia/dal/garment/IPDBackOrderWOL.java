package obvatia.dal.garment;

/** Persistence delegate for the back orders of work order lines. */
public interface IPDBackOrderWOL
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteBackOrderWOLForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
