/*
 * Places one contract emblem template in one contract brand by their ids and keeps a code and
 * description alongside; fields are plain and stored as given.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract emblem template in a brand of its contract (CONTRACTEMBTEMPBRAND). */
public class ContractEmbTempBrand extends PersistentObject
{
	/**
	 * Both links are ids with no object references; they start at 0, and nothing checks that they
	 * refer to the same contract.
	 */
	private long contractBrandID;
	private long contractEmbTempID;
	private String code;
	private String description;

	public ContractEmbTempBrand()
	{
	}

	public ContractEmbTempBrand(long id)
	{
		super(id);
	}

	public long getContractBrandID()
	{
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID)
	{
		this.contractBrandID = contractBrandID;
	}

	public long getContractEmbTempID()
	{
		return contractEmbTempID;
	}

	public void setContractEmbTempID(long contractEmbTempID)
	{
		this.contractEmbTempID = contractEmbTempID;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
