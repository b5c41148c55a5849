package obvatia.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Date helpers. Dates travel as longs in the form yyyyMMdd (timestamps yyyyMMddHHmmss, times
 * HHmmss); days of the week are numbered the ABS way, Monday 1 to Sunday 7; weeks are ISO weeks.
 * The ABS maximum date, 31 December 2099, stands for "no end date".
 */
public class ABSDateUtils
{
	private static final LocalDate ABS_MAX_DATE = LocalDate.of(2099, 12, 31);
	private static final LocalDate ABS_MIN_DATE = LocalDate.of(1900, 1, 1);
	private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy";

	public static java.sql.Date getABSMaxDate()
	{
		return java.sql.Date.valueOf(ABS_MAX_DATE);
	}

	public static Timestamp getABSMaxTimestamp()
	{
		return Timestamp.valueOf(ABS_MAX_DATE.atStartOfDay());
	}

	public static LocalDateTime getABSMaxLocalDateTime()
	{
		return ABS_MAX_DATE.atStartOfDay();
	}

	public static java.sql.Date getABSMinDate()
	{
		return java.sql.Date.valueOf(ABS_MIN_DATE);
	}

	/** Today without time. */
	public static java.sql.Date getTruncSysdate()
	{
		return java.sql.Date.valueOf(LocalDate.now());
	}

	/** -1, 0 or 1 as d1 lies before, on or after d2, comparing days only; null comes before any date. */
	public static int compareSQLDates(java.util.Date d1, java.util.Date d2)
	{
		if (d1 == null || d2 == null)
			return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
		// signum limits the result to -1, 0 or 1, since LocalDate.compareTo can return other
		// magnitudes.
		return Integer.signum(toLocalDate(d1).compareTo(toLocalDate(d2)));
	}

	/** Compares the times of day of t1 and t2 (-1, 0, 1); null comes first. */
	public static int compareTimes(java.util.Date t1, java.util.Date t2)
	{
		if (t1 == null || t2 == null)
			return t1 == t2 ? 0 : (t1 == null ? -1 : 1);
		// Only the time of day counts: 08:00 on any date comes before 09:00 on any other.
		return Integer.signum(toLocalDateTime(t1).toLocalTime().compareTo(toLocalDateTime(t2).toLocalTime()));
	}

	/** Compares two timestamps to the second (-1, 0, 1); null comes first. */
	public static int compareTimestampsBySeconds(Timestamp t1, Timestamp t2)
	{
		if (t1 == null || t2 == null)
			return t1 == t2 ? 0 : (t1 == null ? -1 : 1);
		// Truncation drops the fraction a Timestamp carries, so 10:00:00.5 equals 10:00:00.
		return Integer.signum(toLocalDateTime(t1).truncatedTo(ChronoUnit.SECONDS)
				.compareTo(toLocalDateTime(t2).truncatedTo(ChronoUnit.SECONDS)));
	}

	/** yyyyMMdd; 0 for null. */
	public static long fromDateToLong(java.util.Date date)
	{
		if (date == null)
			return 0;
		LocalDate d = toLocalDate(date);
		// 31 December 2099 gives 2099*10000 + 12*100 + 31 = 20991231.
		return d.getYear() * 10000L + d.getMonthValue() * 100L + d.getDayOfMonth();
	}

	/** The date of a yyyyMMdd long; null for 0 or less. */
	public static java.sql.Date fromLongToDate(long date)
	{
		LocalDate d = fromLongToLocaleDate(date);
		return d == null ? null : java.sql.Date.valueOf(d);
	}

	public static LocalDate fromLongToLocaleDate(long date)
	{
		if (date <= 0)
			return null;
		// 20991231 splits into 2099, 12 and 31; an impossible part such as month 13 makes
		// LocalDate.of throw a DateTimeException.
		return LocalDate.of((int) (date / 10000), (int) (date / 100 % 100), (int) (date % 100));
	}

	public static ArrayList<java.sql.Date> fromLongListToDateList(List<Long> dates)
	{
		if (dates == null)
			return null;
		ArrayList<java.sql.Date> list = new ArrayList<>();
		for ( Long date : dates)
			list.add(date == null ? null : fromLongToDate(date));
		return list;
	}

