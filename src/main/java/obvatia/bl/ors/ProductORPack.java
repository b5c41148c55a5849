package obvatia.bl.ors;

import obvatia.bl.product.Product;

/** The OR pack record of a product of pack type 2 (PRODUCTORPACK), keyed by the product id. */
public class ProductORPack extends Product
{
	private String code;

	public ProductORPack()
	{
	}

	public ProductORPack(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Held as an int, not a boolean, so values other than 0 and 1 pass unchecked.
	 */
	private int sterile;

	public int getSterile()
	{
		return sterile;
	}

	public void setSterile(int sterile)
	{
		this.sterile = sterile;
	}
}
