package obvatia.stubs.db;

/**
 * Stand-ins for the functions of the program's own Oracle schema that the given SQL calls; each
 * is an H2 alias (in obvatia-schema.sql) onto a method here.
 */
public final class DatabaseFunctions
{
	private DatabaseFunctions()
	{
	}

	/** LEFTPAD(value, length, pad): the value padded on the left with pad up to length; a longer value stays whole. */
	public static String leftPad(String value, int length, String pad)
	{
		if (value == null || pad == null || pad.isEmpty())
			return value;
		StringBuilder padded = new StringBuilder();
		while (padded.length() + value.length() < length)
			padded.append(pad);
		padded.setLength(Math.max(0, length - value.length()));
		return padded.append(value).toString();
	}
}
