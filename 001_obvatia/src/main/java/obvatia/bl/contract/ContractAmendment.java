package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** An amendment of a contract (CONTRACTAMENDMENT). */
public class ContractAmendment extends PersistentObject
{
	private Contract contract;

	public ContractAmendment()
	{
	}

	public ContractAmendment(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}
}
