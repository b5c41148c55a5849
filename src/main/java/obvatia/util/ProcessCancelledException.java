package obvatia.util;

/**
 * Thrown when the user cancelled a running process (through its progress listener).
 */
public class ProcessCancelledException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through process code without throws clauses.
	 */
	public ProcessCancelledException(String message)
	{
		super(message);
	}
}
