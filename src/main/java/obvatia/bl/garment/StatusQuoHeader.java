package obvatia.bl.garment;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/** The header of a status quo: the date the stock and charges were taken at. */
public class StatusQuoHeader extends PersistentObject
{
	/**
	 * A java.sql.Date, so only the day is meant; the time of day is not kept.
	 */
	private Date statusQuoDate;

	public StatusQuoHeader()
	{
		super();
	}

	public StatusQuoHeader(long id)
	{
		super(id);
	}

	public Date getStatusQuoDate()
	{
		return statusQuoDate;
	}

	public void setStatusQuoDate(Date statusQuoDate)
	{
		this.statusQuoDate = statusQuoDate;
	}
}
