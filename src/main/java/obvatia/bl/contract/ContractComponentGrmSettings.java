package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The garment settings component of a contract (CONTRACTCOMPONENTGRMSETTINGS), keyed by the contract id. */
public class ContractComponentGrmSettings extends PersistentObject
{
	public ContractComponentGrmSettings()
	{
	}

	/**
	 * The id is the contract's id, shared by this component.
	 */
	public ContractComponentGrmSettings(long id)
	{
		super(id);
	}
}
