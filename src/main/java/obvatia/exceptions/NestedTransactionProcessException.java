package obvatia.exceptions;

/**
 * Thrown to roll back a nested transaction whose processing failed; the flag tells a general
 * failure (true) from an expected one the caller handles itself (false).
 */
public class NestedTransactionProcessException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	private final boolean generalFailure;

	/**
	 * No (String, String) constructor, so ExceptionHandlerServer.withMessage returns it unchanged
	 * and the flag is kept.
	 */
	public NestedTransactionProcessException(String message, boolean generalFailure)
	{
		super(message);
		this.generalFailure = generalFailure;
	}

	public boolean isGeneralFailure()
	{
		return generalFailure;
	}
}
