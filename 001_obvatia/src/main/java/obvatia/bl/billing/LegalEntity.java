package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class LegalEntity extends PersistentObject
{


	public LegalEntity()
	{
	}

	public LegalEntity(long id)
	{
		super(id);
	}


}
