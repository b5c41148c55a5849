package obvatia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * An amount shown with a fixed number of decimals (half up), with or without grouping of the
 * thousands.
 */
public class ABSDouble
{
	private final double value;
	private final int decimals;
	private final boolean grouping;

	public ABSDouble(double value, int decimals, boolean grouping)
	{
		this.value = value;
		this.decimals = decimals;
		this.grouping = grouping;
	}

	/** The amount as text, e.g. 1234.5 with 2 decimals and grouping: "1,234.50". */
	public String getValue()
	{
		// The separators and grouping sign are those of the default locale.
		DecimalFormat format = new DecimalFormat();
		format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
		format.setGroupingUsed(grouping);
		// A negative number of decimals shows none; equal minimum and maximum keep trailing zeros,
		// so 2 decimals always show two digits.
		format.setMinimumFractionDigits(Math.max(decimals, 0));
		format.setMaximumFractionDigits(Math.max(decimals, 0));
		format.setRoundingMode(RoundingMode.HALF_UP);
		// BigDecimal.valueOf rounds from the double's shortest text, so 2.675 gives 2.68 rather
		// than rounding its binary value down.
		return format.format(BigDecimal.valueOf(value));
	}

	@Override
	public String toString()
	{
		return getValue();
	}
}
