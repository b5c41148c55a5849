package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A catalogue a product is listed in (PRODUCTCATALOGUE), stored with the product. */
public class ProductCatalogue extends PersistentObject implements IPOChild
{
	/**
	 * Every new instance starts with the flag 'X'; setDbFlag accepts any character unchecked.
	 */
	private char dbFlag = 'X';

	public ProductCatalogue()
	{
	}

	public ProductCatalogue(long id)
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
