/*
 * Holds a product, size, quantity and price tied to a StatusQuoHeader. Its no-argument constructor
 * calls the no-argument constructor of PersistentObject, not the -1 form used by several sibling
 * classes. The other constructor takes an existing id. The header, product and size stay null
 * until set, and quantity and price stay 0.
 */
package obvatia.bl.garment;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.PersistentObject;

public class SQStockCharge extends PersistentObject
{
	private double price;
	private int quantity;
	public SQStockCharge()
	{
		super();
	}

	public SQStockCharge(long id)
	{
		super(id);
	}

	private StatusQuoHeader statusQuoHeader;

	public StatusQuoHeader getStatusQuoHeader()
	{
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader)
	{
		this.statusQuoHeader = statusQuoHeader;
	}

	private Product product;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	private SizeDefinition sizeDefinition;

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}
}
