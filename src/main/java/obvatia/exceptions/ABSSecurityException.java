package obvatia.exceptions;

/**
 * The user is not allowed to do this.
 */
public class ABSSecurityException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Has no (String, String) constructor, so ExceptionHandlerServer.withMessage returns it
	 * unchanged.
	 */
	public ABSSecurityException()
	{
		super();
	}
}
