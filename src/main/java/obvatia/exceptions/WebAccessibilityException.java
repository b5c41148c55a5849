package obvatia.exceptions;

/**
 * An outside web address could not be reached.
 */
public class WebAccessibilityException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * originalMessage holds the underlying failure's text; message is for the user.
	 */
	public WebAccessibilityException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
