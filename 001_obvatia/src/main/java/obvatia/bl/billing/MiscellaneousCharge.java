package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class MiscellaneousCharge extends PersistentObject
{


	public MiscellaneousCharge()
	{
	}

	public MiscellaneousCharge(long id)
	{
		super(id);
	}


}
