package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARTransactionType extends PersistentObject
{


	public ARTransactionType()
	{
	}

	public ARTransactionType(long id)
	{
		super(id);
	}


}
