/*
 * Names a product in a given size and finishing method as one serializable row, with no quantity
 * or price. It declares no constructor, so the implicit one calls the no-argument constructor of
 * PersistentObject. The three fields stay null until their setters run.
 */
package obvatia.bl.garment;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class SQSetInCirculation extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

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

}
