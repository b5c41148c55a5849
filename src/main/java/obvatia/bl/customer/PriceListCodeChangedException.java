package obvatia.bl.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when the code of a price list was changed while it was being edited.
 */
public class PriceListCodeChangedException extends ServerArchipelException
{
	/**
	 * Fixed, so serialized instances still match while the class shape stays the same.
	 */
	private static final long serialVersionUID = 1L;

	public PriceListCodeChangedException(String message)
	{
		super(message);
	}
}
