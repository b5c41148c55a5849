package obvatia.exceptions;

/**
 * A delivery point with the same key already exists.
 */
public class DelPointAlreadyExistsException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * ExceptionHandlerServer.withMessage calls this (String, String) constructor to put a message
	 * before the exception's own.
	 */
	public DelPointAlreadyExistsException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
