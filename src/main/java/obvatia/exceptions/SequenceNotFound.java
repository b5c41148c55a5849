package obvatia.exceptions;

/**
 * The database sequence does not exist (ORA-02289).
 */
public class SequenceNotFound extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The user message, then the database's own text of the failure.
	 */
	public SequenceNotFound(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
