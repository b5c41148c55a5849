package obvatia.bl.scan;

/** A scan that cannot be processed: the message says why, for the operator at the scanner. */
public class ScanException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage() returns null.
	 */
	public ScanException()
	{
		super();
	}

	public ScanException(String message)
	{
		super(message);
	}
}
