package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SizeBillingGroup extends PersistentObject
{
	public SizeBillingGroup()
	{
		super();
	}

	public SizeBillingGroup(long id)
	{
		super(id);
	}
}
