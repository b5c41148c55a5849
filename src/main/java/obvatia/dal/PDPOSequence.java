package obvatia.dal;

import obvatia.bl.PersistentObject;

/** The persistence delegate of children kept in a numbered order under their parent. */
public abstract class PDPOSequence<T extends PersistentObject> extends PDPOChild<T>
{
	public PDPOSequence()
	{
	}

	/**
	 * Passes the statements to PDPOChild; this class adds no behaviour.
	 */
	public PDPOSequence(String create, String store, String remove)
	{
		super(create, store, remove);
	}
}
