package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The contract brand a contract customer uses (CONTRACTCUSTOMERBRAND). */
public class ContractCustomerBrand extends PersistentObject
{
	private long contractBrandID;

	public ContractCustomerBrand()
	{
	}

	public ContractCustomerBrand(long id)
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
}
