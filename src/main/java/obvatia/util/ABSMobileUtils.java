package obvatia.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Dates and timestamps as the mobile apps send and receive them: a date is the long yyyyMMdd, a
 * timestamp the long yyyyMMddHHmmss in the device's local time (a date long read as a timestamp is
 * its midnight). The app code and version are taken for every conversion; all app versions known
 * here use the same encoding.
 */
public final class ABSMobileUtils
{
	/**
	 * A timestamp long divided by this is its yyyyMMdd; the remainder is its HHmmss.
	 */
	private static final long TIME_FACTOR = 1000000L;

	private ABSMobileUtils()
	{
	}

	/** yyyyMMdd of the date; 0 for null. */
	public static long fromDateToLongForMobile(java.util.Date date, int mobileAppCode, double appVersion)
	{
		return ABSDateUtils.fromDateToLong(date);
	}

	/** yyyyMMdd of the date; 0 for null. */
	public static long fromLocalDateToLongForMobile(LocalDate date, int mobileAppCode, double appVersion)
	{
		// Built from the fields: year * 10000 + month * 100 + day.
		return date == null ? 0 : date.getYear() * 10000L + date.getMonthValue() * 100L + date.getDayOfMonth();
	}

	/** yyyyMMddHHmmss of the timestamp; 0 for null. */
	public static long fromTimestampToLongForMobile(Timestamp timestamp, int mobileAppCode, double appVersion)
	{
		return ABSDateUtils.fromTimestampToLong(timestamp);
	}

	/** The date and time of the long (yyyyMMddHHmmss, or yyyyMMdd at midnight); null for null or 0 and less. */
	public static LocalDateTime fromLongToLocalDateTimeForMobile(Long value, int mobileAppCode, double appVersion)
	{
		if (value == null || value <= 0)
			return null;
		// Values below 10^8 have at most eight digits and are read as a date; longer ones as a
		// timestamp.
		if (value < TIME_FACTOR * 100)
			return toLocalDate(value).atStartOfDay();
		// HHmmss splits as time / 10000 hours, time / 100 % 100 minutes and time % 100 seconds.
		long time = value % TIME_FACTOR;
		// An hour, minute or second out of range throws a DateTimeException.
		return toLocalDate(value / TIME_FACTOR).atTime(LocalTime.of((int) (time / 10000), (int) (time / 100 % 100), (int) (time % 100)));
	}

	/** The day of the long at midnight (its time, if any, dropped); null for null or 0 and less. */
	public static LocalDateTime fromLongToLocalDateTimeNoTimeForMobile(Long value, int mobileAppCode, double appVersion)
	{
		// The time is dropped only after parsing, so a timestamp long with an invalid time still
		// throws.
		LocalDateTime dateTime = fromLongToLocalDateTimeForMobile(value, mobileAppCode, appVersion);
		return dateTime == null ? null : dateTime.toLocalDate().atStartOfDay();
	}

	/** The timestamp of the long; null for null or 0 and less. */
	public static Timestamp fromLongToTimestampForMobile(Long value, int mobileAppCode, double appVersion)
	{
		LocalDateTime dateTime = fromLongToLocalDateTimeForMobile(value, mobileAppCode, appVersion);
		// The Timestamp takes the local date and time in the JVM's default time zone.
		return dateTime == null ? null : Timestamp.valueOf(dateTime);
	}

	/** The day of the long (date or timestamp); null for null or 0 and less. */
	public static java.sql.Date fromLongToDateForMobile(Long value, int mobileAppCode, double appVersion)
	{
		LocalDateTime dateTime = fromLongToLocalDateTimeForMobile(value, mobileAppCode, appVersion);
		return dateTime == null ? null : java.sql.Date.valueOf(dateTime.toLocalDate());
	}

	/** The day of a date long (yyyyMMdd); null for null or 0 and less. */
	public static java.sql.Date fromLongLocalDateToDateForMobile(Long value, int mobileAppCode, double appVersion)
	{
		// Either form is accepted, as the length of the long decides how it is read.
		return fromLongToDateForMobile(value, mobileAppCode, appVersion);
	}

	/** The day of a timestamp long (yyyyMMddHHmmss); null for null or 0 and less. */
	public static java.sql.Date fromLongLocalDateTimeToDateForMobile(Long value, int mobileAppCode, double appVersion)
	{
		// Either form is accepted, as the length of the long decides how it is read.
		return fromLongToDateForMobile(value, mobileAppCode, appVersion);
	}

	private static LocalDate toLocalDate(long yyyyMMdd)
	{
		// A month or day out of range throws a DateTimeException.
		return LocalDate.of((int) (yyyyMMdd / 10000), (int) (yyyyMMdd / 100 % 100), (int) (yyyyMMdd % 100));
	}
}
