package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A management information product group (MISPRODUCT). */
public class MISProduct extends PersistentObjectDesc
{
	public MISProduct()
	{
	}

	public MISProduct(long id)
	{
		super(id);
	}
}
