package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A distribution point for which a product of the customer is not counted in the budget.
 */
public class PLPCDistribPointNoBudget extends PersistentObject implements IPOChild
{
	/**
	 * Null until set; nothing here stops two objects from naming the same point.
	 */
	private DistributionPoint distributionPoint;
	/**
	 * A one-char flag as in the other IPOChild children; it starts as the char with code 0.
	 */
	private char dbFlag;

	public PLPCDistribPointNoBudget()
	{
		super();
	}

	public PLPCDistribPointNoBudget(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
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
