package obvatia.bl.billing;

import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.dal.billing.PDRouteControlFinalization;
import obvatia.exceptions.ServerArchipelException;

/** Answers whether a route control's finalization (invoice generation after the route) is running. */
@Service
public class RouteControlFinalizationService extends GenericService
{
	private PDRouteControlFinalization pdRouteControlFinalization;

	/** The minutes since the route control's running finalization started; null when none is running. */
	public Long getMinutesInProgressForActiveFinalization(long routeControlID) throws ServerArchipelException
	{
		Timestamp start = pdRouteControlFinalization.getStartOfActiveFinalization(routeControlID);
		if (start == null)
			return null;
		// Whole minutes, rounded down, for example 150 seconds gives 2. A start later than the
		// clock would give a negative value, so it is held at 0.
		return Math.max(0L, (System.currentTimeMillis() - start.getTime()) / 60000L);
	}

	public boolean hasFinalizationInProgress(long routeControlID) throws ServerArchipelException
	{
		// The same lookup as above. True while an active finalization has a start time.
		return pdRouteControlFinalization.getStartOfActiveFinalization(routeControlID) != null;
	}
}
