/*
 * Persistent wrapper carrying a list of route controls as one object; the list is null until set,
 * and the getter and setter share the same list rather than copies.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class RouteControlsArray extends PersistentObject
{
	private ArrayList<RouteControl> routeControls;

	public RouteControlsArray()
	{
	}

	public RouteControlsArray(long id)
	{
		super(id);
	}

	public ArrayList<RouteControl> getRouteControls()
	{
		return routeControls;
	}

	public void setRouteControls(ArrayList<RouteControl> routeControls)
	{
		this.routeControls = routeControls;
	}
}
