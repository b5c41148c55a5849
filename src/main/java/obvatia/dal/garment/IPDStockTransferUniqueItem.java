package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the unique items of stock transfers. */
public interface IPDStockTransferUniqueItem extends IPersistenceDelegate<StockTransferUniqueItem>
{
}
