package obvatia.dal.product;

/** Persistence delegate for the out-of-service products. */
public interface IPDOutOfServiceProduct
{
	/** Deletes the out-of-service rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteOutOfServiceProductForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
