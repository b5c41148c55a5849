/*
 * Persistent record of a download for one route control. It stores the route control's id as a
 * plain long, the start and end times as java.sql.Timestamp values, and a byte count of attempts
 * that can only be set.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

public class RouteControlRADownload extends PersistentObject
{
	private long routeControlId;
	private Timestamp endDownloadTimestamp;
	private Timestamp startDownloadTimestamp;

	public RouteControlRADownload()
	{
	}

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public Timestamp getEndDownloadTimestamp()
	{
		return endDownloadTimestamp;
	}

	public void setEndDownloadTimestamp(Timestamp endDownloadTimestamp)
	{
		this.endDownloadTimestamp = endDownloadTimestamp;
	}

	public void setStartDownloadTimestamp(Timestamp startDownloadTimestamp)
	{
		this.startDownloadTimestamp = startDownloadTimestamp;
	}

	public Timestamp getStartDownloadTimestamp()
	{
		return startDownloadTimestamp;
	}

	/**
	 * As a byte this holds -128 to 127, so a larger count cast to byte wraps around; for example,
	 * 130 becomes -126.
	 */
	private byte attemptsDownload;

	public void setAttemptsDownload(byte attemptsDownload)
	{
		this.attemptsDownload = attemptsDownload;
	}
}
