package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The containers loaded on route controls (ROUTECONTROLCONTAINER). */
@Repository
public class PDRouteControlContainer implements IPDRouteControlContainer
{
	/** Whether the container is loaded on another route control and not unloaded there. */
	@Override
	public boolean existsRouteControlContainerForOtherRouteControl(long containerID, long routeControlID) throws ServerArchipelException
	{
		// A NULL UNLOADED counts as not unloaded, like any value other than 'Y'. Rows of the given
		// route control itself are never counted.
		return GarmentJdbc.queryLong("select count(*) from ROUTECONTROLCONTAINER where CONTAINER_ID = ? and ROUTECONTROL_ID <> ?"
				+ " and (UNLOADED is null or UNLOADED <> 'Y')", containerID, routeControlID) > 0;
	}
}
