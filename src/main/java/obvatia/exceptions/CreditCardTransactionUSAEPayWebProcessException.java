package obvatia.exceptions;

/**
 * A request to the USAePay web payment gateway failed.
 */
public class CreditCardTransactionUSAEPayWebProcessException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public CreditCardTransactionUSAEPayWebProcessException(String message)
	{
		super(message);
	}

	/**
	 * ExceptionHandlerServer.withMessage calls this (String, String) constructor to put a message
	 * before the exception's own.
	 */
	public CreditCardTransactionUSAEPayWebProcessException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
