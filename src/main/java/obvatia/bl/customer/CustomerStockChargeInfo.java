/*
 * Persistent child row that carries only its ID, its inherited fields and the child-row flag. It
 * holds no charge data of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerStockChargeInfo extends PersistentObject implements IPOChild
{
	private char dbFlag;

	public CustomerStockChargeInfo()
	{
		super();
	}

	public CustomerStockChargeInfo(long id)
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
