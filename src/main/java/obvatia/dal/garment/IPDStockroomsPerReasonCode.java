package obvatia.dal.garment;

import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the stock rooms per reason code. */
public interface IPDStockroomsPerReasonCode extends IPersistenceDelegate<StockroomsPerReasonCode>
{
}
