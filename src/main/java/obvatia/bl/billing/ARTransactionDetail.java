/*
 * One detail of an accounts-receivable transaction: an amount for a business unit and turnover
 * group, tagged with a dbFlag through IPOChild.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class ARTransactionDetail extends PersistentObject implements IPOChild
{
	private double amount;
	private BusinessUnit businessUnit;
	private TurnoverGroup turnoverGroup;
	/**
	 * Starts as 'X' on every new detail, whichever constructor is used, until setDbFlag changes
	 * it; this class only stores the flag.
	 */
	private char dbFlag = 'X';

	public ARTransactionDetail()
	{
	}

	public ARTransactionDetail(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}
}
