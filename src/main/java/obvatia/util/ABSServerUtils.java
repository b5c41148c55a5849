package obvatia.util;

import java.util.Calendar;
import java.util.Collection;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Date helpers of the server.
 */
public class ABSServerUtils
{
	/** The plant's value of a yes/no system setting. */
	public static boolean getBooleanSetting(Plant plant, String code) throws ServerArchipelException
	{
		// The manager is looked up among Main's beans on every call.
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, code);
	}

	/** The date is the ABS maximum date (no end date); false for null. */
	public static boolean isABSMaxDate(java.util.Date date)
	{
		return date != null && ABSDateUtils.compareSQLDates(date, ABSDateUtils.getABSMaxDate()) == 0;
	}

	/** The earlier of two dates; a null date is ignored. */
	public static java.sql.Date getMinDate(java.util.Date d1, java.util.Date d2)
	{
		return ABSDateUtils.getMinDateAcceptNull(d1, d2);
	}

	/** One of the dates falls on the same day as date. */
	public static boolean containsDate(Collection<?> dates, java.util.Date date)
	{
		if (dates == null || date == null)
			return false;
		for ( Object d : dates)
			if (d instanceof java.util.Date && ABSDateUtils.compareSQLDates((java.util.Date) d, date) == 0)
				return true;
		return false;
	}

	/** The hour (0-23) of the date's time. */
	public static int getHourOfDay(java.util.Date date)
	{
		return calendar(date).get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * The minute (0-59) of the date's time.
	 */
	public static int getMinute(java.util.Date date)
	{
		return calendar(date).get(Calendar.MINUTE);
	}

	private static Calendar calendar(java.util.Date date)
	{
		Calendar cal = ABSCalendar.getInstance();
		// A null date throws a NullPointerException here.
		cal.setTime(date);
		return cal;
	}
}
