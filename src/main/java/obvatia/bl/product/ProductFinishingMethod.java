package obvatia.bl.product;

import obvatia.bl.IPOChild;

/** A finishing method offered for a product (PRODUCTFINISHINGMETHOD). */
public class ProductFinishingMethod extends FinishingMethod implements IPOChild
{
	/**
	 * Starts as 'X', the same default ProductCatalogue uses for its IPOChild flag.
	 */
	private char dbFlag = 'X';
	/**
	 * Null until setProduct is called, because neither constructor sets it.
	 */
	private Product product;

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

	/** The product the finishing method is offered for. */
	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
