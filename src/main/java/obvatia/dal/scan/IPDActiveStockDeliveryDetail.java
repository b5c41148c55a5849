package obvatia.dal.scan;

import java.util.ArrayList;

import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the details (quit mats) of active stock deliveries. */
public interface IPDActiveStockDeliveryDetail extends IPersistenceDelegate<ActiveStockDeliveryDetail>
{
	/**
	 * quitMatsOnly true limits the result to quit mats; false gives every detail of the delivery.
	 */
	ArrayList<ActiveStockDeliveryDetail> loadAll(long activeStockDeliveryID, boolean quitMatsOnly) throws ServerArchipelException;
}
