package obvatia.dal.garment;

import obvatia.bl.garment.StockroomShippingScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stock room shipping scans. */
public interface IPDStockroomShippingScan extends IPersistenceDelegate<StockroomShippingScan>
{
}
