package obvatia.dal;

import obvatia.bl.PersistentObject;

/** A persistent object of the test table T_PDTEST. */
public class TestItem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Tests pass -1 for an object not yet stored; create then sets the id it drew.
	 */
	public TestItem(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
