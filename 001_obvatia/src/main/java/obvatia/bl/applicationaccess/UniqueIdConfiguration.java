package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A configuration of unique id codes of a package type: their length and whether it applies to primary ids. */
public class UniqueIdConfiguration extends PersistentObject
{
	private int length;
	private boolean primaryID;

	public UniqueIdConfiguration()
	{
	}

	public UniqueIdConfiguration(long id)
	{
		super(id);
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public boolean isPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID)
	{
		this.primaryID = primaryID;
	}
}
