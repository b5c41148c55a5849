/*
 * Holds one persistent child row that ties a customer and a product to the tax group applied for
 * one charge type, given as an int code. The class only stores values: it computes nothing and
 * does not check that the customer, product and type combination is unique.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

/**
 * The tax group a customer's product is taxed by for one type of charge.
 */
public class CustomerProductTaxDef extends PersistentObject implements IPOChild
{
	private Customer customer;
	private Product product;
	private int type;
	private TaxGroup taxGroup;
	/**
	 * Child-row flag. In this package a new child row is marked 'I' before its list is stored.
	 */
	private char dbFlag;

	public CustomerProductTaxDef()
	{
		super();
	}

	public CustomerProductTaxDef(long id)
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

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
