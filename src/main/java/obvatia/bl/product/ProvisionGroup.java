/*
 * A described persistent object with no fields of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A provision group (PROVISIONGROUP). */
public class ProvisionGroup extends PersistentObjectDesc
{
	public ProvisionGroup()
	{
	}

	public ProvisionGroup(long id)
	{
		super(id);
	}
}
