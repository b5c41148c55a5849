/*
 * Holds a stock location's section, location and unique ID as a persistent object, each filled
 * through its own setter.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ActiveStockLocation extends PersistentObject
{
	private String section;
	private String location;
	private String uniqueID;

	/**
	 * Passes -1 as the id to PersistentObject.
	 */
	public ActiveStockLocation()
	{
		super(-1);
	}

	public ActiveStockLocation(long id)
	{
		super(id);
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
	}
}
