package obvatia.dal;

/**
 * How a method marked with AbsTransactional takes part in the transaction of its caller.
 */
public enum AbsPropagation
{
	/** joins the caller's transaction, or begins one when there is none */
	REQUIRED,
	/** suspends the caller's transaction and runs in its own, on its own connection */
	REQUIRES_NEW,
	/** runs inside the caller's transaction behind a savepoint, rolled back to it on failure */
	NESTED,
	/** runs in whatever transaction there is, beginning none */
	SUPPORTS
}
