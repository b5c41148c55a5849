/*
 * Persistent child row holding a route description and the child-row flag. It has no customer or
 * route reference of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerRouteInfo extends PersistentObject implements IPOChild
{
	private char dbFlag;
	private String routeDescription;

	public CustomerRouteInfo()
	{
		super();
	}

	public CustomerRouteInfo(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}
}
