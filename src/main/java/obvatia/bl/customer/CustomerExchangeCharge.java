package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Holds only the persistent id and a db flag; it has no charge fields.
 */
public class CustomerExchangeCharge extends PersistentObject implements IPOChild
{
	private char dbFlag;

	public CustomerExchangeCharge()
	{
		super();
	}

	public CustomerExchangeCharge(long id)
	{
		super(id);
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
