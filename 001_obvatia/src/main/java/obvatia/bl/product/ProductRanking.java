package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A product ranking (PRODUCTRANKING). */
public class ProductRanking extends PersistentObjectDesc
{
	public ProductRanking()
	{
	}

	public ProductRanking(long id)
	{
		super(id);
	}
}
