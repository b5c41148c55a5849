package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ContainerType extends PersistentObject
{
	public ContainerType()
	{
	}

	public ContainerType(long id)
	{
		super(id);
	}
}
