/*
 * Holds a contract brand's code and description, with the owning contract referenced only by its
 * long id rather than a Contract object.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A brand of a contract (CONTRACTBRAND). */
public class ContractBrand extends PersistentObject
{
	/**
	 * Reads 0 until set, since a primitive long cannot be null; nothing checks that the id names
	 * an existing contract.
	 */
	private long contractID;
	private String code;
	private String description;

	public ContractBrand()
	{
	}

	public ContractBrand(long id)
	{
		super(id);
	}

	/** The contract the brand belongs to. */
	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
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
