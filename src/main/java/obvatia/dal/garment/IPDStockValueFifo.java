package obvatia.dal.garment;

/** Persistence delegate for the FIFO stock values. */
public interface IPDStockValueFifo
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteStockValueFifoForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
