package obvatia.dto.customer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;

/**
 * Week arithmetic of delivery schemes.
 */
public class DeliverySchemeProceduresUtil
{
	private DeliverySchemeProceduresUtil()
	{
	}

	/**
	 * The ISO weeks of the year in which a scheme delivers: a scheme delivers every frequency
	 * weeks, counted from the reference week, shifted by offsetWeek weeks.
	 */
	public static ArrayList<Integer> getDeliveryWeeksForYear(int referenceWeek, int referenceYear, int year, int frequency, int offsetWeek)
	{
		ArrayList<Integer> weeks = new ArrayList<>();
		LocalDate reference = referenceMonday(referenceWeek, referenceYear, year);
		LocalDate monday = mondayOfWeek(year, 1);
		// Stops once Monday falls in the next week-based year, so the list holds at most 52 or 53
		// weeks.
		while (monday.get(IsoFields.WEEK_BASED_YEAR) == year)
		{
			if (isDeliveryWeek(ChronoUnit.WEEKS.between(reference, monday), frequency, offsetWeek))
			{
				weeks.add(monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
			}
			monday = monday.plusWeeks(1);
		}
		return weeks;
	}

	/**
	 * Whether a week lying the given number of weeks after the reference week is a delivery week.
	 */
	public static boolean isDeliveryWeek(long weeksFromReference, int frequency, int offsetWeek)
	{
		// A frequency of 0, 1 or below means every week, and keeps floorMod from dividing by zero.
		if (frequency <= 1)
		{
			return true;
		}
		// floorMod keeps weeks before the reference on the cycle: with frequency 2 and offset 1,
		// weeksFromReference -3 gives floorMod(-4, 2) = 0, a delivery week.
		return Math.floorMod(weeksFromReference - offsetWeek, (long) frequency) == 0;
	}

	/**
	 * The Monday of the reference week; without a reference week (0) the count starts at week 1
	 * of the year asked for.
	 */
	public static LocalDate referenceMonday(int referenceWeek, int referenceYear, int year)
	{
		return referenceWeek > 0 && referenceYear > 0 ? mondayOfWeek(referenceYear, referenceWeek) : mondayOfWeek(year, 1);
	}

	/**
	 * The Monday of the ISO week of the year.
	 */
	public static LocalDate mondayOfWeek(int year, int week)
	{
		// 4 January always lies in ISO week 1, so starting there stays in the right week-based
		// year even when 1 January belongs to the previous year's last week.
		return LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
	}
}
