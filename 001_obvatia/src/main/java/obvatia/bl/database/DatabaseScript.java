package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/** A database script that the server runs for an invoice of a customer. */
public class DatabaseScript extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public DatabaseScript()
	{
	}

	public DatabaseScript(long id)
	{
		super(id);
	}
}
