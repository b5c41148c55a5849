package obvatia.exceptions;

/**
 * A foreign key constraint was violated (ORA-02291, ORA-02292).
 */
public class IntegrityConstraintException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * ExceptionHandlerServer.fromSQLException builds it, and withMessage copies it through this
	 * (String, String) constructor.
	 */
	public IntegrityConstraintException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
