package obvatia.exceptions;

/**
 * Thrown to roll back the current transaction instead of committing it.
 */
public class TransactionShouldNotBeCommittedException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	public TransactionShouldNotBeCommittedException()
	{
		// No message at all: getMessage() and getOriginalMessage() both answer null.
		super();
	}
}
