/*
 * Checked exception for an e-mail that was not sent, carrying the user message and, optionally,
 * the error text of its cause.
 */
package obvatia.mail;

import obvatia.exceptions.ServerArchipelException;

/** An e-mail that could not be sent. */
public class SendEmailException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public SendEmailException(String message)
	{
		super(message);
	}

	public SendEmailException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
