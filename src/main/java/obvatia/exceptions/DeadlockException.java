package obvatia.exceptions;

/**
 * The transaction was chosen as the victim of a deadlock (ORA-00060).
 */
public class DeadlockException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * ExceptionHandlerServer.withMessage calls this constructor, and fromSQLException builds the
	 * exception with it.
	 */
	public DeadlockException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
