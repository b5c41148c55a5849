/*
 * Checks how ABSDateUtils turns dates and timestamps into numbers and back, and how it does week
 * and working-day arithmetic. Also checks the rounding rules of ABSNumberUtils for amounts and
 * quantities.
 */
package obvatia.util;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;

public class ABSDateUtilsTest
{
	@Test
	public void datesTravelAsYearMonthDayNumbers()
	{
		Date date = Date.valueOf("2024-01-31");
		// A date's number is its yyyyMMdd digits, and converting that number back gives an equal
		// date.
		assertEquals(20240131L, ABSDateUtils.fromDateToLong(date));
		assertEquals(date, ABSDateUtils.fromLongToDate(20240131L));
		// a timestamp's number divided by 1000000 is its date's number
		assertEquals(20240131L, ABSDateUtils.fromTimestampToLong(Timestamp.valueOf("2024-01-31 14:05:09")) / 1000000);
		// A timestamp's number is its yyyyMMddHHmmss digits, six more than the date's, which is
		// why dividing by 1000000 above leaves the date.
		assertEquals(Timestamp.valueOf("2024-01-31 14:05:09"), ABSDateUtils.fromLongToTimestamp(20240131140509L));
	}

	@Test
	public void weeksAreIsoWeeksAndDaysCountFromMonday()
	{
		Date sunday = Date.valueOf("2021-01-03");
		// This Sunday belongs to ISO week 53 of the previous year. The ABS numbering makes it day
		// 7, with Monday as day 1.
		assertEquals(53, ABSDateUtils.getWeekNumber(sunday));
		assertEquals(2020, ABSDateUtils.getYearNumberOfWeek(sunday));
		assertEquals(7, ABSDateUtils.getABSDayOfWeek(sunday));
		assertEquals(Calendar.SUNDAY, ABSDateUtils.fromABSToJavaDayOfWeek(7));
		// Day 2 of ISO week 53 is the Tuesday of that week.
		assertEquals(Date.valueOf("2020-12-29"), ABSDateUtils.getDateFromYearWeekDay(2020, 53, 2));
		// Friday plus two working days is Tuesday
		assertEquals(java.time.LocalDate.of(2024, 2, 6), ABSDateUtils.getDatePlusWorkingDays(java.time.LocalDate.of(2024, 2, 2), 2));
	}

	@Test
	public void amountsRoundHalfUpAndQuantitiesRoundUp()
	{
		// Rounds half up: 2.675 becomes 2.68 even though the double nearest 2.675 lies just below
		// it. A negative half, -1.45, rounds away from zero to -1.5.
		assertEquals(2.68, ABSNumberUtils.round(2.675, 2), 0);
		assertEquals(-1.5, ABSNumberUtils.round(-1.45, 1), 0);
		// Quantities round up to the next whole unit, yet 0.1 * 30 must give 3, not 4.
		assertEquals(4L, ABSNumberUtils.roundUpAutoReplQty(3.5));
		assertEquals(3L, ABSNumberUtils.roundUpAutoReplQty(0.1 * 30));
	}
}
