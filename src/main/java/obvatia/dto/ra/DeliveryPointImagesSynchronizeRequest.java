package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A route assistant request for the delivery point images of route controls, with the image ids it already holds.
 */
public class DeliveryPointImagesSynchronizeRequest
{
	/**
	 * Both lists start empty, so a request built without setters sends empty lists, not null; a
	 * setter can still put null here.
	 */
	private List<Long> routeControlIDs = new ArrayList<>();
	private List<Long> currentDeliveryPointImageIDs = new ArrayList<>();

	public List<Long> getRouteControlIDs()
	{
		return routeControlIDs;
	}

	public void setRouteControlIDs(List<Long> routeControlIDs)
	{
		this.routeControlIDs = routeControlIDs;
	}

	public List<Long> getCurrentDeliveryPointImageIDs()
	{
		return currentDeliveryPointImageIDs;
	}

	public void setCurrentDeliveryPointImageIDs(List<Long> currentDeliveryPointImageIDs)
	{
		this.currentDeliveryPointImageIDs = currentDeliveryPointImageIDs;
	}
}
