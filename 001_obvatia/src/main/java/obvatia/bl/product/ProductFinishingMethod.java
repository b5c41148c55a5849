package obvatia.bl.product;

import obvatia.bl.IPOChild;

/** A finishing method offered for a product (PRODUCTFINISHINGMETHOD). */
public class ProductFinishingMethod extends FinishingMethod implements IPOChild
{
	private char dbFlag = 'X';

	public ProductFinishingMethod()
	{
	}

	public ProductFinishingMethod(long id)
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
