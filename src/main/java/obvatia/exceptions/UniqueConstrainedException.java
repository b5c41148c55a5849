package obvatia.exceptions;

/**
 * A unique or primary key constraint was violated (ORA-00001).
 */
public class UniqueConstrainedException extends ServerArchipelException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Subclassed per entity, as RouteStopUniqueConstrException does, to carry the clashing record.
	 */
	public UniqueConstrainedException(String message, String originalMessage)
	{
		super(message, originalMessage);
	}
}
