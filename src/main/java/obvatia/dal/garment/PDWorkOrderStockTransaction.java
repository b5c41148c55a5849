package obvatia.dal.garment;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The stock movements of work order lines (WORKORDERSTOCKTRANSACTION, the quantity moved for the line). */
@Repository
public class PDWorkOrderStockTransaction implements IPDWorkOrderStockTransaction
{
	/** Whether a stock movement of the unique item is linked to the work order line. */
	@Override
	public boolean isUniqueItemScannedOnStockTransaction(long uniqueItemID, long workOrderLineID) throws ServerArchipelException
	{
		// Counts the joined movements; any single movement of the unique item on the line gives
		// true.
		return GarmentJdbc.queryLong("select count(*) from WORKORDERSTOCKTRANSACTION WOST join STOCKTRANSACTION ST on ST.STOCKTRANSACTION_ID = WOST.STOCKTRANSACTION_ID "
				+ "where WOST.WORKORDERLINE_ID = ? and ST.UNIQUEITEM_ID = ?", workOrderLineID, uniqueItemID) > 0;
	}
}
