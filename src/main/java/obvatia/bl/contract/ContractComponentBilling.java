package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The billing component of a contract (CONTRACTCOMPONENTBILLING), keyed by the contract id. */
public class ContractComponentBilling extends PersistentObject
{
	public ContractComponentBilling()
	{
	}

	/**
	 * The id is the contract's id, shared by this component.
	 */
	public ContractComponentBilling(long id)
	{
		super(id);
	}
}
