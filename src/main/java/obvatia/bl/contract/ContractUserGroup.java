package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A user group that may work with a contract customer. */
public class ContractUserGroup extends PersistentObject
{
	/**
	 * Adds no fields of its own. It carries only what PersistentObject holds.
	 */
	public ContractUserGroup()
	{
	}

	public ContractUserGroup(long id)
	{
		super(id);
	}
}
