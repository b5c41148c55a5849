/*
 * Holds a product, size, finishing method, quantity and price for a wearer employment. It declares
 * no constructor, so the implicit one calls the no-argument constructor of PersistentObject, and
 * every field starts null or 0. Nothing here multiplies price by quantity or checks either value's
 * range.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.FinishingMethod;

public class SQLease extends PersistentObject implements Serializable
{
	/**
	 * A double, so amounts are binary floating point and exact sums need rounding by the caller.
	 */
	private double price;
	private int quantity;
	private WearerEmployment wearerEmployment;
	private FinishingMethod finishingMethod;
	private SizeDefinition sizeDefinition;
	private Product product;
	private static final long serialVersionUID = 1L;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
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
