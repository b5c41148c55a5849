/*
 * Links a contract product and a quantity management group by their ids, under a limit that has
 * its own id.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The quantity limit of a contract product for a quantity management group (CONTRACTPRODUCTQMGLIMIT). */
public class ContractProductQMGLimit extends PersistentObject
{
	private long contractProductID;
	private long contractQMGroupID;
	/**
	 * The limit process sets 1 for standard delivery amount, 2 for fixed rental quantity and 3 for
	 * circulating inventory.
	 */
	private int limitType;
	/**
	 * A long here, but the limit process casts it to int in its answers, so values beyond the int
	 * range wrap.
	 */
	private long maxQuantity;

	public ContractProductQMGLimit()
	{
	}

	public ContractProductQMGLimit(long id)
	{
		super(id);
	}

	public long getContractProductID()
	{
		return contractProductID;
	}

	public void setContractProductID(long contractProductID)
	{
		this.contractProductID = contractProductID;
	}

	public long getContractQMGroupID()
	{
		return contractQMGroupID;
	}

	public void setContractQMGroupID(long contractQMGroupID)
	{
		this.contractQMGroupID = contractQMGroupID;
	}

	public int getLimitType()
	{
		return limitType;
	}

	public void setLimitType(int limitType)
	{
		this.limitType = limitType;
	}

	public long getMaxQuantity()
	{
		return maxQuantity;
	}

	public void setMaxQuantity(long maxQuantity)
	{
		this.maxQuantity = maxQuantity;
	}
}
