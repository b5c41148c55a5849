/*
 * Stores a price as a boxed Double, so null means no price has been set, which is distinct from
 * 0.0. Unboxing a null price throws NullPointerException, and a dbFlag char sits beside it.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerPrepCharge extends PersistentObject implements IPOChild
{
	private Double price;
	private char dbFlag;

	public CustomerPrepCharge()
	{
		super();
	}

	public CustomerPrepCharge(long id)
	{
		super(id);
	}

	public Double getPrice()
	{
		return price;
	}

	public void setPrice(Double price)
	{
		this.price = price;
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
