package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerInsurancePrice extends PersistentObject implements IPOChild
{
	private double price;
	private char dbFlag;

	public CustomerInsurancePrice()
	{
		super();
	}

	public CustomerInsurancePrice(long id)
	{
		super(id);
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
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
