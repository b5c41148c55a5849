/*
 * Pairs a Contract with one ContractAttribute to identify a compliancy rule. Both references are
 * null until set, neither is checked against the other, and the class holds no rule values of its
 * own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The compliancy rule of a contract for one of its attributes (CONTRACTCOMPLIANCY). */
public class ContractCompliancy extends PersistentObject
{
	private Contract contract;
	private ContractAttribute contractAttribute;

	public ContractCompliancy()
	{
	}

	public ContractCompliancy(long id)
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

	public ContractAttribute getContractAttribute()
	{
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute)
	{
		this.contractAttribute = contractAttribute;
	}
}
