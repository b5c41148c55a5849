/*
 * Serializable persistent type carrying only a picking-location flag, false until set; no
 * constructor is declared, so PersistentObject's no-argument one runs.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class LocationType extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean pickingLocation;

	public boolean isPickingLocation()
	{
		return pickingLocation;
	}

	public void setPickingLocation(boolean pickingLocation)
	{
		this.pickingLocation = pickingLocation;
	}
}
