package obvatia.bl.contract;

import obvatia.exceptions.ServerArchipelException;

/** A contract product that cannot be saved as given. */
public class ContractProductValidationException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public ContractProductValidationException(String message)
	{
		super(message);
	}
}
