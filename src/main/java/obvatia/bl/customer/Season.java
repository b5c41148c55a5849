/*
 * Keeps a season's code, its SeasonType, and a start and an end date as java.sql.Date; the
 * description handling comes from PersistentObjectDesc. The setters store the dates as given, so a
 * null or reversed range is kept unchanged.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;

/**
 * A season of a season type, from its start date to its end date.
 */
public class Season extends PersistentObjectDesc
{
	private String code;
	private SeasonType seasonType;
	private Date startDate;
	private Date endDate;

	public Season()
	{
		super();
	}

	public Season(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public SeasonType getSeasonType()
	{
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType)
	{
		this.seasonType = seasonType;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
