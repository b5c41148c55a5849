package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A material requirements planning code (MRPCODE). */
public class MRPCode extends PersistentObjectDesc
{
	public MRPCode()
	{
	}

	/**
	 * Holds only an id and the inherited descriptions.
	 */
	public MRPCode(long id)
	{
		super(id);
	}
}
