package obvatia.bl.billing;

import obvatia.exceptions.ServerArchipelException;

/** The client of an invoice no longer exists. */
public class ClientNotFoundException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message goes unchanged to ServerArchipelException; the exception has no other state.
	 */
	public ClientNotFoundException(String message)
	{
		super(message);
	}
}
