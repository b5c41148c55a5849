package obvatia.bl.product;

import java.io.Serializable;

/** A product that may stand in for another, with the quantity on stock. */
public class SubstituteProduct implements Serializable
{
	private Product product;
	/**
	 * A Long, so it is null until set. Unboxing it without a check throws a NullPointerException.
	 */
	private Long qtyOnStock;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public Long getQtyOnStock()
	{
		return qtyOnStock;
	}

	public void setQtyOnStock(Long qtyOnStock)
	{
		this.qtyOnStock = qtyOnStock;
	}
}
