package obvatia.exceptions;

/**
 * A query returned no (more) rows where one was expected.
 */
public class ExhaustedResultSetException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a (String) constructor, so ExceptionHandlerServer.withMessage returns this exception
	 * unchanged.
	 */
	public ExhaustedResultSetException(String message)
	{
		super(message);
	}
}
