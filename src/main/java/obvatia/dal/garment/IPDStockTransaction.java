package obvatia.dal.garment;

import obvatia.bl.garment.StockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for StockTransaction. */
public interface IPDStockTransaction extends IPersistenceDelegate<StockTransaction>
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deleteStockTransactionForStockReservationPerGradeId(Long stockReservationPerGradeId);

	/**
	 * Sets the transaction type and grade reservation of the stock transaction.
	 */
	void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * As above, also setting its document number and document type.
	 */
	void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID, long documentNumber, int documentType) throws ServerArchipelException;
}
