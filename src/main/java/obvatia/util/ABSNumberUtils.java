package obvatia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers: rounding half up to a number of decimals, rounding up, and reading numbers of
 * query results with a default.
 */
public class ABSNumberUtils
{
	/** Doubles closer than this are equal. */
	private static final double EPSILON = 0.0000001;

	/** value rounded half up to the given number of decimals. */
	public static double round(double value, int decimals)
	{
		// NaN and infinity have no BigDecimal, so they are returned unchanged.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Ties round away from zero, so -2.5 gives -3.0; negative decimals round to tens,
		// hundreds: round(1234, -2) is 1200.0.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** The special rounding of weighing category quantities (setting ROUNDINGMETHODSPECIALWCPC 1): up to the next half unit, e.g. 2.1 gives 2.5 and 2.6 gives 3.0. */
	public static double roundingMethodSpecialWCPC(double value)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Doubling, rounding up and halving gives half units: 2.1 * 2 = 4.2, up to 5, halved 2.5.
		// Negative values go towards zero: -2.6 gives -2.5.
		return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(2)).setScale(0, RoundingMode.CEILING).divide(BigDecimal.valueOf(2)).doubleValue();
	}

	/** The smallest whole number not below value (a value a rounding error above a whole number counts as that number). */
	public static double roundUp(double value)
	{
		// Rounding to 6 decimals first stops 3.0000000001 from giving 4.
		return Math.ceil(round(value, 6));
	}

	/** The whole quantity of an automatic replenishment: the scaled quantity rounded up, e.g. 3.5 gives 4. */
	public static long roundUpAutoReplQty(double quantity)
	{
		return (long) roundUp(quantity);
	}

	/** -1, 0 or 1 as d1 is below, equal to (within 0.0000001) or above d2. */
	public static int compareDoubles(double d1, double d2)
	{
		// A NaN on either side gives 1.
		if (Math.abs(d1 - d2) < EPSILON)
			return 0;
		return d1 < d2 ? -1 : 1;
	}

	/** The value (a Number or its text) as an int; defaultValue for null or what is no number. */
	public static int toInt(Object value, int defaultValue)
	{
		Number n = toNumber(value);
		// A fraction is cut off: "12.9" gives 12.
		return n == null ? defaultValue : n.intValue();
	}

	/** The value (a Number or its text) as a long; defaultValue for null or what is no number. */
	public static long toLong(Object value, long defaultValue)
	{
		Number n = toNumber(value);
		return n == null ? defaultValue : n.longValue();
	}

	private static Number toNumber(Object value)
	{
		if (value instanceof Number)
			return (Number) value;
		if (value == null)
			return null;
		try
		{
			// Blanks around the text are allowed, and exponents are read: "1e3" is 1000.
			return new BigDecimal(value.toString().trim());
		}
		catch ( NumberFormatException e)
		{
			return null;
		}
	}
}
