package obvatia.util;

import java.util.Calendar;

/**
 * The server's calendar: weeks start on Monday and the first week of a year is the first with at
 * least four of its days (ISO weeks, as ABSDateUtils counts them).
 */
public class ABSCalendar
{
	/** A calendar set to now. */
	public static Calendar getInstance()
	{
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// With Monday as the first day, requiring four days in the first week gives ISO weeks:
		// when 1 January falls on a Friday, it belongs to the last week of the old year.
		cal.setMinimalDaysInFirstWeek(4);
		return cal;
	}
}
