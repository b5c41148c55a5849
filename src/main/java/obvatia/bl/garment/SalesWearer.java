/*
 * A persistent entry holding only a name. It is built with a given id or, without one, with id -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SalesWearer extends PersistentObject
{
	private String name;

	public SalesWearer()
	{
		super(-1);
	}

	public SalesWearer(long id)
	{
		super(id);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
