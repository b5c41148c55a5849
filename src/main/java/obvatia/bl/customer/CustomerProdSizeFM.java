/*
 * Bundles a customer, a product, a size definition and a finishing method with a quantity into one
 * value. No method changes the fields after construction, since there are getters but no setters.
 * It is Serializable rather than a PersistentObject, so it carries no id of its own.
 */
package obvatia.bl.customer;

import java.io.Serializable;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A quantity of one product, size and finishing method at a customer. */
public class CustomerProdSizeFM implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int quantity;

	/**
	 * Takes the references as given with no null or quantity checks, so a zero or negative
	 * quantity is kept.
	 */
	public CustomerProdSizeFM(Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int quantity)
	{
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		this.quantity = quantity;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public Product getProduct()
	{
		return product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public int getQuantity()
	{
		return quantity;
	}
}
