/*
 * Serializable holder for one route control ID, read and written through its getter and setter.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class BulkPutUpRouteView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long routeControlID;

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

}
