package obvatia.util;

import java.math.BigDecimal;

/**
 * Codes that are compared as numbers when both are numbers ("9" before "10"), as text otherwise.
 */
public class StringAsNumber
{
	public static int compareStringsAsNumbers(String s1, String s2)
	{
		if (s1 == null || s2 == null)
			return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
		BigDecimal n1 = toNumber(s1);
		BigDecimal n2 = toNumber(s2);
		if (n1 != null && n2 != null)
			return n1.compareTo(n2);
		return s1.compareTo(s2);
	}

	private static BigDecimal toNumber(String s)
	{
		try
		{
			return new BigDecimal(s.trim());
		}
		catch ( NumberFormatException e)
		{
			return null;
		}
	}
}
