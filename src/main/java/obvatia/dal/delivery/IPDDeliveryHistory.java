package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Extends the basic delegate, not the typed one, so no entity type is bound.
 */
public interface IPDDeliveryHistory extends IPersistenceDelegateBasic
{
	/** Moves the delivery history of the stop's packing notes to the date; returns the ids of the packing notes updated. */
	ArrayList<Long> updateDeliveryHistoryForRouteStop(long stopID, Date destDate) throws ServerArchipelException;
}
