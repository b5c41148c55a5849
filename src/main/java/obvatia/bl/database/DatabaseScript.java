package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/** A database script that the server runs for an invoice of a customer. */
public class DatabaseScript extends PersistentObject
{
	/**
	 * Kept fixed so serialized forms stay compatible across changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the id to the superclass default.
	 */
	public DatabaseScript()
	{
	}

	public DatabaseScript(long id)
	{
		super(id);
	}

	/** the script's code */
	private String code;
	/** the SQL the script runs; a ? takes the invoice's id */
	private String script;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript(String script)
	{
		this.script = script;
	}
}
