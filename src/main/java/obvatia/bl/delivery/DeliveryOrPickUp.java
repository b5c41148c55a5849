package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;

import java.io.Serializable;

/** A delivery or pick-up on a route control, with the soil count line it was counted on (null when not counted). */
public class DeliveryOrPickUp implements Serializable
{
	/**
	 * Kept at 1. Changing it makes instances serialized earlier fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * When set, RouteControl and SoilCountLine must also be Serializable for this object to
	 * serialize.
	 */
	private RouteControl routeControl;
	private SoilCountLine soilCountLine;

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public SoilCountLine getSoilCountLine()
	{
		return soilCountLine;
	}

	public void setSoilCountLine(SoilCountLine soilCountLine)
	{
		this.soilCountLine = soilCountLine;
	}
}
