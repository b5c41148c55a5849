/*
 * Persistence contract for stock room locations, with selection-criteria searches of available
 * locations, a lookup from a unique item, and a loader that fills a given location.
 */
package obvatia.dal.garment;

import java.util.ArrayList;

import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of stock room locations. */
public interface IPDStockRoomLocation extends IPersistenceDelegate<StockRoomLocation>
{
	ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	/**
	 * The excluded id is a Long rather than long, so a caller can pass null.
	 */
	ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean onlyActive, Long excludedLocationID) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationForUI(long uniqueItemID) throws ServerArchipelException;

	void loadStockRoomLocation(StockRoomLocation stockRoomLocation, SelectionCriteria sc) throws ServerArchipelException;
}
