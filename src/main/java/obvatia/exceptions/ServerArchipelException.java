package obvatia.exceptions;

/**
 * The server's checked exception: a message for the user and the original message of the cause
 * (e.g. the database's error text).
 */
public class ServerArchipelException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String originalMessage;

	public ServerArchipelException()
	{
		this(null, null);
	}

	public ServerArchipelException(String message)
	{
		this(message, null);
	}

	public ServerArchipelException(String message, String originalMessage)
	{
		// Only message goes to Exception. originalMessage is kept apart, never shows in
		// getMessage(), and no cause is chained.
		super(message);
		this.originalMessage = originalMessage;
	}

	public String getOriginalMessage()
	{
		return originalMessage;
	}
}
