package obvatia.exceptions;

/**
 * The stock room (or another resource) needed is out of service.
 */
public class OutOfServiceException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Without an original message, getOriginalMessage answers null.
	 */
	public OutOfServiceException(String message)
	{
		super(message);
	}

	/**
	 * originalMessage keeps the underlying error text apart from the user message.
	 */
	public OutOfServiceException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