	/** yyyyMMddHHmmss; 0 for null. */
	public static long fromTimestampToLong(Timestamp timestamp)
	{
		if (timestamp == null)
			return 0;
		LocalDateTime t = timestamp.toLocalDateTime();
		// 20991231 at 13:45:07 gives 20991231*1000000 + 134507 = 20991231134507, 14 digits, well
		// within a long.
		return fromDateToLong(timestamp) * 1000000L + t.getHour() * 10000L + t.getMinute() * 100L + t.getSecond();
	}

	/** The timestamp of a yyyyMMddHHmmss long; null for 0 or less. */
	public static Timestamp fromLongToTimestamp(long timestamp)
	{
		if (timestamp <= 0)
			return null;
		// The long is split at 10^6: 20991231134507 gives the date 20991231 and the time 134507.
		LocalDate d = fromLongToLocaleDate(timestamp / 1000000);
		return Timestamp.valueOf(d.atTime(toLocalTime(timestamp % 1000000)));
	}

	/** HHmmss; 0 for null. */
	public static long fromTimeToLong(Time time)
	{
		if (time == null)
			return 0;
		LocalTime t = time.toLocalTime();
		return t.getHour() * 10000L + t.getMinute() * 100L + t.getSecond();
	}

	/** The time of an HHmmss long; null for a negative value. */
	public static Time fromLongToTime(long time)
	{
		// Unlike dates, 0 is a real value here and gives midnight.
		return time < 0 ? null : Time.valueOf(toLocalTime(time));
	}

	public static java.sql.Date fromTimestampToDate(Timestamp timestamp)
	{
		return timestamp == null ? null : java.sql.Date.valueOf(timestamp.toLocalDateTime().toLocalDate());
	}

	public static String formatCurrentDate(String pattern)
	{
		return OffsetDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	public static String formatDate(String pattern, LocalDate date)
	{
		return date == null ? "" : date.format(DateTimeFormatter.ofPattern(pattern));
	}

	/** The date in the default format; "" for null. */
	public static String formatSimpleDate(java.util.Date date)
	{
		return date == null ? "" : getDefaultDateFormat().format(date);
	}

	public static DateFormat getDefaultDateFormat()
	{
		// A new instance is made on each call because SimpleDateFormat must not be shared between
		// threads.
		return new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	}

	/** ABS day of the week: Monday 1 ... Sunday 7. */
	public static int getABSDayOfWeek(java.util.Date date)
	{
		return toLocalDate(date).getDayOfWeek().getValue();
	}

	/** The java.util.Calendar day of the week (Sunday 1 ... Saturday 7) of an ABS day number. */
	public static int fromABSToJavaDayOfWeek(int absDayOfWeek)
	{
		// Monday 1 gives 2 (Calendar.MONDAY), Saturday 6 gives 7, and Sunday 7 gives 1.
		return absDayOfWeek % 7 + 1;
	}

	/** The English name of an ABS day number in capitals, e.g. "MONDAY". */
	public static String getDayOfTheWeek(int absDayOfWeek)
	{
		// DayOfWeek.of throws for any number outside 1 to 7.
		return DayOfWeek.of(absDayOfWeek).name();
	}

	/** The first date after date that falls on the java.util.Calendar day of the week. */
	public static java.sql.Date getNextDayAfterDate(java.util.Date date, int javaDayOfWeek)
	{
		// Converts Calendar numbering to ISO numbering (Monday 2 becomes 1, Sunday 1 becomes 7);
		// next is strictly after, so a date already on that day moves a week ahead.
		DayOfWeek day = DayOfWeek.of(javaDayOfWeek == Calendar.SUNDAY ? 7 : javaDayOfWeek - 1);
		return java.sql.Date.valueOf(toLocalDate(date).with(TemporalAdjusters.next(day)));
	}

	public static java.sql.Date getDatePlusDays(java.util.Date date, int days)
	{
		return date == null ? null : java.sql.Date.valueOf(toLocalDate(date).plusDays(days));
	}

	public static java.sql.Date getDateMinusDays(java.util.Date date, int days)
	{
		return getDatePlusDays(date, -days);
	}

	public static java.sql.Date getDatePlusWeeks(java.util.Date date, int weeks)
	{
		return date == null ? null : java.sql.Date.valueOf(toLocalDate(date).plusWeeks(weeks));
	}

	public static java.sql.Date getDatePlusMonths(java.util.Date date, int months)
	{
		return date == null ? null : java.sql.Date.valueOf(toLocalDate(date).plusMonths(months));
	}

	/** The date the given number of working days (Monday to Friday) after date. */
	public static LocalDate addWorkingDaysWithoutWeekend(LocalDate date, int workingDays)
	{
		LocalDate d = date;
		int step = workingDays < 0 ? -1 : 1;
		// The start day itself is not counted: 0 returns the date unchanged, a Friday plus 1 gives
		// the Monday, and a negative count walks backwards.
		for ( int left = Math.abs(workingDays); left > 0;)
		{
			d = d.plusDays(step);
			if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY)
				left--;
		}
		return d;
	}

