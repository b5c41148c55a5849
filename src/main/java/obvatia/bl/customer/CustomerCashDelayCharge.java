package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Beyond what PersistentObject holds, it keeps only dbFlag, which reads char value 0 until set.
 */
public class CustomerCashDelayCharge extends PersistentObject implements IPOChild
{
	private char dbFlag;

	public CustomerCashDelayCharge()
	{
		super();
	}

	public CustomerCashDelayCharge(long id)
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
