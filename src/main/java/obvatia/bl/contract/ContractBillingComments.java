/*
 * Ties a billing comment to its Contract object and an int type code, with getters and setters
 * that store values unchanged.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A billing comment of a contract (CONTRACTBILLINGCOMMENTS), by type (1 invoice, 2 statement). */
public class ContractBillingComments extends PersistentObject
{
	private Contract contract;
	/**
	 * Defaults to 0, which is neither listed type; the setter accepts any int.
	 */
	private int type;

	public ContractBillingComments()
	{
	}

	public ContractBillingComments(long id)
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

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
