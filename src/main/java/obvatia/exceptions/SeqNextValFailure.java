package obvatia.exceptions;

/**
 * The next value of a sequence could not be had (e.g. its maximum is reached, ORA-08004).
 */
public class SeqNextValFailure extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The user message, then the database's own text of the failure.
	 */
	public SeqNextValFailure(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