	public static LocalDate getDatePlusWorkingDays(LocalDate date, int workingDays)
	{
		return addWorkingDaysWithoutWeekend(date, workingDays);
	}

	public static LocalDate getDateMinusWorkingDays(LocalDate date, int workingDays)
	{
		return addWorkingDaysWithoutWeekend(date, -workingDays);
	}

	public static java.sql.Date getDateFirstDayOfMonth(java.util.Date date)
	{
		return java.sql.Date.valueOf(toLocalDate(date).withDayOfMonth(1));
	}

	/** The last day of the month of date. */
	public static java.sql.Date getLastMonthDate(java.util.Date date)
	{
		return java.sql.Date.valueOf(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
	}

	/** The Monday of the week of date. */
	public static java.sql.Date getDateFirstDayOfWeek(java.util.Date date)
	{
		return java.sql.Date.valueOf(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
	}

	/** The Sunday of the week of date. */
	public static java.sql.Date getDateLastDayOfWeek(java.util.Date date)
	{
		return java.sql.Date.valueOf(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
	}

	/** The date of a year, a month counted from 0 (as java.util.Calendar) and a day of the month. */
	public static java.sql.Date getDateFromYearMonthDay(int year, int month, int day)
	{
		// The month counts from 0, so 11 means December.
		return java.sql.Date.valueOf(LocalDate.of(year, month + 1, day));
	}

	/** The date of the ABS day of the week in the ISO week of the week-based year. */
	public static java.sql.Date getDateFromYearWeekDay(int year, int week, int absDayOfWeek)
	{
		// 1 June always lies in the week-based year equal to the calendar year, so setting the
		// week cannot slip into a neighbouring year; week 1 may still begin in late December of
		// the year before.
		LocalDate d = LocalDate.of(year, 6, 1)
				.with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week)
				.with(ChronoField.DAY_OF_WEEK, absDayOfWeek);
		return java.sql.Date.valueOf(d);
	}

	/** Days from d1 to d2 (negative when d2 lies before d1). */
	public static int getDaysBetween(java.util.Date d1, java.util.Date d2)
	{
		// Days between two dates fit in an int for any span up to millions of years.
		return (int) ChronoUnit.DAYS.between(toLocalDate(d1), toLocalDate(d2));
	}

	/** The number of days between the two dates, whichever comes first. */
	public static int getNoDaysInBetween(java.util.Date d1, java.util.Date d2)
	{
		return Math.abs(getDaysBetween(d1, d2));
	}

	/** The number of whole weeks between the two dates, whichever comes first. */
	public static int getNoWeeksInBetween(java.util.Date d1, java.util.Date d2)
	{
		// Integer division: 13 days give 1 week.
		return getNoDaysInBetween(d1, d2) / 7;
	}

	public static java.sql.Date getMaxDate(java.util.Date d1, java.util.Date d2)
	{
		// Equal days return d1; since compareSQLDates ranks null lowest, a single null argument
		// yields the other date.
		return toSqlDate(compareSQLDates(d1, d2) >= 0 ? d1 : d2);
	}

	/** The later date; a null date is ignored (null only if both are null). */
	public static java.sql.Date getMaxDateAcceptNull(java.util.Date d1, java.util.Date d2)
	{
		if (d1 == null || d2 == null)
			return toSqlDate(d1 == null ? d2 : d1);
		return getMaxDate(d1, d2);
	}

	/** The earlier date; a null date is ignored (null only if both are null). */
	public static java.sql.Date getMinDateAcceptNull(java.util.Date d1, java.util.Date d2)
	{
		if (d1 == null || d2 == null)
			return toSqlDate(d1 == null ? d2 : d1);
		// Equal days keep d1.
		return toSqlDate(compareSQLDates(d1, d2) <= 0 ? d1 : d2);
	}

	/** The month, 1 to 12. */
	public static int getMonthNumber(java.util.Date date)
	{
		return toLocalDate(date).getMonthValue();
	}

	public static int getYearNumber(java.util.Date date)
	{
		return toLocalDate(date).getYear();
	}

	/** The ISO week number; 0 (no week) for no date. */
	public static int getWeekNumber(java.util.Date date)
	{
		return date == null ? 0 : toLocalDate(date).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** The year the ISO week of date belongs to (31 December may be in week 1 of the next year). */
	public static int getYearNumberOfWeek(java.util.Date date)
	{
		return toLocalDate(date).get(IsoFields.WEEK_BASED_YEAR);
	}

	/** The ISO week number. */
	public static int getWeekNumber(LocalDate date)
	{
		return date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** The year the ISO week of date belongs to. */
	public static int getYearNumberOfWeek(LocalDate date)
	{
		return date.get(IsoFields.WEEK_BASED_YEAR);
	}

	/** { year of the week, ISO week number }. */
	public static int[] getYearWeekNumber(java.util.Date date)
	{
		return new int[] { getYearNumberOfWeek(date), getWeekNumber(date) };
	}

	public static LocalDate toLocalDate(java.util.Date date)
	{
		// A java.sql.Date is read by its own fields, without going through its millisecond value.
		if (date instanceof java.sql.Date)
			return ((java.sql.Date) date).toLocalDate();
		return toLocalDateTime(date).toLocalDate();
	}

	private static LocalDateTime toLocalDateTime(java.util.Date date)
	{
		if (date instanceof Timestamp)
			return ((Timestamp) date).toLocalDateTime();
		if (date instanceof java.sql.Date)
			return ((java.sql.Date) date).toLocalDate().atStartOfDay();
		// A Time has no date of its own, so it is placed on 1 January 1970.
		if (date instanceof Time)
			return LocalDate.of(1970, 1, 1).atTime(((Time) date).toLocalTime());
		// A plain java.util.Date is read through Timestamp, so it is taken in the default time
		// zone.
		return new Timestamp(date.getTime()).toLocalDateTime();
	}

	private static java.sql.Date toSqlDate(java.util.Date date)
	{
		// A java.sql.Date is returned as the same object.
		if (date == null || date instanceof java.sql.Date)
			return (java.sql.Date) date;
		return java.sql.Date.valueOf(toLocalDate(date));
	}

	private static LocalTime toLocalTime(long hhmmss)
	{
		// 134507 gives 13:45:07; any part out of range, such as an hour of 24, throws.
		return LocalTime.of((int) (hhmmss / 10000), (int) (hhmmss / 100 % 100), (int) (hhmmss % 100));
	}

	/**
	 * The starts of the four AR aging periods before the given date as report parameter dates 1 to 4:
	 * with aging method 2 (calendar months) the first days of the 1st to 4th month before the date's
	 * month, with the other methods (days past the date) the date minus 30, 60, 90 and 120 days. With
	 * withReferenceDate the date itself goes in date 5. No date gives an empty parameter.
	 */
	public static obvatia.bl.applicationaccess.ReportParam fillDateValuesForAggingMethodPerMonth(java.util.Date date, int arAgingMethod, boolean withReferenceDate)
	{
		obvatia.bl.applicationaccess.ReportParam rp = new obvatia.bl.applicationaccess.ReportParam();
		if (date == null)
			return rp;
		LocalDate d = toLocalDate(date);
		java.sql.Date[] starts = new java.sql.Date[4];
		for (int i = 0; i < 4; i++)
		{
			// For 20991231, method 2 gives 1 November, 1 October, 1 September and 1 August 2099;
			// the other methods give 1 December, 1 November, 2 October and 2 September 2099.
			starts[i] = arAgingMethod == 2 ? java.sql.Date.valueOf(d.withDayOfMonth(1).minusMonths(i + 1))
					: java.sql.Date.valueOf(d.minusDays(30L * (i + 1)));
		}
		rp.setDateValue1(starts[0]);
		rp.setDateValue2(starts[1]);
		rp.setDateValue3(starts[2]);
		rp.setDateValue4(starts[3]);
		// toSqlDate drops any time part of the reference date.
		if (withReferenceDate)
			rp.setDateValue5(toSqlDate(date));
		return rp;
	}
}
