package obvatia.dal.garment;

import java.util.ArrayList;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stock rooms. */
public interface IPDStockRoom extends IPersistenceDelegate<StockRoom>
{
	/** The stock room with only its ID, code and name filled. */
	StockRoom getCodeAndName(long stockRoomID) throws ServerArchipelException;

	/** The default stock room for the customer's product, size and finishing method (and reason code). */
	StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID,
			long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException;

	/** As above, limited to stock rooms serving the business unit. */
	StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID,
			long reasonCodeID, boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException;

	/** The stock value of the product size quality rows. */
	StockValueDTO getProductValue(ArrayList productSizeQualities, int fifoOrder) throws ServerArchipelException;

	/**
	 * The stock room with the highest priority among those servicing the business unit.
	 */
	StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	/**
	 * Whether the stock room services the business unit.
	 */
	boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException;
}
