package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The garment charges component of a contract (CONTRACTCOMPONENTGRMCHARGES), keyed by the contract id. */
public class ContractComponentGrmCharges extends PersistentObject
{
	/**
	 * A plain reference that is null until set. This class neither loads nor stores it.
	 */
	private ContractComponentBgProtection budgetProtectionComponent;

	public ContractComponentGrmCharges()
	{
	}

	public ContractComponentGrmCharges(long id)
	{
		super(id);
	}

	public ContractComponentBgProtection getBudgetProtectionComponent()
	{
		return budgetProtectionComponent;
	}

	public void setBudgetProtectionComponent(ContractComponentBgProtection budgetProtectionComponent)
	{
		this.budgetProtectionComponent = budgetProtectionComponent;
	}
}
