package obvatia.stubs.db;

/**
 * Stand-ins for Oracle's built-in SQL functions that H2 lacks; each is an H2 alias (in
 * obvatia-schema.sql) onto a method here.
 */
public final class OracleFunctions
{
	private OracleFunctions()
	{
	}

	/** EMPTY_BLOB(): a BLOB of no bytes, to be filled later. */
	public static byte[] emptyBlob()
	{
		return new byte[0];
	}
}
