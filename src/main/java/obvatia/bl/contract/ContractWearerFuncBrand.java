/*
 * Links a contract wearer function to a contract brand through two plain ids and stores the code
 * and description shown for that pair. Every member is an unchecked get or set, so nothing here
 * confirms that the ids point at existing records.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract wearer function in a brand of its contract (CONTRACTWEARERFUNCBRAND). */
public class ContractWearerFuncBrand extends PersistentObject
{
	/**
	 * This is a bare id, not a brand object, and it stays 0 until it is set.
	 */
	private long contractBrandID;
	private long contractWearerFunctionID;
	/**
	 * The code and description are kept on this record and are not read from the wearer function
	 * behind contractWearerFunctionID.
	 */
	private String code;
	private String description;

	public ContractWearerFuncBrand()
	{
	}

	public ContractWearerFuncBrand(long id)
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

	public long getContractWearerFunctionID()
	{
		return contractWearerFunctionID;
	}

	public void setContractWearerFunctionID(long contractWearerFunctionID)
	{
		this.contractWearerFunctionID = contractWearerFunctionID;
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
