package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stock transfer headers. */
public interface IPDStockTransferHeader extends IPersistenceDelegate<StockTransferHeader>
{
}
