package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A washing process allowed for a product (PRODUCTWASHINGPROCESS), stored with the product. */
public class ProductWashingProcess extends PersistentObject implements IPOChild
{
	/**
	 * Every new instance starts with the flag 'X', including one built with an id.
	 */
	private char dbFlag = 'X';

	public ProductWashingProcess()
	{
	}

	public ProductWashingProcess(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
