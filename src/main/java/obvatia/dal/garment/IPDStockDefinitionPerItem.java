package obvatia.dal.garment;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for StockDefinitionPerItem. */
public interface IPDStockDefinitionPerItem extends IPersistenceDelegate<StockDefinitionPerItem>
{
	/** Deletes the stock definition per item; a failure is logged, not thrown. */
	void deleteStockDefinitionPerItem(Long stockDefinitionPerItemId);

	/**
	 * The stock definition for the stock room, product, size, finishing method and customer
	 * ownership.
	 */
	StockDefinitionPerItem getStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long finishingMethodID) throws ServerArchipelException;
}
