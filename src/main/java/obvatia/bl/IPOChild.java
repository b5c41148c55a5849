package obvatia.bl;

/**
 * A child object stored together with its parent: the db flag says what storing the parent does
 * with it ('I' insert, 'U' update, 'D' delete, 'X' nothing).
 */
public interface IPOChild
{
	/**
	 * Read when the parent is stored, so set it before that store.
	 */
	char getDbFlag();

	void setDbFlag(char dbFlag);
}
