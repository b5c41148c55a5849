/*
 * Carries no state of its own; both constructors only pass through to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerEnvInfo extends PersistentObject
{
	public CustomerEnvInfo()
	{
		super();
	}

	public CustomerEnvInfo(long id)
	{
		super(id);
	}
}
