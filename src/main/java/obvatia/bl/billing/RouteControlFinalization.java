/*
 * Persistent record of the start and end times of a finalization run, both null until their
 * setters are called.
 */
package obvatia.bl.billing;

import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;

public class RouteControlFinalization extends PersistentObject
{
	private LocalDateTime endFinalizationTimestamp;
	private LocalDateTime startFinalizationTimestamp;

	public RouteControlFinalization()
	{
	}

	/**
	 * Passes the id to PersistentObject and leaves both timestamps null.
	 */
	public RouteControlFinalization(long id)
	{
		super(id);
	}

	public void setEndFinalizationTimestamp(LocalDateTime endFinalizationTimestamp)
	{
		this.endFinalizationTimestamp = endFinalizationTimestamp;
	}

	public void setStartFinalizationTimestamp(LocalDateTime startFinalizationTimestamp)
	{
		this.startFinalizationTimestamp = startFinalizationTimestamp;
	}
}
