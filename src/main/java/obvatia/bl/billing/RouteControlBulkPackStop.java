/*
 * Persistent record that holds only an int type code, which can be read but has no setter in the
 * class.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class RouteControlBulkPackStop extends PersistentObject
{
	private int type;

	public RouteControlBulkPackStop()
	{
	}

	public RouteControlBulkPackStop(long id)
	{
		super(id);
	}

	public int getType()
	{
		return type;
	}
}
