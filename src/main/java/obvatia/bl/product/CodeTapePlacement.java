package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** Where the code tape goes on a garment (CODETAPEPLACEMENT). */
public class CodeTapePlacement extends PersistentObjectDesc
{
	public CodeTapePlacement()
	{
	}

	/**
	 * Holds only an id and the inherited descriptions, with no code field.
	 */
	public CodeTapePlacement(long id)
	{
		super(id);
	}
}
