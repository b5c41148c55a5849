package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** An intrastat goods code (INTRASTAT). */
public class Intrastat extends PersistentObjectDesc
{
	public Intrastat()
	{
	}

	/**
	 * Holds only an id and the inherited descriptions.
	 */
	public Intrastat(long id)
	{
		super(id);
	}
}
