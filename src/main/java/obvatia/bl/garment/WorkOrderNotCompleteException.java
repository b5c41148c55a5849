package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;

/** A work order that cannot be generated completely. */
public class WorkOrderNotCompleteException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * An exception made this way carries no message.
	 */
	public WorkOrderNotCompleteException()
	{
		super();
	}

	public WorkOrderNotCompleteException(String message)
	{
		super(message);
	}
}
