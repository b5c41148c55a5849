package obvatia.dal.garment;

import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The products in stock rooms (truck stock). */
public interface IPDStockRoomProduct extends IPersistenceDelegateBasic
{
	/**
	 * The truck stock of the route control, for the route assistant download.
	 */
	List getTruckStockForRA(long routeControlID) throws ServerArchipelException;
}
