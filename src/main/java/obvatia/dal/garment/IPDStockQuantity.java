/*
 * Persistence contract for stock quantities per stock room location and reservation per grade.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the stock quantities per location. */
public interface IPDStockQuantity extends IPersistenceDelegate<StockQuantity>
{
	/**
	 * Keyed by the location and reservation per grade pair, like the picking assistant lookup
	 * below.
	 */
	StockQuantity getOrCreateStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	StockQuantity getStockQuantityInfoForPickingAssistant(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Quantity is an int here, while the reservation per grade update takes longs.
	 */
	void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity, long stockRoomLocationID, boolean add) throws ServerArchipelException;
}
