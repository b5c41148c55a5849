package obvatia.exceptions;

/**
 * The rows are locked by another session and could not be locked without waiting (ORA-00054).
 */
public class ResourceBusyException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * originalMessage keeps the database's error text; message is what the user sees.
	 */
	public ResourceBusyException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
