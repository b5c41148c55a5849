package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The delivery frequency compliancy rule of a contract product (CONTRACTPRODUCTDELFREQCOMPL), keyed by the contract product id. */
public class ContractProductDelFreqCompl extends PersistentObject
{
	/**
	 * Unlike the other contract product settings classes, this extends PersistentObject directly
	 * and carries no ContractProduct fields.
	 */
	private int compliancyRule;

	public ContractProductDelFreqCompl()
	{
	}

	public ContractProductDelFreqCompl(long id)
	{
		super(id);
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}
}
