package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.BagTag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Adds bag tag lookups to the generic delegate typed to BagTag.
 */
public interface IPDBagTag extends IPersistenceDelegate<BagTag>
{
	/** The route control of the stop the bag tag is attached to; null when none. */
	RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException;

	/**
	 * Returns an int count for the stop id.
	 */
	int getNumberOfBagsAttachedToStop(long stopID) throws ServerArchipelException;

	/** Moves the bag tags of the stop to the new stop, its route and driving date. */
	void updateBagTagsForMoveStop(Stop stop, Stop newStop) throws ServerArchipelException;

	/** Sets the planned delivery date of the route control's bag tags to its driving date. */
	void updateDrivingDate(long routeControlID) throws ServerArchipelException;

	/** Marks the bag tag as sorted. */
	void updateSortedBagTag(long bagTagID) throws ServerArchipelException;
}
