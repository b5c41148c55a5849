/*
 * A container type as a plain PersistentObjectDesc, adding only the two constructors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

public class ContainerType extends PersistentObjectDesc
{
	public ContainerType()
	{
	}

	public ContainerType(long id)
	{
		super(id);
	}
}
