package obvatia.exceptions;

/**
 * A condition the user is warned about; the action was not done.
 */
public class WarningException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked like every ServerArchipelException, so callers must catch or declare it.
	 */
	public WarningException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
