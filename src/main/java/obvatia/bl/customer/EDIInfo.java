/*
 * Adds no fields or methods; it carries only the id set through its constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class EDIInfo extends PersistentObject
{
	public EDIInfo()
	{
		super();
	}

	public EDIInfo(long id)
	{
		super(id);
	}
}
