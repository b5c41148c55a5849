/*
 * Ties a product group to a customer together with the customer's own code, description and active
 * flag, stored as a plain bean whose setters keep each value as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

/**
 * A product group of a customer, with the code and description the customer uses for it.
 */
public class ProductGroupPerCustomer extends PersistentObject
{
	private Customer customer;
	private ProductGroup productGroup;
	/**
	 * The custom code and description are held here beside the ProductGroup reference, not written
	 * into the ProductGroup, so each customer's values stay separate.
	 */
	private String customCode;
	private String customDescription;
	/**
	 * A plain boolean that stays false until setActive(true) is called.
	 */
	private boolean active;

	public ProductGroupPerCustomer()
	{
		super();
	}

	public ProductGroupPerCustomer(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
