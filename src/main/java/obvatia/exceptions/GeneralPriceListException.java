package obvatia.exceptions;

/**
 * The general price list needed for a charge is missing or wrong.
 */
public class GeneralPriceListException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a (String) constructor, so ExceptionHandlerServer.withMessage returns this exception
	 * unchanged.
	 */
	public GeneralPriceListException(String message)
	{
		super(message);
	}
}
