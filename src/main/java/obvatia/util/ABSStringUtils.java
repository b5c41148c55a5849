package obvatia.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

/**
 * String helpers shared by the server.
 */
public class ABSStringUtils
{
	/**
	 * The throwable's text, then one "\n\tat" line per frame; causes and suppressed exceptions are
	 * left out.
	 */
	public static StringBuilder formatStackTrace(Throwable e)
	{
		StringBuilder sb = new StringBuilder(String.valueOf(e));
		for ( StackTraceElement element : e.getStackTrace())
			sb.append("\n\tat ").append(element);
		return sb;
	}

	/**
	 * The calling thread's stack from frame 'from' up to frame 'to' (-1: to the bottom), one frame
	 * a line; frame 0 is the caller of this method.
	 */
	public static String getPrintStackTrace(int from, int to)
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Frame 0 of the trace is this method, so the caller's frame i is stack[i + 1]; 'to' is
		// capped at the last frame.
		int last = to < 0 ? stack.length - 1 : Math.min(to + 1, stack.length - 1);
		StringBuilder sb = new StringBuilder();
		// 'from' must be 0 or more: -1 would take in this method's own frame.
		for ( int i = from + 1; i <= last; i++)
			sb.append("\n\tat ").append(stack[i]);
		return sb.toString();
	}

	public static boolean isEmpty(String s)
	{
		// A string of blanks counts as empty.
		return s == null || s.trim().isEmpty();
	}

	/** s padded on the left with c up to length (a longer s is kept whole). */
	public static String LeftPad(String s, int length, char c)
	{
		String value = s == null ? "" : s;
		// length must not be negative. LeftPad("7", 3, '0') gives "007".
		StringBuilder sb = new StringBuilder(length);
		for ( int i = value.length(); i < length; i++)
			sb.append(c);
		return sb.append(value).toString();
	}

	public static String LeftPad(String s, int length)
	{
		// Padded with blanks.
		return LeftPad(s, length, ' ');
	}

	/** s padded on the left with c, or cut, to exactly length characters. */
	public static String LeftPadAndTrim(String s, int length, char c)
	{
		// The cut keeps the first characters: "12345" to 3 gives "123".
		return substr(LeftPad(s, length, c), length);
	}

	/** s padded on the right with c up to length (a longer s is kept whole). */
	public static String rightPad(String s, int length, char c)
	{
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while ( sb.length() < length)
			sb.append(c);
		return sb.toString();
	}

	public static String RightPad(String s, int length, char c)
	{
		return rightPad(s, length, c);
	}

	/** s padded on the right with c, or cut, to exactly length characters. */
	public static String rightPadAndTrim(String s, int length, char c)
	{
		return substr(rightPad(s, length, c), length);
	}

	/** The first length characters of s (all of a shorter s; "" for null). */
	public static String substr(String s, int length)
	{
		if (s == null)
			return "";
		// length must not be negative.
		return s.length() <= length ? s : s.substring(0, length);
	}

	/** A number of one digit with a leading zero, e.g. "7" gives "07". */
	public static String fill2chars(String s)
	{
		return LeftPad(s, 2, '0');
	}

	/** Compares two strings, null before any string. */
	public static int compareStrings(String s1, String s2)
	{
		if (s1 == null || s2 == null)
			return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
		// The order is by UTF-16 code, case-sensitive and not by locale.
		return s1.compareTo(s2);
	}

	/** Appends the strings to sb, which it returns. */
	public static StringBuilder concatenateStringsToStringBuilder(StringBuilder sb, String... strings)
	{
		for ( String s : strings)
			sb.append(s);
		return sb;
	}

	/** The text with the XML special characters escaped; "" for null. */
	public static String formatXMLString(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for ( char c : s.toCharArray())
		{
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The date in the short date format of the locale; "" for null. */
	public static String getABSDateFormatted(Locale locale, java.util.Date date)
	{
		if (date == null)
			return "";
		// A new DateFormat per call, as DateFormat objects are not safe to share between threads.
		return DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale).format(date);
	}

	/** The charset of the EXPORTCHARSET setting: 1 ISO-8859-1, 2 windows-1252, otherwise UTF-8. */
	public static String getCharsetForSystemSetting(int setting)
	{
		switch (setting)
		{
			case 1:
				return "ISO-8859-1";
			case 2:
				return "windows-1252";
			default:
				return "UTF-8";
		}
	}

	/** The locale of a language code such as "en" or "en_US"; the default locale for none. */
	public static Locale getLocale(String languageCode)
	{
		if (isEmpty(languageCode))
			return Locale.getDefault();
		// "_" and "-" both separate, so "en-us" gives en_US; a third part is dropped.
		String[] parts = languageCode.trim().split("[_-]");
		return parts.length > 1 ? new Locale(parts[0].toLowerCase(), parts[1].toUpperCase()) : new Locale(parts[0].toLowerCase());
	}

	/** The values as the list of an SQL IN clause: numbers as they are, other values quoted. */
	public static String getStringForInClause(Collection<?> values)
	{
		StringBuilder sb = new StringBuilder();
		// An empty collection gives the empty string.
		for ( Object value : values)
		{
			if (sb.length() > 0)
				sb.append(',');
			if (value instanceof Number)
				sb.append(value);
			else
				sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/** The timestamp as yyyyMMdd_HHmmss, as log file names carry it. */
	public static String getTimestampToString(Timestamp timestamp)
	{
		// A new SimpleDateFormat per call, as it is not safe to share between threads; null means
		// now.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(timestamp == null ? new Timestamp(System.currentTimeMillis()) : timestamp);
	}
}
