/*
 * Holds one persistent child row that ties a customer and a product to the turnover group booked
 * for one charge type, given as an int code. It has the same shape as the tax group row and stores
 * values only, with no uniqueness check on customer, product and type.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Product;

/**
 * The turnover group a customer's product is booked on for one type of charge.
 */
public class CustomerProductTogDef extends PersistentObject implements IPOChild
{
	private Customer customer;
	private Product product;
	/**
	 * Charge type code, 0 until set. Its values are not defined in this class.
	 */
	private int type;
	private TurnoverGroup turnoverGroup;
	private char dbFlag;

	public CustomerProductTogDef()
	{
		super();
	}

	public CustomerProductTogDef(long id)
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

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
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
