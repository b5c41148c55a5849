/*
 * Holds a product and a size definition for one persisted record, each set on its own, so a size
 * definition that does not belong to the product is not rejected here. The id constructor passes
 * its id to PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UnrelatedLoan extends PersistentObject
{
	private Product product;
	private SizeDefinition sizeDefinition;

	public UnrelatedLoan()
	{
	}

	public UnrelatedLoan(long id)
	{
		super(id);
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
