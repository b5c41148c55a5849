package obvatia.bl.product;

import java.io.Serializable;

/** A product that may stand in for another, with the quantity on stock. */
public class SubstituteProduct implements Serializable
{
	private Product product;
	private long qtyOnStock;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public long getQtyOnStock()
	{
		return qtyOnStock;
	}

	public void setQtyOnStock(long qtyOnStock)
	{
		this.qtyOnStock = qtyOnStock;
	}
}
