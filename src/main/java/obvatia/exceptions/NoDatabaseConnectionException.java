package obvatia.exceptions;

/**
 * The connection to the database is lost or cannot be had.
 */
public class NoDatabaseConnectionException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The user message first, then the cause's own error text, which may be null.
	 */
	public NoDatabaseConnectionException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
