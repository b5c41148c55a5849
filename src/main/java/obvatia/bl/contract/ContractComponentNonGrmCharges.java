package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The non-garment charges component of a contract (CONTRACTCOMPONENTNONGRMCHARGES), keyed by the contract id. */
public class ContractComponentNonGrmCharges extends PersistentObject
{
	public ContractComponentNonGrmCharges()
	{
	}

	/**
	 * The id is the contract's id, shared by this component.
	 */
	public ContractComponentNonGrmCharges(long id)
	{
		super(id);
	}
}
