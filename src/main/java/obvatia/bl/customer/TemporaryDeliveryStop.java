/*
 * Holds the bounds of one stop of a standard delivery line in three forms, and each form is read
 * by a different lookup on StandardDeliveryLine: yearly start and end weeks by getWeekStop, a year
 * with a week at each end by getYearWeekStop, and start and end dates by getDateStop. A lookup
 * skips a stop whose bounds in its own form are zero or less, or null for the dates. Unset int
 * fields default to 0, so each form stays off until its values are set. The owning line is kept in
 * standardDeliveryLine.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A stop of a standard delivery line: every year between two weeks, between two weeks of given years, or between two dates.
 */
public class TemporaryDeliveryStop extends PersistentObject implements IPOChild
{
	private StandardDeliveryLine standardDeliveryLine;
	/**
	 * A yearly range; an end week below the start week runs over the new year.
	 */
	private int temporaryStopStartWeek;
	private int temporaryStopEndWeek;
	private int temporaryStopStartYear;
	/**
	 * The week within temporaryStopStartYear where the stop begins; the lookup never checks that
	 * it is set.
	 */
	private int tempStopStartWeekForYear;
	private int temporaryStopEndYear;
	private int tempStopEndWeekForYear;
	/**
	 * getDateStop considers the stop only when both dates are set; both days are included.
	 */
	private Date startDate;
	private Date endDate;
	private char dbFlag;

	public TemporaryDeliveryStop()
	{
		super();
	}

	public TemporaryDeliveryStop(long id)
	{
		super(id);
	}

	public StandardDeliveryLine getStandardDeliveryLine()
	{
		return standardDeliveryLine;
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine)
	{
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public int getTemporaryStopStartWeek()
	{
		return temporaryStopStartWeek;
	}

	public void setTemporaryStopStartWeek(int temporaryStopStartWeek)
	{
		this.temporaryStopStartWeek = temporaryStopStartWeek;
	}

	public int getTemporaryStopEndWeek()
	{
		return temporaryStopEndWeek;
	}

	public void setTemporaryStopEndWeek(int temporaryStopEndWeek)
	{
		this.temporaryStopEndWeek = temporaryStopEndWeek;
	}

	public int getTemporaryStopStartYear()
	{
		return temporaryStopStartYear;
	}

	public void setTemporaryStopStartYear(int temporaryStopStartYear)
	{
		this.temporaryStopStartYear = temporaryStopStartYear;
	}

	public int getTempStopStartWeekForYear()
	{
		return tempStopStartWeekForYear;
	}

	public void setTempStopStartWeekForYear(int tempStopStartWeekForYear)
	{
		this.tempStopStartWeekForYear = tempStopStartWeekForYear;
	}

	public int getTemporaryStopEndYear()
	{
		return temporaryStopEndYear;
	}

	public void setTemporaryStopEndYear(int temporaryStopEndYear)
	{
		this.temporaryStopEndYear = temporaryStopEndYear;
	}

	public int getTempStopEndWeekForYear()
	{
		return tempStopEndWeekForYear;
	}

	public void setTempStopEndWeekForYear(int tempStopEndWeekForYear)
	{
		this.tempStopEndWeekForYear = tempStopEndWeekForYear;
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

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
