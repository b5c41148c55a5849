package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SQStockCharge extends PersistentObject
{
	public SQStockCharge()
	{
		super();
	}

	public SQStockCharge(long id)
	{
		super(id);
	}
}
