package obvatia.dal.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for StockRoomServicingBU, the stock rooms that service a business unit. */
public interface IPDStockRoomServicingBU extends IPersistenceDelegate<StockRoomServicingBU>
{
	/** Removes the link of the stock room to the business unit. */
	void removeStockRoomServicingBU(long businessUnitID, long stockRoomID) throws ServerArchipelException;

	/** The default stock room servicing and managed by the current business unit. */
	StockRoom getDefaultStockroomServicingAndManagedBYBU() throws ServerArchipelException;
}
