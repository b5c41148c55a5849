/*
 * Persistent child row of T_PDCHILD that holds its parent id, a name and the flag telling storeAll
 * what to do with it.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A child object of the test table T_PDCHILD, stored under a TestItem. */
public class TestChild extends PersistentObject implements IPOChild
{
	private static final long serialVersionUID = 1L;

	private long parentID;
	private String name;
	/**
	 * The flag defaults to 'I', so a newly built child is inserted on the next storeAll.
	 */
	private char dbFlag = 'I';

	public TestChild(long id)
	{
		super(id);
	}

	public long getParentID()
	{
		return parentID;
	}

	public void setParentID(long parentID)
	{
		this.parentID = parentID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
