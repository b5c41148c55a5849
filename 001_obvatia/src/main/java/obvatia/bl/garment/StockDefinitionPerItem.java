package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockDefinitionPerItem extends PersistentObject
{

	public StockDefinitionPerItem()
	{
		super(-1);
	}

	public StockDefinitionPerItem(long id)
	{
		super(id);
	}

}
