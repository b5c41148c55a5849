package obvatia.bl.contract;

import obvatia.bl.billing.SpecialCharge;

/** A special charge linked to a contract (CONTRACTSPECIALCHARGE), keyed by contract id and special charge id. */
public class ContractSpecialCharge extends SpecialCharge
{
	/**
	 * The contract link is a bare id, 0 until setContractID is called, not a Contract object.
	 */
	private long contractID;
	private String contractCode;
	private String contractDesc;

	public ContractSpecialCharge()
	{
	}

	/**
	 * Takes the special charge id only. The contract id stays 0 until it is set separately.
	 */
	public ContractSpecialCharge(long id)
	{
		super(id);
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public String getContractCode()
	{
		return contractCode;
	}

	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}

	public String getContractDesc()
	{
		return contractDesc;
	}

	public void setContractDesc(String contractDesc)
	{
		this.contractDesc = contractDesc;
	}
}
