package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A modification (MODIFICATION) that can be made to a garment. */
public class Modification extends PersistentObjectDesc
{
	/**
	 * False until set, as for any boolean field left unassigned.
	 */
	private boolean stockWithStandardSize;

	public Modification()
	{
	}

	public Modification(long id)
	{
		super(id);
	}

	public boolean isStockWithStandardSize()
	{
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize)
	{
		this.stockWithStandardSize = stockWithStandardSize;
	}
}
