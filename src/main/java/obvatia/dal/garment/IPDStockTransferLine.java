/*
 * Persistence contract for stock transfer lines, adding one call that creates or updates a line
 * for a push order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stock transfer lines. */
public interface IPDStockTransferLine extends IPersistenceDelegate<StockTransferLine>
{
	StockTransferLine createOrUpdateStockTransferlineForPushOrder(long stockTransferHeaderID, int quantity, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;
}
