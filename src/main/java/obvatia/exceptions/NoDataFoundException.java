package obvatia.exceptions;

/**
 * The requested record does not exist (ORA-01403 and the like).
 */
public class NoDataFoundException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * ExceptionHandlerServer.fromSQLException builds it, and withMessage copies it through this
	 * (String, String) constructor.
	 */
	public NoDataFoundException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
